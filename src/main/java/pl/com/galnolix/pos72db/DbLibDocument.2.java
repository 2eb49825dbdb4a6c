package pl.com.galnolix.pos72db;
import java.util.ArrayList;

import unnamed.FormulaVariables;
import unnamed.TextFormatter;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DataMap;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.IdentifierFactory;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.NamedQueryParams;

public class DbLibDocument {
	static IdentifierFactory activeRgb = null;

	private static Integer cachedId = null;

	private static String selectReceiptTypeSql = "SELECT Type "
			+ ", IsActive FROM Receipt "
			+ "WHERE ReceiptId = :dReceiptId "
			+ "AND PosId = :dPosId ";



	public static boolean hasRemoteStockChange(DataRecord receiptRec)
	{
		try
		{
			if(receiptRec.hasField("RemoteStockChange"))
			{
				// A missing field or a failed read counts as false, so callers need not check the
				// field first.
				if(receiptRec.getBoolean("RemoteStockChange"))
				{
					return true;
				}
			}
		}catch(RecordException ex){}

		return false;
	}
	static String insertReceiptToReceiptSql = " INSERT INTO ReceiptToReceipt "
			+ " (ReceiptId,PosId,ReceiptId2,PosId2,Type)"
			+ " VALUES" + " (?,?,?,?,?)";

	// Id of the newest receipt of type 21, or an empty id when there is none.
	private static ProductRef2 lastDocument(
			DbConnection3 dbConn, boolean closeConnWhenDone)
	{
		String sql =  "Select ReceiptId, PosId from Receipt where type = :docType order by ReceiptId desc";

		ArrayList params = new ArrayList<>();
		params.add(NamedQueryParams.param("docType", 21));

        DataRecord rec = NamedQueryParams.selectOne(dbConn, sql, params, new DocIdReader(), false);
        if(rec == null)
        {
           return activeRgb.emptyId();
        }


            return rec.getId("DocId");

	}
	public static boolean isUnlinked(DbConnection3 dbConn,
			boolean closeConnWhenDone) throws DbException
	{
		boolean bIsUnlinked = false;

		try{

			// Passing false keeps the connection open for the link query below. The finally block
			// closes it only if this method was asked to.
			ProductRef2 lastId = lastDocument(dbConn, false);


			// With no type-21 receipt there is nothing to link, so the result is "not unlinked".
			if(lastId.isEmpty())
			{
				bIsUnlinked = false;
			}else{
				String sql = "Select 1 from ReceiptToReceipt where "
						+ "ReceiptId2 =:receiptId and PosId = :PosId";
				ArrayList params = new ArrayList<>();

				int[] rcptIds = activeRgb.toIdPair(lastId);
				// In the pair from toIdPair, index 0 is bound as the pos id and index 1 as the
				// receipt id.
				params.add(NamedQueryParams.param("PosId", rcptIds[0]));
				params.add(NamedQueryParams.param("ReceiptId", rcptIds[1]));

				// The newest type-21 receipt is unlinked when no ReceiptToReceipt row names it as
				// ReceiptId2.
				DataRecord row = NamedQueryParams.selectOne(dbConn, sql, params, (QueryOptions) null, false);

				if(row == null)
				{
					bIsUnlinked = true;
				}else{
					bIsUnlinked = false;
				}
			}

		}catch(RecordException re)
		{
			throw new DbException(re.getMessage(), re);
		}finally{
			if(closeConnWhenDone && dbConn != null)
			{
				dbConn.close();
			}
		}

        return bIsUnlinked;
	}
	public static int insertReceiptLink(ProductRef2 docId,
			DbConnection3 dbConn, boolean closeConnWhenDone) throws DbException
	{
		try{
			int Type = 11;

			ProductRef2 lastId = lastDocument(dbConn, false);

			ArrayList params = new ArrayList<>();


			int[] docIds = activeRgb.toIdPair(docId);
			int[] lastIds = activeRgb.toIdPair(lastId);

			// The parameters follow the column order of insertReceiptToReceiptSql: (ReceiptId,
			// PosId) of docId, then (ReceiptId2, PosId2) of the newest type-21 receipt, then the
			// link type.
			params.add(DbConnectionFactory.param(1, docIds[1]));
			params.add(DbConnectionFactory.param(2, docIds[0]));
			params.add(DbConnectionFactory.param(3, lastIds[1]));
			params.add(DbConnectionFactory.param(4, lastIds[0]));
			params.add(DbConnectionFactory.param(5, Type));

			return DbConnectionFactory.executeUpdate(dbConn, insertReceiptToReceiptSql, params, "", false);



		}catch(RecordException re)
		{
			throw new DbException(re.getMessage(), re);
		}

	}

