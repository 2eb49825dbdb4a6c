/*
 * Sums the Quantity of all LotClear rows of one receipt line in a single aggregate query and keeps
 * the total as an immutable Amount. load is the only way to build one.
 */
package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.util.ArrayList;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/** The lot quantity already cleared by one receipt line (the sum of its LotClear rows). */
public class LotPropagator {

    private final Amount quantity;

    private LotPropagator(Amount quantity) {
        this.quantity = quantity;
    }

    public static LotPropagator load(DbConnection3 conn, int posId, int receiptId, int receiptItemId, boolean close) throws DbException {
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("PosId", Integer.valueOf(posId)));
        params.add(NamedQueryParams.param("ReceiptId", Integer.valueOf(receiptId)));
        params.add(NamedQueryParams.param("ReceiptItemId", Integer.valueOf(receiptItemId)));
        // SUM over no rows gives one row with a null value, so a line with no clears ends up as
        // zero rather than null.
        DataRecord r = NamedQueryParams.querySingle(conn, "SELECT SUM(Quantity) AS Quantity FROM LotClear"
                + " WHERE PosId=:PosId AND ReceiptId=:ReceiptId AND ReceiptItemId=:ReceiptItemId", params, null, close);
        // A missing record or a missing column is treated like a null sum.
        BigDecimal q = r == null || !r.hasValue("Quantity") ? null : r.getDecimal("Quantity");
        return new LotPropagator(q == null ? AmountFactory.ZERO : AmountFactory.of(q));
    }

    public Amount getQuantity() {
        return quantity;
    }
}
