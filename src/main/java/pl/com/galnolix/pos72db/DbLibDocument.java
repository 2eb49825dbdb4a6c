package pl.com.galnolix.pos72db;
import java.util.ArrayList;
import unnamed.Logger;
import unnamed.DocumentSubtype;
import unnamed.DbException;
import unnamed.DbType;
import unnamed.DbConnection3;
import unnamed.ConnectionException;
import unnamed.DbConnectionFactory;
import unnamed.DataMap;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.IdentifierFactory;


/**
 * Static helpers that read and write receipts and their child rows. All state below is static, so
 * one setter call changes it for every caller in the process.
 */
public
class DbLibDocument {
  // resolves a document reference to its keys: [0] = PosId, [1] = ReceiptId
  static IdentifierFactory keyResolver = null;

  /**
   * Set through setCachedValue, which boxes the int. It stays null until that is called.
   */
  static private Integer cachedValue = null;
  static private ProductRef2 activeRef = null;
  static private DocumentContext documentContext = null;

  static IdentifierFactory getKeyResolver() { return keyResolver; }

  public
  static void setKeyResolver( IdentifierFactory resolver ) {
    DbLibDocument.keyResolver = resolver;
  }

  public
  static void setCachedValue( int docType ) {
    DbLibDocument.cachedValue = new Integer( docType );
  }

  public
  static void setActiveRef( ProductRef2 pRef ) {
    DbLibDocument.activeRef = pRef;
  }

  private
  static DocumentContext getDocumentContext() { return documentContext; }

  public
  static void setDocumentContext( DocumentContext e ) {
    DbLibDocument.documentContext = e;
  }

  /**
   * Because of the LEFT JOINs there is one row per receipt item. A receipt with no items still
   * gives one row, with Quantity and Name null.
   */
  private static String receiptsByCustomerQuery =
      "SELECT Receipt.* , ReceiptItem.Quantity ,Product.Name FROM Receipt" +
      	" LEFT JOIN ReceiptItem ON (Receipt.ReceiptId=ReceiptItem.ReceiptId AND Receipt.PosId=ReceiptItem.PosId)" +
      	" LEFT JOIN Product ON (ReceiptItem.ProductId=Product.ProductId)" +
      	" WHERE Receipt.CustomerCard=:CustomerCard" +
      	"  AND (Receipt.Type = 1 OR Receipt.Type = 8 ) AND Receipt.IsActive=1 ORDER by  Receipt.Creation ";

  private static String insertReceiptBillSql =
      "INSERT INTO ReceiptBill(ReceiptId,PosId,Value,Interest,Fee " +
          ",Issuer,Reason,Barcode,Type) VALUES(?,?,?,?, ?,?,?,?,?)";

  private static String insertPaymentSql = "INSERT INTO ReceiptPayment(PaymentFormId, CurrencyId, PosId, " +
	  "ReceiptId, Value, ValueInCurrency, Change, ChangeInCurrency, Description) " +
	  "VALUES (?,?,?,?,?,?,?,?,?)";

  private static String deleteDescriptionSql =
    "DELETE FROM ReceiptDescription " +
    " WHERE  ReceiptId=:ReceiptId AND PosId=:PosId AND DescType=:DescType";

  private static String selectDescriptionByTypeSql =
    "SELECT * FROM ReceiptDescription WHERE PosId=:PosId AND ReceiptId=:ReceiptId AND DescType=:DescType "
  		+ "ORDER BY Ordinal ";

  private static String selectDescriptionsSql =
	"SELECT * FROM ReceiptDescription WHERE PosId=:PosId AND ReceiptId=:ReceiptId  "
  		+ "ORDER BY DescType,Ordinal ";

  private static String selectDescriptionsByGroupQuery =
	  "SELECT rd.* FROM ReceiptDescription RD,Receipt R,Pos P " +
	  	  "WHERE RD.PosId=R.PosId AND RD.PosId=P.PosId AND RD.ReceiptId=R.ReceiptId AND P.PosId In(Select PosId From Pos Where PosGroupId=:PosGroupId) " +
	  	  "AND DescType=:DescType AND Description=:Description  ORDER BY Ordinal ";

