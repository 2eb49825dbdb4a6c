/*
 * Subclasses declare their rights and levels through these factories, which build a new object
 * from the given keys on each call.
 */
package unnamed;

/**
 * Base of the privilege controllers: creates the operation rights and privilege levels.
 */
public abstract class RightsBase {

    protected static OperationRight createRight(String key) {
        return new OperationRight(key);
    }

    protected static PrivilegeLevel createLevel(String key, String name) {
        return new PrivilegeLevel(key, name);
    }
}
