/*
 * Builds the tree with two parallel stacks: open holds the elements still being read, and texts
 * holds the character data gathered for each one. startElement attaches a new node to the element
 * on top, or makes it the result when no element is open, then pushes onto both stacks. endElement
 * pops both stacks and stores the text. startDocument clears all three fields, so one handler can
 * parse several documents in turn. Writing walks the tree recursively and escapes text and
 * attribute values.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a MultipartMessage tree (getResult), and writer of such a tree as an
 * XML document. Element names are the local names when the parser gives them.
 */
public class XmlHandler extends DefaultHandler {

    private final Deque<MultipartMessage> open = new ArrayDeque<MultipartMessage>();
    private final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
    private MultipartMessage result;

    public XmlNode getResult() {
        return result;
    }

    @Override
    public void startDocument() {
        open.clear();
        texts.clear();
        result = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        // Without namespace processing the parser may give an empty local name, and the qualified
        // name is used instead. Attributes follow the same rule below.
        String name = localName == null || localName.isEmpty() ? qName : localName;
        MultipartMessage node = new MultipartMessage(name, "");
        for (int i = 0; i < attrs.getLength(); i++) {
            String an = attrs.getLocalName(i);
            node.setAttribute(an == null || an.isEmpty() ? attrs.getQName(i) : an, attrs.getValue(i));
        }
        if (open.isEmpty()) {
            // The first element opened while the stack is empty becomes the result.
            result = node;
        } else {
            open.peek().addChild(node);
        }
        open.push(node);
        texts.push(new StringBuilder());
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (!texts.isEmpty()) {
            // characters may arrive in several chunks for one element, so each chunk is appended.
            // Text outside any element is dropped.
            texts.peek().append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        MultipartMessage node = open.pop();
        // An element's text is only the text that lies directly inside it, because each child
        // collects its own text in its own buffer. For example, <a>x<b/>y</a> gives a the text
        // "xy".
        String text = texts.pop().toString();
        // whitespace between child elements is not text
        node.setText(!node.getChildren().isEmpty() && text.trim().isEmpty() ? "" : text);
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        // A recoverable error is rethrown instead of being ignored, which ends the parse.
        throw e;
    }

    /** Writes the node and its children as a document in the given encoding. */
    public void write(XmlNode node, OutputStream out, String encoding) throws IOException {
        Writer w = new OutputStreamWriter(out, encoding);
        // The declaration names the same encoding the writer uses, so the bytes match the declared
        // charset.
        w.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
        writeNode(node, w);
        // The writer is flushed, not closed, so the caller's stream stays open.
        w.flush();
    }

    static void writeNode(XmlNode node, Writer w) throws IOException {
        w.write('<');
        w.write(node.getName());
        if (node instanceof MultipartMessage) {
            for (Map.Entry<String, String> a : ((MultipartMessage) node).getAttributes().entrySet()) {
                w.write(' ');
                w.write(a.getKey());
                w.write("=\"");
                w.write(escape(a.getValue()));
                w.write('"');
            }
        }
        String text = node.getText();
        // An element with no text and no children is written self-closed, e.g. <a/>. A null text
        // counts as empty.
        if ((text == null || text.isEmpty()) && node.getChildren().isEmpty()) {
            w.write("/>");
            return;
        }
        w.write('>');
        if (text != null) {
            // Text is always written before any child, so mixed content is regrouped. For example,
            // <a>x<b/>y</a> is written back as <a>xy<b/></a>.
            w.write(escape(text));
        }
        for (XmlNode c : node.getChildren()) {
            writeNode(c, w);
        }
        w.write("</");
        w.write(node.getName());
        w.write('>');
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                // Escapes the four characters that would break markup or a quoted attribute value.
                // Apostrophes pass through unchanged, because attributes here are always written
                // in double quotes.
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
