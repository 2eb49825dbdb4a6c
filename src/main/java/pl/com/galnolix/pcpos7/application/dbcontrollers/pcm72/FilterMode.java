/*
 * Each constant pairs a table name with its identity column. ALL returns null from both getters,
 * so any code that uses these names must handle null.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

/**
 * A table whose identity column takes explicit ids while a synchronization copies rows with
 * their ids (IDENTITY_INSERT on MS SQL Server, the sequence reset on PostgreSQL). ALL stands for
 * every such table.
 */
enum FilterMode {
    ALL(null, null),
    TOWAR("Towar", "TowId");

    private final String table;
    private final String idColumn;

    FilterMode(String table, String idColumn) {
        this.table = table;
        this.idColumn = idColumn;
    }

    String getTable() {
        return table;
    }

    String getIdColumn() {
        return idColumn;
    }
}
