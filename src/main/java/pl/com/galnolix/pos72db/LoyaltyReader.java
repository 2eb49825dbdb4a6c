/*
 * A thin pass-through to LoyaltyRules.readLoyaltyData, keeping its argument order and close flag,
 * so both return the same record.
 */
package pl.com.galnolix.pos72db;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;

// The loyalty data of a receipt for export: LoyaltyPointsTable with RuleType and Discount (LoyaltyRules.readLoyaltyData).
public class LoyaltyReader {

    public static DataRecord read(int posId, int receiptId, DbConnection3 conn, boolean close) throws DbException {
        return LoyaltyRules.readLoyaltyData(posId, receiptId, conn, close);
    }
}
