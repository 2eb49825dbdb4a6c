/*
 * Loads an SQL script from the classpath, splits it into single statements and runs them in order
 * on the given connection. When auto-commit is off, it commits at the end. isEmpty lets a caller
 * check first whether the database still needs a script.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a fresh database from an SQL script on the classpath (pos72.sql, pcm72.sql).
 */
public class SchemaLoader {

    private SchemaLoader() {
    }

    /** Runs the script statement by statement; statements end with ';', "--" starts a comment. */
    public static void load(Connection con, String resourceName) throws SQLException, IOException {
        String script;
        // The class loader takes resource names without a leading slash, so names with and without
        // one find the same file.
        String path = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
        try (InputStream in = SchemaLoader.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("No resource " + resourceName);
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement st = con.createStatement()) {
            for (String sql : split(script)) {
                // Statements run in script order on one Statement. The first failing one throws
                // SQLException, and the rest do not run.
                st.execute(sql);
            }
        }
        // With auto-commit on, each statement is already committed, and calling commit on such a
        // connection would throw.
        if (!con.getAutoCommit()) {
            con.commit();
        }
    }

    /** True when the database has no tables yet. */
    public static boolean isEmpty(Connection con) throws SQLException {
        // Both type names are requested because drivers differ in what they call an ordinary
        // table; only the current schema is searched.
        try (ResultSet rs = con.getMetaData().getTables(null, con.getSchema(), "%", new String[] {"TABLE", "BASE TABLE"})) {
            return !rs.next();
        }
    }

    /**
     * Splits on semicolons outside single quotes and drops "--" comments outside quotes. For
     * example, "a;'x;y'; -- c\nb" gives a, 'x;y' and b.
     */
    static List<String> split(String script) {
        List<String> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (!quoted && c == '-' && script.startsWith("--", i)) {
                int end = script.indexOf('\n', i);
                // Jumps to the newline so the loop's i++ moves past it; a comment with no newline
                // after it ends the scan.
                i = end < 0 ? script.length() : end;
                // Keeps a line break in place of the comment so the text on either side does not
                // run together.
                sb.append('\n');
                continue;
            }
            if (c == '\'') {
                // A doubled quote inside a literal toggles twice and leaves the state unchanged.
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                add(result, sb);
            } else {
                sb.append(c);
            }
        }
        // Adds a last statement that has no closing semicolon.
        add(result, sb);
        return result;
    }

    private static void add(List<String> result, StringBuilder sb) {
        String sql = sb.toString().trim();
        // Blank pieces, such as those from ";;" or a tail that was only a comment, are skipped.
        if (!sql.isEmpty()) {
            result.add(sql);
        }
        sb.setLength(0);
    }
}
