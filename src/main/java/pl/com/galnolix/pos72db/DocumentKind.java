/*
 * Has a single constant, PAY_IN.
 */
package pl.com.galnolix.pos72db;

// Kind of cash document listed by PayInOutDao.
public enum DocumentKind {
    PAY_IN
}
