package welroren.secsignerext;

import java.util.TreeMap;

/**
 * Parent node, i.e. a node that can have children.
 * Derived from {@link XmlNode}
 */
public abstract class XmlParentNode extends XmlNode {

	/**
	 * Return the map of all name space declarations valid at this point of the XML tree
	 * @return prefix to namespace URI mappings
	 */
	public abstract TreeMap<String, String> getNamespaces();

}
