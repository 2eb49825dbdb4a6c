/*
 * An implementation must keep describeColumns and mapRow in step, because the values mapRow
 * returns are placed by the indexes in the layout that describeColumns gives.
 */
package unnamed;

/**
 * Row mapper of a query. describeColumns gets the layout of the result set columns and returns
 * the layout of the produced record (name -> index in the mapped row and value kind); mapRow gets
 * the result set layout and one raw row and returns the values of the produced record, indexed as
 * that output layout says (null skips the row).
 */
public interface QueryOptions {

    ColumnMap describeColumns(ColumnMap columns);

    Object[] mapRow(ColumnMap columns, Object[] row);
}
