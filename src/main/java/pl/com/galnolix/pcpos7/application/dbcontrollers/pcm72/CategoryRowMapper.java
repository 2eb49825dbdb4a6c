/*
 * Folds consecutive rows with the same PPARID into one category record. isNewGroup decides where a
 * group ends. mapRows builds the record from that group, taking the id and name from its first row
 * and adding one value entry for each row that carries a WWARTOSC.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DbConnectionFactory;
import unnamed.GroupRowMapper;
import unnamed.IdentifierFactory;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps the rows of PcmCategoryQueries.selectAllParameters / selectParameterById (one row per
 * value of a Parametr, ordered by ParId) to one category record with its list CategoryValues.
 */
class CategoryRowMapper implements GroupRowMapper {

    private final IdentifierFactory ids;

    CategoryRowMapper(IdentifierFactory ids) {
        this.ids = ids;
    }

    /**
     * The output layout is fixed, and its positions must match the array mapRows returns.
     */
    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap out = RecordUtils.newColumnMap();
        out.put("CategoryId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        out.put("Name", DbConnectionFactory.column(1, ValueType.STRING));
        out.put("IsDeleted", DbConnectionFactory.column(2, ValueType.BOOLEAN));
        out.put("IsReadOnly", DbConnectionFactory.column(3, ValueType.BOOLEAN));
        out.put("CategoryValues", DbConnectionFactory.column(4, ValueType.STRUCT));
        return out;
    }

    @Override
    public Object[] mapRows(ColumnMap columns, ArrayList<Object[]> rows) {
        // rows must not be empty, because the first row supplies the group's id and name.
        int parId = RecordUtils.toInt(rows.get(0)[columns.get("PPARID").getIndex()]);
        DataList values = new DataList(ValueType.STRUCT);
        for (Object[] row : rows) {
            Object value = row[columns.get("WWARTOSC").getIndex()];
            if (value == null) {
                continue; // a category without values
            }
            DataMap v = new DataMap();
            // The value id pairs the value number with the category id; for example, value 3 of
            // category 12 becomes an identifier of (3, 12). Equal value numbers in different
            // categories therefore stay distinct.
            v.put("CategoryValueId", ids.createIntArrayIdentifier(RecordUtils.toInt(value), parId));
            v.put("CategoryId", ids.createIntIdentifier(parId));
            v.put("Name", (String) row[columns.get("WTEKST").getIndex()]);
            v.put("Order", Integer.valueOf(RecordUtils.toInt(row[columns.get("WKOLEJNOSCLISTY").getIndex()])));
            v.put("IsDeleted", Boolean.FALSE);
            values.add(v);
        }
        // IsDeleted and IsReadOnly are always false. A group whose rows all lack a value yields an
        // empty CategoryValues list.
        return new Object[] {ids.createIntIdentifier(parId), rows.get(0)[columns.get("PNAZWA").getIndex()],
                Boolean.FALSE, Boolean.FALSE, values};
    }

    @Override
    public boolean isNewGroup(ColumnMap columns, Object[] previous, Object[] next) {
        // Rows must arrive sorted by PPARID. If category 12 reappeared after 13, it would become
        // two records.
        int i = columns.get("PPARID").getIndex();
        return RecordUtils.toInt(previous[i]) != RecordUtils.toInt(next[i]);
    }
}
