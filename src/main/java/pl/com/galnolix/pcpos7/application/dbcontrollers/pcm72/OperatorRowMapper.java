/*
 * Turns a raw operator result row into a fixed five-column row. describeColumns declares the
 * output layout: UzId as an identifier, then identifier text, surname, active flag and cashier
 * number. mapRow fills that layout by looking up each source column's position by name in the
 * incoming column map, so the source query may return these columns in any order.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.RecordUtils;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.ValueType;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.ColumnDef;

class OperatorRowMapper implements QueryOptions {

    /**
     * Used by every mapRow call to wrap the raw UzId integer in an identifier object.
     */
    IdentifierFactory encoder = IdentifierFactories.create();

    @Override
    public ColumnMap describeColumns(ColumnMap struktura) {

        ColumnMap nowastruktura = RecordUtils.newColumnMap();
        nowastruktura.put("UzId", new ColumnDef(0, ValueType.IDENTIFIER));
        nowastruktura.put("Identyfikator", new ColumnDef(1, ValueType.STRING));
        nowastruktura.put("Nazwisko", new ColumnDef(2, ValueType.STRING));
        nowastruktura.put("Aktywny", new ColumnDef(3, ValueType.INTEGER));
        nowastruktura.put("NrKasjera", new ColumnDef(4, ValueType.INTEGER));
        return nowastruktura;
    }

    @Override
    public Object[] mapRow(ColumnMap struktura, Object[] wiersz) {

        Object[] nowyWiersz = new Object[5];
        nowyWiersz[0] = encoder.createIntIdentifier(RecordUtils.toInt(wiersz[struktura.get("UzId").getIndex()]));
        nowyWiersz[1] = wiersz[struktura.get("Identyfikator").getIndex()];
        nowyWiersz[2] = wiersz[struktura.get("Nazwisko").getIndex()];
        nowyWiersz[3] = wiersz[struktura.get("Aktywny").getIndex()];
        nowyWiersz[4] = wiersz[struktura.get("NrKasjera").getIndex()];
        return nowyWiersz;

    }
}
