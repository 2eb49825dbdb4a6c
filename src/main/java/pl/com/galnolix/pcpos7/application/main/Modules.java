/*
 * Lists the optional modules whose availability the program checks.
 */
package pl.com.galnolix.pcpos7.application.main;

// Optional program modules whose availability is checked (Settings.getStatus).
public enum Modules {
    PRINTOUT
}
