package welroren.secsignerext;

/**
 * Abstract base class for all kinds of XML entities,
 * including elements, text etc.
 * Here, the parent/child relationship is resolved.
 */
public abstract class XmlNode {

	/**
	 * Parent node. Use getParent() to retrieve it.
	 */
	private XmlParentNode parent;
	
	/**
	 * Stays null until the first child is added; null means no children.
	 */
	protected XmlNodeList children;
	
	/**
	 * Get the parent node. To set the parent node, use setParent().
	 * @return the parent node
	 */
	public XmlParentNode getParent(){
		return parent;
	}
	
	/**
	 * Set the parent node. To retrieve it, use getParent().
	 * @param parent
	 */
	public void setParent(XmlParentNode parent){
		this.parent = parent;
	}

	/**
	 * Get the namespace Uri associated with the prefix.
	 * By default the lookup is delegated to the parent node.
	 * @param name the prefix of the namespace without the ':'. eg. ds
	 * @return the namespace Uri or <b>null</b> if a Uri is not found
	 * @see welroren.secsignerext.XmlElement#getNamespaceUri(String)
	 */
	public String getNamespaceUri(String name) {
		// A node without a parent throws NullPointerException here; the parser gives the root an
		// XmlDocumentScope parent for this reason.
		return getParent().getNamespaceUri(name);
	}
}
