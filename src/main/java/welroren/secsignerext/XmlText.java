package welroren.secsignerext;

/**
 * Text node. It holds the text either as it stands in the XML source, with
 * entity and character references, or as plain text.
 */
public class XmlText extends XmlNode implements Cloneable {

	private String text;

	/**
	 * True if text is plain text, false if it is in its source form.
	 */
	private boolean plain;

	/**
	 * @param text the text as it stands in the XML source
	 */
	public XmlText(String text) {
		this(text, false);
	}

	/**
	 * @param text
	 * @param plain true if text is plain text that is escaped on output
	 */
	public XmlText(String text, boolean plain) {
		this.text = text;
		this.plain = plain;
	}

	/**
	 * @return the plain text, with references decoded
	 */
	public String getText() {
		return plain ? text : unescape(text);
	}

	/**
	 * @param canonMode
	 * @return the source form for mode 1, else the plain text
	 */
	public String getText(int canonMode) {
		if (canonMode != 1) {
			return getText();
		}
		if (!plain) {
			return text;
		}
		return escape(text, false);
	}

	/**
	 * @return a copy of this node, of the same class; the caller gives it its parent
	 */
	@Override
	public XmlText clone() {
		try {
			return (XmlText) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Escape text or an attribute value for output.
	 * @param plain
	 * @param attribute true for an attribute value, which escapes quotes and white space too
	 * @return the escaped text
	 */
	static String escape(String plain, boolean attribute) {
		StringBuilder sb = new StringBuilder(plain.length());
		for (int i = 0; i < plain.length(); i++) {
			char c = plain.charAt(i);
			switch (c) {
				case '&' : sb.append("&amp;"); break;
				case '<' : sb.append("&lt;"); break;
				case '>' : sb.append(attribute ? ">" : "&gt;"); break;
				case '"' : sb.append(attribute ? "&quot;" : "\""); break;
				case '\t' : sb.append(attribute ? "&#x9;" : "\t"); break;
				case '\n' : sb.append(attribute ? "&#xA;" : "\n"); break;
				case '\r' : sb.append("&#xD;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * Decode the predefined entities and the character references. Other
	 * references are kept as they are.
	 * @param source text as it stands in the XML source
	 * @return the plain text
	 */
	static String unescape(String source) {
		int amp = source.indexOf('&');
		if (amp < 0) {
			return source;
		}
		StringBuilder sb = new StringBuilder(source.length());
		int pos = 0;
		while (amp >= 0) {
			sb.append(source, pos, amp);
			int semi = source.indexOf(';', amp);
			String ref = semi < 0 ? "" : source.substring(amp + 1, semi);
			String value = null;
			if (ref.equals("amp")) {
				value = "&";
			} else if (ref.equals("lt")) {
				value = "<";
			} else if (ref.equals("gt")) {
				value = ">";
			} else if (ref.equals("quot")) {
				value = "\"";
			} else if (ref.equals("apos")) {
				value = "'";
			} else if (ref.startsWith("#")) {
				try {
					int code = ref.startsWith("#x") ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
					value = new String(Character.toChars(code));
				} catch (IllegalArgumentException e) {
					value = null;
				}
			}
			if (value == null) {
				sb.append('&');
				pos = amp + 1;
			} else {
				sb.append(value);
				pos = semi + 1;
			}
			amp = source.indexOf('&', pos);
		}
		sb.append(source, pos, source.length());
		return sb.toString();
	}
}
