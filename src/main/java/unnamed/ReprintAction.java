/*
 * Button handler: each time it fires, it asks the loader's window for the current selection and
 * has the receipt context reprint every selected document in turn.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Prints the selected receipt again.
public class ReprintAction implements ActionListener {

    private final DocumentLoader loader;
    private final ReceiptContext context;

    public ReprintAction(DocumentLoader loader, ReceiptContext context) {
        this.loader = loader;
        this.context = context;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        for (ProductRef2 ref : loader.getWindow().getSelectedRefs()) {
            context.reprint(ref);
        }
    }
}
