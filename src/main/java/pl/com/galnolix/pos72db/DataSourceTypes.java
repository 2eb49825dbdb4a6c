/*
 * An enum with a single constant, which carries no data besides its name.
 */
package pl.com.galnolix.pos72db;

// The kinds of printed-document data sources.
public enum DataSourceTypes {
    PACKAGE_ROTATION
}