  /**
   * One row per ReceiptToReceipt link. A receipt with no links gives a single row with ReceiptId2
   * and posId2 null.
   */
  private static String selectReceiptWithLinksQuery = "SELECT receipt.* , ReceiptToReceipt.ReceiptId2, ReceiptToReceipt.posId2, Pos.Number " +
  		" FROM Receipt " +
  		" LEFT JOIN ReceiptToReceipt ON  receipt.posid = ReceiptToReceipt.posid AND receipt.ReceiptId = " +
  		  "ReceiptToReceipt.ReceiptId LEFT JOIN Pos ON Receipt.PosId=Pos.PosId " +
  		" WHERE  receipt.posId= ? AND receipt.receiptid = ? ";

  private static String selectItemsSql = "SELECT ReceiptItem.* , product.VatRateId FROM ReceiptItem"  +
  		" LEFT JOIN Product ON (ReceiptItem.productId = Product.productId)" +
  		" WHERE ReceiptItem.PosId = ? AND ReceiptItem.ReceiptId = ? ";

  private static String selectReceiptLinksQuery = "SELECT * FROM ReceiptToReceipt WHERE PosId= ? AND RecEiptId = ? " +
  		"AND Type NOT IN ( 25)";

  private static String deleteReceiptVatQuery = " DELETE FROM ReceiptVat WHERE ReceiptId = ? AND PosId= ? ";

  private static String selectReceiptTypeSql = "SELECT Type , IsActive FROM Receipt WHERE ReceiptId = :dReceiptId AND PosId = :dPosId ";

  static String insertReceiptToReceiptSql = " INSERT INTO ReceiptToReceipt  (ReceiptId,PosId,ReceiptId2,PosId2,Type) VALUES (?,?,?,?,?)";

  static String updateDocNrSql = "UPDATE Receipt SET DocNr = :docNr WHERE ReceiptId = :receiptId";

  static String insertAddReceiptOperatorSql = " INSERT INTO AddReceiptOperator  (ReceiptId,PosId,OperatorId) VALUES (?,?,?)";

  /**
   * The two variants differ only in the DiscountRoundupMethod column and parameter. The database
   * sets PrinterStatus and IsPending to 0 and fills Creation and LastUpdate from getDate(), so
   * callers bind only the :d… names.
   */
  private
  static String buildReceiptInsertSql( boolean discountRoundupMethods ) {
    if( discountRoundupMethods ) {
      return "INSERT INTO Receipt(PosId,OperationDate, OperatorId,CustomerCard,PostalCode,TotalDiscount"
          + ",TotalBrutto,TotalNetto,DepositSold,DepositReturned,TotalToPay"
          + ",ShiftId,CustomerId,Type,ExtType,PrinterStatus,IsActive,Creation,LastUpdate, DocCounter"
          + ",TotalPrepaid,TotalBill,ValueDiscount,DiscountRoundupMethod,IsPending,TaxPayerId,PriceLevel  ) "
          + "VALUES ( :dPosId,:dOperationDate,:dOperatorId,:dCustomerCard,:dPostalCode,:dTotalDiscount,:dTotalBrutto"
          + ",:dTotalNetto,:dDepositSold,:dDepositReturned,:dTotalToPay,:dShiftId,:dCustomerId,:dType,"
          + ":dExtType,0,:dIsActive,getDate(),getDate(),:dDocCounter,:dTotalPrepaid,:dTotalBill,:dValueDiscount,"
          + ":dDiscountRoundupMethod,0,:dTaxPayerId,:dPriceLevel  ) ";
    } else {
      return "INSERT INTO Receipt(PosId,OperationDate, OperatorId,CustomerCard,PostalCode,TotalDiscount"
          + ",TotalBrutto,TotalNetto,DepositSold,DepositReturned,TotalToPay"
          + ",ShiftId,CustomerId,Type,ExtType,PrinterStatus,IsActive,Creation,LastUpdate"
          + ", DocCounter,TotalPrepaid,TotalBill,ValueDiscount,IsPending,TaxPayerId,PriceLevel  ) "
          + "VALUES (:dPosId,:dOperationDate,:dOperatorId,:dCustomerCard,:dPostalCode,:dTotalDiscount"
          + ",:dTotalBrutto,:dTotalNetto,:dDepositSold,:dDepositReturned,:dTotalToPay"
          + ",:dShiftId,:dCustomerId,:dType,:dExtType,0,:dIsActive,getDate(),getDate()"
          + ",:dDocCounter,:dTotalPrepaid,:dTotalBill,:dValueDiscount,0,:dTaxPayerId,:dPriceLevel    ) ";
    }
  }

