/*
 * Three kinds of export failure that decide how the buffer thread reacts.
 */
package unnamed;

public enum ExportErrorType{
    ueRetry,
    ueFail,
    ueAbort
}
