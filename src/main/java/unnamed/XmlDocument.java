/*
 * Adds only getRoot, which returns the tree the SAX parse built, or null before any parse.
 */
package unnamed;

/**
 * An XML document read by SAX (getRoot) or written from a node tree.
 */
public class XmlDocument extends XmlHandler {

    public XmlNode getRoot() {
        return getResult();
    }
}