	static String updateDocNrSql =
			"UPDATE Receipt SET DocNr = :docNr WHERE ReceiptId = :receiptId";

	private static DataRecord generateDocNumber(
			DbConnection3 dbConnection,
			ProductRef2 receiptId,
			DocumentFormulaType documentFormulaType,
			int documentType, DatePeriod period,
			boolean incDocCounter) throws Exception {

		try {
			int counter = 0;
			// When an external counter source is active, it takes precedence over the database
			// counter.
			if(getActiveEx() != null)
			{
				try
				{
					counter = getActiveEx().nextCounter(
							documentFormulaType, documentType, period,
							incDocCounter);
				}catch(Exception ex)
				{
					throw new DbException(
							"[TDbLibDocument.generateDocNumber] Błąd odczytu licznika z bazy: "
							+ ex.getMessage(), ex);
				}
			}
			else
			{
				counter = allocateDocumentCounter(
					docTypeToCode(documentFormulaType), period, dbConnection,
					false, false);
			}

			String docNumber = buildDocNumber(dbConnection, documentFormulaType,
					documentType, counter, receiptId, DateUtils.now(), false);

			DataMap docDetails = new DataMap();
			docDetails.put("DocNumber", docNumber);
			docDetails.put("DocCounter", counter);

			return docDetails;
		}catch(Throwable t)
		{
			throw new Exception(t.getMessage(), t);
		}
	}

	public static String generateDocNumberWithoutInc(
			DbConnection3 dbConnection,
			int posNumber,
			int posId,
			DocumentFormulaType documentFormulaType,
			int documentType, DatePeriod period) throws Exception {

		try {
			int counter = 0;
			if(getActiveEx() != null)
			{
				try
				{
					// This only reads the counter and does not advance it, so nothing is consumed.
					counter = getActiveEx().peekCounter(
							documentFormulaType, documentType, period);
				}catch(Exception ex)
				{
					throw new DbException(
							"[TDbLibDocument.generateDocNumberWithoutInc] "
							+ "Błąd odczytu licznika z bazy: "
							+ ex.getMessage(), ex);
				}
			}
			else
			{
				counter =
						readDocumentCounter(
								docTypeToCode(documentFormulaType), period,
								dbConnection, false, false);

			}
			// This previews the number the next increment would give. For example, a stored
			// counter of 41 formats as 42.
			counter += 1;

			String formula = getDocNumberFormula(dbConnection, documentFormulaType, false);
			String formulaValue = "";
			// With no formula configured, the result is an empty string rather than an exception.
			if(formula.length() != 0)
			{
				FormulaVariables varCollection = TextFormatter.createVariables();
				varCollection.setCounter(counter);
				varCollection.setNumber(counter);
				varCollection.setPeriod(period);
				varCollection.setPosNumber(Integer.valueOf(posNumber));
				varCollection.setPosId(posId);
				// The id variable is filled only when cachedId has been set.
				if(cachedId != null)
				{
					varCollection.setId(cachedId.intValue());
				}

				formulaValue = TextFormatter.format(formula, varCollection);
			}
			return formulaValue;
		}catch(Throwable t)
		{
			throw new Exception(t.getMessage(), t);
		}
	}

	public static DataRecord prepareDocument(DataRecord receiptRec,
            DbConnection3 dbConn, String clientCode, ProductRef2 receiptId,
            ProductRef2 clientId, DocumentFormulaType documentFormulaType,
            boolean isForVatBook, boolean presetNip,
            boolean getDocNr, Integer vatMethodId, Integer nrOfDoc
                                          ) throws DbException
	{
		return docWrite(receiptRec,dbConn,clientCode, receiptId, clientId, documentFormulaType, isForVatBook, presetNip, getDocNr,vatMethodId, nrOfDoc, null);
	}


}
