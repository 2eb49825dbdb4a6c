/*
 * Immutable wrapper of one text line, set in the constructor and read back unchanged.
 */
package unnamed;

// A text line the fiscal printer prints below an invoice.
public class PrintMessage {

    private final String text;

    public PrintMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
