/*
 * Maps header rows through the field pairs given to FieldMapper. It first drops rows whose number
 * fails the filter, then replaces PosNumber from the register map when a map is given.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.Map;
import unnamed.ColumnMap;
import unnamed.DbConnection3;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.RecordUtils;

/**
 * A receipt header (Dok). With a map KasaId -> register number the register of each row is
 * given as PosNumber; with a filter text only rows whose number contains it are kept.
 */
class ReceiptRowMapper extends FieldMapper {

    private final String filter;

    ReceiptRowMapper(PcmDbController controller, DbConnection3 connection) {
        this(IdentifierFactories.create(), null, null);
    }

    ReceiptRowMapper(IdentifierFactory ids, Map<Integer, Integer> registers) {
        this(ids, registers, null);
    }

    ReceiptRowMapper(IdentifierFactory ids, Map<Integer, Integer> registers, String filter) {
        super(ids, "DocId=DokId:I", "DocType=TypDok:N", "DocNumber=NrDok:S", "DateTime=Data:T", "DocCounter=KolejnyWDniu:N",
                "TotalBrutto=Razem:D", "TotalNetto=Netto:D", "TotalVat=Podatek:D", "OperatorId=UzId:I", "TimeOfDay=Param3:N",
                "PosNumber=Numer:N", "CashRegisterId=KasaId:N");
        // Stored lower-cased so that matching ignores case. An empty filter counts as none, so
        // every row is kept.
        this.filter = filter == null || filter.isEmpty() ? null : filter.toLowerCase();
        this.registers = registers;
    }

    private final Map<Integer, Integer> registers;

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        if (filter != null && columns.has("NrDok")) {
            Object number = row[columns.get("NrDok").getIndex()];
            if (number == null || !number.toString().toLowerCase().contains(filter)) {
                // Returning null drops the row: filter "pa/1" keeps PA/12 and drops FV/3 or a null
                // number. Without an NrDok column, nothing is filtered.
                return null;
            }
        }
        Object[] out = super.mapRow(columns, row);
        if (registers != null && columns.has("KasaId") && columns.has("Numer")) {
            Object kasa = row[columns.get("KasaId").getIndex()];
            // The looked-up number overrides PosNumber only when the map holds this KasaId.
            // Otherwise the value FieldMapper took from Numer stays.
            Integer number = kasa == null ? null : registers.get(Integer.valueOf(RecordUtils.toInt(kasa)));
            if (number != null) {
                out[describeColumns(columns).get("PosNumber").getIndex()] = number;
            }
        }
        return out;
    }
}
