/*
 * Reads and writes product groups together with their child-group links (ProductGroupTree) and POS
 * links (PosProductGroup). Reads use a joined query whose rows are mapped by
 * ProductGroupRowMapper. Writes save the group through ProductGroupRecord and then replace the
 * link rows. Deletion and deactivation set IsActive=0 instead of removing group rows. External
 * deactivation also deactivates the group's active products and deletes their barcodes. The static
 * idMapper must be set through setIdMapper before deleteProductGroup, writeProductGroup or
 * deactivation-free id conversions are used. The read methods take their mapper as an argument
 * instead. The private transaction helpers turn begin failures into ConnectionException, commit
 * failures into DbCommitException, and only print rollback failures.
 */
package pl.com.galnolix.pos72db;

import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.DbException;
import unnamed.DbCommitException;
import unnamed.DbConnection3;
import unnamed.QueryParam2;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DbConnectionFactory;
import unnamed.NamedQueryParams;
import unnamed.Paths;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.DatePeriod;
import unnamed.DateUtils;

public class ProductGroupDao {
	// mapowanie identyfikatorów obiektów zapisywanych i odczytywanych z bazy
    private static IdentifierFactory idMapper = null;
    
    private static String deactivateByExternalIdQuery = 
		"UPDATE ProductGroup " +
		"SET IsActive=0, LastUpdate = GETDATE() " +
		"WHERE ExternalId = :extid";

    /**
     * The %s is filled through String.format with an extra SET clause. Only products that are
     * still active in the group are affected.
     */
    private static String deactivateProductsQuery = 
		"UPDATE Product " +
		"SET IsActive=0, LastUpdate = GETDATE() %s " +
		"WHERE IsActive = 1 " +
		"AND GroupId = :gid";

    /**
     * The subquery selects only active products. It must therefore run before
     * deactivateProductsQuery, or it would find nothing to delete.
     */
    private static String deleteBarcodesQuery = 
		"DELETE FROM Barcode " +
		"WHERE ProductId IN " +
		"(Select ProductId FROM Product WHERE IsActive = 1 AND GroupId = :gid)";
    
    
	private static IdentifierFactory getIdMapper() {
		return idMapper;
	}
	
	public static void setIdMapper(IdentifierFactory aIdMapper) {
		idMapper = aIdMapper;
	}
	
	/**
	 * The left joins return one row per combination of child group and POS. Example: a group with
	 * 2 children and 3 POS gives 6 rows. A group with no links gives one row with null link
	 * columns.
	 */
	private static String selectProductGroupSql() {
		return "SELECT  ProductGroup.* , tree.childgroupid,PosProductGroup.PosId" +
	            " FROM ProductGroup" +
			" left join ProductGroupTree tree on " +
			"(productgroup.groupId = tree.groupId) "+
			"left join PosProductGroup "+
			"on (productgroup.groupId = PosProductGroup.groupId)";
	}
	
	private static String selectProductGroupByIdSql() {
		return selectProductGroupSql() +
		  " WHERE ProductGroup.GroupId=? ";
	}
	
	/**
	 * Adds a join on Product after the link joins, so the group of the given ProductId is matched.
	 */
	private static String selectProductGroupByProductSql() {
		return selectProductGroupSql() +
          " LEFT JOIN Product on (ProductGroup.GroupId = Product.GroupId)" +
		  " WHERE Product.ProductId=? ";
	}
	
	/**
	 * The WHERE clause follows the base query's closing parenthesis directly.
	 */
	private static String selectActiveProductGroupSql() {
		return  selectProductGroupSql() + 
		  "WHERE isActive =1 ";
	}
	
	private static String deactivateProductGroupSql() {
		return "UPDATE ProductGroup SET  IsActive=0, LastUpdate=getDate() WHERE GroupId=?";
	}
	
	private static String deleteProductGroupTreeSql() {
		return "DELETE FROM ProductGroupTree WHERE GroupId= ? ";
	}
	
	private static String deletePosProductGroupSql() {
		return "DELETE FROM PosProductGroup WHERE GroupId= ? ";
	}
	
	private static String insertProductGroupTreeSql() {
		return "INSERT INTO ProductGroupTree( GroupId, ChildGroupId) VALUES (?, ?)";
	}
	
