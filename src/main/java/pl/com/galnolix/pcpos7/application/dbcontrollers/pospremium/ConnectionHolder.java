/*
 * Turns each receipt header row into an export record by copying the header columns and appending
 * nine fields. The extra fields are built from further queries on one shared session.
 * describeColumns must run before mapRow, because it records how many header columns there are and
 * where the extra fields start. For every row, mapRow reads the POS id and receipt id and fetches
 * the items and VAT sums, the customer's external id and the per-currency payments.
 * Constructor-given values, such as the operator number, are the same for every receipt.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.QueryParam2;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps a receipt header row of PosPremiumReceiptReader (receiptHeaderQuery) to the receipt for
 * export: the header columns, DocId (POS id and receipt id), dateTime (the operation date), the
 * POS's OperatorNumber, CustomerExtid (the customer's external id, null without one), DocItems
 * and StornoItems (fillReceiptItemsAndVat with the first five flags: petrol, list descriptions,
 * order items, related documents, additional info), VatTable and StornoVatTable (VatRateExtId,
 * VatRate, Brutto, Netto per rate) and Currencies with their payments. The sixth flag is taken
 * as given by the callers and has no effect of its own. The maps come from the reader's
 * readVatRates/readPaymentForms/readCurrencies; the rows are read with the given session.
 */
class ConnectionHolder implements QueryOptions {

    /**
     * The extra fields follow the copied header columns in this order; the types array in
     * describeColumns and the slot order in mapRow must keep to it.
     */
    private static final String[] EXTRA = {"DocId", "dateTime", "OperatorNumber", "CustomerExtid", "DocItems",
        "StornoItems", "VatTable", "StornoVatTable", "Currencies"};

    private final boolean[] flags;
    private final DiscountLevelIndex vatRates;
    private final HashMap<Integer, DataRecord> paymentForms;
    private final HashMap<Integer, DataRecord> currencies;
    private final Integer operatorNumber;
    private final DbConnection3 session;
    private final IdentifierFactory ids;
    /**
     * Set by describeColumns and read by mapRow, so describeColumns must be called first. It holds
     * the number of header columns copied unchanged.
     */
    private int columnCount;

