/*
 * Chooses a configuration from the file SecSignerUseConfigB in the config directory. No file gives
 * CONFIG_A, a first byte of 'C' gives CONFIG_C, and any other first byte, an empty file (read
 * returns -1) or a read failure gives CONFIG_B.
 */
package welroren.secsignerext;

import java.io.File;
import java.io.FileInputStream;

import welroren.secsignersigg.SecSignerConstants;

public class ConfigSelection extends ConfigBase implements RequestHandler, Configurable, Marker, Loadable {

  public static SecSignerConstants.a readConfigSelection() {
    File f = new File(getConfigDir(), "SecSignerUseConfigB");

    if (!f.exists()) {
      return SecSignerConstants.a.CONFIG_A;
    }

    try {
      FileInputStream fis = new FileInputStream(f);

      int r = fis.read();
      fis.close();

      return (r == 'C') ? SecSignerConstants.a.CONFIG_C : SecSignerConstants.a.CONFIG_B;

    } catch (Exception e) {
      Log.warn("Could not read the content of " + f.getAbsolutePath() + ": "
          + e.getMessage() + ". Therefore assuming that config B was selected.");
      return SecSignerConstants.a.CONFIG_B;
    }
  }
}