	private static String insertPosProductGroupSql() {
		return "INSERT INTO PosProductGroup( GroupId, PosId) VALUES (?, ?)";
	}
	
	private static String checkProductInGroupSql() {
		return "SELECT 1 FROM Product WHERE IsActive=1 AND GroupId = ? ";
	}
	
	
	/**
	 * The check for active products runs before any transaction is opened. If an active product is
	 * found, nothing is changed. Otherwise the child-tree links are deleted and the group is set
	 * inactive in one transaction. PosProductGroup rows are not touched here. The returned map
	 * holds ProductGroupId and IsDeleted=true. When openNewSession is true, the connection is
	 * closed in every outcome.
	 */
	public static DataRecord deleteProductGroup(ProductRef2 productGroupId, DbConnection3 aConnection, boolean openNewSession)
            throws DbException, ConnectionException {
		try {
			// najpierw sprawdzamy, czy nie ma żadnego produkty aktywnego powiązanego z grupą
			boolean hasProducts;
			try {
				DbConnectionFactory.querySingle(aConnection, checkProductInGroupSql(), DbConnectionFactory.idParams(productGroupId, getIdMapper()),
						DbConnectionFactory.existsMapper(), "", false);
				hasProducts = true;
			} catch (DbException aE) {
				// odczyt zgłasza wyjątek, gdy nie znaleziono rekordu
				hasProducts = false;
			}
			if (hasProducts)
				throw new DbException("Nie można usunąć asortymentu gdyż jest powiązany z nim towar, groupid=" + productGroupId.toString());
			
			beginTransaction(aConnection);
			// A failure in either statement rolls back both before the original exception is
			// rethrown.
			try {
		    DbConnectionFactory.execute(aConnection, deleteProductGroupTreeSql(), DbConnectionFactory.idParams(productGroupId, getIdMapper()), "", false);
		    DbConnectionFactory.execute(aConnection, deactivateProductGroupSql(), DbConnectionFactory.idParams(productGroupId, getIdMapper()), "", false);
			} catch (DbException e) {
				rollbackTransaction(aConnection);
				throw e;
			}
		    DataMap result = new DataMap();
			result.put("ProductGroupId", productGroupId);
			result.put("IsDeleted", true);
			// If the commit fails, DbCommitException escapes and the result is not returned.
			commitTransaction(aConnection);
			return result;
		} finally {
			if (openNewSession) {
				aConnection.close();
			}
		}
	}
	
	/**
	 * Uses the mapper passed in, not the static idMapper, for both the parameter and the row
	 * mapping.
	 */
	public static DataRecord readProductGroupById (IdentifierFactory mapper, ProductRef2 rec, DbConnection3 aConnection, boolean aCloseSession)
            throws DbException {
		return DbConnectionFactory.querySingle(aConnection, selectProductGroupByIdSql(), DbConnectionFactory.idParams(rec, mapper), new ProductGroupRowMapper(mapper), "blad ProductReadById", aCloseSession);
	}
	
	public static RecordCursor getProductGroupList(IdentifierFactory mapper, DbConnection3 aConnection, boolean aCloseSession)
            throws DbException{
		return DbConnectionFactory.query(aConnection, selectProductGroupSql(), DbConnectionFactory.newParams(), new ProductGroupRowMapper(mapper), aCloseSession);
	}
	
