/*
 * Reads and writes daily fiscal reports: one FiscalReport header row plus one FiscalReportVat row
 * per VAT rate, both keyed by POS id and report id. The read methods bind parameters, run SQL
 * through DbConnectionFactory or NamedQueryParams and turn rows into records with the mapper
 * classes. Those mappers reach the shared static IdentifierFactory through getHelper, so setHelper
 * must run before any read that uses a mapper or the helper. saveDailyReport works in one
 * transaction: it deletes the old VAT rows when updating, inserts or updates the header, then
 * inserts the VAT rows. Methods with a close flag close the connection in finally when the flag is
 * set, on success and on failure alike.
 */
package unnamed;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

public class FiscalReportDao
{
	/**
	 * Shared by every static reader and by all three mappers, and null until setHelper is called.
	 */
	private static IdentifierFactory helper = null;

	static IdentifierFactory getHelper()
	{
		return helper;
	}
	
	public static void setHelper(IdentifierFactory helper)
	{
		FiscalReportDao.helper = helper;
	}
	
	private static String insertFiscalReportVatSql()
	{
		return "INSERT INTO FiscalReportVat(PosId,FiscalReportId,VatRateValue,Brutto,Vat) VALUES (?,?,?,?,?) " ;		
	}

	private static String selectFiscalReportVatSql()
	{
		// The aliases posid, frid, number, vatrate, vatValue and operatorid are the names
		// FiscalReportDetailMapper looks up.
		String sql = " SELECT fiscalReport.posid as posid, fiscalReport.fiscalreportid as frid" +
				" ,  fiscalReport.reportdate  , fiscalReport.fiscalreportnumber as number" +
				" ,  fiscalReport.receiptCount" +
				" , fiscalreportvat.vatratevalue as vatrate  ,  fiscalreportvat.brutto" +
				" , fiscalreportvat.vat  as vatValue  "
				+ ", fiscalReport.operatorid as operatorid "
				;
		
			
		sql += " FROM fiscalReport join fiscalreportvat on" +
				" (fiscalreport.fiscalreportid = fiscalreportvat.fiscalreportid " +
				"  and fiscalreport.posid = fiscalreportvat.posid )" + 
				" WHERE  fiscalreport.posid = ? and  fiscalreport.fiscalreportid = ? " ;
		return sql;

	}
	
	private static String selectFiscalReportDatesSql()
	{
		String sql = "SELECT fiscalReport.posid as posid, fiscalReport.fiscalreportid as frid" + 
				" ,  fiscalReport.reportdate  as reportDate" + 
				" FROM  fiscalReport" +
				" WHERE  fiscalreport.posid = ?  and  fiscalReport.reportdate >= ? and  fiscalReport.reportdate <= ?" ;
				// Both date bounds are inclusive, and rows come back newest report id first.
				sql += " order by fiscalReport.fiscalreportid desc ";
		return sql;
	}	
	
	public static DataRecord readFiscalReportDaily2(ProductRef2 posId
			, DbConnection3 connection, boolean closeConnection) 
						throws DbException {
		try
		{	
			// The report identifier unpacks into two ints: index 0 is the POS id and index 1 the
			// report id, matching the two placeholders in the WHERE clause.
			int[] refVals = getHelper().getIntArrayValue(posId);
		
			
			ArrayList params = new ArrayList<>() ;
			params.add(DbConnectionFactory.param(1, refVals[0]));
			params.add(DbConnectionFactory.param(2, refVals[1]));
			
			// The join yields one row per VAT rate, and FiscalReportDetailMapper folds those rows
			// into one record whose VatInfo table holds the rates. Because this is an inner join,
			// a report with no VAT rows matches no rows at all.
			DataRecord ret = DbConnectionFactory.querySingle(connection, selectFiscalReportVatSql(), params,
					new FiscalReportDetailMapper(),"",false)	;
			
			return ret;		
		}
		catch(DbException e)
		{
			throw new DbException("Błąd w metodzie readFiscalReportDaily(): " + e.getMessage(),e)  ;	
		}
		catch(RecordException e)
		{
			throw new DbException("Błąd w metodzie readFiscalReportDaily(): " + e.getMessage(),e)  ;	
		}
		finally
		{
			if(closeConnection)
				connection.close();
		}
  
		
	}

