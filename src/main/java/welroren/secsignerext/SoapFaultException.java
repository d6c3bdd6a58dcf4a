package welroren.secsignerext;

/**
 * A SOAP request that cannot be answered.
 */
@SuppressWarnings("serial")
public class SoapFaultException extends Exception {

  public SoapFaultException(String message) {
    super(message);
  }
}
