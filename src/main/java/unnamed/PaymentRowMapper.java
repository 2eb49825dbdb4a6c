/*
 * QueryOptions that leave both the column description and every row exactly as the query returned
 * them.
 */
package unnamed;

/** Payment rows of a document (form name, currency name, value), as they come. */
class PaymentRowMapper implements QueryOptions {

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        return columns;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        return row;
    }
}
