/*
 * Tells the cash-station program apart from the administration console.
 */
package pl.com.galnolix.pcpos7.application.main;

// What the running program is: the cash station or the POS administration console.
public enum ApplicationMode {
    Pos, PosAdmin
}
