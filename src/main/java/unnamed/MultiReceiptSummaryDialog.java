/*
 * Summary dialog for the multi-receipt invoice window. It marks the five receipt totals
 * TotalToPay, TotalBrutto, TotalNetto, DepositReturned and DepositSold as summary fields, the same
 * set as the receipt and new-document dialogs.
 */
package unnamed;

import java.awt.Dimension;

class MultiReceiptSummaryDialog extends BaseSummaryDialog {

    MultiReceiptSummaryDialog(ButtonFactory buttonFactory, Config config, Logger logger, String dialogId, Dimension preferredSize) {
        super(buttonFactory, config, logger, dialogId, preferredSize);
    }

    @Override
    public boolean isSummaryField(String fieldName) {
        // Each name is checked in turn by exact, case-sensitive match. Any other name returns
        // false, and a null name throws.
        if (fieldName.compareTo(ReceiptField.TotalToPay.name()) == 0) {
            return true;
        }
        if (fieldName.compareTo(ReceiptField.TotalBrutto.name()) == 0) {
            return true;
        }
        if (fieldName.compareTo(ReceiptField.TotalNetto.name()) == 0) {
            return true;
        }
        if (fieldName.compareTo(ReceiptField.DepositReturned.name()) == 0) {
            return true;
        }
        if (fieldName.compareTo(ReceiptField.DepositSold.name()) == 0) {
            return true;
        }
        return false;
    }
}
