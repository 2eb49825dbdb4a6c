/*
 * Builds the SQL text and positional parameters the controller runs to read, write and deactivate
 * customers. writeStatement and writeParams go in pairs: both choose insert or update from the
 * same null-id test, and parameter indexes 1..7 follow the placeholders of the chosen statement.
 * Deactivation never deletes a row; it sets Aktywny to 0 and stamps Zmiana with the current time.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.sql.Timestamp;
import java.util.ArrayList;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordList;

/**
 * SQL of customers (table Kontrahent). Columns are read under the record's field names
 * (CustomerId, Name, TaxId, CardCode, Description, IsActive, LastUpdate).
 */
class CustomerQueries {

    static final String COLUMNS = "KontrId AS CustomerId, Nazwa AS Name, NIP AS TaxId, KodKarty AS CardCode,"
            + " Rezerwa1 AS Description, Aktywny AS IsActive, Zmiana AS LastUpdate";

    static String selectAllQuery() {
        return "SELECT " + COLUMNS + " FROM Kontrahent";
    }

    static String selectAll() {
        // Active customers only (Aktywny = 1), sorted by name; selectAllQuery on its own also
        // returns inactive ones.
        return selectAllQuery() + " WHERE Aktywny = 1 ORDER BY Nazwa";
    }

    static String selectById(Integer id) {
        // The id is written into the SQL text, so a null id gives 'KontrId = null', which matches
        // no row.
        return selectAllQuery() + " WHERE KontrId = " + id;
    }

    // Insert for a new customer (null CustomerId), else update.
    static String writeStatement(DataRecord customer) {
        if (customer.getRef("CustomerId").isNull()) {
            // the database gives the id (writeParams leaves it out)
            return "INSERT INTO Kontrahent (Nazwa, NIP, KodKarty, Rezerwa1, Aktywny, Zmiana) VALUES (?, ?, ?, ?, ?, ?)";
        }
        // A customer with an id always gets the UPDATE, with KontrId as parameter 7.
        return writeStatement(Boolean.TRUE);
    }

    // exists: update the row; otherwise insert it under its own id (the last parameter).
    static String writeStatement(Boolean exists) {
        return exists ? "UPDATE Kontrahent SET Nazwa = ?, NIP = ?, KodKarty = ?, Rezerwa1 = ?, Aktywny = ?, Zmiana = ? WHERE KontrId = ?"
                : "INSERT INTO Kontrahent (Nazwa, NIP, KodKarty, Rezerwa1, Aktywny, Zmiana, KontrId) VALUES (?, ?, ?, ?, ?, ?, ?)";
    }

    static ArrayList<SqlParam> writeParams(DataRecord customer, IdentifierFactory ids) {
        ArrayList<SqlParam> list = writeParams(customer, Boolean.TRUE, ids);
        // The three-argument writeParams always ends with the id at index 7, but the INSERT for a
        // new customer has only six placeholders.
        if (customer.getRef("CustomerId").isNull()) {
            list.remove(list.size() - 1); // the insert of a new customer lets the database give the id
        }
        return list;
    }

    static ArrayList<SqlParam> writeParams(DataRecord customer, Boolean exists, IdentifierFactory ids) {
        ArrayList<SqlParam> list = new ArrayList<SqlParam>();
        list.add(new SqlParam(ParamType.STRING, text(customer, "Name"), 1));
        list.add(new SqlParam(ParamType.STRING, text(customer, "TaxId"), 2));
        list.add(new SqlParam(ParamType.STRING, text(customer, "CardCode"), 3));
        list.add(new SqlParam(ParamType.STRING, text(customer, "Description"), 4));
        // IsDeleted is stored inverted as Aktywny: true gives 0, and false or no value gives 1.
        boolean deleted = customer.hasValue("IsDeleted") && customer.getBoolean("IsDeleted").booleanValue();
        list.add(new SqlParam(ParamType.INTEGER, Integer.valueOf(deleted ? 0 : 1), 5));
        // Zmiana always gets the current time, not a field of the record.
        list.add(new SqlParam(ParamType.DATE_TIME, new Timestamp(DateUtils.now().getTime()), 6));
        ProductRef2 id = customer.getRef("CustomerId");
        // Last, to match 'WHERE KontrId = ?' of the UPDATE and the trailing KontrId of the INSERT
        // with an explicit id; null when the record has no id.
        list.add(new SqlParam(ParamType.INTEGER, id.isNull() ? null : Integer.valueOf(ids.getIntValue(id)), 7));
        return list;
    }

    private static String text(DataRecord rec, String name) {
        // A field with no value is written as empty text, never as SQL null.
        return rec.hasValue(name) ? rec.getString(name) : "";
    }

    // Whether a customer row exists (parameter: KontrId).
    static String flagQuery() {
        return "SELECT KontrId FROM Kontrahent WHERE KontrId = ?";
    }

    // Deactivates the listed customers (not: all others); parameter 1 is the change time.
    static String flagQuery(RecordList ids, Boolean not, IdentifierFactory idf) {
        // The list starts with 0, so the IN list is never empty. With no ids and not = true, every
        // customer except KontrId 0 is deactivated; with not = false, only a row with KontrId 0,
        // if there is one, is deactivated.
        StringBuilder in = new StringBuilder("(0");
        for (int i = 0; i < ids.size(); i++) {
            in.append(',').append(idf.getIntValue((ProductRef2) ids.get(i)));
        }
        return "UPDATE Kontrahent SET Aktywny = 0, Zmiana = ? WHERE KontrId " + (not ? "NOT IN " : "IN ") + in + ")";
    }

    static ArrayList<SqlParam> flagCheckQuery() {
        ArrayList<SqlParam> list = new ArrayList<SqlParam>();
        // One DATE_TIME parameter at index 1 holding the current time, for the single '?' of the
        // multi-id flagQuery; refParams builds on it.
        list.add(new SqlParam(ParamType.DATE_TIME, new Timestamp(DateUtils.now().getTime()), 1));
        return list;
    }

    // Deactivates one customer (parameters: the change time, KontrId).
    static String refStatement() {
        return "UPDATE Kontrahent SET Aktywny = 0, Zmiana = ? WHERE KontrId = ?";
    }

    static ArrayList<SqlParam> refParams(Integer id) {
        ArrayList<SqlParam> list = flagCheckQuery();
        // Index 2 fills 'WHERE KontrId = ?' of refStatement, after the change time at index 1.
        list.add(new SqlParam(ParamType.INTEGER, id, 2));
        return list;
    }
}
