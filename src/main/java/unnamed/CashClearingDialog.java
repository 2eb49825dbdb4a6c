/*
 * Summary dialog for the cashier clearing window. It marks only the TotalCashIn and TotalCashOut
 * fields as summary fields.
 */
package unnamed;

import java.awt.Dimension;

class CashClearingDialog extends BaseSummaryDialog {

    CashClearingDialog(ButtonFactory buttonFactory, Config config, Logger logger, String dialogId, Dimension preferredSize) {
        super(buttonFactory, config, logger, dialogId, preferredSize);
    }

    @Override
    public boolean isSummaryField(String fieldName) {
        // Names must match exactly, including case; a null fieldName throws NullPointerException.
        if (fieldName.compareTo(ClearingFields.TotalCashIn.name()) == 0) {
            return true;
        }
        if (fieldName.compareTo(ClearingFields.TotalCashOut.name()) == 0) {
            return true;
        }
        return false;
    }
}
