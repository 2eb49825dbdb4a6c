/*
 * Turns a button press into invoices: for every ref selected in the loader's window, it asks the
 * receipt context for an invoice to the fixed buyer, so selecting nothing creates none.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Makes an invoice for the selected receipt, for the given buyer.
public class InvoiceAction implements ActionListener {

    private final DocumentLoader loader;
    private final ReceiptContext context;
    private final ProductRef2 buyer;

    public InvoiceAction(DocumentLoader loader, ReceiptContext context, ProductRef2 buyer) {
        this.loader = loader;
        this.context = context;
        this.buyer = buyer;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        for (ProductRef2 ref : loader.getWindow().getSelectedRefs()) {
            context.createInvoice(ref, buyer);
        }
    }
}
