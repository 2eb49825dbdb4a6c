/*
 * Splits the query's columns into report columns, copied once from the first row, and VAT columns,
 * gathered from every row into the VatTable list. describeColumns must run before mapRows, because
 * it fills the copied list that fixes both the output layout and which values mapRows reads.
 * Grouping never splits, so all rows passed in make one record.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AmountFactory;
import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DbConnection3;
import unnamed.GroupRowMapper;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps the rows of one fiscal report with its VAT rows (fiscalReportVatQuery) to one record: the
 * report columns of the first row and VatTable, per VAT row VatRateExtId (by the rate's integer
 * value as VatValueMapper keys it, -1 as -100), VatRate, Brutto and Vat; a report without VAT rows
 * has an empty table.
 */
class ReceiptVatMapper implements GroupRowMapper {

    /**
     * Matched case-insensitively; these columns are left out of the report header and read per row
     * instead.
     */
    private static final String[] VAT_COLUMNS = {"vatrate", "brutto", "vatValue"};

    private final HashMap<Integer, String> vatRateExtIds;
    /**
     * Report column names in output order, rebuilt on every describeColumns call.
     */
    private ArrayList<String> copied;

    ReceiptVatMapper(HashMap<Integer, String> vatRateExtIds, DbConnection3 session) {
        this.vatRateExtIds = vatRateExtIds;
    }

    private static boolean isVatColumn(String name) {
        for (String c : VAT_COLUMNS) {
            if (c.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        copied = new ArrayList<String>();
        for (String n : columns.names()) {
            if (!isVatColumn(n)) {
                copied.add(n);
                result.put(n, new ColumnDef(copied.size() - 1, columns.get(n).getType()));
            }
        }
        result.put("VatTable", new ColumnDef(copied.size(), ValueType.TABLE));
        return result;
    }

    @Override
    public Object[] mapRows(ColumnMap columns, ArrayList<Object[]> rows) {
        Object[] result = new Object[copied.size() + 1];
        for (int i = 0; i < copied.size(); i++) {
            result[i] = rows.get(0)[columns.get(copied.get(i)).getIndex()];
        }
        DataList vat = new DataList(ValueType.STRUCT);
        for (Object[] row : rows) {
            Object rate = RowCopyMapper.value(columns, row, "vatrate");
            // A row without a rate adds no table entry, so a report whose rows carry no rate
            // yields an empty VatTable.
            if (rate == null) {
                continue;
            }
            // The rate is reduced to its integer value to form the lookup key, so 23.00 gives 23,
            // and -1 is remapped to -100 before the lookup.
            int key = AmountFactory.of(new BigDecimal(rate.toString())).intValue();
            DataMap m = new DataMap();
            // A key missing from the map gives a null external id.
            m.put("VatRateExtId", vatRateExtIds.get(Integer.valueOf(key == -1 ? -100 : key)));
            m.put("VatRate", rate);
            m.put("Brutto", RowCopyMapper.value(columns, row, "brutto"));
            m.put("Vat", RowCopyMapper.value(columns, row, "vatValue"));
            vat.add(m);
        }
        result[copied.size()] = vat;
        return result;
    }

    @Override
    public boolean isNewGroup(ColumnMap columns, Object[] previous, Object[] next) {
        return false;
    }
}
