// Stand-in for the signer application that hosts this library: one record to sign or verify.
package welroren.secsignersigg;

public class SignatureRecord {
  private byte[] data;
  private byte[] signature;
  private byte[] signerCert;

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public byte[] getSignature() {
    return signature;
  }

  public void setSignature(byte[] signature) {
    this.signature = signature;
  }

  /**
   * @return the DER certificate of the signer
   */
  public byte[] getSignerCert() {
    return signerCert;
  }

  public void setSignerCert(byte[] signerCert) {
    this.signerCert = signerCert;
  }
}
