/*
 * Maps a customer card format row from Konfig into a fixed layout: the id, two false flags, then
 * eight fields unpacked from the packed value. describeColumns sets out that layout and mapRow
 * fills rows in the same order, so both must keep index 3 + i for FIELDS[i].
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * A customer card format from its Konfig row (group PosCustomerCardFormat): ParNazwa is the id
 * plus 1000, ParWartosc the fields packed as "A:name|B:mask|C:code|D:discount|E:prefix|F:date|
 * G:code type|H:control".
 */
class CustomerCardFormatRowMapper implements QueryOptions {

    /**
     * The order is the letter order: A is index 0 (Name) and H is index 7 (Control). Only CodeType
     * is an integer; every other field is text.
     */
    private static final String[] FIELDS = {"Name", "Mask", "Code", "Discount", "Prefix", "Date", "CodeType", "Control"};

    private final IdentifierFactory resolver;

    CustomerCardFormatRowMapper(IdentifierFactory resolver) {
        this.resolver = resolver;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("CustomerCardFormatId", new ColumnDef(0, ValueType.IDENTIFIER));
        result.put("IsDeleted", new ColumnDef(1, ValueType.BOOLEAN));
        result.put("IsReadOnly", new ColumnDef(2, ValueType.BOOLEAN));
        for (int i = 0; i < FIELDS.length; i++) {
            result.put(FIELDS[i], new ColumnDef(3 + i, FIELDS[i].equals("CodeType") ? ValueType.INTEGER : ValueType.STRING));
        }
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        String name = String.valueOf(row[columns.get("ParNazwa").getIndex()]).trim();
        Object packed = row[columns.get("ParWartosc").getIndex()];
        Object[] result = new Object[3 + FIELDS.length];
        // ParNazwa '1005' gives id 5. A name that is not a number after trimming throws
        // NumberFormatException.
        result[0] = resolver.createIntIdentifier(Integer.parseInt(name) - 1000);
        result[1] = Boolean.FALSE;
        result[2] = Boolean.FALSE;
        // Defaults for fields the packed value leaves out: 0 for CodeType and empty text for the
        // rest.
        for (int i = 0; i < FIELDS.length; i++) {
            result[3 + i] = FIELDS[i].equals("CodeType") ? (Object) Integer.valueOf(0) : "";
        }
        // The -1 limit keeps empty trailing parts. A null value leaves every field at its default.
        String[] parts = packed == null ? new String[0] : packed.toString().split("\\|", -1);
        for (int i = 0; i < parts.length; i++) {
            // each part is "<letter>:<value>", the letter A..H naming the field
            if (parts[i].length() < 2 || parts[i].charAt(1) != ':') {
                continue;
            }
            // 'C:123' gives field 2 (Code) and value '123'. A lower-case or other letter falls
            // outside 0..7 and is skipped.
            int field = parts[i].charAt(0) - 'A';
            if (field < 0 || field >= FIELDS.length) {
                continue;
            }
            String value = parts[i].substring(2);
            // A CodeType value that is not a number after trimming throws NumberFormatException. A
            // repeated letter keeps the last value.
            result[3 + field] = FIELDS[field].equals("CodeType") ? (Object) Integer.valueOf(value.trim()) : value;
        }
        return result;
    }
}