	/**
	 * @return DataList zawierająca DataMapy z polem "Param1" (groupid) oraz ich "ExternalId"
	 * @throws DbException
	 */
	public static RecordList findGroupIdsByExternalIds(ArrayList<ProductRef2> values, IdentifierFactory mapper,
            DbConnection3 aConnection, boolean aCloseSession) throws DbException{
		// Builds one named placeholder per value. Example: two values give "in (:extid0,:extid1)".
		// Each value is bound through String.valueOf. An empty list becomes "in (NULL)", which
		// matches no row, so the result is an empty list. Each row is returned with GroupId under
		// "Param1", converted through the mapper, and with its ExternalId.
		try
		{
			String extIds = "";
			ArrayList params = new ArrayList();
			DataMap rec;
		    DataList result;
			for (int i = 0; i < values.size(); i++)
			{
				extIds = (new StringBuilder(extIds)).append(":extid").append(i).toString();
				params.add(NamedQueryParams.param("extid" + i, String.valueOf(values.get(i))));
				if(i+1 != values.size())
					extIds = (new StringBuilder(extIds)).append(",").toString();
			}
			if(extIds.length()<=0)
				extIds = (new StringBuilder(extIds)).append("NULL").toString();
			
			String sql = (new StringBuilder("select GroupId, ExternalId from ProductGroup where ExternalId in (")).append(extIds).append(")").toString();
			RecordCursor cursor = NamedQueryParams.query(aConnection, sql, params, (QueryOptions) null, false);
			result = new DataList(ValueType.STRUCT);
			while (cursor.next())
			{
				rec = new DataMap();
				DataRecord currRecord = cursor.getRecord();
				rec.put("Param1", mapper.createIntIdentifier(RecordUtils.toInt(currRecord.getValue("GroupId"))));
				rec.put("ExternalId", currRecord.getString("ExternalId"));
				result.add(rec);
			}
			cursor.close();
			return  result;
		}catch(RecordException e) {
			throw new DbException(e.getMessage(),e);
		}finally	{
			if(aCloseSession == true&& aConnection != null)
				aConnection.close();
		}
	}
	
    public static RecordList findGroupsByNames(String[] aNames, IdentifierFactory mapper, DbConnection3 connection, boolean closeConnection)
            throws DbException
    {
        // An empty array returns an empty list without querying.
        if(aNames.length == 0)
            return (RecordList) new DataList(ValueType.STRUCT);
        
    	try
    	{
	    	String names = "";
	    	ArrayList params = new ArrayList();
	    	DataList result;
	    	for(int i = 0; i < aNames.length; i++)
	    	{
		    	// Example: two names give "(Name = :name0 OR Name = :name1)".
		    	names = (new StringBuilder(names)).append("Name = :name").append(i).toString();
		    	params.add(NamedQueryParams.param("name" + i, aNames[i]));
		    	if(i+1 != aNames.length)
		    		names = (new StringBuilder(names)).append(" OR ").toString();
	    	}
	    	String sql = (new StringBuilder("SELECT GroupId,Name from ProductGroup where (")).append(names).append(")").toString();
	    	RecordCursor cursor = NamedQueryParams.query(connection, sql, params, (QueryOptions) null, false);
	    	result  = new DataList(ValueType.STRUCT);
	    	while(cursor.next())
	    	{
	    		DataMap rec =  new DataMap();
	    		DataRecord currRecord = cursor.getRecord();
                rec.put("Param1", mapper.createIntIdentifier(currRecord.getInteger("GroupId").intValue()));
	    		rec.put("Name", currRecord.getString("Name"));
	    		result.add(rec);
	    	}
	    	cursor.close();
	    	return result;
    	}
        catch(RecordException e)
        {
    		throw new DbException(e.getMessage(),e);
    	}
    	finally	
    	{
    		if(closeConnection == true&& connection != null)
    			connection.close();
    	}
    }
	
	public static DataRecord readProductGroupByProductId (IdentifierFactory mapper, ProductRef2 aProductRef, 
            DbConnection3 aConnection, boolean aCloseSession) throws DbException
    {
		return DbConnectionFactory.querySingle(aConnection, selectProductGroupByProductSql(), DbConnectionFactory.idParams(aProductRef, mapper), new ProductGroupRowMapper(mapper), "blad ProductReadById", aCloseSession);
	}
	
	/**
	 * Passes true as the closing flag, so unlike getProductGroupList the caller cannot choose. The
	 * same holds for getAllProductGroups.
	 */
	public static RecordCursor getActiveProductGroups(IdentifierFactory mapper, DbConnection3 aConnection)
            throws DbException{
		ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
		return DbConnectionFactory.query(aConnection, selectActiveProductGroupSql(), params, new ProductGroupRowMapper(mapper), true);
	}
	