	public static RecordCursor readFiscalReportDates(ProductRef2 posId, DatePeriod from, DatePeriod to, DbConnection3 connection, boolean closeAutomatically) throws DbException
	{

		
		IdentifierFactory helperX = FiscalReportDao.getHelper();
		ArrayList params = DbConnectionFactory.newParams() ;
	
		try
		{
			// Three positional parameters: the POS id, then the lower and upper report dates.
			params.add(DbConnectionFactory.param(1, helperX.getIntValue(posId))); 
			params.add(DbConnectionFactory.param(2, from.toDate())); 
			params.add(DbConnectionFactory.param(3, to.toDate()));
			
			RecordCursor rc = DbConnectionFactory.query(connection, selectFiscalReportDatesSql(), params,
					new FiscalReportDateMapper(),false);
			return rc;
			
		}
		catch(RecordException e)
		{
			throw new DbException(e.getMessage(),e) ;
		}
		catch(DbException e)
		{
			throw new DbException(e.getMessage(),e) ;
		}
		finally
		{
			if(closeAutomatically)
				connection.close();
		}		


	}

	
	public static void saveDailyReport(DataRecord dataRecord, ProductRef2 posId,
			DbConnection3 connection, String anchorId, boolean closeAutomatically, 
			IdentifierFactory helper) throws DbException {
		
		
		try {
			// The transaction is opened outside the main try, so a failure to begin triggers no
			// rollback. That is also why the connection is closed right here: the later finally is
			// never reached.
			beginTransaction(connection);
		}
		catch (FiscalTransactionException e) {
			if(closeAutomatically)
				connection.close();
			throw new DbException("Błąd podczas zapisu raportu dobowego. Nie można otworzyć transakcji", e);
		} 
		
		try {
		
			// POSID comes from the reference. posIdRecord is the record's own PosId, or 0 when the
			// record has none, and a nonzero posIdRecord is used to find an existing report.
			int POSID = helper.getIntValue(posId);
			int posIdRecord = 0;
			if(dataRecord.has("PosId"))
				posIdRecord = dataRecord.getInt("PosId");
		
			// A report id above 0 means an existing header is updated; 0 or less means a new
			// header is inserted.
			int frid = RecordFields.getInt(dataRecord, "FiscalReportId");
		
			if(frid > 0)
			{
			
				//usun powiazane stawki VAT raportu
				ArrayList params = NamedQueryParams.newParams();
				// The old VAT rows are removed first so that the loop below can insert the full
				// set again without duplicates.
				if(posIdRecord!= 0) params.add(NamedQueryParams.param("posid", posIdRecord));
				else
					params.add(NamedQueryParams.param("posid", POSID));
			
				params.add(NamedQueryParams.param("frid",frid));
				String sql = "DELETE FROM FiscalReportVat WHERE posid=:posid AND FiscalReportId=:frid";
				NamedQueryParams.execute(connection, sql, params,"",false);
			}
		
		
			// Returns the new id on insert, or frid unchanged on update; on update the header's
			// posid is rewritten to POSID.
			int frid2 = saveFiscalReportHeader(POSID, frid,  dataRecord, helper, anchorId, connection);
		
			RecordList vatDatas = dataRecord.getList("FiscalValues");
		
			for(int i=0;i<vatDatas.size();i++)
			{
			
				DataRecord recordVat = (DataRecord) vatDatas.get(i);
				Boolean isVatRateTaxFree = recordVat.getBoolean("IsVatRateTaxFree");
				BigDecimal vatRateValue = recordVat.getDecimal("VatRateValue");
				// Tax-free rates are stored with VatRateValue -1 instead of the record's rate
				// value.
				if(isVatRateTaxFree)
				{
					vatRateValue = new BigDecimal(-1) ;
				}
			
				ArrayList params = new ArrayList<>() ;
				// Matches where the header row ended up: an insert wrote posIdRecord when it is
				// nonzero, and an update set posid to POSID. Example: with posIdRecord 7 and POSID
				// 3, frid 0 gives 7 and frid 12 gives 3.
				params.add(DbConnectionFactory.param(1, (frid < 1 && posIdRecord != 0) ? posIdRecord : POSID)); // posid	
				params.add(DbConnectionFactory.param(2, frid2)); // fr id
				params.add(DbConnectionFactory.param(3, vatRateValue)); // vatrate			
				params.add(DbConnectionFactory.param(4, recordVat.getDecimal("BruttoValue"))); // brutto			
				params.add(DbConnectionFactory.param(5, recordVat.getDecimal("VatValue") )); // vatValue			
				DbConnectionFactory.execute(connection, insertFiscalReportVatSql(), params,"",false);
			}
		
			// A commit failure is thrown as DbCommitException inside this try, so it is rolled
			// back and wrapped like any other error.
			commitTransaction(connection);

		}
		catch (Exception ex) {
			// rollbackTransaction only prints its own failures, so the exception thrown here wraps
			// the error that caused the rollback.
			rollbackTransaction(connection);
			throw new DbException("Błąd podczas zapisu raportu dobowego" ,ex);
		}
		catch (Throwable ex) {
			rollbackTransaction(connection);
			throw new DbException("Błąd podczas zapisu raportu dobowego" ,ex);
		}

		finally {
			if(closeAutomatically)
				connection.close();
		}			


	}

