// Stand-in for the signer application that hosts this library: a failure with its status.
package welroren.secsignersigg;

@SuppressWarnings("serial")
public class SecSignerException extends Exception {
  private int status;

  public SecSignerException(int status, String message) {
    super(message);
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
