/*
 * Maps one Receipt row into a whole document. The inherited pass-through mapping builds the header
 * columns. mapRow then fills three more slots by running extra queries on the same session.
 * describeColumns must run before mapRow, because it records the header width in size, and mapRow
 * places DocItems, CurrencyInfo and InvoiceId at size, size + 1 and size + 2. Currency rows and
 * payment rows are merged into one entry per currency by currencies and entry. A DbException from
 * any child query reaches the caller as a RecordException.
 */
package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Row mapper of Receipt rows read as a whole document: ids as identifiers, DocId (PosId, ReceiptId),
 * DocType (Type), DocNumber (DocNr), DateTime (OperationDate), and the child rows read on the session:
 * DocItems (ReceiptItem rows), CurrencyInfo (per currency: Currency, rate, totals, PaymentForms) and InvoiceId
 * (the invoice for the receipt, type 9, linked to it in ReceiptToReceipt; absent when there is none).
 */
class ReceiptByIdMapper extends PassThroughMapper {

    /**
     * Items of one receipt in id order. The left join keeps an item whose Product row is missing,
     * with VatRateId null.
     */
    private static final String ITEMS = "SELECT ReceiptItem.*, Product.VatRateId FROM ReceiptItem"
            + " LEFT JOIN Product ON (ReceiptItem.ProductId = Product.ProductId)"
            + " WHERE ReceiptItem.PosId = ? AND ReceiptItem.ReceiptId = ? ORDER BY ReceiptItem.ReceiptItemId";
    /**
     * A currency with no Currency row still gives a row, with Code, Name and IsDefault null,
     * because of the left join.
     */
    private static final String CURRENCIES = "SELECT RC.CurrencyId, RC.CurrencyRate, RC.Total, RC.TotalInCurrency,"
            + " C.Code, C.Name, C.IsDefault FROM ReceiptCurrency RC LEFT JOIN Currency C ON (C.CurrencyId = RC.CurrencyId)"
            + " WHERE RC.PosId = ? AND RC.ReceiptId = ?";
    /**
     * One row per payment. Form and currency columns are renamed (FormName, FormType,
     * CurrencyName) so the two Name columns and the payment's own columns stay apart.
     */
    private static final String PAYMENTS = "SELECT P.*, F.Name AS FormName, F.Type AS FormType, C.Code, C.Name AS CurrencyName,"
            + " C.IsDefault FROM ReceiptPayment P LEFT JOIN PaymentForm F ON (F.PaymentFormId = P.PaymentFormId)"
            + " LEFT JOIN Currency C ON (C.CurrencyId = P.CurrencyId) WHERE P.PosId = ? AND P.ReceiptId = ?";

    /**
     * Finds the receipt linked to this one through PosId2 and ReceiptId2, keeping only linked
     * receipts of type 9. mapRow treats a null result as no invoice.
     */
    private static final String INVOICE = "SELECT L.PosId, L.ReceiptId FROM ReceiptToReceipt L JOIN Receipt R"
            + " ON (R.PosId = L.PosId AND R.ReceiptId = L.ReceiptId) WHERE L.PosId2 = ? AND L.ReceiptId2 = ? AND R.Type = 9";

    /**
     * Every child query runs on this session and is called with close set to false.
     */
    private final DbConnection3 session;
    /**
     * Factory for the identifiers of items, currencies, payment forms and the invoice; the
     * superclass is given null instead.
     */
    private final IdentifierFactory ids = IdentifierFactories.create();
    /**
     * Header width recorded by describeColumns; it stays zero until that method has run.
     */
    private int size;

    ReceiptByIdMapper(DbConnection3 session) {
        super(null, "OperatorId", "CustomerId", "TaxPayerId", "StoreId");
        pair("DocId", "PosId", "ReceiptId");
        alias("DocType", "Type");
        alias("DocNumber", "DocNr");
        alias("DateTime", "OperationDate");
        this.session = session;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap to = super.describeColumns(columns);
        // The three extra columns are numbered from the header width, so they follow the header
        // columns directly.
        size = to.width();
        to.put("DocItems", new ColumnDef(size, ValueType.TABLE));
        to.put("CurrencyInfo", new ColumnDef(size + 1, ValueType.TABLE));
        to.put("InvoiceId", new ColumnDef(size + 2, ValueType.IDENTIFIER));
        return to;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object[] head = super.mapRow(columns, row);
        // out is three slots wider than the header. The copy is capped at size so that a longer
        // head cannot spill into the child slots, and a shorter one leaves the rest null.
        Object[] out = new Object[size + 3];
        System.arraycopy(head, 0, out, 0, Math.min(head.length, size));
        ColumnDef pos = columns.get("PosId");
        ColumnDef receipt = columns.get("ReceiptId");
        // If either key column is missing or its value is null, the row keeps only its header, the
        // three extra slots stay null, and no child query runs.
        if (pos == null || receipt == null || row[pos.getIndex()] == null || row[receipt.getIndex()] == null) {
            return out;
        }
        List<Object> key = new ArrayList<Object>();
        // Both key values are read as int and bound to positions 1 and 2; the same key list serves
        // all three child queries.
        key.add(DbConnectionFactory.param(1, Integer.valueOf(RecordUtils.toInt(row[pos.getIndex()]))));
        key.add(DbConnectionFactory.param(2, Integer.valueOf(RecordUtils.toInt(row[receipt.getIndex()]))));
        try {
            // Items go through their own pass-through mapper, which turns ProductId and VatRateId
            // into identifiers, and the cursor is then drained into a list.
            out[size] = list(DbConnectionFactory.query(session, ITEMS, key, new PassThroughMapper(ids, "ProductId", "VatRateId"), false));
            out[size + 1] = currencies(key);
            DataRecord invoice = DbConnectionFactory.querySingle(session, INVOICE, key, null, false);
            if (invoice != null) {
                out[size + 2] = ids.createIntArrayIdentifier(RecordUtils.toInt(invoice.getInteger("PosId")),
                        RecordUtils.toInt(invoice.getInteger("ReceiptId")));
            }
        } catch (DbException e) {
            // Wraps a failure of any child query, so callers of mapRow deal with a RecordException
            // rather than a DbException.
            throw new RecordException("B\u0142\u0105d odczytu pozycji i p\u0142atno\u015bci dokumentu", e);
        }
        return out;
    }

