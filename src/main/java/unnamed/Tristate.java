/*
 * Three states, so a choice not yet made stays distinct from NO.
 */
package unnamed;

// A yes/no choice that may also be left undecided.
public enum Tristate {
    YES, NO, UNDEFINED
}
