/*
 * Extends each receipt item row with five computed trailing columns and coerces three flag columns
 * to booleans. describeColumns fixes the layout, with the input columns by position and then
 * TotalNetto, TotalBrutto, TotalDiscount, vatRateValue and VatRateExtId at n to n+4. mapRow fills
 * an array of the same shape. The VAT rate index is optional, and without it the external id stays
 * null.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.math.BigDecimal;
import java.util.List;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps a receipt item row of the export query: every column under its own name, and further
 * TotalNetto, TotalBrutto and TotalDiscount (from the item's TotalNettoItem, TotalBruttoItem and
 * TotalDiscountItem), vatRateValue (the item's VatRate), VatRateExtId (the external id of that rate
 * in the index, null when the index has none) and IsStorno, IsReturn and isFuel as booleans.
 */
class ReceiptItemMapper implements QueryOptions {

    /**
     * Its length sizes the extra tail of the mapped row, so it must match the five columns added
     * in describeColumns.
     */
    private static final String[] EXTRA = {"TotalNetto", "TotalBrutto", "TotalDiscount", "vatRateValue", "VatRateExtId"};
    private static final String[] FLAGS = {"IsStorno", "IsReturn", "isFuel"};

    private final DiscountLevelIndex vatRates;

    ReceiptItemMapper(DiscountLevelIndex vatRates) {
        this.vatRates = vatRates;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        List<String> names = columns.names();
        for (int i = 0; i < names.size(); i++) {
            result.put(names.get(i), new ColumnDef(i, columns.get(names.get(i)).getType()));
        }
        // Flags keep their position but are redeclared as BOOLEAN, and flag names absent from the
        // query are skipped.
        for (String flag : FLAGS) {
            if (result.has(flag)) {
                result.put(flag, new ColumnDef(result.get(flag).getIndex(), ValueType.BOOLEAN));
            }
        }
        int n = names.size();
        result.put("TotalNetto", new ColumnDef(n, ValueType.BIGDECIMAL));
        result.put("TotalBrutto", new ColumnDef(n + 1, ValueType.BIGDECIMAL));
        result.put("TotalDiscount", new ColumnDef(n + 2, ValueType.BIGDECIMAL));
        result.put("vatRateValue", new ColumnDef(n + 3, ValueType.BIGDECIMAL));
        result.put("VatRateExtId", new ColumnDef(n + 4, ValueType.STRING));
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        List<String> names = columns.names();
        Object[] result = new Object[names.size() + EXTRA.length];
        for (int i = 0; i < names.size(); i++) {
            Object v = row[columns.get(names.get(i)).getIndex()];
            for (String flag : FLAGS) {
                // Flag names match case-insensitively; non-Boolean values such as 0 or 1 become
                // false or true, and null stays null.
                if (flag.equalsIgnoreCase(names.get(i)) && v != null && !(v instanceof Boolean)) {
                    v = Boolean.valueOf(RecordUtils.toInt(v) != 0);
                }
            }
            result[i] = v;
        }
        int n = names.size();
        // Read by name from the input row, so a missing column gives null rather than failing.
        result[n] = RowCopyMapper.value(columns, row, "TotalNettoItem");
        result[n + 1] = RowCopyMapper.value(columns, row, "TotalBruttoItem");
        result[n + 2] = RowCopyMapper.value(columns, row, "TotalDiscountItem");
        Object rate = RowCopyMapper.value(columns, row, "VatRate");
        result[n + 3] = rate;
        if (rate != null && vatRates != null) {
            // The rate is converted through its string form, so a numeric 23 becomes BigDecimal 23
            // for the lookup; a value whose text is not a number throws NumberFormatException.
            DiscountLevelRecord found = vatRates.findByValue(new BigDecimal(rate.toString()));
            result[n + 4] = found == null ? null : found.getExternalId();
        }
        return result;
    }
}