	/**
	 * Zapisuje (INSERT gdy frId < 1, w przeciwnym razie UPDATE) naglowek raportu dobowego.
	 * @return identyfikator raportu
	 */
	private static int saveFiscalReportHeader(int posId, int frId, DataRecord dataRecord, 
			IdentifierFactory helper, 
			String anchor, DbConnection3 connection) throws DbException {

		// Both statement shapes are built side by side. columns and values form the INSERT,
		// updates and where form the UPDATE, and isAdd picks one at the end. Every column appends
		// a trailing comma, which the final LastUpdate piece closes off.
		String columns = "" ;
		String values = "";
		String updates = "";
		String where = "" ;
		boolean isAdd = false ;
		
		if(frId < 1)
			isAdd = true;

		int posIdRecord = 0;
		if(dataRecord.has("PosId"))
			posIdRecord = dataRecord.getInt("PosId");
		
		ArrayList params = NamedQueryParams.newParams();

		updates += "UPDATE FiscalReport SET ";
		where += " posid = :posidn ";
		columns += "INSERT INTO FiscalReport(PosId,";
		values += " VALUES(:posid,";

		// :posid is the record's PosId when nonzero, otherwise posId. The INSERT writes it as
		// PosId, while the UPDATE uses it to find the row and writes :posidn as the new posid.
		if(posIdRecord!= 0) params.add(NamedQueryParams.param("posid", posIdRecord));
		else
			params.add(NamedQueryParams.param("posid", posId));
		
		params.add(NamedQueryParams.param("posidn", posId));
		params.add(NamedQueryParams.param("frid", frId));

		String colName = "OperatorId";
		// Optional columns are written only when the record has them, so an UPDATE leaves absent
		// ones unchanged.
		if(dataRecord.has(colName)) {
			params.add(NamedQueryParams.param(colName, helper.getIntValue(dataRecord.getRef(colName))));
			if(isAdd) {
				columns += colName + "," ;	
				values += ":" + colName + "," ;
			}else {
				updates += String.format("%s=:%s,", colName ,colName);
			}
		}		
		
		colName = "ReportDate";                                       
		// DateUtils.now() is passed as the default for a missing ReportDate.
		params.add(NamedQueryParams.param(colName,  RecordFields.getDate(dataRecord,colName, DateUtils.now())));
		if(isAdd) {
			columns += colName + "," ;	
			values += ":" + colName + "," ;
		}else {
			updates += String.format("%s=:%s,", colName ,colName);
		}


		colName = "FiscalReportNumber";                                       
		params.add(NamedQueryParams.param(colName,  RecordFields.getInt(dataRecord, colName)));
		if(isAdd) {
			columns += colName + "," ;	
			values += ":" + colName + "," ;
		}else {
			updates += String.format("%s=:%s,", colName ,colName);
		}


		// IsActive and Type are always written as 1. readLastReportDate and
		// readFiscalReportSummaries only see rows with IsActive = 1.
		colName = "IsActive";                                       
		params.add(NamedQueryParams.param(colName,  1 ));
		if(isAdd) {
			columns += colName + "," ;	
			values += ":" + colName + "," ;
		}else {
			updates += String.format("%s=:%s,", colName ,colName);
		}

		colName = "Type";                                       
		params.add(NamedQueryParams.param(colName,  1 ));
		if(isAdd) {
			columns += colName + "," ;	
			values += ":" + colName + "," ;
		}else {
			updates += String.format("%s=:%s,", colName ,colName);
		}

		colName = "ReceiptCount";                                       
		params.add(NamedQueryParams.param(colName, RecordFields.getInt(dataRecord, colName))) ;
		if(isAdd) {
			columns += colName + "," ;	
			values += ":" + colName + "," ;
		}else {
			updates += String.format("%s=:%s,", colName ,colName);
		}


		colName = "ExternalId";                                       
		params.add(NamedQueryParams.param(colName,  RecordFields.getString(dataRecord, colName)));
		if(isAdd) {
			columns += colName + "," ;	
			values += ":" + colName + "," ;
		}else {
			updates += String.format("%s=:%s,", colName ,colName);
		}

		colName = "CanceledReceiptCount";                                       
		if(dataRecord.has(colName)) {
			params.add(NamedQueryParams.param(colName,  RecordFields.getInt(dataRecord, colName)));
			if(isAdd) {
				columns += colName + "," ;	
				values += ":" + colName + "," ;
			}else {
				updates += String.format("%s=:%s,", colName ,colName);
			}
		}
		

		colName = "CanceledReceiptValue";                                       
		if(dataRecord.has(colName)) {
			params.add(NamedQueryParams.param(colName,  RecordFields.getDecimal(dataRecord, colName)));
			if(isAdd) {
				columns += colName + "," ;	
				values += ":" + colName + "," ;
			}else {
				updates += String.format("%s=:%s,", colName ,colName);
			}
		}

		colName = "UniqueFiscalNumber";                                       
		if(dataRecord.has(colName)) {
			params.add(NamedQueryParams.param(colName,  RecordFields.getString(dataRecord, colName)));
			if(isAdd) {
				columns += colName + "," ;	
				values += ":" + colName + "," ;
			}else {
				updates += String.format("%s=:%s,", colName ,colName);
			}
		}

		colName = "DbChangesCount";                                       
		if(dataRecord.has(colName)) {
			params.add(NamedQueryParams.param(colName,  RecordFields.getInt(dataRecord, colName)));
			if(isAdd) {
				columns += colName + "," ;	
				values += ":" + colName + "," ;
			}else {
				updates += String.format("%s=:%s,", colName ,colName);
			}
		}
	
		colName = "PrintoutCount";                                       
		if(dataRecord.has(colName)) {
			params.add(NamedQueryParams.param(colName,  RecordFields.getInt(dataRecord, colName)));
			if(isAdd) {
				columns += colName + "," ;	
				values += ":" + colName + "," ;
			}else {
				updates += String.format("%s=:%s,", colName ,colName);
			}
		}

		colName = "MemoryResetCount";                                       
		if(dataRecord.has(colName)) {
			params.add(NamedQueryParams.param(colName,  RecordFields.getInt(dataRecord, colName)));
			if(isAdd) {
				columns += colName + "," ;	
				values += ":" + colName + "," ;
			}else {
				updates += String.format("%s=:%s,", colName ,colName);
			}
		}

		colName = "LastReceiptNo";                                       
		if(dataRecord.has(colName)) {
			params.add(NamedQueryParams.param(colName,  RecordFields.getInt(dataRecord, colName)));
			if(isAdd) {
				columns += colName + "," ;	
				values += ":" + colName + "," ;
			}else {
				updates += String.format("%s=:%s,", colName ,colName);
			}
		}
		
		colName = "LastPrintoutNo";                                       
		if(dataRecord.has(colName)) {
			params.add(NamedQueryParams.param(colName,  RecordFields.getInt(dataRecord, colName)));
			if(isAdd) {
				columns += colName + "," ;	
				values += ":" + colName + "," ;
			}else {
				updates += String.format("%s=:%s,", colName ,colName);
			}
		}


		colName = "Creation";
		// Creation is set by the database clock only on insert. LastUpdate is set on both paths,
		// and on insert it also closes the column and value lists.
		if(isAdd){
			columns += colName + "," ;	
			values +=  "GETDATE()," ;
		}

		colName = "LastUpdate";
		if(isAdd){
			columns += colName + ")" ;	
			values +=  "GETDATE())" ;
			
		}else
		{
			updates +=  colName + "=" + "GETDATE()" ;					
			
		}

		String sql = "" ;
		String anch = "" ;

		if(isAdd)
		{
			sql = columns + values ;
			anch = anchor;

		}
		else
		{
			// The finished UPDATE ends like "...LastUpdate=GETDATE(),  posid = :posidn  WHERE
			// posid=:posid AND FiscalReportId=:frid".
			updates +=  ", " + where + " WHERE posid=:posid AND FiscalReportId=:frid"; 
			sql = updates;
		}
		
		// The anchor is passed only for an INSERT, and the value execute returns is then taken as
		// the new report id.
		int ret =  NamedQueryParams.execute(connection, sql, params,anch,false);
		
		return isAdd ? ret : frId;
		
	}
	
	
	/**
	 * Turns both connection exception types into FiscalTransactionException so that
	 * saveDailyReport can handle them in one catch.
	 */
	private static void beginTransaction(DbConnection3 connection) throws FiscalTransactionException
	{
		
		try {
			connection.beginTransaction();
		} 
		catch (ConnectionException e) {
			throw new FiscalTransactionException(e.getMessage(), e);
		}
		catch (ConnectionException2 e) {
			throw new FiscalTransactionException(e.getMessage(), e);
		
		}	
	}
	
