/*
 * Shapes OperatorProfile rows into ProfileId, Type, Name, Role and LastUpdate, plus an AUTHORITIES
 * table when built with a connection. The role key is looked up from Type through OperatorDao's
 * shared role table, so setProfileTypes must cover every stored Type. Source columns are read as
 * PROFILEID and TYPE in upper case, and a missing or null Name becomes an empty string.
 */
package pl.com.galnolix.pos72db;

import java.util.Date;

import unnamed.DataList;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.RecordUtils;
import unnamed.ValueType;


public class OperatorProfileMapper  implements QueryOptions {

    private IdentifierFactory resolver = null;

    private  DbConnection3 connection = null;

    private boolean withAuthorities= false;

    public OperatorProfileMapper(IdentifierFactory resolver) {
        this.resolver = resolver;
    }



    /**
     * With a connection, mapping each row issues a further ProfileConfig query on that connection
     * without closing it.
     */
    public OperatorProfileMapper(IdentifierFactory resolver,  DbConnection3 conn) {
        this.resolver = resolver;
        this.connection = conn;
        this.withAuthorities = true;
    }



    @Override
    public ColumnMap describeColumns(ColumnMap original) {
        ColumnMap result;

        result = RecordUtils.newColumnMap();
        result.put("ProfileId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        result.put("Type", DbConnectionFactory.column(1, ValueType.INTEGER));
        result.put("Name", DbConnectionFactory.column(2, ValueType.STRING));
        result.put("Role", DbConnectionFactory.column(3, ValueType.STRING));
        result.put("LastUpdate", DbConnectionFactory.column(4, ValueType.DATE));
        if (withAuthorities) {
            result.put("AUTHORITIES", DbConnectionFactory.column(5, ValueType.TABLE));
        }
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap original, Object[] row) {
        Object[] result;
        // The array length must match describeColumns: six slots with authorities, five without.
        result = new Object[this.withAuthorities ? 6 : 5];
        result[0] = this.resolver.createIntIdentifier(RecordUtils.toInt(row[original.get("PROFILEID").getIndex()]));

        result[1] = row[original.get("TYPE").getIndex()];
        String name = "";
        if (original.has("Name") && row[original.get("Name").getIndex()]!=null)
            name = (String)row[original.get("Name").getIndex()];
        result[2] = name;


        result[3] = OperatorDao.getProfileType(((Integer) row[original.get("TYPE").getIndex()]).intValue()).getKey();
        result[4] = (Date)row[original.get("LastUpdate").getIndex()];

        if (this.withAuthorities) {
            try {
                result[5] = OperatorDao.loadProfileConfig(this.connection,
                        RecordUtils.toInt(row[original.get("PROFILEID").getIndex()]), "AUTHORITIES", false);
            } catch (DbException e) {
                // A failed load is printed and replaced by an empty list, so one profile's
                // settings cannot fail the whole row.
                e.printStackTrace();
                result[5] = new DataList(ValueType.STRUCT);
            }
        }
        return result;
    }
}
