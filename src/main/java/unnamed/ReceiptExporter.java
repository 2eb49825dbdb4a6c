/*
 * Hands out the receipts marked for export as records, takes the gate and numbering-mask settings,
 * and ends the database work through shutdown.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Source of the receipts waiting for export to an outside system.
 */
public interface ReceiptExporter {

    /** The receipts marked for export, one record each. */
    ArrayList<DataRecord> collectReceipts();

    void updateSettings(boolean ignoreGateSettings, int documentNumericalMask, int receiptNumericalMask);

    /** Ends the work with the database. */
    void shutdown();
}
