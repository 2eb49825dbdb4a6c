package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.sql.Date;
import java.sql.Timestamp;

import unnamed.IdentifierFactory;
import unnamed.ValueType;
import unnamed.RecordUtils;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.ColumnDef;

/**
 * Maps one shift row into the five columns declared by layout, in the same order.
 */
class ShiftRowMapper implements QueryOptions {

    private IdentifierFactory converter = null;

    public ShiftRowMapper(IdentifierFactory converter) {
        this.converter = converter;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap archive) {
        ColumnMap result = RecordUtils.createLayout();
        // The counter gives indices 0 to 4, which must match the array positions filled in
        // convert.
        int column = 0;
        result.add("ShiftId", new ColumnDef(column++, ValueType.IDENTIFIER));
        result.add("ShiftStartDate", new ColumnDef(column++, ValueType.DATE));
        result.add("ShiftEndDate", new ColumnDef(column++, ValueType.DATE));
        result.add("OperatorId", new ColumnDef(column++, ValueType.IDENTIFIER));
        result.add("OperatorName", new ColumnDef(column++, ValueType.STRING));
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap archive, Object[] data) {
        // Positions 0 to 4 follow the column order of layout; moving one requires moving the
        // other.
        Object[] result = new Object[5];
        result[0] = converter.toContractor(RecordUtils.asInt(data[archive.column("DokId").index()]));
        // data dokumentu powiększona o liczbę sekund zapisaną w parametrze
        result[1] = new Timestamp(((Date) data[archive.column("datadod").index()]).getTime() + ((Integer) data[archive.column("param4").index()]) * 1000);
        // The end date is the "data" column plus param3 seconds; for example, param3 = 3600 adds
        // one hour.
        result[2] = new Timestamp(((Date) data[archive.column("data").index()]).getTime() + ((Integer) data[archive.column("param3").index()]) * 1000);
        result[3] = converter.toContractor(RecordUtils.asInt(data[archive.column("UzId").index()]));
        result[4] = data[archive.column("operatornazwa").index()];
        return result;
    }

}
