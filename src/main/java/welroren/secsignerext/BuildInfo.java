/*
 * Reads the version once, when the class initializes, from build.properties beside this class, and
 * hands out that cached string on each call.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The build's version, taken from pom.xml into build.properties when the resources are copied.
 */
public class BuildInfo {
  private static final String VERSION = readVersion();

  public static String getVersion() {
    return VERSION;
  }

  private static String readVersion() {
    Properties props = new Properties();
    try (InputStream in = BuildInfo.class.getResourceAsStream("build.properties")) {
      if (in != null) {
        props.load(in);
      }
    } catch (IOException e) {
      Log.warn("Could not read build.properties: " + e);
    }
    // A missing resource or a failed read leaves props empty, so the version is then "unknown".
    return props.getProperty("version", "unknown");
  }
}
