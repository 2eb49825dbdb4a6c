/*
 * Builds the row name and the value of one part of a stored parameter, rejecting a part longer
 * than MAX_VALUE characters.
 */
package unnamed;

/**
 * One KasPar row of a parameter value: name "P7/<group>/<param>/<ordinal>", at most 255
 * characters of the value.
 */
public class ParamRow {

    public static final int MAX_VALUE = 255;

    private final String name;
    private final String value;

    public ParamRow(DbConfigManagerBase owner, String group, String param, String chunk, int ordinal,
            boolean last) throws ConfigDbException {
        if (chunk != null && chunk.length() > MAX_VALUE) {
            throw new ConfigDbException("Value part longer than " + MAX_VALUE + ": " + param);
        }
        // Zero-padded ordinals keep ParNazwa order equal to the part order.
        this.name = String.format("P7/%s/%s/%03d", owner.truncate(group, 7), owner.truncate(param, 40), ordinal);
        // A null part is stored as an empty value.
        this.value = chunk == null ? "" : chunk;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
