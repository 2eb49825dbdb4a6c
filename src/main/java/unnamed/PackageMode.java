/*
 * Only two constants exist, so no value turns package settling off.
 */
package unnamed;

// Whether returnable packages are settled on the invoice: always (YES) or after asking (ASK).
public enum PackageMode {
    YES, ASK
}
