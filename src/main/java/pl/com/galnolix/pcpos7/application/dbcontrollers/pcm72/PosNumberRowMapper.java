/*
 * Maps each row of the register-number query to one string column, PosNumber, taken from the row's
 * Numer value; readReceipt merges the result into the receipt record it returns.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.AmountFactory;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.RecordUtils;
import unnamed.ValueType;
import unnamed.ColumnDef;

class PosNumberRowMapper implements QueryOptions {

    @Override
    public ColumnMap describeColumns(ColumnMap meta) {
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("PosNumber", new ColumnDef(0, ValueType.STRING));

        return result;

    }

    @Override
    public Object[] mapRow(ColumnMap meta, Object[] row) {
        Object[] result = new Object[1];
        // A non-null Numer is parsed as an amount and turned back into text, so the column always
        // holds a string; a null Numer gives an empty string.
        if(row[meta.get("Numer").getIndex()] != null) result[0] = AmountFactory.of(row[meta.get("Numer").getIndex()].toString()).toString().toString();
        else result[0] = "";
        return result;

    }
}