	private static  void commitTransaction(DbConnection3 connection)
	{
		try {
			connection.commit();
		} catch (SQLException e) {
			throw new DbCommitException(e.getMessage(), e);
		}
		catch (ConnectionException2 e) {
			throw new DbCommitException(e.getMessage(), e);
		}
	}
	
	private static void rollbackTransaction(DbConnection3 connection)
	{
		try {
			// Any failure here is printed and swallowed, so the caller's original exception is the
			// one that propagates.
			connection.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		catch (ConnectionException2 e) {
			e.printStackTrace();
		}		
	}

	
	public static RecordCursor readReceiptVatSummaries(DbConnection3 connection, 	ProductRef2 posId, DatePeriod from, boolean closeAfter) throws DbException {
		
			IdentifierFactory helperX = FiscalReportDao.getHelper();

			// Reads only receipts of type 1 with IsActive 1, and only their VAT lines of Type 0,
			// for the given POS.
			String sql = " select receipt.OperationDate,receipt.Creation,ReceiptVat.Vat,ReceiptVat.VatRate," +
					"Brutto,Receiptvat.Netto" + 
					" from receipt join ReceiptVat on (Receipt.ReceiptId=ReceiptVat.ReceiptId AND Receipt.PosId=ReceiptVat.PosId) " + 
					"  where receipt.type=1 AND IsActive=1 AND ReceiptVat.Type=0  AND receipt.posid=:dPosid " ;
					
			// A null from reads all dates; otherwise OperationDate must be strictly after it.
			if(from != null)		
				sql += "and OperationDate > :start ";		
			
			ArrayList params = null;
			try {
				params = NamedQueryParams.newParams() ;
	
				params.add(NamedQueryParams.param("dPosid",helperX.getIntValue(posId)));
				if(from != null)
					params.add(NamedQueryParams.param("start",from));
				RecordCursor input = NamedQueryParams.query(connection, sql,params, null, closeAfter);
				return input;
			}
			catch (RecordException e) {
				throw new DbException(e.getMessage(),e) ;
			}
			catch(DbException e)
			{
				throw new DbException(e.getMessage(),e) ;
			} 
			finally {
				if(closeAfter)
					connection.close();
			}

		}

	
	public static DatePeriod readLastReportDate(ProductRef2 posId, DbConnection3 connection,
			boolean closeAutomatically) throws DbException {
		
		DatePeriod ret = null;
		
		IdentifierFactory helperX = FiscalReportDao.getHelper();

		ArrayList params = NamedQueryParams.newParams();

		try {
		
			params.add(NamedQueryParams.param("dPosid",helperX.getIntValue(posId)));
			
			// Active reports are ordered by descending report id. The record read is turned into a
			// DatePeriod, and null is returned when no record comes back.
			DataRecord rec = NamedQueryParams.querySingle(connection, selectLastReportDateSql(), params, null,closeAutomatically);
			if(rec != null)
				ret = DateUtils.fromDate(rec.getDate("reportdate"));
		}
		catch (RecordException e) {
			throw new DbException(e.getMessage(),e) ;
		}
		catch(DbException e)
		{
			throw new DbException(e.getMessage(),e) ;
		}
		finally {
			if(closeAutomatically)
				connection.close();
		}
		return ret;
	}
	
	private static String selectLastReportDateSql()
	{
		String sql = "SELECT fiscalReport.ReportDate as reportDate " + 
				"  FROM  fiscalReport WHERE  fiscalreport.posid = :dPosid  and  fiscalReport.isactive = 1 " +
						" order by FiscalReport.FiscalReportId desc" ;
		return sql;
	}
	
	
	public static RecordCursor readFiscalReportSummaries(DbConnection3 connection,	DatePeriod from, DatePeriod to) throws DbException {

		// Covers every POS, not just one. The VAT and brutto totals come from correlated
		// subqueries per report, and SUM gives NULL for a report with no VAT rows.
		String sql = " SELECT FiscalReport.FiscalReportId, FiscalReport.PosId, FiscalReport.ReportDate as FiscalReportDate, FiscalReport.FiscalReportNumber, FiscalReport.ReceiptCount, FiscalReport.LastUpdate "
				+ ", (SELECT SUM(FiscalReportVat.Vat) FROM FiscalReportVat WHERE FiscalReportVat.FiscalReportId = FiscalReport.FiscalReportId AND FiscalReportVat.PosId = FiscalReport.PosId) as FiscalReportTotalVat";

		sql += ", (SELECT SUM(FiscalReportVat.Brutto) FROM FiscalReportVat WHERE FiscalReportVat.FiscalReportId = FiscalReport.FiscalReportId  AND FiscalReportVat.PosId = FiscalReport.PosId) as TotalBrutto";
		
		sql += ", Pos.Name, Pos.Number ";
		
		sql += " FROM FiscalReport";
		
		sql += " JOIN Pos ON (FiscalReport.PosId = Pos.PosId) ";

		// Only active reports are included, and both date bounds are inclusive.
		sql += " WHERE fiscalReport.isActive = 1 AND fiscalReport.reportdate >= :dFrom AND  fiscalReport.reportdate <= :dTo  " ;

		ArrayList params = NamedQueryParams.newParams();

		params.add(NamedQueryParams.param("dFrom", from));
		params.add(NamedQueryParams.param("dTo", to));

		// Passes true in the close-flag position, where the other readers pass the caller's flag.
		return NamedQueryParams.query(connection, sql, params,
				new FiscalReportSummaryMapper(), true);

	}
	

    // The names PosPremiumController calls these members by.
    public static RecordCursor readVatTotals(DbConnection3 connection, ProductRef2 posId, DatePeriod from, boolean closeAfter)
            throws DbException {
        // Each of these three methods forwards its arguments unchanged to the matching method
        // above.
        return readReceiptVatSummaries(connection, posId, from, closeAfter);
    }

    public static RecordCursor listReports(DbConnection3 connection, DatePeriod from, DatePeriod to) throws DbException {
        return readFiscalReportSummaries(connection, from, to);
    }

    public static DataRecord readReport(ProductRef2 posId, DbConnection3 connection, boolean closeConnection) throws DbException {
        return readFiscalReportDaily2(posId, connection, closeConnection);
    }
}
