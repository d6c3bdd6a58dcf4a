/*
 * Tests helper classes: choosing a configuration from a file in the config folder,
 * ConfigProperties leaving out folder keys, ScaledNumber formatting and the FileUtil2 file-name
 * checks. Tests that change system properties put them back in a finally block, so later tests see
 * the JVM's own values.
 */
package welroren.secsignerext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import welroren.secsignersigg.SecSignerConstants;

public class HelpersTest {

  @Test
  public void configSelectionReadsTheFileInTheConfigDir() throws Exception {
    // The folder is new and empty, so the file named here is not there until the test writes it.
    File dir = Files.createTempDirectory("config").toFile();
    File file = new File(dir, "SecSignerUseConfigB");
    // ConfigBase.getConfigDir reads this property, so the config folder becomes the temp folder
    // instead of the working directory.
    System.setProperty("welroren.configdir", dir.getPath());
    try {
      // With no file CONFIG_A is expected; after that the file's content, C or B, picks the
      // configuration, not the file's name.
      assertEquals(SecSignerConstants.a.CONFIG_A, ConfigSelection.readConfigSelection());
      Files.write(file.toPath(), "C".getBytes("UTF-8"));
      assertEquals(SecSignerConstants.a.CONFIG_C, ConfigSelection.readConfigSelection());
      Files.write(file.toPath(), "B".getBytes("UTF-8"));
      assertEquals(SecSignerConstants.a.CONFIG_B, ConfigSelection.readConfigSelection());
    } finally {
      // The file is deleted before the folder because File.delete does not remove a folder that
      // still holds files.
      System.clearProperty("welroren.configdir");
      file.delete();
      dir.delete();
    }
  }

  @Test
  public void configPropertiesFallBackWithoutTheDirKeys() {
    Properties defaults = new Properties();
    defaults.setProperty("welroren.configdir", "/etc");
    defaults.setProperty("log.dir", "/var/log");
    defaults.setProperty("mode", "b");
    // The defaults hold all three keys, yet only "mode" is expected back; the two folder keys must
    // come back null.
    ConfigProperties props = new ConfigProperties(defaults);
    assertEquals("b", props.getProperty("mode"));
    assertNull(props.getProperty("welroren.configdir"));
    assertNull(props.getProperty("log.dir"));
  }

  @Test
  public void scaledNumberFormatsAmountTimesPowerOfTen() throws Exception {
    // The items are a currency code, an amount and a power of ten: 15 × 10^2 = 1500, and the ISO
    // 4217 number 978 is shown as EUR.
    SequenceValue sequence = new SequenceValue(new ValueData("978"), new IntegerValue(BigInteger.valueOf(15)),
        new IntegerValue(BigInteger.valueOf(2)));
    // With compact false the "= " prefix is expected to be dropped; the next line expects it kept
    // when compact is true.
    assertEquals("1500 EUR", new ScaledNumber(new ValueType(), false, sequence).format("= ", false));
    // A plain ValueData whose text is "EUR, 15, 2" has the same text form as a SequenceValue, and
    // gives the same amount.
    assertEquals("= 1500 EUR", new ScaledNumber(new ValueType(), false, new ValueData("EUR, 15, 2")).format("= ", true));
    // A code that names no currency is kept as written, and exponent 0 leaves the amount at 7.
    assertEquals("7 XYZ", new ScaledNumber(new ValueType(), false, new ValueData("XYZ, 7, 0")).format("", false));
  }

  @Test
  public void fileNameHelpers() {
    assertTrue(FileUtil2.isRelativePath("a/b"));
    assertFalse(FileUtil2.isRelativePath(new File("a").getAbsolutePath()));
    // Only the last extension counts: "a.tar.gz" gives ".gz", and the next line expects null when
    // the part after the dot holds a hyphen.
    assertEquals(".gz", FileUtil2.getFileExtension("a.tar.gz"));
    assertNull(FileUtil2.getFileExtension("a.b-c"));
    assertEquals("dir/a.tar", FileUtil2.stripFileExtension("dir/a.tar.gz"));
    // A name that starts with a dot keeps its whole name, as it has no extension to strip.
    assertEquals("dir/.profile", FileUtil2.stripFileExtension("dir/.profile"));
    // The limit applies to the last path part: 254 characters after "dir/" pass, a bare 255 fail.
    assertTrue(FileUtil2.isFileNameLengthOk("dir/" + "x".repeat(254)));
    assertFalse(FileUtil2.isFileNameLengthOk("x".repeat(255)));
    // The check ignores case, since the upper-case ".P7S" counts as a signature file.
    assertTrue(FileUtil2.isSignatureFile("DOC.P7S"));
    assertFalse(FileUtil2.isSignatureFile("doc.pdf"));
    String os = System.getProperty("os.name");
    try {
      // Under Linux '<' is allowed; under Windows each bad character goes into the builder
      // followed by a space, and a space itself is allowed.
      System.setProperty("os.name", "Linux");
      assertTrue(FileUtil2.isValidPathCharacters("a<b", null));
      System.setProperty("os.name", "Windows 10");
      StringBuilder invalid = new StringBuilder();
      assertFalse(FileUtil2.isValidPathCharacters("a<b|c", invalid));
      assertEquals("< | ", invalid.toString());
      assertTrue(FileUtil2.isValidPathCharacters("a b", null));
    } finally {
      System.setProperty("os.name", os);
    }
  }
}