	public static RecordCursor getAllProductGroups(IdentifierFactory mapper, DbConnection3 aConnection)
            throws DbException{
		ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
		return DbConnectionFactory.query(aConnection, selectProductGroupSql(), params, new ProductGroupRowMapper(mapper), true);
	}
	
	
	/**
	 * The transaction is begun before the try block, so a ConnectionException from
	 * beginTransaction escapes without a rollback. Optional flags are copied only when the field
	 * is present. IsDeleted is inverted into the active flag. Creation is copied only when
	 * writeMode is not NORMAL. After the save, a new group's generated id is merged into rec. Link
	 * lists are replaced only when their field is present. A missing field keeps the existing
	 * links, while an empty list clears them. The returned rec carries the id.
	 */
	public static DataRecord writeProductGroup(DataRecord rec, DbConnection3 aConnection, boolean aCansel, CurrencyWriteMode writeMode, boolean aCloseSession)
            throws DbException, ConnectionException {
	    beginTransaction(aConnection);
	    Throwable err = null;
	    try {
	        ProductGroupRecord productGroup = new ProductGroupRecord();
	        
	        ProductRef2 id = rec.getRef("ProductGroupId");
	        // A non-null id marks an update of an existing group. This needs the static idMapper
	        // to be set.
	        if(!id.isNull()) {
	            productGroup.setId(Integer.valueOf(getIdMapper().getIntValue(id)));
	        }
	        
	        productGroup.setActive(rec.getBoolean("IsDeleted") ? 0 : 1);

	        productGroup.setName(rec.getString("Name"));
	        productGroup.setExternalId(rec.hasField("ExternalId") ? rec.getString("ExternalId") : "");
	        
	        if(rec.hasField("CustomerAge"))
	            productGroup.setCustomerAge(rec.getInteger("CustomerAge"));
	            
	        if(rec.hasField("isQuantityRequired"))
	            productGroup.setQuantityRequired(rec.getBoolean("isQuantityRequired") ? 1 : 0);
	        
	        if(rec.hasField("isWeightRequired"))
	            productGroup.setWeightRequired(rec.getBoolean("isWeightRequired") ? 1 : 0);
	        
	        if(rec.hasField("isSerialNumberRequired"))
	            productGroup.setSerialNumberRequired(rec.getBoolean("isSerialNumberRequired") ? 1 : 0);
	        
	        if(rec.hasField("IsHiddenOnPanels"))
	            productGroup.setHiddenOnPanels(rec.getBoolean("IsHiddenOnPanels") ? 1 : 0);
	        
	        if(rec.hasField("IsHiddenOnBiller"))
	            productGroup.setHiddenOnBiller(rec.getBoolean("IsHiddenOnBiller") ? 1 : 0);
	        
	        if (writeMode != CurrencyWriteMode.NORMAL) {
	            productGroup.setCreation(DateUtils.fromDate(rec.getDate("Creation")));
	        }
	        productGroup.save(true, aCansel, aConnection, false);
	        
	        // aktualizacja eventuali zmapowanych id objektu
	        if (id.isNull()) {
	            // id is replaced as well, so the link inserts below use the generated key.
	            DataMap objectIdMap = new DataMap();
	            objectIdMap.put("ProductGroupId", getIdMapper().createIntIdentifier(productGroup.getId().intValue()));
	            rec = RecordUtils.merge(rec, objectIdMap);
	            id = objectIdMap.getRef("ProductGroupId");
	        }
	        
	        // Every failure in the link phase is caught as Throwable and kept in err. This
	        // includes the checked Exception raised for a missing child. The write is then rolled
	        // back, and the error is raised only after the finally block has closed the session.
	        try {
	            // --- ProductGroupTree
	            if(rec.hasField("ProductGroupTree"))
	            {
	                // Existing child links are deleted before the list is inserted, so the list
	                // replaces them completely.
	                DbConnectionFactory.execute(aConnection, deleteProductGroupTreeSql(), DbConnectionFactory.idParams(id, getIdMapper()), "", false);
	                RecordList childGroups = rec.getList("ProductGroupTree");
	                DataRecord currRec;
	                for(int i = 0; i < childGroups.size(); i++)
	                {
	                    ArrayList<QueryParam2> dbParams = new ArrayList<QueryParam2>();
	                    currRec = (DataRecord) childGroups.get(i);
	                    int parent = getIdMapper().getIntValue(id);
	                    int child = getIdMapper().getIntValue(currRec.getRef("ChildGroupId"));
	                    
	                    dbParams.add(DbConnectionFactory.param(1, parent));
	                    dbParams.add(DbConnectionFactory.param(2, child));
	                    
	                    // A null result for any child aborts the whole write. The child is checked
	                    // before its link row is inserted.
	                    ProductGroupRecord childRec = ProductGroupRecord.read(aConnection, child, false);
	                    if(childRec == null) {
	                        throw new Exception("ProductGroup not found");
	                    }
	                    
	                    DbConnectionFactory.execute(aConnection, insertProductGroupTreeSql(), dbParams, "", false);
	                }
	            }
	            
	            // --- PosProductGroup
	            if(rec.hasField("PosProductGroup"))
	            {
	                // Existing POS links are replaced in the same way as the child links.
	                DbConnectionFactory.execute(aConnection, deletePosProductGroupSql(), DbConnectionFactory.idParams(id, getIdMapper()), "", false);
	                RecordList posGroups = rec.getList("PosProductGroup");
	                DataRecord currRec;
	                for(int i = 0; i < posGroups.size(); i++)
	                {
	                    ArrayList<QueryParam2> dbParams = new ArrayList<QueryParam2>();
	                    currRec = (DataRecord) posGroups.get(i);
	                    dbParams.add(DbConnectionFactory.param(1, getIdMapper().getIntValue(id)));
	                    dbParams.add(DbConnectionFactory.param(2, getIdMapper().getIntValue(currRec.getRef("PosId"))));
	                    DbConnectionFactory.execute(aConnection, insertPosProductGroupSql(), dbParams, "", false);
	                }
	            }
	        }
	        catch (Throwable e) {
	            err = e;
	        }
	        if (err != null)
	            rollbackTransaction(aConnection);
	        else
	            commitTransaction(aConnection);
	    }
		catch(RecordException e) 
	    {
	    	rollbackTransaction(aConnection);
	    	throw new DbException((new StringBuilder("B\u0142\u0105d w funkcji TDbLibProductGroup.productGroupWrite ")).append(e.getMessage()).toString(),e);
	    }
	    catch(DbException e)
	    {
	        rollbackTransaction(aConnection);
	        throw new DbException((new StringBuilder("B\u0142\u0105d w funkcji TDbLibProductGroup.productGroupWrite ")).append(e.getMessage()).toString(),e);
	    }
	    finally
	    {
	        if (aCloseSession) 
	            aConnection.close();
	    }
	    
	    // Raised here, after the connection is closed, so link-phase errors reach the caller as a
	    // DbException.
	    if (err != null) throw new DbException(err.getMessage(), err);
	    
	    return rec;
	}
		
	
	
	
	public static RecordCursor getProductGroupsSinceLastUpdate(IdentifierFactory mapper, DbConnection3 aConnection, boolean onlyActive, DatePeriod aPeriod)
            throws DbException {
		
		try
		{
			// Passes true as the closing flag. A DbException is rethrown with the same message,
			// with the original as its cause.
			return DbConnectionFactory.query(aConnection, buildSinceLastUpdateQuery(onlyActive), sinceLastUpdateParams(aPeriod), new ProductGroupRowMapper(mapper), true);
		}
		catch (DbException e)
		{
			throw new DbException(e.getMessage(), e);
		}
		
	}
	
