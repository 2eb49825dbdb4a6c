/*
 * Summary dialog for the fiscal document list. It marks only the TotalVat and TotalBrutto fields
 * as summary fields.
 */
package unnamed;

import java.awt.Dimension;

class FiscalSummaryDialog extends BaseSummaryDialog {

    FiscalSummaryDialog(ButtonFactory buttonFactory, Config config, Logger logger, String dialogId, Dimension preferredSize) {
        super(buttonFactory, config, logger, dialogId, preferredSize);
    }

    @Override
    public boolean isSummaryField(String fieldName) {
        // Names must match exactly, including case; fieldName must not be null.
        if (fieldName.compareTo(FiscalFields.TotalVat.name()) == 0) {
            return true;
        }
        if (fieldName.compareTo(FiscalFields.TotalBrutto.name()) == 0) {
            return true;
        }
        return false;
    }
}
