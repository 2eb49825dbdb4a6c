/*
 * Holds one current MultipartMessage element, which every operation reads or moves. parse replaces
 * it with the root that XmlHandler builds from a SAX parse. find searches from it and moves
 * another builder's cursor. openElement adds a new element and descends into it. toXml serializes
 * the current element through XmlHandler.writeNode. To build a tree, call openElement for the root
 * first, because setText and append need a current element.
 */
package unnamed;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Builds and reads small XML fragments (rule definitions kept as text): parse a fragment, find an
 * element by name below the current one, read its text, or open an element, append others and
 * write it out.
 */
public class XmlBuilder {

    private MultipartMessage node;

    /** Reads the fragment; its top element becomes the current one. */
    public void parse(String xml) throws Exception {
        XmlHandler handler = new XmlHandler();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // External general and parameter entities are switched off, so the parser does not read
        // files or URLs named in a DOCTYPE while it parses rule text.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setContentHandler(handler);
        // The handler also serves as the error handler. Because XmlHandler.error rethrows, a
        // recoverable parse error makes parse fail instead of being ignored.
        reader.setErrorHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        node = (MultipartMessage) handler.getResult();
    }

    /**
     * Finds the first element of the name among the current one and its descendants (depth
     * first) and makes it the current element of result.
     */
    public boolean find(String name, XmlBuilder result) {
        MultipartMessage found = node == null ? null : search(node, name);
        if (found == null) {
            return false;
        }
        // Only the other builder moves; this builder keeps its current element, so one parsed
        // builder can serve many lookups in turn.
        result.node = found;
        return true;
    }

    private static MultipartMessage search(MultipartMessage from, String name) {
        if (from.getName().equals(name)) {
            return from;
        }
        for (XmlNode c : from.getChildren()) {
            // In trees built by XmlHandler and openElement every child is a MultipartMessage, and
            // the cast relies on that.
            MultipartMessage m = search((MultipartMessage) c, name);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    public String getText() {
        return node == null ? "" : node.getText();
    }

    public void setText(String text) {
        node.setText(text == null ? "" : text);
    }

    /** Starts a new element: the top one when empty, otherwise a child of the current one. */
    public void openElement(String name) {
        MultipartMessage m = new MultipartMessage(name, "");
        if (node != null) {
            node.addChild(m);
        }
        // The cursor moves down into the new element, so the next openElement nests below it.
        // Nothing here moves back up to the parent.
        node = m;
    }

    /** Adds the other builder's element (with its children) to the current element. */
    public void append(XmlBuilder other) {
        // The other builder's current element is attached together with everything below it.
        node.addChild(other.node);
    }

    /** The current element as XML text, without a declaration. */
    public String toXml() {
        if (node == null) {
            return "";
        }
        try {
            StringWriter out = new StringWriter();
            XmlHandler.writeNode(node, out);
            return out.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return toXml();
    }
}
