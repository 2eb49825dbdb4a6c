/*
 * Maps raw shift query rows into five columns: shift id, start and end timestamps, operator id and
 * operator name. describeColumns declares the output columns with their index and type. mapRow
 * fills an array in that same index order, reading source values by name through the archive map.
 * The IdentifierFactory passed to the constructor builds the id values.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.sql.Date;
import java.sql.Timestamp;

import unnamed.IdentifierFactory;
import unnamed.ValueType;
import unnamed.RecordUtils;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.ColumnDef;

class ShiftRowMapper implements QueryOptions {

    /**
     * Set once in the constructor; mapRow uses it to wrap DokId and UzId as integer identifiers.
     */
    private IdentifierFactory converter = null;

    public ShiftRowMapper(IdentifierFactory converter) {
        this.converter = converter;
    }

    /**
     * Ignores the incoming archive and numbers the columns 0 to 4 with the post-increment counter,
     * so mapRow must write its slots in this same order.
     */
    @Override
    public ColumnMap describeColumns(ColumnMap archive) {
        ColumnMap result = RecordUtils.newColumnMap();
        int column = 0;
        result.put("ShiftId", new ColumnDef(column++, ValueType.IDENTIFIER));
        result.put("ShiftStartDate", new ColumnDef(column++, ValueType.DATE));
        result.put("ShiftEndDate", new ColumnDef(column++, ValueType.DATE));
        result.put("OperatorId", new ColumnDef(column++, ValueType.IDENTIFIER));
        result.put("OperatorName", new ColumnDef(column++, ValueType.STRING));
        return result;
    }

    /**
     * Source columns are looked up by name, so each row must carry DokId, datadod, param4, data,
     * param3, UzId and operatornazwa. The date values must be java.sql.Date and the param values
     * Integer, or the casts throw.
     */
    @Override
    public Object[] mapRow(ColumnMap archive, Object[] data) {
        Object[] result = new Object[5];
        result[0] = converter.createIntIdentifier(RecordUtils.toInt(data[archive.get("DokId").getIndex()]));
        // data dokumentu powiększona o liczbę sekund zapisaną w parametrze
        result[1] = new Timestamp(((Date) data[archive.get("datadod").getIndex()]).getTime() + ((Integer) data[archive.get("param4").getIndex()]) * 1000);
        // The end time is data plus param3 seconds, e.g. param3 3600 puts the end one hour after
        // data.
        result[2] = new Timestamp(((Date) data[archive.get("data").getIndex()]).getTime() + ((Integer) data[archive.get("param3").getIndex()]) * 1000);
        result[3] = converter.createIntIdentifier(RecordUtils.toInt(data[archive.get("UzId").getIndex()]));
        result[4] = data[archive.get("operatornazwa").getIndex()];
        return result;
    }

}
