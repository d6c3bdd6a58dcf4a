// Stand-in for the signer application that hosts this library: the outcome of verify.
package welroren.secsignersigg;

public class SecSignerVerifyResult {
  private int status;

  /**
   * @param status 0 when every signature verifies
   */
  public SecSignerVerifyResult(int status) {
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