	/**
	 * Example: onlyActive=true gives "... WHERE ProductGroup.LASTUPDATE>=? AND
	 * ProductGroup.IsActive=1 ORDER BY ProductGroup.LASTUPDATE".
	 */
	private static String buildSinceLastUpdateQuery(boolean onlyActive)
	{
		String sql = selectProductGroupSql() +  " WHERE ProductGroup.LASTUPDATE>=?";
		if(onlyActive == true)
		{
			sql = (new StringBuilder(sql)).append(" AND ProductGroup.IsActive=1").toString();
		}
		sql = (new StringBuilder(sql)).append(" ORDER BY ProductGroup.LASTUPDATE").toString();
		return sql;
	}
	
	private static ArrayList<QueryParam2> sinceLastUpdateParams(DatePeriod aProdGroupSinceLastUpdate)
	{
		ArrayList<QueryParam2> sinceLastUpdate = new ArrayList<QueryParam2>();
		// The period is bound as positional parameter 1, which is the only "?" in the query.
		sinceLastUpdate.add(DbConnectionFactory.param(1, aProdGroupSinceLastUpdate));
		return sinceLastUpdate;
	}
	
	private static String countSinceLastUpdateSql()
	{
		return "Select Count(*) as Ile From ProductGroup Where LastUpdate>=?";
	}
	
	 
	/**
	 * Counts groups of every state whose LastUpdate is at or after the given bound. The Ile column
	 * is read under the name "Count". The connection description is taken before the query so it
	 * can be put into the error message.
	 */
	public static int countProductGroupsSinceLastUpdate(DbConnection3 aConnection, DatePeriod aLastUpdate)
            throws DbException {
		String postfix = aConnection.getDescription();
		try
		{
			DataRecord result = DbConnectionFactory.querySingle(aConnection, countSinceLastUpdateSql(), DbConnectionFactory.dateParams(aLastUpdate), DbConnectionFactory.columnMapping("Count", "Ile"), "", true);		
			return (int)result.getInteger("Count");
			
		}
		catch(RecordException e)
		{
			throw new DbException((new StringBuilder("[TDbLibProductGroup:productGroupCountSinceLastUpdate]")).append(postfix).append("Wyst\u0105pi\u0142 b\u0142\u0105d przy odczycie grup produktow bazie").toString());
		}
		catch(DbException e)
		{
			throw new DbException((new StringBuilder("[TDbLibProductGroup:productGroupCountSinceLastUpdate]")).append(postfix).append("Wyst\u0105pi\u0142 b\u0142\u0105d przy odczycie grup produktow bazie").toString());
		}
		
	}
	
