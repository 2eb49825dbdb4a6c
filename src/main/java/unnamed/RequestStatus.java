/*
 * REQ, ACK, OK and ERR are the recognised stored states.
 */
package unnamed;

// State of a remote report request (NONE when the stored field is unrecognised).
public enum RequestStatus {
    NONE, REQ, ACK, OK, ERR
}
