/*
 * Gives typed access to one ReceiptVat row and reads all the rows of a receipt. The constructor
 * passes RowEntity the table name and the key columns PosId, ReceiptId and Type. The getters read
 * columns as Amounts. findForReceipt binds two named parameters and lets readAll build one
 * VatRecord per row.
 */
package pl.com.galnolix.pos72db;

import java.util.List;

import unnamed.Amount;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One ReceiptVat row: the totals of a receipt for one VAT rate.
 */
public class VatRecord extends RowEntity {

    public VatRecord() {
        // Type completes the key, so one receipt can have several rows; that is why
        // findForReceipt, which filters only by PosId and ReceiptId, returns a list.
        super("ReceiptVat", null, "PosId", "ReceiptId", "Type");
    }

    public Amount getVatRate() {
        return getAmount("VatRate");
    }

    public Amount getTotalBrutto() {
        return getAmount("Brutto");
    }

    public Amount getTotalNetto() {
        return getAmount("Netto");
    }

    public Amount getTotalVat() {
        return getAmount("Vat");
    }

    /** The VAT totals of the receipt. */
    public static List<VatRecord> findForReceipt(DbConnection3 conn, int posId, int receiptId, boolean close)
            throws DbException {
        List<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dPosId", Integer.valueOf(posId)));
        params.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receiptId)));
        // The parameter names dPosId and dReceiptId must match the :names in the SQL text.
        return readAll(conn, "SELECT * FROM ReceiptVat WHERE PosId=:dPosId AND ReceiptId=:dReceiptId", params,
                VatRecord::new, close);
    }
}
