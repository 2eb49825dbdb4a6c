/*
 * Lets a caller pull the receipts awaiting coupon export, change its settings and end its database
 * work.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Source of the receipts with coupon codes waiting for export to an outside system.
 */
public interface CouponExporter {

    /** The receipts marked for coupon export, one record each. */
    ArrayList<DataRecord> collectCoupons();

    /**
     * Replaces the gate flag and the two numerical masks.
     */
    void updateSettings(boolean ignoreGateSettings, int documentNumericalMask, int receiptNumericalMask);

    /** Ends the work with the database. */
    void shutdown();
}
