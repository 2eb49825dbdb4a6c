/*
 * Reads one Konfig group as Section, Param and Value rows through DbConnectionFactory, and finds
 * the parent of a subsection by cutting the name at its first slash.
 */
package unnamed;

// Konfig entries as (Section, Param, Value) rows; a subsection is written "parent/sub".
public class DbHelper {

    private DbHelper() {
    }

    // The entries of one Konfig group.
    public static RecordCursor query(DbConnection3 conn, String group, boolean close) {
        return DbConnectionFactory.query(conn, "SELECT ParGrupa AS Section, ParNazwa AS Param, ParWartosc AS Value"
                + " FROM Konfig WHERE ParGrupa = ?", DbConnectionFactory.stringParams(group),
                DbConnectionFactory.defaultMapper(), close);
    }

    public static boolean isSubSection(String section) {
        // The test is indexOf > 0, so a leading slash as in "/x" does not make a subsection, while
        // "a/b/c" does, with parent "a".
        return section != null && section.indexOf('/') > 0;
    }

    public static String getParentSection(String section) {
        return isSubSection(section) ? section.substring(0, section.indexOf('/')) : section;
    }
}
