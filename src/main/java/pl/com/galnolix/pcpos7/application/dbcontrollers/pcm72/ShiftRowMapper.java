package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.sql.Date;
import java.sql.Timestamp;

import unnamed.ContractorIdMap;
import unnamed.DataKind;
import unnamed.ItemConverter;
import unnamed.QueryOptions;
import unnamed.RecordLayout;

/**
 * Maps one shift row into the five columns declared by layout, in the same order.
 */
class ShiftRowMapper implements QueryOptions {

    private ContractorIdMap converter = null;

    public ShiftRowMapper(ContractorIdMap converter) {
        this.converter = converter;
    }

    @Override
    public RecordLayout layout(RecordLayout archive) {
        RecordLayout result = ItemConverter.createLayout();
        // The counter gives indices 0 to 4, which must match the array positions filled in
        // convert.
        int column = 0;
        result.add("ShiftId", new ColumnDef(column++, DataKind.IDENTIFIER));
        result.add("ShiftStartDate", new ColumnDef(column++, DataKind.DATE));
        result.add("ShiftEndDate", new ColumnDef(column++, DataKind.DATE));
        result.add("OperatorId", new ColumnDef(column++, DataKind.IDENTIFIER));
        result.add("OperatorName", new ColumnDef(column++, DataKind.STRING));
        return result;
    }

    @Override
    public Object[] convert(RecordLayout archive, Object[] data) {
        // Positions 0 to 4 follow the column order of layout; moving one requires moving the
        // other.
        Object[] result = new Object[5];
        result[0] = converter.toContractor(ItemConverter.asInt(data[archive.column("DokId").index()]));
        // data dokumentu powiększona o liczbę sekund zapisaną w parametrze
        result[1] = new Timestamp(((Date) data[archive.column("datadod").index()]).getTime() + ((Integer) data[archive.column("param4").index()]) * 1000);
        // The end date is the "data" column plus param3 seconds; for example, param3 = 3600 adds
        // one hour.
        result[2] = new Timestamp(((Date) data[archive.column("data").index()]).getTime() + ((Integer) data[archive.column("param3").index()]) * 1000);
        result[3] = converter.toContractor(ItemConverter.asInt(data[archive.column("UzId").index()]));
        result[4] = data[archive.column("operatornazwa").index()];
        return result;
    }

}
