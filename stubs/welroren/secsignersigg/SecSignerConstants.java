// Stand-in for the signer application that hosts this library: its constants, as far as the
// library uses them.
package welroren.secsignersigg;

public class SecSignerConstants {

  /**
   * The configuration that ConfigSelection selects.
   */
  public enum a { CONFIG_A, CONFIG_B, CONFIG_C }
}
