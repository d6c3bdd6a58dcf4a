package welroren.secsignerext;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * XML Element node.
 */
public class XmlElement extends XmlParentNode implements XmlElementMarker{

	/**
	 * The tag holds name, prefix, attributes and namespace declarations, and points back at this
	 * element; every constructor and clone() keeps that link both ways.
	 */
	private XmlTag tag;

	
	/**
	 * This constructor is only used by clone(). 
	 */
	protected XmlElement(){
		
	}
	/**
	 * Constructor. Used by the parser only.
	 * @param tag
	 */
	public XmlElement(XmlTag tag){
		this.tag = tag;
		// Links the tag back to this element; the (prefix, name) constructor passes this to the
		// XmlTag constructor instead.
		tag.setElement(this);
	}
	
	/**
	 * Create this element in the form <i>&lt;prefix:name&gt;</i>.
	 * @param prefix
	 * @param name
	 */
	public XmlElement(String prefix, String name){
		super();
		this.tag = new XmlTag(this, prefix, name, false);
	}
	
	/**
	 * Add a child to this parent node
	 * @param child
	 */
	public void addChild(XmlElement child){
		// Goes through the list's sorting add; the parser uses addChildUnchecked instead, because
		// it already meets children in document order.
		addChildInternal(null, child, true);
	}
	
	/**
	 * Add a child to this parent node without sorting it
	 * into the existing children.
	 * <p>
	 * Use this only if the children are added in document
	 * order, since neither this method nor the parent
	 * reorders the children.
	 * @param child
	 */
	public void addChildUnchecked(XmlElement child){
		addChildInternal(null, child, false);
	}
	
	/**
	 * Add a child element 
	 * @param insertPos
	 * @param child
	 * @param keepSorted
	 */
	private final void addChildInternal(Integer insertPos, XmlElement child, boolean keepSorted){
		// children stays null until the first child is added; every reader in this class treats
		// null as no children.
		if(null == children){
			children = new XmlNodeList();
		}
		if(keepSorted){
			if(null != insertPos){
				children.add(insertPos, child);
			} else {
				children.add(child);
			}
		} else {
			if(null != insertPos){
				// An explicit position is only accepted together with sorted insertion.
				throw new IllegalArgumentException("The combination of an insert index with the parameter " +
						"no-check is not support in XmlElementNode.addChild().");
			}
			children.addUnchecked(child);
		}
		child.setParent(this);
		// Every child element insertion clears the tag's dirty flag; adding text does not touch
		// it.
		tag.setDirty(false);
	}
	
	/**
	 * Add XML text to this element
	 * @param text
	 */
	public void addText(XmlText text){
		addText(text, true);
	}
	
	/**
	 * Add XML text to this element
	 * @param text
	 * @param keepSorted Should the text node be inserted in an order that keeps the children ordered. 
	 */
	public void addText(XmlText text, boolean keepSorted){
		if(null == children){
			children = new XmlNodeList();
		}
		if(keepSorted){
			children.add(text);
		} else {
			children.addUnchecked(text);
		}
		text.setParent(this);
	}
	
	/**
	 * Get the only child node with the specified name.
	 * 
	 * @param name Name of the child node, without prefix
	 * 
	 * @return null when no child node with that name could be found, else the only child with that name.
	 * @throws ParseException When there are two or more children with the same name.
	 */
	public XmlElement getChild(String name) throws ParseException{
		return getChild(null, name);
	}

	/**
	 * Get the only child node with the specified name and name space URI.
	 * 
	 * @param namespaceUri	Name String of the required namespace. 
	 * 						For non-namespaced children ("prefix = null") this is null
	 * @param name Name of the child node, without prefix
	 * @return null when no child node with that name could be found, else the only child with that name.
	 *
	 * @throws ParseException When there are two or more children with the same name.
	 */
	public XmlElement getChild(String namespaceUri, String name) throws ParseException{
		XmlElement[] c = getChildren(namespaceUri, name);
		if(null == c) {
            return null;
        }
		// getChildren returns null rather than an empty array, so c holds at least one element
		// here and c[0] cannot fail.
		if(c.length > 1){
			throw new ParseException("There is another child named " + name, 0);
		}
		return c[0];
	}

	/**
	 * Get the children that have the specified name
	 * @param name Name of the children
	 * @return the matching children, or null if there are none
	 */
	public XmlElement[] getChildren(String name){
		return getChildren(null, name);
	}

