/*
 * Reads a receipt header by reference and adds one OperatorNumber column holding the POS number
 * supplied by the caller.
 */
package pl.com.galnolix.pos72db;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.ProductRef2;
import unnamed.RecordUtils;

// The receipt header of the reference (ReceiptDao.readReceiptById) with the number of its POS as OperatorNumber.
public class ReceiptDataReader {

    public static DataRecord read(ProductRef2 receiptRef, int posNumber, DbConnection3 conn, boolean close) throws DbException {
        DataRecord receipt = ReceiptDao.readReceiptById(receiptRef, conn, close);
        // A missing receipt gives null, not a record holding only OperatorNumber.
        if (receipt == null) {
            return null;
        }
        DataMap number = new DataMap();
        number.put("OperatorNumber", Integer.valueOf(posNumber));
        return RecordUtils.merge(receipt, number);
    }
}
