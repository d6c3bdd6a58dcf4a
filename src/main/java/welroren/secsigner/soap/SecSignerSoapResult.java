package welroren.secsigner.soap;

import welroren.secsignersigg.SignatureRecord;

/**
 * The base of the SOAP results: the signature records handed back to the client.
 */
public abstract class SecSignerSoapResult {
  private SignatureRecord[] signatureRecord;

  protected SecSignerSoapResult(SignatureRecord[] signatureRecord) {
    this.signatureRecord = signatureRecord;
  }

  public SignatureRecord[] getSignatureRecord() {
    return signatureRecord;
  }
}
