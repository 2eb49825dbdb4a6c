/*
 * Reads and writes point-of-sale rows in the Pos and PosGroup tables, and the key/value settings
 * in PosConfigParam, through a DbConnection3 session. Private helpers build the SQL strings;
 * public methods bind values either by position through DbConnectionFactory or by name through
 * NamedQueryParams. ProductRef2 references are turned into integer keys, and back, by the static
 * IdentifierFactory, which setIdMapper must install before any method that calls getIdMapper runs.
 * The write methods open a transaction, run their statements and commit, rolling back when an
 * exception is caught. Many methods take an autoClose flag and close the session in finally, so
 * nested calls pass false to keep one shared session open.
 */
package pl.com.galnolix.pos72db;

import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbCommitException;
import unnamed.DbException;
import unnamed.DuplicateNameException;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.DbConnectionFactory;
import unnamed.QueryOptions;
import unnamed.QueryParam2;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Holds only static members, so the one piece of shared state is the identifier mapper below.
 */
public class PosDbOperator {

	/**
	 * Starts as null, so any method that goes through getIdMapper throws NullPointerException when
	 * it converts an identifier, until setIdMapper has been called. Methods that take their own
	 * IdentifierFactory argument do not depend on it.
	 */
	private static IdentifierFactory idMapper = null;
	
	private static IdentifierFactory getIdMapper() {
		return PosDbOperator.idMapper;
	}
	
	/**
	 * The field is static, so the mapper set here is used by every later call in the process,
	 * whoever makes it.
	 */
	static public void setIdMapper(IdentifierFactory idMapper) {
		PosDbOperator.idMapper = idMapper;
	}
	
	/**
	 * Takes three positional parameters in the order PosGroupId, ParamGroup, ParamName, as
	 * buildConfigParams binds them. It removes every row of the named parameter, including all the
	 * chunks a long value was split into by writeConfigParam.
	 */
	private static String deleteConfigParamSql() {
		return "Delete From PosConfigParam" +
			" Where PosGroupId=?" +
			" And ParamGroup=?" +
	   		" And ParamName=?";
	}
	
	/**
	 * Has the same three-part key as the delete above and no ORDER BY, so a split value comes back
	 * as several rows in whatever order the database returns them.
	 */
	private static String selectConfigParamSql() {
		return "SELECT * From PosConfigParam" +
			" Where PosGroupId=?" +
	   		" And ParamGroup=?" +
	   		" And ParamName=?";
	}
	
	/**
	 * Five positional values come from buildConfigParamRow: group id, group, name, one chunk of
	 * the value, and its Ordinal (the chunk index). Creation and LastUpdate are stamped by the
	 * server's getdate().
	 */
	private static String insertConfigParamSql() {
		return "Insert InTo PosConfigParam(PosGroupId,ParamGroup,ParamName,ParamValue,Ordinal,Creation,LastUpdate) Values (?,?,?,?,?,getdate(),getdate())";		
	}	

