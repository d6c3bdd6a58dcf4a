package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * XML Parser class.
 *
 */
public class XmlParser {

	/**
	 * Only static parsing methods; the protected constructor keeps instances from being made here.
	 */
	protected XmlParser() {
		//Avoid creation
	}
	
	public static XmlElement parse(final byte[] bytes, String charset)
	throws ParseException {
		if(bytes == null) {
            throw new ParseException("Cannot decode XML, because XML data is null.", 0);
        }
		if(charset == null) {
            charset = "UTF-8";
        }
		// checkXml is on, so a declared encoding other than charset makes the document be decoded
		// again from bytes.
		return parseDocument(StringUtil.decode(bytes, charset), bytes, charset, true);
	}
	
	public static XmlElement parse(final byte[] bytes)
	throws ParseException {
		return parse(bytes, "UTF-8");
	}
		
	/**
	 * Parse an XML document and return the tree model of its root node.
	 * @param xml 		The XML document to parse.
	 * @param bytesIfXml		Original byte array from which the document was decoded.
	 * Only used in case the encoding within the XML does not match the parameter
	 * encoding.
	 * @param encoding	The character set that was used to decode the document.
	 * @param checkXml	Check that the parameter encoding and the (xml) stated encoding match and
	 * if this fails, re-parse the document using the original byte array bytesIfXml.
	 * @return	The root node of the XML document's parse tree.
	 */
	public static XmlElement parseDocument(String xml, byte[] bytesIfXml, String encoding, boolean checkXml)
	throws ParseException {
		// declaredEncoding stays "UTF-8" when there is no XML declaration, so such input decoded
		// with another charset is decoded again as UTF-8.
		String 	tagText				= null,
				declaredEncoding 		= "UTF-8",
				attString				= "";
				
		boolean	textMode				= false;
		
		int 	pos						= 0,
				startIndex				= 0,
				endIndex				= 0,
				textStart				= 0,
				commentStart			= -1;

		String 	token 					= null;
		
		XmlTag	tag                     = null;
		
		XmlElementStack parentNodes 	= new XmlElementStack();
		XmlElement parentNode 			= null;
		XmlElement node                 = null;
		XmlElement rootNode 			= null;
		char c = 0;
		
		//First figure out XML version and encoding, if contained within document 
		if (0 <= (startIndex = xml.indexOf("<?xml"))) {
			if (0 > (endIndex = xml.indexOf("?>", startIndex))) {
				throw new ParseException("End of XML version tag not found", 0);
			}
			
			//Parse XML version parameters
			attString = xml.substring(startIndex+2, endIndex); //Extract attributes into separate string
			pos						= endIndex+2;
			XmlTag tagXml = new XmlTag(attString);			
			token = tagXml.getName();
			if (!token.equals("xml"))
				throw new ParseException("Invalid XML start line: " + attString, 0);
			
            // Only version 1.0 is accepted.
            if (!"1.0".equals(tagXml.getAttribute("version"))) {
                throw new ParseException("Unsupported XML version: " + attString, 0);
            }
			declaredEncoding = tagXml.getAttribute("encoding");
		}		
		
        if (checkXml && null != declaredEncoding) {
            if (null == encoding) {
                Log.info("Unknown which character set 'null' was used to decode the XML document. Will decode" +
                        " it again if its encoding '" + declaredEncoding + "' is specified within the document.");
                // The placeholder never equals a real charset name, which forces the re-decode
                // below.
                encoding = "<unknown>";
            }
            //Does encoding defined within XML match the requested one?
            if (!encoding.equalsIgnoreCase(declaredEncoding)) {
                if (null == bytesIfXml) {
                    throw new ParseException("XML decoded with wrong character set (" + encoding + " instead of " + declaredEncoding +
                            "), but original byte array is missing.", 0);
                }
                //Create new string using new encoding and start again!
                try {
                    return parseDocument(new String(bytesIfXml, declaredEncoding), bytesIfXml, declaredEncoding, checkXml);
                } catch (UnsupportedEncodingException e) {
                    throw new ParseException("Unknown XML encoding " + declaredEncoding + ": " + e, 0);
                }
            }
        }

        int length = xml.length();
		while(pos < length){			
			c = xml.charAt(pos++);
			if(c == '<'){
				if(pos >= length){
					throw new ParseException("Unexpected end of XML document", pos);
				}
				c = xml.charAt(pos++);
				if(c == '/'){
					if(textMode){
						textMode = false;
						StringBuilder text = new StringBuilder(pos + 2 - textStart);
						for (int i=textStart; i<pos-2; i++) {
							//ignore comment values
							if (xml.startsWith("<!--", i)) {
								i = xml.indexOf("-->", i) + 2;
								continue;
							}
							char next = xml.charAt(i);
							if (next == '\r') {
								text.append('\n');
								// absorb the LF following the CR
								if (xml.charAt(i + 1) == '\n') {
									i++;
								}
							} else {
								text.append(next);
							}
						}
						XmlText xmlText = new XmlText(text.toString());
						// Text mode is only entered with an open element on the stack, so peek()
						// cannot fail.
						parentNode = parentNodes.peek(); //No need to check if not null
						parentNode.addText(xmlText, false); //Keep children unordered for now						
					}
					
					//We found the end tag of an XML element!
					startIndex = pos; //now, pos is pointing (over '/') to the character after tag start
					// The name in the end tag is not compared; it closes whatever element is on
					// top of the stack.
					int endTagEnd = xml.indexOf('>', pos); //skip to the end of the tag
					if(endTagEnd < 0){
						throw new ParseException("End of XML tag not found", startIndex);
					}
					pos = endTagEnd + 1;
					if(parentNodes.size() == 0){
						throw new ParseException("Unexpected end tag in XML document", startIndex);
					}
					node = parentNodes.pop();
					// An empty stack means the root was closed; nothing after it is read.
					if(parentNodes.size() == 0){
						//The root element has been closed
						rootNode = node;
						break;
					}
				} else {
					// pos points at the first '-' of "<!--", so pos+1 is the second. commentStart
					// is the '<'; text mode is left as it is, so text around a comment is gathered
					// in one run, and the text loops skip each comment in it.
					if (c == '!' && pos+1 < length && xml.charAt(pos+1) == '-') //In this case, we have a comment
					{
						commentStart = pos-2;
						int commentClose = xml.indexOf("-->", pos);
						if (commentClose < 0)
						{
							throw new ParseException("End of XML comment not found", commentStart);
						}
						pos = commentClose; //now, we read until end of comment
						pos += 3;
						continue;
					}
					
					if(textMode){
						textMode = false;
                        StringBuilder text = new StringBuilder(pos + 2 - textStart);
                        for (int i=textStart; i<pos-2; i++) {
							//ignore comment values
							if (xml.startsWith("<!--", i)) {
								i = xml.indexOf("-->", i) + 2;
								continue;
							}
							
							char next = xml.charAt(i);
							if (next == '\r') {
								text.append('\n');
								// absorb the LF following the CR
								if (xml.charAt(i + 1) == '\n') {
									i++;
								}
							} else {
								text.append(next);
							}
						}
                        XmlText xmlText = new XmlText(text.toString());
						parentNode = parentNodes.peek(); //No need to check if not null
						parentNode.addText(xmlText, false);
					}
					
					// startIndex is the first character after '<'.
					startIndex = pos - 1; //now, pos is pointing at the character after tag start
					int startTagEnd = xml.indexOf('>', pos); //skip to the end of the tag
					if(startTagEnd < 0){
						throw new ParseException("End of XML tag not found", startIndex);
					}
					pos = startTagEnd + 1;
					
					// Processing instructions are skipped.
					if(c == '?'){
						continue;
					} else if (c == '!') {
						String value = xml.substring(startIndex-1, pos);
						if (value.startsWith("<![CDATA[")) {
							// this is a CDATA element
							if (!value.endsWith("]]>")) {
								// the scanned part does not contain the entire CDATA node,
								// continue until ]]> is found
								int cEnd = xml.indexOf("]]>", pos);
								if (cEnd < 0) {
									throw new ParseException("End of CDATA section not found", startIndex);
								}
								value = xml.substring(startIndex-1, cEnd + 3);
								pos = cEnd + 3;
							}
							if (parentNodes.size() == 0) {
								throw new ParseException("CDATA section outside of an XML element", startIndex);
							}
							// 9 and 3 are the lengths of "<![CDATA[" and "]]>", e.g.
							// "<![CDATA[a<b]]>" gives "a<b".
							XmlCData cdata = new XmlCData(value.substring(9, value.length() - 3));
							parentNode = parentNodes.peek(); //No need to check if not null
							parentNode.addText(cdata, false);
						}
						continue;
					}
					
					// The tag text without '<' and '>', attributes and a trailing '/' included,
					// e.g. "a x='1'/".
					tagText = xml.substring(startIndex, pos-1);
					tag = new XmlTag(tagText);
					node = new XmlElement(tag); // create an XML node
					if(parentNodes.size() > 0){
						// Children arrive in document order, so the unsorted append keeps them in
						// order.
						parentNodes.peek().addChildUnchecked(node); // push the node to the parent
					}
					
					// Empty elements are never pushed; a document whose root is a single empty
					// element such as <a/> ends with it.
					if(tag.isEmptyElement() || tag.isEndTag())
					{
						// the tag is already closed so there is no need to put it onto the stack
						if(parentNodes.size() == 0){
							rootNode = node;
							break;
						}
					} else {
						parentNodes.push(node);
					}
				}
			} else {
				// Characters before the root element start no text node.
				if(textMode == false && parentNodes.size() > 0){
					textMode = true;
					textStart = pos-1;
				}
			}
		}
		
		parentNodes.dispose();
		parentNode = null;
		tag = null;
		
		if(null == rootNode){
			throw new ParseException("Root element could not be found in xml document.", 0);
		}
		
		// The root gets a document parent so that parent lookups from it never meet null.
		rootNode.setParent(new XmlDocumentScope(rootNode));
        return rootNode;
    }
}