  /**
   * Same as buildReceiptInsertSql, with ExtPrinterNumber added as the last column.
   */
  private
  static String buildReceiptInsertSqlExt( boolean discountRoundupMethods ) {
    if( discountRoundupMethods ) {
      return "INSERT INTO Receipt(PosId,OperationDate, OperatorId,CustomerCard,PostalCode,TotalDiscount"
          + ",TotalBrutto,TotalNetto,DepositSold,DepositReturned,TotalToPay"
          + ",ShiftId,CustomerId,Type,ExtType,PrinterStatus,IsActive,Creation,LastUpdate, DocCounter"
          + ",TotalPrepaid,TotalBill,ValueDiscount,DiscountRoundupMethod,IsPending,TaxPayerId,PriceLevel,ExtPrinterNumber  ) "
          + "VALUES ( :dPosId,:dOperationDate,:dOperatorId,:dCustomerCard,:dPostalCode,:dTotalDiscount"
          + ",:dTotalBrutto,:dTotalNetto,:dDepositSold,:dDepositReturned,:dTotalToPay,:dShiftId"
          + ",:dCustomerId,:dType,:dExtType,0,:dIsActive,getDate(),getDate(),:dDocCounter,:dTotalPrepaid"
          + ",:dTotalBill,:dValueDiscount,:dDiscountRoundupMethod,0,:dTaxPayerId,:dPriceLevel,:dExtPrinterNumber  ) ";
    } else {
      return "INSERT INTO Receipt(PosId,OperationDate, OperatorId,CustomerCard,PostalCode,TotalDiscount"
          + ",TotalBrutto,TotalNetto,DepositSold,DepositReturned,TotalToPay"
          + ",ShiftId,CustomerId,Type,ExtType,PrinterStatus,IsActive,Creation,LastUpdate"
          + ", DocCounter,TotalPrepaid,TotalBill,ValueDiscount,IsPending,TaxPayerId,PriceLevel,ExtPrinterNumber  ) "
          + "VALUES (:dPosId,:dOperationDate,:dOperatorId,:dCustomerCard,:dPostalCode,:dTotalDiscount"
          + ",:dTotalBrutto,:dTotalNetto,:dDepositSold,:dDepositReturned,:dTotalToPay,:dShiftId"
          + ",:dCustomerId,:dType,:dExtType,0,:dIsActive,getDate(),getDate()"
          + ",:dDocCounter,:dTotalPrepaid,:dTotalBill,:dValueDiscount,0,:dTaxPayerId,:dPriceLevel,:dExtPrinterNumber    ) ";
    }
  }

  /**
   * Takes four positional parameters: PosId, OperatorId, OperationDate and Type. The row is
   * inserted with IsActive 0, and activateDocument later sets it to 1.
   */
  private
  static String buildMinimalReceiptInsertSql() {
    return "INSERT INTO Receipt(PosId,OperatorId,OperationDate, Type,IsActive,PrinterStatus,Creation,LastUpdate" +
        ",IsPending) VALUES ( ?,?,?,?,0,0,getDate(),getDate(),0) ";
  }

  private
  static String buildCouponInsertSql() {
    return "INSERT INTO ReceiptCoupon(ReceiptId,PosId,CouponType,CouponNumber) VALUES (?,?,?,?) ";
  }

  private
  static String buildCurrencyInsertSql() {
    return "INSERT INTO ReceiptCurrency(PosId, ReceiptId, CurrencyId, CurrencyRate, Total, TotalInCurrency) "
        + "VALUES(?,?,?,?,?,?) ";
  }

  private
  static String buildOperatorDeleteSql() {
    return "DELETE FROM AddReceiptOperator WHERE PosId= ? AND ReceiptId = ? ";
  }

  private
  static String buildPaymentDeleteSql() {
	return "DELETE FROM ReceiptPayment WHERE PosId= ? AND ReceiptId = ? ";
  }

  private
  static String buildCurrencyDeleteSql() {
	return "DELETE FROM ReceiptCurrency WHERE PosId= ? AND ReceiptId = ? ";
  }

  private
  static String buildRateLogDeleteSql() {
	  	return "DELETE FROM ReceiptRateLog WHERE PosId = :PosId AND ReceiptId = :ReceiptId ";
  }

