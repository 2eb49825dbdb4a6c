/*
 * Moves customer data between DataRecord maps and a SQL database: customers with their cards,
 * accounts and account links, descriptions, license plates, bank accounts, person-type links and
 * consents. Write methods open a transaction with beginTransaction, run their steps on one
 * connection, then call commitQuietly, calling rollbackQuietly on failure. Read methods assemble
 * SQL in private builders and run it through DbConnectionFactory (positional ?) or
 * NamedQueryParams (:name); the full and delta cursors attach CustomerId-ordered detail queries to
 * a CustomerDataSet master. The static idMapper must be set through setIdMapper before the card
 * parameter builders, fillCustomerFields, addExternalId or exchangeCustomer's card deletion run.
 */
package pl.com.galnolix.pos72db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import unnamed.Logger;
import unnamed.VatPriceMode;
import unnamed.ReceiptException2;
import unnamed.DbException;
import unnamed.DbType;
import unnamed.DbConnection3;
import unnamed.QueryParam2;
import unnamed.QueryParam2;
import unnamed.DbCommitException;
import unnamed.DbTransactionException;
import unnamed.DbConnectionFactory;
import unnamed.NamedQueryParams;
import unnamed.Paths;
import unnamed.PersonType;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.RecordValues;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.DateException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;

public class CustomerDataExchange {
	/**
	 * Shared IdentifierFactory read through getIdMapper, by fillCustomerFields when it resolves
	 * CountryId and by the card deletion in exchangeCustomer. It stays null until setIdMapper
	 * runs, and those paths then fail with NullPointerException when they dereference it.
	 */
	private static IdentifierFactory idMapper=null;
	
	/**
	 * Package-level accessor used by buildCardUpdateParams, buildCardInsertParams and
	 * addExternalId, which receive no mapper argument of their own.
	 */
	static IdentifierFactory getIdMapper() {
		return idMapper;
	}
	
	/**
	 * Replaces the mapper for every user of the static field. Methods that take an
	 * IdentifierFactory parameter use their argument and are not affected.
	 */
	public static void setIdMapper(IdentifierFactory idMapper) {
		CustomerDataExchange.idMapper = idMapper;
	}
	/**
	 * Builds the customer SELECT without a WHERE clause; callers append their own filter or key
	 * condition. Customer columns are joined with card columns and the DiscountLevel level number,
	 * and loadDiscountRate decides whether the DiscountRate column is selected too. A customer
	 * with several matching cards or accounts yields several rows.
	 */
	private static String buildCustomerSelect( boolean loadDiscountRate, boolean synchronizeAccounts) {
		String sql = "SELECT Customer.*,CustomerCard.IsActive  as CardIsActive,CustomerCard.CustomerCardId,CustomerCard.CardCode, CustomerCard.CardType, CustomerCard.ValidFrom as ValidFrom,CustomerCard.ValidUntil as ValidUntil, CustomerCard.IsSuspended as IsSuspended,  DiscountLevel.LevelNumber as LevelNumber";
		
		if(!loadDiscountRate) {
			sql+=", DiscountLevel.DiscountRate as DiscountRate ";
		}				
		
		// Account mode reaches cards through CustomerAccount, so a card belongs to the customer by
		// way of its account. Card and account columns get aliases such as CardIsActive and
		// AccountExternalId because Customer.* already carries IsActive, ExternalId and LastUpdate
		// columns under the same names.
		if ( synchronizeAccounts ) { 
			sql+=",CustomerCard.AccountId as CustomerCardAccountId, CustomerCard.Invalidated,CustomerCard.ExternalId as CustomerCardExternalId,CustomerCard.Owner,CustomerCard.Desc1,CustomerCard.Desc2 ";
			sql+=",CustomerAccount.AccountId as AccountId, CustomerAccount.Type as AccountType, CustomerAccount.IsActive as AccountIsActive,CustomerAccount.Name as AccountName, CustomerAccount.InitialBalance as AccountInitialBalance, CustomerAccount.Balance as AccountBalance, CustomerAccount.LastUpdate as AccountLastUpdate, CustomerAccount.LastUpdateBalance as AccountLastUpdateBalance, CustomerAccount.ExternalId as AccountExternalId  FROM Customer ";				
			sql += " LEFT JOIN CustomerAccount ON(Customer.CustomerId=CustomerAccount.CustomerId) ";			
			sql += " LEFT JOIN CustomerCard ON(CustomerCard.AccountId=CustomerAccount.AccountId) ";			
			sql += " LEFT JOIN DiscountLevel on Customer.LevelNumber = DiscountLevel.LevelNumber ";
						
		} else {
			// The IsActive = 1 filter sits inside the derived table rather than in a WHERE clause.
			// A customer without an active card therefore still comes back, with null card
			// columns, instead of being dropped by the LEFT JOIN.
			sql +=" FROM Customer" +
				  " left join (SELECT * from CustomerCard WHERE isActive = 1) CustomerCard on Customer.CustomerId = CustomerCard.CustomerId" +
				  " left join DiscountLevel on Customer.LevelNumber = DiscountLevel.LevelNumber " ;
		}

		return sql;
	}

	/**
	 * Master query of openAllCustomersCursor. Its CustomerId order matches the ORDER BY of the
	 * detail queries attached there, and the data set is given CustomerId as its key field.
	 */
	private static String selectActiveCustomers(){
		return "select * from Customer where IsActive = 1 order by CustomerId";
	}

	/**
	 * Master query of the delta cursor. In account mode a customer counts as changed when its own
	 * LastUpdate, or the LastUpdate or LastUpdateBalance of one of its accounts, is later than the
	 * cut-off. DISTINCT folds the extra rows the LEFT JOIN produces for customers with several
	 * accounts. openCustomerDeltaCursor binds all three placeholders to the same date.
	 */
	private static String buildCustomerUpdatedSelect(boolean synchronizeAccounts){
		String sql = "";
		if (synchronizeAccounts) {
			
			StringBuilder query = new StringBuilder();
			query.append(" SELECT DISTINCT Customer.* from Customer ");
			query.append(" LEFT JOIN CustomerAccount on CustomerAccount.CustomerId = Customer.CustomerId ");
			query.append(" WHERE Customer.LastUpdate > :dLastUpdate ");
			query.append(" OR CustomerAccount.LastUpdate > :dLastUpdate2 ");
			query.append(" OR CustomerAccount.LastUpdateBalance > :dLastUpdate3 ");
			query.append(" order by Customer.CustomerId ");
			sql = query.toString();
		} else {
			sql = "select Customer.* from Customer where LastUpdate > :dLastUpdate order by CustomerId";
		}
		
		return sql;
	}

	/**
	 * Active cards for the full cursor, ordered by CustomerId like the master query. In account
	 * mode the card's customer must also own an active account.
	 */
	private static String buildActiveCardSelect(boolean synchronizeAccounts){
		StringBuilder query = new StringBuilder("SELECT * FROM CustomerCard WHERE IsActive = 1 ");
		
		if (synchronizeAccounts) {
			query.append(" AND CustomerId in ");
			query.append(" (select Customer.CustomerId FROM Customer LEFT JOIN CustomerAccount ON CustomerAccount.CustomerId = Customer.CustomerId ");
			query.append(" WHERE ");
			
			query.append(" CustomerAccount.isActive=1 ) ");		
		}
		query.append(" ORDER by CustomerId");
		return query.toString();
	}

	/**
	 * Card details for the delta cursor; next adds an IsActive = 1 filter, and
	 * openCustomerDeltaCursor passes readPrepaymentCards as next. In account mode the customer or
	 * one of its accounts must have changed and the customer must own an active account. Otherwise
	 * only the customer's LastUpdate is tested. Ordered by CustomerId to pair with the master
	 * rows.
	 */
	private static String buildCustomerCardSelect(boolean synchronizeAccounts, boolean next){
		StringBuilder query = new StringBuilder("SELECT * from CustomerCard WHERE ");
		if(next){
			query.append("  IsActive = 1 AND  ");
		}
		query.append( " CustomerId in ");
		if (synchronizeAccounts) {
			
			query.append(" (select Customer.CustomerId FROM Customer LEFT JOIN CustomerAccount ON CustomerAccount.CustomerId = Customer.CustomerId ");
			query.append(" WHERE ");
			
			query.append(" (Customer.LastUpdate > :dLastUpdate ");
			query.append(" OR CustomerAccount.LastUpdate > :dLastUpdate2 ");
			query.append(" OR CustomerAccount.LastUpdateBalance > :dLastUpdate3 ) ");
			query.append(" AND CustomerAccount.isActive=1 ) ");
		}else {
			query.append("(SELECT CustomerId from Customer WHERE LastUpdate > :dLastUpdate) ");
		}
		
		query.append(" ORDER BY CustomerId");
		return query.toString();
	}

	/**
	 * next limits descriptions to customers changed after dLastUpdate. Sorting by DescType and
	 * then Ordinal inside each customer keeps the parts of a multi-part description in sequence.
	 */
	private static String buildCustomerDescriptionSelect(boolean next){
		String sql = "select * from CustomerDescription";
		if(next){
			sql+=" where CustomerId in (select CustomerId from Customer where LastUpdate > :dLastUpdate)";
		}
			sql+= " order by CustomerId, DescType, Ordinal";
		return sql;
	}

	/**
	 * With next, an account is returned when its customer changed or when the account's own
	 * LastUpdate or LastUpdateBalance passed the cut-off. A balance change alone is therefore
	 * enough to resend the account.
	 */
	private static String  buildCustomerAccountSelect(boolean next){
		StringBuilder sql = new StringBuilder("select * FROM CustomerAccount ");
		if(next){
			sql.append("  WHERE CustomerId IN  "); 
			sql.append(" (SELECT Customer.CustomerId FROM Customer WHERE (Customer.LastUpdate > :dLastUpdate)) ");
			sql.append("  OR CustomerAccount.LastUpdate > :dLastUpdate2  ");
			sql.append("  OR CustomerAccount.LastUpdateBalance > :dLastUpdate3   ");
		}
		sql.append(" ORDER BY CustomerAccount.CustomerId");
		return sql.toString();
	}

	/**
	 * Person-type links follow only the customer's LastUpdate; this query checks no change date on
	 * the link table itself.
	 */
	private static String  buildCustomerPersonTypeSelect(boolean next){
		StringBuilder sql = new StringBuilder("select * FROM CustomerPersonType ");
		if(next){
			sql.append("  WHERE CustomerId IN  "); 
			sql.append(" (SELECT Customer.CustomerId FROM Customer WHERE (Customer.LastUpdate > :dLastUpdate)) ");
		}
		sql.append(" ORDER BY CustomerPersonType.CustomerId");
		return sql.toString();
	}

	/**
	 * A consent row is returned when its customer changed or its own LastUpdate passed the
	 * cut-off, so a consent change travels without touching the customer row.
	 */
	private static String buildConsentStatusSelect(boolean next) {
		StringBuilder sql = new StringBuilder("select * FROM ConsentStatus ");
		if(next){
			sql.append("  WHERE CustomerId IN  "); 
			sql.append(" (SELECT Customer.CustomerId FROM Customer WHERE (Customer.LastUpdate > :dLastUpdate)) ");
			sql.append("  OR ConsentStatus.LastUpdate > :dLastUpdate2  ");
		}
		sql.append(" ORDER BY ConsentStatus.CustomerId");
		return sql.toString();
	}


	/**
	 * Returns LinkType 0 links where a customer's account is on the new side, reported under that
	 * new account's customer. The inner JOIN on AccountOld drops links whose old account row is
	 * gone. With next, the change test uses the new account's dates. writeCustomerSync compares
	 * these rows with AccountLink.readMotherLinks.
	 */
	private static String buildAccountMotherSelect(boolean next){
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT AccountNew.CustomerId as CustomerId, AccountNew.AccountId as AccountId, AccountToAccount.NewAccountId, ");
		sql.append(" AccountToAccount.OldAccountId ");
		sql.append(" FROM CustomerAccount AccountNew ");
		sql.append(" JOIN AccountToAccount on(AccountToAccount.NewAccountId=AccountNew.AccountId)");
		sql.append(" JOIN CustomerAccount AccountOld on(AccountToAccount.OldAccountId=AccountOld.AccountId)");
		sql.append(" WHERE AccountToAccount.LinkType=0 ");
		if(next){
			sql.append("  AND (AccountNew.CustomerId IN  "); 
			sql.append(" (SELECT Customer.CustomerId FROM Customer WHERE (Customer.LastUpdate > :dLastUpdate)) ");
			sql.append("  OR AccountNew.LastUpdate > :dLastUpdate2  ");
			sql.append("  OR AccountNew.LastUpdateBalance > :dLastUpdate3  )");
		}
		sql.append(" ORDER BY CustomerId ");
		return sql.toString();
	}
	
	/**
	 * Mirror of buildAccountMotherSelect. The same links are reported under the customer owning
	 * the old account, and with next the change test uses the old account's dates.
	 * writeCustomerSync compares these rows with AccountLink.readChildLinks.
	 */
	private static String buildAccountChildSelect(boolean next){
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT AccountOld.CustomerId as CustomerId,AccountOld.AccountId as AccountId, AccountToAccount.NewAccountId, AccountToAccount.OldAccountId");
		sql.append(" FROM CustomerAccount AccountOld");
		sql.append(" JOIN AccountToAccount on(AccountToAccount.OldAccountId=AccountOld.AccountId)");
		sql.append(" JOIN CustomerAccount AccountNew on(AccountToAccount.NewAccountId=AccountNew.AccountId)");
		sql.append(" WHERE AccountToAccount.LinkType=0 ");

		if(next){
			sql.append("  AND (AccountOld.CustomerId IN  "); 
			sql.append(" (SELECT Customer.CustomerId FROM Customer WHERE (Customer.LastUpdate > :dLastUpdate)) ");
			sql.append("  OR AccountOld.LastUpdate > :dLastUpdate2  ");
			sql.append("  OR AccountOld.LastUpdateBalance > :dLastUpdate3  )");
		}
		sql.append(" ORDER BY CustomerId ");
		
		return sql.toString();
	}
	
	
	
	/**
	 * Appends a single positional placeholder, which DbConnectionFactory.idParams fills with the
	 * local customer id.
	 */
	private static String buildCustomerByIdSelect( boolean synchronizeAccounts){
		return buildCustomerSelect(true, synchronizeAccounts)+" where  Customer.CustomerId=?";
	}
	/**
	 * Plain Customer row without card or discount joins, for callers that need only the customer
	 * columns.
	 */
	private static String selectCustomerById(){
		return 	"select * from Customer where  Customer.CustomerId=?";
	}
	/**
	 * When several customers share an external id, the subquery settles on the highest CustomerId
	 * among them, so the query concerns one customer.
	 */
	private static String buildCustomerByExtIdSelect( boolean synchronizeAccounts){
		return buildCustomerSelect(synchronizeAccounts, false)+" where  Customer.CustomerId= (select MAX(CustomerId) from Customer where ExternalId = ?) order By Customer.CustomerId desc" ;
	}

	/**
	 * Parameters 1 to 7 set the card columns, and parameter 8 locates the row by CardCode.
	 * Parameter 5 rewrites CustomerId, so the stored card is attached to the customer being
	 * exchanged. buildCardUpdateParams supplies the values in this order.
	 */
	private static String updateCustomerCardSql() {
		return "UPDATE CustomerCard SET IsActive=?,CardCode=?,CardType=?,ValidFrom=?,CustomerId=?,IsSuspended=?,ValidUntil=?  where CardCode=?";
	}
	
	/**
	 * Returns the customer's cards, active or not, ordered by CustomerCardId.
	 */
	private static String selectCustomerCardsSql() {
		return "select CustomerCardId,IsActive,CardCode,CardType,ValidFrom,ValidUntil,CustomerId,IsSuspended from  CustomerCard cc where cc.CustomerId = :customerId order by CustomerCardId";
	}

	/**
	 * Soft delete. Setting LastUpdate makes the deactivation visible to the delta queries that
	 * compare LastUpdate with a cut-off, and account mode also stamps SyncLastUpdate. GETDATE() is
	 * SQL Server syntax.
	 */
	private static String deactivateCustomerSql(boolean synchronizeAccounts){
		return "UPDATE Customer SET  IsActive=0, LastUpdate = GETDATE() "+(synchronizeAccounts?", SyncLastUpdate = GETDATE() ":"")+ " WHERE CustomerId=?";
	}
	/**
	 * Deactivates rather than deletes the customer's cards. The rows remain, and the card lookups
	 * in this class exclude them through their IsActive = 1 filters.
	 */
	private static String deactivateCustomerCardsSql(){
		return "UPDATE CustomerCard SET  IsActive=0 WHERE CustomerId=?";
	}
	    

	/**
	 * Single-column lookup used by readExternalId.
	 */
	private static String selectExternalIdSql(){
		return "SELECT ExternalId FROM Customer WHERE CustomerId = ? ";
	}
		  

	/**
	 * Soft-deletes one customer inside one transaction, deactivating its cards before the customer
	 * row. On failure the transaction is rolled back and the error is wrapped in DbException.
	 * synchronizeAccounts is fixed to false, so SyncLastUpdate is not touched. The returned map
	 * carries the given CustomerId and IsDeleted = true.
	 */
	public static DataRecord deleteCustomerById(ProductRef2 customerId, DbConnection3 dbConnection,boolean autommitTransaction, IdentifierFactory idMapper) throws DbException {
		boolean synchronizeAccounts = false ;
		try {
			// beginTransaction turns a failure to start into DbCommitException, which lands in the
			// first catch below.
			beginTransaction(dbConnection);
			DbConnectionFactory.execute(dbConnection, deactivateCustomerCardsSql(), DbConnectionFactory.idParams(customerId, idMapper), "", false);
			DbConnectionFactory.execute(dbConnection, deactivateCustomerSql(synchronizeAccounts), DbConnectionFactory.idParams(customerId, idMapper), "", false);
			commitQuietly(dbConnection);
		} catch (DbCommitException e) {
			rollbackQuietly(dbConnection);
			throw new DbException("Błąd w funkcji TSqlDbFactoryCustomer.CustomerDeleteById", e);
		} catch(DbException ex) {
			rollbackQuietly(dbConnection);
			throw new DbException("Błąd w funkcji TSqlDbFactoryCustomer.CustomerDeleteById", ex);
		} finally {
			// The close runs after the commit or the rollback, so the flag decides whether the
			// caller can go on using the connection.
			if(autommitTransaction) {
				dbConnection.close();
			}
		}
		// Built after the try, so this is reached only when both updates and the commit succeeded.
		DataMap result = new DataMap();
		result.put("CustomerId", customerId);
		result.put("IsDeleted",Boolean.valueOf(true));
		return result;
	}

	/**
	 * Looks up one customer by local id with the joined card and discount columns and maps the row
	 * through CustomerRowMapper. The flag is handed to querySingle rather than acted on here. The
	 * card-code, NIP, plate, description, fleet-id and account finders in this class end here once
	 * they know the id.
	 */
	public static DataRecord readCustomerById(ProductRef2 customerId, DbConnection3 dbLibrary, IdentifierFactory idMapper, boolean synchronizeAccounts, boolean autommitTransaction ) throws DbException { 
		return DbConnectionFactory.querySingle( dbLibrary, buildCustomerByIdSelect(synchronizeAccounts), DbConnectionFactory.idParams(customerId, idMapper), 
				                 new CustomerRowMapper (idMapper , true, synchronizeAccounts,true,true,false, dbLibrary), "blad CustomerReadById", autommitTransaction );
	}

	/**
	 * Collects the customers flagged isCentralStore into a list by draining the cursor. In finally
	 * the cursor is closed before the connection, so an exception while reading still releases
	 * both when the flag is set.
	 */
	@SuppressWarnings("unchecked")
	public static List<DataRecord> readCentralStoreCustomers( DbConnection3 dbLibrary, IdentifierFactory idMapper, boolean synchronizeAccounts, boolean autommitTransaction ) throws DbException {
		List<DataRecord> l = new ArrayList<DataRecord>(); 
		RecordCursor c = null;
		try {
			c = DbConnectionFactory
					.query( dbLibrary, buildCustomerSelect(true, synchronizeAccounts) +" WHERE Customer.isCentralStore = 1 ", DbConnectionFactory.newParams(),
					        new CustomerRowMapper (idMapper , true, synchronizeAccounts,true,false,false, dbLibrary), false );
			// Draining the cursor fully lets it be closed in finally while the records stay in the
			// list.
			while(c.next()) {
				l.add(c.getRecord()); 
			}
			
		} finally { 
			if(c!=null) {
				c.close();
			}
			if(autommitTransaction) {
				dbLibrary.close();
			}
		}
		return l;
	}

	/**
	 * Same query and key as readCustomerById; the only difference is the sixth CustomerRowMapper
	 * flag, which is set here.
	 */
	public static DataRecord readCustomerByIdForExchangeEngine(ProductRef2 customerId, DbConnection3 dbLibrary, IdentifierFactory idMapper, boolean synchronizeAccounts, boolean autommitTransaction ) throws DbException { 
		return DbConnectionFactory.querySingle( dbLibrary, buildCustomerByIdSelect(synchronizeAccounts), DbConnectionFactory.idParams(customerId, idMapper), 
				                new CustomerRowMapper (idMapper , true, synchronizeAccounts,true,true,true, dbLibrary), "blad customerReadByIdForExchangeEngine", autommitTransaction );
	}
	
	/**
	 * Reads the Customer table row alone, with account synchronization off in the mapper.
	 */
	public static DataRecord readCustomerByIdForExchange(ProductRef2 customerId, DbConnection3 dbLibrary, boolean autommitTransaction, IdentifierFactory idMapper ) throws DbException { 
		return DbConnectionFactory.querySingle( dbLibrary, selectCustomerById(), DbConnectionFactory.idParams(customerId, idMapper), 
				                 new CustomerRowMapper (idMapper, false, false,true,false, false, dbLibrary), "blad customerReadByIdForExchange", autommitTransaction );
	}
	
 
	/**
	 * Passes false as the close flag, so it can run inside the open transactions of
	 * exchangeCustomer and deleteCustomerByExtId. The extId is bound to placeholder 1, inside the
	 * MAX(CustomerId) subquery.
	 */
	public static DataRecord readCustomerByExtId(String extId, DbConnection3 dbLibrary, IdentifierFactory idMapper) throws DbException { 
		ArrayList params = new ArrayList();  
		params.add(DbConnectionFactory.param(1,extId)); 
		return DbConnectionFactory.querySingle( dbLibrary, buildCustomerByExtIdSelect(true), params, 
	                 new CustomerRowMapper (idMapper , true, false,false,false,false, dbLibrary), "blad customerReadByExtId: "+extId, false );
	}
	
	
	
