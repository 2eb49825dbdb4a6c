/*
 * A simple in-memory XML tree: each element has a name, text, ordered attributes, ordered children
 * and a parent link set when it is added. Trees are built with addElement and addChild and read
 * with getChild paths and getChildText.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A mutable XML element, built in code or by XmlHandler from a parsed document. A multipart reply
 * is one of these holding each part as a child.
 */
public class MultipartMessage implements XmlNode {

    private final String name;
    private String text;
    /**
     * LinkedHashMap keeps attributes in insertion order; setting an existing name replaces its
     * value but keeps its place.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<XmlNode> children = new ArrayList<XmlNode>();
    private MultipartMessage parent;

    public MultipartMessage(String name, String text) {
        this.name = name;
        // Null text becomes an empty string here; setText does not do the same.
        this.text = text == null ? "" : text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    void setText(String text) {
        this.text = text;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Returns the live map, so changes made by the caller alter this element.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public XmlNode getParent() {
        return parent;
    }

    /**
     * Returns the live list; children added through it get no parent link.
     */
    public List<XmlNode> getChildren() {
        return children;
    }

    /** Adds the node as the last child and returns it. */
    public XmlNode addChild(XmlNode node) {
        // Only MultipartMessage nodes get their parent set; other XmlNode types are added without
        // it, and a node already under another parent is not removed from there.
        if (node instanceof MultipartMessage) {
            ((MultipartMessage) node).parent = this;
        }
        children.add(node);
        return node;
    }

    /** Adds a new child element with the text and returns it. */
    public MultipartMessage addElement(String name, String text) {
        MultipartMessage child = new MultipartMessage(name, text);
        addChild(child);
        return child;
    }

    /**
     * Walks the path one name per level, taking the first child with that name; an empty path
     * returns this element and a missing step throws naming it. For example getChild("a","b")
     * searches only the first a, even if a later a has a b.
     */
    public XmlNode getChild(String... path) throws NoSuchFieldException {
        XmlNode node = this;
        for (String step : path) {
            XmlNode found = null;
            for (XmlNode c : node.getChildren()) {
                if (c.getName().equals(step)) {
                    found = c;
                    break;
                }
            }
            if (found == null) {
                throw new NoSuchFieldException(step);
            }
            node = found;
        }
        return node;
    }

    public String getChildText(String name) throws NoSuchFieldException {
        return getChild(name).getText();
    }

    public String toString() {
        return name;
    }
}
