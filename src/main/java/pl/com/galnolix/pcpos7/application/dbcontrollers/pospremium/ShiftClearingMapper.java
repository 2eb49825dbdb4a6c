/*
 * Turns the rows of one cashier clearing into a single record with a nested currency and
 * payment-form structure. describeColumns must run first, because it sorts the columns into three
 * kinds: header columns copied from the first row, payment columns copied per payment form, and
 * currencyid and currencyRate, which only feed the nested list. mapRows then groups rows by
 * currency in first-seen order and adds one payment form per row that has a PaymentFormId. It
 * looks up currency and payment form details in the maps given at construction.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.GroupRowMapper;
import unnamed.IdentifierFactory;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps the rows of one cashier clearing (PosPremiumReceiptReader.cashierClearingQuery, one row per
 * currency and payment form) to one record: the clearing columns of the first row, shiftid as the
 * pair (shift id, cashier id), PosNumber, and Currencies: per currency CurrencyId, CurrencyExtId,
 * CurrencyCode, IsDefault and CurrencyRate with PaymentForms, per payment form its paymentformextid,
 * paymentformtype and the CCPayment columns (PaymentFormId, Total, totalCashier, Withdrawal,
 * Payment*).
 */
class ShiftClearingMapper implements GroupRowMapper {

    /**
     * Keyed by integer payment form id; a missing entry leaves paymentformextid and
     * paymentformtype null.
     */
    private final HashMap<Integer, DataRecord> paymentForms;
    /**
     * Keyed by integer currency id; a missing entry leaves CurrencyExtId, CurrencyCode and
     * IsDefault null.
     */
    private final HashMap<Integer, DataRecord> currencies;
    private final int posNumber;
    private final IdentifierFactory ids = PremiumRegistry.getDialect();
    /**
     * Header and payment column names, rebuilt on every describeColumns call and read by mapRows.
     */
    private ArrayList<String> header;
    private ArrayList<String> payment;

    ShiftClearingMapper(HashMap<Integer, DataRecord> paymentForms, HashMap<Integer, DataRecord> currencies, int posNumber, DbConnection3 session) {
        this.paymentForms = paymentForms;
        this.currencies = currencies;
        this.posNumber = posNumber;
    }

    /**
     * Matched case-insensitively: Total, Withdrawal and any name starting with payment are payment
     * columns, while cashierid is a header column.
     */
    private static boolean isPaymentColumn(String n) {
        return n.toLowerCase().startsWith("payment") || n.equalsIgnoreCase("Total") || n.equalsIgnoreCase("totalCashier")
                || n.equalsIgnoreCase("Withdrawal");
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        header = new ArrayList<String>();
        payment = new ArrayList<String>();
        for (String n : columns.names()) {
            if (isPaymentColumn(n)) {
                payment.add(n);
            } else if (!n.equalsIgnoreCase("currencyid") && !n.equalsIgnoreCase("currencyRate")) {
                header.add(n);
                // Header indices count only header columns, so they run from 0 to h-1 regardless
                // of where each column sits in the query.
                result.put(n, new ColumnDef(header.size() - 1, n.equalsIgnoreCase("shiftid") ? ValueType.IDENTIFIER : columns.get(n).getType()));
            }
        }
        result.put("PosNumber", new ColumnDef(header.size(), ValueType.INTEGER));
        result.put("Currencies", new ColumnDef(header.size() + 1, ValueType.TABLE));
        return result;
    }

    @Override
    public Object[] mapRows(ColumnMap columns, ArrayList<Object[]> rows) {
        Object[] first = rows.get(0);
        Object[] result = new Object[header.size() + 2];
        for (int i = 0; i < header.size(); i++) {
            result[i] = first[columns.get(header.get(i)).getIndex()];
        }
        Object shift = RowCopyMapper.value(columns, first, "shiftid");
        Object cashier = RowCopyMapper.value(columns, first, "cashierid");
        // The header copy above put the raw shiftid here; this replaces it with the pair, or with
        // null when the shift or cashier is missing.
        for (int i = 0; i < header.size(); i++) {
            if (header.get(i).equalsIgnoreCase("shiftid")) {
                result[i] = shift == null || cashier == null ? null : ids.createIntArrayIdentifier(RecordUtils.toInt(shift), RecordUtils.toInt(cashier));
            }
        }
        result[header.size()] = Integer.valueOf(posNumber);
        // Insertion order keeps currencies in the order they first appear in the rows.
        LinkedHashMap<Integer, DataMap> byCurrency = new LinkedHashMap<Integer, DataMap>();
        for (Object[] row : rows) {
            Object currencyId = RowCopyMapper.value(columns, row, "currencyid");
            if (currencyId == null) {
                continue;
            }
            Integer cid = Integer.valueOf(RecordUtils.toInt(currencyId));
            DataMap currency = byCurrency.get(cid);
            // Currency details and CurrencyRate come from the first row of each currency, and
            // later rows only add payment forms.
            if (currency == null) {
                currency = new DataMap();
                DataRecord def = currencies.get(cid);
                currency.put("CurrencyId", cid);
                currency.put("CurrencyExtId", def == null ? null : def.getString("CurrencyExtId"));
                currency.put("CurrencyCode", def == null ? null : def.getString("Code"));
                currency.put("IsDefault", def == null ? null : def.getBoolean("IsDefault"));
                currency.put("CurrencyRate", RowCopyMapper.value(columns, row, "currencyRate"));
                currency.put("PaymentForms", new DataList(ValueType.STRUCT));
                byCurrency.put(cid, currency);
            }
            Object formId = RowCopyMapper.value(columns, row, "PaymentFormId");
            // A currency row without a payment form still yields a currency entry, which can leave
            // its PaymentForms list empty.
            if (formId == null) {
                continue;
            }
            DataMap form = new DataMap();
            DataRecord def = paymentForms.get(Integer.valueOf(RecordUtils.toInt(formId)));
            form.put("paymentformextid", def == null ? null : def.getString("paymentformextid"));
            form.put("paymentformtype", def == null ? null : def.getInteger("type"));
            // Copies every payment column under its original name, such as Total and totalCashier.
            for (String n : payment) {
                form.put(n, row[columns.get(n).getIndex()]);
            }
            ((DataList) currency.getList("PaymentForms")).add(form);
        }
        DataList list = new DataList(ValueType.STRUCT);
        for (DataMap c : byCurrency.values()) {
            list.add(c);
        }
        result[header.size() + 1] = list;
        return result;
    }

    @Override
    public boolean isNewGroup(ColumnMap columns, Object[] previous, Object[] next) {
        // All rows passed in belong to one clearing, so no split happens.
        return false;
    }
}