	/**
	 * Usuwa karty kontrahentow nieaktywnych
	 */
	public static void deleteInactiveCustomerCards( String extId,  DbConnection3 session, IdentifierFactory idMapper, boolean autommitTransaction) throws DbException {
		// The delete has no customer filter beyond IsActive = 0, so it physically removes the
		// cards of every inactive customer in the table. exchangeCustomer calls it in transfer
		// mode with false, so its transaction stays open.
		try{
			String sql = "delete from CustomerCard where CustomerId in (select customerId from Customer where IsActive =0)";
			NamedQueryParams.execute(session, sql, new ArrayList<QueryParam2>(), "", false);
		}finally{
			if(session!=null && autommitTransaction){
				session.close();
			}
		}
	}

	/**
	 * Opens the detail cursors first and the CustomerDataSet-driven master last, all on the same
	 * connection. They share one empty parameter list because none of these full queries has
	 * placeholders. Which details are attached depends on synchronizeAccounts and
	 * fullCustomerSynch. The returned master cursor is the caller's to read.
	 */
	public static RecordCursor openAllCustomersCursor(boolean synchronizeAccounts, boolean fullCustomerSynch, DbConnection3 dbLibrary, IdentifierFactory idMapper) throws DbException {
		ArrayList parameters = new ArrayList();
		String [] skipFieldTable={"CustomerId"};
		CustomerDataSet customerSet=new CustomerDataSet(dbLibrary,idMapper,synchronizeAccounts,fullCustomerSynch );
		customerSet.setKeyFields(skipFieldTable);
		customerSet.addDetail("CustomerCard", NamedQueryParams.query(dbLibrary, buildActiveCardSelect(synchronizeAccounts), parameters, (QueryOptions) null, false));
		customerSet.addDetail("CustomerDescription", NamedQueryParams.query(dbLibrary, buildCustomerDescriptionSelect(false), parameters, (QueryOptions) null, false));
		if(synchronizeAccounts) {
			// License plates are attached only in account mode; the five account, link,
			// person-type and consent details additionally need fullCustomerSynch.
			customerSet.addDetail("LicensePlateTable", NamedQueryParams.query(dbLibrary, buildLicensePlateSelect(false), parameters, (QueryOptions) null, false));
			if(fullCustomerSynch) {
				customerSet.addDetail("CustomerAccountSynch", NamedQueryParams.query(dbLibrary, buildCustomerAccountSelect(false), parameters, (QueryOptions) null, false));
				customerSet.addDetail("CustomerAccountMother", NamedQueryParams.query(dbLibrary, buildAccountMotherSelect(false), parameters, (QueryOptions) null, false));
				customerSet.addDetail("CustomerAccountChild", NamedQueryParams.query(dbLibrary, buildAccountChildSelect(false), parameters, (QueryOptions) null, false));
				customerSet.addDetail("CustomerPersonTypeSynch", NamedQueryParams.query(dbLibrary, buildCustomerPersonTypeSelect(false), parameters, (QueryOptions) null, false));
				customerSet.addDetail("CustomerConsentSynch", NamedQueryParams.query(dbLibrary, buildConsentStatusSelect(false), parameters, (QueryOptions) null, false));
			}
		}
		return NamedQueryParams.query(dbLibrary, selectActiveCustomers(), parameters, customerSet, true);
	}

	/**
	 * The LEFT JOIN on CustomerId and NumberFormat brings in a plate's card link when there is
	 * one, so plates without a card come back with a null CustomerCardId. next restricts the
	 * plates to customers changed after dLastUpdate.
	 */
	private static String buildLicensePlateSelect(boolean next) {
		String sql = "  SELECT LicensePlate.CustomerId,LicensePlate.NumberFormat,LicensePlate.NumberOrg,LicensePlate.PlateType, LicensePlateCard.CustomerCardId  "
				+ " FROM   LicensePlate LEFT JOIN LicensePlateCard  ON (LicensePlateCard.CustomerId = LicensePlate.CustomerId AND LicensePlateCard.NumberFormat = LicensePlate.NumberFormat)  ";
		if(next){
			sql+=" where LicensePlate.CustomerId in (select CustomerId from Customer where LastUpdate > :dLastUpdate)";
		}
		return sql + " ORDER BY LicensePlate.CustomerId ";
	}

	/**
	 * Builds the eight positional parameters of updateCustomerCardSql in statement order. IsActive
	 * is forced to 1 and CardType defaults to 0. ValidFrom and ValidUntil default to the current
	 * time when the record lacks them. The customer id comes through the static mapper, and Lock
	 * becomes 1 or 0 for IsSuspended. CardCode is bound twice, once as the new value and once as
	 * the WHERE key.
	 */
	private static ArrayList<QueryParam2> buildCardUpdateParams(DataRecord card, DataRecord customer) throws RecordException {
		ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
		params.add(DbConnectionFactory.param(1, 1));
		params.add(DbConnectionFactory.param(2, card.getString("CardCode")));
		if(card.hasField("CardType")) {
			params.add(DbConnectionFactory.param(3, card.getInteger("CardType")));
		} else {
			params.add(DbConnectionFactory.param(3, 0));
		}
		if(card.hasField("ValidFrom")) {
			params.add(DbConnectionFactory.param(4, card.getDate("ValidFrom")));
		} else {
			params.add(DbConnectionFactory.param(4, new Date()));
		}
		params.add(DbConnectionFactory.param(5, getIdMapper().getIntValue(customer.getRef("CustomerId"))));
		params.add(DbConnectionFactory.param(6, card.getBoolean("Lock").booleanValue() ? 1 : 0));
		if(card.hasField("ValidUntil")) {
			params.add(DbConnectionFactory.param(7, card.getDate("ValidUntil")));
		} else {
			params.add(DbConnectionFactory.param(7, new Date()));
		}
		params.add(DbConnectionFactory.param(8, card.getString("CardCode")));
		return params;
	}

	/**
	 * Gathers the values for insertCustomerCardSql from the card and its customer: IsActive 1,
	 * CardCode, CardType defaulting to 0, ValidFrom defaulting to now, the card's date fields, the
	 * customer's local id through the static mapper, and Lock as 1 or 0 for IsSuspended.
	 */
	private static ArrayList<QueryParam2> buildCardInsertParams(DataRecord card, DataRecord customer) throws RecordException {
		ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
		params.add(DbConnectionFactory.param(1, 1));
		params.add(DbConnectionFactory.param(2, card.getString("CardCode")));
		if(card.hasField("CardType")) {
			params.add(DbConnectionFactory.param(3, card.getInteger("CardType")));
		} else {
			params.add(DbConnectionFactory.param(3, 0));
		}
		if(card.hasField("ValidFrom")) {
			params.add(DbConnectionFactory.param(4, card.getDate("ValidFrom")));
		} else {
			params.add(DbConnectionFactory.param(4, new Date()));
		}
		if(card.hasField("Date")) {
			params.add(DbConnectionFactory.param(5, card.getDate("Date")));
		}
		if(card.hasField("DateUntil")) {
			params.add(DbConnectionFactory.param(5, card.getDate("DateUntil")));
		} else {
			params.add(DbConnectionFactory.param(5, new Date()));
		}
		if(card.hasField("ValidUntil")) {
			params.add(DbConnectionFactory.param(5, card.getDate("ValidUntil")));
		}
		params.add(DbConnectionFactory.param(6, getIdMapper().getIntValue(customer.getRef("CustomerId"))));
		params.add(DbConnectionFactory.param(7, card.getBoolean("Lock").booleanValue() ? 1 : 0));
		return params;
	}