  /**
   * Under MySQL, CHANGE is a reserved word, so the column is quoted with backticks there. This
   * parameter order differs from insertPaymentSql, so bind by this list.
   */
  private
  static String buildPaymentInsertSql( DbType dbType ) {
    if( dbType == DbType.MYSQL ) {
      return "INSERT INTO ReceiptPayment(CurrencyId,Value,ValueInCurrency,PaymentFormId,PosId," +
          "ReceiptId,`Change`,ChangeInCurrency, Description) VALUES (?,?,?,?,?,?,?,?,?) ";
    } else {
      return "INSERT INTO ReceiptPayment(CurrencyId,Value,ValueInCurrency,PaymentFormId,PosId," +
          "ReceiptId,Change,ChangeInCurrency,Description) VALUES (?,?,?,?,?,?,?,?,?) ";
    }
  }

  /**
   * The optional columns are appended in the same order to the column list and to the
   * placeholders, after 16 fixed ones. SellPrice and QuantityInBullPack always come last. With no
   * flags they bind at 17 and 18; with all three flags they bind at 20 and 21.
   */
  private
  static String buildReceiptItemInsertSql( boolean priceMin, boolean discountedPrice, boolean externalId ) {
    String sql = "INSERT INTO ReceiptItem(PosId,ReceiptId,ProductId,VatRate,ProductType,BasePrice,Price,"
        + "DiscountType,DiscountValue,TotalDiscount,TotalBrutto,TotalNetto,Quantity,IsStorno,IsReturn,Barcode ";
    if( priceMin ) {
      sql = sql + " ,PriceMin ";
    }
    if( discountedPrice ) {
      sql = sql + " ,DiscountedPrice ";
    }
    if( externalId ) {
      sql = sql + " ,ExternalId ";
    }
    sql = sql + ", SellPrice,QuantityInBullPack ";
    sql = sql + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";
    if( priceMin ) {
      sql = sql + ",?";
    }
    if( discountedPrice ) {
      sql = sql + " ,? ";
    }
    if( externalId ) {
      sql = sql + " ,? ";
    }
    sql = sql + " ,?,? ";
    sql = sql + ") ";
    return sql;
  }

  /**
   * The table name is put into the statement as given. The table must have PosId and ReceiptId
   * columns.
   */
  private
  static String buildReceiptChildDeleteSql( String tablename ) {
    String sql = " DELETE FROM " + tablename;
    sql = sql + " WHERE PosId=:PosId";
    sql = sql + " AND ReceiptId=:receiptId";
    return sql;
  }

  private
  static String buildItemIndexInsertSql() {
    String s1 = "INSERT INTO ReceiptItemIndex(PosId, ReceiptItemId, ReceiptId, Type, Ordinal, ItemIndex) ";
    s1 = s1 + " VALUES (:dPosId, :dReceiptItemId, :dReceiptId, :dType, :dOrdinal, :dItemIndex) ";
    return s1;
  }

  /**
   * With a document number, DocNr is parameter 1 and the ids move to 2 and 3.
   */
  private
  static String buildActivateReceiptSql( boolean bUseDocNr ) {
    if( bUseDocNr ) {
      return "UPDATE Receipt SET IsActive=1, LastUpdate=getdate(), DocNr=? where ReceiptId=? and PosId=?";
    } else {
      return "UPDATE Receipt SET IsActive=1, LastUpdate=getdate() where ReceiptId=? and PosId=?";
    }
  }

  private
  static String buildLastUpdateSql() {
    return "UPDATE Receipt SET LastUpdate=getdate() where ReceiptId=? and PosId=?";
  }

  private
  static String buildPrinterStatusSql() {
    return "UPDATE Receipt SET PrinterStatus=? ,PrinterNumber=? ,PrinterReportNumber=? where ReceiptId=? and PosId=?";
  }

  private
  static String buildExtPrinterNumberSql() {
      return "UPDATE Receipt SET ExtPrinterNumber=:dExtPrinterNumber where ReceiptId=:dReceiptId and PosId=:dPosId";
    }

  /**
   * Counters are kept per docType, year and month, and the insert and update statements use the
   * same key.
   */
  private
  static String buildDocCounterSelectSql() {
    String s1 = "SELECT Counter FROM PosDocCounter WHERE ";
    s1 = s1 + " docType = ? and year = ? and month = ? ";
    return s1;
  }

