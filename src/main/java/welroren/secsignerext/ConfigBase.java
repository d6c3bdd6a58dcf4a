package welroren.secsignerext;

/**
 * Base of the configuration classes.
 */
public class ConfigBase {

  /**
   * @return the folder named by the system property welroren.configdir, else the working directory
   */
  public static String getConfigDir() {
    return System.getProperty("welroren.configdir", System.getProperty("user.dir"));
  }
}
