package welroren.secsigner.soap;

import welroren.secsignersigg.SignatureRecord;

/**
 * The result of verify: the status, 0 when every signature verifies, and the records.
 */
public class VerifyResult extends SecSignerSoapResult {
  private int status;

  public VerifyResult(int status, SignatureRecord[] signatureRecord) {
    super(signatureRecord);
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
