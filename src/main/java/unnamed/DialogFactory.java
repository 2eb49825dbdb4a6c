/*
 * Builds a prompt label, a twenty-column text field and OK and Cancel buttons into one panel. It
 * returns the panel wrapped as an InputDialog whose title is the prompt.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

// Small dialogs shown in a list window.
public class DialogFactory {

    // asks for a text: OK hands it to the handler, Cancel hands null; secret hides what is typed
    public static InputDialog createInput(DocumentDialog owner, Consumer<String> handler, String prompt, boolean secret) {
        JPanel panel = new JPanel(new BorderLayout());
        JTextField field = secret ? new JPasswordField(20) : new JTextField(20);
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Anuluj");
        // Clicking OK and pressing Enter in the field both deliver the text, so the handler can
        // get it twice if the user does both.
        ok.addActionListener(e -> handler.accept(field.getText()));
        field.addActionListener(e -> handler.accept(field.getText()));
        // Cancel delivers null, which is how the handler tells it apart from an answer. Nothing
        // here closes the window; that is left to the handler or owner.
        cancel.addActionListener(e -> handler.accept(null));
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        panel.add(new JLabel(prompt), BorderLayout.NORTH);
        panel.add(field, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return new InputDialog() {
            @Override
            public Component getComponent() {
                return panel;
            }

            @Override
            public String getTitle() {
                return prompt;
            }
        };
    }
}
