/*
 * Rewrites each row of an invoice receipt query so that columns keep their positions and types,
 * Customerid becomes an identifier, and one trailing column carries the invoice reference given at
 * construction. describeColumns and mapRow must agree on this layout, with InvoiceId at the index
 * equal to the input column count.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.List;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.DbConnection3;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps the origin row of an invoice receipt (receiptOriginQuery): every column under its own name,
 * Customerid as an identifier, and InvoiceId, the reference of the invoice read.
 */
class ReceiptInvoiceMapper implements QueryOptions {

    private final IdentifierFactory ids;
    private final ProductRef2 invoiceRef;

    ReceiptInvoiceMapper(int[] receiptDocId, DbConnection3 session, IdentifierFactory ids, int posId, int systemNumber, ProductRef2 invoiceRef) {
        // Falls back to the registry dialect when no factory is passed, so ids is never null in
        // mapRow.
        this.ids = ids != null ? ids : PremiumRegistry.getDialect();
        this.invoiceRef = invoiceRef;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        List<String> names = columns.names();
        for (int i = 0; i < names.size(); i++) {
            boolean id = names.get(i).equalsIgnoreCase("Customerid");
            result.put(names.get(i), new ColumnDef(i, id ? ValueType.IDENTIFIER : columns.get(names.get(i)).getType()));
        }
        // With five input columns, InvoiceId gets index 5, and mapRow fills that last array slot.
        result.put("InvoiceId", new ColumnDef(names.size(), ValueType.IDENTIFIER));
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object[] result = new Object[row.length + 1];
        System.arraycopy(row, 0, result, 0, row.length);
        ColumnDef customer = columns.get("Customerid");
        // A missing Customerid column or a null value leaves the copied raw value in place.
        if (customer != null && row[customer.getIndex()] != null) {
            result[customer.getIndex()] = ids.createIntIdentifier(RecordUtils.toInt(row[customer.getIndex()]));
        }
        result[row.length] = invoiceRef;
        return result;
    }
}
