/*
 * Reads and writes point-of-sale configuration held in the PosGroup and PosConfigParam tables,
 * using DbConnection3 with the DbConnectionFactory or NamedQueryParams helpers. A parameter is
 * keyed by group id, parameter group and parameter name, and a value longer than 255 characters is
 * stored as several rows whose Ordinal gives their order. Writers first begin a transaction with
 * commitOrThrow, then run a delete followed by inserts, and finish with commitQuietly, calling
 * rollbackQuietly when a database step fails. Lookups go either by Pos name, resolved through a
 * join or subquery on Pos, or directly by a PosGroupId converted through the registry dialect.
 * Several members release dbc in finally only when their autoCommit flag is true, while the two
 * name-keyed single-value readers always release it.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.SQLException;
import java.util.ArrayList;

import pl.com.galnolix.pos72db.CurrencyWriteMode;
import unnamed.DatabaseException;
import unnamed.ConfigException;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.QueryParam2;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DbConnectionFactory;
import unnamed.NamedQueryParams;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.IdentifierFactory;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;

class PosConfigDb
{
    /**
     * Base select for PosGroup. groupSelectSql and groupSelectSinceSql append an optional Where
     * and then posGroupOrderSql, so the order clause must stay last.
     */
    private static String posGroupSelectSql =
            "Select PosGroupId,Name,IsActive,Creation,LastUpdate"
            + " From PosGroup";
    /**
     * Rows come ordered by change time, oldest first, with PosGroupId breaking ties between equal
     * times.
     */
    private static String posGroupOrderSql =
            " Order by LastUpdate,PosGroupId";
    /**
     * Base select for parameter rows. configParamSelectSinceSql completes it with a LastUpdate
     * filter and then configParamOrderSql.
     */
    private static String configParamSelectSql =
            "Select PosGroupId,ParamGroup,ParamName,Ordinal,ParamValue,Creation,LastUpdate"
            + " From PosConfigParam";
    private static String configParamOrderSql =
            " Order by LastUpdate, PosGroupId,ParamGroup,ParamName,Ordinal";


    /**
     * Returns the registry dialect, the same object that buildIdParams and buildInsertParamsById
     * use, so ids bound by groupParams and ids read by the row mappers are converted the same way.
     */
    private static IdentifierFactory getGroupIdMapper()
    {
        return PremiumRegistry.getDialect();
    }


    /**
     * Commits only when a transaction is open, so it does nothing otherwise. Failures are printed
     * and rolled back, and a DatabaseException reaches the caller.
     */
    private static void commitQuietly( DbConnection3 dbc ) throws DatabaseException
    {
        try
        {
            // The guard lets commitQuietly run on a connection whose transaction was never begun
            // or has already ended, and in that case it does nothing.
            if ( dbc.isInTransaction() )
            {
                dbc.commit();
            }
        }
        catch ( SQLException ex )
        {
            ex.printStackTrace();
            // A failed commit leaves the transaction open, so it is rolled back before the error
            // is rethrown as a DatabaseException that keeps the original as its cause.
            rollbackQuietly( dbc );
            throw new DatabaseException( ex.getMessage(), ex );
        }
        catch ( ConnectionException2 ex )
        {
            ex.printStackTrace();
            rollbackQuietly( dbc );
            throw new DatabaseException( ex.getMessage(), ex );
        }

    }


    /**
     * Ends an open transaction and lets no failure escape, since errors are only printed. Callers
     * can therefore use it inside their own catch blocks and still throw their original exception.
     */
    private static void rollbackQuietly( DbConnection3 dbc )
    {
        try
        {
            if ( dbc.isInTransaction() )
            {
                dbc.rollback();
            }
        }
        catch ( SQLException ex )
        {
            ex.printStackTrace();
        }
        catch ( ConnectionException2 ex )
        {
            ex.printStackTrace();
        }
    }


    /**
     * Begins a transaction on dbc and commits nothing. A ConnectionException becomes a
     * ConfigException, while a ConnectionException2 is only printed and execution continues in the
     * caller.
     */
    private static void commitOrThrow( DbConnection3 dbc ) throws ConfigException
    {
        try
        {
            dbc.beginTransaction();
        }
        catch ( ConnectionException ex )
        {
            throw new ConfigException( ex.getMessage(), ex );
        }
        catch ( ConnectionException2 ex )
        {
            ex.printStackTrace();
        }
    }


    /**
     * Selects by Pos name. The join finds the group of each active Pos with that name, and the
     * group by folds identical rows that appear when several such Pos rows share one group.
     * Ordering by Ordinal returns the pieces of a split value in the order they were written. The
     * placeholder order is Pos name, parameter group, parameter name, which matches buildParams.
     */
    private static String configValueSelectSql()
    {
        return "Select PARAMVALUE, ParamName, ParamGroup From PosConfigParam pcp "
                + "Join Pos p On pcp.PosGroupId=p.PosGroupId "
                + "Where p.IsActive = 1 and p.Name=? And pcp.ParamGroup=? And pcp.ParamName=? "
                + "group by ParamValue, ParamName, ParamGroup, Ordinal "
                + "Order by Ordinal";
    }


    /**
     * Builds an IN list with one named placeholder per group. For example, len 3 gives "in
     * (:dParGroup0,:dParGroup1,:dParGroup2)", and configValuesRead binds exactly those names
     * together with dPosName.
     */
    private static String buildGroupInSql( int len )
    {
        String sql
                = "Select ParamGroup, ParamName, ParamValue, Ordinal "
                + "From PosConfigParam pcp Join Pos p On pcp.PosGroupId=p.PosGroupId "
                + "Where p.Name=:dPosName and pcp.ParamGroup in (";
        for ( int idx = 0; idx < len; idx++ )
        {
            if ( idx > 0 )
            {
                sql += ",";
            }
            sql += ":dParGroup" + idx;
        }
        sql += ") Order by ParamGroup, ParamName, Ordinal";
        return sql;
    }


    /**
     * Deletes rows of a single group: the lowest PosGroupId among active Pos rows with the given
     * name. When names repeat, only that group is touched. The placeholders follow the order of
     * buildParams.
     */
    private static String deleteParamSql()
    {
        return "Delete From PosConfigParam Where PosGroupId=( SELECT Min(PosGroupId) FROM Pos WHERE Name = ? AND isActive = 1 ) And ParamGroup=? And ParamName=?";
    }


    /**
     * Targets the same group as deleteParamSql, but the parameter name is matched with LIKE, so
     * callers pass a pattern such as a prefix followed by %.
     */
    private static String deleteParamLikeSql()
    {
        return "Delete From PosConfigParam Where PosGroupId=( SELECT Min(PosGroupId) FROM Pos WHERE Name = ?  AND isActive = 1 ) And ParamGroup=? And ParamName like ?";
    }


    /**
     * The insert is driven by a select, so the group id is resolved from the Pos name inside the
     * statement. That puts the name at the fifth placeholder, after group, parameter name, value
     * and ordinal, which is the order buildInsertParams binds.
     */
    private static String insertParamSql()
    {
        return "Insert InTo PosConfigParam(PosGroupId,ParamGroup,ParamName,ParamValue,Ordinal,Creation,LastUpdate) "
                + "SELECT Min(PosGroupId), ?,?,?,?,getdate(),getdate() FROM Pos WHERE Name = ?  AND isActive = 1";
    }


    /**
     * Positional parameters 1 to 3, in the order the name-keyed selects and deletes expect: Pos
     * name, parameter group, parameter name.
     */
    private static ArrayList<QueryParam2> buildParams( String posname, String gr, String name )
    {
        ArrayList<QueryParam2> result = new ArrayList<QueryParam2>();
        result.add( DbConnectionFactory.stringParam( 1, posname ) );
        result.add( DbConnectionFactory.stringParam( 2, gr ) );
        result.add( DbConnectionFactory.stringParam( 3, name ) );
        return result;
    }


    /**
     * Orders the bindings for insertParamSql, where the Pos name comes last because it sits in the
     * Where of the select.
     */
    private static ArrayList<QueryParam2> buildInsertParams( String posname, String gr, String name, String pval, int ordinal )
    {
        ArrayList<QueryParam2> result = DbConnectionFactory.newParams();
        result.add( DbConnectionFactory.stringParam( 1, gr ) );
        result.add( DbConnectionFactory.stringParam( 2, name ) );
        result.add( DbConnectionFactory.stringParam( 3, pval ) );
        result.add( DbConnectionFactory.intParam( 4, ordinal ) );
        result.add( DbConnectionFactory.stringParam( 5, posname ) );
        return result;
    }


    /**
     * By-id counterpart of configValueSelectSql. It has no join and no group by, so every stored
     * row for the key is returned, in Ordinal order.
     */
    private static String configValueByIdSql()
    {
        return "Select PARAMVALUE, ParamName, ParamGroup From PosConfigParam pcp "
                + "Where pcp.PosGroupId=? And pcp.ParamGroup=? And pcp.ParamName=? "
                + "Order by Ordinal";
    }


    /**
     * idParams supplies the first binding, converting the group reference through the dialect, and
     * the group and name are then bound at positions 2 and 3. A DbException from the conversion
     * becomes a DatabaseException.
     */
    private static ArrayList<QueryParam2> buildIdParams( ProductRef2 posgroupid, String gr, String name ) throws DatabaseException
    {
        try
        {
            ArrayList<QueryParam2> result = DbConnectionFactory.idParams( posgroupid, PremiumRegistry.getDialect() );
            result.add( DbConnectionFactory.stringParam( 2, gr ) );
            result.add( DbConnectionFactory.stringParam( 3, name ) );
            return result;
        }
        catch ( DbException ex )
        {
            throw new DatabaseException( ex.getMessage(), ex );
        }
    }


    /**
     * Plain insert for callers that already know PosGroupId. Creation and LastUpdate both take the
     * database time.
     */
    private static String insertParamByIdSql()
    {
        return "Insert InTo PosConfigParam(PosGroupId,ParamGroup,ParamName,ParamValue,Ordinal,Creation,LastUpdate) "
                + "Values (?,?,?,?,?,getdate(),getdate())";
    }


    /**
     * Position 1 is the converted group id, followed by group, name, value piece and ordinal, in
     * the column order of insertParamByIdSql.
     */
    private static ArrayList<QueryParam2> buildInsertParamsById( ProductRef2 pgid, String gr, String name, String pval, int ordinal ) throws DatabaseException
    {
        try
        {
            ArrayList<QueryParam2> result = DbConnectionFactory.idParams( pgid, PremiumRegistry.getDialect() );
            result.add( DbConnectionFactory.stringParam( 2, gr ) );
            result.add( DbConnectionFactory.stringParam( 3, name ) );
            result.add( DbConnectionFactory.stringParam( 4, pval ) );
            result.add( DbConnectionFactory.intParam( 5, ordinal ) );
            return result;
        }
        catch ( DbException ex )
        {
            throw new DatabaseException( ex.getMessage(), ex );
        }
    }


    /**
     * posGroupWrite uses this both as an existence check for an id and, in regenerate mode, to
     * compare change times.
     */
    private static String groupLastUpdateSql()
    {
        return "Select LastUpdate from PosGroup Where PosGroupId=?";
    }


    /**
     * configParamSync reads the stored change time of one parameter key with this before deciding
     * whether an incoming record is newer.
     */
    private static String paramLastUpdateSql()
    {
        return "Select LastUpdate from PosConfigParam Where PosGroupId=? AND ParamGroup = ? AND ParamName = ?";
    }


    private static String deleteParamByIdSql()
    {
        return "Delete From PosConfigParam Where PosGroupId=? And ParamGroup=? And ParamName=?";
    }


    /**
     * LIKE variant of deleteParamByIdSql; the caller appends the % wildcard.
     */
    private static String deleteParamLikeByIdSql()
    {
        return "Delete From PosConfigParam Where PosGroupId=? And ParamGroup=? And ParamName like ?";
    }


    // разбивает строку на части длиной не более size символов
    private static String[] splitString( String sql, int size )
    {
        // The quotient of length by size gives the number of full pieces, and a nonzero remainder
        // adds one more. For example, length 600 with size 255 gives 2 remainder 90, so three
        // pieces covering 0-255, 255-510 and 510-600. Length 510 gives exactly two pieces, and an
        // empty string gives zero pieces, so callers then insert no rows.
        Amount size1 = AmountFactory.of( sql.length() );
        Amount size2 = AmountFactory.of( size );
        Amount[] size3 = size1.divideAndRemainder( size2 );
        int count = size3[ 0 ].intValue();
        if ( size3[ 1 ].intValue() != 0 )
        {
            count += 1;
        }
        String[] sqlParams = new String[ count ];
        for ( int i = 0; i < sqlParams.length; i++ )
        {
            // Piece i starts at i*size, and the end clamp shortens only the last piece.
            int start = i * size;
            int end = start + size;
            if ( end > sql.length() )
            {
                end = sql.length();
            }
            if ( start > sql.length() )
            {
                start = sql.length();
            }
            sqlParams[ i ] = sql.substring( start, end );
        }
        return sqlParams;
    }


    /**
     * Message passed to querySingle by the strict readers; it names the missing key as group/name.
     */
    private static String readErrorMessage( String gr, String name )
    {
        return "Wystąpił błąd przy odczycie wartości parametru z bazy."
                + " Brak parametru w bazie["
                + gr + "/" + name + "]";
    }


    /**
     * With isActive true only active groups are selected; false selects every group.
     */
    private static String groupSelectSql( boolean isActive )
    {
        String sql = posGroupSelectSql;
        if ( isActive )
        {
            sql += " Where IsActive=1";
        }
        return sql + posGroupOrderSql;
    }


    /**
     * The single placeholder is the since-date, which posGroupsSinceRead binds with dateParams.
     * The IsActive condition is added only when requested.
     */
    private static String groupSelectSinceSql( boolean isActive )
    {
        String sql = posGroupSelectSql;
        if ( isActive )
        {
            sql += " Where IsActive=1 And LastUpdate>=? ";
        }
        else
        {
            sql += " Where LastUpdate>=? ";
        }
        return sql + posGroupOrderSql;
    }


    /**
     * Selects every parameter row changed at or after the bound date, with no activity condition.
     */
    private static String configParamSelectSinceSql()
    {
        String sql = configParamSelectSql;
        sql += " Where LastUpdate>=? ";
        return sql + configParamOrderSql;
    }


    /**
     * Builds one of four insert shapes. With isSync, Creation and PosGroupId are given explicitly
     * instead of being assigned by the database; spLastUpdate binds LastUpdate instead of using
     * getDate(). For example, isSync true with spLastUpdate false has four placeholders: Name,
     * IsActive, Creation and PosGroupId. The placeholders must match what groupParams binds for
     * the same flags.
     */
    private static String groupInsertSql( boolean isSync, boolean spLastUpdate )
    {
        String sql;

        if ( isSync )
        {
            sql = "Insert Into PosGroup(Name, IsActive,Creation,LastUpdate,PosGroupId) Values(?,?,?,";
            if ( spLastUpdate )
            {
                sql += " ?,?)";
            }
            else
            {
                sql += " getDate(),?)";
            }
        }
        else
        {
            sql = "Insert Into PosGroup(Name, IsActive,Creation,LastUpdate) Values(?,?,getdate(),";
            if ( spLastUpdate )
            {
                sql += " ?)";
            }
            else
            {
                sql += " getDate())";
            }
        }
        return sql;
    }


    /**
     * Creation is overwritten only in sync mode. PosGroupId is always the last placeholder, which
     * is why groupParamsWithMapper appends the id after the optional LastUpdate.
     */
    private static String groupUpdateSql( boolean isSync, boolean spLastUpdate )
    {
        String sql;
        if ( isSync )
        {
            sql = "Update PosGroup set Name=?,IsActive=?,Creation=?";
        }
        else
        {
            sql = "Update PosGroup set Name=?,IsActive=?";
        }
        if ( spLastUpdate )
        {
            sql += ",LastUpdate= ? Where PosGroupId=?";
        }
        else
        {
            sql += ",LastUpdate=getDate() Where PosGroupId=?";
        }
        return sql;
    }


    /**
     * Binds Name, then IsActive as the inverse of the record's IsDeleted flag (true gives 0). In
     * sync mode it appends Creation, the optional LastUpdate and the int group id. That gives 2
     * bindings without sync, 4 with sync, or 5 with sync and spLastUpdate, matching both
     * groupInsertSql and groupUpdateSql for the same flags.
     */
    private static ArrayList<QueryParam2> groupParams( DataRecord group, boolean isSync, boolean spLastUpdate )
    {
        ArrayList<QueryParam2> result = new ArrayList<QueryParam2>();

        String name = group.getString( "Name" );
        int isActive = group.getBoolean( "IsDeleted" ).booleanValue() ? 0 : 1;

        result.add( DbConnectionFactory.stringParam( 1, name ) );
        result.add( DbConnectionFactory.intParam( 2, isActive ) );

        if ( isSync )
        {
            DatePeriod dcreation = DateUtils.fromDate( group.getDate( "Creation" ) );
            ProductRef2 pgid = group.getRef( "PosGroupId" );
            result.add( DbConnectionFactory.dateParam( 3, dcreation ) );
            if ( spLastUpdate )
            {
                DatePeriod lastupdate = DateUtils.fromDate( group.getDate( "LastUpdate" ) );
                result.add( DbConnectionFactory.dateParam( 4, lastupdate ) );
                result.add( DbConnectionFactory.intParam( 5, getGroupIdMapper().getIntValue( pgid ) ) );
            }
            else
            {
                result.add( DbConnectionFactory.intParam( 4, getGroupIdMapper().getIntValue( pgid ) ) );
            }
        }
        return result;
    }


    /**
     * Without sync, appends the trailing LastUpdate and id bindings that groupParams leaves out,
     * so the result fits groupUpdateSql(false, ...). With isSync true, groupParams has already
     * added them and nothing is appended; the id then goes through getGroupIdMapper rather than
     * mapper.
     */
    private static ArrayList<QueryParam2> groupParamsWithMapper( DataRecord group, IdentifierFactory mapper, boolean isSync, boolean spLastUpdate )
    {
        ArrayList<QueryParam2> result = groupParams( group, isSync, spLastUpdate );
        if ( !isSync )
        {
            ProductRef2 pgid = group.getRef( "PosGroupId" );
            if ( spLastUpdate )
            {
                DatePeriod lastupdate = DateUtils.fromDate( group.getDate( "LastUpdate" ) );
                result.add( DbConnectionFactory.dateParam( 3, lastupdate ) );
                result.add( DbConnectionFactory.intParam( 4, mapper.getIntValue( pgid ) ) );
            }
            else
            {
                result.add( DbConnectionFactory.intParam( 3, mapper.getIntValue( pgid ) ) );
            }
        }
        return result;
    }


    /**
     * Reads one value by active Pos name. querySingle receives a message for the missing-row case,
     * and any record or database failure becomes a DatabaseException tagged with the connection
     * uid. The connection is released in every case, including errors.
     */
    static String configValueRead( DbConnection3 dbc, String posname, String gr, String name ) throws DatabaseException
    {
        String result;
        try
        {
            DataRecord dr = DbConnectionFactory.querySingle( dbc, configValueSelectSql(),
                    buildParams( posname, gr, name ), new ConfigValueRowMapper(),
                    readErrorMessage( gr, name ), false );

            result = dr.getString( "Value" );
        }
        catch ( RecordException ex )
        {
            throw new DatabaseException(
                    "[PosPremium:TDbLibPosConfig:configValueRead]"
                    + dbc.getUid() + " Wystąpił błąd przy odczycie wartości parametru: " + gr + ", " + name );
        }
        catch ( DbException ex )
        {
            throw new DatabaseException(
                    "[PosPremium:TDbLibPosConfig:configValueRead]"
                    + dbc.getUid() + " Wystąpił błąd przy odczycie wartości parametru: " + gr + ", " + name );
        }
        finally
        {
            dbc.release();
        }
        // Returns a new String built from the mapped Value field.
        return new String( result );
    }


    /**
     * Same lookup as configValueRead, but without a missing-row message: a null record from
     * querySingle is returned as null instead of raising an error. finally releases the connection
     * on that early return as well.
     */
    static String configValueReadOrNull( DbConnection3 dbc, String posname, String gr, String name ) throws DatabaseException
    {
        String result;
        try
        {
            DataRecord dr = DbConnectionFactory.querySingle( dbc, configValueSelectSql(),
                    buildParams( posname, gr, name ), new ConfigValueRowMapper(), false );

            if ( dr == null )
            {
                return null;
            }
            result = dr.getString( "Value" );
        }
        catch ( RecordException ex )
        {
            throw new DatabaseException(
                    "[PosPremium:TDbLibPosConfig:configValueReadOrNull]"
                    + dbc.getUid() + " Wystąpił błąd przy odczycie wartości parametru: " + gr + ", " + name );
        }
        catch ( DbException ex )
        {
            throw new DatabaseException(
                    "[PosPremium:TDbLibPosConfig:configValueReadOrNull]"
                    + dbc.getUid() + " Wystąpił błąd przy odczycie wartości parametru: " + gr + ", " + name );
        }
        finally
        {
            dbc.release();
        }
        return new String( result );
    }


    /**
     * Reads every parameter of several groups for one Pos name in a single query, ordered by
     * group, name and ordinal. Names are bound, so placeholder order does not matter. Every
     * Throwable, runtime ones included, is wrapped with its cause, and the connection is not
     * released here.
     */
    static RecordCursor configValuesRead( DbConnection3 dbc, String posname, String[] grs ) throws DatabaseException
    {
        try
        {
            String sql = buildGroupInSql( grs.length );
            ArrayList params = NamedQueryParams.newParams();
            params.add( NamedQueryParams.stringParam( "dPosName", posname ) );
            for ( int i = 0; i < grs.length; i++ )
            {
                params.add( NamedQueryParams.stringParam(
                        "dParGroup" + i, grs[ i ] ) );
            }
            return NamedQueryParams.query( dbc, sql, params,
                    new ConfigValueRowMapper(), true );
        }
        catch ( Throwable ex )
        {
            throw new DatabaseException(
                    "[PosPremium:TDbLibPosConfig:configValuesRead]"
                    + dbc.getUid()
                    + " Wystąpił błąd przy odczycie wartości parametrów ",
                    ex );
        }
    }


    /**
     * Runs deleteParamSql without beginning a transaction or releasing dbc; both are left to the
     * caller.
     */
    static void configValueDelete( DbConnection3 dbc, String posname, String gr, String name ) throws DatabaseException
    {
        try
        {
            DbConnectionFactory.execute( dbc, deleteParamSql(), buildParams( posname, gr, name ), "", true );
        }
        catch ( DbException ex )
        {
            throw new DatabaseException( ex.getMessage(), ex );
        }
    }


    static void configValueDeleteLike( DbConnection3 dbc, String posname, String gr, String name ) throws DatabaseException
    {
        // Appending the wildcard removes every parameter whose name starts with the given text. A
        // % or _ inside the text also acts as a wildcard.
        name = name + "%";
        try
        {
            DbConnectionFactory.execute( dbc, deleteParamLikeSql(), buildParams( posname, gr, name ), "", true );
        }
        catch ( DbException ex )
        {
            throw new DatabaseException( ex.getMessage(), ex );
        }

    }


    /**
     * Replaces a value by Pos name. It begins a transaction, deletes the old rows, inserts
     * 255-character pieces with ordinals 0, 1, 2 and so on, then commits; a 600-character value
     * yields three rows. Because splitString returns no pieces for an empty string, an empty value
     * leaves the parameter with no rows.
     */
    static void configValueWrite( DbConnection3 dbc, String posname, String gr, String name, String val, boolean autoCommit ) throws DatabaseException, ConfigException
    {
        try
        {
            commitOrThrow( dbc );
            DbConnectionFactory.execute( dbc, deleteParamSql(), buildParams( posname, gr, name ), "", false );

            String[] sqlParams = splitString( val, 255 );
            for ( int i = 0; i < sqlParams.length; i++ )
            {
                DbConnectionFactory.execute( dbc, insertParamSql(), buildInsertParams( posname, gr, name, sqlParams[ i ], i ), "", false );
            }
            // The commit is reached only when the delete and every insert succeeded. If the commit
            // itself fails, commitQuietly rolls back on its own, so the catch below handles only
            // statement failures.
            commitQuietly( dbc );
        }
        catch ( DbException ex )
        {
            rollbackQuietly( dbc );
            throw new DatabaseException( ex.getMessage(), ex );
        }
        finally
        {
            // With autoCommit false the caller keeps dbc and can go on using it.
            if ( autoCommit )
            {
                dbc.release();
            }
        }
    }


    /**
     * Deletes all pieces of one parameter in the given group; no transaction is begun here.
     */
    static void configValueDeleteById( DbConnection3 dbc, ProductRef2 psid, String gr, String name, boolean autocommit ) throws DatabaseException
    {
        try
        {
            DbConnectionFactory.execute( dbc, deleteParamByIdSql(), buildIdParams( psid, gr, name ), "", false );
        }
        catch ( DbException ex )
        {
            throw new DatabaseException( ex.getMessage(), ex );
        }
        finally
        {
            if ( autocommit )
            {
                dbc.release();
            }
        }
    }


    /**
     * By-id LIKE delete. For example, "Printer" becomes "Printer%" and also removes "Printer1" and
     * "PrinterPort".
     */
    static void configValueDeleteLikeById( DbConnection3 dbc, ProductRef2 psid, String gr, String name, boolean autocommit ) throws DatabaseException
    {
        name = name + "%";
        try
        {
            DbConnectionFactory.execute( dbc, deleteParamLikeByIdSql(), buildIdParams( psid, gr, name ), "", false );
        }
        catch ( DbException ex )
        {
            throw new DatabaseException( ex.getMessage(), ex );
        }
        finally
        {
            if ( autocommit )
            {
                dbc.release();
            }
        }
    }


    /**
     * Follows the same delete-then-insert sequence as configValueWrite, addressed by group id. A
     * value that is empty or only whitespace is stored as one row holding an empty string at
     * ordinal 0, so the key still exists afterwards. Any other value is split unchanged,
     * whitespace included.
     */
    static void configValueWriteById( DbConnection3 dbc, ProductRef2 pgid, String gr, String name, String val, boolean autocommt ) throws DatabaseException, ConfigException
    {
        try
        {
            commitOrThrow( dbc );
            DbConnectionFactory.execute( dbc, deleteParamByIdSql(), buildIdParams( pgid, gr, name ), "", false );

            String[] sqlParams = null;
            if ( val.trim().length() == 0 )
            {
                sqlParams = new String[]
                {
                    ""
                };
            }
            else
            {
                sqlParams = splitString( val, 255 );
            }

            for ( int i = 0; i < sqlParams.length; i++ )
            {
                DbConnectionFactory.execute( dbc, insertParamByIdSql(), buildInsertParamsById( pgid, gr, name, sqlParams[ i ], i ), "", false );
            }
            commitQuietly( dbc );
        }
        catch ( DbException ex )
        {
            rollbackQuietly( dbc );
            throw new DatabaseException( ex.getMessage(), ex );
        }
        finally
        {
            if ( autocommt )
            {
                dbc.release();
            }
        }
    }


    /**
     * Applies one incoming parameter record. In REGENERATEDATABASE mode the stored LastUpdate of
     * the key is read first, and the record is skipped when the stored time is later; an equal
     * time still writes. In every other mode the record is written unconditionally through
     * configValueWriteById.
     */
    static void configParamSync( DbConnection3 dbc, DataRecord cfg, CurrencyWriteMode syncMode, boolean autocommit ) throws DatabaseException, ConfigException
    {
        try
        {
            if ( syncMode == CurrencyWriteMode.REGENERATEDATABASE )
            {
                try
                {
                    ProductRef2 pgid = cfg.getRef( "PosGroupId" );
                    String gr = cfg.getString( "ParamGroup" );
                    String name = cfg.getString( "ParamName" );
                    ArrayList<QueryParam2> params = DbConnectionFactory.idParams( pgid, PremiumRegistry.getDialect() );
                    params.add( DbConnectionFactory.stringParam( 2, gr ) );
                    params.add( DbConnectionFactory.stringParam( 3, name ) );

                    DataRecord dr = DbConnectionFactory.querySingle( dbc, paramLastUpdateSql(),
                            params, new LastUpdateRowMapper(), "", false );

                    // For example, stored 10:05 with incoming 10:00 skips, while stored 10:00 with
                    // incoming 10:05 overwrites. Returning here also skips configValueWriteById,
                    // so dbc is not released on this path.
                    if ( dr.getDate( "LastUpdate" ).after( cfg.getDate( "LastUpdate" ) ) )
                    {
                        return;
                    }
                }
                catch ( DbException ex )
                {
                    // при ошибке чтения значение записывается
                }
            }
            configValueWriteById( dbc, cfg.getRef( "PosGroupId" ), cfg.getString( "ParamGroup" ),
                    cfg.getString( "ParamName" ),
                    cfg.getString( "ParamValue" ), autocommit );
        }
        catch ( RecordException ex )
        {
            throw new DatabaseException( ex.getMessage(), ex );
        }
    }


    /**
     * Strict by-id read: querySingle gets the missing-row message, failures are rethrown without a
     * cause, and dbc is released only when autocommit is true.
     */
    static String configValueReadById( DbConnection3 dbc, ProductRef2 pgid, String gr, String name, boolean autocommit ) throws DatabaseException
    {
        String result;
        try
        {
            DataRecord dr = DbConnectionFactory.querySingle( dbc, configValueByIdSql(), buildIdParams( pgid, gr, name ),
                    new ConfigValueRowMapper(), readErrorMessage( gr, name ), false );
            result = dr.getString( "Value" );
        }
        catch ( RecordException ex )
        {
            throw new DatabaseException(
                    "[PosPremium:TDbLibPosConfig:posGroupConfigReadListById]"
                    + dbc.getUid()
                    + " Wystąpił błąd przy odczycie wartości parametru "
                    + gr + "/" + name );
        }
        catch ( DbException ex )
        {
            throw new DatabaseException( "[PosPremium:TDbLibPosConfig:posGroupConfigReadListById]" + dbc.getUid() + " Wystąpił błąd przy odczycie wartości parametru " + gr + "/" + name );
        }
        finally
        {
            if ( autocommit )
            {
                dbc.release();
            }
        }
        return new String( result );
    }


    /**
     * Saves a PosGroup record and returns it, all in one transaction begun by commitOrThrow. A
     * record whose PosGroupId is null is inserted with a database-assigned id, and the merged
     * record carrying the new id is returned. Otherwise NORMAL mode updates by id. Sync modes
     * insert or update with explicit Creation and id, and REGENERATEDATABASE also writes the
     * record's own LastUpdate.
     */
    static DataRecord posGroupWrite( DbConnection3 dbc, DataRecord pg, String uid, CurrencyWriteMode isSync, boolean useIdentityInsert, boolean autoCommit ) throws DatabaseException, ConfigException
    {
        try
        {
            commitOrThrow( dbc );
            ProductRef2 pgid = pg.getRef( "PosGroupId" );

            // нет идентификатора группы - вставка новой записи
            if ( pgid.isNull() )
            {
                int nwpgid = DbConnectionFactory.execute( dbc, groupInsertSql( false, false ), groupParams( pg, false, false ), uid, false );

                // The int returned by execute is wrapped through the dialect into the new
                // identifier. RecordUtils.merge then produces the record with PosGroupId replaced,
                // and that record becomes the result.
                ProductRef2 newpgid = getGroupIdMapper().createIntIdentifier( nwpgid );
                DataMap upatePgdid = new DataMap();
                upatePgdid.put( "PosGroupId", newpgid );

                pg = RecordUtils.merge( pg, upatePgdid );

            }
            else
            {
                boolean insertNew = true;   //модифицировать или вставить
                // Only these two modes check whether the id already exists: a successful
                // LastUpdate lookup means update, and a DbException from the lookup means insert.
                // In any other non-NORMAL mode insertNew stays true, and the record is inserted
                // with its own id.
                if ( isSync == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK
                        || isSync == CurrencyWriteMode.REGENERATEDATABASE )
                {
                    try
                    {
                        ArrayList<QueryParam2> params = DbConnectionFactory.idParams( pgid, PremiumRegistry.getDialect() );
                        DataRecord dr = DbConnectionFactory.querySingle( dbc, groupLastUpdateSql(), params, new LastUpdateRowMapper(), "", false );
                        insertNew = false;
                        if ( isSync == CurrencyWriteMode.REGENERATEDATABASE )
                        {
                            // A stored row newer than the incoming one wins: the open transaction
                            // is rolled back and the record is returned untouched. finally still
                            // releases dbc when autoCommit is set.
                            if ( dr.getDate( "LastUpdate" ).after( pg.getDate( "LastUpdate" ) ) )
                            {
                                rollbackQuietly( dbc );
                                return pg;
                            }
                        }
                    }
                    catch ( DbException ex )
                    {
                        insertNew = true;
                    }
                }
                // NORMAL mode updates by id without any existence check and passes the caller's
                // uid; the sync branches pass an empty uid.
                if ( isSync == CurrencyWriteMode.NORMAL )
                {
                    DbConnectionFactory.execute( dbc, groupUpdateSql( false, false ), groupParamsWithMapper( pg, getGroupIdMapper(), false, false ), uid, false );
                }
                else
                {
                    boolean spLastUpdate = false;
                    if ( isSync == CurrencyWriteMode.REGENERATEDATABASE )
                    {
                        // In REGENERATEDATABASE mode the stored LastUpdate becomes the record's
                        // own value; other sync modes stamp getDate().
                        spLastUpdate = true;
                    }
                    if ( !insertNew )
                    {
                        DbConnectionFactory.execute( dbc, groupUpdateSql( true, spLastUpdate ), groupParamsWithMapper( pg, getGroupIdMapper(), true, spLastUpdate ), "", false );
                    }
                    else
                    {
                        if ( useIdentityInsert )
                        {
                            // SET IDENTITY_INSERT ON is the SQL Server switch that allows an
                            // explicit value in an identity column. It is sent in the same batch
                            // as the insert so that the explicit PosGroupId is accepted.
                            // It is switched off again in the same batch.
                            String sql = " SET IDENTITY_INSERT PosGroup ON; " + groupInsertSql( true, spLastUpdate ) + "; SET IDENTITY_INSERT PosGroup OFF; ";
                            DbConnectionFactory.execute( dbc, sql, groupParams( pg, true, spLastUpdate ), "", false );
                        }
                        else
                        {
                            DbConnectionFactory.execute( dbc, groupInsertSql( true, spLastUpdate ), groupParams( pg, true, spLastUpdate ), "", false );
                        }
                    }
                }
            }
            // One commit covers whichever insert or update ran above.
            commitQuietly( dbc );
        }
        catch ( DbException ex )
        {
            // Both failure kinds roll back before wrapping, but only the record failure is tagged
            // with the connection uid in its message.
            rollbackQuietly( dbc );
            ex.printStackTrace();
            throw new DatabaseException( ex.getMessage(), ex );
        }
        catch ( RecordException ex )
        {
            rollbackQuietly( dbc );
            throw new DatabaseException(
                    "[PosPremium:TDbLibPosConfig:posGroupWrite]" + dbc.getUid()
                    + " Wystąpil bląd przy zapisie grupy konfiguracji", ex );
        }
        finally
        {
            if ( autoCommit )
            {
                dbc.release();
            }
        }
        return pg;
    }


    /**
     * Returns a cursor over groups ordered by LastUpdate and id. autoCommit is passed on to query
     * rather than used to release dbc here.
     */
    static RecordCursor posGroupsRead( DbConnection3 dbc, boolean isActive, boolean autoCommit ) throws DatabaseException
    {
        try
        {
            return DbConnectionFactory.query( dbc, groupSelectSql( isActive ), DbConnectionFactory.newParams(), new PosGroupRowMapper( getGroupIdMapper() ), autoCommit );
        }
        catch ( DbException ex )
        {
            throw new DatabaseException( ex.getMessage(), ex );
        }
    }


    /**
     * Groups changed at or after lastupdate, optionally only active ones. They are mapped with the
     * dialect, so ids match those written by posGroupWrite.
     */
    static RecordCursor posGroupsSinceRead( DbConnection3 dbc, boolean isActive, DatePeriod lastupdate ) throws DatabaseException
    {
        try
        {
            return DbConnectionFactory.query( dbc, groupSelectSinceSql( isActive ), DbConnectionFactory.dateParams( lastupdate ), new PosGroupRowMapper( getGroupIdMapper() ), true );
        }
        catch ( DbException ex )
        {
            throw new DatabaseException( ex.getMessage(), ex );
        }
    }


    /**
     * Parameter rows changed at or after lastupdate, ordered by LastUpdate and then by group id,
     * group, name and Ordinal.
     */
    static RecordCursor configParamsSinceRead( DbConnection3 dbc, boolean isActive, DatePeriod lastupdate ) throws DatabaseException
    {
        try
        {
            return DbConnectionFactory.query( dbc, configParamSelectSinceSql(), DbConnectionFactory.dateParams( lastupdate ), new ConfigParamRowMapper( getGroupIdMapper() ), true );
        }
        catch ( DbException ex )
        {
            throw new DatabaseException( ex.getMessage(), ex );
        }
    }


    /**
     * Uses the same LastUpdate filter as posGroupsSinceRead but without the activity condition, so
     * the count can exceed an active-only read.
     */
    private static String groupCountSql()
    {
        return "Select Count(*) as Ile From PosGroup Where LastUpdate>=?";
    }


    private static String configParamCountSql()
    {
        return "Select Count(*) as Ile From PosConfigParam Where LastUpdate>=?";
    }


    /**
     * columnMapping links the Ile alias of the query to the Count field read on success. Errors
     * name the connection uid but carry no cause.
     */
    static int posGroupCountSince( DbConnection3 dbc, DatePeriod lastupdate ) throws DatabaseException
    {
        String uid = dbc.getUid();
        try
        {
            DataRecord dr = DbConnectionFactory.querySingle(
                    dbc,
                    groupCountSql(),
                    DbConnectionFactory.dateParams( lastupdate ),
                    DbConnectionFactory.columnMapping( "Count", "Ile" ), "", true );
            return dr.getInteger( "Count" );
        }
        catch ( RecordException ex )
        {
            throw new DatabaseException(
                    "[TDbLibPosConfig:posGroupCountSinceLastUpdate]"
                    + uid
                    + "Wystąpił błąd przy odczycie ilości grup konfiguracji w bazie" );
        }
        catch ( DbException ex )
        {
            throw new DatabaseException(
                    "[TDbLibPosConfig:posGroupCountSinceLastUpdate]"
                    + uid
                    + "Wystąpił błąd przy odczycie ilości grup konfiguracji w bazie" );
        }
    }


    /**
     * Same counting scheme for PosConfigParam. Each piece of a split value is its own row, so a
     * 600-character value counts as three.
     */
    static int configParamCountSince( DbConnection3 dbc, DatePeriod lastupdate ) throws DatabaseException
    {
        String uid = dbc.getUid();
        try
        {
            DataRecord dr = DbConnectionFactory.querySingle(
                    dbc,
                    configParamCountSql(),
                    DbConnectionFactory.dateParams( lastupdate ),
                    DbConnectionFactory.columnMapping( "Count", "Ile" ), "", true );

            return dr.getInteger( "Count" );
        }
        catch ( RecordException ex )
        {
            throw new DatabaseException(
                    "[TDbLibPosConfig:posGroupConfigValueCountSinceLastUpdate]"
                    + uid
                    + "Wystąpił błąd przy odczycie ilości konfiguracji w bazie" );
        }
        catch ( DbException ex )
        {
            throw new DatabaseException(
                    "[TDbLibPosConfig:posGroupConfigValueCountSinceLastUpdate]"
                    + uid
                    + "Wystąpił błąd przy odczycie ilości konfiguracji w bazie" );
        }
    }


    /**
     * Unlike the other name lookups, this one matches PosGroup.Name rather than Pos.Name and has
     * no IsActive condition. It returns true when at least one parameter row belongs to any group
     * with that name. No QueryOptions are passed, so the column is read under its alias ile.
     */
    static boolean hasConfigForName
            (
                    DbConnection3 dbc,
                    String posName,
                    boolean autoCommit
            )
            throws DatabaseException
    {
        try
        {
            String sql = "Select Count(*) as ile From PosConfigParam Where PosGroupId in (Select posgroupid From posgroup where name = ?)";
            ArrayList<QueryParam2> params = DbConnectionFactory.stringParams( posName );
            DataRecord dr = DbConnectionFactory.querySingle( dbc, sql, params, (QueryOptions) null, false );
            return dr.getInteger( "ile" ).intValue() > 0;
        }
        catch ( RecordException ex )
        {
            throw new DatabaseException(
                    "[PosPremium:TDbLibPosConfig:checkConfigByName]" + dbc.getUid()
                    + " Wystąpił błąd przy odczycie wartości parametru" );
        }
        catch ( DbException ex )
        {
            throw new DatabaseException(
                    "[PosPremium:TDbLibPosConfig:checkConfigByName]" + dbc.getUid()
                    + " Wystąpił błąd przy odczycie wartości parametru" );
        }
        finally
        {
            if ( autoCommit )
            {
                dbc.release();
            }
        }
    }


    /**
     * Reads the parameters of the group that the given PosId belongs to, limited to the listed
     * groups. For example, {"A","B"} adds " AND ( ParamGroup = :paramGroup0 OR  ParamGroup =
     * :paramGroup1)", while an empty array adds no condition and returns every parameter of that
     * group. Rows are ordered by name and Ordinal across groups.
     */
    static RecordCursor configParamsByGroups(
            String[] groups,
            ProductRef2 posid,
            IdentifierFactory mapper,
            DbConnection3 dbc, boolean autoCommit ) throws DatabaseException
    {
        try
        {
            String sql = "SELECT * FROM PosConfigParam WHERE PosGroupId = (SELECT PosGroupId FROM Pos WHERE PosId = :posid)";
            ArrayList params = NamedQueryParams.newParams();

            if ( groups.length > 0 )
            {
                sql += " AND (";
                for ( int idx = 0; idx < groups.length; idx++ )
                {
                    sql += ( " ParamGroup = :paramGroup" + idx );
                    params.add( NamedQueryParams.stringParam( "paramGroup" + idx, groups[ idx ] ) );
                    if ( idx != groups.length - 1 )
                    {
                        sql += " OR ";
                    }
                }
                sql += ")";
            }
            sql += " ORDER BY ParamName,Ordinal";
            // Named binding lets posid be added after the group parameters even though :posid
            // comes first in the SQL.
            params.add( NamedQueryParams.intParam( "posid", mapper.getIntValue( posid ) ) );
            return NamedQueryParams.query( dbc, sql, params, new ConfigParamRowMapper( mapper ), false );
        }
        catch ( RecordException ex )
        {
            throw new DatabaseException( ex.getMessage(), ex );
        }
        catch ( DbException ex )
        {
            throw new DatabaseException( ex.getMessage(), ex );
        }
        finally
        {
            if ( autoCommit )
            {
                dbc.release();
            }
        }
    }


    /**
     * Applies a batch of parameter changes in one transaction. It deletes every key in deleteCfg,
     * deletes every key in createCfg so that no old pieces survive, then inserts the new values
     * split into 255-character pieces with ordinals. All deletes run before any insert. A
     * ConfigException from commitOrThrow means no transaction began, so it is wrapped without a
     * rollback.
     */
    static void configParamsSave(
            ArrayList<DataRecord> createCfg,
            ArrayList<DataRecord> deleteCfg,
            IdentifierFactory mapper,
            DbConnection3 dbc, boolean autoCommit ) throws DatabaseException
    {
        String delete = "DELETE FROM PosConfigParam WHERE PosGroupId = :pgid AND ParamGroup = :paramgroup AND ParamName = :paramName";
        String insert = "INSERT INTO PosConfigParam(PosGroupId,ParamGroup,ParamName,ParamValue,Ordinal,Creation, LastUpdate) VALUES(:pgid,:paramgroup,:paramname,:paramvalue,:ordinal,GETDATE(),GETDATE())";

        try
        {
            commitOrThrow( dbc );

            ArrayList params;

            for ( DataRecord dr : deleteCfg )
            { // usuniecie
                int posid = mapper.getIntValue( dr.getRef( "PosGroupId" ) );
                params = NamedQueryParams.newParams();
                params.add( NamedQueryParams.intParam( "pgid", posid ) );
                params.add( NamedQueryParams.stringParam( "ParamGroup", dr.getString( "ParamGroup" ) ) );
                params.add( NamedQueryParams.stringParam( "ParamName", dr.getString( "ParamName" ) ) );
                NamedQueryParams.execute( dbc, delete, params, "", false );
            }
            for ( DataRecord dr : createCfg )
            { // wszystko co starego bylo po prostu usuwamy
                int posid = mapper.getIntValue( dr.getRef( "PosGroupId" ) );
                params = NamedQueryParams.newParams();
                params.add( NamedQueryParams.intParam( "pgid", posid ) );
                params.add( NamedQueryParams.stringParam( "ParamGroup", dr.getString( "ParamGroup" ) ) );
                params.add( NamedQueryParams.stringParam( "ParamName", dr.getString( "ParamName" ) ) );
                NamedQueryParams.execute( dbc, delete, params, "", false );
            }
            for ( DataRecord dr : createCfg )
            { // dodawane sa nowe wartosci
                // An empty ParamValue splits into zero pieces, so that key ends up deleted with no
                // new rows.
                String[] sqlParams = splitString( dr.getString( "ParamValue" ), 255 );
                for ( int i = 0; i < sqlParams.length; i++ )
                {
                    // The group id is converted again for each piece, using the caller's mapper
                    // rather than the registry dialect.
                    int posid = mapper.getIntValue( dr.getRef( "PosGroupId" ) );
                    params = NamedQueryParams.newParams();
                    params.add( NamedQueryParams.intParam( "pgid", posid ) );
                    params.add( NamedQueryParams.stringParam( "ParamGroup", dr.getString( "ParamGroup" ) ) );
                    params.add( NamedQueryParams.stringParam( "ParamName", dr.getString( "ParamName" ) ) );
                    params.add( NamedQueryParams.stringParam( "ParamValue", sqlParams[ i ] ) );
                    params.add( NamedQueryParams.intParam( "Ordinal", i ) );

                    NamedQueryParams.execute( dbc, insert, params, "", false );
                }
            }
            // Reached only after all three loops succeed; any earlier failure rolls back the whole
            // batch, deletes included.
            commitQuietly( dbc );
        }
        catch ( DbException ex )
        {
            rollbackQuietly( dbc );
            throw new DatabaseException( ex.getMessage(), ex );
        }
        catch ( RecordException ex )
        {
            rollbackQuietly( dbc );
            throw new DatabaseException( ex.getMessage(), ex );
        }
        catch ( ConfigException ex )
        {
            throw new DatabaseException( ex.getMessage(), ex );
        }
        finally
        {
            if ( autoCommit )
            {
                dbc.release();
            }
        }
    }

    // The names PosPremiumController calls the by-id members by.
    static String getValue( DbConnection3 dbc, ProductRef2 pgid, String gr, String name, boolean autocommit ) throws DatabaseException
    {
        return configValueReadById( dbc, pgid, gr, name, autocommit );
    }

    static void removeValue( DbConnection3 dbc, ProductRef2 psid, String gr, String name, boolean autocommit ) throws DatabaseException
    {
        configValueDeleteById( dbc, psid, gr, name, autocommit );
    }

    /**
     * Delegates to the LIKE delete, so name acts as a prefix of the parameter names to remove.
     */
    static void resetValue( DbConnection3 dbc, ProductRef2 psid, String gr, String name, boolean autocommit ) throws DatabaseException
    {
        configValueDeleteLikeById( dbc, psid, gr, name, autocommit );
    }

    /**
     * Delegates to configValueWriteById, so a blank val is stored as one empty row rather than
     * removing the key.
     */
    static void setValue( DbConnection3 dbc, ProductRef2 pgid, String gr, String name, String val, boolean autocommit ) throws DatabaseException, ConfigException
    {
        configValueWriteById( dbc, pgid, gr, name, val, autocommit );
    }
}