    ConnectionHolder(boolean loadPetrol, boolean loadListDscr, boolean loadOrdItm, boolean loadBrow,
            boolean loadAdditionalInfo, boolean flag6, DiscountLevelIndex vatRates, HashMap<Integer, DataRecord> paymentForms,
            HashMap<Integer, DataRecord> currencies, Integer operatorNumber, DbConnection3 session, IdentifierFactory ids) {
        this.flags = new boolean[] {loadPetrol, loadListDscr, loadOrdItm, loadBrow, loadAdditionalInfo, flag6};
        this.vatRates = vatRates;
        this.paymentForms = paymentForms;
        this.currencies = currencies;
        this.operatorNumber = operatorNumber;
        this.session = session;
        // A null factory falls back to the registered dialect.
        this.ids = ids != null ? ids : PremiumRegistry.getDialect();
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        List<String> names = columns.names();
        // Keeps every source column under its own name and type, numbered by its position in
        // columns.names().
        for (int i = 0; i < names.size(); i++) {
            result.put(names.get(i), new ColumnDef(i, columns.get(names.get(i)).getType()));
        }
        columnCount = names.size();
        // Parallel to EXTRA: DocId is an identifier, dateTime a date, OperatorNumber an integer
        // and CustomerExtid a string; the last five are tables.
        ValueType[] types = {ValueType.IDENTIFIER, ValueType.DATE, ValueType.INTEGER, ValueType.STRING, ValueType.TABLE,
            ValueType.TABLE, ValueType.TABLE, ValueType.TABLE, ValueType.TABLE};
        for (int i = 0; i < EXTRA.length; i++) {
            result.put(EXTRA[i], new ColumnDef(columnCount + i, types[i]));
        }
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        // For example, a 12-column header gives a 21-slot row: the header values fill slots 0 to
        // 11 and the extra fields fill slots 12 to 20.
        Object[] result = new Object[columnCount + EXTRA.length];
        // Copies the first columnCount values of the row unchanged into the same positions, which
        // describeColumns numbered in the order of columns.names().
        System.arraycopy(row, 0, result, 0, columnCount);
        // posid and ReceiptId are read by name and converted to ints; together they key every
        // follow-up query for this receipt.
        Integer posId = Integer.valueOf(RecordUtils.toInt(RowCopyMapper.value(columns, row, "posid")));
        Integer receiptId = Integer.valueOf(RecordUtils.toInt(RowCopyMapper.value(columns, row, "ReceiptId")));
        ArrayList<DataRecord> positives = new ArrayList<DataRecord>();
        ArrayList<DataRecord> negatives = new ArrayList<DataRecord>();
        HashMap<String, VatAmounts> vatPos = new HashMap<String, VatAmounts>();
        HashMap<String, VatAmounts> vatNeg = new HashMap<String, VatAmounts>();
        // Fills the four collections in place: the items go into the two lists and the per-rate
        // VAT sums into the two maps. The five load flags are passed through as given.
        PosPremiumReceiptReader.fillReceiptItemsAndVat(posId, receiptId, session, vatRates, positives, negatives, vatPos, vatNeg,
                flags[0], flags[1], flags[2], flags[3], flags[4]);
        int i = columnCount;
        // DocId is a two-part identifier made of the POS id and the receipt id.
        result[i++] = ids.createIntArrayIdentifier(posId.intValue(), receiptId.intValue());
        result[i++] = RowCopyMapper.value(columns, row, "OperationDate");
        result[i++] = operatorNumber;
        result[i++] = customerExtId(RowCopyMapper.value(columns, row, "CustomerId"));
        result[i++] = RecordUtils.toList(positives);
        result[i++] = RecordUtils.toList(negatives);
        result[i++] = vatTable(vatPos);
        result[i++] = vatTable(vatNeg);
        // The POS id is bound as parameter 1 and the receipt id as parameter 2.
        ArrayList<QueryParam2> key = new ArrayList<QueryParam2>();
        key.add(DbConnectionFactory.param(1, posId));
        key.add(DbConnectionFactory.param(2, receiptId));
        // Unchecked exceptions pass through unchanged. Checked ones are wrapped in
        // RecordException, because mapRow declares no checked exceptions.
        try {
            result[i] = PosPremiumReceiptReader.buildCurrencyPayments(posId, receiptId, session, key, currencies, paymentForms);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RecordException(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns null without a query when the receipt has no customer, and null when no Customer row
     * matches. A DbException is rethrown as a RecordException.
     */
    private String customerExtId(Object customerId) {
        if (customerId == null) {
            return null;
        }
        ArrayList<QueryParam2> p = new ArrayList<QueryParam2>();
        p.add(DbConnectionFactory.param(1, Integer.valueOf(RecordUtils.toInt(customerId))));
        try {
            DataRecord r = DbConnectionFactory.querySingle(session, "select ExternalId from Customer where CustomerId = ?", p, (QueryOptions) null, false);
            return r == null ? null : r.getString("ExternalId");
        } catch (unnamed.DbException e) {
            throw new RecordException(e.getMessage(), e);
        }
    }

    /**
     * Builds one struct per VAT rate key. The list's order follows the HashMap's iteration order,
     * not the rate values.
     */
    private static DataList vatTable(HashMap<String, VatAmounts> amounts) {
        DataList list = new DataList(ValueType.STRUCT);
        for (VatAmounts a : amounts.values()) {
            DataMap m = new DataMap();
            m.put("VatRateExtId", a.vatRateExtId);
            m.put("VatRate", a.vatRate);
            m.put("Brutto", a.brutto);
            m.put("Netto", a.netto);
            list.add(m);
        }
        return list;
    }
}
