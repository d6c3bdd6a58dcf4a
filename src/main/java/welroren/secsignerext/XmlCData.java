package welroren.secsignerext;

/**
 * CDATA section. Its content is plain text; mode 1 writes it back as a CDATA
 * section, the canonical modes as text.
 */
public class XmlCData extends XmlText {

	/**
	 * @param content the text between <i>&lt;![CDATA[</i> and <i>]]&gt;</i>
	 */
	public XmlCData(String content) {
		super(content, true);
	}

	@Override
	public String getText(int canonMode) {
		return canonMode == 1 ? "<![CDATA[" + getText() + "]]>" : getText();
	}
}
