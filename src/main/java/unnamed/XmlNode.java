/*
 * Read-only navigation over an element tree: upward through getParent, and downward through
 * getChildren or by a path of names. The path lookups signal a missing step with
 * NoSuchFieldException rather than returning null.
 */
package unnamed;

import java.util.List;

/**
 * An XML element: name, attributes, text and child elements (MultipartMessage).
 */
public interface XmlNode {

    String getName();

    String getText();

    String getAttribute(String name);

    XmlNode getParent();

    List<XmlNode> getChildren();

    /** The element reached by the names in turn; NoSuchFieldException when one is missing. */
    XmlNode getChild(String... path) throws NoSuchFieldException;

    /** The text of the named child element. */
    String getChildText(String name) throws NoSuchFieldException;
}