	/**
	 * Get the children that have the specified name
	 * @param namespaceUri	Name String of the required namespace. 
	 * 						For non-namespaced children ("prefix = null") this is null
	 * @param name Name of the children
	 * @return the matching children, or null if there are none
	 */
	public XmlElement[] getChildren(String namespaceUri, String name){
		if(null != children){
			XmlNodeList list = new XmlNodeList();
			Iterator<XmlNode> it = children.iterator();
            // With no filter at all, every element child is returned and text nodes are skipped.
            if (namespaceUri == null && name == null) {
                while (it.hasNext()) {
                    XmlNode node = it.next();
                    if (node instanceof XmlElement) {
                        list.addUnchecked(node);
                    }
                }
            } else {
                while (it.hasNext()) {
                    XmlNode node = it.next();
                    if (node instanceof XmlElement) {
                        XmlElement xElem = (XmlElement) node;

                        // Names compare case-sensitively, as XML names do; a null name matches any element.
                        boolean nameMatch = name != null ? name.equals(xElem.getName()) : true;

                        boolean namespaceMatch = true;
                        if (namespaceUri != null) {
                            // A child without a prefix passes the namespace test whatever
                            // namespaceUri asks for; only prefixed children are resolved against
                            // their declarations.
                            if (null != xElem.getPrefix()) {
                                String nsUri = xElem.getNamespaceUri(xElem.getPrefix());
                                // A prefix with no URI in scope excludes the child instead of
                                // failing the whole lookup.
                                if (null == nsUri) {
                                    Log.warn("The XML child node '" + xElem.getName() + "' uses the name space prefix '" + xElem.getPrefix() + "' but no URL is defined for it.");
                                    namespaceMatch = false;
                                } else {
                                    namespaceMatch = nsUri.equals(namespaceUri);
                                }
                            }
                        }

                        if (nameMatch && namespaceMatch) {
                            list.addUnchecked(xElem);
                        }
                    }
                }
            }
			// No match gives null, not an empty array; getChild relies on this.
			if(list.size() == 0){
				return null;
			}
			return list.toArray();
		}
		return null;
	}
	
	/**
	 * Find the text node (or null if one does not exist) in the list of children
	 * 
	 * @return The text node (or null if one does not exist)
	 */
	public XmlText getTextNode() {
		if (children != null) {
			// Only the first text or CDATA child is returned; later ones are ignored.
			for (XmlNode child : children) {
				if (child instanceof XmlText) {
					return (XmlText) child;
				}
			}
		}
		return null;
	}
	
	/**
	 * Serialize this element into an XML-formatted string, using the UTF-8 character set
	 * and no canonicalization.
	 * @return the serialized element
	 * @throws ParseException
	 */
	public String serializeToString()
	throws ParseException {
		// Mode 1 is the plain, non-canonical output; the fresh map starts the namespace scope
		// empty.
		return serializeToString(null, new HashMap<String, String>(), 1);
	}
	
	/**
	 * Serialize this XML element to a Writer. If nodesToSign is given, only the tags and
	 * texts of nodes contained in it are written.
	 * 
	 * @param out
	 * @param nodesToSign
	 * @param namespaces
	 * @param canonMode
	 * @throws ParseException
	 * @throws IOException
	 */
	public void write(Writer out, XmlNodeList nodesToSign, Map<String, String> namespaces, int canonMode) throws ParseException, IOException {
        boolean needsSigning = true;
        // An element outside nodesToSign loses its own start and end tags, but its children are
        // still visited and checked one by one.
        if (null != nodesToSign) { //Are there nodes to sign, else we sign all 
            needsSigning = nodesToSign.contains(this);
        }
        // This writes into the caller's map: the default prefix "" is bound to the empty URI
        // unless something already binds it.
        if (null != namespaces && !namespaces.containsKey("")) { //Add default with uri = "" if it is not defined yet
            namespaces.put("", "");
        }

        //Scope filtered namespaces
        HashMap<String, String> scopedNamespaces = new HashMap<String, String>();

        //Write XML start tags
        if (needsSigning) {
            TreeSet<String> prefixes = null;
            // Mode 3 needs the prefixes this element itself uses: its own prefix ("" when it has
            // none) and every prefix it declares, in sorted order.
            if (canonMode == 3) { //This mode needs the prefixes used by this element
                prefixes = new TreeSet<String>();
                collectPrefixes(prefixes);
            }

            // getStartTag fills localNamespaces with the declarations it emits; the linked map
            // keeps them in that order.
            LinkedHashMap<String, String> localNamespaces = new LinkedHashMap<String, String>();
            String tagStr = tag.getStartTag(namespaces, prefixes, canonMode, localNamespaces);
            // Children see the inherited bindings overridden by this element's own. If namespaces
            // is null, or this element is skipped, they get an empty map.
            if (null != namespaces) {
                scopedNamespaces.putAll(namespaces);
                scopedNamespaces.putAll(localNamespaces);
            }
            out.write(tagStr);
        }

        //Write child elements and text
        writeChildren(out, nodesToSign, scopedNamespaces, canonMode);
		
		String tag2Write = null;
		
		//Write XML end tag
		if(tag.isEmptyElement() == false || canonMode != 1){
			tag2Write = tag.getEndTag();
		}
		if(needsSigning && null != tag2Write){
			out.write(tag2Write);
		}
	}
	