	/**
	 * Saves one customer from a DataRecord in a single transaction. It returns the input merged
	 * with the local CustomerId and, when cards carry accounts, a CustomerCard list. The steps run
	 * in a fixed order: customer row, cards and their accounts, bank accounts, license plates,
	 * driver names, descriptions, retail change log, person types and consents. The plate step
	 * depends on the card ids collected in the card step. Any Throwable rolls the transaction back
	 * and is rethrown as DbException. The connection is closed at the end when autommitTransaction
	 * is true.
	 */
	public static DataRecord writeCustomer(DataRecord customer, DbConnection3 dbLibrary, String accessLevel, boolean unusedFlag, boolean autommitTransaction,
			IdentifierFactory idMapper, boolean extendedMode, int changeLogContextId) throws DbException {
		DataRecord customerRec;
		try {
			Customer customerDB = new Customer();
			Customer previousCustomer = null;
			boolean isMsSqlServer = dbLibrary.getDbType() == DbType.MS_SQL_SERVER;
			beginTransaction(dbLibrary);
			try {
				// fillCustomerFields copies loyalty points and discount rate only when they are
				// present and non-null. A record without them keeps the values loaded from the
				// database.
				boolean readLoyaltyPoints = customer.hasField("LoyaltyPoints") && customer.getDecimal("LoyaltyPoints")!=null;
				boolean readDiscountRate  = customer.hasField("DiscountRate")  && customer.getDecimal("DiscountRate")!=null;
				ProductRef2 remoteCustomerId = customer.getRef("CustomerId");
				// -1 marks a new customer; the generated id replaces it after the first write.
				int customerId = -1;
				if (!remoteCustomerId.isEmpty()) {
					customerId = idMapper.toLocalId(remoteCustomerId);
					customerDB = Customer.read(dbLibrary, customerId, false, false);
					// The copy is taken before fillCustomerFields changes customerDB, so the
					// retail change-log test further down compares the stored state with the new
					// one.
					previousCustomer = customerDB.copy();
				}
				// false keeps the personal text fields; exchangeCustomer is the caller that blanks
				// them.
				fillCustomerFields(customerDB, customer, readLoyaltyPoints, readDiscountRate, false, dbLibrary);
				customerDB.write(true, false, dbLibrary, false);
				if (customerId == -1) {
					customerId = customerDB.getCustomerId();
				}
				DataMap cusIdMap = new DataMap();
				cusIdMap.put("CustomerId", idMapper.createIntIdentifier(customerId));
				// Later steps read CustomerId from customerRec, so the merge gives a new customer
				// its generated id as an identifier.
				customerRec = RecordUtils.merge(customer, cusIdMap);
				// Maps CardCode to CustomerCardId for the cards written in this call. The
				// license-plate step uses it when a plate names its card by CustomerCardCode
				// instead of by id.
				HashMap cardIdsByCode = new HashMap();

				//dodaj lub zaktualizuj karty Kontrahenta
				if (customerRec.hasField("Cards")) {
					DataList writtenCards = new DataList(ValueType.STRUCT);
					RecordList cards = customerRec.getList("Cards");
					Integer cardCustomerId = idMapper.getIntValue(customerRec.getRef("CustomerId"));
					Integer newAccountId = null;
					// First pass. The first card whose AccountId reference exists but is null
					// creates one new active account with zero balances. Further such cards reuse
					// newAccountId, so a batch of new cards shares one new account.
					for (int i = 0; i < cards.size(); i++) {
						DataRecord card = (DataRecord) cards.get(i);
						if (card.getRef("AccountId") != null && card.getRef("AccountId").isNull() && newAccountId == null) {
							CustomerAccount account = new CustomerAccount();
							account.setType(card.getInteger("AccountType"));
							account.setBalance(AmountFactory.ZERO);
							account.setInitialBalance(AmountFactory.ZERO);
							account.setCustomerId(cardCustomerId);
							account.setName(card.getString("AccountName"));
							account.setIsActive(1);
							account.write(false, false, dbLibrary, false);
							newAccountId = account.getAccountId();
						}
					}
					// Accounts whose cards were written. A set is used so each account's
					// LastUpdate is bumped once after the loop.
					HashSet<Integer> touchedAccounts = new HashSet<Integer>();
					for (int i = 0; i < cards.size(); i++) {
						DataRecord card = (DataRecord) cards.get(i);
						ProductRef2 cardId = card.getRef("CustomerCardId");
						CustomerCard dbCard = null;
						try {
							// An empty or missing CustomerCardId, or one that CustomerCard.read
							// cannot find, leads to the insert branch below.
							if (cardId != null && !cardId.isEmpty()) {
								dbCard = CustomerCard.read(dbLibrary, idMapper.toLocalId(cardId), false, false);
							}
							if (dbCard == null) {
								dbCard = new CustomerCard();
								dbCard.setIsActive(Integer.valueOf(1));
								dbCard.setCardCode(card.getString("CardCode"));
								dbCard.setCardType(card.hasField("CardType") ? card.getInteger("CardType").intValue() : 0);
								dbCard.setCustomerId(cardCustomerId);
								dbCard.setIsSuspended(Integer.valueOf(card.getBoolean("Lock").booleanValue() ? 1 : 0));
								// Without ValidFrom the card starts now, except in extendedMode,
								// where ValidFrom stays unset. The record field Date supplies
								// ValidUntil.
								if (card.hasField("ValidFrom")) {
									dbCard.setValidFrom(DateUtils.fromDate(card.getDate("ValidFrom")));
								} else if (!extendedMode) {
									dbCard.setValidFrom(DateUtils.now());
								}
								if (card.hasField("Date")) {
									dbCard.setValidUntil(DateUtils.fromDate(card.getDate("Date")));
								}
								// An absent AccountId leaves the card without an account. A
								// present but null reference links the card to the account created
								// in the first pass. Otherwise the mapped id is used.
								Integer accountId = null;
								if (card.getId("AccountId") != null) {
									if (card.getRef("AccountId").isNull()) {
										accountId = newAccountId;
									} else {
										accountId = idMapper.getIntValue(card.getRef("AccountId"));
									}
								}
								dbCard.setAccountId(accountId);
								dbCard.write(false, false, dbLibrary, false);
								// Only cards with an account enter writtenCards, with their local
								// card and account ids turned back into identifiers for the
								// caller.
								if (dbCard.getAccountId() != null) {
									DataMap cardMap = RecordUtils.toMap(card);
									cardMap.put("CustomerCardId", idMapper.createIntIdentifier(dbCard.getCustomerCardId().intValue()));
									cardMap.put("AccountId", idMapper.createIntIdentifier(dbCard.getAccountId().intValue()));
									writtenCards.add(cardMap);
									touchedAccounts.add(accountId);
								}
							} else {
								// Update path: CardType, ValidUntil, suspension and Invalidated
								// change, while CardCode, owner customer and account stay as
								// stored.
								dbCard.setCardType(card.hasField("CardType") ? card.getInteger("CardType").intValue() : 0);
								if (card.hasField("Date")) {
									dbCard.setValidUntil(DateUtils.fromDate(card.getDate("Date")));
								}
								dbCard.setIsSuspended(Integer.valueOf(card.getBoolean("Lock").booleanValue() ? 1 : 0));
								if (card.hasField("Invalidated")) {
									dbCard.setInvalidated(DateUtils.fromDate(card.getDate("Invalidated")));
								}
								dbCard.update(dbLibrary, false);
								if (dbCard.getAccountId() != null) {
									DataMap cardMap = RecordUtils.toMap(card);
									cardMap.put("CustomerCardId", idMapper.createIntIdentifier(dbCard.getCustomerCardId().intValue()));
									cardMap.put("AccountId", idMapper.createIntIdentifier(dbCard.getAccountId().intValue()));
									writtenCards.add(cardMap);
									touchedAccounts.add(dbCard.getAccountId());
								}
							}
							// dbCard is non-null on both paths here, so every processed card lands
							// in cardIdsByCode, keyed by its stored code.
							if (dbCard != null) {
								cardIdsByCode.put(dbCard.getCardCode(), dbCard.getCustomerCardId());
							}
						} catch (RecordException e) {
							throw new DbException("Błąd w funkcji CustomerWrite", e);
						} catch (Exception e) {
							throw new DbException("Błąd w funkcji CustomerWrite", e);
						}
						// Runs inside the loop, so the merged CustomerCard list is rebuilt from
						// the growing writtenCards on every pass. After the last card it holds the
						// full writtenCards list.
						if (cards.size() > 0) {
							DataMap cardListMap = new DataMap();
							cardListMap.put("CustomerCard", writtenCards);
							customerRec = RecordUtils.merge(customerRec, cardListMap);
						}
					}
					// Bumping LastUpdate makes these accounts, and through the account-mode
					// queries their customers, show up in the next delta cursor.
					for (Integer accountId : touchedAccounts) {
						CustomerAccount.updateLastUpdate(dbLibrary, accountId.intValue(), DateUtils.now(), false);
					}
				}
				// Bank accounts with WalutaId 0 are skipped. The owner id is parsed from the
				// identifier's string form, which must print as an integer; otherwise parseInt
				// throws NumberFormatException and the whole write rolls back.
				if (customerRec.hasField("CustomerBankAccounts") && customerRec.getValue("CustomerBankAccounts") != null) {
					RecordList bankAccounts = customerRec.getList("CustomerBankAccounts");
					ProductRef2 bankCustomerId = customerRec.getRef("CustomerId");
					for (int i = 0; i < bankAccounts.size(); i++) {
						DataRecord rec = (DataRecord) bankAccounts.get(i);
						String number = rec.getString("Numer");
						int isDefault = rec.getInteger("Domyslne");
						int vatListed = rec.getInteger("WykazVat");
						String description = rec.getString("Opis");
						int currencyId = rec.getInteger("WalutaId");
						if (currencyId != 0) {
							int bankId = rec.getInteger("BankId");
							int ownerId = Integer.parseInt(bankCustomerId.toString());
							BankAccount bankAcc = null;
							// An existing row is loaded by KBKId; without one, a new BankAccount
							// is filled in and written.
							if (rec.hasField("KBKId") && rec.getValue("KBKId") != null) {
								bankAcc = BankAccount.read(dbLibrary, rec.getInteger("KBKId").intValue(), false);
							}
							if (bankAcc == null) {
								bankAcc = new BankAccount();
							}
							bankAcc.setNumber(number);
							bankAcc.setIsDefault(Integer.valueOf(isDefault));
							bankAcc.setWykazVat(vatListed);
							bankAcc.setName(description);
							// BankId 0 is stored as null rather than as a reference to a bank with
							// id 0.
							if (bankId == 0) {
								bankAcc.setBankId(null);
							} else {
								bankAcc.setBankId(bankId);
							}
							bankAcc.setCurrencyId(currencyId);
							bankAcc.setCustomerId(Integer.valueOf(ownerId));
							bankAcc.setIsActive(rec.getInteger("isActive"));
							// The id is forced only for a non-empty, non-zero KBKId. An empty or
							// zero KBKId leaves the entity without an explicit id for the write.
							if (rec.hasField("KBKId") && rec.getValue("KBKId") != null && !rec.getValue("KBKId").toString().equals("")
									&& RecordUtils.toInt(rec.getValue("KBKId")) != 0) {
								bankAcc.setId(Integer.valueOf(RecordUtils.toInt(rec.getValue("KBKId"))));
							}
							bankAcc.write(true, dbLibrary, false);
						}
					}
				}
				if (customerRec.hasField("LicensePlates")) {
					RecordList plates = customerRec.getList("LicensePlates");
					String plateNumbers = "";
					// extendedMode maintains the LicensePlate and LicensePlateCard rows plate by
					// plate. Otherwise the NumberOrg values are joined into one string and stored
					// through CarNameWriter with kind 1.
					if (extendedMode) {
						ProductRef2 plateCustomerId = customerRec.getRef("CustomerId");
						for (int i = 0; i < plates.size(); i++) {
							DataRecord plate = (DataRecord) plates.get(i);
							String numberFormat = plate.getString("NumberFormat");
							// An empty NumberFormat throws, and the outer catch rolls back the
							// whole customer write, not just this plate.
							if (numberFormat.equals("")) {
								throw new DbException("Nieprawidłowo sformatowany numer rejestracyjny kontrahenta");
							}
							// The card link is removed before the plate row it refers to.
							if (plate.getBoolean("IsDeleted")) {
								if (plate.getValue("CustomerCardId") != null) {
									LicensePlateCard.delete(dbLibrary, idMapper.toLocalId(plateCustomerId), numberFormat, plate.getInteger("CustomerCardId").intValue(), false);
								}
								LicensePlate.delete(dbLibrary, idMapper.getIntValue(customerRec.getRef("CustomerId")), numberFormat, false);
							} else {
								// A saved plate carrying OldLicensePlate is a renumbering. The old
								// number's link and plate are deleted before the new ones are
								// inserted below.
								boolean replacesOld = plate.getBoolean("IsSaved").booleanValue() && plate.hasField("OldLicensePlate");
								if (replacesOld) {
									DataRecord oldPlate = plate.getRecord("OldLicensePlate");
									String oldNumberFormat = oldPlate.getString("NumberFormat");
									if (oldPlate.getValue("CustomerCardId") != null) {
										LicensePlateCard.delete(dbLibrary, idMapper.toLocalId(plateCustomerId), oldNumberFormat, oldPlate.getInteger("CustomerCardId").intValue(), false);
									}
									LicensePlate.delete(dbLibrary, idMapper.getIntValue(customerRec.getRef("CustomerId")), oldNumberFormat, false);
								}
								// Plates already saved and not renumbered are left untouched.
								if (!plate.getBoolean("IsSaved") || replacesOld) {
									Integer plateType = plate.getInteger("PlateType");
									LicensePlate licensePlate = new LicensePlate();
									licensePlate.setCustomerId(idMapper.toLocalId(plateCustomerId));
									licensePlate.setPlateType(plateType.intValue());
									licensePlate.setNumberFormat(numberFormat);
									licensePlate.setNumberOrg(plate.getString("NumberOrg"));
									licensePlate.write(true, dbLibrary, false);
									// Plate type 1 also gets a LicensePlateCard row. When the
									// plate has no CustomerCardId, the code looks up
									// CustomerCardCode among the cards written above. If neither
									// gives an id, intValue throws NullPointerException and the
									// write is rolled back.
									if (plateType.intValue() == 1) {
										LicensePlateCard plateCard = new LicensePlateCard();
										plateCard.setCustomerId(idMapper.toLocalId(plateCustomerId));
										plateCard.setNumberFormat(numberFormat);
										Integer customerCardId = plate.getInteger("CustomerCardId");
										if (customerCardId == null) {
											customerCardId = (Integer) cardIdsByCode.get(plate.getString("CustomerCardCode"));
										}
										plateCard.setCustomerCardId(customerCardId.intValue());
										plateCard.write(false, dbLibrary, false);
									}
								}
							}
						}
					} else {
						for (int i = 0; i < plates.size(); i++) {
							// Semicolons are stripped from each number because ";" separates the
							// entries. The separator goes before every non-empty entry after the
							// first. Example: "AB1", "" and "C;D" give "AB1;CD", while a leading
							// empty entry, as in "" and "X", gives ";X".
							String elem = ((DataRecord) plates.get(i)).getString("NumberOrg").replace(";", "");
							if (i > 0 && elem.length() > 0) {
								plateNumbers += ";";
							}
							plateNumbers += elem;
						}
						// An empty joined string skips the write, so in this mode an empty plate
						// list does not clear the stored value.
						if (plateNumbers.length() > 0) {
							CarNameWriter.write(dbLibrary, idMapper.getIntValue(customerRec.getRef("CustomerId")), 1, plateNumbers, true, false);
						}
					}
				}
				// Driver names use the same join and semicolon rule as plates and are stored
				// through CarNameWriter with kind 2.
				if (customerRec.hasField("CarDriverNames")) {
					RecordList driverNames = customerRec.getList("CarDriverNames");
					String driverNamesDesc = "";
					for (int i = 0; i < driverNames.size(); i++) {
						String elem = ((String) driverNames.get(i)).replace(";", "");
						if (i > 0 && elem.length() > 0) {
							driverNamesDesc += ";";
						}
						driverNamesDesc += elem;
					}
					if (driverNamesDesc.length() > 0) {
						CarNameWriter.write(dbLibrary, idMapper.getIntValue(customerRec.getRef("CustomerId")), 2, driverNamesDesc, true, false);
					}
				}
				// The description types used below are read once into descs, keyed by type. Each
				// block then chooses between insert and update from that snapshot.
				ArrayList descType = new ArrayList();
				descType.add(Integer.valueOf(6));
				descType.add(Integer.valueOf(9));
				descType.add(Integer.valueOf(13));
				descType.add(Integer.valueOf(11));
				descType.add(Integer.valueOf(12));
				descType.add(Integer.valueOf(15));
				descType.add(Integer.valueOf(19));
				descType.add(Integer.valueOf(21));
				HashMap<Integer, CustomerDescription> descs = CustomerDescription.readByTypes(dbLibrary, customerId, descType, false);
				// Type 6 holds "1" or "0". A missing row is created only for true, so false with
				// no row stays absent. An existing row is updated when its text differs.
				if (customerRec.hasField("IsCustomerIsTaxPayer")) {
					boolean taxPayer = customerRec.getBoolean("IsCustomerIsTaxPayer");
					String value = taxPayer ? "1" : "0";
					CustomerDescription desc = descs.get(6);
					boolean create = desc == null && taxPayer;
					boolean change = desc != null && !desc.getDescription().equals(value);
					if (create || change) {
						if (desc == null) {
							CustomerDescription newDesc = new CustomerDescription();
							newDesc.setCustomerId(Integer.valueOf(customerId));
							newDesc.setDescType(Integer.valueOf(6));
							newDesc.setDescription(value);
							newDesc.setOrdinal(Integer.valueOf(0));
							newDesc.insert(dbLibrary);
						} else {
							desc.setDescription(value);
							desc.update(dbLibrary);
						}
					}
				}
				if (customerRec.hasField("ZgodaPrzetwarzania")) {
					boolean agreement = customerRec.getBoolean("ZgodaPrzetwarzania");
					String value = agreement ? "1" : "0";
					// Type 9: a new row appears only when the flag is true and no row exists; an
					// existing row receives the new value.
					CustomerDescription desc = descs.get(9);
					boolean create = desc == null && agreement;
					boolean change = desc != null && !desc.getDescription().equals(Boolean.valueOf(agreement));
					if (create || change) {
						if (desc == null) {
							CustomerDescription newDesc = new CustomerDescription();
							newDesc.setCustomerId(Integer.valueOf(customerId));
							newDesc.setDescType(Integer.valueOf(9));
							newDesc.setDescription(value);
							newDesc.setOrdinal(Integer.valueOf(0));
							newDesc.insert(dbLibrary);
						} else {
							desc.setDescription(value);
							desc.update(dbLibrary);
						}
					}
				}
				// True inserts type 19 when it is missing and leaves an existing row alone; false
				// deletes the row.
				if (customerRec.hasValue("IsPodmiotPowiazany")) {
					boolean related = customerRec.getBoolean("IsPodmiotPowiazany");
					String value = related ? "1" : "0";
					if (descs.get(19) == null && related) {
						CustomerDescription newDesc = new CustomerDescription();
						newDesc.setCustomerId(Integer.valueOf(customerId));
						newDesc.setDescType(Integer.valueOf(19));
						newDesc.setDescription(value);
						newDesc.setOrdinal(Integer.valueOf(0));
						newDesc.insert(dbLibrary);
					} else if (!related) {
						CustomerDescription.delete(dbLibrary, customerId, 19);
					}
				}
				// Type 13 stores the integer as text and is written whatever its value, including
				// 0.
				if (customerRec.hasField("CzynnyPodatnikVAT")) {
					int vatPayer = customerRec.getInteger("CzynnyPodatnikVAT");
					CustomerDescription desc = descs.get(13);
					if (desc == null) {
						CustomerDescription newDesc = new CustomerDescription();
						newDesc.setCustomerId(Integer.valueOf(customerId));
						newDesc.setDescType(Integer.valueOf(13));
						newDesc.setDescription(String.valueOf(vatPayer));
						newDesc.setOrdinal(Integer.valueOf(0));
						newDesc.insert(dbLibrary);
					} else if (!desc.getDescription().equals(String.valueOf(vatPayer))) {
						desc.setDescription(String.valueOf(vatPayer));
						desc.update(dbLibrary);
					}
				}
				// Types 11 here and 12 below store "1" or "0". Unlike type 6, a false value still
				// creates a row.
				if (customerRec.hasValue("CzynnyPodatnikVatUE")) {
					String value = customerRec.getBoolean("CzynnyPodatnikVatUE").booleanValue() ? "1" : "0";
					CustomerDescription desc = descs.get(11);
					if (desc == null) {
						CustomerDescription newDesc = new CustomerDescription();
						newDesc.setCustomerId(Integer.valueOf(customerId));
						newDesc.setDescType(Integer.valueOf(11));
						newDesc.setDescription(value);
						newDesc.setOrdinal(Integer.valueOf(0));
						newDesc.insert(dbLibrary);
					} else if (!desc.getDescription().equals(value)) {
						desc.setDescription(value);
						desc.update(dbLibrary);
					}
				}
				if (customerRec.hasValue("CzynnyPodatnikVatNonUE")) {
					String value = customerRec.getBoolean("CzynnyPodatnikVatNonUE").booleanValue() ? "1" : "0";
					CustomerDescription desc = descs.get(12);
					if (desc == null) {
						CustomerDescription newDesc = new CustomerDescription();
						newDesc.setCustomerId(Integer.valueOf(customerId));
						newDesc.setDescType(Integer.valueOf(12));
						newDesc.setDescription(value);
						newDesc.setOrdinal(Integer.valueOf(0));
						newDesc.insert(dbLibrary);
					} else if (!desc.getDescription().equals(value)) {
						desc.setDescription(value);
						desc.update(dbLibrary);
					}
				}
				// The date is stored in type 15 as yyyyMMdd text, and the single literal date
				// compared here is skipped. A missing row is inserted.
				String checkDateField = "CzynnyPodatnikVatDataSpr";
				if (customerRec.hasField(checkDateField) && customerRec.getDate(checkDateField) != null) {
					String checkDate = DateUtils.fromDate(customerRec.getDate(checkDateField)).format("yyyyMMdd");
					if (!checkDate.equalsIgnoreCase("19800101")) {
						CustomerDescription desc = descs.get(15);
						if (desc == null) {
							CustomerDescription newDesc = new CustomerDescription();
							newDesc.setCustomerId(Integer.valueOf(customerId));
							newDesc.setDescType(Integer.valueOf(15));
							newDesc.setDescription(checkDate);
							newDesc.setOrdinal(Integer.valueOf(0));
							newDesc.insert(dbLibrary);
						} else if (!desc.getDescription().equals("0")) {
							desc.setDescription(checkDate);
							desc.update(dbLibrary);
						}
					}
				}
				// Type 21: a non-empty value inserts or updates the row, and a null or empty value
				// deletes it.
				String pkdMainField = "PkdMain";
				if (customerRec.hasField(pkdMainField)) {
					String pkdMain = customerRec.getString(pkdMainField);
					CustomerDescription desc = descs.get(21);
					if (desc == null && pkdMain != null && !pkdMain.isEmpty()) {
						CustomerDescription newDesc = new CustomerDescription();
						newDesc.setCustomerId(Integer.valueOf(customerId));
						newDesc.setDescType(Integer.valueOf(21));
						newDesc.setDescription(pkdMain);
						newDesc.setOrdinal(Integer.valueOf(0));
						newDesc.insert(dbLibrary);
					} else if (pkdMain != null && !pkdMain.isEmpty()) {
						desc.setDescription(pkdMain);
						desc.update(dbLibrary);
					} else {
						CustomerDescription.delete(dbLibrary, customerId, 21);
					}
				}
				// Type 22 is rewritten as a whole. The existing type-22 rows are deleted, then one
				// row is inserted per entry with Ordinal equal to its index, so list order
				// survives.
				String pkdListField = "PkdList";
				if (customerRec.hasField(pkdListField)) {
					RecordList pkdList = customerRec.getList(pkdListField);
					CustomerDescription.delete(dbLibrary, customerId, 22);
					for (int i = 0; i < pkdList.size(); i++) {
						CustomerDescription newDesc = new CustomerDescription();
						newDesc.setCustomerId(Integer.valueOf(customerId));
						newDesc.setDescType(Integer.valueOf(22));
						newDesc.setDescription((String) pkdList.get(i));
						newDesc.setOrdinal(Integer.valueOf(i));
						newDesc.insert(dbLibrary);
					}
				}
				// One context per call. It is refreshed before each log insert, so every
				// change-log row and consent written below gets a current operation date.
				ChangeLogContext logContext = new ChangeLogContext(changeLogContextId);
				Integer eventType = null;
				// Event 81 is logged when a new customer is saved as retail, and 82 when a stored
				// non-retail customer (flag null or 0) becomes retail. Other transitions log
				// nothing.
				if (previousCustomer == null && customerDB.getIsRetailCustomer() != null && customerDB.getIsRetailCustomer().intValue() == 1) {
					eventType = 81;
				} else if (previousCustomer != null && (previousCustomer.getIsRetailCustomer() == null || previousCustomer.getIsRetailCustomer().intValue() == 0)
						&& customerDB.getIsRetailCustomer() != null && customerDB.getIsRetailCustomer().intValue() == 1) {
					eventType = 82;
				}
				if (eventType != null) {
					CustomerChangeLog changeLog = new CustomerChangeLog();
					changeLog.setCustomerId(Integer.valueOf(customerId));
					changeLog.setEventType(eventType);
					ChangeLogContext.refresh(logContext);
					changeLog.setOperationDateStr(logContext.operationDateStr);
					changeLog.setOperationDate(logContext.getOperationDate());
					changeLog.insert(dbLibrary);
				}
				String personTypesField = "CustomerPersonTypes";
				// Diff of person-type links. Matches are removed from existingLinks, whatever is
				// left afterwards is deleted with event 85, and unmatched incoming links are
				// inserted with event 84. Removing and then breaking at once keeps the for-each
				// loop from throwing ConcurrentModificationException.
				if (customerRec.hasField(personTypesField)) {
					RecordList personTypes = customerRec.getList(personTypesField);
					List existingLinks = PersonTypeLink.readByCustomer(dbLibrary, customerId);
					List addedLinks = new ArrayList();
					for (int i = 0; i < personTypes.size(); i++) {
						DataRecord rec = (DataRecord) personTypes.get(i);
						PersonTypeLink link = new PersonTypeLink();
						link.setCustomerId(Integer.valueOf(customerId));
						link.setPersonTypeId(Integer.valueOf(idMapper.getIntValue(rec.getRef("PersonTypeId"))));
						boolean exists = false;
						for (PersonTypeLink existing : (List<PersonTypeLink>) existingLinks) {
							if (PersonTypeLink.matches(link, existing)) {
								existingLinks.remove(existing);
								exists = true;
								break;
							}
						}
						if (!exists) {
							addedLinks.add(link);
						}
					}
					for (PersonTypeLink link : (List<PersonTypeLink>) existingLinks) {
						PersonTypeLink.delete(dbLibrary, link.getCustomerId(), link.getPersonTypeId());
						CustomerChangeLog changeLog = new CustomerChangeLog();
						changeLog.setCustomerId(Integer.valueOf(customerId));
						changeLog.setPersonTypeId(link.getPersonTypeId());
						changeLog.setEventType(Integer.valueOf(85));
						ChangeLogContext.refresh(logContext);
						changeLog.setOperationDateStr(logContext.operationDateStr);
						changeLog.setOperationDate(logContext.getOperationDate());
						changeLog.insert(dbLibrary);
					}
					for (PersonTypeLink link : (List<PersonTypeLink>) addedLinks) {
						link.insert(dbLibrary);
						CustomerChangeLog changeLog = new CustomerChangeLog();
						changeLog.setCustomerId(Integer.valueOf(customerId));
						changeLog.setPersonTypeId(link.getPersonTypeId());
						changeLog.setEventType(Integer.valueOf(84));
						ChangeLogContext.refresh(logContext);
						changeLog.setOperationDateStr(logContext.operationDateStr);
						changeLog.setOperationDate(logContext.getOperationDate());
						changeLog.insert(dbLibrary);
					}
				}
				String consentsField = "CustomerConsents";
				// Each incoming consent is inserted, or, when ConsentStatus.matches finds a stored
				// one, updated with the stored ExternalId. A change-log row with event 101 follows
				// for each incoming consent, whether it changed or not. Stored consents missing
				// from the list remain.
				if (customerRec.hasField(consentsField)) {
					List consents = ConsentStatus.readByCustomer(dbLibrary, customerId);
					RecordList consentRecs = customerRec.getList(consentsField);
					for (int i = 0; i < consentRecs.size(); i++) {
						DataRecord rec = (DataRecord) consentRecs.get(i);
						ConsentStatus consent = new ConsentStatus();
						consent.setConsentId(Integer.valueOf(idMapper.getIntValue(rec.getRef("consentId"))));
						consent.setCustomerId(Integer.valueOf(customerId));
						consent.setVersion(rec.getString("Version"));
						consent.setStatus(rec.getInteger("Status"));
						ConsentStatus existing = null;
						for (ConsentStatus candidate : (List<ConsentStatus>) consents) {
							if (ConsentStatus.matches(candidate, consent)) {
								existing = candidate;
								break;
							}
						}
						CustomerChangeLog changeLog = new CustomerChangeLog();
						changeLog.setCustomerId(Integer.valueOf(customerId));
						changeLog.setConsentId(idMapper.getIntValue(rec.getRef("consentId")));
						changeLog.setEventType(Integer.valueOf(101));
						changeLog.setStatus(rec.getInteger("Status"));
						changeLog.setVersion(rec.getString("Version"));
						ChangeLogContext.refresh(logContext);
						changeLog.setOperationDateStr(logContext.operationDateStr);
						changeLog.setOperationDate(logContext.getOperationDate());
						consent.setOperationDateStr(logContext.operationDateStr);
						consent.setLastUpdate(logContext.getOperationDate());
						if (existing == null) {
							consent.insert(dbLibrary);
						} else {
							consent.setExternalId(existing.getExternalId());
							consent.update(dbLibrary);
						}
						changeLog.insert(dbLibrary);
					}
				}
			} catch (RecordException e) {
				throw new DbException("Błąd w funkcji customerWrite", e);
			}
			commitQuietly(dbLibrary);
		} catch (DbCommitException e) {
			rollbackQuietly(dbLibrary);
			throw new DbException("Błąd w funkcji TSqlDbFactoryCustomer.CustomerWrite", e);
		} catch (Throwable e) {
			// This catch also covers DbException thrown on purpose inside the body, so the
			// plate-format check rolls back like any other failure.
			e.printStackTrace();
			rollbackQuietly(dbLibrary);
			throw new DbException("Błąd w funkcji TSqlDbFactoryCustomer.CustomerWrite" + e.getMessage(), e);
		} finally {
			if (autommitTransaction) {
				dbLibrary.close();
			}
		}
		return customerRec;
	}

	
	/**
	 * Builds the entity from the record through the Customer constructor, then overrides the
	 * fields that need mapping. CustomerId and CountryId go through the mapper, and IsActive is
	 * the inverse of IsDeleted. The role flags are set only when their value is BOOLEAN-typed;
	 * other types leave the constructor's values. A failure converting IsPerson is ignored.
	 */
	private static Customer toCustomerRecord(DataRecord r, IdentifierFactory idMapper) throws RecordException {
		Customer customer=new Customer(r);
		customer.setCustomerId(idMapper.getIntValue(r.getRef("CustomerId")));
		if(r.hasField("CountryId") && r.getValue("CountryId")!=null){
			customer.setCountryId(idMapper.getIntValue(r.getRef("CountryId")));
		}
		boolean isDel = r.getBoolean("IsDeleted");
		if (r.hasValue("IsPerson")) {
			try {
				customer.setIsPerson(r.getBoolean("IsPerson") ? 1 : 0);
			}catch (Exception e){}
		}

		if(r.hasValue("zipCode")){customer.setZipCode(r.getString("zipCode"));}
		if(r.hasValue("city")){customer.setCity(r.getString("city"));}
		customer.setIsActive(isDel?0:1);
		String sFld;
		sFld = "isRetailCustomer";
		if (r.hasValue(sFld) && r.getType(sFld) == ValueType.BOOLEAN) {
			customer.setIsRetailCustomer((r.getBoolean(sFld) ? 1 : 0));
		}
		sFld = "isCustomer";
		if (r.hasValue(sFld) && r.getType(sFld) == ValueType.BOOLEAN) {
			customer.setIsCustomer(r.getBoolean(sFld) ? 1 : 0);
		}
		sFld = "IsManufacturer";
		if (r.hasValue(sFld) && r.getType(sFld) == ValueType.BOOLEAN) {
			customer.setIsManufacturer(r.getBoolean(sFld) ? 1 : 0);
		}
		sFld = "IsSupplier";
		if (r.hasValue(sFld) && r.getType(sFld) == ValueType.BOOLEAN) {
			customer.setIsSupplier(r.getBoolean(sFld) ? 1 : 0);
		}
		sFld = "IsShop";
		if (r.hasValue(sFld) && r.getType(sFld) == ValueType.BOOLEAN) {
			customer.setIsShop(r.getBoolean(sFld) ? 1 : 0);
		}
		sFld = "IsCentralStore";
		if (r.hasValue(sFld) && r.getType(sFld) == ValueType.BOOLEAN) {
			customer.setIsCentralStore(r.getBoolean(sFld) ? 1 : 0);
		}


		return customer;
	}


