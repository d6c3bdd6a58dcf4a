package welroren.secsignerext;

/**
 * One namespace declaration of a tag: <i>xmlns="uri"</i> has the prefix "",
 * <i>xmlns:p="uri"</i> the prefix p.
 */
public class XmlNamespaceDecl {

	private String prefix;

	private String uri;

	public XmlNamespaceDecl(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getUri() {
		return uri;
	}
}
