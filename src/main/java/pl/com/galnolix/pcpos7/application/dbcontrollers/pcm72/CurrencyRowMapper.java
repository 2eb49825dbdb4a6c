package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.RecordUtils;
import unnamed.ValueType;
import unnamed.ColumnDef;

/**
 * Maps WALUTA rows to currency records. Field positions in buildStructure must match the indexes
 * of the array that mapRow returns.
 */
class CurrencyRowMapper implements QueryOptions {

    IdentifierFactory idConverter = IdentifierFactories.create();

    CurrencyRowMapper() {
    }

    CurrencyRowMapper(IdentifierFactory idConverter) {
        this.idConverter = idConverter;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap rdStr) {

        ColumnMap dStruktura = RecordUtils.newColumnMap();

        dStruktura.put("CurrencyId", new ColumnDef(0, ValueType.IDENTIFIER));
        dStruktura.put("IsDeleted", new ColumnDef(1, ValueType.BOOLEAN));
        dStruktura.put("IsReadOnly", new ColumnDef(2, ValueType.BOOLEAN));
        dStruktura.put("Name", new ColumnDef(3, ValueType.STRING));
        dStruktura.put("Rate", new ColumnDef(4, ValueType.BIGDECIMAL));
        dStruktura.put("Code", new ColumnDef(5, ValueType.STRING));
        dStruktura.put("Abbreviation", new ColumnDef(6, ValueType.STRING));
        dStruktura.put("IsDefaultCurrency", new ColumnDef(7, ValueType.BOOLEAN));
        dStruktura.put("IsPayoutAllowed", new ColumnDef(8, ValueType.BOOLEAN));
        dStruktura.put("ExternalId", new ColumnDef(9, ValueType.STRING));
        return dStruktura;
    }

    @Override
    public Object[] mapRow(ColumnMap rs, Object[] dane) {

        Object[] values = new Object[10];
        // A row without WALID yields no record.
        if(dane[rs.get("walid").getIndex()]==null)
            return null;
        values[0] = idConverter.createIntIdentifier(RecordUtils.toInt(dane[rs.get("walid").getIndex()])); // ID waluty
        // AKTYWNY equal to 1 means not deleted; any other value marks the currency as deleted.
        if (((Integer) dane[rs.get("AKTYWNY").getIndex()]) == 1) {
            values[1] = false;
        } else {
            values[1] = true;
        }
        values[2] = false; // zawsze widoczne do edycji
        values[3] = dane[rs.get("Nazwa").getIndex()]; // nazwa
        values[4] = dane[rs.get("kurs").getIndex()]; // kurs
        values[5] = dane[rs.get("Kod").getIndex()]; // kod
        // Abbreviation has no column of its own and repeats Kod.
        values[6] = dane[rs.get("Kod").getIndex()]; // skrót
        
        int f = (Integer) dane[rs.get("Znaczenie").getIndex()];
        // co do znaczenia tej waluty .. tam jest flaga..
        // Bit 0 (LSB) przyjmuje wartosc 1 jesli to waluta domyślna 
        // a wiec bit 0 wartosci znaczenie jest ustawiony
        if ((f & 1) != 0) {
            values[7] = true;
        } else {
            values[7] = false;
        }
        // Bit 1 przyjmuje wartosc 1 jesli mozna tą walute
        // uyc do rozliczenia się z klientem - jako wyplata
        // f równa 3 - ktora ma 2 bity = waluty domyślna    
        if ((f & 2) != 0) {
            values[8] = true;
        } else {
            values[8] = false;
        }
        
        values[9] = null; // ExternalId
        
        return values;
    }
}