	/**
	 * A ConnectionException2 from the session is printed and not rethrown, so the caller goes on
	 * to run its statements as if the transaction had begun.
	 */
	private static void beginTransaction(DbConnection3 session) throws ConnectionException {
		try {
			session.beginTransaction();
		} catch (ConnectionException2 e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Commit failures are printed and thrown as DbCommitException, so a caller that commits and then
	 * returns has stored the data. Rollback failures below are printed and swallowed.
	 */
	private static void commitTransaction(DbConnection3 session) {
		try {
			session.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new DbCommitException(e.getMessage(), e);
		} catch (ConnectionException2 e) {
			e.printStackTrace();
			throw new DbCommitException(e.getMessage(), e);
		}
	}
	
	/**
	 * Failures are printed and swallowed so that the exception a caller is already rethrowing is
	 * not replaced by a rollback error.
	 */
	private static void rollbackTransaction(DbConnection3 session) {
		try {
			session.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ConnectionException2 e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: ex_isPremium=true and ex_activePos=false give "Select ... From Pos Where (Type = 0
	 * Or Type is null) Order by LastUpdate". With both flags true, the Type test is joined to
	 * "Where IsActive=1" with And. The first condition always opens with Where and any second one
	 * uses And.
	 */
	private static String listPosSql(boolean ex_isPremium, boolean ex_activePos) {
		String sql = "Select PosId,PosGroupId,Number,Name,IsActive,Type,Externalid,Creation,LastUpdate From Pos";
		
		if(ex_activePos) {
			sql = sql + " Where IsActive=1";
			
			if(ex_isPremium) {
				sql = sql + " And (Type = 0 Or Type is null)";
			}
		}
		else {
			if(ex_isPremium) {
				sql = sql + " Where (Type = 0 Or Type is null)";
			}
		}
		
		sql = sql + " Order by LastUpdate";
		
		return sql;
	}
	
	/**
	 * The int is concatenated straight into the text, so no parameters are bound. The select has
	 * no Type or Externalid column and no ORDER BY, and only active rows are returned.
	 */
	private static String listPosByTypeSql(int ex_premiumType) {
		String sql = "Select PosId,PosGroupId,Number,Name,IsActive,Creation,LastUpdate From Pos" +
    				" Where IsActive=1";
		
		sql = sql + " And Type = " + ex_premiumType + " ";
		
		return sql;
	}
	
	/**
	 * There is no ORDER BY, so the order of groups, and with it which group findActivePosGroupId
	 * and writeAdapterPos pick, is whatever order the database returns.
	 */
	private static String listPosGroupsSql(boolean ex_activePosGroups) {
		String sql = "Select PosGroupId,Name,IsActive,Creation,LastUpdate From PosGroup";

		if(ex_activePosGroups) {
			sql = sql + " Where IsActive=1";
		}

		return sql;
	}

	/**
	 * Example: (true, true) gives "... join PosGroup on ... WHERE Pos.IsActive=1  AND
	 * posgroup.IsActive=1 ". The only caller in this class, listPosJoinGroup, passes false twice,
	 * so no filter is appended.
	 */
	private static String listPosJoinGroupSql(boolean ex_activePos, boolean ex_activePosGroups) {
		String sql = "Select Pos.PosId,Pos.Name,Pos.Number,Pos.Type,pos.IsActive,PosGroup.PosGroupId,PosGroup.name as posGroupName,posgroup.IsActive as posGroupIsActive From Pos " +
					" join PosGroup on Pos.PosGroupId=PosGroup.PosGroupId" +
					"";

		if(ex_activePos) {
			sql = sql + " WHERE Pos.IsActive=1 ";
		}

		if(ex_activePos && ex_activePosGroups) {
			sql = sql + " AND ";
		}
		
		if(ex_activePosGroups) {
			sql = sql + " posgroup.IsActive=1 ";
		}

		return sql;
	}
	
	/**
	 * true adds the Type and Externalid columns. readPos passes true; readPosGroupId and
	 * isPosDeleted pass false, because they need only PosGroupId or the active flag.
	 */
	private static String readPosSql(boolean ex_isPremium) {
		String sql = "";
		
		if(ex_isPremium) {
			sql = "Select PosId,PosGroupId,Number,Name,IsActive,Type,Externalid,Creation,LastUpdate From Pos";
		}
		else {
			sql = "Select PosId,PosGroupId,Number,Name,IsActive,Creation,LastUpdate From Pos";
		}

		sql = sql + " Where PosId=?";

		return sql;
	}

	/**
	 * Binds one positional parameter, the name, from nameParams. The ORDER BY PosId gives a fixed
	 * order when several rows share a name.
	 */
	private static String readPosByNameSql(boolean ex_isPremium, boolean ex_activePos) {
		String sql = "";
		
		if(ex_isPremium) {
			sql = "Select PosId,PosGroupId,Number,Name,IsActive,Type,Externalid,Creation,LastUpdate From Pos";
		}
		else {
			sql = "Select PosId,PosGroupId,Number,Name,IsActive,Creation,LastUpdate From Pos";
		}

		sql = sql + " Where Name=?";
	
		if(ex_activePos) {
			sql = sql + " AND IsActive =1 ";
		}
		
		sql = sql + " ORDER BY PosId";
		
		return sql;
	}
	
	/**
	 * Binds Type as its only positional parameter. There is no IsActive filter and no ordering, so
	 * inactive rows can match.
	 */
	private static String readPosByTypeSql() {
		return "Select PosId,PosGroupId,Number,Name,IsActive,Type,Externalid,Creation,LastUpdate From Pos" +
			" Where Type=?";
	}	
	
	private static ArrayList<QueryParam2> nameParams(String ex_name) {
		ArrayList<QueryParam2> lst = new ArrayList<QueryParam2>();

		lst.add(DbConnectionFactory.param(1, ex_name));

		return lst;
	}
	
	/**
	 * Deactivates the row instead of removing it, and bumps LastUpdate so that
	 * listPosSinceLastUpdate and countSinceLastUpdate pick up the change.
	 */
	private static String deletePosSql() {
		return "Update Pos set IsActive=0,LastUpdate=getdate() Where PosId=?";		
	}

	private static String deletePosGroupSql() {
		return "Update PosGroup set IsActive=0,LastUpdate=getdate() Where PosGroupId=?";		
	}
	
	/**
	 * The column list and the value list are grown by the same flags in the same order, so that
	 * each :name lines up with its column. Example: (false, true) gives "INSERT INTO Pos
	 * (Type,Name,PosGroupId,IsActive,Number,Externalid,Creation,LastUpdate) Values
	 * (:Type,:Name,:PosGroupId,:IsActive,:Number,:Externalid,getdate(),getdate())". With
	 * ex_fullOperation set, PosId, Creation and LastUpdate are taken from the caller instead.
	 */
	private static String insertPosSql(boolean ex_fullOperation, boolean ex_isPremium){
		String sql = "INSERT INTO Pos (";
		
		if(ex_isPremium) {
			sql = sql + "Type,";
		}
		
		if (ex_fullOperation) {
			sql = sql + "posId,";
		}

		sql = sql + "Name,PosGroupId,IsActive,Number,Externalid,Creation,LastUpdate) ";
		sql = sql + "Values (";

		if(ex_isPremium) {
			sql = sql + ":Type,";
		}
		
		if (ex_fullOperation) {
			sql = sql + ":PosId,";
		}

		sql = sql + ":Name,:PosGroupId,:IsActive,:Number,:Externalid,";
		if (ex_fullOperation) {
			sql = sql + ":Creation,:LastUpdate";
		}
		else {
			sql = sql + "getdate(),getdate()";
		}
		
		sql = sql + ")";

		return sql;
	}

	private static String insertPosGroupSql() {
		String sql = "INSERT INTO PosGroup (Name,IsActive,Creation,LastUpdate) " +
					"Values (:Name,:IsActive,getdate(),getdate())";		

		return sql;
	}
	
	/**
	 * Example: (true, false, false) gives "Update Pos Set Name = :Name, PosGroupId= :PosGroupId,
	 * Type= :Type, LastUpdate=getdate(),IsActive= :IsActive, Number = :Number, Externalid =
	 * :Externalid Where PosId= :PosId". When ex_posArchive is true, the caller's LastUpdate is
	 * kept; writePos does this in REGENERATEDATABASE mode.
	 */
	private static String updatePosSql(boolean ex_isPremium, boolean ex_fullOperation, boolean ex_posArchive) {
		String sql = "Update Pos Set Name = :Name," +
				" PosGroupId= :PosGroupId, ";

		if(ex_isPremium) {
			sql = sql + "Type= :Type, ";
		}
		
		if (ex_fullOperation) {
			sql = sql + "Creation= :Creation, ";
		}

		if(ex_posArchive) {
			sql = sql + "LastUpdate= :LastUpdate,";
		}
		else {
			sql = sql + "LastUpdate=getdate(),";
		}
		sql = sql + "IsActive= :IsActive, Number = :Number, Externalid = :Externalid";
		sql = sql + " Where PosId= :PosId";

		return sql;
	}
	
	/**
	 * Needs :PosGroupId, which buildPosGroupParams adds only when the record already has a group
	 * id.
	 */
	private static String updatePosGroupSql() {
		String sql = "Update PosGroup Set Name = :Name," +
					" IsActive= :IsActive," +
					" LastUpdate=getdate()";
		sql = sql + " Where PosGroupId= :PosGroupId";

		return sql;
	}
	
	/**
	 * Five positional slots in the order Name, PosGroupId, IsActive, Number, Type; writePrinter
	 * binds them in that order.
	 */
	private static String insertPrinterSql() {
		String sql = "Insert InTo Pos(Name,PosGroupId,IsActive,Number,Creation,LastUpdate,Type) Values (?,?, ?,?,getdate(),getdate(),?)";

		return sql;		
	}
	
	/**
	 * Four positional slots: Name, Number, IsActive, PosId.
	 */
	private static String updatePrinterSql() {
		String sql = "UPDATE Pos Set Name = ?,Number = ?, IsActive = ?, LastUpdate = getdate() WHERE PosId= ? ";
		return sql;
	}
	
	/**
	 * Zwraca zapytanie deaktywujące inne kasy o podanej nazwie i typie.
	 * Parametry: Name, Type oraz PosId kasy, która pozostaje aktywna.
	 */
	private static String deactivateOtherPosSql() {
		String sql = "UPDATE Pos" +
				" SET IsActive=0" +
				" , LastUpdate = getdate()" +
				" WHERE Name = ?" +
				" AND Type = ?" +
				" AND PosId<> ? " +
				"";
		return sql;
	}
	
	/**
	 * Builds one named-parameter list that serves both inserts and updates. The record's PrinterId
	 * becomes PosId, and only when it is not empty, so a new row gets no PosId and its key is
	 * generated. IsActive is the inverse of IsDeleted (IsDeleted true binds 0). Creation and
	 * LastUpdate are added only when the record has those fields, which the full-operation SQL
	 * variants need.
	 */
	private static ArrayList<QueryParam2> buildPosParams(DataRecord ex_rec, IdentifierFactory ex_idMapper){ 
		ArrayList<QueryParam2> lst = new ArrayList<QueryParam2>();

		ProductRef2 ll_printerId = ex_rec.getRef("PrinterId");
		ProductRef2 ll_posGroupId = ex_rec.getRef("PosGroupId");

		if(!ll_printerId.isEmpty()) {
			lst.add(NamedQueryParams.param("PosId", new Integer(
					ex_idMapper.getIntValue(ll_printerId))));
		}
		lst.add(NamedQueryParams.param("PosGroupId", new Integer(
				ex_idMapper.getIntValue(ll_posGroupId))));

		lst.add(NamedQueryParams.param("Type", ex_rec.getInteger("PosPremiumType")));
		lst.add(NamedQueryParams.param("Name", ex_rec.getString("Name")));
		lst.add(NamedQueryParams.param("IsActive", ex_rec.getBoolean("IsDeleted")?0:1));
		lst.add(NamedQueryParams.param("Number", ex_rec.getInteger("Number")));
		lst.add(NamedQueryParams.param("ExternalId", ex_rec.getString("externalId")));
		
		if(ex_rec.hasField("Creation")) {
			lst.add(NamedQueryParams.param("Creation",
					ex_rec.getDate("Creation")));			
		}
		if(ex_rec.hasField("LastUpdate")) {
			lst.add(NamedQueryParams.param("LastUpdate",
					ex_rec.getDate("LastUpdate")));			
		}

		return lst;
	}

	/**
	 * PosGroupId is added only when present, so the same list fits insertPosGroupSql (no id) and
	 * updatePosGroupSql (matched by id). IsActive is again the inverse of IsDeleted.
	 */
	private static ArrayList<QueryParam2> buildPosGroupParams(DataRecord ex_rec, IdentifierFactory ex_idMapper){ 
		ArrayList<QueryParam2> lst = new ArrayList<QueryParam2>();

		ProductRef2 ll_posGroupId = ex_rec.getRef("PosGroupId");

		if(!ll_posGroupId.isEmpty()) {
			lst.add(NamedQueryParams.param("PosGroupId", new Integer(
					ex_idMapper.getIntValue(ll_posGroupId))));
		}
			lst.add(NamedQueryParams.param("Name", ex_rec.getString("Name")));
		lst.add(NamedQueryParams.param("IsActive", ex_rec.getBoolean("IsDeleted")?0:1));

		return lst;
	}
	
	/**
	 * ex_autoClose is passed on to the query together with the returned cursor. Here, as in the
	 * other public methods, a DbException is rewrapped in a new DbException that keeps the message
	 * and the cause.
	 */
	static public RecordCursor listPos(DbConnection3 session,
			boolean ex_isPremium,
			boolean ex_activePos,
			boolean ex_autoClose) throws DbException {
		try {
			return DbConnectionFactory.query(session, listPosSql(ex_isPremium, ex_activePos), 
					DbConnectionFactory.newParams(),
					new PosRowMapper(getIdMapper(), session),
					ex_autoClose);
		}
		catch(DbException e) {
			throw new DbException(e.getMessage(), e);
		}
	}

	/**
	 * The records come from ReceiptItemMapper2; listScales reads each one's "Id" field.
	 */
	static public RecordCursor listPosByType(DbConnection3 session,
			int ex_premiumType,
			boolean ex_autoClose) throws DbException {
		try {
			return DbConnectionFactory.query(session, listPosByTypeSql(ex_premiumType),
					DbConnectionFactory.newParams(),
					new ReceiptItemMapper2(getIdMapper()),
					ex_autoClose);
		}
		catch(DbException e) {
			throw new DbException(e.getMessage(), e);
		}
	}
	
	/**
	 * Always selects the full column set and maps with the caller's IdentifierFactory, not the
	 * static one, for both the id parameter and the result.
	 */
	static public DataRecord readPos(DbConnection3 session, ProductRef2 ex_posId, IdentifierFactory ex_idMapper, boolean ex_autoClose) throws DbException {
		try {
			return DbConnectionFactory.querySingle(session, readPosSql(true),
					DbConnectionFactory.idParams(ex_posId, ex_idMapper),
					new PosRowMapper(ex_idMapper, session),
					"Wystąpił błąd podczas odczytu kasy z bazy",
					ex_autoClose);
		}
		catch(DbException e) {
			throw new DbException(e.getMessage(), e);
		}
	}
	
	/**
	 * Reads the whole row through PosRowMapper and keeps only its PosGroupId reference. A
	 * RecordException from reading that field becomes a DbException.
	 */
	static public ProductRef2 readPosGroupId(DbConnection3 session, ProductRef2 ex_posId, boolean ex_autoClose) throws DbException {
		try {
			ProductRef2 ll_posGroupId = DbConnectionFactory.querySingle(session, readPosSql(false),
					DbConnectionFactory.idParams(ex_posId, getIdMapper()),
					new PosRowMapper(getIdMapper(), session),
					"Wystąpił błąd podczas odczytu kasy z bazy",
					ex_autoClose)
					.getRef("PosGroupId");
			return ll_posGroupId;
		}
		catch(DbException e) {
			throw new DbException(e.getMessage(), e);
		}
		catch(RecordException e) {
			throw new DbException(e.getMessage(), e);
		}
	}

	/**
	 * IsDeleted is a field of the record PosRowMapper builds; the SQL itself selects IsActive.
	 */
	static public boolean isPosDeleted(DbConnection3 session, ProductRef2 ex_posId, boolean ex_autoClose) throws DbException {
		try {
			return DbConnectionFactory.querySingle(session, readPosSql(false),
					DbConnectionFactory.idParams(ex_posId, getIdMapper()),
					new PosRowMapper(getIdMapper(), session),
					"Wystąpił błąd podczas odczytu kasy z bazy",
					ex_autoClose)
					.getBoolean("IsDeleted");
		}
		catch(DbException e) {
			throw new DbException(e.getMessage(), e);
		}
		catch(RecordException e) {
			throw new DbException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the mapped PrinterId. writePrinter treats a DbException from this call as "no pos
	 * with that name".
	 */
	static public ProductRef2 readPosIdByName(IdentifierFactory ex_idMapper, DbConnection3 session, String ex_name, boolean ex_activePos, boolean ex_autoClose) throws DbException {
		try {
			return DbConnectionFactory.querySingle(session, readPosByNameSql(true, ex_activePos),
					nameParams(ex_name),
					new PosRowMapper(ex_idMapper, session),
					"Wystąpił błąd podczas odczytu kasy z bazy",
					ex_autoClose)
					.getRef("PrinterId");
		}
		catch(DbException e) {
			throw new DbException(e.getMessage(), e);
		}
		catch(RecordException e) {
			throw new DbException(e.getMessage(), e);
		}
	}

	/**
	 * The SQL text and the parameter list grow together, so each optional filter adds both its
	 * clause and its value. Example: ("A", null, 7, true) gives "... WHERE name = :name AND
	 * isActive = 1 AND posid <> :posid", which counts the active rows named A other than PosId 7.
	 * A null type or id drops that filter. The count is read through the alias poscount, with no
	 * row mapper (null).
	 */
	static public int countPosByName(String ex_posName, Integer ex_posType, Integer ex_posPosId,
			boolean ex_isActiveOnly, DbConnection3 ex_session, boolean ex_autoClose) throws DbException {
		String sql = "";
		ArrayList<QueryParam2> lst = new ArrayList<QueryParam2>();
		lst.add(NamedQueryParams.param("name", ex_posName));
		
		sql = "Select COUNT(posid) as poscount FROM Pos WHERE name = :name";
		
		if (ex_isActiveOnly) {
			sql = sql + " AND isActive = 1";
		}
		
		if (ex_posType != null) {
			sql = sql + " AND type = :type";
			lst.add(NamedQueryParams.param("type", ex_posType));
		}
		
		if (ex_posPosId != null) {
			sql = sql + " AND posid" + " <> :posid"; 
			lst.add(NamedQueryParams.param("posid", ex_posPosId));
		}
		
		try {
			return NamedQueryParams.querySingle(ex_session, sql, lst, null, ex_autoClose)
					.getInteger("poscount");
		}
		catch (DbException e) {
			throw new DbException(e.getMessage(), e);
		}
		catch (RecordException e) {
			throw new DbException(e.getMessage(), e);
		}
	}
	
	/**
	 * When ex_throwException is false, a DbException from the lookup gives null instead of an
	 * exception. A RecordException from reading PosId is always rethrown.
	 */
	static public ProductRef2 readPosIdByType(IdentifierFactory ex_idMapper, DbConnection3 session, int ex_premiumType, boolean ex_autoClose, boolean ex_throwException) throws DbException {
		try {
			ArrayList<QueryParam2> lst = new ArrayList<QueryParam2>();
			lst.add(DbConnectionFactory.param(1, ex_premiumType));

			return DbConnectionFactory.querySingle(session, readPosByTypeSql(),
					lst,
					new PosRowMapper(ex_idMapper, session),
					"Wystąpił błąd podczas odczytu kasy z bazy",
					ex_autoClose)
					.getRef("PosId");
		}
		catch(DbException e) {
			if (ex_throwException) {
				throw new DbException(e.getMessage(), e);
			}
			else {
				return null;
			}
		}
		catch(RecordException e) {
			throw new DbException(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns a new DataMap with only PosId (copied from the mapped PrinterId), Number and
	 * PosPremiumType, not the full row. Unlike the other readers, it passes true as the auto-close
	 * flag of the query.
	 */
	static public DataRecord readPosByName(IdentifierFactory ex_idMapper, DbConnection3 session, String ex_name, boolean ex_activePos) throws DbException {
		DataRecord rec;
		DataMap args = new DataMap();
		
		try {
			rec = DbConnectionFactory.querySingle(session, readPosByNameSql(true, ex_activePos),
					nameParams(ex_name),
					new PosRowMapper(ex_idMapper, session),
					"Wystąpił błąd podczas odczytu kasy z bazy",
					true);
			
			args.put("PosId", rec.getRef("PrinterId"));
			args.put("Number", rec.getInteger("Number"));
			args.put("PosPremiumType", rec.getInteger("PosPremiumType"));
		}
		catch(DbException e) {
			throw new DbException(e.getMessage(), e);
		}

		return args;
	}

	/**
	 * The alias Ile is mapped back to the field name Count by columnMapping in the callers below.
	 */
	private static String countSinceLastUpdateSql() {
		return "Select Count(*) as Ile From Pos Where LastUpdate>=?";
	}

	private static String countAllSql() {
		return "Select Count(*) as Ile From Pos";
	}
	
	/**
	 * The session uid is read before the query so that the error message for a RecordException can
	 * include it. That exception is replaced without its cause. The period is bound to the single
	 * >= placeholder by dateParams.
	 */
	static public int countSinceLastUpdate(DbConnection3 session, DatePeriod ex_updatePeriod)
			throws DbException {
		String spid = session.getUid();
		try {
			return DbConnectionFactory.querySingle(session, countSinceLastUpdateSql(), 
					DbConnectionFactory.dateParams(ex_updatePeriod),
					DbConnectionFactory.columnMapping("Count", "Ile"),
					"", true)
					.getInteger("Count");
		}
		catch(RecordException x) {
			throw new DbException("[TDbLibOperator:operatorCountSinceLastUpdate]"+spid+"Wystąpił błąd przy odczycie ilości kas w bazie");
		}
		catch(DbException e) {
			throw new DbException(e.getMessage(), e);
		}
	}

	/**
	 * Same shape as countSinceLastUpdate, with no parameters. Both methods use the same error
	 * text.
	 */
	static public int countAll(DbConnection3 session)
			throws DbException {
		String spid = session.getUid();
		try {
			return DbConnectionFactory.querySingle(session, countAllSql(), 
					DbConnectionFactory.newParams(),
					DbConnectionFactory.columnMapping("Count", "Ile"),
					"", true)
					.getInteger("Count");
		}
		catch(RecordException x) {
			throw new DbException("[TDbLibOperator:operatorCountSinceLastUpdate]"+spid+"Wystąpił błąd przy odczycie ilości kas w bazie");
		}
		catch(DbException e) {
			throw new DbException(e.getMessage(), e);
		}
	}

	/**
	 * Example: (true, true) gives "Select PosId,...,Externalid,Creation,LastUpdate From Pos WHERE
	 * LASTUPDATE>=? AND IsActive=1 Order by LastUpdate". With ex_activePos false, deactivated rows
	 * are included, so a reader of changes also sees deletions made by deletePos.
	 */
	private static String listPosSinceLastUpdateSql(boolean ex_isPremium, boolean ex_activePos) {
		String sql = "";
		
		if(ex_isPremium) {
			sql = "Select PosId,PosGroupId,Number,Name,IsActive,Type,Externalid,Creation,LastUpdate From Pos";
		}
		else {
			sql = "Select PosId,PosGroupId,Number,Name,IsActive,Creation,LastUpdate From Pos";
		}

		sql = sql + " WHERE LASTUPDATE>=?";

		if(ex_activePos) {
			sql = sql + " AND IsActive=1";
		}

		sql = sql + " Order by LastUpdate";
		
		return sql;
	}
	
	/**
	 * Always selects the premium column set, and always passes true as the auto-close flag.
	 */
	static public RecordCursor listPosSinceLastUpdate(DbConnection3 session,
			boolean ex_activePos,
			DatePeriod ex_updatePeriod) throws DbException {
		try {
			return DbConnectionFactory.query(session, listPosSinceLastUpdateSql(true, ex_activePos),
					DbConnectionFactory.dateParams(ex_updatePeriod),
					new PosRowMapper(getIdMapper(), session),
					true);
		}
		catch(DbException e) {
			throw new DbException(e.getMessage(), e);
		}
	}
	
	// *************** SYNCHRONIZACJA *************** 
	
	private static String readLastUpdateSql(){
		// Used only to learn whether the row exists and how fresh it is before a synchronising
		// write.
		return "Select LastUpdate from Pos Where PosId=?";
	}
	
	/**
	 * An empty PrinterId inserts a new row and merges the generated id back as PrinterId.
	 * Otherwise NORMAL updates the row. SYNCHRONIZATION_WITH_CHECK and REGENERATEDATABASE first
	 * look the row up: if it is found, they update it including Creation; if not, they insert it
	 * with its PosId kept. Any other mode skips the lookup, so isInDb stays false and the row is
	 * inserted with its id. All of this happens in one transaction.
	 */
	static public DataRecord writePos(DbConnection3 session, DataRecord ex_rec,
			 String ex_userName, CurrencyWriteMode ex_updateMode,
			 boolean ex_fullOperation, boolean ex_autoClose) throws DbException, ConnectionException {
		boolean isInDb = false;
		int newId = 0;
		try {
			beginTransaction(session);
			
			ProductRef2 printerId = ex_rec.getRef("PrinterId");
			ProductRef2 posId = null;

			if(printerId.isEmpty()) {

				//SQL INSERT
				newId = NamedQueryParams.execute(session,
						insertPosSql(false, true),
						buildPosParams(ex_rec, getIdMapper()),
						ex_userName, false);

				// The value returned by execute is taken as the new row's PosId and wrapped as a
				// reference.
				posId = getIdMapper().createIntIdentifier(newId);

				DataMap args = new DataMap();
				args.put("PrinterId", posId);

				// merge returns a new record, so ex_rec is reassigned to make the returned record
				// carry the new PrinterId.
				ex_rec = RecordUtils.merge(ex_rec, args);
			}
			else {
				// Selekcja LastUpdate
				if(	(ex_updateMode == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK) ||
					(ex_updateMode == CurrencyWriteMode.REGENERATEDATABASE)) {
					// A DbException from this lookup is treated as "row absent" and not as a
					// failure, which sends the write to the insert-with-id branch.
					try {
						DataRecord rec = DbConnectionFactory.querySingle(session, readLastUpdateSql(),
								DbConnectionFactory.idParams(printerId, getIdMapper()),
								new ReceiptItemMapper3(),
								"",
								false);
						isInDb = true;

						if((ex_updateMode == CurrencyWriteMode.REGENERATEDATABASE)) {
							// Example: the stored LastUpdate is 10:05 and the incoming one is
							// 10:00, so the stored row is newer and nothing is written. Equal
							// timestamps go on to the update, because after is strict.
							if(rec.getDate("LastUpdate").after(ex_rec.getDate("LastUpdate"))) {
								// NIE wykonujemy update
								rollbackTransaction(session);
								// The finally block still runs on this early return, so
								// ex_autoClose is honoured.
								return ex_rec;
							}
						}

					}
					catch(DbException exceptionNotInDB) {
						isInDb = false;
					}
				}

				if(ex_updateMode == CurrencyWriteMode.NORMAL) {
					NamedQueryParams.execute(session,
							updatePosSql(true, false, false),
							buildPosParams(ex_rec, getIdMapper()),
							"", false);
				}
				else {
					// In REGENERATEDATABASE mode, the update keeps the incoming LastUpdate instead
					// of stamping getdate().
					boolean isReg = false;
					if(ex_updateMode == CurrencyWriteMode.REGENERATEDATABASE) {
						isReg = true;
					}
					
					if((isInDb)) {
						//SQL UPDATE
						NamedQueryParams.execute(session,
								updatePosSql(true, true, isReg),
								buildPosParams(ex_rec, getIdMapper()),
								"", false);
					}
					else {
						// SQL INSERT z zachowaniem PosId
						String sql = insertPosSql(true, true);
						// The insert always names PosId explicitly. The IDENTITY_INSERT prefix,
						// which SQL Server needs for explicit values in an identity column, is
						// added only when ex_fullOperation is set.
						if(ex_fullOperation) {
							sql = " SET IDENTITY_INSERT pos ON; " + sql;
						}

						NamedQueryParams.execute(session,
								sql,
								buildPosParams(ex_rec, getIdMapper()),
								"", false);
					}
				}
			}
			commitTransaction(session);
			
		} catch (ConnectionException e) {
			// ConnectionException is rethrown unchanged, and DbException is rewrapped. A
			// RecordException is replaced by a DbException whose message carries the session uid,
			// without the original cause.
			e.printStackTrace();
			rollbackTransaction(session);
			throw e;
			
		} catch (DbException e) {
			e.printStackTrace();
			rollbackTransaction(session);
			throw new DbException(e.getMessage(), e);
			
		} catch (RecordException e) {
			e.printStackTrace();
			rollbackTransaction(session);
			throw new DbException("[PosPremium:TDbLibOperator:posPrinterWrite]"+session.getUid()+" Wystąpił błąd podczas zapisywania kasy do bazy");
			
		} finally {
			if(ex_autoClose) {
				session.close();
			}
		}
		
		return ex_rec;
	}

	/**
	 * Soft delete: IsActive is set to 0 through deletePosSql, with no transaction of its own.
	 */
	static public void deletePos(
			DbConnection3 ex_session,
			ProductRef2 ex_printerId,
			boolean ex_autoClose) throws DbException {
		try {
			DbConnectionFactory.execute(ex_session, deletePosSql(),
					DbConnectionFactory.idParams(ex_printerId, getIdMapper()),
					"",
					false);
		} catch (DbException e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if(ex_autoClose) {
				ex_session.close();
			}
		}
	}

	/**
	 * Zwraca identyfikator ostatniej aktywnej grupy kas.
	 */
	private static ProductRef2 findActivePosGroupId(DbConnection3 session, String ex_posName) throws DbException {
		// Walks every active group and keeps the last one seen, so the pick depends on the
		// unordered result of listPosGroupsSql. The cursor is opened without auto-close, so the
		// session stays usable for the insert that follows in writePrinter. No active group gives
		// a DbException.
		ProductRef2 posGroupID = null;
		
		RecordCursor posGroups = listPosGroups(true, session, false);
		
		try {
			while(posGroups.next()) {
				posGroupID = posGroups.getRecord().getRef("PosGroupId");
			}
			posGroups.close();
		} catch (RecordException e) {
			throw new DbException(e.getMessage(), e);
		}

		if (posGroupID == null) {
			throw new DbException("Brak aktywnej grupy kas.");
		}
		
		return posGroupID;
	}
	
	/**
	 * Binds Name, Type 0 and the kept PosId, so every other row with this name and Type 0 is set
	 * inactive. It runs on the caller's session without a transaction of its own.
	 */
	static void deactivateOtherPos(DbConnection3 session, String ex_posName, ProductRef2 ex_posId) throws DbException {
		ArrayList<QueryParam2> lst = new ArrayList<QueryParam2>();
		
		lst.add(DbConnectionFactory.param(1, ex_posName));
		lst.add(DbConnectionFactory.param(2, new Integer(0)));
		try {
			lst.add(DbConnectionFactory.param(3, new Integer(getIdMapper().getIntValue(ex_posId))));
		} catch (RecordException e) {
			e.printStackTrace();
			throw new DbException(e.getLocalizedMessage(), e);
		}
		DbConnectionFactory.execute(session, deactivateOtherPosSql(),
				lst,
				"",
				false);
	}
	
	/**
	 * Looks up an active pos by the new name and, failing that, by the old name. A found row is
	 * updated in place and other same-named rows of Type 0 are deactivated. If nothing is found, a
	 * new row is inserted into an active group. The statements run one by one on the session, with
	 * no transaction.
	 */
	static public void writePrinter(DbConnection3 session,
			String ex_oldPrinterName,
			String ex_printerName,
			int ex_printerType,
			String ex_posGroupName,
			boolean ex_fullOperation,
			boolean ex_autoClose) throws DbException {
		try {
			boolean posDetected = true;
			ProductRef2 posId = null;
			// A DbException here leaves posId null, which makes the old-name lookup below run.
			try {
				posId = readPosIdByName(getIdMapper(), session, ex_printerName, true, false);
			}
			catch(DbException dbException) {
				posDetected = false;
			}
			// jeśli nie znaleziono kasy po nazwie, szukamy po starej nazwie
			if((posId == null) || ((posId.isEmpty()) && ((ex_oldPrinterName != null) && (ex_oldPrinterName.length() > 0)))) {
				posDetected = true;
				try {
					posId = readPosIdByName(getIdMapper(), session, ex_oldPrinterName, true, false);
				}
				catch(DbException dbException) {
					posDetected = false;
				}
			}
			
			if((posDetected) && (posId != null)) {
				ArrayList<QueryParam2> lst = new ArrayList<QueryParam2>();
				// By position in updatePrinterSql these are Name, Number, IsActive and PosId, so
				// ex_printerType is stored in the Number column and the row is always reactivated.
				lst.add(DbConnectionFactory.param(1, ex_printerName));
				lst.add(DbConnectionFactory.param(2, new Integer(ex_printerType)));
				lst.add(DbConnectionFactory.param(3, new Integer(1)));
				try {
					lst.add(DbConnectionFactory.param(4, new Integer(getIdMapper().getIntValue(posId))));
				} catch (RecordException e1) {
					throw new DbException("Blad przy zapisie drukarki do bazy", e1);
				}
				
				try {
					DbConnectionFactory.execute(session, updatePrinterSql(),
							lst,
							"",
							false);
				}
				catch (DbException dbException) {
					throw new DbException("Blad przy zapisie drukarki do bazy", dbException);
				}
				
				// Runs after the update so that the row just written stays the only active Type 0
				// row with this name.
				deactivateOtherPos(session, ex_printerName, posId);

			}
			else {
				ArrayList<QueryParam2> lst = new ArrayList<QueryParam2>();
				
				// Positions in insertPrinterSql: 1 Name, 2 PosGroupId, 3 IsActive=1, 4 Number
				// taken from ex_printerType, 5 Type=0.
				lst.add(DbConnectionFactory.param(1, ex_printerName));
				
				try {
					ProductRef2 posGroupID = findActivePosGroupId(session, ex_posGroupName);
					
					try {
						lst.add(DbConnectionFactory.param(2, new Integer(getIdMapper().getIntValue(posGroupID))));
					} catch (RecordException e) {
						throw new DbException("Blad przy zapisie drukarki do bazy", e);
					}
				} catch (DbException e1) {
					throw new DbException("Blad przy zapisie drukarki do bazy", e1);
				}

				lst.add(DbConnectionFactory.param(3, 1));
				lst.add(DbConnectionFactory.param(4, new Integer(ex_printerType)));
				lst.add(DbConnectionFactory.param(5, new Integer(0)));
				
				try {
					DbConnectionFactory.execute(session, insertPrinterSql(),
							lst,
							"",
							false);
				}
				catch (DbException dbException) {
					throw new DbException("Blad przy zapisie drukarki do bazy", dbException);
				}
			}
		} catch (RecordException e) {
			throw new DbException("Blad przy zapisie drukarki do bazy", e);
		} finally {
			if(ex_autoClose) {
				session.close();
			}
		}
	}
	
	/**
	 * Zapis kasy ze sprawdzeniem unikalności nazwy wśród aktywnych kas.
	 * @throws DuplicateNameException gdy istnieje inna aktywna kasa o tej nazwie
	 */
	static public DataRecord writePosWithNameCheck(DataRecord ex_posObject, DbConnection3 session,
			 String ex_userName, boolean ex_autoClose) throws DuplicateNameException, DbException {
				int newId = 0;
				
				try {
					// Czy nazwa kasy jest unikalna?
					ProductRef2 printerId = ex_posObject.getRef("PrinterId");
					// For a new pos, any active row with the name counts as a clash.
					if (printerId.isEmpty()) {
						int count = countPosByName(ex_posObject.getString("name"), null, null, true, session, false);
						if (count > 0) {
							throw new DuplicateNameException(ex_posObject.getString("name"));
						}
					}

					// For an existing pos, its own PosId is excluded. Example: updating PosId 7 to
					// "A" while PosId 9 is active and named "A" gives a count of 1 and a
					// DuplicateNameException.
					if (!printerId.isEmpty()) {
						Integer posId = new Integer(getIdMapper().getIntValue(printerId));
						int count = countPosByName(ex_posObject.getString("name"), null, posId,
								true, session, false);
						if (count > 0) {
							throw new DuplicateNameException(ex_posObject.getString("name"));
						}
					}
					
					boolean isPremium = true;
					// The transaction opens only after both name checks, so a rejected name leaves
					// nothing to roll back.
					beginTransaction(session);
					
					// The same insert-or-update split as writePos in NORMAL mode, always using the
					// premium SQL variants.
					if(printerId.isEmpty()) {

						//SQL INSERT
						newId = NamedQueryParams
								.execute(session, insertPosSql(
										false, isPremium),
										buildPosParams(ex_posObject, getIdMapper()),
										ex_userName, false);

						ProductRef2 posId = getIdMapper().createIntIdentifier(newId);

						DataMap args = new DataMap();
						args.put("PrinterId", posId);

						ex_posObject = RecordUtils.merge(ex_posObject, args);
					}
					else {
						// UPDATE
						NamedQueryParams.execute(session,
								updatePosSql(isPremium, false, false),
								buildPosParams(ex_posObject, getIdMapper()),
								"", false);
					}
					
					commitTransaction(session);
				}
			
				catch (ConnectionException e) {
					rollbackTransaction(session);
					throw new DbException(e.getMessage(), e);
				}
				catch (DbException e) {
					rollbackTransaction(session);
					throw new DbException(e.getMessage(), e);
				}
				catch (RecordException e) {
					rollbackTransaction(session);
					throw new DbException(e.getMessage(), e);
				}
				finally {
					if(ex_autoClose) {
						session.close();
					}
				}
				
				return ex_posObject;
			}
	
	/**
	 * Zapis kasy z AdapterPrinter. Zwraca dane nowo dodanej kasy albo null.
	 */
	static public DataRecord writeAdapterPos(DataRecord ex_posObject, DbConnection3 ex_session,
								String ex_posGroupName, boolean ex_autoClose) throws DbException {
		// Step one looks for an active row of the same type and ExternalId, and takes the lowest
		// Posid. If its Number differs, the match is dropped. Step two then looks by type and
		// Number: a hit gets its ExternalId relinked and null is returned. Only if both fail, and
		// the record is active, is a row inserted and its data returned. A step-one match with the
		// same number changes nothing and returns null.
		DataRecord rec = null;
		DataMap args = new DataMap();
		
		try {
			Integer foundPosId = null;
			Integer foundPosNumber = null;

			ArrayList<QueryParam2> query = NamedQueryParams.newParams();
			query.add(NamedQueryParams.param("type", ex_posObject.getInteger("type")));
			query.add(NamedQueryParams.param("isactive", 1));
			query.add(NamedQueryParams.param("externalid", ex_posObject.getString("externalid")));
			
			String queryS = "SELECT Posid, Number"
						+ " FROM Pos"
						+ " WHERE Type = :type"
						+ " AND IsActive = :isactive"
						+ " AND ExternalId = :externalid"
						+ " ORDER BY Posid";
			
			// When the record's number is 999, rows of type 1 also match, besides the record's own
			// type.
			if(ex_posObject.getInteger("number").intValue() == 999) {
				query.add(NamedQueryParams.param("type2", 1));
				
				queryS = "SELECT Posid, Number"
						+ " FROM Pos"
						+ " WHERE (Type = :type OR Type = :type2)"
						+ " AND IsActive = :isactive"
						+ " AND ExternalId = :externalid"
						+ " ORDER BY Posid";
				
			}
			
			QueryOptions qo = NamedQueryParams.columnMapping("Posid", "Posid");
			
			RecordCursor rc = NamedQueryParams.query(ex_session,
					queryS,
					query,
					null,
					false);
			// The loop stops once foundPosId is set, so only the first row (the lowest Posid) is
			// used.
			while (rc.next() && foundPosId == null) {
				DataRecord dr = rc.getRecord();
				foundPosId = RecordUtils.toInt(dr.getValue("posid"));
				foundPosNumber = dr.getInteger("number");
			}
			rc.close();
			
			//Sprawdzanie czy numery z bazy i z rekordu są takie same
			if (foundPosId != null && ex_posObject.getInteger("number").compareTo(foundPosNumber) != 0) {
				foundPosId = null;
			}
			
			if(foundPosId == null) {
				queryS = "SELECT Posid"
						+ " FROM Pos"
						+ " WHERE Type = :type"
						+ " AND IsActive = :isactive"
						+ " AND Number = :number"
						+ " ORDER BY Posid";
				
				query = NamedQueryParams.newParams();
				query.add(NamedQueryParams.param("type", ex_posObject.getInteger("type")));
				query.add(NamedQueryParams.param("isactive", 1));
				query.add(NamedQueryParams.param("number", ex_posObject.getInteger("number")));
				
				if(ex_posObject.getInteger("number").intValue() == 999) {
					query.add(NamedQueryParams.param("type2", 1));
					
					queryS = "SELECT Posid"
							+ " FROM Pos"
							+ " WHERE (Type = :type OR Type = :type2)"
							+ " AND IsActive = :isactive"
							+ " AND Number = :number"
							+ " ORDER BY Posid";					
				}
				rc = NamedQueryParams.query(ex_session,
						queryS,
						query,
						qo,
						false);
				while (rc.next() && foundPosId == null) {
					DataRecord dr = rc.getRecord();
					foundPosId = dr.getInteger("posid");
				}
				
				rc.close();
				
				// The row found by number is taken over by the incoming ExternalId, and no new row
				// is created.
				if(foundPosId != null) {
					queryS = "UPDATE Pos SET ExternalId = :externalId"
							+ " WHERE PosId = :posid";
					
					ArrayList<QueryParam2> params = NamedQueryParams.newParams();
					params.add(NamedQueryParams.param("posid", foundPosId));
					params.add(NamedQueryParams.param("ExternalId",
							ex_posObject.getString("externalId")));
					
					NamedQueryParams.execute(ex_session, queryS, params, "", false);
					
					return null;
				}
			}
			
			// Reached only when step two also failed, so query still holds step two's parameters
			// (type, isactive, number and possibly type2); the insert's named values are appended
			// to that list.
			if(foundPosId == null) {
				if(ex_posObject.getBoolean("IsActive")) {
					
					RecordCursor posGroups = listPosGroups(true, ex_session, false);
					
					ProductRef2 posGroupId = null;
					Integer posGroupID = null;
					
					// Takes the first active group the cursor yields, whereas findActivePosGroupId
					// keeps the last.
					while (posGroups.next() && posGroupID == null) {
						posGroupId = posGroups.getRecord().getRef("PosGroupId");
						posGroupID = getIdMapper().getIntValue(posGroupId);
					}
					
					posGroups.close();
					
					query.add(NamedQueryParams.param("PosGroupId", posGroupID));
					query.add(NamedQueryParams.param("Type", ex_posObject.getInteger("Type")));
					query.add(NamedQueryParams.param("Name", ex_posObject.getString("Name")));
					query.add(NamedQueryParams.param("IsActive", ex_posObject.getBoolean("IsActive") ? 1 : 0));
					query.add(NamedQueryParams.param("Number", ex_posObject.getInteger("Number")));
					query.add(NamedQueryParams.param("ExternalId", ex_posObject.getString("externalId")));
					
					int newId = NamedQueryParams.execute(ex_session,
									insertPosSql(false, true),
									query,
									ex_posGroupName, false);
					
					// The returned record mirrors the inserted row, with IsDeleted as the inverse
					// of IsActive and the new key as PrinterId.
					args.put("PrinterId", getIdMapper().createIntIdentifier(newId));
					args.put("PosGroupId", posGroupId);
					args.put("PosPremiumType", ex_posObject.getInteger("type"));
					args.put("Name", ex_posObject.getString("Name"));
					args.put("ExternalId", ex_posObject.getString("ExternalId"));
					args.put("Number", ex_posObject.getInteger("Number"));
					args.put("IsDeleted", !ex_posObject.getBoolean("IsActive"));

					return args;
				}
			}

		} catch(DbException e) {
			throw new DbException(e.getMessage(), e);
		}
		catch(RecordException e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if(ex_autoClose) {
				ex_session.close();
			}
		}
		
		// Still null here when a step-one match was kept, or when an inactive record matched
		// nothing.
		return rec;
	}
	
	/**
	 * ex_autoClose is not passed to the query; the finally block closes the session when it is
	 * set, and that runs before the cursor is returned. Callers that iterate the cursor, such as
	 * findActivePosGroupId and writeAdapterPos, pass false.
	 */
	static public RecordCursor listPosGroups(boolean ex_activePosGroups, DbConnection3 session, boolean ex_autoClose) throws DbException {
		try {
			return DbConnectionFactory.query(session, listPosGroupsSql(ex_activePosGroups),
					DbConnectionFactory.newParams(),
					new ReceiptItemMapper4(getIdMapper()),
					false);
		}
		catch(DbException e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if(ex_autoClose) {
				session.close();
			}
		}
	}
	
	/**
	 * Both filters are off, so every pos is returned with its group, including inactive ones.
	 */
	static public RecordCursor listPosJoinGroup(DbConnection3 session, boolean ex_autoClose) throws DbException {
		try {
			return DbConnectionFactory.query(session, listPosJoinGroupSql(false, false),
					DbConnectionFactory.newParams(),
					new ReceiptItemMapper5(getIdMapper()),
					ex_autoClose);
		}
		catch(DbException e) {
			throw new DbException(e.getMessage(), e);
		}
	}

	// **************** WAGI ***************

	static public DataRecord readScaleWithParams(ProductRef2 id, DbConnection3 session, IdentifierFactory idmapper, boolean autoClose) throws DbException {
		DataRecord pos = null;
		try {
			pos = PosDbOperator.readPos(session, id, idmapper, false);

			DataMap map = new DataMap();

			map.put("Id", pos.getRef("PrinterId"));
			map.put("Number", pos.getInteger("Number"));
			map.put("ScaleType", pos.getString("Name"));

			RecordCursor cursor = PosDbOperator.listConfigParams(id, idmapper, session, false);
			DataList list = new DataList(ValueType.STRUCT);
			while(cursor.next()) {
				DataRecord rec = cursor.getRecord();

				DataMap params = new DataMap();
				params.put("ParamName", rec.getString("ParamName"));
				params.put("ParamValue", rec.getString("ParamValue"));
				list.add(params);
			}
			cursor.close();

			map.put("Params", list);
			return map;
		}
		finally {
			if(autoClose) {
				session.close();
			}
		}
	}

	/**
	 * Each result holds the scale's integer Id and the ParamValue of its ClassName parameter,
	 * matched without regard to case; if several such rows exist, the last one read wins.
	 */
	static public RecordList listScales(DbConnection3 session, int premiumType, IdentifierFactory idmapper) throws DbException {
		DataList list = new DataList(ValueType.STRUCT);
		RecordCursor cursor = PosDbOperator.listPosByType(session, premiumType, true);
		while(cursor.next()) {
			DataRecord rec = cursor.getRecord();

			DataMap map = new DataMap();
			map.put("Id", idmapper.getIntValue(rec.getRef("Id")));
			
			RecordCursor cursor1 = PosDbOperator.listConfigParams(rec.getRef("Id"), idmapper, session, false);
			while(cursor1.next()) {
				DataRecord cpar = cursor1.getRecord();
				if(cpar.getString("ParamName").compareToIgnoreCase("ClassName") == 0) {
					map.put("ClassName", cpar.getString("ParamValue"));
				}
			}
			
			list.add(map);
			cursor1.close();
		}
		cursor.close();

		return list;
	}
	
	/**
	 * If the record has a non-empty Id, the pos Name (from ScaleType) and Number are updated and
	 * each Params entry is written into the LabelScale group of the scale's PosGroup. Otherwise a
	 * new PosGroup named after the number is created (number 12 gives group "12"), then a pos row
	 * in it, and the params are stored under that new group. Settings are keyed by group, so each
	 * new scale has its own. Everything runs in one transaction.
	 */
	static public DataRecord writeScale(DataRecord ex_posObject, int ex_premiumType,
							DbConnection3 session, String ex_userName, IdentifierFactory idmapper, boolean ex_autoClose) throws DbException, ConnectionException, RecordException {
		
		try {
			beginTransaction(session);

			if ((ex_posObject.hasField("Id")) && (ex_posObject.getRef("Id") != null) && 
					(!ex_posObject.getRef("Id").isEmpty())) {
				//UPDATE
				ArrayList<QueryParam2> lst = new ArrayList<QueryParam2>();
				lst.add(NamedQueryParams.param("Name", ex_posObject.getString("ScaleType")));
				lst.add(NamedQueryParams.param("Number", ex_posObject.getInteger("Number")));
				lst.add(NamedQueryParams.param("PosId", idmapper.getIntValue(ex_posObject.getRef("Id"))));
				NamedQueryParams.execute(session, 
						"UPDATE Pos SET Name=:Name , Number=:Number, LastUpdate= getDate() WHERE PosId=:PosId",
						lst, 
						"", 
						false);	
				
				// The group id and deleted flag are read after the update, on the same session and
				// without auto-close, so they reflect the row inside this transaction.
				ProductRef2 posGroupId = PosDbOperator.readPosGroupId(session, ex_posObject.getRef("Id"), false);
				boolean isDeleted = PosDbOperator.isPosDeleted(session, ex_posObject.getRef("Id"), false);
				int pgid = idmapper.getIntValue(posGroupId);
				
				RecordList version = ex_posObject.getList("Params");
				for (int i = 0; i < version.size(); ++i) {
					DataRecord pRec = (DataRecord) version.get(i);
					PosDbOperator.writeConfigParam(session, pgid, "LabelScale", pRec.getString("ParamName"), pRec.getString("ParamValue"), false);
				}
				
				commitTransaction(session);

				DataMap map = new DataMap();
				map.put("Id", ex_posObject.getRef("Id"));
				map.put("IsDeleted", Boolean.valueOf(isDeleted));
				return map;
			}

			//INSERT
			ArrayList<QueryParam2> lst = new ArrayList<QueryParam2>();
			lst.add(NamedQueryParams.param("Name", "" +ex_posObject.getInteger("number")));
			lst.add(NamedQueryParams.param("IsActive", 1));

			// The value returned by execute is taken as the new group's id, and it keys both the
			// pos row and its config parameters.
			int posGroupId = NamedQueryParams.execute(session,
					insertPosGroupSql(),
					lst,
					ex_userName, false);

			lst = new ArrayList<QueryParam2>();
			lst.add(NamedQueryParams.param("PosGroupId", posGroupId));
			lst.add(NamedQueryParams.param("Type", ex_premiumType));
			lst.add(NamedQueryParams.param("Name", ex_posObject.getString("ScaleType")));
			lst.add(NamedQueryParams.param("IsActive", 1));
			lst.add(NamedQueryParams.param("Number", ex_posObject.getInteger("Number")));
			lst.add(NamedQueryParams.param("ExternalId", ""));

			int newId = NamedQueryParams.execute(session,
					insertPosSql(false, true),
					lst,
					ex_userName, false);

			RecordList version = ex_posObject.getList("Params");
			for (int i = 0; i < version.size(); ++i) {
				DataRecord pRec = (DataRecord) version.get(i);
				PosDbOperator.writeConfigParam(session, posGroupId, "LabelScale", pRec.getString("ParamName"), pRec.getString("ParamValue"), false);
			}
			
			DataMap map = new DataMap();
			map.put("Id", idmapper.createIntIdentifier(newId));
			map.put("IsDeleted", Boolean.valueOf(false));
			commitTransaction(session);
			return map;
		}
		catch (IndexOutOfBoundsException e) {
			rollbackTransaction(session);
			throw e;
		}
		catch (RecordException e) {
			rollbackTransaction(session);
			throw e;
		}
		catch (DbException e) {
			rollbackTransaction(session);
			throw e;
		}
		catch (ConnectionException e) {
			throw e;
		}
		finally {
			if(ex_autoClose) {
				session.close();
			}
		}
	}

	/**
	 * Removes every row (all chunks) of each listed ParamName from the LabelScale group of the
	 * scale's PosGroup. The ParamValue of each entry is not read.
	 */
	static public void deleteScaleParams(DataRecord ex_posObject, DbConnection3 session, IdentifierFactory idmapper, boolean ex_autoClose) throws DbException, ConnectionException, RecordException {
		try {			
			beginTransaction(session);
			
			ProductRef2 posId = ex_posObject.getRef("Id");
			ProductRef2 posGroupRef = readPosGroupId(session, posId, false);
			int posGroupId = idmapper.getIntValue(posGroupRef);
			
			RecordList version = ex_posObject.getList("Params");
			for (int i = 0; i < version.size(); ++i) {
				deleteConfigParam(session, posGroupId, "LabelScale", ((DataRecord) version.get(i)).getString("ParamName"), false);
			}
			
			commitTransaction(session);
		}
		catch (IndexOutOfBoundsException e) {
			rollbackTransaction(session);
			throw e;
		}
		catch (RecordException e) {
			rollbackTransaction(session);
			throw e;
		}
		catch (DbException e) {
			rollbackTransaction(session);
			throw e;
		}
		catch (ConnectionException e) {
			throw e;
		}
		finally {
			if(ex_autoClose) {
				session.close();
			}
		}
	}	
	
	/**
	 * Follows the same insert-or-update split as writePos: an empty PosGroupId inserts and merges
	 * the generated id back into the returned record.
	 */
	static public DataRecord writePosGroup(DataRecord ex_posGroupObject, DbConnection3 session,
			 String ex_userName, boolean ex_autoClose) throws DbException {
				
				try {
					
					beginTransaction(session);
					
					ProductRef2 posId = ex_posGroupObject.getRef("PosGroupId");
					if(posId.isEmpty()) {
						//SQL INSERT
						int newId = NamedQueryParams
								.execute(session,
										insertPosGroupSql(),
										buildPosGroupParams(ex_posGroupObject, getIdMapper()),
										ex_userName, false);

						posId = getIdMapper().createIntIdentifier(newId);

						DataMap args = new DataMap();
						args.put("PosGroupId", posId);

						ex_posGroupObject = RecordUtils.merge(ex_posGroupObject,
								args);
					}
					else {
						NamedQueryParams.execute(session,
								updatePosGroupSql(),
								buildPosGroupParams(ex_posGroupObject, getIdMapper()),
								"", false);
					}
					commitTransaction(session);
				}
			
				catch (ConnectionException e) {
					rollbackTransaction(session);
					throw new DbException(e.getMessage(), e);
				}
				catch (DbException e) {
					rollbackTransaction(session);
					throw new DbException(e.getMessage(), e);
				}
				catch (RecordException e) {
					rollbackTransaction(session);
					throw new DbException(e.getMessage(), e);
				}
				finally {
					if(ex_autoClose) {
						session.close();
					}
				}
				
				return ex_posGroupObject;
			}

	/**
	 * Soft delete: the group is set inactive, and its pos rows are not touched.
	 */
	static public void deletePosGroup(DbConnection3 ex_session, ProductRef2 ex_posGroupId, boolean ex_autoClose) throws DbException {
		try {
			DbConnectionFactory.execute(ex_session, deletePosGroupSql(),
					DbConnectionFactory.idParams(ex_posGroupId, getIdMapper()),
					"",
					false);
		} catch (DbException e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if(ex_autoClose) {
				ex_session.close();
			}
		}
	}

	/////////////////////////////// PosConfigParam ///////////////////////////////

	private static ArrayList<QueryParam2> buildConfigParams(int ex_posId, String ex_paramGroup, String ex_paramName) {
		// ex_posId is bound to the PosGroupId slot of the config SQL; callers pass a group id.
		ArrayList<QueryParam2> lst = DbConnectionFactory.newParams();

		lst.add(DbConnectionFactory.param(1, ex_posId));
		lst.add(DbConnectionFactory.param(2, ex_paramGroup));
		lst.add(DbConnectionFactory.param(3, ex_paramName));

		return lst;
	}

	/**
	 * ex_ordinal is the chunk index that keeps split values in order when they are read back.
	 */
	private static ArrayList<QueryParam2> buildConfigParamRow(int ex_posId, String ex_paramGroup, String ex_paramName, String ex_paramValue, int ex_ordinal) {
		ArrayList<QueryParam2> lst = DbConnectionFactory.newParams();

		lst.add(DbConnectionFactory.param(1, ex_posId));
		lst.add(DbConnectionFactory.param(2, ex_paramGroup));
		lst.add(DbConnectionFactory.param(3, ex_paramName));
		lst.add(DbConnectionFactory.param(4, ex_paramValue));
		lst.add(DbConnectionFactory.param(5, ex_ordinal));

		return lst;
	}

	/**
	 * Zapisuje parametr konfiguracyjny, dzieląc wartość na wiersze po 255 znaków.
	 */
	static public void writeConfigParam(DbConnection3 session, int posId, String paramGroup,
			String paramName, String paramValue, boolean autoClose) throws DbException {
		// Deletes the parameter, then inserts it again one chunk per row, without opening a
		// transaction; writeScale and writeScaleParams wrap it in theirs. Example: a 600-character
		// value gives rows of 255, 255 and 90 characters with Ordinal 0, 1 and 2. A value of only
		// whitespace is stored as one empty row, and a null value throws NullPointerException at
		// trim.
		try {
			DbConnectionFactory.execute(session, deleteConfigParamSql(),
					buildConfigParams(posId, paramGroup, paramName),
					"", false);

			String[] values = null;
			if(paramValue.trim().length() == 0) {
				values = new String[] { "" };
			}
			else {
				values = splitText(paramValue, 255);
			}

			for(int i = 0; i < values.length; ++i) {
				DbConnectionFactory.execute(session, insertConfigParamSql(),
						buildConfigParamRow(posId, paramGroup, paramName, values[i], i),
						"", false);
			}
		}
		finally {
			if(autoClose) {
				session.close();
			}
		}
	}

	static void deleteConfigParam(DbConnection3 session, int posId, String paramGroup, String paramName, boolean autoClose) throws DbException {
		try {
			DbConnectionFactory.execute(session, deleteConfigParamSql(),
					buildConfigParams(posId, paramGroup, paramName),
					"", false);
		}
		finally {
			if(autoClose) {
				session.close();
			}
		}
	}

	/**
	 * Dzieli tekst na części o długości co najwyżej maxLength.
	 */
	static private String[] splitText(String text, int maxLength) {
		// Computes the number of rows by dividing the length by maxLength and rounding up.
		// Example: 600/255 gives quotient 2 and remainder 90, so 3 rows; 510 gives exactly 2. An
		// empty text gives an empty array.
		Amount numRows[] = AmountFactory.of(text.length()).divideAndRemainder(AmountFactory.of(maxLength));
		int rows = numRows[0].intValue();
		if(numRows[1].intValue() != 0) {
			++rows;
		}
		
		String[] values = new String[rows];
		for(int i = 0; i < rows; ++i) {
			int begin = i*maxLength;
			// Clamps the end so that the last chunk takes only the remaining characters.
			int end = begin+maxLength;
			if(end > text.length()) {
				end = text.length();
			}
			if(begin > text.length()) {
				begin = text.length();
			}
			
			values[i] = text.substring(begin, end);
		}

		return values;
	}

	/**
	 * The subquery turns a Pos id into its PosGroupId, so callers pass the pos and not the group.
	 * Ordering by ParamName and then Ordinal returns the chunks of each value together and in
	 * order.
	 */
	static RecordCursor listConfigParams(ProductRef2 posId, IdentifierFactory idmapper, DbConnection3 session, boolean autoClose) throws DbException {
		try {
			String sql = "SELECT * FROM PosConfigParam WHERE PosGroupId = (SELECT PosGroupId FROM Pos WHERE PosId = :posid)";
			String orderBy = " ORDER BY ParamName,Ordinal";

			ArrayList<QueryParam2> args = NamedQueryParams.newParams();
			sql = sql + orderBy;
			args.add(NamedQueryParams.param("posid",
					idmapper.getIntValue(posId)));
			
			return NamedQueryParams
					.query(session,
							sql,
							args,
							new ReceiptItemMapper6(idmapper),
							false);
		}
		finally {
			if(autoClose) {
				session.close();
			}
		}
	}

	/**
	 * Returns the ParamValue of the first row the cursor yields, or "" when there is none. posId
	 * is matched against PosGroupId, and the select has no ORDER BY.
	 */
	static public String readConfigParam(DbConnection3 session, int posId, String paramGroup,
							String paramName, IdentifierFactory idmapper, boolean autoClose) throws DbException {
		try {
			String paramValue = "";

			RecordCursor paramRec = DbConnectionFactory.query(session, selectConfigParamSql(), buildConfigParams(posId, paramGroup, paramName),
					new ReceiptItemMapper6(idmapper), autoClose);
			if(paramRec.next()) {
				DataRecord rec = paramRec.getRecord();
				paramValue = rec.getString("ParamValue");
			}
			paramRec.close();
			
			return paramValue;
		}
		finally {
			if(autoClose) {
				session.close();
			}
		}
	}

	/**
	 * The lot batches of a document line: one per lot of the line's product in the store, each naming the
	 * receipt that took the lot in (its number as the batch name), the lot and the product.
	 */
	static public ArrayList<unnamed.ReceiptLotBatch> readLotBatches(unnamed.ReceiptEntry entry, boolean activeOnly,
			DbConnection3 session, ProductRef2 storeId, String series) throws DbException {
		IdentifierFactory ids = unnamed.IdentifierFactories.create();
		ProductRef2 productId = entry.getLine().getProductId();
		// A null or null-valued store reference passes null, which LotStore.findByProduct is given
		// as the store argument.
		Integer store = storeId == null || storeId.isNull() ? null : Integer.valueOf(ids.getIntValue(storeId));
		ArrayList<unnamed.ReceiptLotBatch> batches = new ArrayList<unnamed.ReceiptLotBatch>();
		for (LotStore lot : LotStore.findByProduct(session, ids.getIntValue(productId), store, activeOnly, false)) {
			// Each batch is identified by the pair (PosId, ReceiptId) of its lot and is named
			// after the lot's document number.
			unnamed.ReceiptLotBatch batch = new unnamed.ReceiptLotBatch(
					ids.createIntArrayIdentifier(lot.getPosId().intValue(), lot.getReceiptId().intValue()), lot.getDocNr());
			batch.setLot(lot, productId);
			batches.add(batch);
		}
		return batches;
	}

	// The names PosPremiumController calls these members by.
	static public DataRecord findPos(IdentifierFactory ex_idMapper, DbConnection3 session, String ex_name, boolean ex_activePos) throws DbException {
		return readPosByName(ex_idMapper, session, ex_name, ex_activePos);
	}

	static public RecordCursor loadShifts(boolean ex_activePosGroups, DbConnection3 session, boolean ex_autoClose) throws DbException {
		return listPosGroups(ex_activePosGroups, session, ex_autoClose);
	}

	static public void registerPos(DbConnection3 session, String ex_oldName, String ex_name, int ex_number, String ex_posGroupName,
			boolean ex_fullOperation, boolean ex_autoClose) throws DbException {
		// ex_number goes into writePrinter's ex_printerType slot, which writePrinter binds to the
		// Number column.
		writePrinter(session, ex_oldName, ex_name, ex_number, ex_posGroupName, ex_fullOperation, ex_autoClose);
	}

	/**
	 * Writes each Params entry (ParamName, ParamValue) into the "LabelScale" group of the scale's
	 * PosGroup, in one transaction.
	 */
	static public void writeScaleParams(DataRecord ex_posObject, DbConnection3 session, IdentifierFactory idmapper, boolean ex_autoClose) throws DbException, ConnectionException, RecordException {
		try {
			// Unlike writeScale, this does not touch the pos row. A ConnectionException from the
			// session passes through without a rollback, since only RecordException and
			// DbException are caught.
			beginTransaction(session);
			int posGroupId = idmapper.getIntValue(readPosGroupId(session, ex_posObject.getRef("Id"), false));
			RecordList version = ex_posObject.getList("Params");
			for (int i = 0; i < version.size(); ++i) {
				DataRecord pRec = (DataRecord) version.get(i);
				writeConfigParam(session, posGroupId, "LabelScale", pRec.getString("ParamName"), pRec.getString("ParamValue"), false);
			}
			commitTransaction(session);
		}
		catch (RecordException | DbException e) {
			rollbackTransaction(session);
			throw e;
		}
		finally {
			if(ex_autoClose) {
				session.close();
			}
		}
	}

	/**
	 * A soft delete through deletePos: the row stays and is marked inactive.
	 */
	static public void deactivatePos(DbConnection3 ex_session, ProductRef2 ex_printerId, boolean ex_autoClose) throws DbException {
		deletePos(ex_session, ex_printerId, ex_autoClose);
	}
}