    // One entry per currency of the receipt, its payments under PaymentForms.
    private DataList currencies(List<Object> key) throws DbException {
        // Insertion order keeps currencies in the order the CURRENCIES query returns them. A
        // currency that appears only in payments is appended after them.
        LinkedHashMap<Integer, DataMap> byCurrency = new LinkedHashMap<Integer, DataMap>();
        RecordCursor cur = DbConnectionFactory.query(session, CURRENCIES, key, null, false);
        while (cur.next()) {
            DataRecord r = cur.getRecord();
            DataMap entry = entry(byCurrency, r.getInteger("CurrencyId"), r.getString("Code"), r.getString("Name"), r.getInteger("IsDefault"));
            entry.put("CurrencyRate", r.getDecimal("CurrencyRate"));
            entry.put("Total", r.getDecimal("Total"));
            entry.put("TotalInCurrency", r.getDecimal("TotalInCurrency"));
        }
        // Second pass. A payment whose currency has no ReceiptCurrency row still gets an entry,
        // created by entry with no rate or totals.
        cur = DbConnectionFactory.query(session, PAYMENTS, key, null, false);
        while (cur.next()) {
            DataRecord r = cur.getRecord();
            DataMap entry = entry(byCurrency, r.getInteger("CurrencyId"), r.getString("Code"), r.getString("CurrencyName"), r.getInteger("IsDefault"));
            DataMap form = new DataMap();
            form.put("PaymentFormId", ids.createIntIdentifier(RecordUtils.toInt(r.getInteger("PaymentFormId"))));
            form.put("Name", r.getString("FormName"));
            form.put("Type", r.getInteger("FormType"));
            DataMap payment = new DataMap();
            payment.put("PaymentForm", form);
            payment.put("Value", r.getDecimal("Value"));
            payment.put("ValueInCurrency", r.getDecimal("ValueInCurrency"));
            payment.put("Description", r.getString("Description"));
            ((DataList) entry.getList("PaymentForms")).add(payment);
            // Change is summed across the payments of one currency, and a null Change in a row
            // leaves the sum unchanged. Example: 5.00, null and 2.50 give 7.50.
            entry.put("Change", add(entry.getDecimal("Change"), r.getDecimal("Change")));
            entry.put("ChangeInCurrency", add(entry.getDecimal("ChangeInCurrency"), r.getDecimal("ChangeInCurrency")));
        }
        DataList out = new DataList(ValueType.STRUCT);
        for (DataMap entry : byCurrency.values()) {
            out.add(entry);
        }
        return out;
    }

    /**
     * Returns the currency's entry, creating it the first time with zero change and an empty
     * PaymentForms list. Later calls with the same id reuse that entry, so the code and name from
     * the first row are the ones kept.
     */
    private DataMap entry(LinkedHashMap<Integer, DataMap> byCurrency, Integer currencyId, String code, String name, Integer isDefault) {
        DataMap entry = byCurrency.get(currencyId);
        if (entry == null) {
            DataMap currency = new DataMap();
            currency.put("CurrencyId", ids.createIntIdentifier(RecordUtils.toInt(currencyId)));
            currency.put("Code", code);
            currency.put("Name", name);
            // IsDefaultCurrency is true only for the value 1; null or any other number gives
            // false.
            currency.put("IsDefaultCurrency", Boolean.valueOf(isDefault != null && isDefault.intValue() == 1));
            entry = new DataMap();
            entry.put("Currency", currency);
            entry.put("Change", BigDecimal.ZERO);
            entry.put("ChangeInCurrency", BigDecimal.ZERO);
            entry.put("PaymentForms", new DataList(ValueType.STRUCT));
            byCurrency.put(currencyId, entry);
        }
        return entry;
    }

    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        // A null b leaves a as it is. a is never null here, because entry starts both sums at
        // BigDecimal.ZERO.
        return b == null ? a : a.add(b);
    }

    private static DataList list(RecordCursor cur) {
        // Collects the records in the order the query returns them.
        DataList out = new DataList(ValueType.STRUCT);
        while (cur.next()) {
            out.add(cur.getRecord());
        }
        return out;
    }
}