	/**
	 * Aktualizacja parametrów kontrahenta synchronizacja, wykonywane bez tworzenia logów synchronizacyjnych.
	 */
	public static DataRecord writeCustomerSync(DataRecord customer, DbConnection3 dbLibrary, String accessLevel, CurrencyWriteMode rebuildDB, 
			boolean synchronizeAccountBalance, IdentifierFactory idMapper, boolean synchronizeAccounts, boolean fullCustomerSynch, Logger logger) throws DbException {
		// Applies one customer from a synchronization record in one transaction and does not close
		// the connection. rebuildDB chooses how the customer row is written. SYNCHRONIZATION
		// writes it unconditionally, SYNCHRONIZATION_WITH_CHECK writes it after reading the stored
		// row, and REGENERATEDATABASE skips the whole record when the stored LastUpdate is newer.
		// Other modes skip the row but still apply the details: accounts, cards, driver names and
		// descriptions, then the link, person-type and consent diffs when fullCustomerSynch is
		// set.
		try{
			beginTransaction(dbLibrary);
	        try{ 
			   boolean isLoyaltyPoints = customer.hasField("LoyaltyPoints") && customer.getDecimal("LoyaltyPoints")!=null; 
			   boolean isDiscountRate  = customer.hasField("DiscountRate")  && customer.getDecimal("DiscountRate")!=null ; 
	    	   int recordType = isLoyaltyPoints ? 34 : 33;
	    	   if (isDiscountRate  ){  
	    		   ++recordType;
	    	   }
	    	 	  
		      if(rebuildDB==CurrencyWriteMode.SYNCHRONIZATION) {
			    
			     Customer customerRecord= toCustomerRecord(customer, idMapper);   
			     customerRecord.write(true, true,dbLibrary,false); 
				      
		      }
		      if(rebuildDB==CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK||rebuildDB==CurrencyWriteMode.REGENERATEDATABASE) {
			    Customer customerRecord=toCustomerRecord(customer, idMapper);
			    Customer repoRecord=Customer.read(dbLibrary, customerRecord.getCustomerId().intValue(),false, false);
			     // A newer local row wins. The empty transaction is committed and the input
			     // returned unchanged, so none of its cards or descriptions are applied either.
			     // Example: a stored LastUpdate later than the incoming one gives compareTo > 0
			     // and takes this exit.
			     if(rebuildDB==CurrencyWriteMode.REGENERATEDATABASE&&repoRecord!=null&& repoRecord.getLastUpdate().compareTo(customerRecord.getLastUpdate())>0) {
			    	 commitQuietly(dbLibrary);
			    	 return customer;
			     }
			    customerRecord.write(true, true,dbLibrary,false); 
			     	
		      }
	          // Each incoming account record becomes a CustomerAccount and is written with
	          // synchronizeAccountBalance as the second write argument.
	          if(customer.hasField("customeraccountsynch")) {
					RecordList customerAccounts=customer.getList("customeraccountsynch");
					for(int i=0;i<customerAccounts.size();i++) {
						DataRecord cAccount=(DataRecord)customerAccounts.get(i);
						CustomerAccount account=new CustomerAccount(cAccount);
						account.write(true, synchronizeAccountBalance, dbLibrary, false);
					}
				}
				 
			      //dodaj lub zaktualizuj karty Kontrahenta
			      if(customer.hasField("Cards")){
					// Cards are written under their incoming CustomerCardId, with IsActive derived
					// from IsDeleted. The account id, Owner, Desc1 and Desc2 are copied only in
					// account mode, while ExternalId is copied in both modes.
					RecordList customerCards  = customer.getList("Cards");
					Integer customerId = idMapper.getIntValue(customer.getRef("CustomerId")); 
					for(int i=0;i<customerCards.size();i++){
						DataRecord customerCard  = (DataRecord)customerCards.get(i); 
						CustomerCard card = new CustomerCard();  
						card.setIsActive(customerCard.getBoolean("IsDeleted")?0:1);
						card.setCardCode(customerCard.getString("CardCode"));
						card.setCardType(customerCard.hasField("CardType") ? customerCard.getInteger("CardType").intValue() : 0);
						card.setCustomerId(customerId);
						card.setIsSuspended( customerCard.getBoolean("Lock") ? 1: 0);
						card.setCustomerCardId(idMapper.getIntValue(customerCard.getRef("CustomerCardId")));
						
						// Dates are copied only when present and non-null; missing ones leave the
						// new entity's fields unset.
						if(customerCard.hasField("ValidFrom")&&customerCard.getDate("ValidFrom")!=null) {
							card.setValidFrom(DateUtils.fromDate(customerCard.getDate("ValidFrom")));
					    }
						if(customerCard.hasField("Date")&&customerCard.getDate("Date")!=null) {
						  card.setValidUntil(DateUtils.fromDate(customerCard.getDate("Date")));
						}
						if(customerCard.hasField("Invalidated")) {
							card.setInvalidated(DateUtils.fromDate(customerCard.getDate("Invalidated")));
						}
						if(synchronizeAccounts) {
						  Integer accountId=null;	
						  if(customerCard.getId("AccountId")!=null) {
							  accountId=idMapper.getIntValue(customerCard.getRef("AccountId"));  
						   }
						   card.setAccountId(accountId);
						   card.setOwner(customerCard.getString("Owner"));
						   card.setDesc1(customerCard.getString("Desc1"));
						   card.setDesc2(customerCard.getString("Desc2"));
						}
						card.setExternalId(customerCard.getString("ExternalId"));
						
					   card.write(true, synchronizeAccountBalance,dbLibrary, false); 
					}    
				}
			
			   //dodaj lub zaktualizuj kierowców kontrahenta
			   if (customer.hasField("CarDriverNames")) {

					// Same semicolon join as writeCustomer: semicolons are stripped, a separator
					// goes before each non-empty entry after the first, and an empty result writes
					// nothing.
					RecordList driverNames = customer.getList("CarDriverNames");
					String driverNamesDesc = "";
					for (int i = 0; i < driverNames.size(); i++) {
						String elem = (String) driverNames.get(i);
						elem = elem.replace(";", "");
						if (i > 0 && elem.length() > 0) {
							driverNamesDesc += ";";
						}
						driverNamesDesc += elem;
					}
					if (driverNamesDesc.length() > 0) {
						CarNameWriter.write(dbLibrary, idMapper.getIntValue(customer.getRef("CustomerId")), 2, driverNamesDesc, true, false);
					}
			   }
			    //dodaj lub zaktualizuj opisy kontrahenta 
	       if(customer.hasField("CustomerDescription")) {
					RecordList customerDescriptions  = customer.getList("CustomerDescription"); 
					for(int i=0;i<customerDescriptions.size();i++){
						DataRecord customerDescription  = (DataRecord)customerDescriptions.get(i);
						CustomerDescription customDescEntity = new CustomerDescription(customerDescription);
						customDescEntity.write(true, dbLibrary, false);
					}     
				}
			   //dodaj lub zaktualizuj powiazania kont matek (usuń te których nie ma)
				if(fullCustomerSynch && customer.hasField("customeraccountmother")) {

					// Mother-link diff. Matched links are updated when AccountLink.isSame reports
					// a difference, and are removed from linktoDelete. Unmatched incoming links
					// are written only when their old account exists locally. Leftovers are
					// deleted by new account id and logged.
					ArrayList<AccountLink> linktoDelete = AccountLink.readMotherLinks(dbLibrary, Integer.valueOf(idMapper.getIntValue(customer.getRef("CustomerId"))), false);

					RecordList customerAccount = customer.getList("customeraccountmother");
					for(int i=0; i<customerAccount.size();i++) {
						DataRecord link = (DataRecord)customerAccount.get(i);
						AccountLink accountlink =  new AccountLink();
						// Account ids arrive as decimals and are converted through AmountFactory
						// to int.
						accountlink.setNewAccountId(AmountFactory.of(link.getDecimal("newaccountid")).intValue());
						accountlink.setOldAccountId(AmountFactory.of( link.getDecimal("oldaccountid")).intValue());
						accountlink.setLinkType(0);

						boolean findIt = false;
						for( AccountLink l: linktoDelete){
							if(AccountLink.matches(accountlink, l)){
								if(!AccountLink.isSame(accountlink,l)) {
									accountlink.update(dbLibrary, false);
								}
								// Removing and breaking at once keeps the enhanced for loop from
								// continuing over the changed list.
								linktoDelete.remove(l);
								findIt = true;
								break;
							}
						}
						// An error writing a single new link is printed and skipped, so one bad
						// link does not abort the customer.
						try {
							if (!findIt ) {
								if (  CustomerAccount.read(dbLibrary, accountlink.getOldAccountId(), false, false) != null) {
									accountlink.write(true, dbLibrary, false);
									logger.log(Level.INFO, "Utworzenie w bazie lokalnej powiązania z kontem matką["+accountlink.getOldAccountId()+"], dla konta o identyfikatorze ["+accountlink.getNewAccountId()+"]");
								}
							}
						} catch (Exception ex) {
									ex.printStackTrace();
						}
					}  
						for(AccountLink link : linktoDelete) {
							AccountLink.delete(dbLibrary, link.getNewAccountId(), false);
							logger.log(Level.INFO, "Usunięcię z bazy lokalnej powiązania z kontem matką, dla konta o identyfikatorze ["+link.getNewAccountId()+"]");
						}
					}
	      
				if(fullCustomerSynch && customer.hasField("customeraccountChild")) {

					// Child-link pass. Incoming links missing locally are written when their new
					// account exists locally. Matched links are neither updated nor removed, and
					// no stored child link is deleted here.
					ArrayList<AccountLink> linktoDelete = AccountLink.readChildLinks(dbLibrary, Integer.valueOf(idMapper.getIntValue(customer.getRef("CustomerId"))), false);
					RecordList customerAccount = customer.getList("customeraccountChild");
					for(int i=0; i<customerAccount.size();i++) {
						DataRecord link = (DataRecord)customerAccount.get(i);
						AccountLink accountlink =  new AccountLink();
						accountlink.setNewAccountId(AmountFactory.of(link.getDecimal("newaccountid")).intValue());
						accountlink.setOldAccountId(AmountFactory.of( link.getDecimal("oldaccountid")).intValue());
						accountlink.setLinkType(0);


						boolean findIt = false;
						for( AccountLink l: linktoDelete){
							if(AccountLink.matches(accountlink, l)){
								findIt=true;
								break;
							}
						}
						try {
							if (!findIt ) {
								if (CustomerAccount.read(dbLibrary, accountlink.getNewAccountId(), false, false) != null) {
									accountlink.write(true, dbLibrary, false);
									logger.log(Level.INFO, "Utworzenie w bazie lokalnej powiązania z kontem matką[" + accountlink.getOldAccountId() + "], dla konta o identyfikatorze [" + accountlink.getNewAccountId() + "]");
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

				}
				
	      if(fullCustomerSynch && customer.hasField("customerpersontypesynch")) {
	    	  
	    		// Person-type diff as in writeCustomer, but without change-log rows: unmatched
	    		// incoming links are inserted and unmatched stored links deleted. Each link's
	    		// customer id comes from the incoming record rather than from CustomerId.
	    		List<PersonTypeLink> list =  PersonTypeLink.readByCustomer(dbLibrary, idMapper.getIntValue(customer.getRef("CustomerId")));
	    		RecordList pt = customer.getList("customerpersontypesynch");  
	    		for(int i=0;i<pt.size();i++) {
	    		    DataRecord crec=(DataRecord)pt.get(i);
	    		    PersonTypeLink ptl= new PersonTypeLink(); 
	    		    ptl.setCustomerId(Integer.valueOf(crec.getDecimal("customerId").intValue()));
	    		    ptl.setPersonTypeId(Integer.valueOf(crec.getDecimal("persontypeid").intValue()));    		     
	    		    boolean exists=false; 
	    		    for(PersonTypeLink r:list) {
	    		    	if(!PersonTypeLink.matches(ptl, r)) { 
	    		    		continue;
	    		    	}
	    			    list.remove(r);
	    			    exists=true;
	    			    break;
	    		    } 
	    		    if(!exists) {
	    		      ptl.insert(dbLibrary);
	    		    	
	    		    }
	    	   }
	    	    
	    	for(PersonTypeLink n: list) {
	    		PersonTypeLink.delete(dbLibrary, n.getCustomerId(),  n.getPersonTypeId()); 
	    	    	
	    	}
	    	  
	      }

	  
	      if(fullCustomerSynch && customer.hasField("customerconsentsynch")) {
	      	
	      	// Consents: matched ones are updated and the others inserted, and no consent is
	      	// deleted. ExternalId, operation date and LastUpdate come from the incoming record.
	      	List<ConsentStatus> list =  ConsentStatus.readByCustomer(dbLibrary, idMapper.getIntValue(customer.getRef("CustomerId"))); 
	      	RecordList  cs= customer.getList("customerconsentsynch");
	  		for(int i=0;i<cs.size();i++) { 
	  		    DataRecord crec=(DataRecord)cs.get(i); 
	  		    ConsentStatus cs1=new ConsentStatus();

	  		    cs1.setConsentId(Integer.valueOf(crec.getDecimal("consentid").intValue())); 
	  		    cs1.setCustomerId(Integer.valueOf(crec.getDecimal("customerId").intValue()));
	  		    cs1.setExternalId(crec.getString("ExternalId"));
	  		    cs1.setOperationDateStr(crec.getString("operationDateStr"));
				cs1.setVersion(crec.getString("version"));
	  		    cs1.setLastUpdate(DateUtils.fromDate(crec.getDate("lastupdate")));
	  		    cs1.setStatus(crec.getInteger("status")); 
	  		    boolean exists=false; 
	  		    for(ConsentStatus r:list) {
	  		    	if(!ConsentStatus.matches(r, cs1)) { 
	  		    		continue;
	  		    	}
					exists=true;
	  		    	break;
	  		    } 
	  		    if(!exists) {
	  		       cs1.insert(dbLibrary);  
	  		    } else { 
	  		       cs1.update(dbLibrary);     	    	    
	  		    } 	    	    
	  		}  
	  		
	      }
	      
		   }  catch (RecordException e) {
				throw new DbException("Błąd w funkcji customerWrite",e);
			} 
		   // Reached only when the body completed; the catches below roll back on a commit failure
		   // or on any other Throwable.
		   commitQuietly(dbLibrary);  	
		}  catch (DbCommitException e) {
			rollbackQuietly(dbLibrary); 
       	    throw new DbException("Błąd w funkcji TSqlDbFactoryCustomer.CustomerWrite",e);
		} catch (Throwable e1){
			e1.printStackTrace();
			rollbackQuietly(dbLibrary); 
			 throw new DbException("Błąd w funkcji TSqlDbFactoryCustomer.CustomerWrite"+e1.getMessage(),e1);
		 
		} 
		return customer;
	}
	
	
	/**
	 * Lists the active cards of active customers with the given code, lowest CustomerCardId first.
	 * Account mode adds a test that the card's own account is active.
	 */
	public static String buildActiveCardByCodeSelect(boolean synchronizeAccounts){
		String sql = "SELECT CustomerCardId,IsActive,CardCode,CardType,ValidFrom,ValidUntil,CustomerId,IsSuspended FROM  CustomerCard cc where CardCode=? AND cc.isactive=1  AND cc.customerid in " +
		        "(SELECT customerid FROM customer WHERE isactive=1) ";
		  if (synchronizeAccounts ) {
		        sql += " AND cc.AccountId in (SELECT AccountId From CustomerAccount WHERE CustomerAccount.AccountId=CC.AccountId AND CustomerAccount.IsActive=1 ) ";
		  }
		  sql += " ORDER BY CustomerCardId ";
		  return sql;
	  }

	/**
	 * Returns the first matching card row, not a customer, or null when no card matches. The
	 * cursor is closed on both paths before returning. The flag is handed to the query call rather
	 * than acted on here.
	 */
	public static DataRecord readCustomerCardByCardId(String cardId, boolean synchronizeAccounts, DbConnection3 dbLibrary, boolean autommitTransaction) throws DbException { 
		 RecordCursor c = null;
		 try{		    
					ArrayList params = new ArrayList(); 
					params.add(DbConnectionFactory.param(1,cardId));
					c = DbConnectionFactory.query(  dbLibrary, buildActiveCardByCodeSelect(synchronizeAccounts), params, new DbQueryOptions(), autommitTransaction );  
		        if(c.next()) {
		           DataRecord customer = c.getRecord(); 
		           c.close();
		           return customer;
		        } else { 
		           c.close(); return null;
		        }
			  }	catch(RecordException e)	{
				  throw new DbException("Błąd w funkcji customerCardReadByCardId",e);
			}  
	  }
	
	
	/**
	 * Drains the card rows into a STRUCT DataList so the result stays usable after the cursor is
	 * closed in finally.
	 */
	public static RecordList readCustomerCardsByCustomerId(final int customerId, DbConnection3 dbLibrary, boolean autommitTransaction) throws DbException {
		RecordCursor cursor  = null;

		try {
			ArrayList params = new ArrayList();
			params.add(NamedQueryParams.param("customerId", customerId)); 
			cursor = NamedQueryParams.query(dbLibrary, selectCustomerCardsSql(), params, new DbQueryOptions(), false);
			DataList result  = new DataList(ValueType.STRUCT);
			while(cursor.next()){ 
				result.add(cursor.getRecord());  			
			}	
			return result;
		} catch(RecordException e){
			throw new DbException(e.getMessage(),e);
		} finally{
			if(autommitTransaction && dbLibrary != null){ 
				dbLibrary.close();
			}
			if(cursor != null){
				cursor.close();
			}
		}
	}


	/**
	 * Finds the active customer holding an active card with this code and returns it through
	 * readCustomerById. When nothing matches, follow-up queries pick the ReceiptException2
	 * message: inactive account, validity, card not yet active, or not found. readByAccountCard
	 * drops the ValidUntil and ValidFrom tests from the first query.
	 */
	public static DataRecord readCustomerByCardCode(DbConnection3 dbLibrary, String cardCode, IdentifierFactory idMapper,boolean readByAccountCard, boolean synchronizeAccounts, boolean autommitTransaction) throws ReceiptException2, DbException{
		DataRecord result = null;
		try {
			DatePeriod currentDate = DateUtils.now();
			// ValidUntil is compared with the start of today, so a card whose ValidUntil is today
			// at midnight still matches later that day. ValidFrom is compared with the full
			// current time.
			DatePeriod currentDate2 = currentDate.dateOnly(); 
			boolean doNotFindCustomerByCardAndAccountId = readByAccountCard;
			
			
			String cardReadQuery = " SELECT CustomerId from CustomerCard "+
													" WHERE CustomerCard.CardCode=:dCardCode AND CustomerCard.IsActive=1 " + 
			                         (doNotFindCustomerByCardAndAccountId?" ":" AND (CustomerCard.ValidUntil IS NULL  OR (CustomerCard.ValidUntil IS NOT NULL AND ValidUntil >= :dValidUntil )) ")+
			                                         (!doNotFindCustomerByCardAndAccountId && synchronizeAccounts?" AND  (  CustomerCard.ValidFrom IS NULL   OR (CustomerCard.ValidFrom IS NOT NULL AND ValidFrom <= :dValidFrom  ))  ":" ")+
													" AND CustomerId IN (select CustomerId from Customer c where c.IsActive=1) ";
			
				// Account mode adds an active-account test and requires Invalidated to be absent
				// or later than the server's current time.
				if(synchronizeAccounts){
					cardReadQuery += " AND AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive = 1) ";
					cardReadQuery+= " and (CustomerCard.Invalidated is null or (CustomerCard.Invalidated is not null and CustomerCard.Invalidated>getdate())) ";
			    }
			        
			
			List parameters2 = new ArrayList();
			parameters2.add(NamedQueryParams.param("dCardCode", cardCode));
			// Each parameter is added only when its placeholder is part of the query built above,
			// so the list and the SQL agree.
			if(!doNotFindCustomerByCardAndAccountId)parameters2.add(NamedQueryParams.param("dValidUntil", currentDate2));
			if(!doNotFindCustomerByCardAndAccountId&&synchronizeAccounts)parameters2.add(NamedQueryParams.param("dValidFrom", currentDate));
			
			DataRecord rec = NamedQueryParams.querySingle(dbLibrary, cardReadQuery, parameters2, (QueryOptions) null, false);
			
			if(rec == null) {
				// In account mode, a card that passes the other tests but belongs to an inactive
				// account produces its own message before the validity checks run.
				if(synchronizeAccounts) {
					
					String whoseAccountIsNotActive = " SELECT CustomerId from CustomerCard  WHERE CustomerCard.CardCode=:dCardCode and CustomerCard.IsActive=1         AND (CustomerCard.ValidUntil IS NULL  OR  (CustomerCard.ValidUntil IS NOT NULL AND ValidUntil >= :dValidUntil))   AND (CustomerCard.ValidFrom IS NULL  OR (CustomerCard.ValidFrom IS NOT NULL AND ValidFrom <= :dValidFrom ))        AND (CustomerCard.Invalidated is null or (CustomerCard.Invalidated is not null and CustomerCard.Invalidated>getdate()))   AND CustomerId IN (select CustomerId from Customer c where c.IsActive=1)   AND AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive = 0 AND CustomerCard.AccountId = acc.AccountId)  ";
					
					ArrayList parameters3 = new ArrayList();
					parameters3.add(NamedQueryParams.param("dCardCode", cardCode));
					parameters3.add(NamedQueryParams.param("dValidFrom", currentDate));
					parameters3.add(NamedQueryParams.param("dValidUntil", currentDate2));
					DataRecord is = NamedQueryParams.querySingle(dbLibrary, whoseAccountIsNotActive, parameters3, (QueryOptions) null, false);
					if(is != null)throw new ReceiptException2("Nie znaleziono klienta dla kodu karty: "+cardCode+" (nieaktywne konto do którego przypisana jest karta klienta). ");
				}
				
				String readByNotActualValidity = "SELECT CustomerId FROM CustomerCard WHERE CardCode=:dCardCode AND IsActive=1  AND (CustomerCard.ValidUntil IS NULL OR (CustomerCard.ValidUntil IS NOT NULL AND ValidUntil >= :dValidUntil )) AND CustomerId in (select CustomerId from Customer c where c.IsActive=1) ";
				ArrayList parameters5 = new ArrayList();
				parameters5.add(NamedQueryParams.param("dCardCode", cardCode));
				// This check binds the start of tomorrow instead of today. A row found this way
				// throws the validity message. Otherwise account mode looks for a card whose
				// ValidFrom is still ahead before falling back to the plain not-found message.
				DatePeriod plusOneDay = currentDate.dateOnly();
				plusOneDay.addDays(1);
				parameters5.add(NamedQueryParams.param("dValidUntil", plusOneDay));
				DataRecord IsExpiredCard = NamedQueryParams.querySingle(dbLibrary, readByNotActualValidity, parameters5, (QueryOptions) null, false);
				
				if(IsExpiredCard != null){
					
					throw new ReceiptException2("Upłynął termin ważności dla karty o kodzie: "+cardCode);
				}else{
					
					if(synchronizeAccounts) {
						
						  List lst=new ArrayList();  
						  String whoseAccountIsNotStartedYet = "SELECT CustomerId from CustomerCard WHERE CardCode=:dCardCode AND IsActive=1  AND (CustomerCard.ValidFrom IS NULL OR (CustomerCard.ValidFrom IS NOT NULL AND ValidFrom > :dValidFrom )) AND CustomerId IN (select CustomerId FROM Customer c WHERE c.IsActive=1)";
						  lst.add(NamedQueryParams.param("dCardCode", cardCode));
						  lst.add(NamedQueryParams.param("dValidFrom", currentDate)); 
						  
						  DataRecord is = NamedQueryParams.querySingle(dbLibrary, whoseAccountIsNotStartedYet, lst, (QueryOptions) null, false);
							if(is != null)throw new ReceiptException2("Karta "+cardCode+" jest jeszcze nieaktywna. ");
					}
					
					
					throw new ReceiptException2("Nie znaleziono klienta dla kodu karty: "+cardCode);
				}
			}
			
			// The local id is wrapped back into an identifier, and false keeps the connection open
			// so the finally block decides about closing.
			result = readCustomerById(idMapper.createIntIdentifier(RecordUtils.toInt(rec.getValue("CustomerId"))), dbLibrary, idMapper, synchronizeAccounts, false);
			
		} catch (ReceiptException2 e){
			throw new ReceiptException2(e.getMessage());
		}catch (Throwable e){
			    throw new DbException(e.getMessage(), e);
		}finally{
			if(autommitTransaction){
				dbLibrary.close();
			}
		}
		return result;
	}


	/**
	 * Applies the same card filters as readCustomerByCardCode and returns whether IsSuspended
	 * equals 1. No matching card raises DbException, and any error, including that one, is
	 * rewrapped by the Throwable catch.
	 */
	public static boolean isCardSuspended(DbConnection3 dbLibrary, String cardCode, IdentifierFactory idMapper, boolean synchronizeAccounts, boolean autommitTransaction) throws DbException {
		try {

			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT CustomerCard.IsSuspended FROM CustomerCard  ");
			sql.append(" WHERE CustomerId IN (select CustomerId FROM Customer c WHERE c.IsActive=1)  ");
			sql.append(" AND CustomerCard.CardCode=:dCardCode AND CustomerCard.IsActive=1 ");

			sql.append(" AND (CustomerCard.ValidUntil IS NULL OR (CustomerCard.ValidUntil IS NOT NULL AND :validUntil <= CustomerCard.ValidUntil  )) ");
			if(synchronizeAccounts){
				sql.append(" AND AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive=1) ");
				sql.append(" AND (CustomerCard.ValidFrom IS NULL OR (CustomerCard.ValidFrom IS NOT NULL AND CustomerCard.ValidFrom <= :validFrom )) ");
				sql.append(" AND (CustomerCard.Invalidated IS NULL OR  (CustomerCard.Invalidated IS NOT NULL AND CustomerCard.Invalidated > :Invalidated )) ");
			}

			DatePeriod currentDate = DateUtils.now();
			List parameters = new ArrayList();
			parameters.add(NamedQueryParams.param("dCardCode", cardCode));
			parameters.add(NamedQueryParams.param("validUntil", currentDate.dateOnly()));
			if(synchronizeAccounts){
				parameters.add(NamedQueryParams.param("validFrom", currentDate));
				parameters.add(NamedQueryParams.param("Invalidated", currentDate));
			}
			DataRecord rec = NamedQueryParams.querySingle(dbLibrary, sql.toString(), parameters, (QueryOptions) null, false);


			if (rec == null) {
				throw new DbException("Nie znaleziono klienta dla kodu karty: " + cardCode);
			}

			if(rec.getInteger("IsSuspended").intValue() == 1){
				return true;
			}
			else return false;

		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);

		} finally {
			if (autommitTransaction) {
				dbLibrary.close();
			}
		}

	}


	/**
	 * In account mode the rows come ordered by Invalidated descending, and a later row overwrites
	 * the result of an earlier one. Example: a future date, then past P1, then older P2 gives P1
	 * and then P2, so P2 is returned. When no card row is found at all, DbException is raised.
	 */
	public static DatePeriod readCardInvalidatedDate(DbConnection3 dbLibrary, String cardCode, IdentifierFactory idMapper, boolean synchronizeAccounts, boolean autommitTransaction) throws DbException {
		// Zwraca Invalidated karty, jeśli jest już mniejszy niż aktualna data; null, gdy któraś karta nie ma Invalidated.
		try {

			StringBuilder sql = new StringBuilder();
			sql.append("  SELECT CustomerCard.Invalidated FROM CustomerCard   ");
			sql.append("  WHERE CustomerCard.CustomerId IN (SELECT CustomerId FROM Customer c WHERE c.IsActive=1) ");
			sql.append("  AND CustomerCard.CardCode=:dCardCode AND CustomerCard.IsActive=1 ");
			if(synchronizeAccounts){
				sql.append(" AND CustomerCard.AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive=1) ");
				sql.append(" AND (CustomerCard.ValidFrom IS NULL OR (CustomerCard.ValidFrom IS NOT NULL AND CustomerCard.ValidFrom <= :validFrom )) ");
				sql.append(" AND (CustomerCard.ValidUntil IS NULL OR (CustomerCard.ValidUntil IS NOT NULL AND  :validUntil <= CustomerCard.ValidUntil  )) ");
				sql.append(" ORDER BY CustomerCard.Invalidated DESC ");
			}
			List parameters = new ArrayList();
			parameters.add(NamedQueryParams.param("dCardCode", cardCode));

			if(synchronizeAccounts){
				DatePeriod currentDate = DateUtils.now();
				parameters.add(NamedQueryParams.param("validFrom", currentDate));
				parameters.add(NamedQueryParams.param("validUntil", currentDate.dateOnly()));
			}

			RecordCursor cursor = null;
			boolean find = false;
			DatePeriod invalidDate = null;

			 cursor = NamedQueryParams.query(dbLibrary, sql.toString(), parameters, (QueryOptions) null, false);
			 while(cursor.next()){
				 DataRecord rec = cursor.getRecord();
				 find = true;
				 if(rec.getValue("Invalidated") != null) {
					 DatePeriod invalid = DateUtils.fromDate(rec.getDate("Invalidated"));
					 if (invalid.compareTo(DateUtils.now()) < 0) invalidDate = invalid;
				 } else {
					 invalidDate = null;
					 break;
				 }


			}
			cursor.close();

			if(!find){
				throw new DbException("Nie znaleziono klienta dla kodu karty: " + cardCode);
			}

			return invalidDate;

		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);

		} finally {
			if (autommitTransaction) {
				dbLibrary.close();
			}
		}
	}



	/**
	 * Returns, as an identifier, the account of the card that passes every account-mode check:
	 * active customer, card and account, and the ValidFrom, ValidUntil and Invalidated window. No
	 * match raises DbException. updateCardDiscountRate uses it to choose the account on its web
	 * path.
	 */
	public static ProductRef2 readCardAccountId(DbConnection3 dbLibrary, String cardCode, IdentifierFactory idMapper, boolean autommitTransaction) throws DbException {
		try {

			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT CustomerCard.AccountId FROM CustomerCard   ");
			sql.append(" WHERE CustomerCard.CustomerId IN (SELECT CustomerId FROM Customer c WHERE c.IsActive=1) ");
			sql.append(" AND CustomerCard.CardCode=:dCardCode AND CustomerCard.IsActive=1 ");
			sql.append(" AND AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive=1) ");
			sql.append(" AND (CustomerCard.ValidFrom   IS NULL OR  (CustomerCard.ValidFrom IS NOT NULL AND CustomerCard.ValidFrom <= :validFrom )) ");
			sql.append(" AND (CustomerCard.ValidUntil  IS NULL OR  (CustomerCard.ValidUntil IS NOT NULL AND :validUntil <= CustomerCard.ValidUntil )) ");
			sql.append(" AND (CustomerCard.Invalidated IS NULL OR  (CustomerCard.Invalidated IS NOT NULL AND CustomerCard.Invalidated > :Invalidated )) ");


			List parameters = new ArrayList();
			parameters.add(NamedQueryParams.param("dCardCode", cardCode));
			DatePeriod currentDate = DateUtils.now();
			parameters.add(NamedQueryParams.param("validFrom", currentDate));
			parameters.add(NamedQueryParams.param("validUntil", currentDate.dateOnly()));
			parameters.add(NamedQueryParams.param("Invalidated", currentDate));

			DataRecord rec = NamedQueryParams.querySingle(dbLibrary, sql.toString(), parameters, (QueryOptions) null, false);


			if (rec == null) {
				throw new DbException("Nie znaleziono klienta dla kodu karty: " + cardCode);
			}
			return idMapper.createIntIdentifier(rec.getInteger("AccountId").intValue());

		}catch (Throwable e) {
			throw new DbException(e.getMessage(), e);

		} finally {
			if (autommitTransaction) {
				dbLibrary.close();
			}
		}
	}


	/**
	 * Follows a LinkType 0 link from the given account, on its new side, to the old account and
	 * returns that as an identifier. Returns null when no link with an active account exists.
	 */
	public static ProductRef2 readOldAccountId(DbConnection3 dbLibrary, ProductRef2 accountIdCopernicus, IdentifierFactory idMapper, boolean autommitTransaction) throws DbException {
		try {

			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT AccountToAccount.OldAccountId from AccountToAccount ");
			sql.append(" JOIN CustomerAccount  ON CustomerAccount.AccountId = AccountToAccount.NewAccountId ");
			sql.append(" JOIN Customer  ON Customer.CustomerId = CustomerAccount.CustomerId ");
			sql.append(" WHERE AccountToAccount.LinkType = 0 ");
			sql.append(" AND AccountToAccount.NewAccountId = :dAccountId ");
			sql.append(" AND CustomerAccount.IsActive = 1  AND CustomerAccount.IsActive = 1 ");
			List parameters = new ArrayList();
			parameters.add(NamedQueryParams.param("dAccountId", idMapper.toLocalId(accountIdCopernicus)));
			DataRecord rec = NamedQueryParams.querySingle(dbLibrary, sql.toString(), parameters, (QueryOptions) null, false);
			if (rec == null) return null;

			return idMapper.createIntIdentifier(rec.getDecimal("oldaccountid").intValue());


		}catch (Throwable e) {
			throw new DbException(e.getMessage(), e);

		} finally {
			if (autommitTransaction) {
				dbLibrary.close();
			}
		}
	}


	/**
	 * Returns the CardType of the card found with the same filters as isCardSuspended; no match
	 * raises DbException.
	 */
	public static Integer readCardType(DbConnection3 dbLibrary, String cardCode, IdentifierFactory idMapper, boolean synchronizeAccounts, boolean autommitTransaction) throws DbException {
		try {

			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT CustomerCard.CardType FROM CustomerCard   ");
			sql.append(" WHERE CustomerCard.CustomerId IN (SELECT CustomerId FROM Customer c WHERE c.IsActive=1) ");
			sql.append(" AND CustomerCard.CardCode=:dCardCode AND CustomerCard.IsActive=1 ");

			sql.append(" AND (CustomerCard.ValidUntil IS NULL OR (CustomerCard.ValidUntil IS NOT NULL AND  :validUntil <= CustomerCard.ValidUntil  )) ");
			if(synchronizeAccounts){
				sql.append(" AND (CustomerCard.ValidFrom IS NULL OR (CustomerCard.ValidFrom IS NOT NULL AND CustomerCard.ValidFrom <= :validFrom )) ");
				sql.append(" AND AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive=1) ");
				sql.append(" AND (CustomerCard.Invalidated IS NULL OR  (CustomerCard.Invalidated IS NOT NULL AND CustomerCard.Invalidated > :Invalidated )) ");
			}

			List parameters = new ArrayList();
			parameters.add(NamedQueryParams.param("dCardCode", cardCode));

			DatePeriod currentDate = DateUtils.now();
			parameters.add(NamedQueryParams.param("validUntil", currentDate.dateOnly()));
			if(synchronizeAccounts){
				parameters.add(NamedQueryParams.param("validFrom", currentDate));
				parameters.add(NamedQueryParams.param("Invalidated", currentDate));
			}
			DataRecord rec = NamedQueryParams.querySingle(dbLibrary, sql.toString(), parameters, (QueryOptions) null, false);


			if (rec == null) {
				throw new DbException("Nie znaleziono klienta dla kodu karty: " + cardCode);
			}

			return rec.getInteger("CardType");

		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);

		} finally {
			if (autommitTransaction) {
				dbLibrary.close();
			}
		}
	}

	/**
	 * Collects the distinct CustomerIds of plates with this NumberOrg, then loads each one through
	 * readCustomerById. There is no IsActive filter, so inactive customers are returned too. The
	 * cap of 1000 is checked after the scan, and list.contains makes the dedupe quadratic in the
	 * row count.
	 */
	public static DataRecord[] readCustomersByNumberOrg(DbConnection3 dbLibrary, String numberOrg, IdentifierFactory idMapper, boolean autommitTransaction) throws DbException {
		RecordCursor cursor = null;
		try {
			 
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT LicensePlate.CustomerId FROM LicensePlate ");
			sql.append(" JOIN customer ON LicensePlate.CustomerId = Customer.CustomerId ");
			sql.append(" WHERE NumberOrg= :dNumberOrg order by LicensePlate.CustomerId ");
			List parameters = new ArrayList();
			parameters.add(NamedQueryParams.param("dNumberOrg", numberOrg));
			
			cursor = NamedQueryParams.query(dbLibrary, sql.toString(), parameters, (QueryOptions) null, false);
			
			ArrayList<Integer>  list = new ArrayList<Integer>();
			while(cursor.next()){
				DataRecord rec = cursor.getRecord();
				Integer customerId = RecordUtils.toInt(rec.getValue("CustomerId"));
			   if(!list.contains(customerId))list.add(customerId);
			}
			if(list.size()>1000) throw new DbException("Znaleziono więcej niż 1000 pasujących kontrahentów");
			DataRecord[] customers = new DataRecord[list.size()];
			for(int i=0;i<list.size();i++){
				customers[i] = readCustomerById(idMapper.createIntIdentifier(list.get(i).intValue()), dbLibrary, idMapper, false, false);
			}
			return customers;

			
		}catch (Throwable e) {
			throw new DbException(e.getMessage(), e);

		} finally {
			if(cursor!=null)cursor.close();
			if (autommitTransaction) {
				dbLibrary.close();
			}
		}
	}


	/**
	 * Same pattern as readCustomersByNumberOrg, matching Customer.Nip exactly and with no IsActive
	 * filter.
	 */
	public static DataRecord[] readCustomersByNip(DbConnection3 dbLibrary, String nip, IdentifierFactory idMapper, boolean autommitTransaction) throws DbException {
		RecordCursor cursor = null;
		 
		try {
			 
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT CustomerId FROM Customer ");
			sql.append(" WHERE Nip= :dNip");
			List parameters = new ArrayList();
			parameters.add(NamedQueryParams.param("dNip", nip)); 
			cursor = NamedQueryParams.query(dbLibrary, sql.toString(), parameters, (QueryOptions) null, false);
			
			ArrayList<Integer>  list = new ArrayList<Integer>();
			while(cursor.next()){
				DataRecord rec = cursor.getRecord();
				Integer customerId = RecordUtils.toInt(rec.getValue("CustomerId"));
			   if(!list.contains(customerId))list.add(customerId);
			}
			if(list.size()>1000) throw new DbException("Znaleziono więcej niż 1000 pasujących kontrahentów");
			DataRecord[] customers = new DataRecord[list.size()];
			for(int i=0;i<list.size();i++){
				customers[i] = readCustomerById(idMapper.createIntIdentifier(list.get(i).intValue()), dbLibrary, idMapper, false, false);
			}
			return customers;
		}catch (Throwable e) {
			throw new DbException(e.getMessage(), e);

		} finally {
			if(cursor!=null)cursor.close();
			if (autommitTransaction) {
				dbLibrary.close();
			}
		}
	}


	/**
	 * Zbiera opisy kontrahenta i sprawdza czy zawierają podany ciąg znaków
	 */
	public static DataRecord[] readCustomersByDescription(DbConnection3 dbLibrary, String description, IdentifierFactory idMapper, boolean autommitTransaction) throws DbException {
		// Concatenates the trimmed parts of each active customer's type-1 description in Ordinal
		// order and keeps the customers whose text contains the search string, ignoring case. Rows
		// arrive sorted by CustomerId, so a change of id closes the previous customer's text, and
		// the last customer is checked after the loop. Example: parts "Blue " and " Sky" join to
		// "BlueSky", so "bluesky" matches but "Blue Sky" does not.
		try {

			ArrayList<Integer> list = new ArrayList<Integer>();
			StringBuilder sql = new StringBuilder();
			sql.append("select CustomerId, Description from CustomerDescription where CustomerId in (select CustomerId from Customer c where c.IsActive=1) and DescType = :dDescType");
			sql.append(" order by CustomerId, Ordinal");

			List parameters = new ArrayList();
			parameters.add(NamedQueryParams.param("dDescType", 1));

			RecordCursor cursor = NamedQueryParams.query(dbLibrary, sql.toString(), parameters, (QueryOptions) null, false);

			Integer currCustomerId = null;
			String sumDesc = "";
			while (cursor.next()) {
				DataRecord rec = cursor.getRecord();
				Integer prevCustomerId = RecordUtils.toInt(rec.getValue("CustomerId"));
				String nextDesc = rec.getString("Description");
				if (currCustomerId == null) {
					currCustomerId = prevCustomerId;
				}
				//  Zmieniliśmy indeks kontrahenta -> sprawdź zebrany opis kontrahenta i przejdź do następnego
				if (!currCustomerId.equals(prevCustomerId)) {
					if (sumDesc.length() > 0 && sumDesc.toLowerCase().contains(description.toLowerCase())) {
						list.add(currCustomerId);
					}
					sumDesc = "";
					currCustomerId = prevCustomerId;
				}
				if (nextDesc != null) sumDesc += nextDesc.trim();
			}
			cursor.close();
			// opis ostatniego kontrahenta
			if (currCustomerId != null && sumDesc.length() > 0 && sumDesc.toLowerCase().contains(description.toLowerCase())) {
				list.add(currCustomerId);
			}

			if (list.size() > 1000) throw new DbException("Znaleziono więcej niż 1000 pasujących kontrahentów");
			DataRecord[] customers = new DataRecord[list.size()];
			for (int i = 0; i < list.size(); i++) {
				customers[i] = readCustomerById(idMapper.createIntIdentifier(list.get(i).intValue()), dbLibrary, idMapper, false, false);
			}
			return customers;
		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);

		} finally {
			if (autommitTransaction) {
				dbLibrary.close();
			}
		}
	}