	/**
	 * Serialize this XML element into a string, using the list of elements to sign (nodesToSign)
	 * as an argument.
	 *  
	 * @param nodesToSign
	 * @param namespaces
	 * @param canonMode
	 * @return the serialized element
	 * @throws ParseException
	 */
	public String serializeToString(XmlNodeList nodesToSign, Map<String, String> namespaces, int canonMode)
	throws ParseException {
		byte[] buf = serializeToBytes(nodesToSign, namespaces, canonMode);
		
		String str;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch below is not
			// expected to run.
			str = new String(buf, 0, buf.length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.error(e);
			throw new ParseException(e.getMessage(), buf.length);
		}
		return str;
	}
		
	/**
	 * Serialize this element into UTF-8 bytes without canonicalization.
	 * @return the serialized element
	 * @throws ParseException
	 */
	public byte[] serializeToBytes()
	throws ParseException {
		return serializeToBytes(null, new HashMap<String, String>(), 1);
	}
	
	/**
	 * A helper class that allows access to the internal bytes of a ByteArrayOutputStream,
	 * rather than having to create a copy using toByteArray().
	 * If the boolean in toByteArray(boolean) is set to "false", the internal
	 * byte-array is returned, otherwise a fresh byte-array is created. 
	 */
	private class ExposedByteArrayStream extends ByteArrayOutputStream {

        @Override
        public synchronized byte[] toByteArray() {
            // Returns the live internal buffer: its length is the capacity, not the number of
            // bytes written, and later writes change it.
            return buf;
        }

        public byte[] toByteArray(boolean freshCopy) {
            if(freshCopy == false) {
                return toByteArray();
            } else {
                // The copy is trimmed to count, e.g. 40 written bytes in a 64-byte buffer give a
                // 40-byte array.
                byte[] copy = new byte[count];
                System.arraycopy(buf, 0, copy, 0, count);
                return copy;
            }
        }
    }
	
	/**
	 * 
	 * @param nodesToSign
	 * @param namespaces
	 * @param canonMode
	 * @return the serialized element as UTF-8 bytes
	 * @throws ParseException
	 */
	private final byte[] serializeToBytes(XmlNodeList nodesToSign, Map<String, String> namespaces, int canonMode)
	throws ParseException {
		ExposedByteArrayStream os = new ExposedByteArrayStream();
		
		//Finally write the XML object to a new byte array in stream os
		try {
			// The writer encodes as UTF-8 and buffers, so it must be flushed before the bytes in
			// os are complete.
			Writer out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8")); //Buffer access to output stream
			write(out, nodesToSign, namespaces, canonMode);
			out.flush();
			
			//Return a copy trimmed to the written length
			return os.toByteArray(true);
		} catch (Exception ex) {
			Log.error(ex);
			throw new ParseException(ex.getMessage(), os.size());
		}
	}

	@Override
	public String toString() {
		// toString never throws; a failed serialization returns a message instead of XML.
		try {
			return serializeToString();
		} catch (ParseException e) {
			Log.error(e);
			return "Could not encode this XML element: " + e;
		}
	}
	
	/**
	 * @return the name space prefix of this element
	 */
	public String getPrefix(){
		return tag.getPrefix();
	}
	
	/**
	 * @return the name of this element, without prefix
	 */
	public String getName() {
		return tag.getName();
	}
	
	/**
	 * Get the value of the attribute with the specified name
	 * @param name Attribute name
	 * @return Attribute value
	 */
	public String getAttribute(String name) {
		return tag.getAttribute(name);
	}
	
	/**
	 * Set the attribute name with the value
	 * @param name Attribute name
	 * @param value Attribute value
	 */
	public void setAttribute(String name, String value) {
		tag.setAttribute(name, value);
	}
	
	/**
	 * Return all namespace mappings currently valid at this node, including those of its parents.
	 * @return prefix to namespace URI mappings
	 */
	@Override
	public TreeMap<String, String> getNamespaces() {
		//Get all name spaces parents might have declared
		TreeMap<String, String> namespaces = new TreeMap<String, String>();
		// Recurses up to the root; the XmlDocumentScope above it returns null, which ends the
		// chain.
		XmlParentNode parent = getParent();
		if (null != parent) {
			TreeMap<String, String> parentNamespaces = parent.getNamespaces();
			if (null != parentNamespaces) {
				namespaces.putAll(parentNamespaces);
			}
		}

		/**
		 * If one of this tag's embedded namespaces exists in the parent too, the current tag's namespaces declaration wins.
		 */
		namespaces.putAll(tag.getNamespaces());
		return namespaces;
	}
	
