package welroren.secsignerext;

import java.util.Arrays;

/**
 * Simple array stack implementation.
 * 
 */
public class XmlElementStack {
    XmlElement[] elements;
    int count = 0;

    /**
     * Basic constructor.
     */
    public XmlElementStack() {
        elements = new XmlElement[16];
    }

    /**
     * Push an element onto this stack.
     *
     * @param e
     */
    public void push(XmlElement e){
        // Grows by doubling one push early: the 16th push on a fresh stack makes room for 32.
        if (count + 1 >= elements.length) {
            elements = Arrays.copyOf(elements, elements.length * 2);
        }
        elements[count++] = e;
    }

    /**
     * Get the top XmlElement node and remove it from the stack.
     * NOTE: DOES NOT PERFORM ANY CHECKING!
     *
     * @return XmlElement at the top of the stack.
     */
    public XmlElement pop() {
        // pop() and peek() on an empty stack throw ArrayIndexOutOfBoundsException; callers check
        // size() first.
        return elements[--count];
    }

    /**
     * Get the top XmlElement from the stack without removing it
     *
     * @return the XmlElement at the top of the stack.
     */
    public XmlElement peek() {
        return elements[count - 1];
    }

    /**
     * The current size of the stack  (0 if empty).
     *
     * @return element count
     */
    public int size() {
        return count;
    }

    /**
     * Performs a reset and makes the array null to allow this object to be gc'd.
     */
    public void dispose() {
        for (int i = 0; i < elements.length; i ++) {
            elements[i] = null;
        }
        elements = null;
        // After dispose() every call except size() throws, and size() reports -1.
        count = -1;
    }
}
