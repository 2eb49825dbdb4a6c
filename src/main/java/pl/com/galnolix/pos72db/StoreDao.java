/*
 * Reads a store's number by its identifier and writes store rows, choosing between insert and
 * update. saveStore first calls storeExists on the same connection, then builds parameters and SQL
 * through the two private helpers and runs them; a failed write can be retried once with a
 * different statement. Nested calls pass false for closeConnection, so closing is left to the
 * caller's flag in the outer call.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.QueryParam2;
import unnamed.NamedQueryParams;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.IdentifierFactory;

/**
 * Zapisuje dane magazynu oraz odczytuje numer magazynu z bazy danych
 */
public class StoreDao {
 
    /**
     * Both lookups by StoreId reuse this statement; storeExists only checks whether a row came
     * back.
     */
    private static String numberByIdSql = " SELECT Number FROM Store WHERE StoreId=:StoreId";
    private static String idByNumberSql = " SELECT StoreId FROM Store WHERE Number=:Number";
    
    public static int getStoreNumber(final DbConnection3 con, final ProductRef2 storeId, final IdentifierFactory resolver, final boolean closeConnection) throws DbException  {
        DataRecord rec;
        ArrayList<QueryParam2> params = new ArrayList<>();
        
        params.add(NamedQueryParams.param("StoreId", resolver.toId(storeId)));
        // StoreNumberMapper turns the single result row into a record with one Number field.
        rec = NamedQueryParams.querySingle(con, numberByIdSql, params, new StoreNumberMapper(), "Blad podczas odczytu z bazy numeru magazynu", closeConnection);
        return rec.getInteger("Number");
    }
    
    public static boolean storeExists(final DbConnection3 con, final ProductRef2 storeId, final IdentifierFactory resolver, final boolean closeConnection) {
        DataRecord rec;
        ArrayList<QueryParam2> params = new ArrayList<>();
        
        params.add(NamedQueryParams.param("StoreId", resolver.toId(storeId)));
        rec = NamedQueryParams.querySingle(con, numberByIdSql, params, new StoreNumberMapper(), closeConnection);
        
        // A null record means no Store row has that StoreId.
        return rec != null;
    }
    
    /**
     * Przy bledzie zapisu z wlaczonym IDENTITY_INSERT ponawia zapis bez niego
     */
    public static void saveStore(final DataRecord storeRec, final DbConnection3 con, final IdentifierFactory resolver, final String errorMessage, final boolean retryWhenStoreIdNotFound, final boolean closeConnection) throws DbException {
        boolean isInsert = true;
        boolean hasStoreId = false;
        String sql;
        ArrayList<QueryParam2> params;
        String storeErrorMessage = "";
        
        try {
            // Only a present, non-null StoreId triggers the existence check; otherwise isInsert
            // stays true and the row is inserted without a StoreId column.
            if (storeRec.hasField("StoreId") && !storeRec.getRef("StoreId").isNull()) {
                isInsert = !storeExists(con, storeRec.getRef("StoreId"), resolver, false);
                hasStoreId = true;                                        
            }
            
            params = buildStoreParams(storeRec, hasStoreId, resolver);
            if (isInsert && !hasStoreId) {
                // The caller's error message is passed on only for an insert without StoreId; the
                // other paths run with an empty message.
                storeErrorMessage = errorMessage;
            }
            // retryWhenStoreIdNotFound doubles as the switch that prefixes SET IDENTITY_INSERT, so
            // the first attempt of an insert with an explicit StoreId enables it and the retry
            // does not.
            sql = buildStoreSql(isInsert, hasStoreId, retryWhenStoreIdNotFound);
            NamedQueryParams.execute(con, sql, params, storeErrorMessage, false);   

        } catch (DbException e) {
            // There is only one retry: the recursive call passes false, so its SQL omits SET
            // IDENTITY_INSERT and a second failure is wrapped and thrown. It also passes
            // closeConnection false, which leaves closing to this call's finally block.
            if (retryWhenStoreIdNotFound) {
                saveStore(storeRec, con, resolver, errorMessage, false, false);
            } else {
                e.printStackTrace();
                throw new DbException(e.getMessage(),e);
            }
        } catch (RecordException e) {
            e.printStackTrace();
            throw new DbException(e.getMessage(), e);
        } finally {
            if (closeConnection)
                con.close();
        }
        
    }
    
    /**
     * Example: isInsert true, hasStoreId true and isIdInsertOn true give the identity-insert
     * prefix followed by the INSERT with StoreId. isInsert false always gives the UPDATE keyed by
     * StoreId, with getDate() refreshing LastUpdate.
     */
    private static String buildStoreSql(final boolean isInsert, final boolean hasStoreId, final boolean isIdInsertOn) {
        String sql = "";
        
        if (isInsert) {
            if (hasStoreId){
                if(isIdInsertOn){
                    sql += " SET IDENTITY_INSERT Store ON; ";
                }
                sql += " INSERT INTO Store (StoreId,Name,Number,LastUpdate,Creation) VALUES (:StoreId,:Name,:Number,getDate(),getDate())";
            } else {
                sql += " INSERT INTO Store (Name,Number,LastUpdate,Creation) VALUES (:Name,:Number,getDate(),getDate())";
            }
        } else {
            sql += "UPDATE Store Set Name = :Name , Number= :Number, LastUpdate = getDate() WHERE StoreId= :StoreId";
        }
        
        return sql;
    }
    
    private static ArrayList<QueryParam2> buildStoreParams(final DataRecord storeRec, final boolean hasStoreId, final IdentifierFactory resolver){
        ArrayList<QueryParam2> params = new ArrayList<>();
        
        // Update is chosen only when hasStoreId is true, so every statement containing :StoreId
        // gets it bound here, and the insert without StoreId gets no such parameter.
        if (hasStoreId) {
            params.add(NamedQueryParams.param("StoreId", resolver.toId(storeRec.getRef("StoreId"))));
        }
        params.add(NamedQueryParams.param("Name", storeRec.getString("Name")));
        params.add(NamedQueryParams.param("Number", storeRec.getInteger("Number")));
        
        return  params;
    }
}
