/*
 * Builds a parenthesized, comma-separated SQL list from any values: a ProductRef2 becomes its int
 * value, anything else its String.valueOf text, and with quoted each entry is wrapped in single
 * quotes.
 */
package unnamed;

import java.util.List;

/** Writes the values of a list as an SQL IN list, e.g. "(1,2,3)"; ids as their int values. */
public final class SqlInListBuilder {

    private SqlInListBuilder() {
    }

    /** With quoted, each value is written as an SQL string literal. */
    public static String build(List<?> values, boolean quoted) {
        StringBuilder sb = new StringBuilder("(");
        for (Object v : values) {
            // Length 1 means only "(" is written so far, so no comma goes before the first value.
            if (sb.length() > 1) {
                sb.append(',');
            }
            String text = v instanceof ProductRef2 ? String.valueOf(IdentifierFactories.create().getIntValue((ProductRef2) v))
                    : String.valueOf(v);
            // Inner single quotes are doubled only when quoted, e.g. O'Brien becomes 'O''Brien'.
            sb.append(quoted ? "'" + text.replace("'", "''") + "'" : text);
        }
        return sb.append(')').toString();
    }

    public static String toInList(List<?> values, boolean quoted) {
        return build(values, quoted);
    }
}
