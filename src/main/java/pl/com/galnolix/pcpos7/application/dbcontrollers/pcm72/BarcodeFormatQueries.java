/*
 * Builds the SQL text and the parameter lists for reading, writing and deleting barcode formats.
 * writeQuery and valuesQuery must be used as a pair on the same record: both test BarcodeFormatId,
 * so an insert with eight placeholders gets eight parameters and an update gets nine. Delete
 * queries remove rows, while writes store IsDeleted through the Aktywny column.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import unnamed.DataRecord;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordList;

// SQL of weighed-barcode formats (table FormatKodu).
class BarcodeFormatQueries {

    static final String COLUMNS = "FormatId, Aktywny, Nazwa, Prefiks, DlugoscNumeru, GrupaPLU, KontrolaCeny, Interpretacja, Precyzja";

    static String selectAllQuery() {
        // Only rows with Aktywny = 1 are returned, so a format written with IsDeleted true drops
        // out of this list.
        return "SELECT " + COLUMNS + " FROM FormatKodu WHERE Aktywny = 1 ORDER BY FormatId";
    }

    static String existsQuery() {
        return "SELECT FormatId FROM FormatKodu WHERE FormatId = ?";
    }

    static String deleteQuery(Integer id) {
        return "DELETE FROM FormatKodu WHERE FormatId = " + id;
    }

    // Insert for a new format (null BarcodeFormatId), else update.
    static String writeQuery(DataRecord rec) {
        // Both statements take the parameters from valuesQuery in the order Nazwa through Aktywny;
        // the update adds FormatId as the ninth.
        return rec.getRef("BarcodeFormatId").isNull()
                ? "INSERT INTO FormatKodu (Nazwa, Prefiks, DlugoscNumeru, GrupaPLU, KontrolaCeny, Interpretacja, Precyzja, Aktywny)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
                : existingWriteQuery(Boolean.TRUE);
    }

    // exists: update; otherwise insert under the record's own id (last parameter).
    static String existingWriteQuery(Boolean exists) {
        // exists is unboxed here, so a null Boolean throws NullPointerException.
        return exists ? "UPDATE FormatKodu SET Nazwa = ?, Prefiks = ?, DlugoscNumeru = ?, GrupaPLU = ?, KontrolaCeny = ?,"
                + " Interpretacja = ?, Precyzja = ?, Aktywny = ? WHERE FormatId = ?"
                : "INSERT INTO FormatKodu (Nazwa, Prefiks, DlugoscNumeru, GrupaPLU, KontrolaCeny, Interpretacja, Precyzja, Aktywny,"
                        + " FormatId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    static ArrayList<SqlParam> valuesQuery(DataRecord rec, IdentifierFactory ids) {
        ArrayList<SqlParam> list = existingValuesQuery(rec, Boolean.TRUE, ids);
        if (rec.getRef("BarcodeFormatId").isNull()) {
            // A new format has no id yet, so the trailing FormatId parameter is dropped to match
            // the insert: nine parameters become eight, ending with Aktywny.
            list.remove(list.size() - 1);
        }
        return list;
    }

    static ArrayList<SqlParam> existingValuesQuery(DataRecord rec, Boolean exists, IdentifierFactory ids) {
        ArrayList<SqlParam> list = new ArrayList<SqlParam>();
        list.add(new SqlParam(ParamType.STRING, rec.getString("Name"), 1));
        list.add(new SqlParam(ParamType.STRING, rec.getString("Prefix"), 2));
        list.add(new SqlParam(ParamType.INTEGER, rec.getInteger("NumberLength"), 3));
        list.add(new SqlParam(ParamType.INTEGER, rec.getInteger("PluGroupIdentifier"), 4));
        // A null PriceVerifier counts as false and is stored as 0.
        list.add(new SqlParam(ParamType.INTEGER, Integer.valueOf(Boolean.TRUE.equals(rec.getBoolean("PriceVerifier")) ? 1 : 0), 5));
        list.add(new SqlParam(ParamType.INTEGER, rec.getInteger("WeighedInterpretation"), 6));
        list.add(new SqlParam(ParamType.INTEGER, rec.getInteger("WeighedPrecision"), 7));
        // Aktywny is the inverse of IsDeleted, and a record without IsDeleted is stored as active
        // (1).
        boolean deleted = rec.hasValue("IsDeleted") && rec.getBoolean("IsDeleted").booleanValue();
        list.add(new SqlParam(ParamType.INTEGER, Integer.valueOf(deleted ? 0 : 1), 8));
        ProductRef2 id = rec.getRef("BarcodeFormatId");
        list.add(new SqlParam(ParamType.INTEGER, id.isNull() ? null : Integer.valueOf(ids.getIntValue(id)), 9));
        return list;
    }

    // Deletes the listed formats (not: all others).
    static String flagQuery(RecordList refs, Boolean not, IdentifierFactory ids) {
        // Starting the list with 0 keeps the SQL valid when refs is empty: IN (0) then matches
        // only a FormatId of 0, and NOT IN (0) matches every other row. For example, ids 3 and 7
        // give IN (0,3,7).
        StringBuilder in = new StringBuilder("(0");
        for (int i = 0; i < refs.size(); i++) {
            in.append(',').append(ids.getIntValue((ProductRef2) refs.get(i)));
        }
        return "DELETE FROM FormatKodu WHERE FormatId " + (not ? "NOT IN " : "IN ") + in + ")";
    }
}
