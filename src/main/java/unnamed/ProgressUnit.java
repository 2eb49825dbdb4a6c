/*
 * An enum with one constant; PERCENT is the only unit the code can name.
 */
package unnamed;

// The unit of a progress value reported on a session.
public enum ProgressUnit {
    PERCENT
}