  /**
   * Matches every year and month of the docType, so it can return several rows.
   */
  private
  static String buildDocTypeCounterSelectSql() {
    String s1 = "SELECT Counter FROM PosDocCounter WHERE ";
    s1 = s1 + " docType = ? ";
    return s1;
  }

  private
  static String buildDocCounterInsertSql() {
    String s1 = "INSERT INTO posDocCounter(docType,year,month,counter) ";
    s1 = s1 + "values (?, ?, ?, ? ) ";
    return s1;
  }

  private
  static String buildDocCounterUpdateSql() {
    String s1 = "UPDATE posDocCounter SET Counter = ? ";
    s1 = s1 + "WHERE ";
    s1 = s1 + "docType = ? AND ";
    s1 = s1 + "year = ? AND ";
    s1 = s1 + "month = ? ";
    return s1;
  }

  /**
   * Parameter order is DocNr, DocCounter, PosId, ReceiptId. PosId comes before ReceiptId here,
   * unlike the activate and printer statements.
   */
  private
  static String buildDocNrUpdateSql() {
    String s1 = "UPDATE  Receipt SET DocNr= ?, DocCounter = ? WHERE ";
    s1 = s1 + "PosId= ? AND  ";
    s1 = s1 + "ReceiptId= ?";
    return s1;
  }

  private
  static String buildPrinterNumberResetSql() {
  		String s1 = "UPDATE Receipt SET PrinterNumber = 0, PrinterReportNumber = 0 ";
  		s1 = s1 + "WHERE  " + "ReceiptId= ? AND PosId = ?";
  		return s1;
  	}

  /**
   * Returns the number format for docType from the DocFormatNumber config. When b is true, the
   * connection is released once the lookup ends, whether it succeeds or fails.
   */
  public
  static String getDocumentNumber( int docType, int cacheType, DbConnection3 db, boolean b )throws DbException {
    java.lang.String res = "";
    try {
      // The order of branches matters. 1015 and 1999 must be tested before the docType >= 1000
      // branch, or they would use the MiniMarektDoc<type> key. Type 33 reads the key built for
      // 1003.
      if( docType == 10 ) {
        res = DocumentNumberFormats.getConfigValue( db, "config", "DocFormatNumber",
            "Formula", false );
      } else if( docType == 1999 ) {
        res = DocumentNumberFormats.getConfigValue( db, "config", "DocFormatNumber", "Lot", false );
      } else if( docType == 31 ) {
        String formatPath = "VatInvoiceOwn";
        if( cacheType == DocumentSubtype.tdFakturaVatSplitPayment.getValue() ) {
          formatPath = "VatInvoiceOwnSplitPayment";
        }
        res = DocumentNumberFormats.getConfigValue( db, "config", "DocFormatNumber", formatPath, false );
      }
      else if( docType == 1015 ) {
    	  res = DocumentNumberFormats.getConfigValue(db, "config", "DocFormatNumber", "ExternalRelease", false);
      } else if( docType == 33 ) {
        res = DocumentNumberFormats.getConfigValue( db, "config", "DocFormatNumber", "MiniMarektDoc1003", false );
      } else if( docType >= 1000 ) {
        res = DocumentNumberFormats.getConfigValue( db, "config", "DocFormatNumber", "MiniMarektDoc" + docType, false );
      }
    }  finally {
      if( b && ( db != null ) ) {
        db.release();
      }
    }
    // An empty config value, or a docType that matches no branch, falls back to the default. This
    // runs after release because it needs no connection.
    if( res.length() == 0 ) {
      res = getDefaultDocPrefix( docType );
    }
    return res;
  }

  /**
   * Any unlisted type gets the NN format. 1999 returns an empty string, so getDocumentNumber can
   * return "" for it.
   */
  private
  static String getDefaultDocPrefix( int docType ) {
    switch( docType ) {
    case 1001:
      return "PZ/\\r/\\N";
    case 1002:
      return "MP/\\r/\\N";
    case 1003:
      return "ZAMW/\\r/\\N";
    case 1004:
      return "KOR/\\r/\\N";
    case 1005:
      return "REM/\\r/\\N";
    case 1006:
      return "R00510000001";
    case 1007:
      return "ST/\\r/\\N";
    case 1008:
      return "ROZB/\\r/\\N";
    case 1009:
      return "MW/\\r/\\N";
    case 1010:
      return "ZWFD/\\r/\\N";
    case 1012:
      return "ZAM/\\r/\\N";
    case 1013:
      return "PRZES/\\r/\\N";
    case 1015:
      return "WZ/\\r/\\N";
    case 1016:
      return "OPAK/D/\\r/\\N";
    case 1026:
      return "OPAK/FK/\\r/\\N";
    case 1999:
      return "";
    }
    return "NN/\\r/\\N";
  }

