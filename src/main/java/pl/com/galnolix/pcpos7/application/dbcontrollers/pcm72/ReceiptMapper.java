/*
 * Maps a receipt header row to six values in the positions that describeColumns declares: id,
 * type, total, number, date with time, and register number.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.ColumnMap;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps receipt headers (Dok: DokId, TypDok, Razem, NrDok, Data, Param3 = seconds of the day, and
 * Kasa.Numer when joined) to receipt list records.
 */
class ReceiptMapper implements QueryOptions {

    private final IdentifierFactory ids;

    ReceiptMapper(IdentifierFactory ids) {
        this.ids = ids;
    }

    ReceiptMapper(PcmDbController controller, DbConnection3 connection) {
        this(IdentifierFactories.create());
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap out = RecordUtils.newColumnMap();
        out.put("DocId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        out.put("DocType", DbConnectionFactory.column(1, ValueType.INTEGER));
        out.put("TotalBrutto", DbConnectionFactory.column(2, ValueType.BIGDECIMAL));
        out.put("DocNumber", DbConnectionFactory.column(3, ValueType.STRING));
        out.put("DateTime", DbConnectionFactory.column(4, ValueType.DATE));
        out.put("PosNumber", DbConnectionFactory.column(5, ValueType.INTEGER));
        return out;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object[] out = new Object[6];
        // DokId, TypDok, Razem, NrDok, Data and Param3 must be in every result set; only Numer is
        // optional.
        out[0] = ids.createIntIdentifier(RecordUtils.toInt(row[columns.get("DokId").getIndex()]));
        out[1] = Integer.valueOf(RecordUtils.toInt(row[columns.get("TypDok").getIndex()]));
        out[2] = row[columns.get("Razem").getIndex()];
        out[3] = row[columns.get("NrDok").getIndex()];
        // DateTime combines the day in Data with the seconds in Param3, so a day at midnight plus
        // Param3 3600 gives 01:00 that day.
        Object date = row[columns.get("Data").getIndex()];
        if (date != null) {
            DatePeriod when = DateUtils.fromDate(date);
            Object secs = row[columns.get("Param3").getIndex()];
            // A null Param3 keeps the Data value as it is, and a null Data leaves DateTime null.
            if (secs != null) {
                when = DateUtils.fromMillis(when.getTime() + RecordUtils.toInt(secs) * 1000L);
            }
            out[4] = when.toDate();
        }
        // PosNumber is null when the query has no Numer column, as for a header read without the
        // Kasa join, or when the value itself is null.
        out[5] = !columns.has("Numer") || row[columns.get("Numer").getIndex()] == null ? null
                : Integer.valueOf(RecordUtils.toInt(row[columns.get("Numer").getIndex()]));
        return out;
    }
}
