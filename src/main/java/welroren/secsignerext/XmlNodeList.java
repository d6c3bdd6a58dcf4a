package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The children of an element, in the order in which they were added.
 */
public class XmlNodeList implements Iterable<XmlNode> {

	private ArrayList<XmlNode> nodes = new ArrayList<XmlNode>();

	public void add(XmlNode node) {
		nodes.add(node);
	}

	public void add(int index, XmlNode node) {
		nodes.add(index, node);
	}

	/**
	 * Appends the node; the caller adds the nodes in document order.
	 * @param node
	 */
	public void addUnchecked(XmlNode node) {
		nodes.add(node);
	}

	/**
	 * @param node
	 * @return true if this very node is in the list
	 */
	public boolean contains(XmlNode node) {
		return nodes.contains(node);
	}

	public int size() {
		return nodes.size();
	}

	@Override
	public Iterator<XmlNode> iterator() {
		return nodes.iterator();
	}

	/**
	 * Only valid for a list that holds elements alone.
	 * @return the elements of this list
	 */
	public XmlElement[] toArray() {
		return nodes.toArray(new XmlElement[nodes.size()]);
	}
}
