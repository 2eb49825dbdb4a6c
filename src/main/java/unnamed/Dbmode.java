/*
 * Two-valued answer type with no further state or behaviour.
 */
package unnamed;

// The operator's answer to a yes/no question.
public enum Dbmode {
    YES, NO
}
