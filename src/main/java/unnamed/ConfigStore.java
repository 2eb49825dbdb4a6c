/*
 * Static helpers that pass a password through to be stored, and compare a given password with the
 * stored one.
 */
package unnamed;

/**
 * Operator passwords as stored in Operator.Password, and their check at login.
 */
public class ConfigStore {

    /** The value stored for the password of that login: the password itself. */
    public static String getValue(String login, String password) throws ConfigAccessException {
        // A null password throws instead of storing nothing.
        if (password == null) {
            throw new ConfigAccessException("Brak has\u0142a operatora " + login);
        }
        return password;
    }

    /**
     * True when the given password matches the stored one; with caseSensitive false letter case
     * is ignored. A missing stored password matches only an empty one.
     */
    public static boolean check(String login, String stored, String password, boolean caseSensitive)
            throws ConfigAccessException {
        // Null on either side counts as empty, so a null stored password and a null given one
        // match; with caseSensitive false, "Abc" matches "aBC".
        String expected = stored == null ? "" : stored;
        String given = password == null ? "" : password;
        return caseSensitive ? expected.equals(given) : expected.equalsIgnoreCase(given);
    }
}