	/**
	 * Finds exactly one customer whose type-10 description equals flId; exchangeCustomer writes
	 * that type from CentralnyIdentyfikatorFlotowy. None or several matches raise DbException.
	 * Inactive customers are not filtered out.
	 */
	public static DataRecord readCustomerByFleetId(DbConnection3 dbLibrary, IdentifierFactory idMapper, String flId, boolean autocommit) throws DbException {

		try {

			ArrayList<Integer> list = new ArrayList<Integer>();
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT Customer.CustomerId FROM Customer  ");
			sql.append(" JOIN CustomerDescription ON (Customer.CustomerId = CustomerDescription.CustomerId AND CustomerDescription.DescType = :dDescType)  ");
			sql.append(" WHERE CustomerDescription.Description = :dDescription ");

			List parameters = new ArrayList();
			parameters.add(NamedQueryParams.param("dDescType", 10));
			parameters.add(NamedQueryParams.param("dDescription", flId));

			RecordCursor cursor = NamedQueryParams.query(dbLibrary, sql.toString(), parameters, (QueryOptions) null, false);

			while (cursor.next()) {
				DataRecord rec = cursor.getRecord();
				list.add(Integer.valueOf(RecordUtils.toInt(rec.getValue("CustomerId"))));
			}
			cursor.close();
			if (list.size() == 0)
				throw new DbException("Nie znaleziono kontrahenta o identyfikatorze flotowym: " + flId);
			if (list.size() > 1)
				throw new DbException("Znaleziono więcej niż 1 pasującego kontrahenta o identyfikatorze flotowym: " + flId);

			return readCustomerById(idMapper.createIntIdentifier(list.get(0).intValue()), dbLibrary, idMapper, false, false);
		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if (autocommit) {
				dbLibrary.close();
			}
		}

	}

	/**
	 * Delta counterpart of openAllCustomersCursor: the same details, limited to customers or
	 * accounts changed after startingPeriod. One parameter list serves every query. dLastUpdate2
	 * and dLastUpdate3 are added only in account mode, the mode in which the queries that use them
	 * are built. On any failure the connection is closed before DbException is thrown.
	 */
	@SuppressWarnings("unchecked")
	public static RecordCursor openCustomerDeltaCursor(DbConnection3 dbLibrary, boolean unusedFlag, boolean synchronizeAccounts, boolean fullCustomerSynch,boolean readPrepaymentCards ,DatePeriod startingPeriod,IdentifierFactory idMapper ) throws DbException { 
		try{
			List parameters = new ArrayList();
			parameters.add(NamedQueryParams.param("dLastUpdate", startingPeriod.toDate())); 
			if(synchronizeAccounts) {
			   parameters.add(NamedQueryParams.param("dLastUpdate2", startingPeriod.toDate()));	
		       parameters.add(NamedQueryParams.param("dLastUpdate3", startingPeriod.toDate()));
			}
			
			String [] skipFieldTable={"CustomerId"};
			CustomerDataSet customerSet=new CustomerDataSet(dbLibrary,idMapper,synchronizeAccounts,fullCustomerSynch );
			customerSet.setKeyFields(skipFieldTable); 
			
			customerSet.addDetail("CustomerCard", NamedQueryParams.query(dbLibrary, buildCustomerCardSelect(synchronizeAccounts,readPrepaymentCards), parameters, (QueryOptions) null, false));   
			customerSet.addDetail("CustomerDescription", NamedQueryParams.query(dbLibrary, buildCustomerDescriptionSelect(true), parameters, (QueryOptions) null, false));
			if(synchronizeAccounts) {
			  customerSet.addDetail("LicensePlateTable", NamedQueryParams.query(dbLibrary, buildLicensePlateSelect(true), parameters, (QueryOptions) null, false));
			  if(fullCustomerSynch) {
			    customerSet.addDetail("CustomerAccountSynch", NamedQueryParams.query(dbLibrary, buildCustomerAccountSelect(true), parameters, (QueryOptions) null, false));
			    customerSet.addDetail("CustomerAccountMother", NamedQueryParams.query(dbLibrary, buildAccountMotherSelect(true), parameters, (QueryOptions) null, false));
			    customerSet.addDetail("CustomerAccountChild", NamedQueryParams.query(dbLibrary, buildAccountChildSelect(true), parameters, (QueryOptions) null, false));
			    customerSet.addDetail("CustomerPersonTypeSynch", NamedQueryParams.query(dbLibrary, buildCustomerPersonTypeSelect(true), parameters, (QueryOptions) null, false));
			    customerSet.addDetail("CustomerConsentSynch", NamedQueryParams.query(dbLibrary, buildConsentStatusSelect(true), parameters, (QueryOptions) null, false));
			  }  
			}  
		    return NamedQueryParams.query(dbLibrary, buildCustomerUpdatedSelect(synchronizeAccounts), parameters, customerSet,true);

		} catch(Throwable e ){
			dbLibrary.close();
			throw new DbException(e.getMessage(), e); 
		}
	}