	/**
	 * Returns -1 without touching the database when ProductGroupExtId is null or empty. Otherwise
	 * it looks the group up by external id, first with one findByExternalId overload and then with
	 * another, and creates a new record if both return null. The group is set active, and then set
	 * inactive only when IsDeleted is true. The name is truncated to 40 characters.
	 * QuantityRequired and WeightRequired are read only when CustomerAge is present. Hidden flags
	 * are read as integers here. Returns the saved GroupId. No transaction is opened here.
	 */
	public static int importProductGroup(DataRecord record, DbConnection3 aConnection, String aDeactivateMode, boolean openNewSession)
            throws DbException {
        int result = -1;
        try {
            String extId = record.getString("ProductGroupExtId");
            if(extId == null || extId.equals("")) { ///brak external id
                // zwracamy -1
                
            }
            else { // odczyt albo nowa grupa
                ProductGroupRecord productGroup;
                productGroup = ProductGroupRecord.findByExternalId(aConnection,extId, false);
                if(productGroup == null)
                    productGroup = ProductGroupRecord.findByExternalId(aConnection,extId, false, false);
                if(productGroup == null)
                    productGroup = new ProductGroupRecord();
                    
                
                
                productGroup.setActive(1/*isActive*/);
                productGroup.setName(Paths.truncate(record.getString("Name"), 40));
                
                if(record.hasField("CustomerAge")) {
                    productGroup.setCustomerAge(record.getInteger("CustomerAge"));
                    productGroup.setQuantityRequired(record.getBoolean("QuantityRequired") ? 1 : 0);
                    productGroup.setWeightRequired(record.getBoolean("WeightRequired") ? 1 : 0);
                }
                
                if(record.hasField("SerialNumberRequired")) {
                    productGroup.setSerialNumberRequired(record.getBoolean("SerialNumberRequired") ? 1 : 0);
                }
                
                productGroup.setExternalId(extId);
                
                if(record.hasField("HiddenOnPanels"))
                    productGroup.setHiddenOnPanels(record.getInteger("HiddenOnPanels"));
                
                if(record.hasField("HiddenOnBiller"))
                    productGroup.setHiddenOnBiller(record.getInteger("HiddenOnBiller"));
                
                if(record.hasField("IsDeleted")) {
                    if(record.getBoolean("IsDeleted")) {
                        productGroup.setActive(0);
                    }
                }
                
                productGroup.save(true, true, aConnection, openNewSession);
                result = productGroup.getId();
                
            }
            return result;
        } catch(RecordException e) {
            throw new DbException("B\u0142\u0105d w funkcji TDbLibProductGroup.dataExchangeProductGroupWrite - brak wymaganego pola "+e.getMessage(),e);
        }
                
	}
	
