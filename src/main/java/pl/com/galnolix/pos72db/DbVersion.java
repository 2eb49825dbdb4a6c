/*
 * An immutable wrapper around an int schema code, with three shared instances and a public
 * constructor for any other code.
 */
package pl.com.galnolix.pos72db;

// Schema version of a POS database (table DatabaseVersion): ZERO when none is recorded, UNVERSION
// when it could not be read, current() the version of the shipped schema that this code supports.
public final class DbVersion {

    public static final DbVersion ZERO = new DbVersion(0);
    public static final DbVersion UNVERSION = new DbVersion(-1);
    private static final DbVersion CURRENT = new DbVersion(1);

    private final int code;

    public DbVersion(int code) {
        this.code = code;
    }

    public static DbVersion current() {
        return CURRENT;
    }

    public int getCode() {
        return code;
    }

    /**
     * Gives just the number, e.g. 1 for current() and -1 for UNVERSION. equals is not overridden,
     * so compare getCode values rather than instances.
     */
    @Override
    public String toString() {
        return Integer.toString(code);
    }
}
