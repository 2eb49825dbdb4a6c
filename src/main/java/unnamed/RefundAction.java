/*
 * On each action event it asks the loader's window for the selected ids and starts one refund per
 * id through the context; when nothing is selected, nothing happens.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Starts a refund of the selected receipt.
public class RefundAction implements ActionListener {

    private final DocumentLoader loader;
    private final ReceiptContext context;

    public RefundAction(DocumentLoader loader, ReceiptContext context) {
        this.loader = loader;
        this.context = context;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        for (ProductRef2 ref : loader.getWindow().getSelectedRefs()) {
            context.refund(ref);
        }
    }
}