  /**
   * Activates a document, optionally setting its number.
   */
  public static void activateDocument( final ProductRef2 pRef2, final String documentNr, final DbConnection3 db )
      throws DbException {
    try {
      final IdentifierFactory r = DbLibDocument.getKeyResolver();
      // The resolver returns PosId at index 0 and ReceiptId at index 1. n1 is bound to the
      // ReceiptId placeholder and n2 to the PosId placeholder.
      final int[] t1 = r.resolveIds( pRef2 );
      final int n1 = t1[ 1 ];
      final int n2 = t1[ 0 ];
      boolean bUseDocNr = false;
      //--- przygotowanie do wykonania
      if( documentNr.length() > 0 ) {
        bUseDocNr = true;
      }
      ArrayList p = new ArrayList();
      if( bUseDocNr ) {
        p.add( DbConnectionFactory.stringParam( 1, documentNr ) );
        p.add( DbConnectionFactory.intParam( 2, n1 ) );
        p.add( DbConnectionFactory.intParam( 3, n2 ) );
      } else {
        p.add( DbConnectionFactory.intParam( 1, n1 ) );
        p.add( DbConnectionFactory.intParam( 2, n2 ) );
      }
      DbConnectionFactory.executeUpdate( db, buildActivateReceiptSql( bUseDocNr ), p, "", false );
    } catch( DbException ex ) {
      // Both exception types are wrapped in DbException, so callers catch only that.
      throw new DbException( "Błąd w funkcji  " + "TDbLibDocument.documentActive " + ex.getMessage(), ex );
    } catch( RecordException ex ) {
    throw new DbException( "Błąd w funkcji  " + "TDbLibDocument.documentActive " + ex.getMessage(), ex );
    }
  }

  /**
   * Deaktywuje dokument.
   */
  public
  static void deactivateDocument( ProductRef2 pRef2, DbConnection3 db ) throws DbException {
  try {
    IdentifierFactory r = DbLibDocument.getKeyResolver();
    int[] t1 = r.resolveIds( pRef2 );
    int n1 = t1[ 1 ];
    int n2 = t1[ 0 ];
    //--- przygotowanie do wykonania
    ArrayList p = new ArrayList();
    p.add( DbConnectionFactory.intParam( 1, n1 ) );
    p.add( DbConnectionFactory.intParam( 2, n2 ) );
    DbConnectionFactory.executeUpdate( db, "UPDATE Receipt SET IsActive = 0, LastUpdate=getdate() where ReceiptId=? and PosId=?", p, "", false );
  }
  catch( DbException ex ) {
    throw new DbException( "Błąd w funkcji  " + "TDbLibDocument.documentActive " + ex.getMessage(), ex );
  }
  catch( RecordException ex ) {
    throw new DbException( "Błąd w funkcji  " + "TDbLibDocument.documentActive " + ex.getMessage(), ex );
  }
  }


  /**
   * Refreshes Receipt.LastUpdate only. A transaction is opened and committed here only when
   * bUseTrans is true, and every failure rolls it back before wrapping. The connection is released
   * whenever commitTrans is true, even on failure and even if no transaction was opened here.
   */
  public
  static void touchDocumentLastUpdate( DbConnection3 db, ProductRef2 pRef2, boolean bUseTrans, boolean commitTrans ) throws DbException {
  try {
    if( bUseTrans ) {
  		beginTransaction( db );
  	}
    IdentifierFactory r = DbLibDocument.getKeyResolver();
    int[] t1 = r.resolveIds( pRef2 );
    int n1 = t1[ 1 ];
    int n2 = t1[ 0 ];
    //przygotowanie do wykonania
    ArrayList p = new ArrayList();
    p.add( DbConnectionFactory.intParam( 1, n1 ) );
    p.add( DbConnectionFactory.intParam( 2, n2 ) );
    DbConnectionFactory.executeUpdate( db, buildLastUpdateSql(), p, "", false );
    if( bUseTrans ) {
      commitTransaction( db );
    }
  }
  catch( ConnectionException ex ) {
    if( bUseTrans ) {
      rollbackTransaction( db );
    }
    throw new DbException( "Błąd w funkcji " + "TDbLibDocument.documentLastUpdate " + ex.getMessage(), ex );
  }
  catch( DbException ex ) {
    if( bUseTrans ) {
      rollbackTransaction( db );
    }
    throw new DbException( "Błąd w funkcji " + "TDbLibDocument.documentLastUpdate " + ex.getMessage(), ex );
  }
  catch( RecordException ex ) {
    if( bUseTrans ) {
      rollbackTransaction( db );
    }
    throw new DbException( "Błąd w funkcji " + "TDbLibDocument.documentLastUpdate " + ex.getMessage(), ex );
  }
  finally {
    if( commitTrans ) {
      db.release();
    }
  }
  }


