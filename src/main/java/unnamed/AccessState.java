/*
 * Two constants only, with ordinals AVAILABLE 0 and AUTORIZATION 1.
 */
package unnamed;

/**
 * Whether an operation is available to the operator or needs another operator's authorisation.
 */
public enum AccessState {
    AVAILABLE, AUTORIZATION
}
