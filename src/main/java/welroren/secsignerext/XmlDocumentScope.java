package welroren.secsignerext;

import java.util.TreeMap;

/**
 * A bare-minimum implementation of the XML Document, used as the
 * parent of the root element.
 *
 */
public class XmlDocumentScope extends XmlParentNode {

    private XmlElement root;

    public XmlDocumentScope(XmlElement root) {
        this.root = root;
    }

    @Override
    public String getNamespaceUri(String prefix) {
        // Hands the lookup back to the root, which never climbs into this scope.
        return root.getNamespaceUri(prefix);
    }

    @Override
    public TreeMap<String, String> getNamespaces() {
        // null ends the getNamespaces chain; XmlElement checks for it.
        return null;
    }
}
