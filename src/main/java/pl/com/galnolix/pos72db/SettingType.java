/*
 * Holds a single constant, documentListColumn, the one kind of setting kept here.
 */
package pl.com.galnolix.pos72db;

// Kinds of per-document settings kept in the Settings table.
public enum SettingType {
    documentListColumn
}
