/*
 * Values a quantity at a receipt item's stored price. It resolves the POS and item ids, reads
 * ReceiptItem.Price and multiplies the given amount by it. Record errors become DbException, and
 * the connection is closed in finally when asked.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.RecordException;

/** The receipt activation amount of PosPremiumController.calculateAmount. */
public class PriceCalculator {

    /** The value of amount (a quantity) at the price of the receipt line item of the POS order. */
    public static Amount calculate(ProductRef2 order, Amount amount, ProductRef2 receipt, DbConnection3 conn, boolean close)
            throws DbException {
        try {
            ArrayList<QueryParam2> p = NamedQueryParams.newParams();
            // order supplies the PosId and receipt the ReceiptItemId; both are turned into ints
            // through a new identifier factory.
            p.add(NamedQueryParams.param("dPosId", Integer.valueOf(IdentifierFactories.create().getIntValue(order))));
            p.add(NamedQueryParams.param("dItemId", Integer.valueOf(IdentifierFactories.create().getIntValue(receipt))));
            DataRecord r = NamedQueryParams.querySingle(conn, "SELECT Price FROM ReceiptItem WHERE PosId = :dPosId"
                    + " AND ReceiptItemId = :dItemId", p, null, "Brak pozycji paragonu " + receipt, false);
            // A null price gives zero rather than failing. Example: amount 3 at Price 2.50 gives
            // 7.50.
            return r.getDecimal("Price") == null ? AmountFactory.ZERO : amount.multiply(AmountFactory.of(r.getDecimal("Price")));
        } catch (RecordException e) {
            throw new DbException(e.getMessage(), e);
        } finally {
            if (close) {
                conn.close();
            }
        }
    }
}