	/**
	 * Uses the CANCEL_RECEIPT formula with the two flags before useRemoteStockData fixed to true.
	 * options is not passed on.
	 */
	public static DataRecord cancelReceipt( final DataRecord data, final DbConnection3 conn, final String numberFormat,
			final ProductRef2 ref1, final ProductRef2 ref2, final ReceiptOptions options, final boolean useRemoteStockData ) throws DbException {
		return prepareDocument(data, conn, numberFormat, ref1, ref2,
				DocumentFormulaType.CANCEL_RECEIPT, true, true, useRemoteStockData, null, null);
	}

  /**
   * With no DocItems rows but some BillInfo rows, the document is written with the BILLS formula.
   * Every other case, including both tables empty, uses NON_CANCEL_RECEIPT.
   */
  public
  static DataRecord processReceipt( DataRecord data, DbConnection3 conn, String numberFormat, ProductRef2 ref1, ProductRef2 ref2, ReceiptOptions options, boolean useRemoteStockData,
      boolean onlyBills, boolean forcePrepare, boolean sendFBDataExt, Integer currencyModuleType, Integer taxBaseRounding, Logger logger ) throws DbException {
    try {
      if( data.getTable( "DocItems" ).getRowCount() == 0 && data.getTable( "BillInfo" ).getRowCount() != 0 ) {
        return docWrite( data, conn, numberFormat, ref1, ref2, DocumentFormulaType.BILLS, useRemoteStockData, onlyBills,  sendFBDataExt, currencyModuleType,  taxBaseRounding, logger );
      } else {
        return docWrite( data, conn, numberFormat, ref1, ref2, DocumentFormulaType.NON_CANCEL_RECEIPT, useRemoteStockData, onlyBills,  sendFBDataExt, currencyModuleType,  taxBaseRounding, logger );
      }

    } catch( RecordException ex ) {
      // With forcePrepare set, a RecordException from the write falls back to prepareDocument
      // instead of failing. Otherwise it is rethrown as DbException.
      ex.printStackTrace();
      if( forcePrepare ) {
        return prepareDocument( data, conn, numberFormat, ref1, ref2, DocumentFormulaType.NON_CANCEL_RECEIPT, useRemoteStockData, onlyBills, sendFBDataExt, currencyModuleType, taxBaseRounding );
      } else {
        throw new DbException( ex.getMessage(), ex );
      }
    }
  }

  /**
   * The flags are passed by position after the CANCEL_RECEIPT formula, and the last two arguments
   * are always null.
   */
  public
  static DataRecord cancelReceiptFlagged( DataRecord data, DbConnection3 conn, String numberFormat, ProductRef2 ref1, ProductRef2 ref2, boolean sendFBDataExt, ReceiptOptions options, boolean onlyBills, boolean cancelEvenIfPrinted )
      throws DbException {
    return prepareDocument( data, conn, numberFormat, ref1, ref2, DocumentFormulaType.CANCEL_RECEIPT, onlyBills, sendFBDataExt, cancelEvenIfPrinted, null, null );
  }


	/**
	 * Adds the RemoteStockChange flag to the record's parameters through RecordUtils.withParams
	 * and returns its result.
	 */
	public static DataRecord withRemoteStockChange(final DataRecord data, final boolean b) {
		final DataMap n = new DataMap();
		n.put("RemoteStockChange", Boolean.valueOf(b));
		return RecordUtils.withParams(data, n);
	}

}
