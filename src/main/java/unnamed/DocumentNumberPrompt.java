/*
 * Keeps the answer to the number prompt: accept trims the text and counts it as confirmed only
 * when something is left.
 */
package unnamed;

import java.util.function.Consumer;

// Takes the document number asked for before the complaint list opens; null: the user cancelled.
class DocumentNumberPrompt implements Consumer<String> {

    final ComplaintListFunction owner;
    boolean confirmed = false;
    String number;

    DocumentNumberPrompt(ComplaintListFunction owner) {
        this.owner = owner;
    }

    @Override
    public void accept(String text) {
        // Example: "  " trims to an empty string, so number holds "" while confirmed stays false.
        number = text == null ? null : text.trim();
        confirmed = number != null && !number.isEmpty();
    }
}
