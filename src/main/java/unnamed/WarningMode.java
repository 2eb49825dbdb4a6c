/*
 * Three constants; WARNING is the only one that involves the operator.
 */
package unnamed;

// What a check does when it fails: refuse (YES), ask the operator first (WARNING) or let it pass (NO).
public enum WarningMode {
    YES, NO, WARNING
}