	/**
	 * Counts the customers changed after startingPeriod. In account mode the IN subquery counts a
	 * customer once, even when several of its accounts changed. The count column Ile is mapped to
	 * the name Count. Errors are replaced by a message prefixed with the connection description,
	 * without the original cause.
	 */
	public static int countCustomersSince(DbConnection3 dbLibrary, DatePeriod startingPeriod, boolean synchronizeAccounts)   throws DbException  {
        
		String sqlLocation="[TSqlDbFactoryCustomer:customerCountSinceLastUpdate]"+dbLibrary.getDescription();
		try {
		  
		  	List parameters = new ArrayList();
			parameters.add(NamedQueryParams.param("dLastUpdate", startingPeriod.toDate()));	 
			StringBuilder sql=new StringBuilder("SELECT Count(*) as Ile From Customer Where LastUpdate>:dLastUpdate");
			if ( synchronizeAccounts ) {
			
			 sql = new StringBuilder();
			 sql.append("  SELECT Count(*) as Ile From Customer  ");
			 sql.append("  WHERE Customer.CustomerId in(  ");
			 sql.append("  SELECT Customer.CustomerId FROM Customer  ");
			 sql.append("  LEFT JOIN CustomerAccount ON CustomerAccount.CustomerId = Customer.CustomerId ");	
			 sql.append("  WHERE Customer.LastUpdate > :dLastUpdate OR CustomerAccount.LastUpdate > :dLastUpdate2 OR CustomerAccount.LastUpdateBalance > :dLastUpdate3  ");      
			 sql.append("   )  "); 
			 parameters.add(NamedQueryParams.param("dLastUpdate2", startingPeriod.toDate()));
			 parameters.add(NamedQueryParams.param("dLastUpdate3", startingPeriod.toDate()));
			}
			DataRecord rec= NamedQueryParams.querySingle(dbLibrary, sql.toString(), parameters, DbConnectionFactory.columnMapping("Count", "Ile"), "", true);
		    return rec.getInteger("Count"); 
		} catch(RecordException ex){
			throw new DbException(sqlLocation+"Wystąpił błąd przy odczycie ilości klientów bazie");
		}catch(DbException  ex){ 
			throw new DbException(sqlLocation+"Wystąpił błąd przy odczycie ilości klientów bazie");
		}
	}
	/**
	 * Returns "" when the customer row does not exist; for an existing row it returns whatever
	 * getString gives for its ExternalId.
	 */
	public static String readExternalId(ProductRef2 customerId, DbConnection3 session, IdentifierFactory mapper, boolean autoCloseSession ) throws DbException{
		ArrayList params =  DbConnectionFactory.idParams(customerId, mapper);
		DataRecord result=DbConnectionFactory.querySingle(session,selectExternalIdSql(), params, new DbQueryOptions(),  autoCloseSession);
		if(result==null) return  "";
		return result.getString("ExternalId");
		
	}
	

	/**
	 * Copies a DataRecord into a Customer entity. Missing optional fields get fixed defaults:
	 * retail and customer flags 1, the other role flags 0, price level 1, and payment term and
	 * shop number 0. Text is truncated to column limits. deleteTxtFld blanks name, address, phone,
	 * email and short name, while BankName, BankAccount and NIP are still copied. Any Throwable
	 * becomes RecordException.
	 */
	private static void fillCustomerFields(Customer customer,DataRecord rc,boolean fillLoyalty,boolean fillDiscountRate,boolean deleteTxtFld,DbConnection3 session ) throws RecordException {
		
	try{	
		// A missing or null IsDeleted means active; a present value is inverted into IsActive.
		if ( rc.hasField("IsDeleted") && rc.getValue("IsDeleted") != null ){
			customer.setIsActive( rc.getBoolean("IsDeleted") ? 0 : 1 );
		}else{  
			customer.setIsActive( 1 );
		}
		customer.setName( deleteTxtFld ? "" : Paths.truncate( rc.getString("Name"), 255 ) );
		customer.setCity( deleteTxtFld ? "" : Paths.truncate( rc.getString("City"), 120 ) );
		customer.setZipCode( deleteTxtFld ? "" : Paths.truncate( rc.getString("ZIPCode"), 20 ) );
		customer.setStreet( deleteTxtFld ? "" : Paths.truncate( rc.getString("Street"), 120 ) );
		if( rc.hasField("House") ){
			customer.setHouse( deleteTxtFld ? "" : Paths.truncate( rc.getString("House"), 120 ) );
		}else{
			customer.setHouse("");
		}
		if( rc.hasField("Apartment") ){
			customer.setApartment( deleteTxtFld ? "" : Paths.truncate(rc.getString("Apartment"), 120) );
		}else{
			customer.setApartment("");
		}
		
		customer.setBankName( Paths.truncate( rc.getString("BankName"), 255 ) );
		// The postal and administrative fields are reset to empty first, so values missing from
		// the record do not survive from the row loaded earlier.
		customer.setPostOffice("");
		customer.setPowiat("");
		customer.setWojewodztwo("");
		customer.setGmina("");
		customer.setPhoneNumber("");

		if ( rc.hasField("Poczta") ) customer.setPostOffice( deleteTxtFld ? "" : Paths.truncate(rc.getString("Poczta"), 255) );
		if ( rc.hasField("Powiat") ) customer.setPowiat( deleteTxtFld ? "" : Paths.truncate(rc.getString("Powiat"), 255) );
		if ( rc.hasField("Wojewodztwo") ) customer.setWojewodztwo( deleteTxtFld ? "" : Paths.truncate(rc.getString("Wojewodztwo"), 255) );
		if ( rc.hasField("Gmina") ) customer.setGmina( deleteTxtFld ? "" : Paths.truncate(rc.getString("Gmina"), 255) );
		customer.setPhoneNumber( deleteTxtFld ? "" : Paths.truncate( rc.getString("PhoneNumber"), 20 ) );
		customer.setBankAccount( Paths.truncate( rc.getString("BankAccount"), 40 ) );
		customer.setNip( Paths.truncate( rc.getString("NIP"), 20 ) );
		if( !deleteTxtFld && rc.hasField("Email") && rc.getValue("Email") != null ){
			customer.setEmail( Paths.truncate( rc.getString("Email"), 120 ) );
		}else{
			customer.setEmail("");
		}
		// DiscountLevel, DefaultPaymentForm and the NameOnTransfer fields are set to null when
		// missing, which clears any stored value.
		if( rc.hasField("DiscountLevel") && rc.getInteger("DiscountLevel") != null ){
			customer.setDiscountLevel( rc.getInteger("DiscountLevel") );
		}else{  
			customer.setDiscountLevel( (Integer)null );
		}
		// True only when the caller saw a non-null value, so an absent value keeps whatever the
		// entity already held.
		if ( fillLoyalty) {
			customer.setLoyaltyPoints( AmountFactory.of( rc.getDecimal("LoyaltyPoints") ) ); 
		}
		if (  fillDiscountRate) {
			customer.setDiscountRate( AmountFactory.of( rc.getDecimal("DiscountRate") ) );
		}
		if ( rc.hasField("isRetailCustomer") ) {
			customer.setIsRetailCustomer( rc.getBoolean("isRetailCustomer") ? 1 : 0 );
		} else {
			customer.setIsRetailCustomer(1);
		} 
		if ( rc.hasField("isCustomer") ){
			customer.setIsCustomer( rc.getBoolean("isCustomer") ? 1 : 0 );
		} else {
			customer.setIsCustomer(1);
		}
		if ( rc.hasField("isManufacturer") ) {
			customer.setIsManufacturer( rc.getBoolean("isManufacturer") ? 1 : 0 );
		} else{
			customer.setIsManufacturer(0);
		} 
		if ( rc.hasField("isSupplier") ) {
			customer.setIsSupplier( rc.getBoolean("isSupplier") ? 1 : 0 );
		} else{
			customer.setIsSupplier(0);
		} 
		if ( rc.hasField("isShop") ) {
			customer.setIsShop( rc.getBoolean("isShop") ? 1 : 0 );
		} else{
			customer.setIsShop(0);
		} 
		if ( rc.hasField("isCentralStore") ) {
			customer.setIsCentralStore( rc.getBoolean("isCentralStore") ? 1 : 0 );
		} else{
			customer.setIsCentralStore(0);
		} 
		if( !deleteTxtFld && rc.hasField("AbbrevName") && rc.getString("AbbrevName") != null ){
			customer.setAbbrevName( Paths.truncate( rc.getString("AbbrevName"), 40 ) );
		}else{
			customer.setAbbrevName("");
		}
		if ( rc.hasField("DefaultPaymentForm") && rc.getInteger("DefaultPaymentForm") != null ){
			customer.setDefaultPaymentForm( rc.getInteger("DefaultPaymentForm") );
		}else{  
			customer.setDefaultPaymentForm( (Integer)null );
		}
		if (rc.hasField("DefaultPriceLevel") && rc.getInteger("DefaultPriceLevel") != null ){
			customer.setDefaultPriceLevel( rc.getInteger("DefaultPriceLevel") );
		}else{
			customer.setDefaultPriceLevel(1);
		}
		if (rc.hasField("DefaultPaymentTerm") && rc.getInteger("DefaultPaymentTerm") != null) {
			customer.setDefaultPaymentTerm(rc.getInteger("DefaultPaymentTerm"));
		} else  {
			customer.setDefaultPaymentTerm(0);
		}
		if (rc.hasField("ShopNumber") && rc.getInteger("ShopNumber") != null) {
			customer.setShopNumber(rc.getInteger("ShopNumber"));
		} else {
			customer.setShopNumber(0);
		}
		// The country is cleared first. KontrKrajId wins when present and is resolved through the
		// country's external id, leaving null when no country matches. Otherwise a non-empty
		// CountryId identifier is mapped through the static idMapper.
		customer.setCountryId((Integer)null);
		if ( rc.hasField("KontrKrajId") && rc.getInteger("KontrKrajId") != null ) { 
			Country cs=Country.readByExternalId(session, Integer.toString(rc.getInteger("KontrKrajId").intValue()),false);
			if(cs!=null) {
			   customer.setCountryId(cs.getId()); 
			} else {
			   customer.setCountryId((Integer)null);
		    }
		} else if( rc.hasField("CountryId") && rc.getId("CountryId") != null ) {	
			ProductRef2 countryId = rc.getRef("CountryId");
			if (!countryId.isEmpty()) {
				customer.setCountryId( idMapper.toLocalId(countryId));
			}
		}
		
		String nameOnTransfer1="NameOnTransfer1";
		String nameOnTransfer2="NameOnTransfer2";
		if(rc.hasField(nameOnTransfer1) && rc.getString(nameOnTransfer1)!=null ) {
			customer.setNameOnTransfer1(rc.getString(nameOnTransfer1));
		}else{
			customer.setNameOnTransfer1(null);
		}
		if(rc.hasField(nameOnTransfer2) && rc.getString(nameOnTransfer2)!=null ) {
			customer.setNameOnTransfer2(rc.getString(nameOnTransfer2));
		}else{
			customer.setNameOnTransfer2(null);
		}
		String customerIsPerson="CustomerIsPerson";
		// A missing or null CustomerIsPerson stores null rather than 0.
		if(rc.hasField(customerIsPerson) && rc.getBoolean(customerIsPerson)!=null ) {
			customer.setIsPerson(rc.getBoolean(customerIsPerson) ? 1 :0);
		}else{
			customer.setIsPerson((Integer)null);
		}
	} catch (Throwable e){
		e.printStackTrace();
		throw new RecordException(e.getMessage(), e);
	}
	}
	private static String deleteCustomerCardSql(){
		return " delete from CustomerCard where CustomerCardId=?";
	}
	
	private static String insertCustomerCardSql(){
		return "INSERT INTO CustomerCard(IsActive,CardCode,CardType,ValidFrom,ValidUntil,CustomerId,IsSuspended) VALUES(?,?,?,?,?,?,?)";
	}
	private static String updateCustomerExtIdSql(boolean synchronizeAccounts){
		// Locates customers by ExternalId, so every row sharing that id gets the new IsActive.
		// LastUpdate is stamped so the delta cursors pick up the change.
		return "UPDATE Customer SET IsActive = ?, LastUpdate = GETDATE()" +(synchronizeAccounts?", SyncLastUpdate = GETDATE() ":"") + " WHERE externalid = ? ";
	}
	
	

