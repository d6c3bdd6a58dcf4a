/*
 * A Properties backed by the given defaults, after the welroren.configdir and log.dir keys are
 * removed from that defaults object itself.
 */
package welroren.secsignerext;

import java.util.Properties;

public class ConfigProperties extends Properties {

  public ConfigProperties(Properties defaults) {
    super(defaults);
    defaults.remove("welroren.configdir");
    defaults.remove("log.dir");
  }
}
