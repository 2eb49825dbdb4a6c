/*
 * Used to sort payment summary entries; a negative result places a before b.
 */
package unnamed;

import java.util.Comparator;

// The order in which an invoice's payments are filled up to its total: non-cash payments first,
// cash last (it takes what is left); within each, the larger maximum first.
class InvoiceLineComparator implements Comparator<DiscountRule> {

    final InvoiceEditorImpl editor;

    InvoiceLineComparator(InvoiceEditorImpl editor) {
        this.editor = editor;
    }

    @Override
    public int compare(DiscountRule a, DiscountRule b) {
        boolean cashA = a.getForm().getType() == Printer.CASH;
        boolean cashB = b.getForm().getType() == Printer.CASH;
        // The cash flag decides only when exactly one side is cash; otherwise the maxima are
        // compared.
        if (cashA != cashB) {
            return cashA ? 1 : -1;
        }
        // The arguments are swapped to get descending order, so maxima of 50 and 20 put the 50
        // entry first.
        return b.getMaxAmount().compareTo(a.getMaxAmount());
    }
}
