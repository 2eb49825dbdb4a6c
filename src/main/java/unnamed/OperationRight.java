/*
 * Wraps an operation key string; matches compares two rights by key.
 */
package unnamed;

/**
 * A POS operation that may need a privilege, named by its key (e.g. "OpenDrawer").
 */
public class OperationRight {

    private final String key;

    public OperationRight(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    // Same operation: the same key.
    public boolean matches(OperationRight other) {
        // A null other gives false; keys are compared case-sensitively, and this object's key must
        // not be null.
        return other != null && key.equals(other.key);
    }

    @Override
    public String toString() {
        return key;
    }
}
