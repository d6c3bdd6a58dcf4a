// Stand-in for the signer application that hosts this library. It signs and verifies with
// software keys: SHA256withRSA, a PKCS#8 RSA private key and X.509 certificates in DER. The
// dialogs, encryption and attribute certificates, OCSP and windows of the real application are
// left unused.
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

public class SecSigner {
  /** Status of a sign call without a key. */
  public static final int KEY_MISSING = 1;
  /** Status of a sign call whose key is no PKCS#8 RSA key. */
  public static final int KEY_UNREADABLE = 2;
  /** Status of a sign call with a record without data. */
  public static final int DATA_MISSING = 3;
  /** Verify status when a signature does not verify. */
  public static final int NOT_VERIFIED = 1;

  /**
   * Sign each record's data and store the signature and the certificate in the record.
   */
  public void sign(SignatureRecord[] records, byte[][] cipherCert, byte[] signatureKey, byte[] signatureCert,
      byte[][] attributeCert, boolean modal, boolean alwaysOnTop) throws SecSignerException {
    if (signatureKey == null) {
      throw new SecSignerException(KEY_MISSING, "No signature key given");
    }
    PrivateKey key;
    try {
      key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(signatureKey));
    } catch (GeneralSecurityException e) {
      throw new SecSignerException(KEY_UNREADABLE, "Unreadable signature key: " + e);
    }
    for (SignatureRecord record : records) {
      if (record == null || record.getData() == null) {
        throw new SecSignerException(DATA_MISSING, "A signature record has no data");
      }
      try {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(record.getData());
        record.setSignature(signature.sign());
      } catch (GeneralSecurityException e) {
        throw new SecSignerException(KEY_UNREADABLE, "Could not sign: " + e);
      }
      record.setSignerCert(signatureCert);
    }
  }

  /**
   * Check each record's signature against its SignerCert, else against the first external
   * certificate.
   * @return status 0 when every signature verifies, NOT_VERIFIED otherwise
   */
  public SecSignerVerifyResult verify(SignatureRecord[] records, byte[][] externSignersCertsDer, boolean allowSig,
      boolean offerFileOpenDlg, boolean ocspMandatory, boolean windows) {
    for (SignatureRecord record : records) {
      byte[] cert = record.getSignerCert();
      if (cert == null && externSignersCertsDer != null && externSignersCertsDer.length > 0) {
        cert = externSignersCertsDer[0];
      }
      boolean verified = false;
      if (cert != null && record.getData() != null && record.getSignature() != null) {
        try {
          Signature signature = Signature.getInstance("SHA256withRSA");
          signature.initVerify(CertificateFactory.getInstance("X.509")
              .generateCertificate(new ByteArrayInputStream(cert)));
          signature.update(record.getData());
          verified = signature.verify(record.getSignature());
        } catch (GeneralSecurityException e) {
          verified = false;
        }
      }
      if (!verified) {
        return new SecSignerVerifyResult(NOT_VERIFIED);
      }
    }
    return new SecSignerVerifyResult(0);
  }
}
