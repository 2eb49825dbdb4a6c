/*
 * Turns each row's Tekst column into a three-field record (DocId, Date, DocNumber) at the
 * positions that describeColumns announces. A row whose text is null or starts with a blank part
 * maps to null instead of a record.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.ColumnMap;
import unnamed.DateUtils;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

// The invoice of a receipt from its text "InvoiceId;yyyyMMdd;DocNumber" (TekstDok.Tekst).
class InvoiceMapper implements QueryOptions {

    private final IdentifierFactory ids;

    InvoiceMapper(IdentifierFactory ids) {
        this.ids = ids;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap out = RecordUtils.newColumnMap();
        out.put("DocId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        out.put("Date", DbConnectionFactory.column(1, ValueType.DATE));
        out.put("DocNumber", DbConnectionFactory.column(2, ValueType.STRING));
        return out;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object text = row[columns.get("Tekst").getIndex()];
        // The -1 limit keeps trailing empty parts, so "12;;" yields three parts with an empty
        // number.
        String[] p = text == null ? new String[0] : text.toString().split(";", -1);
        if (p.length < 1 || p[0].trim().isEmpty()) {
            return null;
        }
        Object date = null;
        try {
            // With no second part the date stays null. A value that DateUtils cannot parse is
            // caught below and also leaves the date null.
            date = p.length > 1 ? DateUtils.parse("yyyyMMdd", p[1]).toDate() : null;
        } catch (Exception e) {
            date = null; // an unreadable date stays empty
        }
        // For example, text of the form "57;<date>;A/1" gives identifier 57 and number "A/1", and
        // a missing third part gives "". A first part that is not a number makes parseInt throw
        // out of mapRow.
        return new Object[] {ids.createIntIdentifier(Integer.parseInt(p[0].trim())), date, p.length > 2 ? p[2] : ""};
    }
}
