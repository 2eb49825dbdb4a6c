/*
 * Two constants: AVAILABLE, or NOT_LICENSED when the module may not be used.
 */
package unnamed;

// Whether the printout module may be used.
public enum PrintoutPrintStatus {
    AVAILABLE,
    NOT_LICENSED
}
