/*
 * A row-grouping contract layered on QueryOptions, with mapRow disabled by default.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Maps a group of consecutive result rows to one record. isNewGroup tells whether the next row
 * starts another group; describeColumns works as in QueryOptions. It is a QueryOptions only so the
 * query helpers take it in the same argument; they call mapRows instead of mapRow.
 */
public interface GroupRowMapper extends QueryOptions {

    Object[] mapRows(ColumnMap columns, ArrayList<Object[]> rows);

    boolean isNewGroup(ColumnMap columns, Object[] previous, Object[] next);

    @Override
    default Object[] mapRow(ColumnMap columns, Object[] row) {
        // Any caller that still uses mapRow gets an UnsupportedOperationException, so a group
        // mapper must only reach helpers that call mapRows.
        throw new UnsupportedOperationException("GroupRowMapper maps groups of rows (mapRows)");
    }
}
