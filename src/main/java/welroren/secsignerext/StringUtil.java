package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * @param s
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Decode bytes with the named character set.
	 * @param bytes
	 * @param charset
	 * @return the decoded text
	 * @throws ParseException if the character set is unknown
	 */
	public static String decode(byte[] bytes, String charset) throws ParseException {
		try {
			return new String(bytes, charset);
		} catch (UnsupportedEncodingException e) {
			throw new ParseException("Unknown character set " + charset + ": " + e, 0);
		}
	}

	/**
	 * Convert each CRLF into LF.
	 * @param text
	 * @return the text with LF line endings
	 */
	public static String normalizeLineEndings(String text) {
		return text.replace("\r\n", "\n");
	}
}