	/**
	 * Inserts or updates one customer identified by CustomerExtId inside one transaction. It then
	 * reconciles the customer's cards, typed descriptions, person types, bank accounts, driver
	 * names and license plates. A customer flagged isCustomerNoReplicateToPos is skipped when
	 * unknown and has its personal text blanked when known. Any failure in the body is wrapped,
	 * rolled back and rethrown as DbException. The connection is closed at the end when
	 * autommitTransaction is true.
	 */
	public static void exchangeCustomer(DataRecord customer,  DbConnection3 dbLibrary, String accessLevel, boolean isLoyalty, boolean autommitTransaction, IdentifierFactory idMapper, SyncLogger syncLogger, boolean isTransfer) throws DbException {
		
		try{
			beginTransaction(dbLibrary);
			
			try{ 
				boolean readLoyaltyPoints = customer.hasField("LoyaltyPoints") && customer.getDecimal("LoyaltyPoints")!=null; 
				boolean readDiscountRate  = customer.hasField("DiscountRate")  && customer.getDecimal("DiscountRate")!=null ; 
				 
				boolean isExistingCustomer=false;
				String extId = customer.getString("CustomerExtId");     
				Customer customerDB=null;
				// A null or empty extId skips the lookup and creates a new customer carrying that
				// value as its ExternalId.
				if( extId != null && !extId.equalsIgnoreCase("")){
					customerDB = Customer.readByExternalId(dbLibrary, extId, false, false);
				}
				if(customerDB==null){   
					customerDB= new Customer();   
					customerDB.setExternalId(extId);     
				} else isExistingCustomer=true;
				boolean isLocalTxtFld=false;
				String description="";
				// An unknown customer with this flag is not created: the empty transaction is
				// committed and the method returns. A known customer keeps its row, but its
				// personal text is cleared and its name replaced by the label pickCardLabel builds
				// from its cards.
				if ( customer.hasField("isCustomerNoReplicateToPos") && customer.getBoolean("isCustomerNoReplicateToPos") ){ 
					if( !isExistingCustomer) { 
						commitQuietly(dbLibrary);
						return;     	
					}else {
						isLocalTxtFld=true;
					}	
					description=pickCardLabel(CustomerCard.readByCustomerExternalId(dbLibrary, extId, false));
				}
				fillCustomerFields(customerDB, customer, readLoyaltyPoints, readDiscountRate, isLocalTxtFld,dbLibrary );  
				if(isLocalTxtFld) {
					syncLogger.info("Czyszczenie danych personalnych kontrahenta (identyfikator lokalny:["+customerDB.getCustomerId()+"], identyfikator zewnętrzny: ["+customerDB.getExternalId()+"])");
					customerDB.setName(description);
				}
				customerDB.write(true, true, dbLibrary, false);
				
				DataMap cusIdMap = new DataMap();
				cusIdMap.put("CustomerId",idMapper.createIntIdentifier(customerDB.getCustomerId().intValue()));
				
				DataRecord customerRec = RecordUtils.merge(customer, cusIdMap);     
				// Customers that support accounts keep their cards out of this exchange; the card
				// blocks and the inactive-card purge run only when this flag is off.
				boolean supportAccount=customerRec.hasField("IsSupportCustomerAccount") && customerRec.getBoolean("IsSupportCustomerAccount");
				if(isTransfer && !isLoyalty && !supportAccount) {
					deleteInactiveCustomerCards(extId,  dbLibrary, idMapper, false);
				}   
				// Reread by external id to get the local id. readCustomerByExtId takes the highest
				// CustomerId for the external id, which is the row just written when the external
				// id is unique.
				DataRecord db_rec = readCustomerByExtId(extId, dbLibrary, idMapper);  
				int customerId = idMapper.getIntValue(db_rec.getRef("CustomerId"));
			         
				//Karty klienta
				if( customerRec.hasField("Cards") && !supportAccount){
					RecordList cards = customerRec.getList("Cards");
					
					// Transfer mode first deletes stored cards whose code does not appear,
					// non-blank, in the incoming list. Codes are compared ignoring case. The card
					// ids are mapped through the static idMapper.
					if(isTransfer){
						RecordList db_customerCards = readCustomerCardsByCustomerId(customerId, dbLibrary, false);
						
							for(int con =0; con < db_customerCards.size(); con++ ){
								boolean isInCard = true;
								DataRecord db_card = (DataRecord)db_customerCards.get(con);
								for(int in = 0; in < cards.size(); in++){
									DataRecord card = (DataRecord)cards.get(in);
									if(card.getString("CardCode").trim().length() > 0 && db_card.getString("CardCode").equalsIgnoreCase(card.getString("CardCode")) && !db_card.getBoolean("IsDeleted")){
										isInCard = false;
									}
								}
								if(isInCard){
									ArrayList<QueryParam2> customerParams= new ArrayList<QueryParam2>();
					        		customerParams.add(DbConnectionFactory.param(1, CustomerDataExchange.idMapper.getIntValue(db_card.getRef("customercardid"))));
					        		DbConnectionFactory.execute(dbLibrary, deleteCustomerCardSql(), customerParams, "", false);
								}
							}
						
					}
					
					// Stored cards are read again so the decision below sees the deletions just
					// made.
					RecordList dbCards = readCustomerCardsByCustomerId(customerId, dbLibrary, false);
					
					// actionType 1 updates, 2 inserts and 0 skips. A code match with a stored card
					// that is not deleted gives 1 and stops the scan; otherwise 2 is left.
					// Example: stored X and Y with incoming Y give 2 after X, then 1 at Y, while
					// incoming Z ends with 2. A blank code forces 0.
					for(int i =0; i < cards.size(); i++){
						DataRecord card = (DataRecord)cards.get(i);
						int actionType = 0;
						
						for(int j = 0; j < dbCards.size(); j++){
							DataRecord db_card = ( DataRecord)dbCards.get(j);
							
							if(card.getString("CardCode").equalsIgnoreCase(db_card.getString("CardCode")) && !db_card.getBoolean("IsDeleted") ){
								
								// A null ValidFrom on either side is replaced by the instant 1 ms
								// after the epoch. Two missing dates then compare equal, and the
								// comparison does not receive null.
								Date dvw_c = card.getDate("ValidFrom");
							    if(dvw_c == null){
							    	dvw_c = DateUtils.fromMillis(1L).toDate();
							    }
							    
							    Date dvw_db = db_card.getDate("ValidFrom");
							    if(dvw_db==null){
							    	dvw_db = DateUtils.fromMillis(1L).toDate();
							    }
								
								if(dvw_c.compareTo(dvw_db) != 0){
									actionType = 1;
								}else if(card.getDate("ValidUntil").compareTo(db_card.getDate("Date")) != 0){
									actionType = 1;
								}else if(card.getInteger("CardType").intValue() != db_card.getInteger("CardType").intValue()){
									actionType = 1;
								}else{
									actionType = 1;
								}
								break;
							}
							actionType = 2;
						}
						if(dbCards.size() == 0)actionType = 2;
						if(card.getString("CardCode").trim().length() == 0)actionType = 0;
						switch(actionType ){
						case(1):
							ArrayList<QueryParam2> updateParams = buildCardUpdateParams(card, db_rec);
							DbConnectionFactory.execute(dbLibrary, updateCustomerCardSql(), updateParams, "", false);
							break;
						case(2):
							ArrayList<QueryParam2> insertParams = buildCardInsertParams(card, db_rec);
							DbConnectionFactory.execute(dbLibrary, insertCustomerCardSql(), insertParams, "", false);
							break;
						default:
							break;
						}
					}
							
				}   
				     
				//Zmienne pomocnicze dla opisow kontrahenta
				List descType = new ArrayList();
				// The description types this method reads once into descs, keyed by type.
				descType.add(6);
				descType.add(7);
				descType.add(11);
				descType.add(12);
				descType.add(13);
				descType.add(14);
				descType.add(16);
				descType.add(15);
				descType.add(10);
				descType.add(9);
				descType.add(8);
				descType.add(19);
				descType.add(20);
				HashMap<Integer, CustomerDescription> descs = CustomerDescription.readByTypes(dbLibrary, customerId, descType, false);
				
				String value = "";
				boolean payerTax = true;
				boolean payeeTax = true;
				// Both payer fields must be present. Types 6 and 7 hold "1" or "0": a missing row
				// is created only for true, and an existing row is updated when its text differs.
				if( customerRec.hasField("OdbPlatnik") && customerRec.hasField("DostPlatnik") ){     
					//Obsługa opisu Platnik Kontrahenta otrzymującego
					payerTax = customerRec.getBoolean("OdbPlatnik");
					CustomerDescription desc = descs.get(6);
					value = (payerTax?"1":"0");
					if(desc == null ){
						if(payerTax){
							desc = new CustomerDescription();
							desc.setCustomerId( customerId );
							desc.setOrdinal(0);
							desc.setDescType(6);
							desc.setDescription( value );
							desc.write(false, dbLibrary, false);
						}
					}else{
						if(!desc.getDescription().equals(value)){
							desc.setDescription( value );
							desc.update(dbLibrary);
						}
					}
					//Obsługa opisu Platnik Kontrahenta wystawiającego
					payeeTax = customerRec.getBoolean("DostPlatnik");
					desc = descs.get(7);
					value  = (payeeTax?"1":"0");
					if(desc == null ){
						if(payeeTax){
							desc = new CustomerDescription();
							desc.setCustomerId( customerId );
							desc.setOrdinal(0);
							desc.setDescType(7);
							desc.setDescription( value );
							desc.write(false, dbLibrary, false);
						}
					}else{
						if( !desc.getDescription().equals(value) ){
							desc.setDescription( value );
							desc.update(dbLibrary);
						}
					}
				}
				
				// A value is stored as its text in type 19. A null value, or one whose toString
				// fails, deletes the row. The same type is handled again further down through
				// hasValue and getInteger.
				if(customerRec.hasField("PodmiotPowiazany")){
					Object contrValue = null;
					try{
						contrValue = customerRec.getValue("PodmiotPowiazany");
						contrValue = contrValue.toString();
					}catch(Exception ex){
						contrValue = null;
					}
					if(contrValue == null ){
						CustomerDescription.delete(dbLibrary, customerId, 19);
					}else{
						CustomerDescription desc = new CustomerDescription();
						desc.setCustomerId( customerId );
						desc.setOrdinal(0);
						desc.setDescType(19);
						desc.setDescription( (String)contrValue );
						desc.write(true, dbLibrary, false);
					}
				}
				
				// All four fields must be present. Types 11 and 12 are kept as a "0" row while
				// false: true deletes a stored "0" row and false writes one. Type 13 stores the
				// integer as text. Type 14 holds "1" while BlokadaSprzedazy is true and is deleted
				// otherwise.
				if( customerRec.hasField("CzynnyPodatnikUE") && customerRec.hasField("CzynnyPodatnikNonUE") && customerRec.hasField("CzynnyPodatnikVat") && customerRec.hasField("BlokadaSprzedazy") ){     
					//Obsługa opisu CzynnyPodatnikUE Kontrahenta otrzymującego
					payerTax = customerRec.getBoolean("CzynnyPodatnikUE");
					CustomerDescription desc = descs.get(11);
					if(payerTax){
						if( desc != null && desc.getDescription().equals("0") ){
							CustomerDescription.delete(dbLibrary, customerId, desc.getDescType().intValue());
						}
					}else{
						desc = new CustomerDescription();
						desc.setCustomerId( customerId );
						desc.setOrdinal(0);
						desc.setDescType(11);
						desc.setDescription( "0" );
						desc.write(true, dbLibrary, false);
					}
					//Obsługa opisu CzynnyPodatnikNonUE
					payeeTax = customerRec.getBoolean("CzynnyPodatnikNonUE");
					desc = descs.get(12);
					if(payeeTax){
						if( desc != null && desc.getDescription().equals("0") ){
							CustomerDescription.delete(dbLibrary, customerId, desc.getDescType().intValue());
						}
					}else{
						desc = new CustomerDescription();
						desc.setCustomerId( customerId );
						desc.setOrdinal(0);
						desc.setDescType(12);
						desc.setDescription( "0" );
						desc.write(true, dbLibrary, false);
					}
					int uE13 = customerRec.getInteger("CzynnyPodatnikVat");
					CustomerDescription desc13 = descs.get(13);
					if(desc13 == null){
						desc13 = new CustomerDescription();
						desc13.setCustomerId( customerId );
						desc13.setOrdinal(0);
						desc13.setDescType(13);
						desc13.setDescription( String.valueOf(uE13) );
						desc13.insert(dbLibrary);
					} else if( !desc13.getDescription().equals(String.valueOf(uE13)) ){
						desc13 = new CustomerDescription();
						desc13.setCustomerId( customerId );
						desc13.setOrdinal(0);
						desc13.setDescType(13);
						desc13.setDescription( String.valueOf(uE13) );
						desc13.update(dbLibrary);
					}
					boolean isBlockage = customerRec.getBoolean("BlokadaSprzedazy");
					CustomerDescription desc14 = descs.get(14);
					if( isBlockage ){
						if( desc14 == null ){
							desc14 = new CustomerDescription();
							desc14.setCustomerId( customerId );
							desc14.setOrdinal(0);
							desc14.setDescType(14);
							desc14.setDescription( "1" );
							desc14.insert(dbLibrary);
						}
					}else{
						if( desc14 != null ){
							CustomerDescription.delete(dbLibrary, customerId, desc14.getDescType().intValue());
						}
					}
				}  
 
				// The payer customer's local id is resolved from its ExtId and kept as text in
				// this customer's type-8 description. No ExtId, or a lookup giving null, deletes
				// the row.
				if(customerRec.hasField("PlatnikKontrahenta") ){
					Integer contrId = null;
					DataRecord payer = null;
					payer = customerRec.getRecord("PlatnikKontrahenta");
					if( payer.hasField("ExtId") ){   
						contrId = Customer.readIdByExternalId(dbLibrary, customerRec.getRecord("PlatnikKontrahenta").getString("ExtId"), false);
					}

					CustomerDescription desc8 = descs.get(8);
					if( contrId != null){
						if( desc8 == null ){
							desc8 = new CustomerDescription();
							desc8.setCustomerId( customerId );
							desc8.setOrdinal(0);
							desc8.setDescType(8);
							desc8.setDescription( String.valueOf(contrId) );
							desc8.insert(dbLibrary);
						}else{
							if( contrId.compareTo(desc8.getCustomerId()) != 0 ){  
								desc8.setDescription( String.valueOf(contrId) );
								desc8.update(dbLibrary);
							}
						}
					}else{
						if( desc8 != null ){
							CustomerDescription.delete(dbLibrary, customerId, 8);
						}
					}
				}
				// Reverse side of type 8: the listed customers must have a type-8 row naming this
				// customer. Listed customers without a type-8 row get one, and unlisted customers
				// whose type-8 row names this customer lose it. A listed customer whose row names
				// someone else is left as it is.
				if(customerRec.hasField("KontrahentPlatnikiem") && customerRec.getList("KontrahentPlatnikiem").size() > 0){
					ArrayList<String> extIds = new ArrayList<String>();
					RecordList customerRecs = customerRec.getList("KontrahentPlatnikiem");
					for(int i=0;i<customerRecs.size();i++){
						DataRecord rec = (DataRecord)customerRecs.get(i);
						extIds.add(rec.getString("ExtId"));
					}
					
					HashMap<String,DataRecord> custs = Customer.readByExternalIds(dbLibrary, extIds, false);
			        
					HashSet<Integer> ids = new HashSet<Integer>();
					Iterator iter = custs.values().iterator();
					while(iter.hasNext()){
						DataRecord rec = (DataRecord)iter.next();
						ids.add(rec.getInteger("customerid"));
					}

					// All type-8 descriptions, keyed by customer id as the lookups below use them.
					// Matched entries are removed, so the rest can be checked for stale links.
					HashMap<Integer, CustomerDescription> descs2 = CustomerDescription.readByType(dbLibrary, 8, false);
					iter = ids.iterator();
					while(iter.hasNext()){
			        	Integer i = (Integer)iter.next();
			        	if(descs2.containsKey(i)){
			        		descs2.remove(i);
			        	}else{
			        		CustomerDescription newCusDesc = new CustomerDescription();
							newCusDesc.setCustomerId( i );
							newCusDesc.setOrdinal(0);
							newCusDesc.setDescType(8);
							newCusDesc.setDescription( String.valueOf(customerId) );
							newCusDesc.insert(dbLibrary);
			        	}
			        }
					iter = descs2.values().iterator();
					while(iter.hasNext()){
			        	CustomerDescription cusDesc = (CustomerDescription)iter.next();
			        	if(String.valueOf(customerId).equals(cusDesc.getDescription())){
			        		CustomerDescription.delete(dbLibrary, cusDesc.getCustomerId().intValue(), 8);
			        	}
			        }
					
				}
				// Type 9 follows the same rule as types 6 and 7: it is created only for true and
				// updated when the text differs.
				if( customerRec.hasField("ZgodaPrzetwarzania") && customerRec.getValue("ZgodaPrzetwarzania") != null ){     
					//Obsługa opisu Zgoda kontrahenta na przetwarzanie danych
					boolean agreement = customerRec.getBoolean("ZgodaPrzetwarzania");
					CustomerDescription desc = descs.get(9);
					value = (agreement?"1":"0");
					if(desc == null ){
						if(agreement){
							desc = new CustomerDescription();
							desc.setCustomerId( customerId );
							desc.setOrdinal(0);
							desc.setDescType(9);
							desc.setDescription( value );
							desc.write(false, dbLibrary, false);
						}
					}else{
						if( !desc.getDescription().equals(value) ){
							desc.setDescription( value );
							desc.update(dbLibrary);
						}
					}
				}
				// Type 10, which readCustomerByFleetId searches, is inserted, updated or deleted
				// to follow the field; a null value deletes it.
				if( customerRec.hasField("CentralnyIdentyfikatorFlotowy") ){  
					String identFlot = customerRec.getString("CentralnyIdentyfikatorFlotowy");    
					CustomerDescription desc = descs.get(10);
					if(desc == null ){
						if(identFlot != null){
							desc = new CustomerDescription();
							desc.setCustomerId( customerId );
							desc.setOrdinal(0);
							desc.setDescType(10);
							desc.setDescription( identFlot );
							desc.insert(dbLibrary);
						}
					}else{
						if( identFlot == null ){
							CustomerDescription.delete(dbLibrary, desc.getCustomerId().intValue(), desc.getDescType().intValue());
						}
						else{
							if(desc.getDescription().compareTo(identFlot) != 0){
								desc.setDescription( identFlot );
								desc.update(dbLibrary);
							}
						}
					}
				}
				// Type 16 follows the field the same way: null deletes, a different text updates,
				// and a new non-null value inserts.
				if( customerRec.hasField("OkresRozliczeniowy")  ){ 
					String settlementPeriod = customerRec.getString("OkresRozliczeniowy");    
					CustomerDescription desc = descs.get(16);
					if(desc == null ){
						if(settlementPeriod != null){
							desc = new CustomerDescription();
							desc.setCustomerId( customerId );
							desc.setOrdinal(0);
							desc.setDescType(16);
							desc.setDescription( settlementPeriod );
							desc.insert(dbLibrary);
						}
					}else{
						if( settlementPeriod == null ){
							CustomerDescription.delete(dbLibrary, desc.getCustomerId().intValue(), desc.getDescType().intValue());
						}
						else{
							if(desc.getDescription().compareTo(settlementPeriod) != 0){
								desc.setDescription( settlementPeriod );
								desc.update(dbLibrary);
							}
						}
					}
				}
				// Type 15 takes the date as yyyyMMdd text; unlike writeCustomer, this method skips
				// no date.
				if( customerRec.hasField("CzynnyPodatnikVatDataSpr") && customerRec.getDate("CzynnyPodatnikVatDataSpr") != null ){
					String rozliczenie = DateUtils.fromDate(customerRec.getDate("CzynnyPodatnikVatDataSpr")).format("yyyyMMdd");
					CustomerDescription desc = descs.get(15);
					if(desc == null ){
						desc = new CustomerDescription();
						desc.setCustomerId( customerId );
						desc.setOrdinal(0);
						desc.setDescType(15);
						desc.setDescription( rozliczenie );
						desc.write(false, dbLibrary, false);
					}else{
						if( !desc.getDescription().equals(rozliczenie) ){
							desc.setDescription( rozliczenie );
							desc.update(dbLibrary);
						}
					}
				}
				// Person types arrive as TypOsId values. PersonType.readByIds must find one type
				// per id; otherwise the exchange aborts with DbException and is rolled back. The
				// links are then diffed without change-log rows: missing ones are inserted and
				// unmatched stored ones deleted.
				if(customerRec.hasField("KthTypOs") ){ 
					
					List<String> descIdsNew = new ArrayList<String>();
					String descIdNew = "";
					
					List<PersonType> personTypes = new ArrayList<PersonType>(); 
					
					//Tworzenie listy kodów przypisanych do klienta
					RecordList personTypesRecs = customerRec.getList("KthTypOs");
					
					for(int p=0;p<personTypesRecs.size();p++){ 
						DataRecord rec = (DataRecord)personTypesRecs.get(p);
						descIdNew = rec.getInteger("TypOsId").toString();
						descIdsNew.add(descIdNew);
					}	
					if ( descIdsNew.size() > 0 ) {
						personTypes = PersonType.readByIds(dbLibrary, descIdsNew, false);
					}
					if( personTypes.size() != descIdsNew.size() ) throw new DbException("W bazie lokalnej brakuje typu osoby fizycznej");		
					List<PersonTypeLink> equestionarTypeLinks = PersonTypeLink.readByCustomer(dbLibrary, customerId);
					for(PersonType equestionarType : personTypes  ){
						PersonTypeLink personTypeLink = new PersonTypeLink();
						personTypeLink.setCustomerId( customerId );
						personTypeLink.setPersonTypeId(equestionarType.getId());
						
						boolean isFound = false;
						for (PersonTypeLink i : equestionarTypeLinks) {
							   if(PersonTypeLink.matches(personTypeLink, i)){
								 equestionarTypeLinks.remove(i);
								 isFound = true;
								 break;
							   }
						}
						if(!isFound){
							personTypeLink.insert(dbLibrary);
						}
					}
					
					for(PersonTypeLink link : equestionarTypeLinks){
						PersonTypeLink.delete(dbLibrary, link.getCustomerId(), link.getPersonTypeId());
					}   
				}   
				  
				// Bank accounts are matched by KBKId as external id and then inserted or updated.
				// BankId and WalId are resolved through their external ids. Primary copies
				// IsDefault, and a missing Sufix becomes "".
				if(customerRec.hasField("KontoBankoweKontr") && customerRec.getValue("KontoBankoweKontr")!=null ){
					RecordList list = customerRec.getList("KontoBankoweKontr");
					if(list.size()>0){
						for(int i=0;i<list.size();i++){
							DataRecord rec = (DataRecord)list.get(i);
							
							BankAccount bankAcc = BankAccount.readByExternalId(dbLibrary, rec.getValue("KBKId").toString(), false);
							if(bankAcc == null){
								bankAcc = new BankAccount();
								bankAcc.setExternalId(rec.getValue("KBKId").toString());
							}
							bankAcc.setName( rec.getString("Nazwa") );
							bankAcc.setNumber( rec.getString("Numer") );
							bankAcc.setIsDefault( rec.getInteger("Domyslne") );
							bankAcc.setType( rec.getInteger("Typ") );
							if(rec.hasField("BankId") && rec.getValue("BankId") != null){
								bankAcc.setBankId(BankDirectory.readByExternalId(dbLibrary, rec.getValue("BankId").toString(), false).getId());
							}else{
								bankAcc.setBankId(null);
							}
							
							bankAcc.setCurrencyId( idMapper.getIntValue( CurrencyDbFactory.readByExternalId(idMapper, rec.getValue("WalId").toString(), dbLibrary, false).getRef("CurrencyId")) );
							bankAcc.setCustomerId(customerId);
							bankAcc.setWykazVat(rec.getInteger("WykazVat"));
							bankAcc.setPrimary( bankAcc.getIsDefault());
							bankAcc.setIsActive( rec.getInteger("Aktywne"));
							
							if(rec.hasField("Sufix") && rec.getValue("Sufix") != null ){
								bankAcc.setSuffix(rec.getString("Sufix"));
							}else{
								bankAcc.setSuffix("");
							}
							
							bankAcc.write(true, dbLibrary, false);
						}
					}
				}    
				  
				// Type 17 follows this field: a non-null value inserts a missing row or updates
				// one whose text differs.
				if(customerRec.hasField("NumerSklepuMPlatform") && customerRec.getValue("NumerSklepuMPlatform")!=null ){
					String mplatformShopNumber = customerRec.getString("NumerSklepuMPlatform");    
					CustomerDescription desc = descs.get(17);
					if(desc == null ){
						if(mplatformShopNumber != null){
							desc = new CustomerDescription();
							desc.setCustomerId( customerId );
							desc.setOrdinal(0);
							desc.setDescType(17);
							desc.setDescription( mplatformShopNumber );
							desc.write(true, dbLibrary, false);
						}
					}else{
						if( mplatformShopNumber == null ){
							CustomerDescription.delete(dbLibrary, desc.getCustomerId().intValue(), desc.getDescType().intValue());
						}
						else{
							if(desc.getDescription().compareTo(mplatformShopNumber) != 0){
								desc.setDescription( mplatformShopNumber );
								desc.update(dbLibrary);
							}
						}
					}
				}
				
				// Type 18 follows this field the same way as type 17.
				if(customerRec.hasField("DomyslnyNrKasyMPlatform") && customerRec.getValue("DomyslnyNrKasyMPlatform")!=null ){
					String defaultMplatformCashNumber = customerRec.getString("DomyslnyNrKasyMPlatform");    
					CustomerDescription desc = descs.get(18);
					if(desc == null ){
						if(defaultMplatformCashNumber != null){
							desc = new CustomerDescription();
							desc.setCustomerId( customerId );
							desc.setOrdinal(0);
							desc.setDescType(18);
							desc.setDescription( defaultMplatformCashNumber );
							desc.write(true, dbLibrary, false);
						}
					}else{
						if( defaultMplatformCashNumber == null ){
							CustomerDescription.delete(dbLibrary, desc.getCustomerId().intValue(), desc.getDescType().intValue());
						}
						else{
							if(desc.getDescription().compareTo(defaultMplatformCashNumber) != 0){
								desc.setDescription( defaultMplatformCashNumber );
								desc.update(dbLibrary);
							}
						}
					}
				}
				// Second pass over type 19, storing the value as integer text. It runs after the
				// earlier block but decides from the descs snapshot read before either of them.
				if(customerRec.hasValue("PodmiotPowiazany")){ 
					String powiazanyKontrahent  = customerRec.getInteger("PodmiotPowiazany").toString();
					CustomerDescription desc = descs.get(19);
					if(desc == null ){
						if(powiazanyKontrahent != null){
							desc = new CustomerDescription();
							desc.setCustomerId( customerId );
							desc.setOrdinal(0);
							desc.setDescType(19);
							desc.setDescription( powiazanyKontrahent );
							desc.write(true, dbLibrary, false);
						}
					}else{
						if( powiazanyKontrahent == null ){
							CustomerDescription.delete(dbLibrary, desc.getCustomerId().intValue(), desc.getDescType().intValue());
						}
						else{
							if(desc.getDescription().compareTo(powiazanyKontrahent) != 0){
								desc.setDescription( powiazanyKontrahent );
								desc.update(dbLibrary);
							}
						}
					}
				}
				
				// Type 20 exists only while the value differs from VatPriceMode.zpvWgKonfiguracji.
				// Such a value inserts or updates the row, while the configured value deletes it.
				// The text comparison ignores case.
				if(customerRec.hasValue("ZakupPrzeliczacVatWStawkach")){ 
					Integer zakupPrzeliczacVatWStawkach  = customerRec.getInteger("ZakupPrzeliczacVatWStawkach");
					CustomerDescription desc = descs.get(20);
					if(desc == null ){
						if(zakupPrzeliczacVatWStawkach.intValue() != VatPriceMode.zpvWgKonfiguracji.getValue()){
							desc = new CustomerDescription();
							desc.setCustomerId( customerId );
							desc.setOrdinal(0);
							desc.setDescType(20);
							desc.setDescription( zakupPrzeliczacVatWStawkach.toString() );
							desc.write(true, dbLibrary, false);
						}
					}else{
						if( zakupPrzeliczacVatWStawkach.intValue() == VatPriceMode.zpvWgKonfiguracji.getValue()){
							CustomerDescription.delete(dbLibrary, desc.getCustomerId().intValue(), desc.getDescType().intValue());
						}
						else{
							if(false==zakupPrzeliczacVatWStawkach.toString().equalsIgnoreCase(desc.getDescription())){
								desc.setDescription( zakupPrzeliczacVatWStawkach.toString() );
								desc.update(dbLibrary);
							}
						}
					}
				}
 
				// Driver names and plates are reconciled last, against the stored lists in db_rec,
				// which was read right after the customer write.
				syncDriverNames(customerId, db_rec,customerRec, dbLibrary) ;  
				  
				syncLicensePlates(customerId, db_rec, customerRec, supportAccount, dbLibrary,syncLogger) ;   
			}catch(Throwable e){
				throw new DbException("Dataexchange - Błąd przy dodaniu lub aktualizacji klienta", e);
			}   
          
		    commitQuietly(dbLibrary);  
		}catch(DbCommitException e){
			throw new DbException("Dataexchange - Błąd przy dodaniu lub aktualizacji klienta - mie mozna rozpocząć tranzakcji", e);
		}catch(DbException e){
			rollbackQuietly(dbLibrary);
			throw new DbException("Dataexchange - Błąd przy dodaniu lub aktualizacji klienta"+e.getMessage(), e);
		} finally {
			if (autommitTransaction) {
				dbLibrary.close();
			 }
		  }
	}
	/**
	 * Builds "Karta_" plus a card code. The first record with both an active card and an active
	 * account wins, then the first record of any kind. An empty list or a read error gives "".
	 */
	private static String pickCardLabel(ArrayList<DataRecord> c) {
		String cardCode="";
		try {
		      for(DataRecord record:c) {
		    	  if(record.getBoolean("isactivecustomercard")&&record.getBoolean("isactivecustomeraccount")) {
		    		  return "Karta_"+record.getString("cardcode"); 
		    	  }
		    	  }
		      if(cardCode.equals("")){
		    	  for (DataRecord record:c) {
		    		  return "Karta_"+record.getString("cardcode");
		    		   
		    	  }
		      }
		      return cardCode;
		} catch (Exception e) {
		  e.printStackTrace();
		}
		return cardCode;
	}
	
	
	/**
	 * Writes the driver names (kind 2) when the incoming value is non-empty, or when it is empty
	 * but names are stored, so an empty value clears existing names. An empty value with nothing
	 * stored writes nothing.
	 */
	private static void  syncDriverNames(int customerId, DataRecord  db_rec, DataRecord docRec, DbConnection3 session) throws DbException{
		String valueDriverNames = "CarDriverNames";
		if(docRec.hasField(valueDriverNames)){
			RecordList db_car_driver_names = RecordValues.getList(db_rec, valueDriverNames);
			String elem = RecordValues.getString(docRec, valueDriverNames);
			if( elem.length() > 0 ||  (elem.length() == 0 && db_car_driver_names.size() > 0 ) ){//uaktualnij wszystkie numery kierowców
				CarNameWriter.write(session, customerId,2,elem,true,false);
			}
		}
	}
	
	
	/**
	 * In account-support mode, plates are diffed row by row against the stored ones. Otherwise the
	 * first incoming plate's LicensePlate text replaces the stored plate string (kind 1) through
	 * CarNameWriter, with the same clear-when-empty rule as driver names.
	 */
	private static void  syncLicensePlates(int customerId, DataRecord  db_rec, DataRecord docRec, boolean supportAccount,DbConnection3 session, SyncLogger syncLogger) throws DbException{
		 
		String valued = "LicensePlates";
		if(docRec.hasField(valued)){
			
			RecordList db_customerLicensePlates = null;
			RecordList customerLicensePlates = null;
			db_customerLicensePlates = RecordValues.getList(db_rec, valued);
			customerLicensePlates = RecordValues.getList(docRec, valued);
			if(supportAccount ){   
				
				// Incoming plates use the keys NrFormat, NrWpisany and WyborKart. A record that
				// fails to read is printed and skipped.
				ArrayList<LicensePlate> licensePlates = new ArrayList<LicensePlate>();
				for(int j = 0; j < customerLicensePlates.size(); j++){  
					LicensePlate licensePlate = new LicensePlate();
					try {
                        DataRecord rset = (DataRecord)customerLicensePlates.get(j); 
						licensePlate.setCustomerId( customerId );
						licensePlate.setNumberFormat( rset.getString("NrFormat") );
						licensePlate.setNumberOrg( rset.getString("NrWpisany") );
						licensePlate.setPlateType( rset.getInteger("WyborKart").intValue() );
						licensePlates.add(licensePlate);
					}catch(RecordException e){ 
						e.printStackTrace();
					}
				}
				
				ArrayList<LicensePlate> db_customerLicensePlates2 = new ArrayList<LicensePlate>(); 
				ArrayList<LicensePlateCard> db_customerLicensePlateCards = new ArrayList<LicensePlateCard>();
	        	
			    // Stored plates are split by type: type 0 into plain plates and type 1 into card
			    // links. Other types are not reconciled.
			    for(int j = 0; j < db_customerLicensePlates.size(); j++){
					
			    	DataRecord rset = (DataRecord)db_customerLicensePlates.get(j);
					try{
			    		
						int plateType =   rset.getInteger("PlateType");
			    		String numberOrg =  rset.getString("NumberOrg");
			    		String numberFormat = rset.getString("NumberFormat");
						
			    		 if(plateType == 0 ){
							LicensePlate licensePlate = new LicensePlate();
							licensePlate.setCustomerId( customerId );
							licensePlate.setNumberFormat( numberFormat );
							licensePlate.setNumberOrg(numberOrg);
							licensePlate.setPlateType( plateType );
							db_customerLicensePlates2.add(licensePlate);
			    			 
			    		 }else if( plateType == 1 ){
								LicensePlateCard licensePlateCard = new LicensePlateCard();
								licensePlateCard.setCustomerCardId(rset.getInteger("CustomerCardId").intValue());
								licensePlateCard.setCustomerId(customerId);
								licensePlateCard.setNumberFormat( numberFormat );
								db_customerLicensePlateCards.add(licensePlateCard);
							}
							
			    			}catch(Exception e){
			    				e.printStackTrace();
			    			}
			    		}
			    
			     ArrayList<LicensePlate> add =  new ArrayList<LicensePlate>();
				 ArrayList<LicensePlate> update =  new ArrayList<LicensePlate>(); 
				 ArrayList<LicensePlate> old =  new ArrayList<LicensePlate>(); 
			     
				 // Each incoming plate is classed against the stored plain plates. Matching and
				 // identical goes to old and is not written, matching but different goes to
				 // update, and unmatched goes to add. Matched stored plates are removed, so what
				 // remains has no incoming counterpart.
				 for(LicensePlate licensePlate : licensePlates){
						
					   boolean isInRead = false;
					
					 for(LicensePlate lp2 : db_customerLicensePlates2){
						if(LicensePlate.matches(licensePlate, lp2)){
							isInRead = true;   
							if(LicensePlate.isSame(licensePlate, lp2)){
								old.add(lp2);
							}else{
								update.add(licensePlate);
							}
							db_customerLicensePlates2.remove(lp2);
							break;
						}
					 }
				   
						if(!isInRead){
							add.add(licensePlate);
						}	 
		            }
			     
					// Stored plain plates left unmatched are deleted and logged.
					if(db_customerLicensePlates2.size() > 0){
						for(LicensePlate lp2 : db_customerLicensePlates2){
							LicensePlate.delete(session, lp2.getCustomerId(), lp2.getNumberFormat(), false);
							syncLogger.log("Kontrahent o identyfikatorze wewnętrznym ["+lp2.getCustomerId()+"], w bazie zdalnej nie posiada numeru rejestracyjnego '"+lp2.getNumberOrg()+"'. Numer rejestracyjny przypisany do kontrahenta został skasowany. ");
						}   
					}
					
						// A stored card-linked plate that an incoming plate matches loses its card
						// link and its plate row. A match found in update is moved to add, so that
						// plate is inserted afresh. A failed plate delete is logged instead of
						// aborting. Card-linked plates with no incoming match stay.
						for(LicensePlateCard lpc2 : db_customerLicensePlateCards){
							LicensePlate lp2 = new LicensePlate();
							lp2.setCustomerId(lpc2.getCustomerId());
							lp2.setNumberFormat(lpc2.getNumberFormat());
							
							boolean isIn = false;
							for(LicensePlate lpc : add){
								if(LicensePlate.matches(lp2, lpc)){
									lp2.setNumberOrg(lpc.getNumberOrg());
									isIn = true;
									break;
								}
							}
							if(!isIn){
								for(LicensePlate lpc : update){
									if(LicensePlate.matches(lp2, lpc)){
										lp2.setNumberOrg(lpc.getNumberOrg());
										isIn = true;
										update.remove(lpc);
										add.add(lpc);
										break;
									}
								}
							}
							
							if(isIn){
								
								LicensePlateCard.delete(session, lpc2.getCustomerId(), lpc2.getNumberFormat(), lpc2.getCustomerCardId(), false);
								
								try {
									LicensePlate.delete(session, lpc2.getCustomerId(),lpc2.getNumberFormat(), false);
									syncLogger.log("Kontrahent o identyfikatorze wewnętrznym: ["+lpc2.getCustomerId()+"], w bazie zdalnej posiada numer rejestracyjny '"+lp2.getNumberOrg()+"', który nie jest już powiązany z kartą klienta. Numer rejestracyjny i powiązanie z kartą: ["+lpc2.getCustomerCardId()+"]kontrahenta zostały skasowane. Numer zostanie zaimportowany.");
								} catch(DbException ex){
									syncLogger.log("Kontrahent o identyfikatorze wewnętrznym: ["+lpc2.getCustomerId()+"], w bazie zdalnej posiada numer rejestracyjny '"+lp2.getNumberOrg()+"', który nie jest już powiązany z kartą klienta. Numer rejestracyjny powiązany z kartą kontrahenta["+lpc2.getCustomerCardId()+"] został skasowany.  UWAGA !! Numer rejestracyjny nie został skasowany !!.");
								}
								
							}
						}   
					
					// New plates are inserted and changed ones updated, each with a log line.
					for(LicensePlate lpc2 : add){
						syncLogger.log("Zapis nowego numeru rejestracyjnego '"+lpc2.getNumberOrg()+"' dla kontrahenta o identyfikatorze wewnętrznym:["+lpc2.getCustomerId()+"].");
						lpc2.write(false, session, false);
					}
					
					for(LicensePlate lpc2 : update){
						syncLogger.log("Aktualizacja numeru rejestracyjnego '"+lpc2.getNumberOrg()+"' dla kontrahenta o identyfikatorze wewnętrznym:["+lpc2.getCustomerId()+"].");
						lpc2.update(session, false);
					}
			
			}else{
				// Errors in the string path are printed and swallowed, so the customer exchange
				// still goes on to commit.
				try{
						String name = "";
						if(customerLicensePlates.size() > 0){
							DataRecord customerLicensePlate = (DataRecord)customerLicensePlates.get(0);
							name = customerLicensePlate.getString("LicensePlate");		    		
						}
				    	if( name.length() > 0 ||  (name.length() == 0 && db_customerLicensePlates.size() > 0 ) ){//uaktualnij wszystkie numery rejestracyjne
				    	    CarNameWriter.write(session, customerId,1,name,true,false);
				    	
				    	}
				    }catch(Exception ex){
				    	ex.printStackTrace();
				    }
			   }
		}
	
	}
	 
 
	/**
	 * Soft-deletes the customer found by external id, with account-mode stamping so SyncLastUpdate
	 * is set too. A failed lookup is swallowed and leaves rec null; then nothing changes and the
	 * empty transaction is still committed.
	 */
	public static void deleteCustomerByExtId(String extId, DbConnection3 dbLibrary,boolean autommitTransaction, IdentifierFactory idMapper) throws DbException {
		
		try {
			beginTransaction(dbLibrary); 
			boolean synchronizeAccounts = true ;
			try {  
				DataRecord rec = null;
				try{
				 rec = readCustomerByExtId(extId, dbLibrary, idMapper); 
				 }catch(Throwable e){
				 }
				
				if(rec != null){    
				
			        DbConnectionFactory.execute(dbLibrary, deactivateCustomerCardsSql(), DbConnectionFactory.idParams(rec.getRef("CustomerId"), idMapper), "", false);
			    
			        DbConnectionFactory.execute(dbLibrary, deactivateCustomerSql(synchronizeAccounts), DbConnectionFactory.idParams(rec.getRef("CustomerId"), idMapper), "", false);
			        
				} 
		      } catch (RecordException ex) {
		    	  rollbackQuietly(dbLibrary);
		    	  throw new DbException("DataExchange - błąd przy usuwaniu klienta o extid = " + extId+ex.getMessage(),ex);
		      }catch (DbException ex) {
		    	  rollbackQuietly(dbLibrary);
		    	  throw new DbException("DataExchange - błąd przy usuwaniu klienta o extid = " + extId+ex.getMessage(),ex);
		      }
			   commitQuietly(dbLibrary);
		    } catch (DbCommitException ex) {
		        throw new DbException("DataExchange - błąd przy usuwaniu klienta o extid = " + extId, ex);
		     } finally {
		    	 if (autommitTransaction) {
		        	 dbLibrary.close();
		         }
		      }
	}
	/**
	 * Deactivates active customers whose external id is not in the given list. Example: active A,
	 * B and C with the list [B] deactivate A and C. The transaction is opened only when something
	 * is left to deactivate, and the first failed update rolls it back and aborts.
	 */
	public static void deleteCustomersNotIn(ArrayList<String> extId, DbConnection3 dbLibrary,  boolean autommitTransaction) throws DbException {
		try {
			 boolean  synchronizeAccounts = true ;
			 // false keeps the connection open for the updates that follow.
			 ArrayList<String> readExtId = readActiveExternalIds(dbLibrary, false);
			 readExtId.removeAll(extId); 
			 if(readExtId.size() > 0){
				 dbLibrary.beginTransaction();
				 for (int i = 0; i < readExtId.size(); i++) {

					 try{
						 ArrayList<QueryParam2> customerParams = DbConnectionFactory.newParams();
						 customerParams.add(DbConnectionFactory.param(1, 0));
						 customerParams.add(DbConnectionFactory.param( 2, readExtId.get(i)) );
						
	            	        DbConnectionFactory.execute(dbLibrary, updateCustomerExtIdSql(synchronizeAccounts), customerParams, "", false);
	            	    
					 }catch(DbException ex){
						 dbLibrary.rollback();
						 throw new DbException("Błąd bazodanowy TDbLibCustomer.dataExchangeCustomerDeleteAllWithoutSelected "+
									" - nie można usunąć klienta"+ex.getMessage(),ex);
						 }
				   }
	                dbLibrary.commit();
			    }
		  } catch (DbTransactionException ex) {
		        throw new DbException("Błąd bazodanowy TDbLibCustomer.dataExchangeCustomerDeleteAllWithoutSelected "+
					" - nie można rozpocząć tranzakcji"+ex.getMessage(),ex);
		 }catch (DbCommitException ex) {
		        throw new DbException("Błąd bazodanowy TDbLibCustomer.dataExchangeCustomerDeleteAllWithoutSelected "+
					" - nie można rozpocząć tranzakcji"+ex.getMessage(),ex);
		 }catch(SQLException ex){
	    	   throw new DbException("Błąd bazodanowy TDbLibCustomer.dataExchangeCustomerDeleteAllWithoutSelected "+	
			     " - nie można zatwierdzić tranzakcji"+ex.getMessage(),ex);
	       } finally {
	    		if (autommitTransaction) {
		        	 dbLibrary.close();
		         }
	      }
	}
	