	private final void collectPrefixes(Set<String> prefixes)
	{
		String prefix = getPrefix();
		// A missing prefix is stored as "", the same key write() uses for the default namespace.
		if (prefix == null) //Normalize
			prefix = "";
		prefixes.add(prefix);
		for(Iterator<Map.Entry<String, XmlNamespaceDecl>> it = tag.getNamespaceDeclarations(); it.hasNext(); ) {
			Map.Entry<String, XmlNamespaceDecl> entry = it.next();
			XmlNamespaceDecl decl = entry.getValue();
			prefix = decl.getPrefix();
			// Declarations with a null prefix add nothing here.
			if (null != prefix) {
				prefixes.add(prefix);
			}
		}
	}
	
	@Override
	public String getNamespaceUri(String prefix) {
        // The xml prefix is bound to this URI by the XML Namespaces rules and is never declared in
        // a document.
        if ("xml".equals(prefix)) {
            return "http://www.w3.org/XML/1998/namespace";
        } else {
            // This element's own declarations win over any ancestor's.
            String namespaceUri = tag.getNamespaces().get(prefix);
            if (namespaceUri == null) {
                XmlParentNode parent = getParent();
                // The lookup must stop at XmlDocumentScope, whose getNamespaceUri calls back into
                // the root; going on into it would recurse without end.
                if (null != parent && !(parent instanceof XmlDocumentScope)) {
                    namespaceUri = parent.getNamespaceUri(prefix);
                }
            }
            return namespaceUri;
        }
	}

	public void setNamespaceDeclaration(String prefix, String uri) {
		tag.setNamespaceDeclaration(prefix, uri);
	}
	
	/**
	 * Write the children of this XML element into a Writer using the canonicalization mode
	 * 
	 * @param out
	 * @param nodesToSign
	 * @param namespaces
	 * @param canonMode
	 * @throws ParseException
	 * @throws IOException
	 */
	public void writeChildren(Writer out, XmlNodeList nodesToSign,
			Map<String, String> namespaces, int canonMode) throws ParseException, IOException {
		if(null == children) {
			return;
		}

		Iterator<XmlNode> it = children.iterator();
        while (it.hasNext()) {
            XmlNode node = it.next();
            // Each text node is checked against nodesToSign by itself; elements are always
            // recursed into, since write() makes its own check.
            boolean needsSigning = true;
            if (null != nodesToSign) { //Are there nodes to sign, else we sign all
                needsSigning = nodesToSign.contains(node);
            }
            if (node instanceof XmlElement) {
                XmlElement element = (XmlElement) node;
                element.write(out, nodesToSign, namespaces, canonMode);
            } else {
                if (needsSigning) {
                    String text; //Write text node
                    text = ((XmlText) node).getText(canonMode);

                    // Mode 1 writes the text as getText returns it; all other modes normalize line
                    // ends and escape it.
                    if (canonMode != 1) {
                        // convert CRLF -> LF
                        text = StringUtil.normalizeLineEndings(text);

                        // escape the text as mode 1 escapes plain text: quotes are left as they
                        // are, and a CR still present after normalization becomes &#xD;
                        text = XmlText.escape(text, false);
                    }
                    out.write(text);
                }
            }
        }
	}
	
	/**
	 * Get any text node this element might have. 
	 * @return Text content of the first text node of this element,
	 * or null if there is no text at all.
	 */
	public String getTextContent() {
		// Only the first text node counts; null means the element has no text child at all.
		XmlText textNode = getTextNode();
		return null == textNode ? null : textNode.getText();
	}

    @Override
    public XmlElement clone() {
        // The protected constructor leaves tag null, so it is set straight after.
        XmlElement clone = new XmlElement();
        clone.tag = tag.clone();
        clone.tag.setElement(clone);

        // Child nodes are copied, so the original keeps its children and their parent links. A
        // copied element keeps only its own declarations; the clone declares the rest below.
        if (children != null) {
            Iterator<XmlNode> it = children.iterator();
            clone.children = new XmlNodeList();
            while (it.hasNext()) {
                XmlNode child = it.next();
                if (child instanceof XmlElement) {
                    XmlElement copy = ((XmlElement) child).clone();
                    copy.tag = ((XmlElement) child).tag.clone();
                    copy.tag.setElement(copy);
                    child = copy;
                } else {
                    child = ((XmlText) child).clone();
                }
                clone.children.add(child);
                child.setParent(clone);
            }
        }

        // Every binding in scope, inherited ones included, is declared on the clone itself,
        // because the clone has no parent to resolve prefixes through.
        Map<String, String> namespaces = getNamespaces();
        for (String key : namespaces.keySet()) {
            clone.setNamespaceDeclaration(key, namespaces.get(key));
        }

        return clone;
    }
}
