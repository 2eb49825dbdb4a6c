/*
 * Constants only; their declared order gives ordinals YES 0, NO 1, INFO 2.
 */
package unnamed;

// Yes/no switch of a controller mode (stock handling, pricing), with an informational third state.
public enum AccessLevel {
    YES, NO, INFO
}
