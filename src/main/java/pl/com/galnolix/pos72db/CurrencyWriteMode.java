/*
 * Four write modes; the constants carry no data or behaviour of their own.
 */
package pl.com.galnolix.pos72db;

// How a DAO writes a record: a normal save, a synchronisation, or a database rebuild.
public enum CurrencyWriteMode {
    NORMAL, SYNCHRONIZATION, SYNCHRONIZATION_WITH_CHECK, REGENERATEDATABASE
}
