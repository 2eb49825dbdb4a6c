/*
 * Static helper that fetches one row from Uzytkownik through DbConnectionFactory.
 */
package unnamed;

// Reads one operator (Uzytkownik) by id.
public class OperatorQueries {

    private OperatorQueries() {
    }

    // The operator row, or null when there is none.
    public static DataRecord findOperator(int operatorId, DbConnection3 conn, boolean close) {
        // The id is bound as the single ? parameter, not concatenated into the SQL; close is
        // passed through unchanged to querySingle.
        return DbConnectionFactory.querySingle(conn, "SELECT UzId, Nazwisko, Identyfikator, NrKasjera, Rola, Aktywny"
                + " FROM Uzytkownik WHERE UzId = ?", DbConnectionFactory.singleParams(Integer.valueOf(operatorId)),
                DbConnectionFactory.defaultMapper(), close);
    }
}
