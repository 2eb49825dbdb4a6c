/*
 * Immutable level made of a key and a display name, with one shared constant for operations nobody
 * may run.
 */
package unnamed;

/**
 * An operator role (privilege level): its key ("CASHIER", "SUPERVISOR", "MANAGER", "SERVICE",
 * "NONE") and its shown name.
 */
public class PrivilegeLevel {

    // the level of an operation no operator may run
    public static final PrivilegeLevel UNAAVAILABLEE = new PrivilegeLevel("UNAVAILABLE", "Niedostępna");

    /**
     * Set once; the class defines no equals, so two levels with the same key compare as different
     * objects.
     */
    private final String key;
    private final String name;

    public PrivilegeLevel(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the display name rather than the key, so string concatenation and lists show the
     * name.
     */
    @Override
    public String toString() {
        return name;
    }
}
