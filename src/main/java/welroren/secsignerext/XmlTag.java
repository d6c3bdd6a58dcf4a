package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tag of an XML element: prefix, name, attributes and namespace declarations.
 */
public class XmlTag {

	private XmlElement element;

	private String prefix;

	private String name;

	/**
	 * Attribute names, with their prefix, to plain values, in document order.
	 */
	private LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();

	/**
	 * Declared prefixes ("" for the default namespace) to namespace URIs, in document order.
	 */
	private LinkedHashMap<String, String> namespaces = new LinkedHashMap<String, String>();

	private boolean emptyElement;

	private boolean endTag;

	private boolean dirty;

	/**
	 * Parse the text between '&lt;' and '&gt;', e.g. <i>a x='1'/</i> or
	 * <i>xml version="1.0" encoding="UTF-8"</i>.
	 * @param text
	 * @throws ParseException if an attribute is malformed
	 */
	public XmlTag(String text) throws ParseException {
		int length = text.length();
		int pos = 0;
		if (text.startsWith("/")) {
			endTag = true;
			pos = 1;
		}
		if (length > pos && text.endsWith("/")) {
			emptyElement = true;
			length--;
		}
		int nameStart = pos;
		while (pos < length && !Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		setQualifiedName(text.substring(nameStart, pos));
		while (true) {
			while (pos < length && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
			if (pos >= length) {
				break;
			}
			int eq = text.indexOf('=', pos);
			int valueStart = eq + 1;
			while (eq >= 0 && valueStart < length && Character.isWhitespace(text.charAt(valueStart))) {
				valueStart++;
			}
			char quote = (eq >= 0 && valueStart < length) ? text.charAt(valueStart) : 0;
			int valueEnd = (quote == '"' || quote == '\'') ? text.indexOf(quote, valueStart + 1) : -1;
			if (valueEnd < 0 || valueEnd >= length) {
				throw new ParseException("Malformed attribute in XML tag: " + text, pos);
			}
			// Attribute-value normalization: each white space character becomes a space.
			String value = StringUtil.normalizeLineEndings(text.substring(valueStart + 1, valueEnd))
					.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
			setAttribute(text.substring(pos, eq).trim(), XmlText.unescape(value));
			pos = valueEnd + 1;
		}
	}

	/**
	 * Create the tag <i>&lt;prefix:name&gt;</i> of an element.
	 * @param element
	 * @param prefix null for none
	 * @param name
	 * @param emptyElement
	 */
	public XmlTag(XmlElement element, String prefix, String name, boolean emptyElement) {
		this.element = element;
		this.prefix = prefix;
		this.name = name;
		this.emptyElement = emptyElement;
	}

	private void setQualifiedName(String qualifiedName) {
		int colon = qualifiedName.indexOf(':');
		prefix = colon < 0 ? null : qualifiedName.substring(0, colon);
		name = qualifiedName.substring(colon + 1);
	}

	private String getQualifiedName() {
		return prefix == null ? name : prefix + ":" + name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the prefix, or null if there is none
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @return true if the tag was written <i>&lt;a/&gt;</i> and its element has no children yet
	 */
	public boolean isEmptyElement() {
		return emptyElement && (element == null || element.children == null);
	}

	public boolean isEndTag() {
		return endTag;
	}

	public void setElement(XmlElement element) {
		this.element = element;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * @param name attribute name, with its prefix
	 * @return the plain value, or null if the attribute is absent
	 */
	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * Set an attribute; <i>xmlns</i> and <i>xmlns:p</i> set a namespace declaration.
	 * @param name
	 * @param value plain value
	 */
	public void setAttribute(String name, String value) {
		if (name.equals("xmlns")) {
			setNamespaceDeclaration("", value);
		} else if (name.startsWith("xmlns:")) {
			setNamespaceDeclaration(name.substring(6), value);
		} else {
			attributes.put(name, value);
		}
	}

	/**
	 * @param prefix "" for the default namespace
	 * @param uri
	 */
	public void setNamespaceDeclaration(String prefix, String uri) {
		namespaces.put(prefix, uri);
	}

	/**
	 * @return this tag's own declarations, prefix ("" for the default namespace) to URI
	 */
	public Map<String, String> getNamespaces() {
		return namespaces;
	}

	/**
	 * @return an iterator of Map.Entry&lt;String, XmlNamespaceDecl&gt;, keyed by prefix
	 */
	public Iterator<Map.Entry<String, XmlNamespaceDecl>> getNamespaceDeclarations() {
		LinkedHashMap<String, XmlNamespaceDecl> decls = new LinkedHashMap<String, XmlNamespaceDecl>();
		for (Map.Entry<String, String> ns : namespaces.entrySet()) {
			decls.put(ns.getKey(), new XmlNamespaceDecl(ns.getKey(), ns.getValue()));
		}
		return decls.entrySet().iterator();
	}

	/**
	 * Write the start tag. Mode 1 writes the declarations and attributes as they stand, and an
	 * empty element as <i>&lt;a/&gt;</i>. Modes 2 (Canonical XML 1.0) and 3 (Exclusive XML
	 * Canonicalization 1.0) write the bindings in scope that namespaces does not hold with the
	 * same URI, mode 3 only those whose prefix is in prefixes or on an attribute, sorted by prefix,
	 * then the attributes sorted by namespace URI and local name.
	 * @param namespaces the bindings already written by the ancestors, or null
	 * @param prefixes the prefixes that mode 3 may write; the attributes' prefixes are added to it
	 * @param canonMode
	 * @param localNamespaces receives the bindings written here
	 * @return the start tag
	 */
	public String getStartTag(Map<String, String> namespaces, Set<String> prefixes, int canonMode,
			Map<String, String> localNamespaces) {
		List<String> attributeNames = new ArrayList<String>(attributes.keySet());
		if (canonMode == 1) {
			localNamespaces.putAll(this.namespaces);
		} else {
			for (String attrName : attributeNames) {
				int colon = attrName.indexOf(':');
				if (prefixes != null && colon > 0) {
					prefixes.add(attrName.substring(0, colon));
				}
			}
			for (Map.Entry<String, String> ns : element.getNamespaces().entrySet()) {
				String nsPrefix = ns.getKey();
				if ((prefixes == null || prefixes.contains(nsPrefix))
						&& (namespaces == null || !ns.getValue().equals(namespaces.get(nsPrefix)))) {
					localNamespaces.put(nsPrefix, ns.getValue());
				}
			}
			attributeNames.sort(Comparator.comparing(this::getAttributeNamespaceUri)
					.thenComparing(attrName -> attrName.substring(attrName.indexOf(':') + 1)));
		}
		StringBuilder sb = new StringBuilder("<").append(getQualifiedName());
		for (Map.Entry<String, String> ns : localNamespaces.entrySet()) {
			appendAttribute(sb, ns.getKey().length() == 0 ? "xmlns" : "xmlns:" + ns.getKey(), ns.getValue());
		}
		for (String attrName : attributeNames) {
			appendAttribute(sb, attrName, attributes.get(attrName));
		}
		return sb.append(canonMode == 1 && isEmptyElement() ? "/>" : ">").toString();
	}

	/**
	 * @param attrName attribute name, with its prefix
	 * @return the namespace URI of the attribute, "" for none
	 */
	private String getAttributeNamespaceUri(String attrName) {
		int colon = attrName.indexOf(':');
		String uri = colon < 0 ? null : element.getNamespaceUri(attrName.substring(0, colon));
		return uri == null ? "" : uri;
	}

	private static void appendAttribute(StringBuilder sb, String name, String value) {
		sb.append(' ').append(name).append("=\"").append(XmlText.escape(value, true)).append('"');
	}

	public String getEndTag() {
		return "</" + getQualifiedName() + ">";
	}

	@Override
	public XmlTag clone() {
		XmlTag clone = new XmlTag(element, prefix, name, emptyElement);
		clone.endTag = endTag;
		clone.attributes.putAll(attributes);
		clone.namespaces.putAll(namespaces);
		return clone;
	}
}