	/**
	 * Returns the external ids of active customers, skipping null and empty ones so they never
	 * enter deleteCustomersNotIn's comparison.
	 */
	public static ArrayList<String> readActiveExternalIds(DbConnection3 dbLibrary, boolean autommitTransaction) throws DbException{
		try {
			ArrayList<String> customerIds  = new ArrayList<String>();
			String sql = " select externalid from customer where isactive=? ";
			ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
			params.add(DbConnectionFactory.param(1, 1));
			RecordCursor resultSet  = DbConnectionFactory.query(dbLibrary, sql,params, (QueryOptions) null, false);
			while(resultSet.next()){
				DataRecord table = resultSet.getRecord();
				String extId = table.getString("externalid");
				if(extId != null && extId.length() > 0)
				customerIds.add(extId);
			}
			resultSet.close();
			return customerIds;
		}catch(DbException e){
			throw new DbException("Błąd w funkcji getActiveCustomerWithExternalId "+e.getMessage(),e);
		}catch(RecordException e){
			throw new DbException("Błąd w funkcji getActiveCustomerWithExternalId "+e.getMessage(),e);
		}finally{
			if(autommitTransaction){
				dbLibrary.close();
			}
		}
	}
  
	
	/**
	 * Stores CustomerExtId as the customer's ExternalId and stamps LastUpdate and SyncLastUpdate.
	 * The customer id is mapped through the static idMapper.
	 */
	public static void addExternalId(DataRecord customer , DbConnection3 dbLibrary,  boolean autommitTransaction) throws DbException {
		try {
			 ArrayList<QueryParam2> customerParams = new ArrayList<QueryParam2>();

	         customerParams.add(DbConnectionFactory.param(1,customer.getString("CustomerExtId"))); 
	         customerParams.add(DbConnectionFactory.param(2,getIdMapper().getIntValue(customer.getRef("CustomerId"))));	         
	         DbConnectionFactory.execute(dbLibrary, String.format("UPDATE Customer SET  Externalid = ? ,LastUpdate = GETDATE() %s WHERE CustomerId = ?", ",SyncLastUpdate = GETDATE()"), customerParams, "", false);
	         
	    } catch (DbException ex) {
	     throw new DbException("Błąd w funkcji TSqlDbFactoryAPICustomer.dataExchangeCustomerAddExternalId "+
	                               "  - dodanie klientowi zewnetrzego identyfikatora "+ex.getMessage(), ex);
	    } catch (RecordException ex) {
	     throw new DbException("Błąd w funkcji TSqlDbFactoryAPICustomer.dataExchangeCustomerAddExternalId "+
	                               " - dodanie klientowi zewnetrzego identyfikatora "+ex.getMessage(),ex);
	    }finally{
			if(autommitTransaction){
				dbLibrary.close();
			}
		}
	}
	
	/**
	 * Finds customers owning an active, unsuspended card with this number whose ValidFrom is not
	 * later than now and whose ValidUntil is not earlier than now. Both bounds are compared
	 * directly, so cards with null validity dates do not match. Rows are mapped with ListItem.
	 */
	public static RecordCursor openActiveCardCursor(String cardNumber, IdentifierFactory idMapper, DbConnection3 dbLibrary, boolean autoCloseSession) throws DbException{
		try {
			String sql = "SELECT C.customerid FROM customercard CC JOIN customer C ON (CC.customerid = C.customerid)" +
			             " WHERE CC.isactive = :cardactive AND C.isactive = :customeractive AND CC.cardcode = :cardcode AND CC.issuspended = 0 "+ 
			             " AND CC.validFrom <= :validfrom and CC.validuntil>= :validuntil" ; 
			
	    	DatePeriod cd = DateUtils.now();
			ArrayList params = NamedQueryParams.newParams();   
			params.add(NamedQueryParams.param("cardcode",cardNumber)); 
			params.add(NamedQueryParams.param("validfrom",cd));
			params.add(NamedQueryParams.param("validuntil",cd));
			params.add(NamedQueryParams.param("cardactive",1));
			params.add(NamedQueryParams.param("customeractive",1));
			return NamedQueryParams.query(dbLibrary, sql, params, new ListItem(idMapper), false);
		}finally{
			if(autoCloseSession){
				dbLibrary.close();
			}
		}
	}
	  
	/**
	 * Finds the customer and card type for a card tied to the given account. It requires an active
	 * customer, card and account and a current ValidFrom, ValidUntil and Invalidated window. Rows
	 * are mapped with TableType. A DateException is printed and null returned.
	 */
	public static RecordCursor openCardAccountCursor(String cardCode, Integer  accontId, IdentifierFactory idMapper, DbConnection3 dbLibrary, boolean autoCloseSession) throws DbException{
		try {
			StringBuilder sql=new StringBuilder("SELECT Customer.CustomerId,CustomerCard.CardType AS CustomerCardType FROM Customer ");
			sql.append("JOIN CustomerAccount ON (CustomerAccount.CustomerId=Customer.CustomerId) "); 
			sql.append("JOIN CustomerCard on(CustomerCard.AccountId=CustomerAccount.AccountId AND CustomerCard.CustomerId=Customer.CustomerId) ");                   
			sql.append("AND CustomerCard.CardCode=:cardCode "); 
			sql.append("AND Customer.IsActive=:customeractive AND CustomerCard.IsActive=:cardactive AND CustomerAccount.IsActive=:customerAccountActive "); 
			sql.append("AND CustomerAccount.AccountId=:customerAccountId ");
			sql.append("AND (CustomerCard.Invalidated IS NULL OR  (CustomerCard.Invalidated IS NOT NULL AND CustomerCard.Invalidated>:Invalidated )) ");
			sql.append("AND (CustomerCard.ValidFrom IS NULL OR  (CustomerCard.ValidFrom IS NOT NULL AND CustomerCard.ValidFrom <= :validFrom )) ");
			sql.append("AND (CustomerCard.ValidUntil IS NULL OR  (CustomerCard.ValidUntil IS NOT NULL AND :validUntil <= CustomerCard.ValidUntil )) ");
					
			DatePeriod cd = DateUtils.now();
			ArrayList params = NamedQueryParams.newParams();   
			params.add(NamedQueryParams.param("cardCode",cardCode)); 
			params.add(NamedQueryParams.param("cardactive",1));
			params.add(NamedQueryParams.param("customerActive",1));
			params.add(NamedQueryParams.param("customerAccountActive",1));
			params.add(NamedQueryParams.param("Invalidated",cd));
			params.add(NamedQueryParams.param("customerAccountId",accontId));
			params.add(NamedQueryParams.param("validFrom",cd));
			params.add(NamedQueryParams.param("validUntil",cd.dateOnly()));
			return NamedQueryParams.query(dbLibrary, sql.toString(), params, new TableType(idMapper), false);
		} catch (DateException e) {
			e.printStackTrace();
		}finally{
			if(autoCloseSession){
				dbLibrary.close();
			}
		}
		return null;
	}
 
	
	
	/**
	 * Sets the customer's discount rate when the card resolves to exactly one row; zero or several
	 * rows leave it unchanged without error. Example: two active cards with this code give
	 * recordsCount 2 and no update. isWebSer chooses the account-bound lookup through
	 * readCardAccountId, which throws when the card has no valid account.
	 */
	public static void updateCardDiscountRate(String cardCode, Amount discountRate, boolean isWebSer, IdentifierFactory iMapper, DbConnection3 session, boolean autoCloseSession) throws DbException {
		try{
		   RecordCursor records=null;
             if(!isWebSer) { 
		       records=openActiveCardCursor(cardCode, iMapper, session, false);
             }else {
               records=openCardAccountCursor(cardCode, iMapper.toLocalId(readCardAccountId(session, cardCode, iMapper, false)), iMapper, session, false); 
             }
		    int recordsCount=0;		
		    ProductRef2 customerId=null;
		    while(records.next()) {
		    	recordsCount++;
		    	customerId=records.getRecord().getId("customerid");
		    }
		    records.close();
		    if(recordsCount!=1) {
		    	return;
		    }
		    int frontOfficeId=iMapper.toLocalId(customerId);
		    // lastupdate is stamped so the new rate travels with the next delta cursor.
		    String cquery="UPDATE Customer SET discountrate = :drate ,lastupdate = getdate() WHERE customerid = :custid";
		    ArrayList uparams = NamedQueryParams.newParams();   
			uparams.add(NamedQueryParams.param("custid", frontOfficeId));
			uparams.add(NamedQueryParams.param("drate", discountRate.toBigDecimal()));
			NamedQueryParams.execute(session,cquery,uparams,"",false);
			
		} catch(DbException ex) {
			throw new DbException("Update rabatu na karcie klienta",ex);
		} catch (RecordException e) {
			throw new DbException("Update rabatu na karcie klienta",e);
		}finally{
			if(autoCloseSession){
				session.close();
			}
		}
	}

	/**
	 * Turns a start failure into DbCommitException, so callers handle start and commit failures in
	 * one catch.
	 */
	private static void beginTransaction(DbConnection3 session) throws DbCommitException { 
			try {
				session.beginTransaction();
			} catch (DbTransactionException e) {
				throw new DbCommitException(e.getMessage(),e);
			 }
	}
	/**
	 * Commits and rethrows a commit failure as DbCommitException. The method declares no checked
	 * exception, so DbCommitException is unchecked.
	 */
	private static  void commitQuietly(DbConnection3 session) { 
				
				try {
					session.commit();
				} catch (SQLException e) {
					e.printStackTrace();
					throw new DbCommitException(e.getMessage(),e);
				} catch (DbTransactionException e) {
					e.printStackTrace();
					throw new DbCommitException(e.getMessage(),e);
				}
	}
	/**
	 * Prints and swallows rollback failures, so the caller's original exception is the one that
	 * propagates.
	 */
	private static  void rollbackQuietly(DbConnection3 session) { 
		try {
			session.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DbTransactionException e) {
			e.printStackTrace();
		}
	
}
	/**
	 * Resolves the account, then loads its owning customer with account mode on. A missing account
	 * raises DbException, and every error is rewrapped by the Throwable catch.
	 */
	public static DataRecord readCustomerByAccountId(ProductRef2 accountId, IdentifierFactory iMapper, DbConnection3 session, boolean autommitTransaction) throws DbException {
		try{
			CustomerAccount account=CustomerAccount.read(session, Integer.valueOf(iMapper.toLocalId(accountId)).intValue(),false, false);
			if(account==null) {
				throw new DbException("Nie znaleziono klienta posiadającego konto : "+iMapper.toLocalId(accountId)); 
			}
			return readCustomerById(iMapper.createIntIdentifier(account.getCustomerId().intValue()), session, iMapper, true, false);
			
		}catch(Throwable cae) {
			throw new DbException(cae.getMessage(),cae); 
		}finally{
			if(autommitTransaction){
				session.close();
			}
		}
	}
	

	// The name PosPremiumController calls openAllCustomersCursor by.
	public static RecordCursor openCustomerSyncCursor(boolean synchronizeAccounts, boolean fullCustomerSynch, DbConnection3 dbLibrary, IdentifierFactory idMapper) throws DbException {
		return openAllCustomersCursor(synchronizeAccounts, fullCustomerSynch, dbLibrary, idMapper);
	}
}