	/**
	 * Reads the GroupIds for the external id first. Then, in one transaction, it deletes the
	 * barcodes of each group's active products, deactivates those products, and finally
	 * deactivates the groups themselves. A ConnectionException from beginTransaction is wrapped
	 * without a rollback. Other failures roll back before they are thrown.
	 */
	public static void deactivateProductGroupsByExternalId(String aExternalId, DbConnection3 aConnection,
            boolean aCloseSession) throws DbException{
			try
			{
				// This flag is always true, so the format call always adds ", SyncLastUpdate =
				// GETDATE()" to the SET clause.
				boolean LastUpdate = true;
				ArrayList params = new ArrayList();
				params.add(NamedQueryParams.param("extid", aExternalId));
				String groupId = "GroupId";
				RecordCursor cursor = NamedQueryParams.query(aConnection, "SELECT GroupId FROM ProductGroup WHERE ExternalId = :extid", params, NamedQueryParams.idMapper(groupId, groupId), false);
				beginTransaction(aConnection);
				while(cursor.next())
				{
					
					Integer id = cursor.getRecord().getInteger(groupId);
					// Barcodes go first because the delete's subquery selects only products that
					// are still active.
					NamedQueryParams.execute(aConnection, deleteBarcodesQuery, NamedQueryParams.singleParams("gid", id.intValue()), "", false);
					NamedQueryParams.execute(aConnection, String.format(deactivateProductsQuery, new Object[] {
						LastUpdate ? ", SyncLastUpdate = GETDATE()" : ""
					}), NamedQueryParams.singleParams("gid", id.intValue()), "", false);
				}
				cursor.close();		
				ArrayList extParams = new ArrayList();
				extParams.add(NamedQueryParams.param("extid", aExternalId));
				NamedQueryParams.execute(aConnection, deactivateByExternalIdQuery, extParams, "", false);
				commitTransaction(aConnection);
			}
			catch(ConnectionException e) 
			{
				throw new DbException("Nie można rozpocząć transakcji",e);
			}
			catch(DbException e)
			{
				rollbackTransaction(aConnection);
				throw e;
			}
			catch(RecordException e) 
			{
				rollbackTransaction(aConnection);
				throw new DbException(e.getMessage(),e);
			}finally
			{
				if(aCloseSession == true)
					aConnection.close();
			}
	}
    
    /**
     * Both failure types are turned into a new ConnectionException, so callers catch only one
     * type.
     */
    private static void beginTransaction(DbConnection3 aConnection) throws ConnectionException
    {
        try
        {
            aConnection.beginTransaction();
        } catch (ConnectionException e)
        {
            throw new ConnectionException(e.getMessage(), e);
        } catch (ConnectionException2 e)
        {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    /**
     * Commit failures are printed and thrown as DbCommitException; rollback failures are only printed.
     */
    private static void commitTransaction(DbConnection3 aConnection)
    {
        try
        {
            aConnection.commit();
        } catch (SQLException e)
        {
            e.printStackTrace();
            throw new DbCommitException(e.getMessage(), e);
        } catch (ConnectionException2 e)
        {
            e.printStackTrace();
            throw new DbCommitException(e.getMessage(), e);
        }
    }

    /**
     * Never throws, so the exception that started the rollback is the one callers see.
     */
    private static void rollbackTransaction(DbConnection3 aConnection)
    {
        try
        {
            aConnection.rollback();
        } catch (SQLException e)
        {
            e.printStackTrace();
        } catch (ConnectionException2 e)
        {
            e.printStackTrace();
        }
    }

    // The names PosPremiumController calls these members by.
    public static RecordCursor readProductGroups(IdentifierFactory mapper, DbConnection3 aConnection, boolean aCloseSession)
            throws DbException {
        // This and the wrappers below pass their arguments through unchanged, so closing rules and
        // results are those of the wrapped methods.
        return getProductGroupList(mapper, aConnection, aCloseSession);
    }

    public static RecordCursor readAllProductGroups(IdentifierFactory mapper, DbConnection3 aConnection) throws DbException {
        return getAllProductGroups(mapper, aConnection);
    }

    public static RecordCursor readProductGroupsSince(IdentifierFactory mapper, DbConnection3 aConnection, boolean onlyActive,
            DatePeriod aPeriod) throws DbException {
        return getProductGroupsSinceLastUpdate(mapper, aConnection, onlyActive, aPeriod);
    }

    public static DataRecord readProductGroup(IdentifierFactory mapper, ProductRef2 rec, DbConnection3 aConnection,
            boolean aCloseSession) throws DbException {
        return readProductGroupById(mapper, rec, aConnection, aCloseSession);
    }
}
