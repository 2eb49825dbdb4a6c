package pl.com.galnolix.pos72db;
import java.util.ArrayList;
import unnamed.Logger;
import unnamed.DocumentKind;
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
import unnamed.FormatSettings;
import unnamed.TextFormatter;
import unnamed.QueryOptions;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.NamedQueryParams;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import unnamed.FuelItemIndex;
import unnamed.PrintDataMapper;
import unnamed.ProductType;
import unnamed.ProductViewFactory;
import unnamed.SqlType;
import unnamed.DataList;
import unnamed.RecordCursor;
import unnamed.ValueType;
import unnamed.RecordList;
import unnamed.IdentifierFactories;
import unnamed.ConfigException3;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DbCommitException;
import java.sql.SQLException;
import java.util.List;
import unnamed.DocumentKind;
import unnamed.DocumentTypeCode;
import unnamed.DbTransactionException;
import unnamed.Paths;
import unnamed.ValueUtils;
import unnamed.ProcessingException;
import unnamed.DateUtils;
import java.util.Map;
import unnamed.PointsRules2;
import unnamed.PrintDataMapper;
import unnamed.RecordValues;
import unnamed.FormatSettings;
import unnamed.PrintDataMapper;
import unnamed.DocumentKind;
import unnamed.CurrencyPayment;
import unnamed.PaymentEntry;
import unnamed.CurrencyPaymentList;
import unnamed.Printer;
import unnamed.QueryOptions;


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

  static IdentifierFactory getKeyResolver() { return keyResolver != null ? keyResolver : IdentifierFactories.create(); }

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
        if( cacheType == DocumentKind.tdFakturaVatSplitPayment.getCode() ) {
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
      final int[] t1 = r.getIntArrayValue( pRef2 );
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
      DbConnectionFactory.execute( db, buildActivateReceiptSql( bUseDocNr ), p, "", false );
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
    int[] t1 = r.getIntArrayValue( pRef2 );
    int n1 = t1[ 1 ];
    int n2 = t1[ 0 ];
    //--- przygotowanie do wykonania
    ArrayList p = new ArrayList();
    p.add( DbConnectionFactory.intParam( 1, n1 ) );
    p.add( DbConnectionFactory.intParam( 2, n2 ) );
    DbConnectionFactory.execute( db, "UPDATE Receipt SET IsActive = 0, LastUpdate=getdate() where ReceiptId=? and PosId=?", p, "", false );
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
    int[] t1 = r.getIntArrayValue( pRef2 );
    int n1 = t1[ 1 ];
    int n2 = t1[ 0 ];
    //przygotowanie do wykonania
    ArrayList p = new ArrayList();
    p.add( DbConnectionFactory.intParam( 1, n1 ) );
    p.add( DbConnectionFactory.intParam( 2, n2 ) );
    DbConnectionFactory.execute( db, buildLastUpdateSql(), p, "", false );
    if( bUseTrans ) {
      commitTransaction( db );
    }
  }
  catch( DbCommitException ex ) {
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
      if( data.getList( "DocItems" ).size() == 0 && data.getList( "BillInfo" ).size() != 0 ) {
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
		return RecordUtils.merge(data, n);
	}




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

	// Id of the newest receipt of type 21, or an empty id when there is none.
	private static ProductRef2 lastDocument(
			DbConnection3 dbConn, boolean closeConnWhenDone)
	{
		String sql =  "Select ReceiptId, PosId from Receipt where type = :docType order by ReceiptId desc";

		ArrayList params = new ArrayList<>();
		params.add(NamedQueryParams.param("docType", 21));

        DataRecord rec = NamedQueryParams.querySingle(dbConn, sql, params, new DocIdReader(), false);
        if(rec == null)
        {
           return keyResolver.createNullIdentifier();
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

				int[] rcptIds = keyResolver.getIntArrayValue(lastId);
				// In the pair from toIdPair, index 0 is bound as the pos id and index 1 as the
				// receipt id.
				params.add(NamedQueryParams.param("PosId", rcptIds[0]));
				params.add(NamedQueryParams.param("ReceiptId", rcptIds[1]));

				// The newest type-21 receipt is unlinked when no ReceiptToReceipt row names it as
				// ReceiptId2.
				DataRecord row = NamedQueryParams.querySingle(dbConn, sql, params, (QueryOptions) null, false);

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


			int[] docIds = keyResolver.getIntArrayValue(docId);
			int[] lastIds = keyResolver.getIntArrayValue(lastId);

			// The parameters follow the column order of insertReceiptToReceiptSql: (ReceiptId,
			// PosId) of docId, then (ReceiptId2, PosId2) of the newest type-21 receipt, then the
			// link type.
			params.add(DbConnectionFactory.param(1, docIds[1]));
			params.add(DbConnectionFactory.param(2, docIds[0]));
			params.add(DbConnectionFactory.param(3, lastIds[1]));
			params.add(DbConnectionFactory.param(4, lastIds[0]));
			params.add(DbConnectionFactory.param(5, Type));

			return DbConnectionFactory.execute(dbConn, insertReceiptToReceiptSql, params, "", false);



		}catch(RecordException re)
		{
			throw new DbException(re.getMessage(), re);
		}

	}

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
			if(getDocumentContext() != null)
			{
				try
				{
					counter = getDocumentContext().nextCounter(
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
					ReceiptDbLib.docTypeToCode(documentFormulaType), period, dbConnection,
					false, false);
			}

			String docNumber = updateDocNrAndCounter(dbConnection, documentFormulaType,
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
			if(getDocumentContext() != null)
			{
				try
				{
					// This only reads the counter and does not advance it, so nothing is consumed.
					counter = getDocumentContext().peekCounter(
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
				Integer storedCounter =
						readDocumentCounter(
								ReceiptDbLib.docTypeToCode(documentFormulaType), period,
								dbConnection, false, false);
				counter = (storedCounter == null) ? 0 : storedCounter.intValue();

			}
			// This previews the number the next increment would give. For example, a stored
			// counter of 41 formats as 42.
			counter += 1;

			String formula = documentNumberFor(dbConnection, documentFormulaType, false);
			String formulaValue = "";
			// With no formula configured, the result is an empty string rather than an exception.
			if(formula.length() != 0)
			{
				FormatSettings varCollection = TextFormatter.createOptions();
				varCollection.setCounter(counter);
				varCollection.setNumber(counter);
				varCollection.setSource(period);
				varCollection.setPosNumber(Integer.valueOf(posNumber));
				varCollection.setPosId(posId);
				// The id variable is filled only when cachedId has been set.
				if(cachedValue != null)
				{
					varCollection.setId(cachedValue.intValue());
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

    /**
     * Writes a document and its children in one pass. An existing DocId, or a SystemNumber,
     * updates the header and rebuilds all child rows. Otherwise a new Receipt row and number are
     * created. With autocommit the whole write is one transaction. Returns the input merged with
     * DocId, plus DocNumber and DocCounter when they were generated.
     */
    public static DataRecord docWrite(final DataRecord rec, final DbConnection3 n, final String cod, final ProductRef2 pwposId, ProductRef2 activeShiftId, final DocumentFormulaType rcpttype, final boolean autocommit, final boolean closeConn, final boolean useCache, Integer originalType, Integer solUpType, final Logger log) throws DbException {
        try {
            if (autocommit) {
                beginTransaction(n);
            }
            DataRecord result;
            // posId and rcptId stay -1 only until one of the two header branches succeeds. Both
            // branches throw on failure, so the code after them always runs with real ids.
            ProductRef2 incomingDocId = null;
            int posId = -1;
            int rcptId = -1;
            try {
                if (rec.hasField("ShiftId")) {
                    activeShiftId = rec.getId("ShiftId");
                }
                if (rec.hasField("DocId")) {
                    incomingDocId = rec.getId("DocId");
                }
                if (incomingDocId != null && log != null) {
                    log.log(Level.INFO, "[TDbLibDocument.docWrite] Przychodzace rcptId=" + incomingDocId.toString());
                }
                // With no DocId but a SystemNumber, the document id is built from the POS id and
                // that number, for example POS 3 and SystemNumber "125" give the pair (3, 125).
                // The document then takes the update branch. A non-numeric SystemNumber throws
                // outside the RecordException catch and ends in the rollback below.
                if ((incomingDocId == null || incomingDocId.isEmpty()) && rec.hasField("SystemNumber")) {
                    // identyfikator dokumentu skladany z PosId i numeru systemowego
                    final int[] ids = new int[2];
                    ids[0] = getKeyResolver().getIntValue(pwposId);
                    ids[1] = Integer.parseInt(rec.getString("SystemNumber"));
                    incomingDocId = getKeyResolver().createIntArrayIdentifier(ids);
                    if (log != null) {
                        log.log(Level.INFO, "[TDbLibDocument.docWrite] Utworzone rcptId=" + incomingDocId.toString());
                    }
                }
            } catch (RecordException ex25) {
                ex25.printStackTrace();
            }

            int extType = 0;
            if (rec.hasField("ExtType")) {
                extType = rec.getInteger("ExtType");
            }

            // aktualizacja istniejacego naglowka
            if (incomingDocId != null && !incomingDocId.isEmpty()) {
                try {
                    final int[] v = getKeyResolver().getIntArrayValue(incomingDocId);
                    posId = v[0];
                    rcptId = v[1];

                    final Pos72Receipt dbReceipt = Pos72Receipt.load(n, posId, rcptId, false);
                    if (log != null) {
                        if (rec.hasField("DateTime")) {
                            if (rec.getValue("DateTime") != null) {
                                DatePeriod dt4 = DateUtils.fromDate(rec.getDate("DateTime"));
                                log.log(Level.SEVERE, "DateTime4 = " + dt4.format("dd.MM.yyyy HH:mm:ss"));
                            } else {
                                log.log(Level.SEVERE, "DateTime4 jest null lub nie istnieje");
                            }
                        } else {
                            log.log(Level.SEVERE, "DateTime4 jest null lub nie istnieje");
                        }
                    }
                    // The operation date of a stored receipt is overwritten only while its State
                    // is 0. A receipt in any other state keeps its stored date.
                    if (dbReceipt.getState().intValue() == 0) {
                        dbReceipt.setOperationDate(DateUtils.fromDate(rec.getDate("DateTime")));
                    }
                    if (log != null) {
                        if (dbReceipt.getOperationDate() != null) {
                            DatePeriod dt5 = dbReceipt.getOperationDate();
                            log.log(Level.SEVERE, "DateTime5 = " + dt5.format("dd.MM.yyyy HH:mm"));
                        } else {
                            log.log(Level.SEVERE, "DateTime5 jest null lub nie istnieje");
                        }
                    }
                    dbReceipt.setOperatorId(Integer.valueOf(getKeyResolver().getIntValue(rec.getRef("OperatorId"))));
                    if (rec.hasField("CustomerCardCode")) {
                        dbReceipt.setCustomerCardCode(rec.getString("CustomerCardCode"));
                    } else {
                        dbReceipt.setCustomerCardCode("");
                    }
                    if (rec.hasField("PostalCode")) {
                        dbReceipt.setPostalCode(rec.getString("PostalCode"));
                    } else {
                        dbReceipt.setPostalCode("");
                    }
                    dbReceipt.setTotalDiscount(rec.getDecimal("TotalDiscount"));
                    dbReceipt.setTotalBrutto(rec.getDecimal("TotalBrutto"));
                    dbReceipt.setTotalNetto(rec.getDecimal("TotalNetto"));
                    dbReceipt.setDepositSold(rec.getDecimal("DepositSold"));
                    dbReceipt.setDepositReturned(rec.getDecimal("DepositReturned"));
                    dbReceipt.setTotalToPay(rec.getDecimal("TotalToPay"));
                    // The shift is the first int of the shift id. A ShiftId in the record replaces
                    // the activeShiftId argument.
                    dbReceipt.setShiftId(Integer.valueOf(getKeyResolver().getIntArrayValue(activeShiftId)[0]));
                    // znajdujemy kontrahenta
                    if (rec.hasField("CustomerId")) {
                        dbReceipt.setCustomerId(Integer.valueOf(getKeyResolver().getIntValue(rec.getRef("CustomerId"))));
                    } else {
                        if (rec.hasField("CustomerCardCode")) {
                            final DataRecord cust = CustomerDataExchange.readCustomerCardByCardId(rec.getString("CustomerCardCode"), useCache, n, false);
                            if (cust == null) {
                                dbReceipt.setCustomerId((Integer) null);
                            } else {
                                dbReceipt.setCustomerId(Integer.valueOf(getKeyResolver().getIntValue(cust.getRef("CustomerId"))));
                            }
                        } else {
                            dbReceipt.setCustomerId((Integer) null);
                        }
                    }
                    dbReceipt.setDocType(Integer.valueOf(ReceiptDbLib.docTypeToCode(rcpttype)));
                    // On update only CANCEL_RECEIPT is active. The insert branch also activates
                    // FORMULA and FORMULA_CORRECTION.
                    if (rcpttype == DocumentFormulaType.CANCEL_RECEIPT) {
                        dbReceipt.setIsActive(Integer.valueOf(1));
                    } else {
                        dbReceipt.setIsActive(Integer.valueOf(0));
                    }

                    dbReceipt.setTotalPrepaid(rec.getDecimal("TotalPrepaid"));
                    // A record without TotalBill stores zero.
                    if (rec.hasField("TotalBill")) {
                        dbReceipt.setTotalBill(rec.getDecimal("TotalBill"));
                    } else {
                        dbReceipt.setTotalBill(AmountFactory.ZERO);
                    }
                    if (rec.hasField("ValueDiscount")) {
                        final BigDecimal bd = rec.getDecimal("ValueDiscount");
                        if (bd == null) {
                            dbReceipt.setValueDiscount((Amount) null);
                        } else {
                            dbReceipt.setValueDiscount(AmountFactory.of(bd));
                        }
                    } else {
                        dbReceipt.setValueDiscount((Amount) null);
                    }
                    Integer priceLevel = null;
                    if (rec.hasField("PriceLevel")) {
                        priceLevel = rec.getInteger("PriceLevel");
                    }
                    dbReceipt.setPriceLevel(priceLevel);
                    final String taxKey = "TaxPayerId";
                    // On update a present but null TaxPayerId clears the column. The insert branch
                    // checks only that the field exists.
                    if (rec.hasField(taxKey) && rec.getId(taxKey) != null) {
                        dbReceipt.setTaxPayerId(Integer.valueOf(getKeyResolver().getIntValue(rec.getRef(taxKey))));
                    } else {
                        dbReceipt.setTaxPayerId((Integer) null);
                    }

                    // The discount rounding method is stored only for these seven types. In the
                    // insert branch the same flag selects the SQL variant that carries that
                    // column.
                    boolean paragonlubfakturazakupu = false;
                    if (rcpttype == DocumentFormulaType.CANCEL_RECEIPT
                            || rcpttype == DocumentFormulaType.INVOICEFORRECEIPT
                            || rcpttype == DocumentFormulaType.NON_CANCEL_RECEIPT
                            || rcpttype == DocumentFormulaType.RECEIPTREFUND
                            || rcpttype == DocumentFormulaType.RECEIPTEXTERNALRELEASE
                            || rcpttype == DocumentFormulaType.EXTERNALRELEASE
                            || rcpttype == DocumentFormulaType.NOTAOBCIAZENIOWA) {

                        dbReceipt.setDiscountRoundupMethod(Integer.valueOf(getDiscountRoundupMethod(rec)));
                        paragonlubfakturazakupu = true;
                    }
                    dbReceipt.save(true, n, false);

                    final DataMap docFields = new DataMap();
                    // The DocId in the result is rebuilt from the parsed POS and receipt numbers.
                    docFields.put("DocId", getKeyResolver().createIntArrayIdentifier(posId, rcptId));
                    result = RecordUtils.merge(rec, docFields);

                    // Keep this type list identical to the one guarding writeVatRateInfo near the
                    // end. VAT rate rows are deleted here only for types that get them written
                    // again.
                    if (rcpttype == DocumentFormulaType.NON_CANCEL_RECEIPT
                            || rcpttype == DocumentFormulaType.CANCEL_RECEIPT
                            || rcpttype == DocumentFormulaType.INVOICEFORRECEIPT
                            || rcpttype == DocumentFormulaType.RECEIPTREFUND
                            || rcpttype == DocumentFormulaType.RECEIPTEXTERNALRELEASE
                            || rcpttype == DocumentFormulaType.EXTERNALRELEASE
                            || rcpttype == DocumentFormulaType.DOMESTIC_RELEASE
                            || rcpttype == DocumentFormulaType.NOTAOBCIAZENIOWA
                            || rcpttype == DocumentFormulaType.WYDANIE_PREZENTU
                            || rcpttype == DocumentFormulaType.PRZYJECIE_ZUZYTYCH_OPAKOWAN) {
                        if (result.hasField("VatRateInfo")) {
                            deleteVatRateInfo(docFields.getId("DocId"), n, false);
                        }
                    }

                    // A document that already has a DocNumber keeps it. A number and counter are
                    // generated only when the field is missing, null or empty.
                    if (!result.hasField("DocNumber") || result.getString("DocNumber") == null || result.getString("DocNumber").length() == 0) {
                        // wczytujemy numer dokumentu

                        final DatePeriod poczPer = DateUtils.now();
                        if (rcpttype != DocumentFormulaType.NON_CANCEL_RECEIPT) {
                            try {
                                poczPer.setDate(poczPer.getYear(), 1, 1);
                            } catch (ConfigException3 ex13) {
                                ex13.printStackTrace();
                            }
                        }

                        boolean isFormulaToReceipt = false;
                        // A missing or unreadable isFormulaToReceipt counts as false; any
                        // exception from the read is dropped.
                        try {
                            if (result.getBoolean("isFormulaToReceipt")) {
                                isFormulaToReceipt = true;
                            }
                        } catch (Exception ex1) {
                        }
                        final DataRecord newDocNumber = generateDocNumber(n, docFields.getId("DocId"), rcpttype, extType, poczPer, isFormulaToReceipt);
                        docFields.put("DocNumber", newDocNumber.getString("DocNumber"));
                        docFields.put("DocCounter", newDocNumber.getInteger("DocCounter"));
                        result = RecordUtils.merge(result, docFields);
                    }

                    // kasowanie starych rekordow dotyczacych tego docid
                    final ProductRef2 docId = docFields.getId("DocId");
                    final IdentifierFactory pwLib = getKeyResolver();
                    deleteRowsFromTable("ReceiptItemIndex", docId, n, pwLib, false);
                    deleteRowsFromTable("LotClear", docId, n, pwLib, false);
                    deleteRowsFromTable("LotStore", docId, n, pwLib, false);
                    deleteRowsFromTable("ReceiptItemRule", docId, n, pwLib, false);
                    deleteRowsFromTable("DocItemExt", docId, n, pwLib, false);
                    deleteRowsFromTable("ReceiptItem", docId, n, pwLib, false);
                    deleteRowsFromTable("ReceiptDescription", docId, n, pwLib, false);
                    deleteRowsFromTable("AddReceiptOperator", docId, n, pwLib, false);
                    deleteRowsFromTable("ReceiptToReceipt", docId, n, pwLib, false);
                    deleteRowsFromTable("ReceiptCoupon", docId, n, pwLib, false);
                    deleteRowsFromTable("ReceiptBill", docId, n, pwLib, false);
                    deleteRowsFromTable("ReceiptPaymentBon", docId, n, pwLib, false);

                } catch (Exception ex50) {
                    throw new DbException("Błąd w funkcji TDbLibDocument.docWrite Blad zapisu 2: " + ex50.getMessage(), ex50);
                }

            } else {
                // przygotowanie zapisu naglowka
                try {
                    posId = getKeyResolver().getIntValue(pwposId);
                    final ArrayList rparams = new ArrayList();
                    rparams.add(NamedQueryParams.param("dPosId", posId));
                    if (log != null) {
                        if (rec.hasField("DateTime")) {
                            if (rec.getValue("DateTime") != null) {
                                DatePeriod dt3 = DateUtils.fromDate(rec.getDate("DateTime"));
                                log.log(Level.SEVERE, "DateTime3 = " + dt3.format("dd.MM.yyyy HH:mm:ss"));
                            } else {
                                log.log(Level.SEVERE, "DateTime3 jest null lub nie istnieje");
                            }
                        } else {
                            log.log(Level.SEVERE, "DateTime3 jest null lub nie istnieje");
                        }
                    }
                    rparams.add(NamedQueryParams.param("dOperationDate", rec.getDate("DateTime")));
                    rparams.add(NamedQueryParams.param("dOperatorId", getKeyResolver().getIntValue(rec.getRef("OperatorId"))));
                    if (rec.hasField("CustomerCardCode")) {
                        rparams.add(NamedQueryParams.param("dCustomerCard", rec.getString("CustomerCardCode")));
                    } else {
                        rparams.add(NamedQueryParams.param("dCustomerCard", ""));
                    }
                    if (rec.hasField("PostalCode")) {
                        rparams.add(NamedQueryParams.param("dPostalCode", rec.getString("PostalCode")));
                    } else {
                        rparams.add(NamedQueryParams.param("dPostalCode", ""));
                    }
                    rparams.add(NamedQueryParams.param("dTotalDiscount", rec.getDecimal("TotalDiscount")));
                    rparams.add(NamedQueryParams.param("dTotalBrutto", rec.getDecimal("TotalBrutto")));
                    rparams.add(NamedQueryParams.param("dTotalNetto", rec.getDecimal("TotalNetto")));
                    rparams.add(NamedQueryParams.param("dDepositSold", rec.getDecimal("DepositSold")));
                    rparams.add(NamedQueryParams.param("dDepositReturned", rec.getDecimal("DepositReturned")));
                    rparams.add(NamedQueryParams.param("dTotalToPay", rec.getDecimal("TotalToPay")));
                    rparams.add(NamedQueryParams.param("dShiftId", getKeyResolver().getIntArrayValue(activeShiftId)[0]));
                    // A new document takes the customer from a lookup by CustomerCode before
                    // CustomerId; this order is the reverse of the update branch.
                    if (rec.hasField("CustomerCode")) {
                        final DataRecord cust = CustomerDataExchange.readCustomerCardByCardId(rec.getString("CustomerCode"), useCache, n, false);
                        if (cust == null) {
                            // Passing a SqlType instead of a value is how this method writes an
                            // empty column of that type.
                            rparams.add(NamedQueryParams.param("dCustomerId", SqlType.INTEGER));
                        } else {
                            rparams.add(NamedQueryParams.param("dCustomerId", getKeyResolver().getIntValue(cust.getRef("CustomerId"))));
                        }
                    } else {
                        if (rec.hasField("CustomerId")) {
                            rparams.add(NamedQueryParams.param("dCustomerId", getKeyResolver().getIntValue(rec.getRef("CustomerId"))));
                        } else {
                            rparams.add(NamedQueryParams.param("dCustomerId", SqlType.INTEGER));
                        }
                    }
                    if (rec.hasField("TaxPayerId")) {
                        rparams.add(NamedQueryParams.param("dTaxPayerId", getKeyResolver().getIntValue(rec.getRef("TaxPayerId"))));
                    } else {
                        rparams.add(NamedQueryParams.param("dTaxPayerId", SqlType.INTEGER));
                    }
                    rparams.add(NamedQueryParams.param("dType", ReceiptDbLib.docTypeToCode(rcpttype)));
                    rparams.add(NamedQueryParams.param("dExtType", extType));
                    // CANCEL_RECEIPT, FORMULA and FORMULA_CORRECTION are inserted active. A
                    // FORMULA becomes inactive only when FormulaIsActive is present and false.
                    if (rcpttype == DocumentFormulaType.CANCEL_RECEIPT || rcpttype == DocumentFormulaType.FORMULA || rcpttype == DocumentFormulaType.FORMULA_CORRECTION) {
                        if (rcpttype == DocumentFormulaType.FORMULA && rec.hasField("FormulaIsActive") && !rec.getBoolean("FormulaIsActive")) {
                            rparams.add(NamedQueryParams.param("dIsActive", 0));
                        } else {
                            rparams.add(NamedQueryParams.param("dIsActive", 1));
                        }
                    } else {
                        rparams.add(NamedQueryParams.param("dIsActive", 0));
                    }
                    rparams.add(NamedQueryParams.param("dDocCounter", rec.getInteger("DocCounter")));
                    rparams.add(NamedQueryParams.param("dTotalPrepaid", rec.getDecimal("TotalPrepaid")));
                    if (rec.hasField("TotalBill")) {
                        rparams.add(NamedQueryParams.param("dTotalBill", rec.getDecimal("TotalBill")));
                    } else {
                        rparams.add(NamedQueryParams.param("dTotalBill", AmountFactory.ZERO));
                    }
                    if (rec.hasField("ValueDiscount")) {
                        final BigDecimal bd = rec.getDecimal("ValueDiscount");
                        if (bd == null) {
                            rparams.add(NamedQueryParams.param("dValueDiscount", SqlType.NUMBER));
                        } else {
                            rparams.add(NamedQueryParams.param("dValueDiscount", bd));
                        }
                    } else {
                        rparams.add(NamedQueryParams.param("dValueDiscount", SqlType.NUMBER));
                    }
                    Integer priceLevel = null;
                    if (rec.hasField("PriceLevel")) {
                        priceLevel = rec.getInteger("PriceLevel");
                    }
                    rparams.add(NamedQueryParams.param("dPriceLevel", priceLevel));
                    // Selects the receipt insert SQL that includes dDiscountRoundupMethod; the
                    // type list must match the one in the update branch.
                    boolean paragonlubfakturazakupu = false;
                    if (rcpttype == DocumentFormulaType.CANCEL_RECEIPT
                            || rcpttype == DocumentFormulaType.INVOICEFORRECEIPT
                            || rcpttype == DocumentFormulaType.NON_CANCEL_RECEIPT
                            || rcpttype == DocumentFormulaType.RECEIPTREFUND
                            || rcpttype == DocumentFormulaType.RECEIPTEXTERNALRELEASE
                            || rcpttype == DocumentFormulaType.EXTERNALRELEASE
                            || rcpttype == DocumentFormulaType.NOTAOBCIAZENIOWA) {
                        rparams.add(NamedQueryParams.param("dDiscountRoundupMethod", getDiscountRoundupMethod(rec)));
                        paragonlubfakturazakupu = true;
                    }
                    String receiptSql = "";
                    // Only refunds use the extended insert, which also sets the external printer
                    // number to UNSENT_CORRECT.
                    if (rcpttype == DocumentFormulaType.RECEIPTREFUND) {
                        receiptSql = buildReceiptInsertSqlExt(paragonlubfakturazakupu);
                        rparams.add(NamedQueryParams.param("dExtPrinterNumber", "UNSENT_CORRECT"));
                    } else {
                        receiptSql = buildReceiptInsertSql(paragonlubfakturazakupu);
                    }
                    // The insert returns the new ReceiptId, which becomes rcptId for every child
                    // row below.
                    rcptId = NamedQueryParams.execute(n, receiptSql, rparams,
                            n.getGeneratedKeyQuery(), false);
                    if (log != null) {
                        log.log(Level.INFO, "[TDbLibDocument.docWrite] Dodany rekord w Receipt: PosId=" + Integer.toString(posId) + " ReceiptId=" + Integer.toString(rcptId));
                    }
                    final DataMap docFields = new DataMap();
                    // A new document gets its DocId from this POS and the new ReceiptId, and its
                    // SystemNumber is the text form of that ReceiptId.
                    docFields.put("DocId", getKeyResolver().createIntArrayIdentifier(getKeyResolver().getIntValue(pwposId), rcptId));
                    docFields.put("SystemNumber", getKeyResolver().createIntIdentifier(rcptId).toString());

                    // Same period rule as the update branch: today for NON_CANCEL_RECEIPT,
                    // otherwise 1 January of the current year. A failure to set the date is only
                    // printed and leaves today.
                    final DatePeriod poczPer = DateUtils.now();
                    if (rcpttype != DocumentFormulaType.NON_CANCEL_RECEIPT) {
                        try {
                            poczPer.setDate(poczPer.getYear(), 1, 1);
                        } catch (ConfigException3 ex31) {
                            ex31.printStackTrace();
                        }
                    }

                    // A supplied DocNumber is copied as is and no DocCounter is added, so the
                    // DocCounter from the incoming record stays in the result.
                    if (!rec.hasField("DocNumber") || rec.getValue("DocNumber") == null || rec.getString("DocNumber").length() == 0) {
                        // wczytujemy numer dokumentu

                        DocumentFormulaType rcpttypeNewNumber = rcpttype;
                        boolean isFormulaToReceipt = false;
                        // A missing or unreadable flag counts as false; any exception from the
                        // read is dropped.
                        try {
                            if (rec.getBoolean("isFormulaToReceipt")) {
                                isFormulaToReceipt = true;
                            }
                        } catch (Exception ex1) {
                        }
                        boolean isPARAGONZNIPDO450ZL = false;
                        try {
                            if (rec.getBoolean("PARAGONZNIPDO450ZL")) {
                                isPARAGONZNIPDO450ZL = true;
                            }
                        } catch (Exception ex1) {
                        }
                        // A refund flagged PARAGONZNIPDO450ZL draws its number from the
                        // RECEIPT_REFUND_NIP_450zl series instead of the ordinary refund series.
                        if (rcpttype == DocumentFormulaType.RECEIPTREFUND && isPARAGONZNIPDO450ZL) {
                            rcpttypeNewNumber = DocumentFormulaType.RECEIPT_REFUND_NIP_450zl;
                        }

                        final DataRecord newDocNumber = generateDocNumber(n, docFields.getId("DocId"), rcpttypeNewNumber, extType, poczPer, isFormulaToReceipt);
                        docFields.put("DocNumber", newDocNumber.getString("DocNumber"));
                        docFields.put("DocCounter", newDocNumber.getInteger("DocCounter"));
                    } else {
                        docFields.put("DocNumber", rec.getString("DocNumber"));
                    }

                    result = RecordUtils.merge(rec, docFields);
                } catch (Exception ex37) {
                    throw new DbException("Błąd w funkcji TDbLibDocument.docWrite  Blad zapisu 1: " + ex37.getMessage(), ex37);
                }
            }

            // A present but null DocNr clears the column.
            if (result.hasField("DocNr")) {
                try {
                    final ArrayList numbersParams = new ArrayList();
                    if (result.getString("DocNr") == null) {
                        numbersParams.add(NamedQueryParams.param("docNr", SqlType.STRING));
                    } else {
                        numbersParams.add(NamedQueryParams.param("docNr", result.getString("DocNr")));
                    }
                    numbersParams.add(NamedQueryParams.param("receiptId", getKeyResolver().getIntArrayValue(result.getRef("DocId"))[1]));
                    NamedQueryParams.execute(n, updateDocNrSql, numbersParams, "", false);
                } catch (RecordException ex8) {
                    throw new DbException("Błąd podczas wypełniania pola 'DocNr' w tabeli 'Receipt': " + ex8.getMessage(), ex8);
                }
            }

            // opis DescType=46 przechowuje identyfikator transakcji
            if (result.hasField("TransactionUUID")) {
                try {
                    Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                    rd.setReceiptId(new Integer(rcptId));
                    rd.setPosId(Integer.valueOf(posId));
                    if (result.hasField("TransactionUUID") && result.getString("TransactionUUID") != null) {
                        rd.setType(Integer.valueOf(46));
                        rd.setValue(result.getString("TransactionUUID"));
                        rd.save(n, "", false, new String[0]);
                    }
                } catch (RecordException recordex) {
                    throw new DbException("Błąd podczas zapisywania TransactionUUID (DescType=46) w tabeli 'ReceiptDescription': " + recordex.getMessage(), recordex);
                }
            }
            // Unlike most fields here this checks hasValue, so a present but null flag writes
            // nothing; it is stored as description type 135.
            if (result.hasValue("IsCustomerPodmiotPowiazany")) {
                try {
                    Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                    rd.setReceiptId(new Integer(rcptId));
                    rd.setPosId(Integer.valueOf(posId));
                    rd.setType(Integer.valueOf(135));
                    rd.setValue(result.getInteger("IsCustomerPodmiotPowiazany").toString());
                    rd.save(n, "", false, new String[0]);
                } catch (RecordException recordex) {
                    throw new DbException("Błąd podczas zapisywania KontrahentPodmiotPowiazany (DescType=133) w tabeli 'ReceiptDescription': " + recordex.getMessage(), recordex);
                }
            }
            // Stored as description type 131, the integer value as text.
            if (result.hasField("ZawszePelnyKodKartyJakoKodKlienta")) {
                try {
                    Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                    rd.setReceiptId(Integer.valueOf(rcptId));
                    rd.setPosId(Integer.valueOf(posId));
                    rd.setType(Integer.valueOf(131));
                    rd.setValue(result.getInteger("ZawszePelnyKodKartyJakoKodKlienta").toString());
                    rd.save(n, "", false, new String[0]);
                } catch (RecordException recordex) {
                    throw new DbException("Błąd podczas zapisywania TransactionUUID (DescType=46) w tabeli 'ReceiptDescription': " + recordex.getMessage(), recordex);
                }
            }
            // Each string in AdditionalLoyaltyCoupon becomes its own coupon row with 0 in the
            // third parameter.
            if (result.hasField("AdditionalLoyaltyCoupon")) {
                try {
                    RecordList additionalLoyaltyCoupons = result.getList("AdditionalLoyaltyCoupon");
                    String barcode = "";
                    for (int j = 0; j < additionalLoyaltyCoupons.size(); j++) {
                        barcode = (String) additionalLoyaltyCoupons.get(j);

                        final ArrayList dbListCouponsLoyalty = new ArrayList();
                        dbListCouponsLoyalty.add(DbConnectionFactory.param(1, rcptId));
                        dbListCouponsLoyalty.add(DbConnectionFactory.param(2, posId));
                        dbListCouponsLoyalty.add(DbConnectionFactory.param(3, 0));
                        dbListCouponsLoyalty.add(DbConnectionFactory.param(4, barcode));
                        DbConnectionFactory.execute(n,
                                buildCouponInsertSql(), dbListCouponsLoyalty, "", false);
                    }
                } catch (RecordException ex28) {
                    throw new DbException("Błąd w funkcji TDbLibDocument.docWrite  wartosci pojedyncze zapis kuponu" + ex28.getMessage(), ex28);
                }
            }
            final ArrayList dbListPrivate = new ArrayList();
            try {
                final HashMap lotDocTab = new HashMap();

                // zapis walut
                dbListPrivate.add(DbConnectionFactory.param(1, posId));
                dbListPrivate.add(DbConnectionFactory.param(2, rcptId));
                DbConnectionFactory.execute(n, buildCurrencyDeleteSql(), dbListPrivate, "", false);

                final ArrayList paramListCurrency = new ArrayList();
                paramListCurrency.add(DbConnectionFactory.param(1, posId));
                paramListCurrency.add(DbConnectionFactory.param(2, rcptId));
                DbConnectionFactory.execute(n, buildPaymentDeleteSql(), paramListCurrency, "", false);

                // CurrencyInfo is read without a presence check; every document written here has
                // to carry it.
                final RecordList currInfo = result.getList("CurrencyInfo");
                // The coupon ordinal runs across all currencies and payment forms of the document,
                // not per form. For example, two coupons on the first form and one on the second
                // get ordinals 0, 1 and 2.
                int couponIdx = 0;
                // opisy nominalow platnosci dostaja kolejne typy opisu od 3100 do 3999
                int countIDPayNominals = 3100;
                for (int i = 0; i < currInfo.size(); i++) {
                    final ArrayList paramListCurrencyRates = new ArrayList();
                    final DataRecord dr = (DataRecord) currInfo.get(i);
                    final int p = getKeyResolver().getIntValue(dr.getRecord("Currency").getRef("CurrencyId"));

                    paramListCurrencyRates.add(DbConnectionFactory.param(1, posId));
                    paramListCurrencyRates.add(DbConnectionFactory.param(2, rcptId));
                    paramListCurrencyRates.add(DbConnectionFactory.param(3, p));
                    paramListCurrencyRates.add(DbConnectionFactory.param(4, dr.getDecimal("CurrencyRate")));
                    paramListCurrencyRates.add(DbConnectionFactory.param(5, dr.getDecimal("Total")));
                    paramListCurrencyRates.add(DbConnectionFactory.param(6, dr.getDecimal("TotalInCurrency")));
                    DbConnectionFactory.execute(n, buildCurrencyInsertSql(), paramListCurrencyRates, "", false);

                    // zapis formy płatności
                    final RecordList currForms = dr.getList("PaymentForms");
                    int active = 0;
                    for (int j = 0; j < currForms.size(); j++) {
                        final ArrayList paramList = new ArrayList();
                        final DataRecord dc = (DataRecord) currForms.get(j);

                        //add description with coins
                        if (dc.hasValue("CurrencyNominal")) {
                            RecordList paymentNominals = dc.getList("CurrencyNominal");
                            String paymentNominal = "";
                            for (int z = 0; z < paymentNominals.size() && countIDPayNominals <= 3999; z++) {
                                paymentNominal = (String) paymentNominals.get(z);
                                Pos72ReceiptDescription paymentDescription = new Pos72ReceiptDescription();
                                paymentDescription.setPosId(Integer.valueOf(IdentifierFactories.create().getIntValue(pwposId)));
                                paymentDescription.setReceiptId(Integer.valueOf(rcptId));
                                paymentDescription.setType(Integer.valueOf(countIDPayNominals));
                                countIDPayNominals++;
                                paymentDescription.setValue(paymentNominal);
                                paymentDescription.save(n, "", false, new String[0]);
                            }
                        }

                        final int pfid = getKeyResolver().getIntValue(dc.getRecord("PaymentForm").getRef("PaymentFormId"));
                        paramList.add(DbConnectionFactory.param(1, p));
                        paramList.add(DbConnectionFactory.param(2, dc.getDecimal("Value")));
                        paramList.add(DbConnectionFactory.param(3, dc.getDecimal("ValueInCurrency")));
                        paramList.add(DbConnectionFactory.param(4, pfid));
                        paramList.add(DbConnectionFactory.param(5, posId));
                        paramList.add(DbConnectionFactory.param(6, rcptId));
                        // Type of the payment form, used only to decide where the change is
                        // stored.
                        final int rdraQaymentFormtype = dc.getRecord("PaymentForm").getInteger("Type");
                        // reszta jest zapisywana przy pierwszej formie platnosci typu 0
                        if (active == 0 && rdraQaymentFormtype == 0) {
                            active = 1;
                            paramList.add(DbConnectionFactory.param(7, dr.getDecimal("Change")));
                            paramList.add(DbConnectionFactory.param(8, dr.getDecimal("ChangeInCurrency")));
                        } else {
                            paramList.add(DbConnectionFactory.param(7, AmountFactory.ZERO));
                            paramList.add(DbConnectionFactory.param(8, AmountFactory.ZERO));
                        }
                        paramList.add(DbConnectionFactory.param(9, dc.getString("Description")));
                        DbConnectionFactory.execute(n, buildPaymentInsertSql(n.getDbType()), paramList, "", false);

                        //payments of type coupon
                        if (dc.hasField("Coupons")) {

                            final RecordList receiptCoupons = dc.getList("Coupons");
                            for (int i1 = 0; i1 < receiptCoupons.size(); i1++) {
                                final DataRecord couponToSave = (DataRecord) receiptCoupons.get(i1);
                                ReceiptCoupon receiptCoupon = new ReceiptCoupon();
                                receiptCoupon.setPosId(posId);
                                receiptCoupon.setReceiptId(rcptId);
                                receiptCoupon.setCurrencyId(p);
                                receiptCoupon.setPaymentFormId(pfid);
                                receiptCoupon.setOrdinal(couponIdx++);
                                receiptCoupon.setBarcode(couponToSave.getString("Barcode"));
                                receiptCoupon.setCouponType(couponToSave.getInteger("CouponType").intValue());
                                BigDecimal bigDecimal = couponToSave.getDecimal("Value");
                                Amount amount = AmountFactory.of(bigDecimal);
                                receiptCoupon.setValue(amount);
                                receiptCoupon.setServiceName(couponToSave.getString("ServiceName"));
                                receiptCoupon.setTransactionId(couponToSave.getString("TransactionId"));
                                DatePeriod actualDate = DateUtils.fromDate(couponToSave.getDate("TransactionTime"));
                                receiptCoupon.setTransactionTime(actualDate);
                                receiptCoupon.save(true, n, false);
                            }
                        }
                    } // for form

                    // reszta bez formy gotowkowej - zapis na pierwsza aktywna forme typu 0
                    if (active == 0 && dr.getDecimal("ChangeInCurrency").doubleValue() > 0.0) {
                        final RecordCursor formslist = PaymentFormDao.readAllPaymentForms(getKeyResolver(), n, false);
                        ProductRef2 selectedPaymentFormId = null;
                        while (formslist.hasNext() && selectedPaymentFormId == null) {
                            DataRecord paymentFormDb = formslist.nextRecord();
                            if (paymentFormDb.getInteger("Type").intValue() == 0 && !paymentFormDb.getBoolean("IsDeleted")) {
                                selectedPaymentFormId = paymentFormDb.getId("PaymentFormId");
                            }
                        }
                        if (selectedPaymentFormId != null) {
                            final ArrayList paramList = new ArrayList();
                            paramList.add(DbConnectionFactory.param(1, getKeyResolver().getIntValue(dr.getRecord("Currency").getRef("CurrencyId"))));
                            paramList.add(DbConnectionFactory.param(2, AmountFactory.ZERO));
                            paramList.add(DbConnectionFactory.param(3, AmountFactory.ZERO));
                            paramList.add(DbConnectionFactory.param(4, getKeyResolver().getIntValue(selectedPaymentFormId)));
                            paramList.add(DbConnectionFactory.param(5, posId));
                            paramList.add(DbConnectionFactory.param(6, rcptId));
                            paramList.add(DbConnectionFactory.param(7, dr.getDecimal("Change")));
                            paramList.add(DbConnectionFactory.param(8, dr.getDecimal("ChangeInCurrency")));
                            paramList.add(DbConnectionFactory.param(9, ""));
                            DbConnectionFactory.execute(n, buildPaymentInsertSql(n.getDbType()), paramList, "", false);
                        }
                    }
                }

                // zapis pozycji (towarów) na dokumencie
                final RecordList docItems = result.getList("DocItems");

                // A set, so each GTU group is listed once on the document. Its iteration order is
                // not fixed, so the order inside description 125 may vary between saves.
                final Set<String> productGroupNumberList = new HashSet<String>();

                DataMap lotIngredientsFormula = null;
                DataList lotIngredients = null;
                final ArrayList<DataMap> lotMMTab = new ArrayList<DataMap>();
                if (result.hasField("CreateProductLotFromLotIngredients")) {
                    lotIngredientsFormula = new DataMap();
                }
                if (result.hasField("LotIngredients")) {
                    lotIngredients = new DataList(ValueType.STRUCT);
                }

                HashMap<String, Integer> DocIdUuidToReceiptItemIdMap = new HashMap<>();

                for (int i = 0; i < docItems.size(); i++) {
                    final ArrayList paramList = new ArrayList();
                    final DataRecord val = (DataRecord) docItems.get(i);
                    if (val.hasField("ProduktGrupaGTU") && val.getValue("ProduktGrupaGTU") != null && !val.getString("ProduktGrupaGTU").isEmpty()) {
                        productGroupNumberList.add(val.getString("ProduktGrupaGTU"));
                    }

                    // pomijamy zestawy i skladniki zestawow zapisywane jako receptura
                    final Integer isa = val.getInteger("ProductType");
                    // Operator precedence makes this FORMULA || (A && B). A FORMULA document
                    // always writes every item. Other types skip a GASTROSET item unless
                    // IsZestawJakoZestawProduktow is present and false, and skip any item flagged
                    // IsSkladnikZestawuJakoReceptura. Skipped items get no ReceiptItem row, no
                    // lots and no descriptions.
                    if (rcpttype == DocumentFormulaType.FORMULA
                            || (isa.intValue() != ProductViewFactory.getCode(ProductType.GASTROSET) || (val.hasField("IsZestawJakoZestawProduktow") && !val.getBoolean("IsZestawJakoZestawProduktow")))
                            && (!val.hasField("IsSkladnikZestawuJakoReceptura") || !val.getBoolean("IsSkladnikZestawuJakoReceptura"))) {
                        paramList.add(DbConnectionFactory.param(1, posId));
                        paramList.add(DbConnectionFactory.param(2, rcptId));

                        int idolda = getKeyResolver().getIntValue(val.getRef("ProductId"));
                        paramList.add(DbConnectionFactory.param(3, idolda));

                        final Amount vatAmount;

                        // A tax-free item is stored with VAT rate -1 instead of a rate value.
                        if (val.getInteger("VatRateTaxFree").intValue() == 1) {
                            vatAmount = AmountFactory.of(new BigDecimal(-1));
                        } else {
                            vatAmount = AmountFactory.of(val.getDecimal("VatRateValue"));
                        }
                        paramList.add(DbConnectionFactory.param(4, vatAmount.toBigDecimal()));
                        paramList.add(DbConnectionFactory.param(5, isa));
                        // Gift issues and returns of used packaging store the loyalty points price
                        // in the base price column.
                        if (rcpttype == DocumentFormulaType.WYDANIE_PREZENTU
                                || rcpttype == DocumentFormulaType.PRZYJECIE_ZUZYTYCH_OPAKOWAN) {
                            paramList.add(DbConnectionFactory.param(6, val.getDecimal("LoyaltyPointsPrice")));
                        } else {
                            paramList.add(DbConnectionFactory.param(6, val.getDecimal("BasePrice")));
                        }
                        paramList.add(DbConnectionFactory.param(7, val.getDecimal("Price")));

                        paramList.add(DbConnectionFactory.param(8, val.getInteger("DiscountType")));
                        paramList.add(DbConnectionFactory.param(9, val.getDecimal("DiscountValue")));

                        paramList.add(DbConnectionFactory.param(10, val.getDecimal("TotalDiscount")));
                        paramList.add(DbConnectionFactory.param(11, val.getDecimal("TotalBrutto")));
                        paramList.add(DbConnectionFactory.param(12, val.getDecimal("TotalNetto")));
                        paramList.add(DbConnectionFactory.param(13, val.getDecimal("Quantity")));
                        paramList.add(DbConnectionFactory.param(14, val.getInteger("Storno")));
                        paramList.add(DbConnectionFactory.param(15, val.getInteger("IsReturn")));
                        String barcodeSale = "";
                        if (val.hasField("Barcode")) {
                            barcodeSale = val.getString("Barcode");
                        }
                        paramList.add(DbConnectionFactory.param(16, barcodeSale));
                        if (val.hasField("PriceMin")) {
                            paramList.add(DbConnectionFactory.param(17, val.getDecimal("PriceMin")));
                        } else {
                            paramList.add(DbConnectionFactory.param(17, BigDecimal.ZERO));
                        }
                        if (val.hasField("ExternalId")) {
                            paramList.add(DbConnectionFactory.param(18, val.getString("ExternalId")));
                        } else {
                            paramList.add(DbConnectionFactory.param(18, SqlType.STRING));
                        }
                        if (val.hasField("SellPrice")) {
                            paramList.add(DbConnectionFactory.param(19, val.getDecimal("SellPrice")));
                        } else {
                            paramList.add(DbConnectionFactory.param(19, BigDecimal.ZERO));
                        }
                        if (val.hasField("QuantityInBulkPack")) {
                            paramList.add(DbConnectionFactory.param(20, val.getDecimal("QuantityInBulkPack")));
                        } else {
                            paramList.add(DbConnectionFactory.param(20, SqlType.NUMBER));
                        }

                        // Returns the generated ReceiptItemId, which keys the lots, the item index
                        // and the item descriptions below.
                        final int receiptItemId = DbConnectionFactory.execute(n,
                                buildReceiptItemInsertSql(true,
                                        false, true), paramList, cod, false);

                        // Item UUIDs map to their new ReceiptItemIds so that LoyaltyRules.save can
                        // attach rules to the right item.
                        if (val.hasField("UUID")) {
                            DocIdUuidToReceiptItemIdMap.put(val.getString("UUID"), receiptItemId);
                        }

                        // partie przypisane do pozycji
                        if (rcpttype != DocumentFormulaType.CANCEL_RECEIPT) {
                            if (val.hasField("LotTab") || val.hasField("MMFormulaLotTab")) {
                                // Lot bookings reference the item by the triple (posId, rcptId,
                                // receiptItemId).
                                final int[] itemIds = new int[3];
                                itemIds[0] = posId;
                                itemIds[1] = rcptId;
                                itemIds[2] = receiptItemId;

                                final ProductRef2 docId = getKeyResolver().createIntArrayIdentifier(itemIds);

                                String docNumber = "";
                                if (result.hasField("DocNumber")) {
                                    docNumber = result.getString("DocNumber");
                                }

                                if (val.hasField("LotTab")) {
                                    final RecordList lottab = val.getList("LotTab");

                                    final DatePeriod dtncust = DateUtils.fromDate(result.getDate("DateTime"));
                                    try {

                                        for (int ii = 0; ii < lottab.size(); ii++) {
                                            final DataRecord lottaba = (DataRecord) lottab.get(ii);
                                            ProductRef2 lotiid = lottaba.getId("LotId");
                                            Amount lotquantitiy = AmountFactory.of(lottaba.getDecimal("Quantity"));

                                            // lotDocTab maps a product id to the lot created
                                            // earlier in this call. A later LotTab entry with an
                                            // empty LotId for the same product reuses that lot
                                            // instead of creating another one. The map lives only
                                            // for this call.
                                            if (lotiid.isEmpty() && lotDocTab.containsKey(new Integer(idolda))) {
                                                lotiid = getKeyResolver().createIntIdentifier(((Integer) lotDocTab.get(new Integer(idolda))).intValue());
                                            }

                                            if (lotiid.isEmpty()) {
                                                // tworzymy nową partie
                                                final Amount prices = AmountFactory.of(val.getDecimal("Price"));
                                                final DatePeriod poczatek = DateUtils.fromDate(result.getDate("DateTime"));
                                                DataRecord drlotedited = null;
                                                // A refund creates the lot with the positive
                                                // quantity. Every other type passes the quantity
                                                // negated, as an issue.
                                                if (rcpttype == DocumentFormulaType.RECEIPTREFUND) {
                                                    drlotedited = LotQueries.getOrCreateLot(
                                                            n,
                                                            idolda,
                                                            barcodeSale,
                                                            prices,
                                                            vatAmount,
                                                            poczatek,
                                                            barcodeSale,
                                                            lotquantitiy,
                                                            docNumber,
                                                            docId,
                                                            true,
                                                            true,
                                                            true,
                                                            getKeyResolver(),
                                                            activeRef,
                                                            originalType,
                                                            solUpType,
                                                            null
                                                    );
                                                } else {
                                                    drlotedited = LotQueries.getOrCreateLot(
                                                            n,
                                                            idolda,
                                                            barcodeSale,
                                                            prices,
                                                            vatAmount,
                                                            poczatek,
                                                            barcodeSale,
                                                            lotquantitiy.negate(),
                                                            docNumber,
                                                            docId,
                                                            true,
                                                            true,
                                                            true,
                                                            getKeyResolver(),
                                                            activeRef,
                                                            originalType,
                                                            solUpType,
                                                            null
                                                    );
                                                }

                                                if (drlotedited != null) {
                                                    lotDocTab.put(new Integer(idolda), drlotedited.getInteger("LotId"));
                                                }
                                            } else {
                                                // istniejaca partia
                                                if (rcpttype == DocumentFormulaType.CANCEL_RECEIPT) {
                                                    LotQueries.releaseLotQuantity(lotiid, lotquantitiy, getKeyResolver(), n, false);
                                                } else if (rcpttype == DocumentFormulaType.RECEIPTREFUND) {
                                                    LotQueries.reverseLotClear(n, lotiid, docId, lotquantitiy, dtncust, getKeyResolver(), false);
                                                } else if (val.getInteger("Storno").intValue() == 0) {
                                                    // When the document has a connected document of type
                                                    // 4, the LotStore quantity is also updated before
                                                    // the clearing is added.
                                                    if (hasConnectedDocumentType4(result)) {
                                                        LotStore.updateQuantity(n, getKeyResolver().getIntValue(lotiid), lotquantitiy, false);
                                                    }
                                                    LotQueries.addLotClear(n, lotiid, docId, lotquantitiy, dtncust, getKeyResolver(), false, false);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        throw new DbException(e.getLocalizedMessage(), e);
                                    }
                                } else if (val.hasField("MMFormulaLotTab")) {
                                    final RecordList lottabmm = val.getList("MMFormulaLotTab");
                                    for (int ii = 0; ii < lottabmm.size(); ii++) {
                                        final DataRecord lottaba = (DataRecord) lottabmm.get(ii);
                                        final ProductRef2 lotiid = lottaba.getId("LotId");

                                        final Amount lotquantitiy = AmountFactory.of(lottaba.getDecimal("Quantity"));
                                        try {
                                            if (lotiid.isEmpty()) {
                                                Amount ampurchace = AmountFactory.ZERO;
                                                DatePeriod poczatek = DateUtils.now();
                                                DatePeriod expdate = null;
                                                String name = "";
                                                // The MM quantity is copied, so the negation below
                                                // does not touch lotquantitiy.
                                                Amount qtyMM = AmountFactory.copyOf(lotquantitiy);
                                                if (lottaba.hasField("lotNr")) {
                                                    name = lottaba.getString("lotNr");
                                                }
                                                if (lottaba.hasField("PurchasePrice")) {
                                                    ampurchace = AmountFactory.of(lottaba.getDecimal("PurchasePrice"));
                                                }
                                                if (lottaba.hasField("ExpireDate")) {
                                                    expdate = DateUtils.fromDate(lottaba.getDate("ExpireDate"));
                                                }
                                                // The lot start date is OperationDate when the
                                                // record has one, otherwise now.
                                                if (result.hasField("OperationDate")) {
                                                    poczatek = DateUtils.fromDate(result.getDate("OperationDate"));
                                                }
                                                String barcode = null;
                                                if (lottaba.hasField("DefaultBarcode")) {
                                                    barcode = lottaba.getString("DefaultBarcode");
                                                }

                                                Integer lotIdnew = LotQueries.getOrCreateLot(
                                                        n,
                                                        idolda,
                                                        barcode,
                                                        ampurchace,
                                                        vatAmount,
                                                        poczatek,
                                                        name,
                                                        qtyMM,
                                                        docNumber,
                                                        docId,
                                                        true,
                                                        false,
                                                        false,
                                                        getKeyResolver(),
                                                        activeRef,
                                                        originalType,
                                                        solUpType,
                                                        expdate
                                                ).getInteger("LotId");

                                                // Lot parameters are saved only when a lot with a
                                                // positive id was returned.
                                                if (lottaba.hasField("LotStoreParam") && lotIdnew.intValue() > 0) {
                                                    final RecordList lotParams = lottaba.getList("LotStoreParam");
                                                    for (int klot = 0; klot < lotParams.size(); klot++) {
                                                        final DataRecord lotParamslist = (DataRecord) lotParams.get(klot);
                                                        final Integer lotparamint = lotParamslist.getInteger("ParamType");
                                                        final String lotparamval = lotParamslist.getString("ParamValue");
                                                        LotQueries.saveLotRecord(n, getKeyResolver().createIntIdentifier(lotIdnew.intValue()), lotparamint, lotparamval, getKeyResolver(), false);
                                                    }
                                                }
                                                if (lotIdnew.intValue() > 0) {
                                                    // The new lot is cleared with the negated quantity,
                                                    // so it is booked as taken out by this item.
                                                    LotQueries.addLotClear(n, getKeyResolver().createIntIdentifier(lotIdnew.intValue()), docId, qtyMM.negate(), DateUtils.now(), getKeyResolver(), true, false);
                                                }
                                            } else {
                                                // For an existing lot, a clearing already stored for
                                                // this item is topped up by the difference rather
                                                // than duplicated. For example, a stored 5 and an
                                                // incoming 8 add 3. When nothing is stored yet, the
                                                // full quantity is added.
                                                DataRecord tab = LotQueries.findLotClear(n, lotiid, docId, lotquantitiy, DateUtils.now(), getKeyResolver(), false);

                                                // brak zapisu rozchodu - dodajemy nowy, inaczej aktualizujemy ilosc
                                                if (tab == null) {
                                                    LotQueries.addLotClear(n, lotiid, docId, lotquantitiy, DateUtils.now(), getKeyResolver(), false, false);
                                                } else {
                                                    if (tab.hasField("Quantity")) {
                                                        Amount qtyss2 = lotquantitiy.subtract(AmountFactory.of(tab.getDecimal("quantity")));
                                                        LotQueries.addLotClear(n, lotiid, docId, qtyss2, DateUtils.now(), getKeyResolver(), true, false);
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            throw new DbException(ex.getLocalizedMessage(), ex);
                                        }
                                    }
                                    // Items that went through MMFormulaLotTab are kept with their
                                    // new item id for the DocItems replacement below.
                                    final DataMap savedItem = RecordUtils.toMap(val);
                                    savedItem.put("SavedReceiptItemId", getKeyResolver().createIntIdentifier(receiptItemId));
                                    lotMMTab.add(savedItem);
                                }
                            }
                        }
                        // A fuel item sold through a dispenser gets one ReceiptItemIndex row built
                        // from dispenser, tank and nozzle codes; type and ordinal are always 0.
                        if (val.getBoolean("IsFuel") && val.hasField("NrDystrybutora")) {
                            final ArrayList viparams = new ArrayList();
                            final String itemIndex = FuelItemIndex.build(val.getString("NrDystrybutora"), val.getString("KodZbiornika"), val.getString("KodWeza"),
                                    val.getBoolean("SprzedazPozaDystrybutorem").booleanValue(),
                                    val.getBoolean("AutoryzacjaDystrybutora").booleanValue()
                            );
                            viparams.add(NamedQueryParams.param("dPosId", posId));
                            viparams.add(NamedQueryParams.param("dReceiptItemId", receiptItemId));
                            viparams.add(NamedQueryParams.param("dReceiptId", rcptId));
                            viparams.add(NamedQueryParams.param("dType", 0));
                            viparams.add(NamedQueryParams.param("dOrdinal", 0));
                            viparams.add(NamedQueryParams.param("dItemIndex", itemIndex));
                            NamedQueryParams.execute(n, buildItemIndexInsertSql(), viparams, "", false);
                        }

                        if (val.hasField("BaseItemIndex")) {
                            ItemInfoWriter.writeInfo(Integer.toString(val.getInteger("BaseItemIndex").intValue()), DescriptionType.BASE_ITEM_INDEX, posId, rcptId, receiptItemId, n, false);
                        }
                        if (val.hasField("BaseItemExtId")) {
                            ItemInfoWriter.writeInfo(val.getString("BaseItemExtId"), 15, posId, rcptId, receiptItemId, n, false);
                        }
                        if (val.hasField("ItemRelatedInfo")) {
                            ItemInfoWriter.writeInfo(val.getString("ItemRelatedInfo"), 16, posId, rcptId, receiptItemId, n, false);
                        }
                        if (val.hasField("ItemRelatedInfoExt")) {
                            ItemInfoWriter.writeInfo(val.getString("ItemRelatedInfoExt"), 19, posId, rcptId, receiptItemId, n, false);
                        }
                        // ParentUUID is written only if the item does not have one stored yet.
                        if (val.hasField("ParentUUID")) {
                            String parentUUID = val.getString("ParentUUID");
                            String parentDescr = ItemInfoWriter.readInfo(n, posId, rcptId, receiptItemId, DescriptionType.PARENT_UUID, false);
                            if (parentDescr == null || parentDescr.isEmpty()) {
                                ItemInfoWriter.writeInfo(parentUUID, DescriptionType.PARENT_UUID, posId, rcptId, receiptItemId, n, false);
                            }
                        }
                        // Delete before write keeps exactly one description of this type per item.
                        if (val.hasField("ModifiedForKitchen")) {
                            boolean isModForKitcen = val.getBoolean("ModifiedForKitchen");
                            ItemInfoWriter.deleteInfo(DescriptionType.MODIFIED_FOR_KITCHEN, posId, rcptId, receiptItemId, n, false);
                            ItemInfoWriter.writeInfo(String.valueOf(isModForKitcen), DescriptionType.MODIFIED_FOR_KITCHEN, posId, rcptId, receiptItemId, n, false);
                        }
                        if (val.hasField("SentToKitchen")) {
                            boolean isSentKitcen = val.getBoolean("SentToKitchen");
                            ItemInfoWriter.deleteInfo(DescriptionType.SENT_TO_KITCHEN, posId, rcptId, receiptItemId, n, false);
                            ItemInfoWriter.writeInfo(String.valueOf(isSentKitcen), DescriptionType.SENT_TO_KITCHEN, posId, rcptId, receiptItemId, n, false);
                        }
                        // grupa GTU pozycji zapisywana tylko przy NIP klienta
                        if (val.hasValue("ProduktGrupaGTU")
                                && result.hasValue("CUSTOMERNIP") && result.getString("CUSTOMERNIP").length() > 0) {
                            String producktgtu = val.getString("ProduktGrupaGTU");
                            ItemInfoWriter.deleteInfo(27, posId, rcptId, receiptItemId, n, false);
                            ItemInfoWriter.writeInfo(producktgtu, 27, posId, rcptId, receiptItemId, n, false);
                        }
                        // The item UUID description is written only if none is stored yet.
                        if (val.hasField("UUID")) {
                            String itemUuid = val.getString("UUID");
                            String itemUuidDescr = ItemInfoWriter.readInfo(n, posId, rcptId, receiptItemId, DescriptionType.UUID, false);
                            if (itemUuidDescr == null || itemUuidDescr.isEmpty()) {
                                ItemInfoWriter.writeInfo(itemUuid, DescriptionType.UUID, posId, rcptId, receiptItemId, n, false);
                            }
                        }
                        if (val.hasField("LinkItemToOrderFromCustomer")) {
                            String linkItemInfo = val.getString("LinkItemToOrderFromCustomer");
                            ItemInfoWriter.deleteInfo(22, posId, rcptId, receiptItemId, n, false);
                            ItemInfoWriter.writeInfo(linkItemInfo, 22, posId, rcptId, receiptItemId, n, false);
                        }
                        // The bulk pack quantity is written with four decimals, and only when it
                        // is not zero.
                        if (val.hasField("QuantityBulkPack") && !AmountFactory.of(val.getDecimal("QuantityBulkPack")).isZero()) {
                            String bulkpackval = AmountFactory.of(val.getDecimal("QuantityBulkPack")).format(4);
                            ItemInfoWriter.deleteInfo(26, posId, rcptId, receiptItemId, n, false);
                            ItemInfoWriter.writeInfo(bulkpackval, 26, posId, rcptId, receiptItemId, n, false);
                        }
                        // Only the first forced-weight entry whose ProdId equals the item's
                        // product is stored, formatted with three decimals as description type 28.
                        if (val.hasField("WymusWazenie") && val.getBoolean("WymusWazenie")) {
                            if (val.hasField("WagaDlaWymuszonegoWazenia")) {
                                RecordList forcedWeights = val.getList("WagaDlaWymuszonegoWazenia");
                                ProductRef2 productIdVal = val.getId("ProductId");
                                for (int l = 0; l < forcedWeights.size(); l++) {
                                    DataRecord weight = (DataRecord) forcedWeights.get(l);
                                    ProductRef2 currentStockValue = weight.getId("ProdId");
                                    Amount currWeight = AmountFactory.of(weight.getDecimal("Waga"));
                                    if (productIdVal.compareTo(currentStockValue) == 0) {
                                        ItemInfoWriter.deleteInfo(28, posId, rcptId, receiptItemId, n, false);
                                        ItemInfoWriter.writeInfo(currWeight.format("0.000"), 28, posId, rcptId, receiptItemId, n, false);
                                        break;
                                    }
                                }
                            }
                        }

                        RecordUtils.toMap(val).put("receiptItemId", Integer.valueOf(receiptItemId));
                    }
                }
                // DocItems in the result is replaced by the saved copies, which carry
                // SavedReceiptItemId, only when every item went through the MMFormulaLotTab
                // branch. That means the counts match and there is at least one item. Otherwise
                // the caller gets DocItems as sent.
                if (docItems.size() == lotMMTab.size()) {
                    if (lotMMTab.size() > 0) {
                        final DataList lotDocTab2 = new DataList(ValueType.STRUCT);
                        for (final DataMap rec5 : lotMMTab) {
                            lotDocTab2.add(rec5);
                        }
                        final DataMap docItemsMap = new DataMap();
                        docItemsMap.put("DocItems", lotDocTab2);
                        result = RecordUtils.merge(result, docItemsMap);
                    }
                }
                // Deleted items are inserted into ReceiptItem with the same SQL as live items,
                // except GASTROSET. They get no lots and no descriptions, and QuantityInBulkPack
                // is always NULL.
                if (result.hasField("DeletedDocItems")) {
                    final RecordList deletedDocItems = result.getList("DeletedDocItems");
                    for (int i2 = 0; i2 < deletedDocItems.size(); ++i2) {
                        final ArrayList paramList2 = new ArrayList();
                        final DataRecord val2 = (DataRecord) deletedDocItems.get(i2);
                        if (val2.getInteger("ProductType").intValue() != ProductViewFactory.getCode(ProductType.GASTROSET)) {
                            paramList2.add(DbConnectionFactory.param(1, posId));
                            paramList2.add(DbConnectionFactory.param(2, rcptId));
                            paramList2.add(DbConnectionFactory.param(3, getKeyResolver().getIntValue(val2.getRef("ProductId"))));
                            if (val2.getInteger("VatRateTaxFree").intValue() == 1) {
                                paramList2.add(DbConnectionFactory.param(4, -1));
                            } else {
                                paramList2.add(DbConnectionFactory.param(4, val2.getDecimal("VatRateValue")));
                            }
                            paramList2.add(DbConnectionFactory.param(5, val2.getInteger("ProductType")));
                            paramList2.add(DbConnectionFactory.param(6, val2.getDecimal("BasePrice")));
                            paramList2.add(DbConnectionFactory.param(7, val2.getDecimal("Price")));
                            paramList2.add(DbConnectionFactory.param(8, val2.getInteger("DiscountType")));
                            paramList2.add(DbConnectionFactory.param(9, val2.getDecimal("DiscountValue")));
                            paramList2.add(DbConnectionFactory.param(10, val2.getDecimal("TotalDiscount")));
                            paramList2.add(DbConnectionFactory.param(11, val2.getDecimal("TotalBrutto")));
                            paramList2.add(DbConnectionFactory.param(12, val2.getDecimal("TotalNetto")));
                            paramList2.add(DbConnectionFactory.param(13, val2.getDecimal("Quantity")));
                            paramList2.add(DbConnectionFactory.param(14, val2.getInteger("Storno")));
                            paramList2.add(DbConnectionFactory.param(15, val2.getInteger("IsReturn")));
                            if (val2.hasField("Barcode")) {
                                paramList2.add(DbConnectionFactory.param(16, val2.getString("Barcode")));
                            } else {
                                paramList2.add(DbConnectionFactory.param(16, ""));
                            }
                            if (val2.hasField("PriceMin")) {
                                paramList2.add(DbConnectionFactory.param(17, val2.getDecimal("PriceMin")));
                            } else {
                                paramList2.add(DbConnectionFactory.param(17, BigDecimal.ZERO));
                            }
                            if (val2.hasField("ExternalId")) {
                                paramList2.add(DbConnectionFactory.param(18, val2.getString("ExternalId")));
                            } else {
                                paramList2.add(DbConnectionFactory.param(18, SqlType.STRING));
                            }
                            if (val2.hasField("SellPrice")) {
                                paramList2.add(DbConnectionFactory.param(19, val2.getDecimal("SellPrice")));
                            } else {
                                paramList2.add(DbConnectionFactory.param(19, BigDecimal.ZERO));
                            }
                            paramList2.add(DbConnectionFactory.param(20, SqlType.NUMBER));

                            DbConnectionFactory.execute(n, buildReceiptItemInsertSql(true, false, true), paramList2, cod, false);
                        }
                    }
                }

                // Airline data is stored as one description of type 16; any missing part is an
                // empty string.
                if (result.hasField("TargetAirport")) {
                    String airlineCode = "";
                    String airlineCustomerStatus = "";
                    String flightNumber = "";
                    String targetAirport = "";
                    String boardingCardNumber = "";
                    if (result.hasField("AirlineCode")) {
                        airlineCode = result.getString("AirlineCode");
                    }
                    if (result.hasField("AirlineCustomerStatus")) {
                        airlineCustomerStatus = result.getInteger("AirlineCustomerStatus").toString();
                    }
                    if (result.hasField("FlightNumber")) {
                        flightNumber = result.getString("FlightNumber");
                    }
                    if (result.hasField("TargetAirport")) {
                        targetAirport = result.getString("TargetAirport");
                    }
                    if (result.hasField("BoardingCardNumber")) {
                        boardingCardNumber = result.getString("BoardingCardNumber");
                    }
                    writeReceiptDescription(n, getKeyResolver().createIntArrayIdentifier(posId, rcptId), pwposId, 16,
                            AirlineInfo.format(airlineCode, flightNumber, targetAirport, airlineCustomerStatus, "", boardingCardNumber), false, false);
                }

                // Room reservation id, symbol, name and date go to description types 113, 123, 122
                // and 124. Text values are trimmed, and blank values are skipped.
                if (result.hasField("RoomReservationId")) {
                    if (result.getValue("RoomReservationId") != null) {
                        String roomRecervationId = result.getString("RoomReservationId").trim();
                        if (roomRecervationId.length() > 0) {
                            Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                            rd.setPosId(Integer.valueOf(posId));
                            rd.setReceiptId(Integer.valueOf(rcptId));
                            rd.setType(Integer.valueOf(113));
                            rd.setValue(roomRecervationId);
                            rd.save(n, "", false, new String[0]);
                        }
                    }
                }
                if (result.hasField("RoomReservationSymbol")) {
                    if (result.getValue("RoomReservationSymbol") != null) {
                        String roomRecervationSymbol = result.getString("RoomReservationSymbol").trim();
                        if (roomRecervationSymbol.length() > 0) {
                            Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                            rd.setPosId(Integer.valueOf(posId));
                            rd.setReceiptId(Integer.valueOf(rcptId));
                            rd.setType(Integer.valueOf(123));
                            rd.setValue(roomRecervationSymbol);
                            rd.save(n, "", false, new String[0]);
                        }
                    }
                }
                if (result.hasField("RoomReservationName")) {
                    if (result.getValue("RoomReservationName") != null) {
                        String roomReservationName = result.getString("RoomReservationName").trim();
                        if (roomReservationName.length() > 0) {
                            Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                            rd.setPosId(Integer.valueOf(posId));
                            rd.setReceiptId(Integer.valueOf(rcptId));
                            rd.setType(Integer.valueOf(122));
                            rd.setValue(roomReservationName);
                            rd.save(n, "", false, new String[0]);
                        }
                    }
                }
                if (result.hasField("RoomReservationDate")) {
                    if (result.getValue("RoomReservationDate") != null) {
                        Date roomReservationDate = result.getDate("RoomReservationDate");
                        if (roomReservationDate != null) {
                            Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                            rd.setPosId(Integer.valueOf(posId));
                            rd.setReceiptId(Integer.valueOf(rcptId));
                            rd.setType(Integer.valueOf(124));
                            String dateyyyymmdd = DateUtils.fromDate(roomReservationDate).format("yyyyddMM");
                            rd.setValue(dateyyyymmdd);
                            rd.save(n, "", false, new String[0]);
                        }
                    }
                }
                // dodanie opisu GTU
                if (result.hasField("CustomerNip")) {
                    String customerNip = result.getString("CustomerNip").trim();
                    if (customerNip.length() > 0) {
                        Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                        rd.setPosId(Integer.valueOf(posId));
                        rd.setReceiptId(Integer.valueOf(rcptId));
                        rd.setType(Integer.valueOf(34));
                        rd.setValue(customerNip);
                        rd.save(n, "", false, new String[0]);
                        // dodaj grupy GTU produktow
                        if (!productGroupNumberList.isEmpty()) {
                            String producktContentGTU = "";
                            for (String productGroupNumber : productGroupNumberList) {
                                if (producktContentGTU.length() > 0) {
                                    producktContentGTU = producktContentGTU + ",";
                                }
                                producktContentGTU = producktContentGTU + productGroupNumber;
                            }
                            Pos72ReceiptDescription rd2 = new Pos72ReceiptDescription();
                            rd2.setPosId(Integer.valueOf(posId));
                            rd2.setReceiptId(Integer.valueOf(rcptId));
                            rd2.setType(Integer.valueOf(125));
                            rd2.setValue(producktContentGTU);
                            rd2.save(n, "", false, new String[0]);
                        }
                    }
                }
                // An empty driver id writes nothing; otherwise its int form is stored as
                // description type 114.
                if (result.hasField("DeliveryDriverId")) {
                    if (result.getValue("DeliveryDriverId") != null) {
                        ProductRef2 deliveryDriverId = result.getId("DeliveryDriverId");
                        if (!deliveryDriverId.isEmpty()) {
                            Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                            rd.setPosId(Integer.valueOf(posId));
                            rd.setReceiptId(Integer.valueOf(rcptId));
                            rd.setType(Integer.valueOf(114));
                            String id8010 = String.valueOf(keyResolver.getIntValue(deliveryDriverId));
                            rd.setValue(id8010);
                            rd.save(n, "", false, new String[0]);
                        }
                    }
                }
                if (result.hasField("AnswersOnFinish")) {
                    DataMap probrec = new DataMap();
                    probrec.put("AnswersOnFinish", (result.getString("AnswersOnFinish")));
                    writeDescriptionFields(probrec, n, getKeyResolver().createIntArrayIdentifier(posId, rcptId), pwposId);
                }

                if (result.hasField("CommentOnReceipt")) {
                    DataMap commentrec = new DataMap();
                    commentrec.put("CommentOnReceipt", (result.getString("CommentOnReceipt")));
                    writeDescriptionFields(commentrec, n, getKeyResolver().createIntArrayIdentifier(posId, rcptId), pwposId);
                }
                final String LoyaltyTransactionId = "LoyaltyTransactionId";
                // A blank loyalty transaction id is skipped.
                if (result.hasField(LoyaltyTransactionId) && !result.getString(LoyaltyTransactionId).trim().isEmpty()) {
                    DataMap loyaltyrec = new DataMap();
                    loyaltyrec.put(LoyaltyTransactionId, (result.getString(LoyaltyTransactionId)));
                    writeDescriptionFields(loyaltyrec, n, getKeyResolver().createIntArrayIdentifier(posId, rcptId), pwposId);
                }
                if (result.hasField("MMFormulaComment")) {
                    if (result.getString("MMFormulaComment") != null) {
                        final String commentMMFormula = result.getString("MMFormulaComment");
                        writeReceiptDescription(n, getKeyResolver().createIntArrayIdentifier(posId, rcptId), pwposId, 0, commentMMFormula, false, false);
                    }
                }

                // A record with AdditionalInfo uses only that. Otherwise the older flat fields are
                // gathered into one record and written only if at least one is present.
                // PetrolComment, Mileage, CarDriverName and CarLicensePlate are renamed to
                // Comment, MeterInfo, Name and RegistrationNumber.
                if (result.hasField("AdditionalInfo")) {
                    final DataRecord recAdditionalInfo = result.getRecord("AdditionalInfo");
                    writeDescriptionFields(recAdditionalInfo, n, getKeyResolver().createIntArrayIdentifier(posId, rcptId), pwposId);
                } else {
                    // stary format
                    boolean found = false;
                    DataMap infoRecord = new DataMap();

                    if (result.hasField("PetrolComment")) {
                        if (result.getString("PetrolComment") != null) {
                            infoRecord.put("Comment", result.getString("PetrolComment"));
                            found = true;
                        }
                    }

                    if (result.hasField("Mileage")) {
                        if (result.getString("Mileage") != null) {
                            infoRecord.put("MeterInfo", result.getString("Mileage"));
                            found = true;
                        }
                    }
                    if (result.hasField("CarDriverName")) {
                        if (result.getString("CarDriverName") != null) {
                            infoRecord.put("Name", result.getString("CarDriverName"));
                            found = true;
                        }
                    }

                    if (result.hasField("CarType")) {
                        if (result.getString("CarType") != null) {
                            infoRecord.put("CarType", result.getString("CarType"));
                            found = true;
                        }
                    }

                    if (result.hasField("CarLicensePlate")) {
                        if (result.getString("CarLicensePlate") != null) {
                            infoRecord.put("RegistrationNumber", result.getString("CarLicensePlate"));
                            found = true;
                        }
                    }

                    final String Description = "Description";
                    if (result.hasField(Description)) {
                        if (result.getString(Description) != null) {
                            infoRecord.put(Description, result.getString(Description));
                            found = true;
                        }
                    }

                    final String KitchenComment = "KitchenComment";
                    if (result.hasField(KitchenComment)) {
                        if (result.getString(KitchenComment) != null) {
                            infoRecord.put(KitchenComment, result.getString(KitchenComment));
                            found = true;
                        }
                    }

                    final String ServiceRequestId = "ServiceRequestId";
                    if (result.hasField(ServiceRequestId)) {
                        if (result.getString(ServiceRequestId) != null) {
                            infoRecord.put(ServiceRequestId, result.getString(ServiceRequestId));
                            found = true;
                        }
                    }

                    final String CustomerCannotBeChanged = "CustomerCannotBeChanged";
                    // Only a true value is stored, as "1"; false writes nothing.
                    if (result.hasField(CustomerCannotBeChanged)) {
                        if (result.getBoolean(CustomerCannotBeChanged)) {
                            infoRecord.put(CustomerCannotBeChanged, "1");
                            found = true;
                        }
                    }

                    if (found == true) {
                        writeDescriptionFields(infoRecord, n, getKeyResolver().createIntArrayIdentifier(posId, rcptId), pwposId);
                    }
                }
                // Description type 15 marks documents whose stock must not change on PCM
                // synchronization.
                if (hasRemoteStockChange(result)
                        || (result.hasValue("IsNotChangeStockOnPcmSynchronization") && result.getBoolean("IsNotChangeStockOnPcmSynchronization"))) {
                    writeReceiptDescription(n, getKeyResolver().createIntArrayIdentifier(posId, rcptId), pwposId, 15, "NotChangeStockOnPcmSynchronization", false, false);
                }

                // total weight
                final String ReceiptWeightTotal = "ReceiptWeightTotal";
                if (result.hasField(ReceiptWeightTotal)) {
                    final BigDecimal sum = result.getDecimal(ReceiptWeightTotal);
                    final String strweight = AmountFactory.of(sum).format("0.000");
                    writeReceiptDescription(n, getKeyResolver().createIntArrayIdentifier(posId, rcptId), pwposId, 100, strweight, false, false);
                }
                // LoyaltyRules
                final String LOYALTYWEBRULES = "LoyaltyWebRules";
                if (result.hasField(LOYALTYWEBRULES)) {
                    LoyaltyRules.save(n, posId, rcptId, result.getList(LOYALTYWEBRULES), keyResolver, DocIdUuidToReceiptItemIdMap);
                }

                // pozycje receptur
                if (lotIngredientsFormula != null) {
                    result = RecordUtils.merge(lotIngredientsFormula, result);
                }
                if (lotIngredients != null) {
                    DataMap da1 = new DataMap();
                    da1.put("LotIngredientFormula", lotIngredients);
                    result = RecordUtils.merge(da1, result);
                }

            } catch (RecordException ex34) {

                throw new DbException("Błąd zapisu głównych danych w funkcji TDbLibDocument.docWrite " + ex34.getMessage(), ex34);
            }
            // Rachunki
            if (result.hasField("BillInfo")) {
                try {
                    writeReceiptBills(result.getList("BillInfo"), n, cod, pwposId, new Integer(rcptId));

                } catch (RecordException ex18) {
                    throw new DbException("Błąd zapisu rachunków w funkcji TDbLibDocument.docWrite " + ex18.getMessage(), ex18);
                }
            }
            // dodatkowy operator
            if (result.hasField("ExtOperatorId")) {
                final ArrayList dbList = new ArrayList();
                try {
                    dbList.add(DbConnectionFactory.param(1, posId));
                    dbList.add(DbConnectionFactory.param(2, rcptId));
                    DbConnectionFactory.execute(n, buildOperatorDeleteSql(), dbList, "", false);
                    final ArrayList dbList2 = new ArrayList();
                    // Parameter order follows insertAddReceiptOperatorSql: ReceiptId first, then
                    // PosId, then OperatorId.
                    dbList2.add(DbConnectionFactory.param(1, getKeyResolver().getIntArrayValue(result.getRef("DocId"))[1]));
                    dbList2.add(DbConnectionFactory.param(2, getKeyResolver().getIntValue(pwposId)));
                    dbList2.add(DbConnectionFactory.param(3, getKeyResolver().getIntValue(result.getRef("ExtOperatorId"))));
                    DbConnectionFactory.execute(n, insertAddReceiptOperatorSql, dbList2, "", false);

                } catch (RecordException ex18) {
                    throw new DbException("Błąd zapisu dodatkowego operatora w funkcji TDbLibDocument.docWrite " + ex18.getMessage(), ex18);
                }

            }
            if (rcpttype == DocumentFormulaType.RECEIPTREFUND) {
                try {

                    int siePosId = -1;
                    int sieRcptId = -1;
                    // For an external original receipt, a local Receipt record is created first so
                    // the refund has something to link to. Otherwise OriginalReceiptId is split
                    // into its POS and receipt parts.
                    if (result.hasField("OrgReceiptIsExternal") && (result.getBoolean("OrgReceiptIsExternal"))) {
                        final String OrgReceiptExternalId = result.getString("OrgReceiptExternalId");
                        final DataRecord OrgReceipt = result.getRecord("OrgReceipt");
                        int OperatorId = getKeyResolver().getIntValue(result.getRef("OperatorId"));
                        int ShiftId = getKeyResolver().getIntArrayValue(activeShiftId)[0];
                        final Pos72Receipt newOrgReceiptRecord = ReceiptImporter.createReceiptRecord(n, OrgReceiptExternalId, OrgReceipt, Integer.valueOf(getKeyResolver().getIntValue(pwposId)), Integer.valueOf(OperatorId), Integer.valueOf(ShiftId));
                        siePosId = newOrgReceiptRecord.getPosId();
                        sieRcptId = newOrgReceiptRecord.getReceiptId();
                    } else if (result.hasField("OriginalReceiptId")) {

                        final ProductRef2 OrgReceiptId = result.getId("OriginalReceiptId");
                        siePosId = getKeyResolver().getIntArrayValue(OrgReceiptId)[0];
                        sieRcptId = getKeyResolver().getIntArrayValue(OrgReceiptId)[1];
                    }
                    // A link is saved only when both parts of the original are positive; this
                    // block runs only for refunds, so the link type is always 2.
                    if (siePosId > 0 && sieRcptId > 0) {
                        DocumentLink documentLink = new DocumentLink();
                        documentLink.setPosId(getKeyResolver().getIntValue(pwposId));
                        documentLink.setReceiptId(getKeyResolver().getIntArrayValue(result.getRef("DocId"))[1]);
                        documentLink.setType(1);
                        switch (rcpttype) {
                            case RECEIPTREFUND:
                                documentLink.setType(2);
                                break;
                            case INVOICEFORRECEIPT:
                                documentLink.setType(1);
                                break;
                            case FORMULA:
                                documentLink.setType(4);
                                break;
                            case FORMULA_CORRECTION:
                                documentLink.setType(5);
                                break;
                            default:
                                documentLink.setType(0);
                                break;
                        }
                        // dokument zrodlowy
                        documentLink.setPosId2(siePosId);
                        documentLink.setReceiptId2(sieRcptId);
                        documentLink.save(true, n, false);
                    }

                } catch (Throwable th) {
                    throw new DbException("Błąd podczas zapisywania OriginalReceiptExtId (DescType=48) w tabeli 'ReceiptDescription': " + th.getMessage(), th);
                }
            }
            // Links this document to the customer order with type 22.
            if (result.hasField("OrderFromCustomerDocumentId")) {
                try {
                    final ProductRef2 OrderFromCustomerDocumentId = result.getId("OrderFromCustomerDocumentId");

                    final DocumentLink documentLink = new DocumentLink();
                    documentLink.setReceiptId(getKeyResolver().getIntArrayValue(result.getRef("DocId"))[1]);
                    documentLink.setPosId(getKeyResolver().getIntValue(pwposId));
                    documentLink.setReceiptId2(getKeyResolver().getIntArrayValue(OrderFromCustomerDocumentId)[1]);
                    documentLink.setPosId2(getKeyResolver().getIntArrayValue(OrderFromCustomerDocumentId)[0]);
                    documentLink.setType(22);
                    documentLink.save(true, n, false);
                } catch (RecordException ex18) {
                    throw new DbException("Błąd zapisu powiązania do zamówienia w funkcji TDbLibDocument.docWrite " + ex18.getMessage(), ex18);
                }

            }

            // Links this document to the external receipt issue document with type 24.
            if (result.hasField("ExternalReceiptIssueDocumentId")) {
                try {
                    final ProductRef2 ExternalReceiptIssueDocumentId = result.getId("ExternalReceiptIssueDocumentId");

                    final DocumentLink documentLink = new DocumentLink();
                    documentLink.setReceiptId(getKeyResolver().getIntArrayValue(result.getRef("DocId"))[1]);
                    documentLink.setPosId(getKeyResolver().getIntValue(pwposId));
                    documentLink.setReceiptId2(getKeyResolver().getIntArrayValue(ExternalReceiptIssueDocumentId)[1]);
                    documentLink.setPosId2(getKeyResolver().getIntArrayValue(ExternalReceiptIssueDocumentId)[0]);
                    documentLink.setType(24);
                    documentLink.save(true, n, false);
                } catch (RecordException ex18) {
                    throw new DbException("Błąd zapisu powiązania do zamówienia w funkcji TDbLibDocument.docWrite " + ex18.getMessage(), ex18);
                }

            }

            // Each entry of CustomerPrintData becomes a ReceiptDescription whose type is the map
            // key.
            if (result.hasField("CustomerPrintData")) {
                try {
                    HashMap<Integer, String> dd4 = PrintDataMapper.forCustomer(result.getRecord("CustomerPrintData"));
                    Set<Integer> keys = dd4.keySet();
                    for (Integer descId : keys) {
                        String descval = dd4.get(descId);
                        Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                        rd.setReceiptId(new Integer(rcptId));
                        rd.setPosId(Integer.valueOf(posId));
                        rd.setType(descId);
                        rd.setValue(descval);
                        rd.save(n, "", false, new String[0]);
                    }
                } catch (Throwable th) {
                    throw new DbException("Błąd podczas zapisywania CustomerPrintData: " + th.getMessage(), th);
                }
            }

            // powiazania z innymi dokumentami
            if (result.hasField("ConnectedDocument")) {
                try {
                    RecordList connectedDocuments = result.getList("ConnectedDocument");
                    for (int i3 = 0; i3 < connectedDocuments.size(); i3++) {
                        DataRecord connected = (DataRecord) connectedDocuments.get(i3);
                        if (connected.hasField("ConnectedDocumentId") && connected.hasField("Type")) {
                            DocumentLink documentLink = new DocumentLink();
                            documentLink.setReceiptId(getKeyResolver().getIntArrayValue(connected.getRef("ConnectedDocumentId"))[1]);
                            documentLink.setPosId(getKeyResolver().getIntValue(pwposId));
                            documentLink.setReceiptId2(getKeyResolver().getIntArrayValue(result.getRef("DocId"))[1]);
                            documentLink.setPosId2(getKeyResolver().getIntArrayValue(result.getRef("DocId"))[0]);
                            documentLink.setType(connected.getInteger("Type").intValue());
                            documentLink.save(true, n, false);
                        }
                    }
                } catch (RecordException ex19) {
                    ex19.printStackTrace();
                }
            }

            try {
                final RecordList currfieldsInfo = result.getList("CurrencyInfo");
                // For these types the receipt is linked and its rates are saved from CurrencyInfo.
                // A refund of a local receipt copies the rates instead.
                if (rcpttype == DocumentFormulaType.NON_CANCEL_RECEIPT
                        || rcpttype == DocumentFormulaType.PAY_IN
                        || rcpttype == DocumentFormulaType.PAY_OUT
                        || rcpttype == DocumentFormulaType.DOCUMENT_ON_OPEN
                        || rcpttype == DocumentFormulaType.DOCUMENT_ON_CLOSE
                        || rcpttype == DocumentFormulaType.SAFE_ACCEPTATION
                        || rcpttype == DocumentFormulaType.SAFE_CLOSE
                        || rcpttype == DocumentFormulaType.SAFE_INVENTORY
                        || rcpttype == DocumentFormulaType.SAFE_OPEN
                        || rcpttype == DocumentFormulaType.SAFE_PAY_IN
                        || rcpttype == DocumentFormulaType.SAFE_PAY_OUT
                        || rcpttype == DocumentFormulaType.SAFE_RELEASE) {
                    linkReceiptToReceipt(n, false, posId, rcptId);
                    saveReceiptRates(n, false, posId, rcptId, currfieldsInfo);
                } else if (rcpttype == DocumentFormulaType.RECEIPTREFUND && !result.getBoolean("OrgReceiptIsExternal")) {
                    linkReceiptToReceipt(n, false, posId, rcptId);
                    copyReceiptRates(n, false, true, posId, rcptId);
                }
            } catch (RecordException ex14) {
                throw new DbException("Błąd w metodzie TDbLibDocument.docWrite podczas zapisu do tabeli ReceiptRateLog" + ex14.getMessage(), ex14);
            }

            // Same type list as the VatRateInfo delete in the update branch. Changing one without
            // the other leaves stale or duplicate VAT rows.
            if (rcpttype == DocumentFormulaType.NON_CANCEL_RECEIPT
                    || rcpttype == DocumentFormulaType.CANCEL_RECEIPT
                    || rcpttype == DocumentFormulaType.INVOICEFORRECEIPT
                    || rcpttype == DocumentFormulaType.RECEIPTREFUND
                    || rcpttype == DocumentFormulaType.RECEIPTEXTERNALRELEASE
                    || rcpttype == DocumentFormulaType.EXTERNALRELEASE
                    || rcpttype == DocumentFormulaType.DOMESTIC_RELEASE
                    || rcpttype == DocumentFormulaType.NOTAOBCIAZENIOWA
                    || rcpttype == DocumentFormulaType.WYDANIE_PREZENTU
                    || rcpttype == DocumentFormulaType.PRZYJECIE_ZUZYTYCH_OPAKOWAN) {
                if (result.hasField("VatRateInfo")) {
                    try {
                        final RecordList vatRateInfoList = result.getList("VatRateInfo");
                        writeVatRateInfo(result.getRef("DocId"), vatRateInfoList, n, getKeyResolver(), true, false);
                    } catch (RecordException ex15) {
                        throw new DbException("Błąd w funkcji TDbLibDocument.docWrite " + ex15.getMessage(), ex15);
                    }
                }
            }

            if (autocommit) {
                commitTransaction(n);
            }
            return result;
        } catch (DbCommitException ex) {
            if (autocommit) {
                rollbackTransaction(n);
            }
            throw new DbException("Błąd obsługi transakcji w funkcji TDbLibDocument.docWrite " + ex.getMessage(), ex);
        } catch (Throwable th) {
            th.printStackTrace();
            if (autocommit) {
                rollbackTransaction(n);
            }
            throw new DbException("Błąd w funkcji TDbLibDocument.docWrite " + th.getMessage(), th);
        } finally {
            // The connection is closed on success and on failure, after any rollback, when the
            // caller asked for it.
            if (closeConn) {
                n.close();
            }
        }

    }



    /**
     * Returns true as soon as one connected-document entry has an id and Type 4. It returns false
     * when there is no ConnectedDocument list, when no entry matches, or when reading a record
     * throws. The exception is printed, not propagated.
     */
    private static boolean hasConnectedDocumentType4(DataRecord rec){
        boolean has=false;
        if (rec.has("ConnectedDocument")) {
            try {
            RecordList connections =rec.getList("ConnectedDocument");
            for(int i=0;i<connections.size();i++){
                DataRecord connectionRec = (DataRecord)connections.get(i);
                if(       connectionRec.has("ConnectedDocumentId")
                        && connectionRec.has("Type")
                        && connectionRec.getInteger("Type")==4
                ){
                    return true;
                }
            }
            } catch (RecordException ex) {
                ex.printStackTrace();
            }
        }
        return has;
    }


    /**
     * Inserts a minimal receipt of type RESERVED stamped with the current time and returns the
     * result of the insert. The work runs in its own transaction, which is rolled back before any
     * error is rethrown. The session is released on every path, including success.
     */
    public static int reserveReceiptSystemNumber(String userName,ProductRef2 operatorId,ProductRef2 storageId,ProductRef2 posId,
                                                 DbConnection3 session
    ) throws DbException,DbCommitException
    {
        int ret =-1;
        try {
            beginTransaction(session);
            ArrayList params = new ArrayList<>();
            params.add(DbConnectionFactory.param(1,
                                        getKeyResolver().getIntValue(operatorId)));
            params.add(DbConnectionFactory.param(2,
                                        getKeyResolver().getIntValue(posId)));
            params.add( DbConnectionFactory.param(3, new Date()));
            params.add( DbConnectionFactory.param(4,
                                          ReceiptDbLib.docTypeToCode(DocumentFormulaType.RESERVED)));
            ret = DbConnectionFactory.execute(session, buildMinimalReceiptInsertSql(), params, userName, false);
            commitTransaction(session);
        }catch (RecordException re)
        {
            rollbackTransaction(session);
            throw new DbException("Błąd w funkcji  TDbLibDocument.reserveReceiptSystemNumber "+re.getMessage(),re);
        } catch (DbException ex) {
            rollbackTransaction(session);
            throw new DbException("Błąd w funkcji  TDbLibDocument.reserveReceiptSystemNumber "+ex.getMessage(),ex);
        } finally {
           session.release();
        }
        return ret;
    }


    public static void updateFiscalPrintInfo(ProductRef2 receiptID, DataRecord info,
                                             DbConnection3 session,
                                             boolean singleTransaction)  throws DbException
    {

        ArrayList params = new ArrayList<>();
        try{

            // The pair is used as [0] = PosId and [1] = ReceiptId, as the description setters
            // below show. Parameters 4 and 5 therefore pass ReceiptId before PosId, and they must
            // keep the order of the placeholders in buildPrinterStatusSql.
            int ls[] = getKeyResolver().getIntArrayValue(receiptID);
            int i=0;
            params.add(DbConnectionFactory.param(1,
                    info.getBoolean("PrimarySuccessful")?1:0));
            // When an external printer number is present, the primary receipt number is stored as
            // -1. The external number itself is written by the separate update at the end.
            if(info.hasValue("ExtPrinterNumber")){
                params.add(DbConnectionFactory.param(2,
                        -1));
            }
            else {
               params.add(DbConnectionFactory.param(2,
                       info.getInteger("PrimaryReceiptNumber")));
            }
            params.add(DbConnectionFactory.param(3,
                    info.getInteger("PrimaryReportNumber")));

            params.add(DbConnectionFactory.param(4,
                    ls[1]));
            params.add(DbConnectionFactory.param(5,
                    ls[0]));
            DbConnectionFactory.execute(session, DbLibDocument.buildPrinterStatusSql(), params, "", false);
            // jeżeli rejestrator fiskalny wygenerował unikalny identyfikator zapisujemy go w opisie rachunku
            if (info.has("PrimaryUniqueNumber")) {
                Pos72ReceiptDescription desc = new Pos72ReceiptDescription();
                desc.setPosId(ls[0]);
                desc.setReceiptId(ls[1]);
                // Description type 99 holds the unique number generated by the fiscal printer.
                // Types 0 and 2 are used elsewhere in this class for the free-text and reason
                // descriptions.
                desc.setType(99);
                desc.setValue(info.getString("PrimaryUniqueNumber"));
                desc.save(session, "", false, new String[0]);
            }

            if(info.hasValue("ExtPrinterNumber")) {
                String extPrinterNumber =
                info.getString("ExtPrinterNumber");
                // Parameters are rebuilt here because this statement uses named parameters
                // (:dExtPrinterNumber, :dReceiptId, :dPosId), while the printer-status statement
                // above uses positional ones.
                params = NamedQueryParams.newParams();
                params.add(NamedQueryParams.param("dExtPrinterNumber",extPrinterNumber));
                params.add(NamedQueryParams.param("dReceiptId",ls[1]));
                params.add(NamedQueryParams.param("dPosId",ls[0]));
                NamedQueryParams.execute(session, DbLibDocument.buildExtPrinterNumberSql(), params, "", false);

            }
        }
        catch (RecordException re) {
           throw new DbException("Błąd w funkcji  TDbLibDocument.updateFiscalPrintInfo "+re.getMessage(),re);
        }
        catch (DbException ex) {
          throw new DbException("Błąd w funkcji  TDbLibDocument.updateFiscalPrintInfo "+ex.getMessage(),ex);
        }
        finally {
         // No transaction is begun in this method. The session is released only when the caller
         // asked for a single transaction; otherwise it stays open for the caller's commit.
         if (singleTransaction)
            session.release();
        }

    }


    public static DataRecord writeCashTransfer(DataRecord cashTransferProperties,String userName,
                                        ProductRef2 operatorId,ProductRef2 posId,
                                        DbConnection3 session,
                                        boolean singleTransaction,
                                        boolean autoCommit,
                                        boolean autoFinished,
                                        boolean reserved
                                        ) throws DbException,DbCommitException
    {
      // The presence of TransferDirection selects the older write path. Otherwise DocType drives
      // the document type.
      if (cashTransferProperties.has("TransferDirection"))
          return oldCashTransferWrite(cashTransferProperties,userName,operatorId,posId,session,autoCommit,autoFinished,reserved);
      return cashTransferWrite(cashTransferProperties,userName,operatorId,posId,singleTransaction,session,autoCommit,autoFinished,reserved);
    }

    /*
    * ładuje ostatni zapisany dokument danego typu
    * @param type typ dokumentu
    * @param session
    * @param singleTransaction
    *
    */
    public static DataRecord loadLastReceiptOfType(DbConnection3 session,int type, boolean singleTransaction) throws DbException {
        DataList payments= new DataList(ValueType.STRUCT);
        DataMap ret = new DataMap();
        try {
            DataRecord receipt = NamedQueryParams.querySingle(session,
                    "select ReceiptId, PosId, Creation from Receipt where type=:type order by Creation desc",
                    NamedQueryParams.singleParams("type",type),
                    new ReceiptRowMapper(),
                    false);
            if(null!=receipt){

                ret.put("Creation",receipt.getDate("Creation"));
                RecordCursor paymentCursor = ReceiptDao.readReceiptPayments(receipt.getRef("ReceiptId"), session, false);
                while(paymentCursor.hasNext()){
                    payments.add(paymentCursor.nextRecord());
                }
                ret.put("ReceiptPayments",payments);
            }

        } catch (RecordException ex) {
            throw new DbException(ex.getMessage(),ex);
        } finally {
            // The null check lets callers pass no session without failing in the cleanup.
            if (singleTransaction && session!=null)
               session.release();
        }
        return ret;
    }

    private static DataRecord cashTransferWrite(DataRecord cashTransferProperties,
                                                        String userName,
                                                        ProductRef2 operatorId,
                                                        ProductRef2 posId,
                                                        boolean singleTransaction,
                                                        DbConnection3 session,
                                                        boolean autoCommit,
                                                        boolean autoFinished,
                                                        boolean reserved) throws DbException,DbCommitException
    {
        DocumentFormulaType docType;
        DataMap inputDocumentRecord = new DataMap();
        DataRecord ret=null;
        if (autoCommit)
        {
          beginTransaction(session);
        }
        try {

            // DocType is matched ignoring case, so "PAYIN" and "payIn" both give PAY_IN. Any value
            // not listed, including a typo, falls through to SAFE_INVENTORY. A null DocType throws
            // here and comes back wrapped as a DbException.
            if(cashTransferProperties.getString("DocType").equalsIgnoreCase("payin"))
                docType = DocumentFormulaType.PAY_IN;
            else if(cashTransferProperties.getString("DocType").equalsIgnoreCase("payout"))
                docType = DocumentFormulaType.PAY_OUT;
            else if(cashTransferProperties.getString("DocType").equalsIgnoreCase("safeOpen"))
                docType = DocumentFormulaType.SAFE_OPEN;
            else if(cashTransferProperties.getString("DocType").equalsIgnoreCase("safeClose"))
                docType = DocumentFormulaType.SAFE_CLOSE;
            else if(cashTransferProperties.getString("DocType").equalsIgnoreCase("safePayIn"))
                docType = DocumentFormulaType.SAFE_PAY_IN;
            else if(cashTransferProperties.getString("DocType").equalsIgnoreCase("safePayOut"))
                docType = DocumentFormulaType.SAFE_PAY_OUT;
            else if(cashTransferProperties.getString("DocType").equalsIgnoreCase("safeAcceptation"))
                docType = DocumentFormulaType.SAFE_ACCEPTATION;
            else if(cashTransferProperties.getString("DocType").equalsIgnoreCase("safeRelease"))
                docType = DocumentFormulaType.SAFE_RELEASE;
            else
                docType = DocumentFormulaType.SAFE_INVENTORY;

            // Only a non-empty "docId" (lower-case key) is copied into the input record; a
            // missing, null or empty one is skipped. The "DocId" key checked further down is a
            // different key.
            if(!cashTransferProperties.hasField("docId") || null==cashTransferProperties.getRef("docId") || cashTransferProperties.getRef("docId").isNull())
                ;
            else inputDocumentRecord.put("docId",cashTransferProperties.getRef("docId"));


            // DateTime is written up to three times and the last write wins. It starts as now,
            // OperationDate replaces it when present, and an explicit DateTime replaces both, but
            // only when a non-empty DocId is also given.
            inputDocumentRecord.put("DateTime", DateUtils.now());
            inputDocumentRecord.put("OperatorId", cashTransferProperties.getRef("OperatorId"));
            inputDocumentRecord.put("DocCounter", 0);
            inputDocumentRecord.put("TotalDiscount", AmountFactory.ZERO);
            // TotalBrutto and TotalToPay both carry TotalPaymentValue. Every other total is zero,
            // since the document has no items.
            inputDocumentRecord.put("TotalBrutto", cashTransferProperties.getDecimal("TotalPaymentValue"));
            inputDocumentRecord.put("TotalNetto", AmountFactory.ZERO);
            inputDocumentRecord.put("TotalVat", AmountFactory.ZERO);
            inputDocumentRecord.put("DepositSold", AmountFactory.ZERO);
            inputDocumentRecord.put("DepositReturned", AmountFactory.ZERO);
            inputDocumentRecord.put("TotalToPay", cashTransferProperties.getDecimal("TotalPaymentValue"));
            inputDocumentRecord.put("TotalBill", AmountFactory.ZERO);
            inputDocumentRecord.put("TotalPrepaid", AmountFactory.ZERO);

            Integer extType = cashTransferProperties.getInteger("ExtType");
            inputDocumentRecord.put("ExtType", extType);

            if(cashTransferProperties.has("DocNr"))
              inputDocumentRecord.put("DocNr", cashTransferProperties.getString("DocNr"));
            if(cashTransferProperties.has("OperationDate"))
                inputDocumentRecord.put("DateTime", cashTransferProperties.getDate("OperationDate"));
            if(cashTransferProperties.has("TransactionUUID"))
                inputDocumentRecord.put("TransactionUUID", cashTransferProperties.getString("TransactionUUID"));
            if(cashTransferProperties.has("TaxPayerId"))
                inputDocumentRecord.put("TaxPayerId", cashTransferProperties.getRef("TaxPayerId"));
            if(cashTransferProperties.hasField("DocId") && null!=cashTransferProperties.getRef("DocId") && !cashTransferProperties.getRef("DocId").isNull()
                    && cashTransferProperties.has("DateTime") && cashTransferProperties.getDate("DateTime")!=null)
                inputDocumentRecord.put("DateTime", cashTransferProperties.getDate("DateTime"));


         // sprawdzenie, czy sejf otwarty
            if(docType == DocumentFormulaType.SAFE_OPEN &&
             isUnlinked(session,false))
                  throw new DbException("Sejf jest już otwarty");
         // sprawdzenie, czy sejf zamknięty
            else if((docType == DocumentFormulaType.SAFE_CLOSE ||
                    docType == DocumentFormulaType.SAFE_PAY_IN ||
                    docType == DocumentFormulaType.SAFE_PAY_OUT ||
                    docType == DocumentFormulaType.SAFE_ACCEPTATION ||
                    docType == DocumentFormulaType.SAFE_RELEASE  ||
                    docType == DocumentFormulaType.SAFE_INVENTORY) &&
                    !isUnlinked(session,false))
                throw new DbException("Sejf jest zamkniety");


            inputDocumentRecord.put("CurrencyInfo", cashTransferProperties.getList("CurrencyInfo"));
            inputDocumentRecord.put("DocItems", new DataList(ValueType.STRUCT));
            DataRecord newReceipt = prepareDocument(inputDocumentRecord, session, userName, operatorId,
                    posId, docType, false, false, reserved, null, null);
            // The document is activated only in single-transaction mode. Its state is refreshed in
            // both modes.
            if(singleTransaction)
              activateDocument(newReceipt.getRef("DocId"), "", session);

            touchDocumentLastUpdate(session, newReceipt.getRef("DocId"), false, false);

            // Only SAFE_CLOSE gets a receipt link.
            if(docType == DocumentFormulaType.SAFE_CLOSE)
              insertReceiptLink(newReceipt.getRef("DocId"), session, false);

            if( docType == DocumentFormulaType.SAFE_INVENTORY &&
              cashTransferProperties.has("SafeInventoryConnections")
            )
            {
               RecordList connections = cashTransferProperties.getList("SafeInventoryConnections");
               // pierwsze powiązanie ma typ 12, kolejne typ 13
               for(int i=0;i<connections.size();i++)
               {
                  SafeInventoryLinker.link(newReceipt.getRef("docId"),(ProductRef2) connections.get(i),(i==0)?12:13,session,keyResolver);
               }

            }
            String desc=cashTransferProperties.getString("Description");
            // Empty or null descriptions are not written. Type 0 holds the description and type 2
            // holds the reason.
            if(null!=desc && desc.length()>0 )
               writeReceiptDescription(session,newReceipt.getRef("DocId"),operatorId,0,
                                       desc,false, false);

            desc=cashTransferProperties.getString("ReasonDescription");
            if(null!=desc && desc.length()>0 )
                writeReceiptDescription(session,newReceipt.getRef("DocId"),operatorId,2,
                                        desc,false, false);

            if(cashTransferProperties.has("ReasonDocId"))
            {
                ProductRef2 reasonId = cashTransferProperties.getRef("ReasonDocId");
                ProductRef2 docId = newReceipt.getRef("DocId");
                ArrayList params = new ArrayList<>();
                params.add(DbConnectionFactory.param(1,  getKeyResolver().getIntArrayValue(docId)[1]));
                params.add(DbConnectionFactory.param(2,  getKeyResolver().getIntValue(operatorId)));
                params.add(DbConnectionFactory.param(3,  getKeyResolver().getIntArrayValue(reasonId)[1]));
                params.add(DbConnectionFactory.param(4,  getKeyResolver().getIntArrayValue(reasonId)[0]));
                // typ powiązania zależy od ExtType
                int type=3;
                if(extType==19)
                  type=18;
                else if(extType==22)
                  type=26;
                params.add(DbConnectionFactory.param(5,  type));
                DbConnectionFactory.execute(session, DbLibDocument.insertReceiptToReceiptSql, params, "", false);

            }
            ret = newReceipt;
            if (autoCommit)
               commitTransaction(session);
        } catch (Throwable ex) {
            if (autoCommit)
                rollbackTransaction(session);
            throw new DbException("Błąd w funkcji  TDbLibDocument.cashTransferWrite "+ex.getMessage(),ex);
        } finally {
            // The session is released only when autoFinished is set. Otherwise the caller still
            // owns it.
            if (autoFinished)
                session.release();

        }
        return ret;
    }


    private static DataRecord oldCashTransferWrite(DataRecord cashTransferProperties,
                                             String userName,
                                             ProductRef2 operatorId,
                                             ProductRef2 posId, DbConnection3 session,
                                             boolean singleTransactionForBill,
                                             boolean singleTransaction,
                                             boolean autoFinished) throws DbException,DbCommitException
    {
        DataMap inputDocumentRecord = new DataMap();
        DocumentFormulaType docType;
        DataRecord ret=null;
        if (singleTransactionForBill)
        {
          beginTransaction(session);
        }
        try {

            // The match is case-sensitive and exact. Only "in" gives PAY_IN, and every other
            // value, such as "In", gives PAY_OUT.
            if(cashTransferProperties.getString("TransferDirection").equals("in"))
              docType = DocumentFormulaType.PAY_IN;
            else
            docType = DocumentFormulaType.PAY_OUT;

            inputDocumentRecord.put("DateTime", DateUtils.now());
            inputDocumentRecord.put("OperatorId", cashTransferProperties.getRef("OperatorId"));
            inputDocumentRecord.put("DocCounter", 0);
            inputDocumentRecord.put("TotalDiscount", AmountFactory.ZERO);
            // All totals are zero in this path. Any amount travels only inside CurrencyInfo.
            inputDocumentRecord.put("TotalBrutto", AmountFactory.ZERO);
            inputDocumentRecord.put("TotalNetto", AmountFactory.ZERO);
            inputDocumentRecord.put("TotalVat", AmountFactory.ZERO);
            inputDocumentRecord.put("DepositSold", AmountFactory.ZERO);
            inputDocumentRecord.put("DepositReturned", AmountFactory.ZERO);
            inputDocumentRecord.put("TotalToPay", AmountFactory.ZERO);
            inputDocumentRecord.put("TotalBill", AmountFactory.ZERO);
            inputDocumentRecord.put("TotalPrepaid", AmountFactory.ZERO);
            if(cashTransferProperties.has("DocNr"))
             inputDocumentRecord.put("DocNr", cashTransferProperties.getString("DocNr"));
            if(cashTransferProperties.has("TransactionUUID"))
            inputDocumentRecord.put("TransactionUUID", cashTransferProperties.getString("TransactionUUID"));


            // The CurrencyInfo list is added only for a non-empty CurrencyId. Without one the
            // document gets no CurrencyInfo key at all.
            if(null==cashTransferProperties.getRef("CurrencyId") || cashTransferProperties.getRef("CurrencyId").isNull())
            {
            }
            else{
            DataMap curInfo = new DataMap();
            BigDecimal value = cashTransferProperties.getDecimal("CurrencyValue");
            BigDecimal rate =  cashTransferProperties.getDecimal("CurrencyRate");
            BigDecimal valueInCur = cashTransferProperties.getDecimal("TransferValue");

            DataRecord currency=CurrencyDbFactory.readById(getKeyResolver(),
                                  cashTransferProperties.getRef("CurrencyId"), session, false);


            curInfo.put("Currency", currency);
            curInfo.put("CurrencyRate", rate);
            curInfo.put("CurrencyCode", currency.getString("Code"));
            curInfo.put("Total", value);
            curInfo.put("TotalInCurrency", valueInCur);
            curInfo.put("Change", AmountFactory.ZERO);
            curInfo.put("ChangeInCurrency", AmountFactory.ZERO);
            RecordCursor cursor =  PaymentFormDao.readAllPaymentForms(getKeyResolver(), session, false);
            DataRecord paymentForm = null;
            // pierwsza nieusunięta forma płatności o typie 0
            while(cursor.hasNext() && paymentForm==null){
                DataRecord paymentFormRec =  cursor.nextRecord();
                if(paymentFormRec.getInteger("type")==0 && ! paymentFormRec.getBoolean("IsDeleted")){
                  paymentForm=paymentFormRec;
                }
            }

            // Exactly one payment form entry is built. It carries CurrencyValue as the value and
            // TransferValue as the value in currency.
            DataList forms= new DataList(ValueType.STRUCT);
            DataMap forma = new DataMap();
            forma.put("Value", value);
            forma.put("ValueInCurrency", valueInCur);
            forma.put("Description", new String(""));
            forma.put("PaymentForm", paymentForm);
            forms.add(forma);
            curInfo.put("PaymentForms",forms);

            DataList currInfos = new DataList(ValueType.STRUCT);
            currInfos.add(curInfo);
            inputDocumentRecord.put("CurrencyInfo", currInfos);
            }

            inputDocumentRecord.put("DocItems", new DataList(ValueType.STRUCT));


            DataRecord newReceipt = prepareDocument(inputDocumentRecord,
                                                session, userName, operatorId, posId,
                                                docType, false, false,
                                                autoFinished,
                                                null, null);

            // Unlike the newer path, this path always activates the document.
            activateDocument(newReceipt.getRef("DocId"), "", session);

            touchDocumentLastUpdate(session, newReceipt.getRef("DocId"), false, false);


            String desc=cashTransferProperties.getString("Description");
            if(null!=desc && desc.length()>0 )
                writeReceiptDescription(session,newReceipt.getRef("DocId"),operatorId,0,
                                        desc,false, false);

            desc=cashTransferProperties.getString("ReasonDescription");
            if(null!=desc && desc.length()>0 )
                writeReceiptDescription(session,newReceipt.getRef("DocId"),operatorId,2,
                                        desc,false, false);

            if(cashTransferProperties.has("ReasonDocId"))
            {
                ProductRef2 reasonId = cashTransferProperties.getRef("ReasonDocId");
                ProductRef2 docId = newReceipt.getRef("DocId");
                ArrayList params = new ArrayList<>();
                params.add(DbConnectionFactory.param(1,  getKeyResolver().getIntArrayValue(docId)[1]));
                params.add(DbConnectionFactory.param(2,  getKeyResolver().getIntValue(operatorId)));
                params.add(DbConnectionFactory.param(3,  getKeyResolver().getIntArrayValue(reasonId)[1]));
                params.add(DbConnectionFactory.param(4,  getKeyResolver().getIntArrayValue(reasonId)[0]));
                // In this path the link to the reason document is always type 3.
                params.add(DbConnectionFactory.param(5,  3));
                DbConnectionFactory.execute(session, DbLibDocument.insertReceiptToReceiptSql, params, "", false);

            }
            ret = newReceipt;
            if (singleTransactionForBill)
               commitTransaction(session);
        }

        catch (RecordException re) {

            if (singleTransactionForBill)
                rollbackTransaction(session);
            throw new DbException("Błąd w funkcji  TDbLibDocument.oldCashTransferWrite "+re.getMessage(),re);
        }
        catch (DbException ex) {

            if (singleTransactionForBill)
                rollbackTransaction(session);
            throw new DbException("Błąd w funkcji  TDbLibDocument.oldCashTransferWrite "+ex.getMessage(),ex);
        }

        finally {
            // The session is released when the singleTransaction flag is set, whatever the
            // transaction flag was.
            if (singleTransaction)
                session.release();

        }
        return ret;
    }

    public static DataRecord cashTransferOnOpenOrCloseWrite(DataRecord docProperty,
                                                                DocumentFormulaType docBillType,
                                                                DataRecord connectedDocument,
                                                                ProductRef2 safeAcceptationId,
                                                                DataRecord payment,
                                                                String userName,
                                                                ProductRef2 operatorId,
                                                                ProductRef2 posId,
                                                                DbConnection3 session,
                                                                boolean singleTransactionForBill,
                                                                boolean autoCommit,
                                                                boolean autoFinished
                                                                ) throws DbException,DbCommitException



    {
        DataRecord  ret=null;
        if (singleTransactionForBill)
        {
          beginTransaction(session);
        }
        DataMap inputDocumentRecord = new DataMap();
        try {

            inputDocumentRecord.put("DateTime", DateUtils.now());
            // The stored OperatorId is the safe-acceptation id. The operatorId argument goes to
            // prepareDocument separately.
            inputDocumentRecord.put("OperatorId", safeAcceptationId);
            inputDocumentRecord.put("DocCounter", 0);
            inputDocumentRecord.put("TotalDiscount", AmountFactory.ZERO);
            inputDocumentRecord.put("TotalBrutto", AmountFactory.ZERO);
            inputDocumentRecord.put("TotalNetto", AmountFactory.ZERO);
            inputDocumentRecord.put("TotalVat", AmountFactory.ZERO);
            inputDocumentRecord.put("DepositSold", AmountFactory.ZERO);
            inputDocumentRecord.put("DepositReturned", AmountFactory.ZERO);
            inputDocumentRecord.put("TotalToPay", AmountFactory.ZERO);
            inputDocumentRecord.put("TotalBill", AmountFactory.ZERO);
            inputDocumentRecord.put("TotalPrepaid", AmountFactory.ZERO);
            if(docProperty.has("DocNr"))
                inputDocumentRecord.put("DocNr", docProperty.getString("DocNr"));

            // An empty CurrencyInfo list is supplied when none is given, so the document always
            // has that key.
            if (docProperty.has("CurrencyInfo"))
                inputDocumentRecord.put("CurrencyInfo", docProperty.getList("CurrencyInfo"));
            else
                inputDocumentRecord.put("CurrencyInfo", new DataList(ValueType.STRUCT));

            inputDocumentRecord.put("DocItems", new DataList(ValueType.STRUCT));
            DataRecord newReceipt = prepareDocument(inputDocumentRecord,
                session, userName, operatorId, posId,
                docBillType,  false, false,autoFinished, null, null);

            activateDocument(newReceipt.getRef("DocId"),"",session);
            touchDocumentLastUpdate(session, newReceipt.getRef("DocId"), false, false);

            // The commit comes before ret is set, so a failing commit returns nothing and leaves
            // ret null.
            if (singleTransactionForBill)
               commitTransaction(session);
            ret = newReceipt;
        }
        catch (RecordException re) {

            if (singleTransactionForBill)
                rollbackTransaction(session);
            throw new DbException("Błąd w funkcji  TDbLibDocument.cashTransferOnOpenOrCloseWrite "+re.getMessage(),re);
        }
        catch (DbException ex) {

            if (singleTransactionForBill)
                rollbackTransaction(session);
            throw new DbException("Błąd w funkcji  TDbLibDocument.cashTransferOnOpenOrCloseWrite "+ex.getMessage(),ex);
        }
        finally {
            // Release here depends on autoCommit, not on autoFinished.
            if (autoCommit)
                session.release();

        }
        return ret;
    }
	static String insertReceiptLinkSql = " INSERT INTO ReceiptToReceipt  (ReceiptId,PosId,ReceiptId2,PosId2,Type) VALUES (?,?,?,?,?)";

	    /**
     * Liczy dokumenty z typem > 1000
     * @param dbSession sesja
     * @param bCloseAtFinish czy zamknąć sesję po funkcji
     * @return liczba dokumentów z typem > 1000
     * @throws DbException
     */
    public static int countHighTypeReceipts(DbConnection3 dbSession, boolean bCloseAtFinish) throws DbException {
        try {
            int res = 0;
            // Any failure, including runtime errors, is wrapped in DbException. A missing row or
            // column counts as 0.
            DataRecord record = NamedQueryParams.querySingle(dbSession, "select count(*) as ilosc from Receipt where Type > 1000",
                    NamedQueryParams.newParams(), (QueryOptions)null, false);
            if (record != null && record.hasValue("ilosc")) {
                res = record.getInt("ilosc");
            }
            return res;
        } catch (Throwable e) {
            throw new DbException(e.getMessage(), e);
        } finally {
            // The session is closed even after an error when the caller asks for it.
            if (bCloseAtFinish) {
                dbSession.close();
            }

        }
    }

    /**
     * Pobiera wartość numeratora dokumentów
     *
     * @param iDocType Typ dokumentu
     * @param iSlipType Typ podparagonu
     * @param oDate Okres numeratora
     * @param dbSession Sesja bazy danych
     * @param bDoTransaction Czy w funkcji ma być obsługiwany transaction.
     * @param bCloseAtFinish czy zamknąć sesje po zakończeniu funkcji
     * @return Aktualna wartość numeratora lub 0
     * @throws DbException
     */
    public static int getDocumentCounter(int iDocType, int iSlipType, DatePeriod oDate, DbConnection3 dbSession, boolean bDoTransaction, boolean bCloseAtFinish)
            throws DbException {
        // Invoices to receipts (types 9 and 12) and split-payment invoices (31) keep their own
        // counters under negative type ids -1, -3 and -2. This mapping must stay in step with
        // allocateDocumentCounterForType and linkReceiptCounter, or reads and writes will hit
        // different counter rows.
        if (iDocType == 9 && iSlipType == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getCode()) {
            iDocType = -1;
        } else if (iDocType == 12 && iSlipType == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getCode()) {
            iDocType = -3;
        } else if (iDocType == 31 && iSlipType == DocumentKind.tdFakturaVatSplitPayment.getCode()) {
            iDocType = -2;
        }

        Integer counter = readDocumentCounter(iDocType, oDate, dbSession, bDoTransaction, bCloseAtFinish);
        // A missing counter and a failed read both return 0.
        return counter == null ? 0 : counter;
    }
    
    /**
     * The two flags control whether this method opens its own transaction and whether it closes
     * the session on exit.
     */
    private static Integer readDocumentCounter(int pDocType, DatePeriod pWithCheckDate, DbConnection3 pDbSession, boolean pDoTransaction, boolean pbCloseSessionOnExit)
    throws DbException {
    	Integer counter = null;
        try {
            if (pDoTransaction) {
                beginTransaction(pDbSession);
            }

            // Type 0 has no counter. Nothing is read and null is returned.
            if (pDocType != 0) {
                List params = new ArrayList();
                params.add(DbConnectionFactory.param(1, pDocType));
                // With a period, the counter row is looked up by type, start and end. Without one,
                // only the type is bound.
                if (pWithCheckDate != null) {
					try {
						if (false) {
							throw (RecordException) null;
						}
						params.add(DbConnectionFactory.param(2, pWithCheckDate.getYear()));
						params.add(DbConnectionFactory.param(3, pWithCheckDate.getMonth()));
						counter = DbConnectionFactory.querySingle(pDbSession, buildDocCounterSelectSql(), params,
								   new CounterMapper(), "documentCounterRead(", false).getInt("Counter");
					} catch (RecordException e) {
						e.printStackTrace();
					}
                } else {
					try {
						if (false) {
							throw (RecordException) null;
						}
						counter = DbConnectionFactory.querySingle(pDbSession, buildDocTypeCounterSelectSql(), params,
								   new CounterMapper(), "documentCounterRead(", false).getInt("Counter");
					} catch (RecordException e) {
						e.printStackTrace();
					}
                }
            }

            if (pDoTransaction) {
            	commitTransaction(pDbSession);
            }
        } catch (DbCommitException err) {
            if (pDoTransaction) {
            	rollbackTransaction(pDbSession);
            }

            throw new DbException("Błąd w funkcji  TDbLibDocument.doDocumentCounterRead " + err.getMessage(),
                    err);
        } catch (DbException e) {
            counter = null;
            if (pDoTransaction) {
            	rollbackTransaction(pDbSession);
            }
        } finally {
            if (pbCloseSessionOnExit) {
            	pDbSession.close();
            }

        }

        return counter;
    }    
    
	public static void writeReceiptBillByIndex(DbConnection3 pDbSession, ProductRef2 pReceipt, int pIndex, String pBarcode, String pReason, boolean pDbDoTransaction, boolean pCloseAtFinish) throws DbException {
	    int posId = 0;
		try {
			// Only the PosId of the receipt is used. It is turned back into a reference and passed
			// as the second reference.
			int[] array = getKeyResolver().getIntArrayValue(pReceipt);
			posId = array[0];
		} catch (RecordException e) {
			e.printStackTrace();
			throw new DbException(e.getLocalizedMessage(), e);
		}
		ProductRef2 posRef = getKeyResolver().createIntIdentifier(posId);
		// The index becomes the description type and the barcode becomes the description text.
		writeReceiptDescription(pDbSession, pReceipt, posRef, pIndex, pBarcode, pDbDoTransaction, pCloseAtFinish);
	}

	public static void writeReceiptCurrencyEntries(DbConnection3 pDbSession,
												   ProductRef2 receiptRef,
												   ProductRef2 pWorkStationRef,
												   ProductRef2 pDocumentRef,
												   Amount pPayment,
												   String pFeatures,
												   boolean pDoDbTransaction,
												   boolean pCloseAtFinish) throws DbException {
		try {
			if (pDoDbTransaction) {
				beginTransaction(pDbSession);
			}

			// The exchange rate always comes from the default currency, read in this session
			// without closing it.
			DataRecord currency = CurrencyDbFactory.readDefaultRate(pDbSession, false);

			ProductRef2 currencyRef = currency.getRef("CurrencyId");
			BigDecimal currencyRate = currency.getDecimal("Rate");

			int[] array = getKeyResolver().getIntArrayValue(receiptRef);				
			ReceiptRateRecord currencyRec = new ReceiptRateRecord();
			currencyRec.setPosId(getKeyResolver().getIntValue(pWorkStationRef));
			// ReceiptId is taken from the receipt reference, while PosId comes from the
			// workstation reference.
			currencyRec.setReceiptId(array[1]);

			currencyRec.setCurrencyId(getKeyResolver().getIntValue(currencyRef));
			currencyRec.setRate(AmountFactory.of(currencyRate));
			currencyRec.setAmount(pPayment);
			// Amount and currency amount are both the payment, so the stored rate is the only
			// currency-specific value.
			currencyRec.setCurrencyAmount(pPayment);
            
			ReceiptRateLogRecord currencyLogRec = new ReceiptRateLogRecord();
			currencyLogRec.setPosId(getKeyResolver().getIntValue(pWorkStationRef));
            currencyLogRec.setReceiptId(array[1]);
            currencyLogRec.setDocumentId(getKeyResolver().getIntValue(pDocumentRef));
			currencyLogRec.setCurrencyId(getKeyResolver().getIntValue(currencyRef));
			currencyLogRec.setAmount(pPayment);
			currencyLogRec.setCurrencyAmount(pPayment);
			// The log entry starts with no correction.
			currencyLogRec.setCorrectionAmount(AmountFactory.DEFAULT_VALUE);
			currencyLogRec.setCorrectionCurrencyAmount(AmountFactory.DEFAULT_VALUE);
			currencyLogRec.setDescription("");
			// The rate record is saved before its log entry.
			currencyRec.save(true, pDbSession, false);
			currencyLogRec.save(true, pDbSession, false);

			
			if (pDoDbTransaction) {
				commitTransaction(pDbSession);
			}
		} catch (DbCommitException e2) {
			throw new DbException(e2.getMessage());
		} catch (RecordException e) {
			throw new DbException(e.getMessage());
		} finally {
			if (pCloseAtFinish) {
				pDbSession.close();
			}
		}
	}

	public static void writeReceiptDescription(DbConnection3 pDbSession, ProductRef2 pReceiptRef, ProductRef2 pContrRef, int pDescType, String pValue, boolean pDbDoTransaction, boolean pCloseAtFinish) throws DbException {
		try {
			if (pDbDoTransaction) {
				beginTransaction(pDbSession);
			}

			Pos72ReceiptDescription description = new Pos72ReceiptDescription();
			// The resolver returns PosId at index 0 and ReceiptId at index 1. Every method in this
			// class relies on that order.
			int[] array = getKeyResolver().getIntArrayValue(pReceiptRef);
			description.setPosId(array[0]);
			description.setReceiptId(array[1]);
			description.setType(pDescType);
			description.setValue(pValue);
			description.save(pDbSession, "", pCloseAtFinish, new String[0]);

			if (pDbDoTransaction) {
				commitTransaction(pDbSession);
			}
		} catch (DbCommitException e) {
			throw new DbException("Bład przy zapisie TDbLibDocument.receiptDescriptionWrite", e);
		} catch (RecordException e) {
			if (pDbDoTransaction) {
				rollbackTransaction(pDbSession);
			}
			throw new DbException("Bład przy zapisie TDbLibDocument.receiptDescriptionWrite", e);
		} catch (DbException e) {
			if (pDbDoTransaction) {
				rollbackTransaction(pDbSession);
			}
			throw new DbException("Bład przy zapisie TDbLibDocument.receiptDescriptionWrite", e);
		} finally {
			if (pCloseAtFinish) {
				pDbSession.close();
			}
		}
	}

  	/**
	 * Odczyt opisu dokumentu
	 */
	public static String readReceiptDescriptionText(DbConnection3 dbSession, ProductRef2 receipt, int descType, IdentifierFactory resolver, boolean closeAtFinish)
	throws DbException {
		List params = new ArrayList();

		try {
			int[] array = resolver.getIntArrayValue(receipt);
			params.add(NamedQueryParams.param("PosId", array[0]));
			params.add(NamedQueryParams.param("ReceiptId", array[1]));
			params.add(NamedQueryParams.param("DescType", descType));
			RecordCursor resultSet = NamedQueryParams.query(dbSession, selectDescriptionByTypeSql,
													   params, new DescriptionMapper(), false);
			String ret = "";
			// Long text can be split across several rows of the same type. These rows are joined
			// in Ordinal order. With no rows, the result is an empty string.
			while (resultSet.next()) {
				DataRecord descRec = resultSet.current();
				ret += descRec.getString("Description");
			}

			resultSet.close();
			return ret;
		} catch (RecordException e) {
			// Only the cause is kept, so the wrapper exception drops this level's message.
			throw new DbException("Błąd podczas odczytu opisu dokumentu", e.getCause());
		} catch (DbException e) {
			throw new DbException("Błąd podczas odczytu opisu dokumentu", e.getCause());
		} finally {
			if (closeAtFinish) {
				dbSession.close();
			}
		}
	}

	public static RecordList readReceiptDescriptions(DbConnection3 dbSession, ProductRef2 receipt, IdentifierFactory resolver, boolean closeAtFinish)
	throws DbException {
		List params = new ArrayList();
		try {
			int[] array = resolver.getIntArrayValue(receipt);
			params.add(NamedQueryParams.param("PosId", array[0]));
			params.add(NamedQueryParams.param("ReceiptId", array[1]));
			RecordCursor resultSet = NamedQueryParams.query(dbSession, selectDescriptionsSql,
													params, new DescriptionMapper(), false);

			// Rows are ordered by DescType and then Ordinal, so parts of one description stay
			// adjacent.
			DataList descList = new DataList(ValueType.STRUCT);
			while (resultSet.next()) {
				descList.add(resultSet.current());
			}

			resultSet.close();
			return descList;
		} catch (RecordException e) {
			throw new DbException("Błąd podczas odczytu opisu dokumentu", e.getCause());
		} catch (DbException e) {
			throw new DbException("Błąd podczas odczytu opisu dokumentu", e.getCause());
		} finally {
			if (closeAtFinish) {
				dbSession.close();
			}
		}
	}

	
	public static void deleteReceiptDescription(DbConnection3 dbSession, ProductRef2 receipt, int descType, IdentifierFactory resolver, boolean pCloseAtFinish)
	throws DbException
	{
        List params = new ArrayList();

        try {
            int[] array = resolver.getIntArrayValue(receipt);
            params.add(NamedQueryParams.param("PosId", array[0]));
            params.add(NamedQueryParams.param("ReceiptId", array[1]));
            params.add(NamedQueryParams.param("DescType", descType));
            NamedQueryParams.execute(dbSession, deleteDescriptionSql, params, "", false);
        } catch (RecordException e) {
            throw new DbException("Błąd podczas odczytu opisu dokumentu", e);
        } catch (DbException e) {
            throw new DbException("Błąd podczas odczytu opisu dokumentu", e);
        } finally {
            if (pCloseAtFinish) {
                dbSession.close();
            }
        }
	}	

    /**
     * Usuwa opisy dokumentu o typach 59-74, 95, 96 i 135
     */    
	public static void deleteReceiptSystemDescriptions(DbConnection3 pDbSession, ProductRef2 receipt, IdentifierFactory pResolver, boolean pCloseAtFinish)
	throws DbException {
        List params = new ArrayList();
        try {
            int[] array = pResolver.getIntArrayValue(receipt);
            params.add(NamedQueryParams.param("PosId", array[0]));
            params.add(NamedQueryParams.param("ReceiptId", array[1]));
            // The type list is built from literals only, so the IN clause holds no user input. The
            // order inside the list has no effect.
            String dTypes = "";
            dTypes += "59,";
            dTypes += "60,";
            dTypes += "61,"; 
            dTypes += "62,"; 
            dTypes += "63,"; 
            dTypes += "64,"; 
            dTypes += "65,";
            dTypes += "66,"; 
            dTypes += "67,"; 
            dTypes += "68,"; 
            dTypes += "69,"; 
            dTypes += "70,"; 
            dTypes += "71,"; 
            dTypes += "72,";
            dTypes += "74,";
            dTypes += "73,";
            dTypes += "95,";
            dTypes += "96,";
            dTypes += "135";
    		String dSql = "DELETE FROM ReceiptDescription  WHERE  ReceiptId = :ReceiptId AND PosId = :PosId AND DescType IN (" + dTypes + ")"; 
            		
            NamedQueryParams.execute(pDbSession, dSql, params, "", false);
        } catch (Exception e) {
            throw new DbException("Błąd podczas odczytu opisu dokumentu", e);
        } finally {
            if (pCloseAtFinish) {
                pDbSession.close();
            }
        }
	}
	   
    /**
     * Usuwa opisy dokumentu o typach 75-90, 97, 98 i 136
     */    
	public static void deleteReceiptOtherDescriptions(DbConnection3 pDbSession, ProductRef2 receipt, IdentifierFactory pResolver, boolean pCloseAtFinish)
	throws DbException {
        List params = new ArrayList();
        try {
            int[] array = pResolver.getIntArrayValue(receipt);
            params.add(NamedQueryParams.param("PosId", array[0]));
            params.add(NamedQueryParams.param("ReceiptId", array[1]));
            // This is the same pattern as the system description delete, but for the complementary
            // range of types.
            String dTypes = "";
            dTypes += "75,";
            dTypes += "76,";
            dTypes += "77,"; 
            dTypes += "78,"; 
            dTypes += "79,"; 
            dTypes += "80,"; 
            dTypes += "81,";
            dTypes += "82,"; 
            dTypes += "83,"; 
            dTypes += "84,"; 
            dTypes += "85,"; 
            dTypes += "86,"; 
            dTypes += "87,"; 
            dTypes += "88,";
            dTypes += "90,";
            dTypes += "89,";
            dTypes += "97,";
            dTypes += "98,";
            dTypes += "136";
    		String dSql = "DELETE FROM ReceiptDescription  WHERE  ReceiptId = :ReceiptId AND PosId = :PosId AND DescType IN (" + dTypes + ")"; 
            		
            NamedQueryParams.execute(pDbSession, dSql, params, "", false);
        } catch (Exception e) {
            throw new DbException("Błąd podczas odczytu opisu dokumentu", e);
        } finally {
            if (pCloseAtFinish) {
                pDbSession.close();
            }
        }
	}   
	
	public static int allocateDocumentCounter(int pDocType, DatePeriod pDate, DbConnection3 dbSession, boolean pDoDbTransaction, boolean pCloseAtFinish)
	throws DbCommitException {
		return allocateDocumentCounterForType(pDocType, 0, pDate, dbSession, pDoDbTransaction, pCloseAtFinish);
	}

	 /*--------------------------------------------------------------------------
	  * Zwiększa numerator dla podanego typu dokumentu i okresu.
	  *
	  * @param docType typ dokumentu
	  * @param docSubType typ podparagonu
	  * @param oDate okres numeratora
	  * @param dbSession sesja bazy danych
	  * @param bDoDbTransaction czy obsługiwać transakcję
	  * @param bCloseAtFinish czy zamknąć sesję po zakończeniu funkcji
	  * @return Nowa wartość numeratora
	*/
	 public static int allocateDocumentCounterForType(int docType, int docSubType, DatePeriod oDate, DbConnection3 dbSession, boolean bDoDbTransaction, boolean bCloseAtFinish)
	 throws DbCommitException {
	 	int iReturnValue = 0;
		try {
			// Mapowanie typu dokumentu na typ numeratora
			int checkDocType = docType;
			// Types 21, 23 and 25 share counter 23, and types 22, 24, 26 and 27 share counter 24.
			// The sub-type only matters for 9, 12 and 31.
			switch (checkDocType) {
				case 9 : {
                    if (docSubType == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getCode()) {
                        docType = -1;
                    }
                    break;
				}
				case 12 :
					if (docSubType == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getCode()) {
						docType = -3;  
					}
					break;
				case 21 :
				case 23 :
				case 25 : 
					docType = 23;
					break;
				case 22 :
				case 24 :
				case 26 :
				case 27 :
					docType = 24;
					break;
				case 31 : 
					if (docSubType == DocumentKind.tdFakturaVatSplitPayment.getCode()) {
						docType = -2;
					}
					break;					
			}

			// The read runs before this method's own transaction, and it must not close the
			// session, because the write below reuses it.
			Integer iDocCounter = readDocumentCounter(docType, oDate, dbSession, false, false);
			// For type 0, nothing is written and 0 is returned.
			if (docType != 0) {
				if (bDoDbTransaction) {
					beginTransaction(dbSession);
				}
				// With no counter row, numbering starts at 1 and a row is inserted. Otherwise the
				// stored value is incremented, for example 41 becomes 42, and updated. oDate must
				// be non-null on this path, because its start and end are bound.
				if (iDocCounter == null) {
					iReturnValue = 1;
					
	                List params = new ArrayList();
	                params.add(DbConnectionFactory.param(1, docType));
	                params.add(DbConnectionFactory.param(2, oDate.getYear()));
	                params.add(DbConnectionFactory.param(3, oDate.getMonth()));
	                params.add(DbConnectionFactory.param(4, iReturnValue));
	            	DbConnectionFactory.execute(dbSession, buildDocCounterInsertSql(), params, "", false);
				} else {
					iReturnValue = iDocCounter;
					iReturnValue++;
	                // The update binds the new value first and then type, start and end. This
	                // order must match the placeholders of buildDocCounterUpdateSql.
	                List params = new ArrayList();
	                params.add(DbConnectionFactory.param(1, iReturnValue));
	                params.add(DbConnectionFactory.param(2, docType));
	                params.add(DbConnectionFactory.param(3, oDate.getYear()));
	                params.add(DbConnectionFactory.param(4, oDate.getMonth()));
	            	DbConnectionFactory.execute(dbSession, buildDocCounterUpdateSql(), params, "", false);
				}	
				if (bDoDbTransaction) {
					commitTransaction(dbSession);
				}
			}				
		} catch (DbException e) {
			// On a database error, the increment is undone, the transaction is rolled back when
			// this method owns it, and the error is rethrown.
			iReturnValue--;
			if (bDoDbTransaction) {
				rollbackTransaction(dbSession);
			}
			throw new DbCommitException(e.getMessage(), e);
		} finally {
			if (bCloseAtFinish)
				dbSession.close();
		}
		
		return iReturnValue;
	}

	/*--------------------------------------------------------------------------
	 * Ustawia numerator dla podanego typu dokumentu i okresu na podaną wartość.
	 * 
	 * @param iDocType typ dokumentu
	 * @param iSlipType typ podparagonu
	 * @param oDate okres numeratora
	 * @param iReceiptCounter wartość do ustawienia w numeratorze
	 * @param dbSession sesja bazy danych
	 * @param bDoDbTransaction czy obsługiwać transakcję
	 * @param pCloseAtFinish czy zamknąć sesję po zakończeniu funkcji
	*/
	public static void linkReceiptCounter(int iDocType, int iSlipType, DatePeriod oDate, int iReceiptCounter, DbConnection3 dbSession, boolean bDoDbTransaction, boolean pCloseAtFinish)
	throws DbCommitException {
		int iDocCounter = 0;
		try {
			if (iDocType == 9 && iSlipType == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getCode()) {
				iDocType = -1;
			} else if (iDocType == 12 && iSlipType == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getCode()) {
				iDocType = -3;
			} else if (iDocType == 31 && iSlipType == DocumentKind.tdFakturaVatSplitPayment.getCode()) {
				iDocType = -2;
			}
			Integer i = readDocumentCounter(iDocType, oDate, dbSession, false, false);
			if (i != null ) {
				iDocCounter = i;
			}
			if (iDocType != 0) {
				if (bDoDbTransaction) {
					beginTransaction(dbSession);
				}
				// Brak numeratora: wstawia nowy wpis, w przeciwnym razie nadpisuje wartość
				if (iDocCounter == 0) {
	                List params = new ArrayList();
	                params.add(DbConnectionFactory.param(1, iDocType));
	                params.add(DbConnectionFactory.param(2, oDate.getYear()));
	                params.add(DbConnectionFactory.param(3, oDate.getMonth()));
	                // The insert binds type, start, end and then value. The update below binds
	                // value first. Each order must match its SQL.
	                params.add(DbConnectionFactory.param(4, iReceiptCounter));
	            	DbConnectionFactory.execute(dbSession, buildDocCounterInsertSql(), params, "", false);
				} else {
	                List params = new ArrayList();
	                params.add(DbConnectionFactory.param(1, iReceiptCounter));
	                params.add(DbConnectionFactory.param(2, iDocType));
	                params.add(DbConnectionFactory.param(3, oDate.getYear()));
	                params.add(DbConnectionFactory.param(4, oDate.getMonth()));
	            	DbConnectionFactory.execute(dbSession, buildDocCounterUpdateSql(), params, "", false);
				}
				if (bDoDbTransaction) {
					commitTransaction(dbSession);
				}
			}
		} catch (DbException e) {
			if (bDoDbTransaction)
				rollbackTransaction(dbSession);
		} finally {
			// Jeżeli trzeba, zamyka sesję
			if (pCloseAtFinish)
				dbSession.close();
		}
	}

	private static void writeReceiptBills(
	        RecordList billsList, DbConnection3 pDbSession, String pTableName,
	        ProductRef2 pRefContractor, Integer iDocId)
			throws DbException {
		int i = 0;

		try {
			if (false) {
				throw (RecordException) null;
			}
			// One ReceiptBill row is inserted per record. All rows share the document id iDocId
			// and the PosId resolved from pRefContractor.
			while (i < billsList.size()) {
				DataRecord billRec = (DataRecord)billsList.get(i);
                List params = new ArrayList();
                params.add(DbConnectionFactory.param(1, iDocId));
                params.add(DbConnectionFactory.param(2, getKeyResolver().getIntValue(pRefContractor)));
                params.add(DbConnectionFactory.param(3, billRec.getDecimal("Value")));
                params.add(DbConnectionFactory.param(4, billRec.getDecimal("Interest")));
                params.add(DbConnectionFactory.param(5, billRec.getDecimal("Fee")));
                params.add(DbConnectionFactory.param(6, billRec.getString("Issuer")));
                params.add(DbConnectionFactory.param(7, billRec.getString("Reason")));
                params.add(DbConnectionFactory.param(8, billRec.getString("Barcode")));
                // The nine parameters follow the column order of insertReceiptBillSql.
                params.add(DbConnectionFactory.param(9, billRec.getInteger("Type")));
                DbConnectionFactory.execute(pDbSession, insertReceiptBillSql, params, pTableName, false);
				++i;
			}
		} catch (RecordException e) {
			throw new DbException("Błąd w funkcji  TDbLibDocument.writeReceiptBill " + e.getMessage(), e);
		} catch (DbException e) {
			throw new DbException("Błąd w funkcji  TDbLibDocument.writeReceiptBill " + e.getMessage(), e);
		}
	}

	/**
	 * A failure to start the transaction surfaces as DbCommitException, which callers handle
	 * separately from DbException.
	 */
	static void beginTransaction(DbConnection3 pDbSession) throws DbCommitException {
		try {
			pDbSession.beginTransaction();
		} catch (DbTransactionException e) {
			throw new DbCommitException(e.getMessage(), e);
		}
	}

	/**
	 * Commit errors are only printed and never propagate. Callers continue as if the commit
	 * succeeded.
	 */
	static void commitTransaction(DbConnection3 pDbSession) {
		try {
			if (false) {
				throw (SQLException) null;
			}
			pDbSession.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DbTransactionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rollback errors are only printed, so a failed rollback never hides the exception that caused
	 * it.
	 */
	static void rollbackTransaction(DbConnection3 pDbSession) {
		try {
			if (false) {
				throw (SQLException) null;
			}
			pDbSession.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DbTransactionException e) {
			e.printStackTrace();
		}
	}
	/**
	 * This query binds named parameters :dReceiptId and :dPosId. The insert below uses positional
	 * placeholders in column order ReceiptId, PosId, ReceiptId2, PosId2, Type.
	 */
	private static String receiptTypeQuery = "SELECT Type , IsActive FROM Receipt WHERE ReceiptId = :dReceiptId AND PosId = :dPosId ";

    /**
     * Sprawdza czy paragon/faktura/itp. spełnia warunki filtra dOrigFilter
     *
     * @param receiptId - id paragonu
     * @param posId     - id kasy
     * @param dOrigFilter - filtr z polami do porównania
     * @param session   - sesja w bazie danych (POS72)
     * @return true gdy paragon spełnia warunki filtra lub gdy wystąpił błąd
     */
    public static boolean matchesReceiptFilter(int receiptId, int posId, DataRecord dOrigFilter, DbConnection3 session) {
        // Any exception, including one from a null filter or an unset idMapper, is printed and the
        // receipt counts as a match, as the method contract says.
        try {
            ExternalReceipt receipt = ExternalReceipt.findReceipt(session, receiptId, posId, false);
            
            // Only fields present in the filter are compared, so an empty filter matches every
            // receipt. Contractor fields are mapped to pos72 ids before comparing.
            if (dOrigFilter.hasField("OperatorId"))
                if (!ValueUtils.equalsObject(receipt.getOperatorId(), keyResolver.getIntValue(dOrigFilter.getRef("OperatorId"))))
                    return false;

            if (dOrigFilter.hasField("CustomerId"))
                if (!ValueUtils.equalsObject(receipt.getCustomerId(), getKeyResolver().getIntValue(dOrigFilter.getRef("CustomerId"))))
                    return false;

            if (dOrigFilter.hasField("DocCounter"))
                if (!ValueUtils.equalsObject(receipt.getDocCounter(), dOrigFilter.getInteger("DocCounter")))
                    return false;

            if (dOrigFilter.hasField("DiscountRoundupMethod"))
                if (!ValueUtils.equalsObject(receipt.getDiscountRoundupMethod(), dOrigFilter.getInteger("DiscountRoundupMethod")))
                    return false;

            if (dOrigFilter.hasField("DocNumber"))
                if (!ValueUtils.equalsObject(receipt.getDocNumber(), dOrigFilter.getString("DocNumber")))
                    return false;

            if (dOrigFilter.hasField("CustomerCardCode"))
                if (!ValueUtils.equalsObject(receipt.getCustomerCardCode(), dOrigFilter.getString("CustomerCardCode")))
                    return false;

            if (dOrigFilter.hasField("PostalCode"))
                if (!ValueUtils.equalsObject(receipt.getPostalCode(), dOrigFilter.getString("PostalCode")))
                    return false;

            // Filter amounts are wrapped with AmountFactory and compared through equalsAmount, not
            // as raw BigDecimal values.
            if (dOrigFilter.hasField("TotalToPay"))
                if (!ValueUtils.equalsAmount(receipt.getTotalToPay(), AmountFactory.of(dOrigFilter.getDecimal("TotalToPay"))))
                    return false;

            if (dOrigFilter.hasField("TotalBrutto"))
                if (!ValueUtils.equalsAmount(receipt.getTotalBrutto(), AmountFactory.of(dOrigFilter.getDecimal("TotalBrutto"))))
                    return false;

            if (dOrigFilter.hasField("TotalNetto"))
                if (!ValueUtils.equalsAmount(receipt.getTotalNetto(), AmountFactory.of(dOrigFilter.getDecimal("TotalNetto"))))
                    return false;

            if (dOrigFilter.hasField("TotalBill"))
                if (!ValueUtils.equalsAmount(receipt.getTotalBill(), AmountFactory.of(dOrigFilter.getDecimal("TotalBill"))))
                    return false;

            if (dOrigFilter.hasField("TotalPrepaid"))
                if (!ValueUtils.equalsAmount(receipt.getTotalPrepaid(), AmountFactory.of(dOrigFilter.getDecimal("TotalPrepaid"))))
                    return false;

            if (dOrigFilter.hasField("ValueDiscount"))
                if (!ValueUtils.equalsAmount(receipt.getValueDiscount(), AmountFactory.of(dOrigFilter.getDecimal("ValueDiscount"))))
                    return false;

            if (dOrigFilter.hasField("DepositSold"))
                if (!ValueUtils.equalsAmount(receipt.getDepositSold(), AmountFactory.of(dOrigFilter.getDecimal("DepositSold"))))
                    return false;

            if (dOrigFilter.hasField("DepositReturned"))
                if (!ValueUtils.equalsAmount(receipt.getDepositReturned(), AmountFactory.of(dOrigFilter.getDecimal("DepositReturned"))))
                    return false;

            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
	}

    /** *
     * Zapisuje informacje dodatkowe paragonu (rabat, aktualny poziom cen,
     * czy klienta zmodyfikowano, kontener, stan zamówienia KOS, blokady edycji)
     *
     * @param dBill
     *            - dane paragonu
     * @param iReceptId
     *            - id paragonu
     * @param iPosId
     *            - id kasy
     * @param dbConnection
     *            - Połaczenie do pos'y;
     * @param isNew
     * @throws DbException
     */
    private static void writeLocationInfo(DataRecord dBill, int iReceptId, int iPosId, DbConnection3 dbConnection,
                                         boolean isNew) throws DbException {
        // One entry object is reused for six saves. Only value and field code change between them,
        // so all six share the same receipt and pos keys.
        Pos72ReceiptDescription entry = new Pos72ReceiptDescription();

        // The receipt id goes into the record id and the pos id into the item ordinal of the
        // entry.
        entry.setReceiptId(new Integer(iReceptId));
        entry.setPosId(new Integer(iPosId));

        // Missing or null fields fall back to defaults: "" for the discount type, 0 for value and
        // price level, false for the flags and -1 for the container.
        String locDiscountType = null;
        if (dBill.hasField("LocDiscountType") && dBill.getString("LocDiscountType") != null) {
            locDiscountType = dBill.getString("LocDiscountType");
        } else {
            locDiscountType = "";
        }

        BigDecimal locDiscountValue = null;
        if (dBill.hasField("LocDiscountValue") && dBill.getDecimal("LocDiscountValue") != null) {
            locDiscountValue = dBill.getBigDecimal("LocDiscountValue");
        } else {
            locDiscountValue = new BigDecimal(0);
        }

        Integer locCurrentPriceLevel = null;
        if (dBill.hasField("LocCurrentPriceLevel") && dBill.getInteger("LocCurrentPriceLevel") != null) {
            locCurrentPriceLevel = dBill.getInteger("LocCurrentPriceLevel");
        } else {
            locCurrentPriceLevel = new Integer(0);
        }

        boolean locIsCustomerModified = false;
        if (dBill.hasField("LocIsCustomerModified") && dBill.getBoolean("LocIsCustomerModified") != null) {
            locIsCustomerModified = dBill.getBoolean("LocIsCustomerModified");
        }

        Integer containerId = null;
        if (dBill.hasField("ContainerId") && dBill.getInteger("ContainerId") != null) {
            containerId = dBill.getInteger("ContainerId");
        } else {
            containerId = new Integer(-1);
        }

        String kosOrderStatus = null;
        if (dBill.hasField("KOS_OrderStatus") && dBill.getString("KOS_OrderStatus") != null) {
            kosOrderStatus = dBill.getString("KOS_OrderStatus");
        } else {
            // The KOS defaults are the four-letter text "NULL", not a database null.
            kosOrderStatus = "NULL";
        }

        String kosOperatorLogin = null;
        if (dBill.hasField("KOS_OperatorLogin") && dBill.getString("KOS_OperatorLogin") != null) {
            kosOperatorLogin = dBill.getString("KOS_OperatorLogin");
        } else {
            kosOperatorLogin = "NULL";
        }

        String kosDoneMessage = null;
        if (dBill.hasField("KOS_DoneMessage") && dBill.getString("KOS_DoneMessage") != null) {
            kosDoneMessage = dBill.getString("KOS_DoneMessage");
        } else {
            kosDoneMessage = "NULL";
        }

        // The lock flags are stored as the text "true" or "false".
        String lockedForEdition = Boolean.toString(false);
        if (dBill.hasField("LockedForEdition") && dBill.getBoolean("LockedForEdition") != null) {
            lockedForEdition = Boolean.toString(dBill.getBoolean("LockedForEdition"));
        }

        String lockedForEditionGastro = Boolean.toString(false);
        if (dBill.hasField("LockedForEditionGastro") && dBill.getBoolean("LockedForEditionGastro") != null) {
            lockedForEditionGastro = Boolean.toString(dBill.getBoolean("LockedForEditionGastro"));
        }

        // Field code 20 holds five values joined by ';' with no trailing separator. When none of
        // the fields are set this gives ";0;0;false;-1". Type "P", value 10.5, level 2, a modified
        // customer and container 7 give "P;10.5;2;true;7".
        StringBuffer buff = new StringBuffer("");
        buff.append(locDiscountType + ";");
        buff.append(locDiscountValue.toString() + ";");
        buff.append(locCurrentPriceLevel.toString() + ";");
        buff.append(Boolean.toString(locIsCustomerModified) + ";");
        buff.append(containerId.toString());
        entry.setValue(buff.toString());
        entry.setType(new Integer(20));
        entry.save(dbConnection, "", false, new String[] { "" });

        entry.setValue(kosOrderStatus);
        entry.setType(new Integer(42));
        entry.save(dbConnection, "", false, new String[] { "" });

        entry.setValue(kosOperatorLogin);
        entry.setType(new Integer(43));
        entry.save(dbConnection, "", false, new String[] { "" });

        entry.setValue(kosDoneMessage);
        entry.setType(new Integer(44));
        entry.save(dbConnection, "", false, new String[] { "" });

        entry.setValue(lockedForEdition);
        entry.setType(new Integer(56));
        entry.save(dbConnection, "", false, new String[] { "" });

        entry.setValue(lockedForEditionGastro);
        entry.setType(new Integer(57));
        entry.save(dbConnection, "", false, new String[] { "" });
    }

    /**
     * Zapisuje pozycje paragonu/faktury/itp. wraz z ich informacjami
     * dodatkowymi (UUID, powiązania z pozycją nadrzędną, komentarze, dane dla
     * kuchni, partia).
     *
     * @param dbConnection
     * @param lParents
     *            powiązania pozycji (ParentUUID - ChildUUID), może być null
     * @param lReceiptItemDataRecord
     *            pozycje do zapisania
     * @param iReceptId
     * @param iPosId
     * @param remainingItemsToBeDeleted
     *            usuwane są z niej id zapisanych pozycji
     * @return mapa UUID pozycji na id zapisanej pozycji
     * @throws DbException
     *             wyjatek w przypadku niepowodzenia.
     */
    private static HashMap<String, Integer> saveReceiptItems(DbConnection3 dbConnection, RecordList lParents,
                                                            RecordList lReceiptItemDataRecord, int iReceptId, int iPosId,
                                                            HashMap<String, Integer> remainingItemsToBeDeleted) throws DbException {
        ReceiptItem item = null;
        Integer id;
        HashMap<String, Integer> savedReceiptItems = new HashMap<String, Integer>();
        // Parent links resolve only to items saved earlier in this list, so a parent must come
        // before its children in lReceiptItemDataRecord. Only items whose UUID is written in this
        // call are added to this map, so a parent that already had a stored UUID is never found
        // here.
        HashMap<String, Integer> mapParentUUIDwskazujeNaRodzica = new HashMap<String, Integer>(lReceiptItemDataRecord.size());
        for (int x = 0; x < lReceiptItemDataRecord.size(); x++) {
            item = new ReceiptItem();
            item.setReceiptId(new Integer(iReceptId));
            item.setPosId(new Integer(iPosId));
            
            Integer idOfItem = null;

            // FrozenReceiptItemId wins when it is present and not -1. Otherwise ReceiptItemId is
            // used. With neither, no id is set before save.
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("FrozenReceiptItemId")
                    && ((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("FrozenReceiptItemId").intValue() != -1) {
                idOfItem = ((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("FrozenReceiptItemId");
            } else if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("ReceiptItemId")) {
                idOfItem = ((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("ReceiptItemId");
            }

            if (idOfItem != null) {
                item.setReceiptItemId(idOfItem);
            }
            

            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("DiscountValue"))
            	item.setDiscountValue(AmountFactory.of(((DataRecord) lReceiptItemDataRecord.get(x)).getDecimal("DiscountValue")));
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("DiscountType"))
                item.setDiscountType(Integer.valueOf(((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("DiscountType").intValue()));
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("TotalDiscount"))
            	item.setTotalDiscount(AmountFactory.of(((DataRecord) lReceiptItemDataRecord.get(x)).getDecimal("TotalDiscount")));
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("TotalBrutto"))
            	item.setTotalBrutto(AmountFactory.of(((DataRecord) lReceiptItemDataRecord.get(x)).getDecimal("TotalBrutto")));
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("TotalNetto"))
            	item.setTotalNetto(AmountFactory.of(((DataRecord) lReceiptItemDataRecord.get(x)).getDecimal("TotalNetto")));
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("ProductId")) {
                ProductRef2 product = ((DataRecord) lReceiptItemDataRecord.get(x)).getRef("ProductId");
                item.setProductId(Integer.valueOf(getKeyResolver().getIntValue(product)));
            }
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("ProductType"))
                item.setProductType(((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("ProductType"));
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("Barcode"))
                item.setBarcode(((DataRecord) lReceiptItemDataRecord.get(x)).getString("Barcode"));

            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("VatRateValue"))
            	item.setVatRate(AmountFactory.of(((DataRecord) lReceiptItemDataRecord.get(x)).getDecimal("VatRateValue")));

            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("Quantity"))
                item.setQuantity(AmountFactory.of(((DataRecord) lReceiptItemDataRecord.get(x)).getDecimal("Quantity")));

            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("BasePrice"))
                item.setBasePrice(AmountFactory.of(((DataRecord) lReceiptItemDataRecord.get(x)).getDecimal("BasePrice")));

            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("Price"))
                item.setPrice(AmountFactory.of(((DataRecord) lReceiptItemDataRecord.get(x)).getDecimal("Price")));

            // SellPrice is copied only when its value is non-null, unlike the other amount fields.
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("SellPrice") && ((DataRecord) lReceiptItemDataRecord.get(x)).getValue("SellPrice") != null)
                item.setSellPrice(AmountFactory.of(((DataRecord) lReceiptItemDataRecord.get(x)).getDecimal("SellPrice")));
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("Storno"))
                item.setStorno(((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("Storno"));

            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("PriceMin"))
            	item.setPriceMin(AmountFactory.of(((DataRecord) lReceiptItemDataRecord.get(x)).getDecimal("PriceMin")));
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("isReturn"))
                item.setIsReturn(((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("isReturn"));

            // These names are handed to save together with the item, which is saved under the
            // current session login.
            String[] fieldsToRemove = {"ItemType", "RemainingQuantity","DiscountedPrice","CalcType", "ExpireDate", "ExternalId"};
            id = item.save(dbConnection, dbConnection.getUid(), false, fieldsToRemove);
            // Keys of remainingItemsToBeDeleted are item ids as decimal text, so removal must use
            // the same form. Whatever is left after the loop was not saved in this call.
            remainingItemsToBeDeleted.remove(Integer.toString(id.intValue()));
            
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("ParentUUID")) {
                String tmpPU=((DataRecord) lReceiptItemDataRecord.get(x)).getString("ParentUUID");
                // PARENT_UUID, UUID and ITEM_DETAILS are read first and written only when nothing
                // is stored yet, so the first saved value stays on later saves. The kitchen and
                // comment entries below are instead deleted and rewritten on every save.
                String parentUUID = ItemInfoWriter.readInfo(dbConnection, iPosId, iReceptId, id.intValue(), DescriptionType.PARENT_UUID, false);
                if (parentUUID == null || parentUUID.isEmpty()) {
                    ItemInfoWriter.writeInfo(tmpPU,
                            DescriptionType.PARENT_UUID, iPosId, iReceptId, id, dbConnection, false);
                }
            }

            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("UUID")) {
                String tmpU=((DataRecord) lReceiptItemDataRecord.get(x)).getString("UUID");
                // Every item with a UUID goes into the returned map, even when its UUID info was
                // already stored.
                savedReceiptItems.put(tmpU, id);
                String UUID = ItemInfoWriter.readInfo(dbConnection, iPosId, iReceptId,  id.intValue(), DescriptionType.UUID, false);
                if (UUID == null || UUID.isEmpty()) {
                    ItemInfoWriter.writeInfo(tmpU,
                            DescriptionType.UUID, iPosId, iReceptId, id, dbConnection, false);
                    if (lParents != null) {
                        mapParentUUIDwskazujeNaRodzica.put(tmpU,id);
                        DataRecord pomocniczy;
                        for ( int m = 0; m < lParents.size(); m++ ) {
                            pomocniczy = (DataRecord) lParents.get(m);
                            String us = pomocniczy.getString("ChildUUID");
                            if ( tmpU.equals(us) ) {
                                us = pomocniczy.getString("ParentUUID");
                                // The child stores its parent's saved item id as text under
                                // PARENT_ITEM_ID. No match means no entry is written.
                                if ( mapParentUUIDwskazujeNaRodzica.containsKey(us) ) {
                                    ItemInfoWriter.writeInfo(String.valueOf(mapParentUUIDwskazujeNaRodzica.get(us)),
                                            DescriptionType.PARENT_ITEM_ID, iPosId, iReceptId, id, dbConnection, false);

                                }
                            }
                        }
                    }
                }
            }



            // ITEM_DETAILS is a ';'-joined list with no placeholder for a missing field, so
            // positions shift when a field is absent. With VatRateTaxFree 0, a VatRateId mapped to
            // 3, LoyaltyPointsPrice 1.50 and ValueDiscountInPrice 0.20 the text is
            // "0;3;1.50;0.20". With only the VAT rate it is "3;".
            StringBuilder builder = new StringBuilder("");
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("VatRateTaxFree")) {
                builder.append(((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("VatRateTaxFree").toString());
                builder.append(";");
            }

            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("VatRateId")) {
                // The VAT rate contractor is stored by its pos72 id, not by the record id.
                int iVatRateId = keyResolver.getIntValue(((DataRecord) lReceiptItemDataRecord.get(x)).getRef("VatRateId"));
                builder.append(new Integer(iVatRateId).toString());
                builder.append(";");
            }

            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("LoyaltyPointsPrice")) {
                builder.append(((DataRecord) lReceiptItemDataRecord.get(x)).getBigDecimal("LoyaltyPointsPrice").toString());
                builder.append(";");
            }
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("ValueDiscountInPrice")) {
                builder.append(((DataRecord) lReceiptItemDataRecord.get(x)).getBigDecimal("ValueDiscountInPrice").toString());
            }
            
            String E = ItemInfoWriter.readInfo(dbConnection, iPosId, iReceptId,  id.intValue(), DescriptionType.ITEM_DETAILS, false);
            if (E == null || E.isEmpty()) {
                ItemInfoWriter.writeInfo(builder.toString(),
                        DescriptionType.ITEM_DETAILS, iPosId, iReceptId, id, dbConnection, false);
            }

            // Comments are joined with ';' and no trailing separator, e.g. ["a","b"] gives "a;b",
            // and the result is passed through Paths.truncate with 40. The entry is deleted and
            // rewritten even when GastroComments is absent, so such an item gets an empty value.
            StringBuilder blededne = new StringBuilder("");
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("GastroComments")) {
                RecordList list = ((DataRecord) lReceiptItemDataRecord.get(x)).getList("GastroComments");
                String[] strNowaLista = new String[list.size()];
                for ( int i = 0; i < strNowaLista.length; i++ ) {
                    blededne.append((String) list.get(i));
                    if ( (i < strNowaLista.length - 1) ){
                        blededne.append(";");
                    }

                }

            }
            ItemInfoWriter.deleteInfo(DescriptionType.GASTRO_COMMENTS, iPosId, iReceptId,  id.intValue(),dbConnection, false);
            ItemInfoWriter.writeInfo(Paths.truncate(blededne.toString(),40),
                    DescriptionType.GASTRO_COMMENTS, iPosId, iReceptId, id, dbConnection, false);

            /**
             * modyfikowane dla kuchni
             */
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("ModifiedForKitchen")) {
                // The flag is unboxed here, and the stored value is its text "true" or "false".
                boolean modifiedForKitchen = ((DataRecord) lReceiptItemDataRecord.get(x)).getBoolean("ModifiedForKitchen");
                ItemInfoWriter.deleteInfo(DescriptionType.MODIFIED_FOR_KITCHEN, iPosId, iReceptId,  id.intValue(),dbConnection, false);
                ItemInfoWriter.writeInfo(String.valueOf(modifiedForKitchen),
                        DescriptionType.MODIFIED_FOR_KITCHEN, iPosId, iReceptId, id, dbConnection, false);
            }

            // Code 29 is written as "1" only when the flag is true. A false or missing flag leaves
            // any value stored earlier.
            if ( ((DataRecord) lReceiptItemDataRecord.get(x)).hasField("itemBlockSendToKitchen") && ((DataRecord) lReceiptItemDataRecord.get(x)).getBoolean("itemBlockSendToKitchen") ) {
                ItemInfoWriter.deleteInfo(29, iPosId, iReceptId,  id.intValue(),dbConnection, false);
                ItemInfoWriter.writeInfo("1",29, iPosId, iReceptId, id, dbConnection, false);
            }

            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("SentToKitchen")) {
                boolean sentToKitchen = ((DataRecord) lReceiptItemDataRecord.get(x)).getBoolean("SentToKitchen");
                ItemInfoWriter.deleteInfo(DescriptionType.SENT_TO_KITCHEN, iPosId, iReceptId,  id.intValue(),dbConnection, false);
                ItemInfoWriter.writeInfo(String.valueOf(sentToKitchen),
                        DescriptionType.SENT_TO_KITCHEN, iPosId, iReceptId, id, dbConnection, false);
            }

            // String.valueOf of a null String gives "null", so a null StornoTypeForKitchen is
            // stored as that text. The same holds for a null ItemOrderForKitchen below.
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("StornoTypeForKitchen")) {
                String stornoTypeForKitchen = ((DataRecord) lReceiptItemDataRecord.get(x)).getString("StornoTypeForKitchen");
                ItemInfoWriter.deleteInfo(DescriptionType.STORNO_TYPE_FOR_KITCHEN, iPosId, iReceptId,  id.intValue(),dbConnection, false);
                ItemInfoWriter.writeInfo(String.valueOf(stornoTypeForKitchen),
                        DescriptionType.STORNO_TYPE_FOR_KITCHEN, iPosId, iReceptId, id, dbConnection, false);
            }

            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("LotId")) {
                ProductRef2 lotId = ((DataRecord) lReceiptItemDataRecord.get(x)).getRef("LotId");
                // An empty LotId is skipped and any lot stored earlier is kept.
                if (!lotId.isEmpty()) {  
                    int nLotId = keyResolver.getIntValue(lotId);
                    ItemInfoWriter.deleteInfo(DescriptionType.LOT_ID, iPosId, iReceptId,  id.intValue(),dbConnection, false);
                    ItemInfoWriter.writeInfo(Integer.toString(nLotId),DescriptionType.LOT_ID, iPosId, iReceptId, id, dbConnection, false);
                }
            }
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("ItemOrderForKitchen")) {
                Integer itemOrderForKitchen = ((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("ItemOrderForKitchen");
                ItemInfoWriter.deleteInfo(17, iPosId, iReceptId,  id.intValue(),dbConnection, false);
                ItemInfoWriter.writeInfo(String.valueOf(itemOrderForKitchen),
                        17, iPosId, iReceptId, id, dbConnection, false);
            }
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("CommentsToItem")) {
                String commentsToItem = ((DataRecord) lReceiptItemDataRecord.get(x)).getString("CommentsToItem");
                ItemInfoWriter.deleteInfo(18, iPosId, iReceptId,  id.intValue(),dbConnection, false);
                ItemInfoWriter.writeInfo(commentsToItem,
                        18, iPosId, iReceptId, id, dbConnection, false);
            }
            
            // The component UUID is written only when it is non-null. Otherwise a value stored
            // earlier stays.
            if (((DataRecord) lReceiptItemDataRecord.get(x)).hasField("SkladnikZestawuProduktUUID") &&  ((DataRecord) lReceiptItemDataRecord.get(x)).getString("SkladnikZestawuProduktUUID") != null ) {
                String UUIDComponent = ((DataRecord) lReceiptItemDataRecord.get(x)).getString("SkladnikZestawuProduktUUID");
                ItemInfoWriter.deleteInfo(21, iPosId, iReceptId,  id.intValue(),dbConnection, false);
                ItemInfoWriter.writeInfo(UUIDComponent,
                        21, iPosId, iReceptId, id, dbConnection, false);
            }
        }
        
        return savedReceiptItems;
    }

    /**
     * A single description object is reused for every row. ReceiptId and PosId are set once, and
     * each save writes whatever type and value are set at that moment.
     */
    private static void saveFrozenReceiptDetails(DataRecord dataRecord, int originalPosId, int receiptId, int posId, DbConnection3 dbSession, boolean releaseSession) throws Exception {
        Pos72ReceiptDescription pos72ReceiptDescription = new Pos72ReceiptDescription();
        pos72ReceiptDescription.setReceiptId(new Integer(receiptId));
        pos72ReceiptDescription.setPosId(new Integer(posId));
        if (dataRecord.hasField("TransactionUUID") && dataRecord.getString("TransactionUUID") != null) {
            pos72ReceiptDescription.setType(46);
            pos72ReceiptDescription.setValue(dataRecord.getString("TransactionUUID"));
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        }
        pos72ReceiptDescription.setType(53);
        pos72ReceiptDescription.setValue(Integer.toString(originalPosId));
        // Always written: type 53 records the pos that froze the receipt. setFrozenReceiptOwner
        // overwrites it later.
        pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        if (dataRecord.hasField("TargetAirport") && dataRecord.getString("TargetAirport") != null) {
            String airlineCode = "";
            String customerStatus = "";
            String flightNumber = "";
            String targetAirport = "";
            String boardingCardNumber = "";
            if (dataRecord.hasField("AirlineCode") && dataRecord.getString("AirlineCode") != null) {
                airlineCode = dataRecord.getString("AirlineCode");
            }
            if (dataRecord.hasField("AirlineCustomerStatus") && dataRecord.getInteger("AirlineCustomerStatus") != null) {
                customerStatus = dataRecord.getInteger("AirlineCustomerStatus").toString();
            }
            if (dataRecord.hasField("FlightNumber") && dataRecord.getString("FlightNumber") != null) {
                flightNumber = dataRecord.getString("FlightNumber");
            }
            if (dataRecord.hasField("TargetAirport") && dataRecord.getString("TargetAirport") != null) {
                targetAirport = dataRecord.getString("TargetAirport");
            }
            if (dataRecord.hasField("BoardingCardNumber") && dataRecord.getString("BoardingCardNumber") != null) {
                boardingCardNumber = dataRecord.getString("BoardingCardNumber");
            }
            String airlineText = AirlineInfo.format(airlineCode, flightNumber, targetAirport, customerStatus, "", boardingCardNumber);
            pos72ReceiptDescription.setType(16);
            pos72ReceiptDescription.setValue(airlineText);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        }
        if (dataRecord.hasField("CarType") && dataRecord.getString("CarType") != null) {
            pos72ReceiptDescription.setValue(dataRecord.getString("CarType"));
            pos72ReceiptDescription.setType(7);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        }
        if (dataRecord.hasField("PetrolComment") && dataRecord.getString("PetrolComment") != null) {
            pos72ReceiptDescription.setValue(dataRecord.getString("PetrolComment"));
            pos72ReceiptDescription.setType(6);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        }
        if (dataRecord.hasField("Mileage") && dataRecord.getString("Mileage") != null) {
            pos72ReceiptDescription.setValue(dataRecord.getString("Mileage"));
            pos72ReceiptDescription.setType(5);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        }
        if (dataRecord.hasField("CarDriverName") && dataRecord.getString("CarDriverName") != null) {
            pos72ReceiptDescription.setValue(dataRecord.getString("CarDriverName"));
            pos72ReceiptDescription.setType(4);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        }
        if (dataRecord.hasField("CarLicensePlate") && dataRecord.getString("CarLicensePlate") != null) {
            pos72ReceiptDescription.setValue(dataRecord.getString("CarLicensePlate"));
            pos72ReceiptDescription.setType(3);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        }
        if (dataRecord.hasField("KitchenOrderNumber") && dataRecord.getString("KitchenOrderNumber") != null) {
            // The value must hold at least three ';'-separated parts, saved as types 39, 40 and
            // 41. Fewer parts throw an index exception.
            String[] orderParts = Paths.split(dataRecord.getString("KitchenOrderNumber"), "[;]");
            pos72ReceiptDescription.setValue(orderParts[0]);
            pos72ReceiptDescription.setType(39);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
            pos72ReceiptDescription.setValue(orderParts[1]);
            pos72ReceiptDescription.setType(40);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
            pos72ReceiptDescription.setValue(orderParts[2]);
            pos72ReceiptDescription.setType(41);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        }
        if (dataRecord.hasField("GastroTableNumber") && dataRecord.getInteger("GastroTableNumber") != null) {
            pos72ReceiptDescription.setValue(dataRecord.getInteger("GastroTableNumber").toString());
            pos72ReceiptDescription.setType(19);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        }
        if (dataRecord.hasField("Description") && dataRecord.getString("Description") != null) {
            pos72ReceiptDescription.setValue(dataRecord.getString("Description"));
            pos72ReceiptDescription.setType(10);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        }
        if (dataRecord.hasField("KitchenComment") && dataRecord.getString("KitchenComment") != null) {
            pos72ReceiptDescription.setValue(dataRecord.getString("KitchenComment"));
            pos72ReceiptDescription.setType(18);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        }
        // Type 35 is always written. It defaults to "PcPos" when the field is absent or null.
        String applicationType = null;
        if (dataRecord.hasField("ApplicationType")) {
            applicationType = dataRecord.getString("ApplicationType");
        }
        if (applicationType == null) {
            applicationType = "PcPos";
        }
        pos72ReceiptDescription.setValue(applicationType);
        pos72ReceiptDescription.setType(35);
        pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        if (dataRecord.hasField("AnswersOnFinish") && dataRecord.getString("AnswersOnFinish") != null) {
            pos72ReceiptDescription.setValue(dataRecord.getString("AnswersOnFinish"));
            pos72ReceiptDescription.setType(17);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        }
        // Saved whenever the field exists, even if its value is null.
        if (dataRecord.hasField("LoyaltyTransactionId")) {
            pos72ReceiptDescription.setValue(dataRecord.getString("LoyaltyTransactionId"));
            pos72ReceiptDescription.setType(112);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        }
        if (dataRecord.hasField("DeliveryDriverId")) {
            pos72ReceiptDescription.setValue(String.valueOf(keyResolver.getIntValue(dataRecord.getRef("DeliveryDriverId"))));
            pos72ReceiptDescription.setType(114);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        }
        StringBuilder stringBuilder = new StringBuilder("");
        if (dataRecord.hasField("ItemGroups")) {
            RecordList recordList = dataRecord.getList("ItemGroups");
            for (int i = 0; i < recordList.size(); ++i) {
                Object entry = null;
                // An empty group throws when the builder is still empty (charAt(-1)) and is
                // skipped by the catch. An empty group after others leaves a trailing '+' in place
                // and appends nothing. Example: [[1,2],[3]] gives "1,2+3".
                try {
                    RecordList groupList = (RecordList) recordList.get(i);
                    for (int i2 = 0; i2 < groupList.size(); ++i2) {
                        stringBuilder.append(((Integer) groupList.get(i2)).toString() + ",");
                    }
                    if (stringBuilder.charAt(stringBuilder.length() - 1) == ',') {
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    }
                    if (groupList.size() <= 0) continue;
                    stringBuilder.append("+");
                    continue;
                } catch (IndexOutOfBoundsException ex) {
                    continue;
                }
            }
            if (stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 1) == '+') {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
        }
        // The map part always starts with "|", even when ItemGroups is absent or the map is empty.
        // Example: groups [[1,2]] and map {1:5, 2:6} give "1,2|1,5+2,6", and an empty map alone
        // gives "|", which still passes the trim check and is saved as type 21.
        if (dataRecord.hasField("ItemGroupMap")) {
            stringBuilder.append("|");
            RecordList recordList = dataRecord.getList("ItemGroupMap");
            for (int i = 0; i < recordList.size(); ++i) {
                stringBuilder.append(((DataRecord) recordList.get(i)).getInteger("Key") + "," + ((DataRecord) recordList.get(i)).getInteger("Value") + "+");
            }
            if (stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 1) == '+') {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
        }
        String itemGroupsText = stringBuilder.toString();
        if (itemGroupsText != null && itemGroupsText.trim().length() > 0) {
            pos72ReceiptDescription.setValue(stringBuilder.toString());
            pos72ReceiptDescription.setType(21);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        }
        // Type 22 is always written as five ';'-separated fields. Absent fields become the text
        // "null", except DocId and DateTime, which become "0". Example: nothing present gives
        // "null;null;null;0;0".
        String extOperatorText = "null";
        if (dataRecord.hasField("ExtOperatorId") && dataRecord.getRef("ExtOperatorId") != null && !dataRecord.getRef("ExtOperatorId").isNull()) {
            ProductRef2 contractor = dataRecord.getRef("ExtOperatorId");
            extOperatorText = String.valueOf(keyResolver.getIntValue(contractor));
        }
        String cardValidDateText = "null";
        if (dataRecord.hasField("CustomerCardValidDate") && dataRecord.getDate("CustomerCardValidDate") != null) {
            cardValidDateText = Long.toString(dataRecord.getDate("CustomerCardValidDate").getTime());
        }
        String systemNumberText = "null";
        if (dataRecord.hasField("SystemNumber") && dataRecord.getString("SystemNumber") != null) {
            systemNumberText = dataRecord.getString("SystemNumber");
        }
        String docIdText = "0";
        if (dataRecord.hasField("DocId") && dataRecord.getRef("DocId") != null && !dataRecord.getRef("DocId").isNull()) {
            ProductRef2 contractor = dataRecord.getRef("DocId");
            // Only the receipt part of DocId is kept, not its pos.
            int docId = DbLibDocument.keyResolver.getIntArrayValue(contractor)[1];
            docIdText = new Integer(docId).toString();
        }
        String dateTimeText = "0";
        if (dataRecord.hasField("DateTime") && dataRecord.getDate("DateTime") != null) {
            dateTimeText = new Long(dataRecord.getDate("DateTime").getTime()).toString();
        }
        // ExtOperatorId;CustomerCardValidDate;SystemNumber;DocId;DateTime
        StringBuilder stringBuilder2 = new StringBuilder("");
        stringBuilder2.append(extOperatorText + ";");
        stringBuilder2.append(cardValidDateText + ";");
        stringBuilder2.append(systemNumberText + ";");
        stringBuilder2.append(docIdText + ";");
        stringBuilder2.append(dateTimeText);
        pos72ReceiptDescription.setValue(stringBuilder2.toString());
        pos72ReceiptDescription.setType(22);
        pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        if (dataRecord.hasField("CustomerNip") && dataRecord.getValue("CustomerNip") != null) {
            pos72ReceiptDescription.setValue(dataRecord.getString("CustomerNip"));
            pos72ReceiptDescription.setType(34);
            pos72ReceiptDescription.save(dbSession, "", false, new String[]{""});
        }
        Pos72ReceiptCoupon pos72ReceiptCoupon = new Pos72ReceiptCoupon(dataRecord);
        pos72ReceiptCoupon.setReceiptId(new Integer(receiptId));
        pos72ReceiptCoupon.setPosId(new Integer(posId));
        // Each code becomes its own coupon row of type 0, saved through the same coupon object.
        if (dataRecord.hasField("AdditionalLoyaltyCoupon")) {
            RecordList recordList = dataRecord.getList("AdditionalLoyaltyCoupon");
            String couponText = "";
            for (int i = 0; i < recordList.size(); ++i) {
                pos72ReceiptCoupon.setCode((String) recordList.get(i));
                pos72ReceiptCoupon.setType(0);
                pos72ReceiptCoupon.save(dbSession, "", false, new String[]{""});
            }
        }
        if (dataRecord.hasField("BillInfo")) {
            RecordList recordList = dataRecord.getList("BillInfo");
            for (int i = 0; i < recordList.size(); ++i) {
                // A fresh entity per bill entry, so values from one entry never carry into the
                // next.
                Pos72ReceiptBillEntity pos72ReceiptBillEntity = new Pos72ReceiptBillEntity();
                pos72ReceiptBillEntity.setReceiptId(new Integer(receiptId));
                pos72ReceiptBillEntity.setPosId(new Integer(posId));
                pos72ReceiptBillEntity.setValue(((DataRecord) recordList.get(i)).getAmount("Value"));
                pos72ReceiptBillEntity.setInterest(((DataRecord) recordList.get(i)).getAmount("Interest"));
                pos72ReceiptBillEntity.setFee(((DataRecord) recordList.get(i)).getAmount("Fee"));
                pos72ReceiptBillEntity.setReason(((DataRecord) recordList.get(i)).getString("Reason"));
                pos72ReceiptBillEntity.setIssuer(((DataRecord) recordList.get(i)).getString("Issuer"));
                pos72ReceiptBillEntity.setBarcode(((DataRecord) recordList.get(i)).getString("Barcode"));
                pos72ReceiptBillEntity.save(dbSession, "", false, new String[]{""});
            }
        }
        RecordList docItems = null;
        RecordList deletedDocItems = null;
        RecordList itemGroupMapUuids = null;
        if (dataRecord.hasField("DocItems")) {
            docItems = dataRecord.getList("DocItems");
        }
        if (dataRecord.hasField("DeletedDocItems")) {
            deletedDocItems = dataRecord.getList("DeletedDocItems");
        }
        // This check runs only after the descriptions, coupons and bills above are written. Those
        // rows disappear only when the caller rolls back. freezeReceipt does that on
        // ConfigException only when useTransaction is set.
        if (docItems == null && deletedDocItems == null) {
            throw new RecordException("Nie mo\u017cna zamra\u017ca\u0107 pustego rachunku");
        }
        if (dataRecord.hasField("ItemGroupMapUUID")) {
            itemGroupMapUuids = dataRecord.getList("ItemGroupMapUUID");
        }
        // Holds every item currently stored for the receipt, keyed by the id as text. The same map
        // goes through both item saves and then to deleteRemaining. deleteRemaining must stay
        // after both saves and after the loyalty rules.
        HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        RecordCursor dbResultSet = ReceiptItem.selectByReceipt(dbSession, posId, receiptId, false);
        while (dbResultSet.next()) {
            int receiptItemId = RecordUtils.toInt(dbResultSet.getRecord().getValue("ReceiptItemId"));
            hashMap.put(Integer.toString(receiptItemId), new Integer(receiptItemId));
        }
        dbResultSet.close();
        HashMap hashMap2 = new HashMap();
        if (docItems != null) {
            // Only the DocItems save feeds the loyalty rules. When DocItems is absent, the rules
            // get an empty map.
            hashMap2 = DbLibDocument.saveReceiptItems(dbSession, itemGroupMapUuids, docItems, receiptId, posId, hashMap);
        }
        if (deletedDocItems != null) {
            DbLibDocument.saveReceiptItems(dbSession, itemGroupMapUuids, deletedDocItems, receiptId, posId, hashMap);
        }
        String loyaltyRulesKey = "LoyaltyWebRules";
        if (dataRecord.hasField(loyaltyRulesKey)) {
            LoyaltyRules.save(dbSession, posId, receiptId, dataRecord.getList(loyaltyRulesKey), keyResolver, hashMap2);
        }
        ReceiptItem.deleteRemaining(dbSession, posId, receiptId, hashMap, false);
        if (dataRecord.hasField("ParentFrozenDocId") && dataRecord.getValue("ParentFrozenDocId") != null && !dataRecord.getRef("ParentFrozenDocId").isNull()) {
            int[] parentParts = DbLibDocument.getKeyResolver().getIntArrayValue(dataRecord.getRef("ParentFrozenDocId"));
            DataMap dataMap = new DataMap();
            dataMap.put("PosId", posId);
            dataMap.put("ReceiptId", receiptId);
            dataMap.put("Type", 14);
            dataMap.put("PosId2", parentParts[0]);
            dataMap.put("ReceiptId2", parentParts[1]);
            DocumentLink documentLink = new DocumentLink();
            documentLink.setPosId(posId);
            documentLink.setReceiptId(receiptId);
            documentLink.setType(14);
            // Existence is checked by PosId, ReceiptId and type 14 only, without the parent. A
            // receipt keeps at most one such link, and an existing link to a different parent is
            // left unchanged.
            if (!documentLink.exists(dbSession, false)) {
                new DocumentLink(dataMap).save(false, dbSession, false);
            }
        }
    }

    /**
     * Two sessions may be released here: the finally block releases the session whenever
     * releaseSession is set, on success as well as failure. ConfigException and DbException roll
     * back first when useTransaction is set and are rethrown as DbException.
     */
    public static DataRecord freezeReceipt(String sourceName, ProductRef2 pos, DataRecord data, DbConnection3 dbSession, boolean useTransaction, boolean releaseSession) throws Exception {
        DataMap resultMap = null;
        try {
            // Nonzero means a new receipt needs a document number. It drops to 0 only when the
            // incoming record carries a non-empty FrozenDocId.
            int newReceipt = 1;
            int existingReceiptId = 0;
            if (useTransaction) {
                beginTransaction(dbSession);
            }
            int posId = keyResolver.getIntValue(pos);
            int originalPosId = posId;
            if (data.hasField("Editor") && data.hasField("Receipt")) {
                DataRecord receiptRecord = data.getRecord("Receipt");
                DataRecord editorRecord = data.getRecord("Editor");
                ProductRef2 frozenDocId = receiptRecord.getRef("FrozenDocId");
                if (!frozenDocId.isEmpty()) {
                    int[] frozenParts = keyResolver.getIntArrayValue(frozenDocId);
                    // A refrozen receipt is stored under the pos that originally froze it.
                    // originalPosId still holds the caller's pos and is written as type 53 in
                    // saveFrozenReceiptDetails.
                    posId = frozenParts[0];
                    existingReceiptId = frozenParts[1];
                    newReceipt = 0;
                } else if (receiptRecord.hasField("SystemNumber")) {
                    // With no FrozenDocId, SystemNumber must parse as an int. It becomes the
                    // receipt id passed to saveReceiptHeader.
                    existingReceiptId = Integer.parseInt(receiptRecord.getString("SystemNumber"));
                }
                DataRecord docNumberRecord = null;
                int receiptId = ReceiptDbLib.insertReceiptHeader(sourceName, receiptRecord, posId, existingReceiptId, dbSession, releaseSession);
                if (newReceipt != 0) {
                    int counter = 0;
                    boolean formulaToReceipt;
                    try {
                        // Any failure reading the flag, including an absent field, counts as
                        // false.
                        formulaToReceipt = data.getBoolean("isFormulaToReceipt");
                    } catch (Exception e) {
                        formulaToReceipt = false;
                    }
                    docNumberRecord = generateDocNumber(dbSession, keyResolver.createIntArrayIdentifier(new int[]{posId, receiptId}), DocumentFormulaType.NON_CANCEL_RECEIPT, 0, DateUtils.now(), formulaToReceipt);
                }
                saveFrozenReceiptDetails(receiptRecord, originalPosId, receiptId, posId, dbSession, releaseSession);
                writeLocationInfo(editorRecord, receiptId, posId, dbSession, releaseSession);
                resultMap = new DataMap();
                resultMap.put("PosId", Integer.valueOf(posId));
                resultMap.put("ReceiptId", Integer.valueOf(receiptId));
                // Existing receipts keep their number: the result echoes DocNumber and DocCounter
                // from the incoming record instead of generating new ones.
                if (docNumberRecord != null) {
                    resultMap.put("DocNumber", docNumberRecord.getString("DocNumber"));
                    resultMap.put("DocCounter", docNumberRecord.getInteger("DocCounter"));
                } else {
                    resultMap.put("DocNumber", receiptRecord.getString("DocNumber"));
                    resultMap.put("DocCounter", receiptRecord.getInteger("DocCounter"));
                }
            }
            if (useTransaction) {
                commitTransaction(dbSession);
            }
            // The result is null when Editor or Receipt is missing. The transaction is still
            // committed in that case.
            return resultMap;
        } catch (RecordException configException) {
            if (useTransaction) {
                rollbackTransaction(dbSession);
            }
            throw new DbException(configException.getMessage(), configException);
        } catch (DbException dbException) {
            if (useTransaction) {
                rollbackTransaction(dbSession);
            }
            throw new DbException(dbException.getMessage(), dbException);
        } finally {
            if (releaseSession) {
                dbSession.release();
            }
        }
    }

    /**
     * Returns null when the receipt is not found. The deactivate flag is passed to the load and
     * also reported as IsActive 0 in the returned map.
     */
    public static DataRecord loadFrozenReceipt(DbConnection3 dbSession, boolean releaseSession, int posId, int receiptId, boolean deactivate) throws DbException {
        try {
            DataMap result = null;
            Pos72Receipt receipt = new Pos72Receipt();
            PosRecord posRecord = PosRecord.load(dbSession, posId, false);
            receipt.load(dbSession, false, posId, receiptId, deactivate);
            if (receipt.isFound()) {
                DataMap wrapper = new DataMap();
                DataMap receiptMap = (DataMap) buildReceipt(dbSession, posId, receiptId, false);
                receiptMap.put("PosNumber", posRecord.getNumber());
                // Customer id 0 means no customer and maps to the codec's empty id.
                if (receipt.getCustomerId() == null || receipt.getCustomerId().intValue() == 0) {
                    receiptMap.put("CustomerId", keyResolver.createNullIdentifier());
                } else {
                    receiptMap.put("CustomerId", keyResolver.createIntIdentifier(receipt.getCustomerId().intValue()));
                }
                receiptMap.put("PostalCode", receipt.getPostalCode());
                receiptMap.put("ValueDiscount", receipt.getValueDiscount().toBigDecimal());
                receiptMap.put("TotalBrutto", receipt.getTotalBrutto().toBigDecimal());
                receiptMap.put("TotalNetto", receipt.getTotalNetto().toBigDecimal());
                receiptMap.put("DepositSold", receipt.getDepositSold().toBigDecimal());
                receiptMap.put("DepositReturned", receipt.getDepositReturned().toBigDecimal());
                receiptMap.put("TotalToPay", receipt.getTotalToPay().toBigDecimal());
                receiptMap.put("TotalBill", receipt.getTotalBill().toBigDecimal());
                receiptMap.put("TotalPrepaid", receipt.getTotalPrepaid().toBigDecimal());
                receiptMap.put("DiscountRoundupMethod", receipt.getDiscountRoundupMethod());
                receiptMap.put("CustomerCardCode", receipt.getCustomerCardCode());
                receiptMap.put("OperatorId", keyResolver.createIntIdentifier(receipt.getOperatorId().intValue()));
                receiptMap.put("DocNumber", receipt.getDocNumber());
                receiptMap.put("DocCounter", receipt.getDocCounter());
                receiptMap.put("ReceiptId", receipt.getReceiptId());
                if (deactivate) {
                    receiptMap.put("IsActive", Integer.valueOf(0));
                }
                DataMap editorMap = new DataMap();
                Pos72ReceiptDescription description = new Pos72ReceiptDescription();
                description.setReceiptId(Integer.valueOf(receiptId));
                description.setPosId(Integer.valueOf(posId));
                description.setType(new Integer(20));
                description.select(dbSession, false);
                // discount type;discount value;price level;customer modified;container id
                String[] editorParts = description.getValue().split("[;]");
                editorMap.put("LocDiscountType", editorParts[0]);
                editorMap.put("LocDiscountValue", AmountFactory.parse(editorParts[1]).toBigDecimal());
                editorMap.put("LocCurrentPriceLevel", new Integer(Integer.parseInt(editorParts[2])));
                if (editorParts[3].equalsIgnoreCase("true")) {
                    editorMap.put("LocIsCustomerModified", new Boolean(true));
                } else {
                    editorMap.put("LocIsCustomerModified", new Boolean(false));
                }
                editorMap.put("ContainerId", new Integer(Integer.parseInt(editorParts[4])));
                description.setType(new Integer(56));
                description.select(dbSession, false);
                // Boolean.valueOf yields true only for "true" in any case; null or any other text
                // gives false.
                editorMap.put("LockedForEdition", Boolean.valueOf(description.getValue()));
                description.setType(new Integer(57));
                description.select(dbSession, false);
                editorMap.put("LockedForEditionGastro", Boolean.valueOf(description.getValue()));
                wrapper.put("Receipt", receiptMap);
                wrapper.put("Editor", editorMap);
                result = wrapper;
            }
            return result;
        } catch (RecordException configException) {
            throw new DbException(configException.getMessage(), configException);
        } catch (DbException dbException) {
            throw new DbException(dbException.getMessage(), dbException);
        } catch (Exception e) {
            throw new DbException(e.getMessage(), e);
        } finally {
            if (releaseSession) {
                dbSession.release();
            }
        }
    }

    /**
     * frozenDocId is split before the transaction begins, so a failure there needs no rollback.
     * Only the owner description (type 53) is rewritten; the receipt is then updated under the
     * same keys.
     */
    public static void setFrozenReceiptOwner(DbConnection3 dbSession, ProductRef2 ownerPos, ProductRef2 frozenDocId, boolean useTransaction, boolean releaseSession) throws DbException, ProcessingException {
        try {
            int[] frozenParts = getKeyResolver().getIntArrayValue(frozenDocId);
            int posId = frozenParts[0];
            int receiptId = frozenParts[1];
            if (useTransaction) {
                beginTransaction(dbSession);
            }
            Pos72ReceiptDescription description = new Pos72ReceiptDescription();
            description.setReceiptId(Integer.valueOf(receiptId));
            description.setPosId(Integer.valueOf(posId));
            description.setType(Integer.valueOf(53));
            description.setValue(Integer.toString(keyResolver.getIntValue(ownerPos)));
            description.save(dbSession, "", false, new String[]{""});
            Pos72Receipt receipt = new Pos72Receipt();
            receipt.setReceiptId(Integer.valueOf(receiptId));
            receipt.setPosId(Integer.valueOf(posId));
            receipt.update(dbSession, false);
            if (useTransaction) {
                commitTransaction(dbSession);
            }
        } catch (RecordException configException) {
            if (useTransaction) {
                rollbackTransaction(dbSession);
            }
            throw new DbException(configException.getMessage(), configException);
        } catch (DbException dbException) {
            if (useTransaction) {
                rollbackTransaction(dbSession);
            }
            throw new DbException(dbException.getMessage(), dbException);
        } finally {
            if (releaseSession) {
                dbSession.release();
            }
        }
    }

    /**
     * Builds one item struct from the current ReceiptItem row. Every monetary getter is passed
     * through toBigDecimal, so each must be non-null.
     */
    static private DataRecord buildDocItem(
            final ReceiptItem receiptItem, DbConnection3 sess, final int posId, final int receiptId,
            Map<Integer, String> infoPrzedmiot, String infoStorneItem, String uwagiStorneItem,
            String uuid, String stornoZkuznia, boolean uwagiGastro, String stornoZkuzniaType,
            boolean znakiIlabel, String autoPromo, ProductRef2 autoPromoLotId, String poKrokuOrderForKitchen,
            String commentsToItem, String skladnikZestawuProduktUUID, boolean eksportKontrolowany) {

        DataMap receiptItemStruct = new DataMap();
        // A fresh mapper is used only for ProductId. VatRateId goes through the shared activeRgb.
        IdentifierFactory docIdMapper = IdentifierFactories.create();

        // DiscountValue
        receiptItemStruct.put("DiscountValue", receiptItem.getDiscountValue().toBigDecimal());
        // DiscountType
        receiptItemStruct.put("DiscountType", receiptItem.getDiscountType());
        // TotalDiscount
        receiptItemStruct.put("TotalDiscount", receiptItem.getTotalDiscount().toBigDecimal());
        // TotalBrutto
        receiptItemStruct.put("TotalBrutto", receiptItem.getTotalBrutto().toBigDecimal());
        // TotalNetto
        receiptItemStruct.put("TotalNetto", receiptItem.getTotalNetto().toBigDecimal());
        // ProductId
        receiptItemStruct.put("ProductId", docIdMapper.createIntIdentifier(receiptItem.getProductId().intValue()));
        // ProductType
        receiptItemStruct.put("ProductType", receiptItem.getProductType());
        // Barcode
        receiptItemStruct.put("Barcode", receiptItem.getBarcode());
        // VatRateValue
        receiptItemStruct.put("VatRateValue", receiptItem.getVatRate().toBigDecimal());
        // Quantity
        receiptItemStruct.put("Quantity", receiptItem.getQuantity().toBigDecimal());
        // BasePrice
        receiptItemStruct.put("BasePrice", receiptItem.getBasePrice().toBigDecimal());
        // Price
        receiptItemStruct.put("Price", receiptItem.getPrice().toBigDecimal());
        // SellPrice
        receiptItemStruct.put("SellPrice", receiptItem.getSellPrice().toBigDecimal());
        // Storno
        receiptItemStruct.put("Storno", receiptItem.getStorno());
        // PriceMin
        receiptItemStruct.put("PriceMin", receiptItem.getPriceMin().toBigDecimal());
        // isReturn
        receiptItemStruct.put("isReturn", receiptItem.getIsReturn());
        // ReceiptItemId
        receiptItemStruct.put("ReceiptItemId", receiptItem.getReceiptItemId());

        // VatRateTaxFree, VatRateId, LoyaltyPointsPrice, ValueDiscountInPrice
        String inf = null;
        // Per-item storno info takes precedence over the receipt-wide map, which is keyed by
        // ReceiptItemId.
        if ((infoStorneItem != null) && (!infoStorneItem.isEmpty()))
            inf = infoStorneItem;
        else
            inf = infoPrzedmiot.get(receiptItem.getReceiptItemId());

        if (inf != null) {
            // The value has the form "taxFree;vatRateId;loyaltyPrice[;discountInPrice]". For
            // example "0;3;1.50;0.20" gives VatRateTaxFree 0, VatRateId as the ref of 3,
            // LoyaltyPointsPrice 1.50 and ValueDiscountInPrice 0.20. At least three fields are
            // required.
            String[] zStorne = inf.split("[;]");

            // VatRateTaxFree
            receiptItemStruct.put("VatRateTaxFree", Integer.valueOf(Integer.parseInt(zStorne[0])));
            // VatRateId
            receiptItemStruct.put("VatRateId", keyResolver.createIntIdentifier(Integer.parseInt(zStorne[1])));
            // LoyaltyPointsPrice
            BigDecimal val = new BigDecimal(zStorne[2]);
            receiptItemStruct.put("LoyaltyPointsPrice", val);
            // ValueDiscountInPrice
            if (zStorne.length >= 4) {
                // String.split drops trailing empty parts, so "0;3;1.50;" yields three fields and
                // ValueDiscountInPrice falls back to 0.
                val = new BigDecimal(zStorne[3]);
                receiptItemStruct.put("ValueDiscountInPrice", val);
            } else
                receiptItemStruct.put("ValueDiscountInPrice", BigDecimal.valueOf(0));
        }

        // GastroComments
        if (uwagiStorneItem != null) {
            String[] zGastroComments = Paths.split(uwagiStorneItem, "[;]");
            if (zGastroComments.length > 0) {
                DataList gastroComments = new DataList(ValueType.STRING);
                for (String poz : zGastroComments) {
                    // Entries that are blank after trimming are skipped, and the rest are kept
                    // untrimmed. If every entry is blank, an empty list is still added.
                    if (poz.trim().length() > 0) {
                        try {
                            gastroComments.add(poz);
                        } catch (RecordException e) {
                            // A failed add is printed and skipped, so the list may be partial
                            // while the item is still built.
                            e.printStackTrace();
                        }
                    }
                }
                receiptItemStruct.put("GastroComments", gastroComments);
            }
        }

        // ParentUUID
        if ((stornoZkuznia != null) && (!stornoZkuznia.isEmpty()))
            receiptItemStruct.put("ParentUUID", stornoZkuznia);

        // UUID
        if ((uuid != null) && (!uuid.isEmpty()))
            receiptItemStruct.put("UUID", uuid);

        // ParentReceiptItemId
        if ((autoPromo != null) && (!autoPromo.isEmpty()))
            receiptItemStruct.put("ParentReceiptItemId", Integer.valueOf(Integer.parseInt(autoPromo)));

        // ModifiedForKitchen
        receiptItemStruct.put("ModifiedForKitchen", Boolean.valueOf(uwagiGastro));
        // SentToKitchen
        receiptItemStruct.put("SentToKitchen", Boolean.valueOf(znakiIlabel));
        // itemBlockSendToKitchen
        receiptItemStruct.put("itemBlockSendToKitchen", Boolean.valueOf(eksportKontrolowany));
        // StornoTypeForKitchen
        receiptItemStruct.put("StornoTypeForKitchen", stornoZkuzniaType);
        // LotId
        if (autoPromoLotId != null)
            receiptItemStruct.put("LotId", autoPromoLotId);

        // ItemOrderForKitchen
        if ((poKrokuOrderForKitchen != null) && (!poKrokuOrderForKitchen.isEmpty()))
            receiptItemStruct.put("ItemOrderForKitchen", Integer.valueOf(Integer.parseInt(poKrokuOrderForKitchen)));

        // CommentsToItem
        receiptItemStruct.put("CommentsToItem", commentsToItem);

        // SkladnikZestawuProduktUUID
        receiptItemStruct.put("SkladnikZestawuProduktUUID", skladnikZestawuProduktUUID);

        // ParentUUID, UUID, ParentReceiptItemId, ItemOrderForKitchen and LotId are added only when
        // present. CommentsToItem, SkladnikZestawuProduktUUID and StornoTypeForKitchen are added
        // even when null. A non-numeric autoPromo or kitchen order value throws
        // NumberFormatException, which buildReceipt turns into a DbException.
        return receiptItemStruct;

    }

    /**
     * Assembles the receipt stored under posId and receiptId into one document. Any exception is
     * rethrown as a DbException carrying the original as its cause. When standardowyAll is true
     * the session is closed in finally, on failure as well, so the caller must not use it
     * afterwards.
     */
    public static DataRecord buildReceipt(DbConnection3 sess, int posId, int receiptId, boolean standardowyAll) throws DbException {
        try {

            DataMap document = new DataMap();

            // This single description object is reused for every type. setType must come before
            // each select, and getValue must be read before the next select replaces the value.
            Pos72ReceiptDescription descriptions = new Pos72ReceiptDescription();
            descriptions.setPosId(Integer.valueOf(posId));
            descriptions.setReceiptId(Integer.valueOf(receiptId));

            int[] s = new int[2];
            s[0] = posId;
            s[1] = receiptId;
            document.put("FrozenDocId", keyResolver.createIntArrayIdentifier(s));

            // A new DocId is issued on every call, so building the same receipt twice gives
            // different DocIds but the same FrozenDocId.
            document.put("DocId", keyResolver.createNullIdentifier());
            String v;

            // TransactionUUID - 46
            descriptions.setType(Integer.valueOf(46));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if ((v != null) && (!v.isEmpty()))
                document.put("TransactionUUID", v);

            // Airline Info - 16
            descriptions.setType(Integer.valueOf(16));
            descriptions.select(sess, false);
            String AirlineInfo = descriptions.getValue();
            if ((AirlineInfo != null) && (AirlineInfo.trim().length() > 0)) {
                // The parser output is read by index: 0 airline code, 1 flight, 2 airport, 3
                // customer status (which must be an integer) and 5 boarding card. Index 4 is not
                // used.
                String[] zAI = pl.com.galnolix.pos72db.AirlineInfo.parse(AirlineInfo);

                document.put("AirlineCode", zAI[0]);
                document.put("AirlineCustomerStatus", Integer.valueOf(Integer.parseInt(zAI[3])));
                document.put("FlightNumber", zAI[1]);
                document.put("BoardingCardNumber", zAI[5]);
                document.put("TargetAirport", zAI[2]);
            }

            // CarType
            descriptions.setType(Integer.valueOf(7));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null)
                document.put("CarType", v);

            // PetrolComment
            descriptions.setType(Integer.valueOf(6));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null)
                document.put("PetrolComment", v);

            // Mileage
            descriptions.setType(Integer.valueOf(5));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null)
                document.put("Mileage", v);

            // CarDriverName
            descriptions.setType(Integer.valueOf(4));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null)
                document.put("CarDriverName", v);

            // CarLicensePlate
            descriptions.setType(Integer.valueOf(3));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null)
                document.put("CarLicensePlate", v);

            // KitchenOrderNumber
            descriptions.setType(Integer.valueOf(11));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if ((v != null) && (v.trim().length() > 0))
                document.put("KitchenOrderNumber", v);
            else {
                descriptions.setType(Integer.valueOf(39));
                descriptions.select(sess, false);
                String k1 = descriptions.getValue();
                descriptions.setType(Integer.valueOf(40));
                descriptions.select(sess, false);
                String k2 = descriptions.getValue();
                descriptions.setType(Integer.valueOf(41));
                descriptions.select(sess, false);
                String k3 = descriptions.getValue();
                if ((k1 != null) && (k2 != null)
                        && (k3 != null)
                        && (!k1.isEmpty())
                        && (!k2.isEmpty())
                        && (!k3.isEmpty())) {
                    // For example the parts "A", "12" and "3" give "A;12;3". If any part is null
                    // or empty, KitchenOrderNumber is left out.
                    document.put("KitchenOrderNumber", String.format("%s;%s;%s", k1, k2, k3));
                }
            }

            // GastroTableNumber
            descriptions.setType(Integer.valueOf(19));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if ((v != null) && (v.length() > 0)) {
                // The value must be an integer. A parse failure aborts the whole build as a
                // DbException.
                document.put("GastroTableNumber", Integer.valueOf(Integer.parseInt(v)));
            }

            // Description
            descriptions.setType(Integer.valueOf(10));
            descriptions.select(sess, false);
            String descriptionText = descriptions.getValue();
            if (descriptionText != null)
                document.put("Description", descriptionText);

            // KitchenComment
            descriptions.setType(Integer.valueOf(18));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null)
                document.put("KitchenComment", v);

            // ApplicationType
            descriptions.setType(Integer.valueOf(35));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            // An empty value falls back to "PcPos", so ApplicationType is always present.
            if (v.length() == 0)
                v = "PcPos";
            document.put("ApplicationType", v);

            // AnswersOnFinish
            descriptions.setType(Integer.valueOf(17));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null)
                document.put("AnswersOnFinish", v);

            // LoyaltyTransactionId
            descriptions.setType(Integer.valueOf(112));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null)
                document.put("LoyaltyTransactionId", v);

            // DeliveryDriverId
            descriptions.setType(Integer.valueOf(114));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if ((v != null) && (v.length() > 0)) {
                // The value is trimmed before parsing, unlike GastroTableNumber.
                document.put("DeliveryDriverId", keyResolver.createIntIdentifier(Integer.parseInt(v.trim())));
            }

            // ItemGroups : ItemGroupMap
            descriptions.setType(Integer.valueOf(21));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if ((v != null) && (v.trim().length() > 0)) {
                // The value has the form "groups|map". Groups are separated by '+' and numbers
                // within a group by ','. For example "1,2+3|1,10+2,20" gives ItemGroups
                // [[1,2],[3]] and ItemGroupMap [{Key 1, Value 10}, {Key 2, Value 20}]. Text must
                // follow the '|', because split drops a trailing empty part and zv[1] is read
                // directly.
                String[] zv = v.split("[|]");
                String items = zv[0];
                String iMap = zv[1];
                // items
                if ((items != null) && (items.trim().length() > 0)) {
                    String[] grupy = items.split("[+]");
                    DataList javaItemGrups = new DataList(ValueType.TABLE);
                    for (int i = 0; i < grupy.length; i++) {
                        DataList javaItemGrup = new DataList(ValueType.INTEGER);

                        String[] grupa = grupy[i].split("[,]");
                        int[] intgrup = new int[grupa.length];
                        for (int j = 0; j < intgrup.length; j++)
                            intgrup[j] = Integer.parseInt(grupa[j]);

                        for (int j = 0; j < intgrup.length; j++)
                            javaItemGrup.add(Integer.valueOf(intgrup[j]));
                        javaItemGrups.add(javaItemGrup);
                    }
                    document.put("ItemGroups", javaItemGrups);
                }
                if ((iMap != null) && (iMap.trim().length() > 0)) {
                    String[] ograny = iMap.split("[+]");
                    DataList javaItemGroupMap = new DataList(ValueType.STRUCT);
                    for (int i = 0; i < ograny.length; i++) {
                        String[] ograna = ograny[i].split("[,]");
                        Integer[] iograna = new Integer[ograna.length];
                        for (int j = 0; j < iograna.length; j++)
                            iograna[j] = Integer.valueOf(Integer.parseInt(ograna[j]));

                        DataMap javaOgrana = new DataMap();
                        // Each map pair needs at least two numbers. Any further numbers are
                        // ignored.
                        javaOgrana.put("Key", iograna[0]);
                        javaOgrana.put("Value", iograna[1]);

                        javaItemGroupMap.add(javaOgrana);
                    }
                    document.put("ItemGroupMap", javaItemGroupMap);

                }
            }

            // ExtOperatorId, CustomerCardValidDate, DateTime
            descriptions.setType(Integer.valueOf(22));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if ((v != null) && (v.length() > 0)) {

                // The fields are "extOperatorId;validDateMillis;cardNumber;_;dateTimeMillis". A
                // literal "null" in any of the first three marks it as absent, and field 3 is not
                // read. Field 4 is always parsed as epoch milliseconds, so DateTime is always set.
                String[] zp = v.split("[;]");
                ProductRef2 ExtOperatorId = null;
                if (!zp[0].equalsIgnoreCase("null"))
                    ExtOperatorId = keyResolver.createIntIdentifier(Integer.parseInt(zp[0]));
                Date CustomerCardValidDate = null;
                if (!zp[1].equalsIgnoreCase("null"))
                    CustomerCardValidDate = new Date(Long.parseLong(zp[1]));
                String CustomerCardNumber;
                if (!zp[2].equalsIgnoreCase("null"))
                    CustomerCardNumber = zp[2];
                Date DateTime = new Date(Long.parseLong(zp[4]));

                if (ExtOperatorId != null)
                    document.put("ExtOperatorId", ExtOperatorId);
                if (CustomerCardValidDate != null)
                    document.put("CustomerCardValidDate", CustomerCardValidDate);
                document.put("DateTime", DateTime);
            }

            // CustomerNip
            descriptions.setType(Integer.valueOf(34));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null) {
                document.put("CustomerNip", v);

            }

            // AdditionalLoyaltyCoupon
            Pos72ReceiptCoupon couponsTable = new Pos72ReceiptCoupon();
            couponsTable.setPosId(Integer.valueOf(posId));
            couponsTable.setReceiptId(Integer.valueOf(receiptId));

            couponsTable.select(sess, false);
            DataList Cp = new DataList(ValueType.STRING);
            boolean exist = false;
            while (couponsTable.next()) {
                Cp.add(couponsTable.getCouponCode());
                exist = true;
            }
            // The coupon list is added only when at least one coupon row exists. LoyaltyWebRules
            // and BillInfo are always added, even when empty.
            if (exist)
                document.put("AdditionalLoyaltyCoupon", Cp);

            // LoyaltyWebRules
            ArrayList<LoyaltyRules> pointsRules = LoyaltyRules.load(sess, receiptId, posId, false);

            DataList webRules = new DataList(ValueType.STRUCT);

            for (LoyaltyRules pointsRule : pointsRules) {
                // Each rule loads its own items by rule id and rule type.
                webRules.add(PointsRules2.serializeRule(PointsRules2.createRuleFromDb(pointsRule,
                        LoyaltyRuleItems.load(sess, receiptId, posId, pointsRule.getRuleId(), pointsRule.getRuleType()),
                        getKeyResolver()::createIntIdentifier)));
            }
            document.put("LoyaltyWebRules", webRules);

            // BillInfo
            Pos72ReceiptBillEntity pos72ReceiptBillEntity = new Pos72ReceiptBillEntity();
            pos72ReceiptBillEntity.setPosId(Integer.valueOf(posId));
            pos72ReceiptBillEntity.setReceiptId(Integer.valueOf(receiptId));

            pos72ReceiptBillEntity.select(sess, false);
            DataList bi = new DataList(ValueType.STRUCT);
            while (pos72ReceiptBillEntity.next()) {

                DataMap billStore = new DataMap();
                billStore.put("Value", pos72ReceiptBillEntity.getValue().toBigDecimal());
                billStore.put("Interest", pos72ReceiptBillEntity.getInterest().toBigDecimal());
                billStore.put("Fee", pos72ReceiptBillEntity.getFee().toBigDecimal());
                billStore.put("Reason", new String(pos72ReceiptBillEntity.getReason()));
                billStore.put("Issuer", new String(pos72ReceiptBillEntity.getIssuer()));
                billStore.put("Barcode", new String(pos72ReceiptBillEntity.getBarcode()));

                bi.add(billStore);

            }
            document.put("BillInfo", bi);

            // ParentFrozenDocId
            DocumentLink doc = new DocumentLink();
            doc.setPosId(posId);
            doc.setReceiptId(receiptId);
            doc.setType(14);

            // ParentFrozenDocId is set only when a link row of type 14 exists for this receipt.
            if (doc.load(sess, false)) {
                int[] parent = new int[2];
                parent[0] = doc.getLinkedReceiptId();
                parent[1] = doc.getLinkedPosId();
                document.put("ParentFrozenDocId", keyResolver.createIntArrayIdentifier(parent));
            }

            // DocItems, DeletedDocItems
            ReceiptItem receiptItem = new ReceiptItem();
            receiptItem.setPosId(Integer.valueOf(posId));
            receiptItem.setReceiptId(Integer.valueOf(receiptId));

            receiptItem.select(sess, false);
            DataList docItems = new DataList(ValueType.STRUCT);
            DataList deletedDocItems = new DataList(ValueType.STRUCT);

            // Informo stornie
            descriptions.setType(Integer.valueOf(23));
            descriptions.select(sess, false);
            String AllInfo = descriptions.getValue();

            // Each entry of the type 23 value has the form "itemId;rest", and entries are
            // separated by '|'. For example "5;0;3;1.50|7;1;2;0.00" maps 5 to "0;3;1.50" and 7 to
            // "1;2;0.00". An entry with no ';' or a non-numeric id is dropped by the catch below,
            // and a repeated id keeps the later entry.
            Map<Integer, String> mapaStorno = new HashMap<Integer, String>();
            String[] infoStorno = AllInfo.split("[|]");
            for (int i = 0; i < infoStorno.length; i++)
                try {
                    if (infoStorno[i].length() > 0) {
                        String kk = infoStorno[i].substring(0, infoStorno[i].indexOf(";"));
                        mapaStorno.put(Integer.valueOf(Integer.parseInt(kk)), infoStorno[i]
                                .substring(infoStorno[i].indexOf(";") + 1));
                    }
                } catch (Throwable t) {
                    // malformed entries are skipped
                }

            // fallback gastro comments, one entry per item
            descriptions.setType(Integer.valueOf(26));
            descriptions.select(sess, false);
            String AllTime = descriptions.getValue();
            // The fallback comments are matched by position, so the n-th item row read gets the
            // n-th entry.
            String[] infoTime = Paths.split(AllTime, "[|]");

            // This counts every row, deleted items included, so fallback positions line up with
            // all items and not only with DocItems.
            int spItem = 0;
            while (receiptItem.next()) {

                String receiptItemUUID = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.UUID, false);

                String uwagiGastro = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.PARENT_UUID, false);

                String infoStornoDlaPrzedmiotu = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.ITEM_DETAILS, false);

                String uwagiStorneItem = Paths.normalize(ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.GASTRO_COMMENTS, false));

                // Only the exact string "true" counts. Any other value, including "TRUE", gives
                // false.
                boolean stornoZkuznia = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.MODIFIED_FOR_KITCHEN, false).equals("true");

                boolean uwagiGastroType = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.SENT_TO_KITCHEN, false).equals("true");

                // Only the exact string "1" counts here.
                boolean exportControledGood = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        29, false).equals("1");

                String poKrokuOrderForKitchen = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.STORNO_TYPE_FOR_KITCHEN, false);
                String commentsToItem = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.PARENT_ITEM_ID, false);
                String skladnikZestawuProduktUUID = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.LOT_ID, false);
                String ZnakiIlabel = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        17, false);
                String autoPromo = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        18, false);

                String autoPromoLotId = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        21, false);

                ProductRef2 autoPromotionLotId = null;
                if ((skladnikZestawuProduktUUID != null) && !skladnikZestawuProduktUUID.isEmpty())
                    autoPromotionLotId = keyResolver.createIntIdentifier(Integer.parseInt(skladnikZestawuProduktUUID));

                // The fallback is used only when the item has no comments of its own. Items past
                // the end of infoTime get "", which yields no GastroComments list.
                if ((uwagiStorneItem == null) || (uwagiStorneItem.isEmpty()))
                    uwagiStorneItem = (spItem > infoTime.length - 1) ? "" : infoTime[spItem];

                DataRecord pos = buildDocItem(
                        receiptItem, sess, posId, receiptId, mapaStorno,
                        infoStornoDlaPrzedmiotu, uwagiStorneItem, receiptItemUUID,
                        uwagiGastro, stornoZkuznia, poKrokuOrderForKitchen,
                        uwagiGastroType, commentsToItem, autoPromotionLotId,
                        ZnakiIlabel, autoPromo, autoPromoLotId,
                        exportControledGood);

                // A Storno of 0 puts the item in DocItems and any other value puts it in
                // DeletedDocItems. Both lists are always added.
                if (receiptItem.getStorno().intValue() == 0)
                    docItems.add(pos);
                else
                    deletedDocItems.add(pos);

                spItem++;
            }
            document.put("DocItems", docItems);
            document.put("DeletedDocItems", deletedDocItems);

            return document;
        } catch (RecordException ex) {
            throw new DbException(ex.getMessage(), ex);
        } catch (DbException ex) {
            throw new DbException(ex.getMessage(), ex);
        } catch (Exception ex) {
            throw new DbException(ex.getMessage(), ex);
        } finally {
            // The close runs after the document is built and before it reaches the caller.
            if (standardowyAll)
                sess.close();
        }
    }

	public static DataRecord saveReceipt(DataRecord data, DbConnection3 session, String transId, 
			ProductRef2 posId, ProductRef2 operatorId, ProductRef2 shiftId, 
			boolean commit, DocumentFormulaType type, boolean startTrans) 
	throws DbException {
		try 
		{
			if (startTrans) beginTransaction(session);
			int counter = 0;
			int frmId = 0;

			String fullNumber = "";

			DatePeriod today = DateUtils.now();

			boolean isNew = true; // Flaga czy to nowy dokument

			Pos72Receipt receipt = new Pos72Receipt();

			java.util.Set<String> keys = new HashSet<String>();
			String[] thash = {	"StoreId", "IsOffline", "CustomerCard", "PostalCode", 
					"TotalPrepaid", "TotalBill","PrinterNumber",
					"PrinterReportNumber","PendingOwner","DocumentSource",
					"ExternalId" 
			};
			for (String s : thash) keys.add(s);
			if(data.hasField("ExtType") && data.getValue("ExtType") != null)
				frmId = data.getInteger("ExtType");

			// A non-empty DocId means editing: the old rows are cleared and the record is saved
			// again under the same PosId and ReceiptId. No counter is taken, so DocCounter stays 0
			// and the number comes from DocNumber.
			if (data.hasField("DocId") && data.getRef("DocId") != null && !data.getRef("DocId").isEmpty()) {	//edycja paragonu
				isNew = false;
				fullNumber = data.getString("DocNumber");

				ProductRef2 docId = data.getRef("DocId");

				int[] recCodes = getKeyResolver().getIntArrayValue(docId);  
				receipt.setPosId(recCodes[0]);
				receipt.setReceiptId(recCodes[1]);

				// usunięcie dotychczasowych danych dokumentu
				clearReceiptTables (docId, session);
				// Only edits add these two names to the key set given to receipt.save.
				keys.add("OperatorId");
				keys.add("ShiftId");
			} else {
				receipt.setPosId(getKeyResolver().getIntValue(posId));
				DatePeriod bdate = DateUtils.now();
				try { 
					// Counters are allocated per period starting on January 1 of the current year,
					// so any day in June gives January 1 of that year. If setDate fails, the trace
					// is printed and the period falls back to the current moment.
					bdate.setDate(bdate.getYear(), 1, 1);
				} catch (ConfigException3 cex) {
					cex.printStackTrace();
				}
				// An injected counter provider takes precedence over allocating the counter in the
				// database. Its failures are rethrown as DbException so the catch below rolls
				// back.
				if(getDocumentContext() == null)
					counter = allocateDocumentCounterForType(ReceiptDbLib.docTypeToCode(type), frmId, bdate, session, false, false);
				else {
					try {
						counter = getDocumentContext().nextCounter(type, frmId, bdate, false);
					} catch(Exception e) {
						throw new DbException(e.getMessage(), e);
					}
				}
			}
			int contractorIdCB = getKeyResolver().getIntValue((ProductRef2)data.getRef("CustomerId"));
			int payerIdCB = getKeyResolver().getIntValue((ProductRef2)data.getRef("TaxPayerId"));

			receipt.setOperatorId(getKeyResolver().getIntValue(operatorId));
			receipt.setShiftId(getKeyResolver().getIntArrayValue(shiftId)[0]);
			receipt.setCustomerId(contractorIdCB);
			receipt.setTaxPayerId(payerIdCB);
			receipt.setOperationDate(RecordValues.getDate(data, "DateOfIssue"));
			receipt.setDocType(ReceiptDbLib.docTypeToCode(type));
			receipt.setExtType(frmId);

			receipt.setTotalToPay(data.getAmount("TotalToPay"));

			receipt.setTotalDiscount(RecordValues.getAmount(data, "TotalDiscount"));
			receipt.setValueDiscount(RecordValues.getAmount(data, "ValueDiscount"));
			receipt.setTotalNetto(RecordValues.getAmount(data, "TotalNetto"));
			receipt.setTotalBrutto(RecordValues.getAmount(data, "TotalBrutto"));

			receipt.setDepositSold(RecordValues.getAmount(data, "DepositSold"));
			receipt.setDepositReturned(RecordValues.getAmount(data, "DepositReturned"));
			receipt.setDiscountRoundupMethod(getDiscountRoundupMethod(data));

			// Element 0 is the PosId and element 1 is the ReceiptId of the saved receipt; every
			// child row below is keyed by this pair.
			int[] returnDocId = 
					receipt.save(transId, session, false, keys.toArray(new String[keys.size()])
					);
			ArrayList parIdParams = new ArrayList();
			parIdParams.add(DbConnectionFactory.param(1, returnDocId[1]));
			parIdParams.add(DbConnectionFactory.param(2, getKeyResolver().getIntValue(posId)));

			// dołączenie dokumentów bazowych
			Set<Integer> iwDocIdSet = new HashSet<Integer>();	// dokumenty powiązane z dokumentami bazowymi; null, gdy któryś dokument bazowy nie ma powiązań
			boolean externalReceiptSaved = false;
			if (data.hasField("BaseReceipt"))
			{
				RecordList brl = data.getList("BaseReceipt");			// lista dokumentów bazowych

				for (int ind=0; ind < brl.size(); ind++)
				{
					DataRecord brRecord = (DataRecord) brl.get(ind);

					if (brRecord.getBoolean("IsExternal"))
					{
						// zapisz powiązany dokument zewnętrzny
						ExternalReceipt rec2 = ReceiptImporter.createReceiptRecord(session, 
								brRecord.getString("ExternalId"),
								brRecord.getRecord("OrgReceipt"),
								receipt.getPosId(), receipt.getOperatorId(), receipt.getShiftId()					
						);
						// zapisz powiązanie na zewnątrz
						DocumentLink dlink = new DocumentLink();
						dlink.setPosId(returnDocId[0]);
						dlink.setReceiptId(returnDocId[1]);
						dlink.setType(1);
						dlink.setPosId2(receipt.getPosId());
						dlink.setReceiptId2(rec2.getReceiptId());
						dlink.save(true, session, false);

						externalReceiptSaved = true;
					} 
					else 
					{
						// zapisz powiązanie z dokumentem bazowym
						ProductRef2 linkedDocId = brRecord.getRef("ReceiptId");  
						DocumentLink dlink = new DocumentLink();
						dlink.setPosId(returnDocId[0]);
						dlink.setReceiptId(returnDocId[1]);
						dlink.setType(1);
						dlink.setPosId2(getKeyResolver().getIntArrayValue(linkedDocId)[0]);
						dlink.setReceiptId2(getKeyResolver().getIntArrayValue(linkedDocId)[1]);
						dlink.save(true, session, false);

						ArrayList<ReceiptLink> linklist = ReceiptLink.findForReceipt(session, 
								getKeyResolver().getIntArrayValue(linkedDocId)[0],
								getKeyResolver().getIntArrayValue(linkedDocId)[1],
								false							
						);
						// Once null, later base documents cannot restore the set, so no shared
						// link will be written.
						if(linklist.size() == 0)
							iwDocIdSet = null;
						for(int j=0; j < linklist.size(); j++)
						{
							ReceiptLink internalLink = (ReceiptLink) linklist.get(j);

							if(iwDocIdSet != null) {
								iwDocIdSet.add (internalLink.getOperatorId());
							}       
						}
					} // else
				}  // for ind
			}

			// A ReceiptLink is copied onto the new receipt only when all base documents point to
			// the same single linked receipt; two distinct ids or none write nothing.
			if(iwDocIdSet != null && iwDocIdSet.size() == 1) {
				Integer[] iwDocId = iwDocIdSet.toArray(new Integer[1]);
				ReceiptLink ilink = new ReceiptLink();
				ilink.setPosId(returnDocId[0]);
				ilink.setReceiptId(returnDocId[1]);
				ilink.setOperatorId(iwDocId[0]);
				ilink.save(true, session, false);
			}
			ProductRef2 docId = getKeyResolver().createIntArrayIdentifier(returnDocId[0], returnDocId[1]);
			// Numbers are built only for new documents; edits keep the DocNumber passed in.
			if(isNew) 
				fullNumber = updateDocNrAndCounter(session, type, frmId, counter, docId, today, false);

			// Stosowanie ręcznego numeru faktury
			if(isNew && data.hasField("DocNr")) {
				try {
					fullNumber = data.getString("DocNr");
					ArrayList params = new ArrayList();
					if (data.getString("DocNr") == null)
						params.add(NamedQueryParams.nullParam("docNr", SqlType.STRING));
					else
						params.add(NamedQueryParams.param("docNr", fullNumber));
					params.add(NamedQueryParams.param("receiptId", returnDocId[1]));
					NamedQueryParams.execute(session, updateDocNrSql, params, "", false);
				} catch(RecordException recordEx) {
					throw new DbException( "B\u0142\u0105d podczas wype\u0142niania pola 'DocNr' w tabeli 'Receipt': " 
							+ recordEx.getMessage(), recordEx);
				}
			} 
			DataMap out = new DataMap();
			out.put("InvoiceNumber", fullNumber);
			out.put("InvoiceId", docId);
			out.put("docNumber", fullNumber);
			out.put("docId", docId);
			out.put("DocCounter", counter);
			// The system number is the bare ReceiptId, without the PosId.
			out.put("SystemNumber", Integer.toString(returnDocId[1]));
			out.put("IsDeleted", false);

			// --- zapisz VatRateInfo ---
			if(data.hasField("VatRateInfo"))
				writeVatRateInfo (docId, data.getList("VatRateInfo"), session, getKeyResolver(), true, false);

			// --- zapisz harmonogram płatności ---
			if(data.hasField("PaymentToDate") && data.getDate("PaymentToDate") != null)
				PaymentScheduleWriter.write(session, docId, 1, 
						DateUtils.fromDate(data.getDate("PaymentToDate")),
						data.getInteger("PaymentFormType"), 1, 0, false
				);
			else
				PaymentScheduleWriter.write(session, docId , 1, 
						DateUtils.fromDate(data.getDate("DateOfIssue")), 
						data.getInteger("PaymentFormType"), 1, 0, false
				);

			// --- zapisz pozycje dokumentu ---
			Set<String> gtuGroup = new HashSet <String> ();
			RecordList dil = data.getList("DocItems");
			for (int ind=0; ind < dil.size(); ind++)
			{
				DataRecord itemRec = (DataRecord) dil.get(ind);
				
				// Only non-null, non-empty groups are collected for description 125.
				if ((itemRec.getValue("ProduktGrupaGTU") != null) &&
						((itemRec.getString("ProduktGrupaGTU").isEmpty()) != true)) {
					gtuGroup.add(itemRec.getString("ProduktGrupaGTU"));
				}

				ReceiptItem item = new ReceiptItem();
				item.setPosId(returnDocId[0]);
				item.setReceiptId(returnDocId[1]);
				item.setProductId(getKeyResolver().getIntValue((ProductRef2)itemRec.getRef("ProductId")));
				// Tax-free items store a VAT rate of -1 instead of their VatRateValue.
				if( itemRec.getInteger("VatRateTaxFree").intValue() == 1 )
					item.setVatRate(AmountFactory.parse("-1"));
				else
					item.setVatRate(itemRec.getAmount("VatRateValue"));
				item.setProductType(itemRec.getInteger("ProductType"));

				item.setBasePrice( 
						AmountFactory.of( itemRec.getAmount("BasePrice") ) );
				item.setPrice( AmountFactory.of( itemRec.getAmount("Price") ));
				item.setDiscountType( itemRec.getInteger("DiscountType") );
				item.setDiscountValue( AmountFactory.of(itemRec.getAmount("DiscountValue")) );
				item.setTotalDiscount(itemRec.getAmount("TotalDiscount"));
				item.setTotalBrutto(itemRec.getAmount("TotalBrutto"));
				item.setTotalNetto(itemRec.getAmount("TotalNetto"));
				item.setQuantity(itemRec.getAmount("Quantity"));
				item.setStorno(itemRec.getInteger("Storno"));

				item.setIsReturn( itemRec.getInteger("IsReturn") );
				if( itemRec.hasField( "Barcode" ))
					item.setBarcode(itemRec.getString("Barcode"));
				else
					item.setBarcode("");

				if( itemRec.hasField( "PriceMin" ))
					item.setPriceMin( itemRec.getAmount("PriceMin") ); 
				else
					item.setPriceMin( AmountFactory.ZERO );

				if( itemRec.hasField("DiscountedPrice" ))
					item.setDiscountedPrice(itemRec.getAmount("DiscountedPrice"));
				else
					item.setDiscountedPrice(AmountFactory.ZERO);

				if (itemRec.hasField("ExternalId"))
					item.setExternalId(itemRec.getString("ExternalId"));
				else
					item.setExternalId("");

				if (itemRec.hasField("SellPrice"))
					item.setSellPrice(itemRec.getAmount("SellPrice"));
				else
					item.setSellPrice(AmountFactory.ZERO);

				// The returned item id keys the per-item info rows 16, 19 and 27 written below.
				int itemId = item.save(session, session.getUid(), false, new String[0]);

				// zapisz znaczniki konfiguracji dotychczasowej i rozszerzonej
				if(itemRec.hasField("ItemRelatedInfo")) {
					ItemInfoWriter.writeInfo(itemRec.getString("ItemRelatedInfo"), 16, 
							returnDocId[0], returnDocId[1],
							itemId, session, false
					);  
				}
				if(itemRec.hasField("ItemRelatedInfoExt")) {
					ItemInfoWriter.writeInfo(itemRec.getString("ItemRelatedInfoExt"), 19, 
							returnDocId[0], returnDocId[1],
							itemId, session, false
					);  
				}
				
				if (itemRec.hasValue("ProduktGrupaGTU"))
					ItemInfoWriter.writeInfo(itemRec.getString("ProduktGrupaGTU"), 27, 
							returnDocId[0], returnDocId[1],
							itemId, session, false
					);	
			}	// for DocItems

			if(data.hasField("AdditionalInfo"))
				writeDescriptionFields(data.getRecord("AdditionalInfo"), session, docId, getKeyResolver().createIntIdentifier(returnDocId[0]));

			if(data.hasField("Comment")) {
				String comment = data.getString("Comment");
				writeReceiptDescription(session, docId, getKeyResolver().createIntIdentifier(returnDocId[0]), 1, comment, false, false);
			}
			
			/* wstaw do tabeli ReceiptDescription wiersz o nr opisu = 47
			 * zawierający datę sprzedaży w formacie dd.MM.yyyy
			 */	
			if(data.hasField("DateOfSale")) {
				DatePeriod dates = DateUtils.fromDate( data.getDate("DateOfSale") );

				// The sale date is stored as text in description 47.
				writeReceiptDescription(session, docId, getKeyResolver().createIntIdentifier(returnDocId[0]), 
						47, dates.format( "dd.MM.yyyy" ), false, false);
			}
			
			/* Sprawdź, czy dokument ma wyłączyć zmiany na stanach magazynowych w PCM
			 */
			if (hasRemoteStockChange(data)){
				writeReceiptDescription(session, docId, getKeyResolver().createIntIdentifier(returnDocId[0]), 15,
					"NotChangeStockOnPcmSynchronization", false, false);				
			}
			
			/* Sprawdź, czy jest zdefiniowana wpłata */
			if (data.hasField("PaidInPos")) {
				// The paid amount is stored as text with two decimals in description 54.
				writeReceiptDescription(session, docId, 
						getKeyResolver().createIntIdentifier(returnDocId[0]), 
						54, AmountFactory.of(data.getAmount("PaidInPos")).format("0.00"),
						false, false);				
			}

			//Uzupełnienie dodatkowych danych płatnika i kontrahenta w opisie dokumentu
			if(data.hasField("CustomerPrintData")) {
				ProductRef2 rcpt = getKeyResolver().createIntIdentifier(returnDocId[0]);
				DataRecord customerBaseData = (DataRecord) data.getRecord("CustomerPrintData");
				HashMap<Integer, String> docDescItems = PrintDataMapper.forCustomer(customerBaseData);
				/* Sprawdź, czy jest zdefiniowana i dodaj flagę PodmiotPowiązany dla kontrahenta,
				 * na fakturze korygującej typu "Zwrotka o fakturze"
				 */
				if(customerBaseData.hasValue("IsPodmiotPowiazany")){
					// Description 135 for the customer flag is added only on RECEIPTREFUNDINVOICE
					// documents.
					if (type == DocumentFormulaType.RECEIPTREFUNDINVOICE)
						docDescItems.put(135, customerBaseData.getString("IsPodmiotPowiazany"));
				}

				for(Integer itemNum : docDescItems.keySet()) {
					String itemVal = docDescItems.get(itemNum);
						writeReceiptDescription(session, docId, rcpt, itemNum, itemVal, false, false);
				}	
			}
			// Payer print data is written only when the payer differs from the customer; if both
			// ids match, the customer rows already cover it.
			if(data.hasField("TaxPayerPrintData") && contractorIdCB != payerIdCB) {
				ProductRef2 rcpt = getKeyResolver().createIntIdentifier(returnDocId[0]);
				DataRecord taxPayerBaseData = (DataRecord) data.getRecord("TaxPayerPrintData");
				HashMap<Integer, String> docDescItems = PrintDataMapper.forTaxPayer(taxPayerBaseData);
				/* Sprawdź, czy jest zdefiniowana i dodaj flagę PodmiotPowiązany dla płatnika,
				 * na fakturze korygującej typu "Zwrotka o fakturze"
				 */
				if(taxPayerBaseData.hasValue("IsPodmiotPowiazany")){
					// Description 136 for the payer flag is added only on RECEIPTREFUNDINVOICE
					// documents.
					if (type == DocumentFormulaType.RECEIPTREFUNDINVOICE)
						docDescItems.put(136, taxPayerBaseData.getString("IsPodmiotPowiazany"));
				}
				for(Integer itemNum : docDescItems.keySet()) {
					String itemVal = docDescItems.get(itemNum);
						writeReceiptDescription(session, docId, rcpt, itemNum, itemVal, false, false);
				}	
			}			

			/*
			 * Sprawdź, czy uzupełniasz dane kontrahenta powiązanego
			 * */
			if(data.hasValue("KontrahentPodmiotPowiazany")){
				// Written after the print data and for any document type, so this also applies to
				// 135 when neither print-data branch wrote it.
				writeReceiptDescription(session, docId, getKeyResolver().createIntIdentifier(returnDocId[0]), 
						135, data.getValue("KontrahentPodmiotPowiazany").toString(), false, false);
			}
			/*
			 * Sprawdź, czy uzupełniasz dane płatnika powiązanego
			 * */
			if(data.hasValue("PlatnikPodmiotPowiazany")){
				// Written after the print data and for any document type, so this also applies to
				// 136 when neither print-data branch wrote it.
				writeReceiptDescription(session, docId, getKeyResolver().createIntIdentifier(returnDocId[0]), 
						136, data.getValue("PlatnikPodmiotPowiazany").toString(), false, false);
			}
			if(data.hasField("PaymentFormType")) { // informacja o formie płatności.
				writeReceiptDescription(session, docId, getKeyResolver().createIntIdentifier(returnDocId[0]), 
						55, data.getInteger("PaymentFormType").toString(), false, false);

			}
			if(data.hasField("SklepBankNazwa")) { // informacja o banku sklepu.
				String bankName = (String) data.getString("SklepBankNazwa");

				writeReceiptDescription(session, docId, getKeyResolver().createIntIdentifier(returnDocId[0]), 
						119, bankName, false, false);

			}
			if(data.hasField("SklepKontoBankowe")) { // informacja o nr rach. bankowym sklepu.
				String bankAccount = (String) data.getString("SklepKontoBankowe");

				writeReceiptDescription(session, docId, getKeyResolver().createIntIdentifier(returnDocId[0]), 
						120, bankAccount, false, false);

			}
			// The mere presence of the field writes "1", whatever its value.
			if(data.hasField("FakturaInna")) { // znacznik 'FakturaInna'.
				writeReceiptDescription(session, docId, getKeyResolver().createIntIdentifier(returnDocId[0]), 
						121, "1", false, false);

			}
			/* Zapis pola 125 z listą grup GTU pozycji dokumentu, rozdzielonych przecinkami
			 */
			if(!gtuGroup.isEmpty()) {
				// Items with groups A, A and B give "A,B" or "B,A": duplicates collapse and
				// HashSet order is not fixed.
				String str = "";
				for (String s : gtuGroup)
				{
				  if (str.length() > 0) str += ",";
				  str += s;
				}
				Pos72ReceiptDescription gtugDesc = new Pos72ReceiptDescription();
				gtugDesc.setPosId(returnDocId[0]);
				gtugDesc.setReceiptId(returnDocId[1]);
				gtugDesc.setType(125);
				gtugDesc.setValue(str);
				
				gtugDesc.save(session, "", false, new String[] {});
			}
			
			/* Zapis informacji o formach płatności razem z kwotami */
			if(data.hasField("PaymentFormInvoice")) {
				if ((data.getList("PaymentFormInvoice").size() > 0) ){
					ProductRef2 rcpt = getKeyResolver().createIntIdentifier(returnDocId[0]);
					for(int j=0; j < data.getList("PaymentFormInvoice").size(); j++) {
						
						DataRecord pfi = (DataRecord)data.getList("PaymentFormInvoice").get(j);

						writeReceiptCurrencyEntries(session, docId, rcpt, 
								pfi.getRef("PaymentFormId") , AmountFactory.of(pfi.getAmount("PaymentFormValue")), "", false, false);
					}
				}
			}
			
			// --- zapisz vat rates ---
			if(!externalReceiptSaved)
				copyReceiptRates(session, false, false, getKeyResolver().getIntArrayValue(docId)[0], getKeyResolver().getIntArrayValue(docId)[1]);
			// zakończ transakcję
			if (startTrans) commitTransaction(session);
			return out;

		}
		catch( Throwable e )
		{

			if (startTrans) rollbackTransaction(session);

			throw new DbException( e.getMessage(), e );
		}
		finally
		{
			// The session is closed whenever commit is true, on success and on failure. Committing
			// the transaction depends on startTrans only.
			if (commit)
				session.close();
		}
	}

	/**
	 * Description types written here are read back by readReceiptInvoiceInfoById: 3, 4, 5, 6 and 7
	 * into AdditionalInfo and 1 into Comment. Changing a code on one side breaks the other.
	 */
	static void writeDescriptionFields(DataRecord docData, 
							DbConnection3 session, ProductRef2 docId, ProductRef2 custId) throws DbException {

		if(docData.has("CarType") && docData.getString("CarType").length() > 0) {
			writeReceiptDescription(session, docId, custId, 7, docData.getString("CarType"), false, false );
		}
		
		if(docData.has("RegistrationNumber") && docData.getString("RegistrationNumber").length() > 0 ) {
			writeReceiptDescription(session, docId, custId, 3, docData.getString("RegistrationNumber"), false, false);
		}
	
		if(docData.has("Name") && docData.getString("Name").length() > 0 ) {
			writeReceiptDescription(session, docId, custId, 4, docData.getString("Name") , false, false);
		}
		
		if(docData.has("MeterInfo") && docData.getString("MeterInfo").length() > 0 ) {
			writeReceiptDescription(session, docId, custId, 5, docData.getString("MeterInfo"), false, false);
		}
		
		if(docData.has("Comment") && docData.getString("Comment").length() > 0 ) {
			writeReceiptDescription(session, docId, custId, 6, docData.getString("Comment"), false, false);
		}
	
		if(docData.has("Description") && docData.getString("Description").length() > 0) {
			writeReceiptDescription(session, docId, custId, 10, docData.getString("Description"), false, false);
		}
		
		if(docData.has("CommentOnReceipt") && docData.getString("CommentOnReceipt").length() > 0) {
			writeReceiptDescription(session, docId, custId, 1, docData.getString("CommentOnReceipt"), false, false);
		}
		if(docData.has("KitchenComment") && docData.getString("KitchenComment").length() > 0) {
			writeReceiptDescription(session, docId, custId, 18, docData.getString("KitchenComment"), false, false);
		}
		
		if(docData.has("AnswersOnFinish") && docData.getString("AnswersOnFinish").length() >= 0){
			writeReceiptDescription(session, docId, custId, 17, docData.getString("AnswersOnFinish"), false, false);
		}
		
		if(docData.has("LoyaltyTransactionId") && docData.getString("LoyaltyTransactionId").length() >= 0){
			writeReceiptDescription(session, docId, custId, 112, docData.getString("LoyaltyTransactionId"), false, false);
		}

		// This field and the next are written whenever the key is present, even with an empty
		// value, unlike the non-empty checks above.
		if(docData.has("ServiceRequestId") ){
			writeReceiptDescription(session, docId, custId, 49, docData.getString("ServiceRequestId"), false, false);
		}
		
		if(docData.has("CustomerCannotBeChanged")){
			writeReceiptDescription(session, docId, custId, 111, docData.getString("CustomerCannotBeChanged") , false, false);
		}
	}
	
	public static DataRecord readReceiptInvoiceInfoById(DbConnection3 session
			, ProductRef2 pInvoiceId, boolean linkedDocs, boolean qCloseSession ) throws Exception {

		try {
			DataMap resultMap = new DataMap();
			// [0] = PosId, [1] = ReceiptId
			int[] IdPosId = getKeyResolver().getIntArrayValue(pInvoiceId);
			// One list of positional params, PosId first and ReceiptId second, is reused for the
			// receipt, link and item queries. All three must keep that placeholder order.
			ArrayList params = new ArrayList<>();
			params.add(DbConnectionFactory.param(1, IdPosId[0]));
			params.add(DbConnectionFactory.param(2, IdPosId[1]));

			DataRecord resultInvoice = DbConnectionFactory.querySingle(session, selectReceiptWithLinksQuery, params, new ReceiptRowMapper(), "B\u0142\u0105d w funkcji TDbLibReceipt.receiptReadById", false );
			
			DataRecord paymentSchedule = PaymentScheduleWriter.read(session, resultInvoice.getRef("InvoiceId"), 1, false);
			// With no payment schedule, the form type defaults to 0 and the form id is looked up
			// for that type.
			if(paymentSchedule == null){
				resultMap.put("PaymentToDate", (Date)null);
				resultMap.put("PaymentFormType", Integer.valueOf(0));
				resultMap.put("PaymentFormId", PaymentFormDao.readIdByType(resultMap.getInteger("PaymentFormType"), session, false));
			}else{
				resultMap.put("PaymentToDate", paymentSchedule.getDate("PaymentToDate" ));
				resultMap.put("PaymentFormType", paymentSchedule.getInteger("PaymentFormType" ));
				resultMap.put("PaymentFormId", PaymentFormDao.readIdByType(resultMap.getInteger("PaymentFormType"), session, false));
			}

			resultMap.put("ExtType", resultInvoice.getInteger("ExtType"));
			resultMap.put("DiscountRoundupMethod", resultInvoice.getInteger("DiscountRoundupMethod"));
			resultMap.put("InvoiceId", resultInvoice.getRef("InvoiceId"));
			resultMap.put("TaxPayerId", resultInvoice.getRef("TaxPayerId"));
			resultMap.put("DocId", resultInvoice.getRef("InvoiceId"));
			resultMap.put("customerId", resultInvoice.getRef("CustomerId"));
			resultMap.put("operatorId", resultInvoice.getRef("operatorId"));
			resultMap.put("Date", resultInvoice.getDate("Date"));
			resultMap.put("DateTime", resultInvoice.getDate("Date"));
			resultMap.put("DocNumber", resultInvoice.getString("DocNumber"));
			resultMap.put("PosNumber", resultInvoice.getString("PosNumber"));
			resultMap.put("ShiftId", resultInvoice.getRef("ShiftId"));
			// DocCounter is the ReceiptId part of the id, not a separate counter column.
			resultMap.put("DocCounter", Integer.valueOf(IdPosId[1]));
			
			if(linkedDocs) {
				RecordCursor updSt = DbConnectionFactory.query(session, selectReceiptLinksQuery, params, new ReceiptLinkRowMapper(), false);
				DataList tablUslug = new DataList(ValueType.STRUCT);
	
				while(updSt.next()) {
					DataRecord newUs = updSt.getRecord();
					tablUslug.add(ReceiptDao.readReceiptForPrint(newUs.getRef("ReceiptId2"), false, session, false));
				}
				updSt.close();
				resultMap.put("BaseReceipt", tablUslug);
			}
			
			if(pInvoiceId != null && linkedDocs){
				int[] idPosId = IdentifierFactories.create().getIntArrayValue(pInvoiceId);
				DocumentLink link = new DocumentLink();
				link.setPosId(idPosId[0]);
				link.setReceiptId(idPosId[1]);
				link.setType(25);
				// OO fields are set only when the type 25 link exists and both linked ids are
				// positive. Otherwise the keys are absent from the result.
				if(link.load(session, false) && link.getLinkedReceiptId() > 0 && link.getLinkedPosId() > 0){
					resultMap.put("OOid", IdentifierFactories.create().createIntArrayIdentifier(link.getLinkedPosId(), link.getLinkedReceiptId()));
					ExternalReceipt loadExternalReceipt = ExternalReceipt.load(session, link.getLinkedPosId(), link.getLinkedReceiptId(), false);
					resultMap.put("OONumber", loadExternalReceipt.getDocNumber());
					resultMap.put("OOTotalBrutto", loadExternalReceipt.getTotalBrutto().toBigDecimal());
				}
			}
			
			resultMap.put("TotalDiscount", resultInvoice.getDecimal("TotalDiscount"));
			if( resultInvoice.has("ValueDiscount") ) {
				resultMap.put("ValueDiscount", resultInvoice.getDecimal("ValueDiscount"));
			}
			
			RecordCursor addVatSt = DbConnectionFactory.query(session, selectItemsSql, params, new ReceiptItemRowMapper(pInvoiceId, getKeyResolver(), session), false);
			DataList invoiceItems = new DataList(ValueType.STRUCT); 
			
			while(addVatSt.next()) {
				DataRecord currS = addVatSt.getRecord();
				invoiceItems.add(currS);
			}
			addVatSt.close();
			// DocItems is put only when at least one item exists, while InvoicePayments is always
			// put, possibly empty.
			if(invoiceItems.size() > 0){
				resultMap.put("DocItems", invoiceItems);	
			}
            
            RecordList paymentTable = readReceiptPaymentRows(pInvoiceId, session, false); 
            resultMap.put("InvoicePayments", paymentTable);

			String serviceRef = "";
			HashMap<Integer, String> memDesc = new HashMap<>();
            
            RecordList descs = readReceiptDescriptions(session, pInvoiceId, getKeyResolver(), false );
            for(int i =0;i<descs.size();i++){
            	DataRecord recDesc = (DataRecord) descs.get(i);
            	int descType = recDesc.getInteger("Type");
            	String desc = recDesc.getString("Description");
            	// If several descriptions share a Type, the later row overwrites the earlier one,
            	// so only one text per type is used.
            	memDesc.put(descType, desc);
            }
            
            resultMap.put("CustomerPrintData", PrintDataMapper.customerPrintData(memDesc,false));
            resultMap.put("TaxPayerPrintData", PrintDataMapper.taxPayerPrintData(memDesc,false));
            
            // A stored type 54 amount takes precedence. Only when it is missing or empty are the
            // payment rows summed, and an empty payment table gives zero.
            String paidInPos = memDesc.get(54);
            if(paidInPos != null && paidInPos.length() > 0){
                resultMap.put("PaidInPos", AmountFactory.of(paidInPos).toBigDecimal());
            }else{
            	// no stored amount: sum the payment rows
            	Amount resultPayment = AmountFactory.ZERO;
            	for(int i=0;i<paymentTable.size();i++){
            		DataRecord paytable = (DataRecord)paymentTable.get(i);
            		resultPayment = resultPayment.add(AmountFactory.of(paytable.getDecimal("Value")));
            	}
            	resultMap.put("PaidInPos",resultPayment.toBigDecimal());
            }
            
            String mainPaymentType = memDesc.get(55);
            if(mainPaymentType != null && mainPaymentType.length() > 0){
                // Integer.valueOf throws NumberFormatException on non-numeric text. Neither catch
                // below handles it, so it leaves the method unwrapped.
                resultMap.put("MainPaymentFormType", Integer.valueOf(mainPaymentType));
            }
            
            
            DataMap additionalField = new DataMap();
            String regNo = memDesc.get(3);
    		if (regNo != null && regNo.length() > 0) {
    			additionalField.put("RegistrationNumber", regNo);
    		}
    		String name = memDesc.get(4);
    		if (name != null && name.length() > 0) {
    			additionalField.put("Name", name);
    		}
    		
    		String meterInfo = memDesc.get(5);
    		if (meterInfo != null && meterInfo.length() > 0) {
    			additionalField.put("MeterInfo", meterInfo);
    		}
    		
    		String comment = memDesc.get(6);
    		if (comment != null && comment.length() > 0) {
    			additionalField.put("Comment", comment);
    		}
    		
    		String carType = memDesc.get(7);
    		if (carType != null && carType.length() > 0) {
    			additionalField.put("CarType", carType );
    		}
    		
    		String keyToOriginalReceipt = memDesc.get(48);
    		if (keyToOriginalReceipt != null && keyToOriginalReceipt.length() > 0) {
    			// Also parsed with Integer.valueOf, with the same unwrapped failure on non-numeric
    			// text.
    			additionalField.put("OriginalReceiptExtId", Integer.valueOf(keyToOriginalReceipt));
    		}
    		
    		String bank = memDesc.get(119);
    		if (bank != null && bank.length() > 0) {
    			resultMap.put("SklepBankNazwa", bank);
    		}
    		
    		String bankAccount = memDesc.get(120);
    		if (bankAccount != null && bankAccount.length() > 0) {
    			resultMap.put("SklepKontoBankowe", bankAccount );
    		}
    		resultMap.put("AdditionalInfo", additionalField);
    	    		
    		// Description type 1 is exposed at the top level as "Comment" and defaults to "". Type
    		// 6 goes to AdditionalInfo under the same key.
    		String commentDesc = memDesc.get(1);
    		if(commentDesc == null) {
    			commentDesc = "";
    		}
    		resultMap.put("Comment", commentDesc);
    		
    		
    		String groups = "";
    		groups = memDesc.get(125);
    		if(groups == null) {
    			groups = "";
    		}
    		resultMap.put("groupsGTU", groups);

    		
	        return resultMap;
		} catch (RecordException e2) {
			e2.printStackTrace();
			throw new DbException("TDbibDocument.readReceiptInvoiceInfoById ", e2);
		} catch (DbException e2) {
			e2.printStackTrace();
			throw new DbException("TDbibDocument.readReceiptInvoiceInfoById ", e2);
		}finally{
			if(qCloseSession){
				session.close();
			}
		}	
	} 
	
	
	public static RecordList readReceiptLinks(ProductRef2 pReceiptId, DbConnection3 session, IdentifierFactory act, int reusltTypeId, boolean byId,  boolean qCloseSession) throws DbException, RecordException {
		
		DataList theList = new DataList(ValueType.STRUCT); 

		ArrayList params = new ArrayList<>();
		int[] idPosId = act.getIntArrayValue(pReceiptId);
		params.add(NamedQueryParams.param("aPosId", idPosId[0]));
		params.add(NamedQueryParams.param("aReceiptId", idPosId[1]));
		// A reusltTypeId of -1 or less means every link type. Otherwise the Type parameter and
		// filter are added together, and buildReceiptLinkSql must follow the same test.
		if(reusltTypeId > -1) {
			params.add(NamedQueryParams.param("Type", reusltTypeId));
		}

		String querry = buildReceiptLinkSql(reusltTypeId, byId);
		
		RecordCursor updSt = NamedQueryParams.query(session, querry, params, new ReceiptToReceiptRowMapper(act, byId), qCloseSession);

		while(updSt.next()) {
			DataRecord currS = updSt.getRecord();
			theList.add(currS);
		}
		updSt.close();
		
		return theList;
	}
	
	/**
	 * Left joins keep links whose receipt rows are missing. In that case DocNr, DocNr2, type1 and
	 * type2 come back null.
	 */
	private static String buildReceiptLinkSql(int reusltTypeId, boolean byId) {
		
		String querry = "SELECT RR.*, R1.DocNr as DocNr, R2.DocNr as DocNr2, R1.type as type1, R2.type as type2 FROM ReceiptToReceipt RR "
						+ " left join Receipt R1 on (RR.ReceiptId = R1.ReceiptId AND RR.PosId = R1.PosId) ";
		querry += " left join Receipt R2 on (RR.ReceiptId2 = R2.ReceiptId AND RR.PosId2 = R2.PosId) Where ";
		// byId: look the receipt up as the target side of the link
		if(byId) {
			querry += "RR.ReceiptId2=:aReceiptId AND RR.PosId2=:aPosId";
		} else {
			querry += "RR.ReceiptId=:aReceiptId AND RR.PosId=:aPosId";
		}
		if(reusltTypeId > -1) {
			querry += " AND RR.Type = :Type ";
		}
		
		return querry;
	}

	private static DataList readReceiptPaymentRows(ProductRef2 invoiceId, DbConnection3 session, boolean qCloseSession) throws DbException {
		try {
			DataList table = new DataList(ValueType.STRUCT); 
			DataRecord resultdata = null;
			String query = "Select * from ReceiptPayment where ReceiptId = :receiptId and PosId = :PosId";
			ArrayList parameter = new ArrayList<>();
			// Ids come from IdentifierFactories.create(), not from the active converter, with [0]
			// PosId and [1] ReceiptId.
			int[]idPosId = IdentifierFactories.create().getIntArrayValue(invoiceId);
			parameter.add(NamedQueryParams.param("receiptId", idPosId[1]));
			parameter.add(NamedQueryParams.param("PosId", idPosId[0] ));
			RecordCursor data = NamedQueryParams.query(session, query, parameter , (QueryOptions) null, false);
			
			while (data.next()) {
				resultdata = data.getRecord(); 
				table.add(resultdata);
			}
			data.close();
			return table;
		} catch (RecordException e) {
			throw new DbException(e.getMessage(),e);
		}finally{
			// The session is closed only on request and only when present. The caller passes false
			// so it can keep using the session.
			if(qCloseSession && session != null){
				session.close();
			}
		}
		
	}
	
	
	private static void resetPrinterNumber(ProductRef2 recId, DbConnection3 session, boolean qCloseSession) throws DbException, RecordException {
		
		int[] idPosId = getKeyResolver().getIntArrayValue(recId);
		ArrayList params = new ArrayList<>();
		// Order here is ReceiptId, then PosId, which is the reverse of the read queries.
		params.add(DbConnectionFactory.param(1, idPosId[1]));
		params.add(DbConnectionFactory.param(2, idPosId[0]));
		
		DbConnectionFactory.execute(session, buildPrinterNumberResetSql(), params, "", qCloseSession);	
	}
	
	public static String documentNumberFor(DbConnection3 session, DocumentFormulaType type, boolean qCloseSession) throws DbException {
		return documentNumberFormat(session, type, 0, qCloseSession);
	}

	public static String documentNumberFormat(DbConnection3 session, DocumentFormulaType type, int cType, boolean qCloseSession) throws DbException {

		String format = "";
		String typeName = "";
		try {
			try {
				typeName = documentTypeNameFor(type, cType);
				format = DocumentNumberFormats.read(session, "config", "DocFormatNumber", typeName, false);
			} catch (DbException e) {
				// no stored format; the default below is used
				format = "";
			} catch (RecordException e) {
				format = "";
			}

			// Any failure reading the stored format is swallowed above and treated as "no format",
			// so a database error falls through to the built-in default.
			if(format.length() == 0) {
				switch(type) {
				case RECEIPTREFUND: { format = "ZWPAR/\\r/\\N"; } break;
				case INVOICEFORRECEIPT: { 
						format = "FVKL/\\r/\\N"; 
						// The variant with the \B prefix applies only when cType equals the
						// rrkFakturaDoParagonuZNIP code. documentNumberFor passes 0, so it always
						// gets the plain format.
						if(cType == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getCode()) {
							format = "\\BFVKLN/\\r/\\N";
						}
					}
					break;
				case FORMULA: { format = "REC/\\r/\\N"; } break;
				case FORMULA_CORRECTION: { format = "REC/\\r/\\N"; } break;
				case NON_CANCEL_RECEIPT:
				case CANCEL_RECEIPT: { format = "DF/PAR/\\r\\M\\D/\\N/\\k"; } break;
				case PAY_OUT:
				case SAFE_PAY_OUT:
				case SAFE_CLOSE:
				case SAFE_INVENTORY:
				case SAFE_RELEASE: 
					{ format = "WYP/\\r\\M\\D/\\N/\\k";
					} break;
				case PAY_IN:
				case SAFE_PAY_IN:
				case SAFE_ACCEPTATION: 
				case SAFE_OPEN: 
					{ format = "WPL/\\r\\M\\D/\\N/\\k";
					} break;
				case DOCUMENT_ON_OPEN: { format = "OTWKAS/\\r/\\N/\\k"; } break;
				case DOCUMENT_ON_CLOSE: { format = "ZMKAS/\\r/\\N/\\k"; } break;
				case RECEIPTREFUNDINVOICE: { 
					format = "FVK/\\r/\\N"; 
					if(cType == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getCode()) {
						format = "\\BKOFVKLN/\\r/\\N";
					}
				} break;
				case NOTAOBCIAZENIOWA: { format = "SP_WIN/\\r/\\N/\\k"; } break; 
				case WYDANIE_PREZENTU: { format = "WP_LOJAL/\\r/\\N/\\k"; } break; 
				case PRZYJECIE_ZUZYTYCH_OPAKOWAN: { format = "ZW_LOJAL/\\r/\\N/\\k"; } break; 
				case RECEIPTEXTERNALRELEASE:
					{ format = "WZPAR\\r\\M\\D/\\N/\\k";} break; 
				case EXTERNALRELEASE: { format = "WZ\\r\\M\\D/\\N/\\k"; } break; 
				case DOMESTIC_RELEASE: { format = "RW\\r\\M\\D/\\N/\\k"; } break; 
				case STAN_STACJI: { format = "ST_ST/\\r/\\N"; } break;
				case Faktura_Fiskalna: { format = "FVP/\\r/\\N"; }break;
				case Faktura_Fiskalna_Korekta: { format = "FKVP/\\r/\\N"; }break;
				case ZAMROZENIE_REMANENTU: { format = "INW_MOB/\\r/\\N"; }break;
				case OBROT_OPAKOWANIAMI: { format = "OPAK/FK/\\r/\\N"; } break;
				case KP: { 
					format = "KP/\\r\\M\\D/\\N"; 
				} break;
				default:
					break;
				}

				// store the default so it can be edited in the configuration
				if(format.length() > 0) {
					DocumentNumberFormats.write(session, "config", "DocFormatNumber", typeName, format);
				}
			}
		} finally {
			if(qCloseSession) {
				session.close();
			}
		}

		// The "/SF" suffix is added after the stored or default format is resolved, so it is never
		// written to the configuration. A stored format that already ends in "/SF" would get it
		// twice for the safe types.
		switch(type) {

		case SAFE_OPEN: 
		case SAFE_CLOSE: 
		case SAFE_PAY_IN: 
		case SAFE_PAY_OUT:
		case SAFE_ACCEPTATION:
		case SAFE_RELEASE:
		case SAFE_INVENTORY:
			format += "/SF";
			break;
		default:
			break;
		}

		return format;
	}
	
	
	public static String updateDocNrAndCounter(DbConnection3 session, DocumentFormulaType docType, int dtSubType, int aCounter, ProductRef2 aRef, DatePeriod aDatePeriod, boolean qCloseSession) throws DbException {

		try {
			// False keeps the session open, because this method still needs it to read the POS and
			// run the update.
			String docFormat = documentNumberFormat(session, docType, dtSubType, false );	
			int[] idPosId = getKeyResolver().getIntArrayValue(aRef);
			
			DataRecord posData = PosDbOperator.readPos(session, getKeyResolver().createIntIdentifier(idPosId[0]), getKeyResolver(), false);
			Integer posNumber = posData.getInteger("Number");
			String docNr = "";
			// With an empty format, docNr stays "" and the update below still runs, clearing the
			// stored number while setting the counter.
			if(docFormat.length() != 0) {
				FormatSettings text = TextFormatter.createOptions();
				text.setCounter(aCounter);
				text.setDocCounter(aCounter);
				
				text.setSource(aDatePeriod);
				text.setPosNumber(posNumber);
				text.setReceiptId(idPosId[1]);
				// The extra counter is set only once cachedId holds a value. Until then the
				// formatter uses whatever it has by default.
				if(cachedValue != null){
					text.setExtraCounter(cachedValue.intValue());
				}
				docNr = TextFormatter.format(docFormat, text);
			}

			
			// Positional order is docNr, counter, PosId, ReceiptId. It must match the placeholders
			// of the statement built below.
			ArrayList params = new ArrayList<>();
			params.add(DbConnectionFactory.param(1, docNr));
			params.add(DbConnectionFactory.param(2, aCounter));
			params.add(DbConnectionFactory.param(3, idPosId[0]));
			params.add(DbConnectionFactory.param(4, idPosId[1]));

			String qwery = buildDocNrUpdateSql();			
			DbConnectionFactory.execute(session, qwery, params, "", false);
			
			return docNr;
		} catch (RecordException e) {
			throw new DbException("TDbLibDocument:updateDocNrAndCounter", e);
		} catch (DbException e) {
			throw new DbException("TDbLibDocument:updateDocNrAndCounter", e);
		}finally {
			if(qCloseSession) {
				session.close();
			}
		}
	}

	/**
	 * The document-level value wins. Otherwise the first item carrying a non-null value is used,
	 * and 0 is returned when none has one or a RecordException occurs.
	 */
	static int getDiscountRoundupMethod(DataRecord document){
		try {
			if (document.has("DiscountRoundupMethod") && document.getInteger("DiscountRoundupMethod") != null) {
				return document.getInteger("DiscountRoundupMethod");
			} else if (document.has("DocItems") && document.getList("DocItems") != null){
				// fall back to the first item that carries the method
				RecordList items = document.getList("DocItems");
				for(int i = 0; i < items.size(); i++){
					DataRecord item = (DataRecord)items.get(i);
					if(item.has("DiscountRoundupMethod") && item.getInteger("DiscountRoundupMethod") != null){
						return item.getInteger("DiscountRoundupMethod");
					}
				}
			}
		} catch (RecordException re) {
			re.printStackTrace();
		}
		return 0;			
	}

	/**
	 * Saves one ReceiptVat row per entry of vatRates. A ConfigException is rethrown as
	 * DbException, and the loop stops at the first failure, keeping rows already saved.
	 */
	public static void writeVatRateInfo(ProductRef2 receiptKey, RecordList vatRates, DbConnection3 session,
			IdentifierFactory docIdHelper, boolean dbibSumedVatRate, boolean ownSession) throws DbException {
		try {
			for (int i = 0; i < vatRates.size(); i++) {
				DataRecord vatData = (DataRecord) vatRates.get(i);
				try {
					Amount vatRate = AmountFactory.ZERO;
					// With summed rates the rate is nested as VatRate.Value; otherwise VatRate
					// holds the value directly.
					if (dbibSumedVatRate) {
						vatRate = AmountFactory.of(vatData.getRecord("VatRate").getValue("Value"));
					} else {
						vatRate = AmountFactory.of(vatData.getValue("VatRate"));
					}

					// getIds returns {PosId, ReceiptId}. One row is saved per VAT rate, each with
					// index 0.
					ReceiptVatRecord notaUbezpieczenia17Side = new ReceiptVatRecord();
					notaUbezpieczenia17Side.setPosId(docIdHelper.getIntArrayValue(receiptKey)[0]);
					notaUbezpieczenia17Side.setReceiptId(docIdHelper.getIntArrayValue(receiptKey)[1]);
					notaUbezpieczenia17Side.setIndex(0);
					notaUbezpieczenia17Side.setVatRate(vatRate);
					notaUbezpieczenia17Side.setNetto(AmountFactory.of(vatData.getValue("Netto")));
					notaUbezpieczenia17Side.setVat(AmountFactory.of(vatData.getValue("Vat")));
					notaUbezpieczenia17Side.setBrutto(AmountFactory.of(vatData.getValue("Brutto")));
					notaUbezpieczenia17Side.save(true, session, false);
				} catch (RecordException e) {
					throw new DbException(
							"Błąd w funkcji  TDbLibDocument.vatRateInfoWrite " + e.getMessage(), e);
				}
			}
		} finally {
			// The session is released here even when a save fails, but only if this call owns it.
			if (ownSession) {
				session.release();
			}
		}
	}

	public static void deleteVatRateInfo(ProductRef2 receiptKey, DbConnection3 session, boolean ownSession)
			throws DbException {
		ArrayList parameters = new ArrayList();
		try {
			// Positional order follows the SQL: parameter 1 is ReceiptId (ids[1]) and parameter 2
			// is PosId (ids[0]).
			parameters.add(DbConnectionFactory.param(1, getKeyResolver().getIntArrayValue(receiptKey)[1]));
			parameters.add(DbConnectionFactory.param(2, getKeyResolver().getIntArrayValue(receiptKey)[0]));
			DbConnectionFactory.execute(session, deleteReceiptVatQuery, parameters, "", false);
		} catch (RecordException e) {
			throw new DbException("Błąd w funkcji TDbLibDocument.vatRateInfoDelete " + e.getMessage(),
					e);
		}
	}

	/**
	 * Delegates with docType moved after isItemsLoaded and the last two arguments null. Keep the
	 * argument order in mind when editing either signature.
	 */
	public static DataRecord fetchReceiptRecord(DataRecord receiptRecord, DocumentFormulaType docType,
			DbConnection3 session, String PosId, ProductRef2 params, ProductRef2 isItemsLoaded,
			boolean loadItems, boolean isGetDailySales, boolean isItemsFilled) throws DbException {
		return prepareDocument(receiptRecord, session, PosId, params, isItemsLoaded, docType,
				loadItems, isGetDailySales, isItemsFilled, null, null);
	}

	/**
	 * Same query as readDocumentTypeId, but the Type code is mapped to the enum. Any failure is
	 * printed and rethrown as DbException.
	 */
	public static DocumentFormulaType readDocTypeEnum(DbConnection3 session, ProductRef2 receiptKey, boolean ownSession)
			throws DbException {
		try {
			int ids[] = getKeyResolver().getIntArrayValue(receiptKey);
			// obiekty senderki
			ArrayList paramValues = new ArrayList();
			// parametry senderki
			paramValues.add(NamedQueryParams.param("dPosId", ids[0]));
			paramValues.add(NamedQueryParams.param("dReceiptId", ids[1]));
			// wykonanie senderki
			DataRecord rs = NamedQueryParams.querySingle(session, selectReceiptTypeSql, paramValues, (QueryOptions) null,
					"Błąd w funkcji TDbibDocument.readDocTypeById", false);
			// wynik senderki
			return ReceiptDbLib.docTypeFromCode(rs.getInteger("Type").intValue());
		} catch (RecordException e) {
			e.printStackTrace();
			throw new DbException("TDbibDocument.readDocTypeById ", e);
		} catch (DbException e) {
			e.printStackTrace();
			throw new DbException("TDbibDocument.readDocTypeById ", e);
		} finally {
			if (ownSession) {
				session.release();
			}
		}
	}

	/**
	 * Returns the raw Type code from Receipt for the receipt's PosId and ReceiptId.
	 */
	public static int readDocumentTypeId(DbConnection3 session, ProductRef2 receiptKey, boolean ownSession)
			throws DbException {
		try {
			int ids[] = getKeyResolver().getIntArrayValue(receiptKey);
			// obiekty senderki
			ArrayList paramValues = new ArrayList();
			// parametry senderki
			paramValues.add(NamedQueryParams.param("dPosId", ids[0]));
			paramValues.add(NamedQueryParams.param("dReceiptId", ids[1]));
			// wykonanie senderki
			DataRecord rs = NamedQueryParams.querySingle(session, selectReceiptTypeSql, paramValues, (QueryOptions) null,
					"Błąd w funkcji TDbibDocument.readDocumentTypeById", false);
			// wynik senderki
			return rs.getInteger("Type").intValue();
		} catch (RecordException e) {
			e.printStackTrace();
			throw new DbException("TDbibDocument.readDocumentTypeById ", e);
		} catch (DbException e) {
			e.printStackTrace();
			throw new DbException("TDbibDocument.readDocumentTypeById ", e);
		} finally {
			if (ownSession) {
				session.release();
			}
		}
	}

	/**
	 * Returns the Type and IsActive row as-is via selectFirst, without mapping it.
	 */
	public static DataRecord readDocumentTypeAndActive(DbConnection3 dbSession, ProductRef2 receiptGroupBy,
			boolean ownSession) throws DbException {
		try {
			int ids[] = getKeyResolver().getIntArrayValue(receiptGroupBy);
			// obiekty senderki
			ArrayList paramValues = new ArrayList();
			// parametry senderki
			paramValues.add(NamedQueryParams.param("dPosId", ids[0]));
			paramValues.add(NamedQueryParams.param("dReceiptId", ids[1]));
			// wykonanie senderki
			return NamedQueryParams.querySingle(dbSession, selectReceiptTypeSql, paramValues, (QueryOptions) null, false);
		} catch (RecordException e) {
			e.printStackTrace();
			throw new DbException(
					"Błąd w funkcji TDbLibDocument.readDocumentTypeAndIsActiveById", e);
		} catch (DbException e) {
			e.printStackTrace();
			throw new DbException(
					"Błąd w funkcji TDbLibDocument.readDocumentTypeAndIsActiveById", e);
		} finally {
			if (ownSession) {
				dbSession.release();
			}
		}
	}

	/**
	 * Deletes the receipt's rows from the given table, matched by PosId and ReceiptId. The session
	 * is released afterwards only if ownSession.
	 */
	public static void deleteRowsFromTable(String table, ProductRef2 params, DbConnection3 session,
			IdentifierFactory idHelper, boolean ownSession) throws DbException, RecordException {

		try {
			// obiekty senderki
			ArrayList paramValues = new ArrayList();

			int ids[] = idHelper.getIntArrayValue(params);

			paramValues.add(NamedQueryParams.param("PosId", ids[0]));
			paramValues.add(NamedQueryParams.param("ReceiptId", ids[1]));
			NamedQueryParams.execute(session, buildReceiptChildDeleteSql(table), paramValues, "", false);

		} finally {
			if (ownSession) {
				session.release();
			}
		}
	}

	public static DataRecord readDocumentRow(DbConnection3 session, ProductRef2 params, boolean isAssortmentCode)
			throws Exception {
		DataRecord rs = readReceiptInvoiceInfoById(session, params, true, isAssortmentCode);
		return rs;
	}

	/**
	 * Passing 0 as the segment yields the base names, without the NIP or split-payment suffix.
	 */
	public static String documentTypeName(DocumentFormulaType type) {
		return documentTypeNameFor(type, 0);
	}

	/**
	 * typeSegment matters only for INVOICEFORRECEIPT and RECEIPTREFUNDINVOICE (the NIP variant)
	 * and for FAKTURA_VAT (the split-payment variant). All other types ignore it.
	 */
	public static String documentTypeNameFor(DocumentFormulaType type, int typeSegment) {
		String s = "";

		// Types not listed return "". A null type throws NullPointerException from the switch.
		switch (type) {
		case RECEIPTREFUND:
			s = "ReceiptRefund";
			break;
		case INVOICEFORRECEIPT:
			s = "VatInvoice";
			if (typeSegment == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getCode()) {
				s = "VatInvoiceReceiptWithNIP";
			}
			break;
		case FORMULA:
			s = "Formula";
			break;
		case FORMULA_CORRECTION:
			s = "FormulaCorrection";
			break;
		case CANCEL_RECEIPT:
		case NON_CANCEL_RECEIPT:
			s = "Receipt";
			break;
		case PAY_IN:
		case SAFE_OPEN:
		case SAFE_PAY_IN:
		case SAFE_ACCEPTATION:
			s = "PayIn";
			break;
		case SAFE_CLOSE:
		case SAFE_PAY_OUT:
		case SAFE_RELEASE:
		case SAFE_INVENTORY:
		case PAY_OUT:
			s = "PayOut";
			break;
		case DOCUMENT_ON_OPEN:
			s = "DocumentOnOpen";
			break;
		case DOCUMENT_ON_CLOSE:
			s = "CashierClearing";
			break;
		case RECEIPTREFUNDINVOICE:
			s = "ReceiptRefundInvoice";
			if (typeSegment == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getCode()) {
				s = "ReceiptRefundInvoiceWithNIP";
			}
			break;
		case RECEIPTEXTERNALRELEASE:
			s = "ReceiptExternalRelease";
			break;
		case EXTERNALRELEASE:
			s = "ExternalRelease";
			break;
		case DOMESTIC_RELEASE:
			s = "DomesticRelease";
			break;
		case NOTAOBCIAZENIOWA:
			s = "NotaObciazeniowa";
			break;
		case WYDANIE_PREZENTU:
			s = "WydaniePrezentu";
			break;
		case PRZYJECIE_ZUZYTYCH_OPAKOWAN:
			s = "PrzyjecieZuzytychOpakowan";
			break;
		case PRZESUNIECIE_TOWARU:
			s = "PrzesuniecieZTowaruNaTowar";
			break;
		case Faktura_Fiskalna:
			s = "FakturaFiskalna";
			break;
		case Faktura_Fiskalna_Korekta:
			s = "FakturaFiskalnaKorekta";
			break;
		case FAKTURA_VAT:
			s = "VatInvoiceOwn";
			if (typeSegment == DocumentKind.tdFakturaVatSplitPayment.getCode()) {
				s = "VatInvoiceOwnSplitPayment";
			}
			break;
		case ZAMROZENIE_REMANENTU:
			s = "InventoryFreeze";
			break;
		case RECEIPT_REFUND_NIP_450zl:
			s = "RECEIPT_REFUND_NIP_450zl";
			break;
		case OBROT_OPAKOWANIAMI:
			s = "MiniMarektDoc1026";
			break;
		case KP:
			s = "CashRegisterPayIn";
			break;
		}
		return s;
	}

	/**
	 * Finds receipts by customer card number. Rows are mapped by CustomerCardRowHandler using the
	 * given helper.
	 */
	public static RecordCursor findByCustomerCard(DbConnection3 session, IdentifierFactory receiptGroupBy,
			String cardNumber) throws DbException {
		ArrayList paramValues = new ArrayList();
		paramValues.add(NamedQueryParams.param("CustomerCard", cardNumber));
		return NamedQueryParams.query(session, receiptsByCustomerQuery, paramValues,
				new CustomerCardRowHandler(receiptGroupBy), true);
	}

	/**
	 * Every delete passes ownSession false, so the caller's session stays open across all thirteen
	 * table deletes.
	 */
	static void clearReceiptTables(ProductRef2 params, DbConnection3 session) throws DbException, RecordException {
		DbLibDocument.deleteRowsFromTable("PaymentPlan", params, session, getKeyResolver(), false);
		DbLibDocument.deleteRowsFromTable("ReceiptVat", params, session, getKeyResolver(), false);
		DbLibDocument.deleteRowsFromTable("ReceiptItemIndex", params, session, getKeyResolver(), false);
		DbLibDocument.deleteRowsFromTable("ReceiptItemRule", params, session, getKeyResolver(), false);

		DbLibDocument.deleteRowsFromTable("DocItemExt", params, session, getKeyResolver(), false);
		DbLibDocument.deleteRowsFromTable("ReceiptItem", params, session, getKeyResolver(), false);
		DbLibDocument.deleteRowsFromTable("ReceiptDescription", params, session, getKeyResolver(), false);
		DbLibDocument.deleteRowsFromTable("AddReceiptOperator", params, session, getKeyResolver(), false);

		DbLibDocument.deleteRowsFromTable("ReceiptToReceipt", params, session, getKeyResolver(), false);
		DbLibDocument.deleteRowsFromTable("ReceiptCoupon", params, session, getKeyResolver(), false);
		DbLibDocument.deleteRowsFromTable("ReceiptBill", params, session, getKeyResolver(), false);
		DbLibDocument.deleteRowsFromTable("ReceiptPayment", params, session, getKeyResolver(), false);

		DbLibDocument.deleteRowsFromTable("ReceiptCurrency", params, session, getKeyResolver(), false);
	}

	public static void clearReceiptData(ProductRef2 receiptGroupBy, DbConnection3 session,
			IdentifierFactory attributes, boolean ownSession) throws DbException {
		deleteReceiptDescription(session, receiptGroupBy, 25, attributes, false);

		writeReceiptBillByIndex(session, receiptGroupBy, 25, "2", "", false, false);
	}

	/**
	 * Rewrites the receipt's payments. Before replacing them, it appends a snapshot of the current
	 * ReceiptPayment/ReceiptCurrency rows to the type-27 description. The transaction is begun,
	 * committed and rolled back only when isNew. The session is released only when
	 * isVoucherIssuing. The two flags act independently.
	 */
	public static void updatePaymentMethod(CurrencyPaymentList payments, ProductRef2 params, DbConnection3 session,
			boolean isNew, boolean isVoucherIssuing) throws DbException {
		try {
			if (isNew) {
				beginTransaction(session);
			}

			String infoDescription;
			int ids[] = getKeyResolver().getIntArrayValue(params);
			Pos72ReceiptDescription obj = new Pos72ReceiptDescription();
			obj.setReceiptId(Integer.valueOf(ids[1]));
			obj.setPosId(Integer.valueOf(ids[0]));
			obj.setType(new Integer(27));
			obj.select(session, false);
			String infoValue = obj.getValue();
			// A missing description is treated as empty, so no leading "@" is written for the
			// first snapshot.
			if (infoValue == null) {
				infoValue = "";
			}

			StringBuilder descr = new StringBuilder("");

			if (infoValue != null) {
				if (infoValue.length() > 0) {
					descr.append(infoValue);
					descr.append("@");
				}
			}

			StringBuilder paymentSelect = new StringBuilder("");
			paymentSelect.append("select ");
			paymentSelect.append("rp.PaymentFormId as PaymentFormId, ");
			paymentSelect.append("rp.CurrencyId as CurrencyId, ");
			paymentSelect.append("rp.Value as Value, ");
			paymentSelect.append("rp.ValueInCurrency as ValueInCurrency, ");
			paymentSelect.append("rp.Change as Change, ");
			paymentSelect.append("rp.ChangeInCurrency as ChangeInCurrency, ");

			paymentSelect.append("rp.Description as Description, ");

			paymentSelect.append("rc.CurrencyRate as CurrencyRate, ");
			paymentSelect.append("rc.Total as Total, ");
			paymentSelect.append("rc.TotalInCurrency as TotalInCurrency ");
			paymentSelect.append("from ReceiptPayment rp ");
			paymentSelect.append("join ReceiptCurrency rc on rp.CurrencyId = rc.CurrencyId ");
			paymentSelect
					.append("where rp.ReceiptId = :RecId1 and rc.ReceiptId = :RecId2 and rp.PosId = :PosId1 and rc.PosId = :PosId2");

			ArrayList params2 = new ArrayList();
			params2.add(NamedQueryParams.param("RecId1", ids[1]));
			params2.add(NamedQueryParams.param("RecId2", ids[1]));
			params2.add(NamedQueryParams.param("PosId1", ids[0]));
			params2.add(NamedQueryParams.param("PosId2", ids[0]));

			DataRecord row = null;
			QueryOptions exc = null;
			RecordCursor paymentRs = NamedQueryParams.query(session, paymentSelect.toString(), params2,
					exc, false);
			// previous payments are kept in the description as "|"-separated entries
			StringBuilder descr2 = new StringBuilder("");
			// Only payments whose currency has a ReceiptCurrency row for the same receipt are
			// joined in. Each entry is stamped with the current time, not the original payment
			// time.
			while (paymentRs.next()) {
				row = paymentRs.getRecord();

				ShiftEvent ev = new ShiftEvent();

				ev.setPaymentFormId(row.getInteger("PaymentFormId").intValue());

				ev.setCurrencyId(row.getInteger("CurrencyId").intValue());
				ev.setValue(AmountFactory.of(row.getValue("Value")));
				ev.setValueInCurrency(AmountFactory.of(row.getValue("ValueInCurrency")));
				ev.setChange(AmountFactory.of(row.getValue("Change")));
				ev.setChangeInCurrency(AmountFactory.of(row.getValue("ChangeInCurrency")));
				ev.setDescription(row.getString("Description"));
				ev.setCurrencyRate(AmountFactory.of(row.getValue("CurrencyRate")));
				ev.setTotal(AmountFactory.of(row.getValue("Total")));
				ev.setTotalInCurrency(AmountFactory.of(row.getValue("TotalInCurrency")));

				ev.setDate(DateUtils.now());

				if (descr2.length() > 0) {
					descr2.append("|");
				}
				descr2.append(ShiftEvent.toDescription(ev));
			}

			// The description grows as "older@snapshot", with entries inside one snapshot joined
			// by "|". For example, stored "A|B" plus current rows C, D gives "A|B@C|D". If there
			// are no current rows, the result ends in a bare "@".
			descr.append(descr2.toString());
			infoDescription = descr.toString();

			if (infoDescription == null) {
				infoDescription = "";
			}

			obj.setValue(infoDescription);

			// The snapshot must be saved before the deletes below, because it is read from the
			// very rows they remove.
			obj.save(session, "", false, new String[] { "" });

			deleteRowsFromTable("ReceiptPayment", params, session, getKeyResolver(), false);

			deleteRowsFromTable("ReceiptCurrency", params, session, getKeyResolver(), false);

			// One ReceiptCurrency row per currency. A currency is skipped only when both its total
			// and its change in currency are zero, so a change-only currency is still written.
			for (int paymentIndex = 0; paymentIndex < payments.size(); paymentIndex++) {
				CurrencyPayment currency = payments.get(paymentIndex);

				// Jeżeli dodana waluta ma zerowa wartość to nie uwzgledniamy tego w
				// dokumencie
				if (currency.getTotalInCurrency().isZero() && currency.getChangeInCurrency().isZero()) {
					continue;
				}

				ArrayList parameters = new ArrayList();
				parameters.add(DbConnectionFactory.param(1, ids[0]));
				parameters.add(DbConnectionFactory.param(2, ids[1]));
				parameters.add(DbConnectionFactory.param(3, getKeyResolver().getIntValue(currency.getCurrencyId())));
				parameters.add(DbConnectionFactory.param(4, currency.getRate()));
				parameters.add(DbConnectionFactory.param(5, currency.getTotal()));
				parameters.add(DbConnectionFactory.param(6, currency.getTotalInCurrency()));

				DbConnectionFactory.execute(session, buildCurrencyInsertSql(), parameters, "", false);

			}

			for (int paymentIndex = 0; paymentIndex < payments.size(); paymentIndex++) {
				CurrencyPayment currency = payments.get(paymentIndex);

				for (int pozycjaIndex = 0; pozycjaIndex < currency.getEntryCount(); pozycjaIndex++) {
					PaymentEntry pozycja = currency.getEntry(pozycjaIndex);

					// A non-zero entry is always written. Change columns are filled only for cash
					// forms, so the currency's change is stored against its cash entries and zero
					// elsewhere.
					if (!pozycja.getValueInCurrency().isZero()) {

						ArrayList parameters2 = new ArrayList();
						parameters2.add(DbConnectionFactory.param(1, getKeyResolver().getIntValue(pozycja.getPaymentForm().getId())));
						parameters2.add(DbConnectionFactory.param(2, getKeyResolver().getIntValue(currency.getCurrencyId())));
						parameters2.add(DbConnectionFactory.param(3, ids[0]));
						parameters2.add(DbConnectionFactory.param(4, ids[1]));
						parameters2.add(DbConnectionFactory.param(5, pozycja.getValue()));
						parameters2.add(DbConnectionFactory.param(6, pozycja.getValueInCurrency()));

						if (pozycja.getPaymentForm().getType() == Printer.CASH) {
							parameters2.add(DbConnectionFactory.param(7, currency.getChange()));
							parameters2.add(DbConnectionFactory.param(8, currency.getChangeInCurrency()));
						} else {
							parameters2.add(DbConnectionFactory.param(7, AmountFactory.ZERO));
							parameters2.add(DbConnectionFactory.param(8, AmountFactory.ZERO));
						}

						parameters2.add(DbConnectionFactory.param(9, pozycja.getDescription()));

						DbConnectionFactory.execute(session, insertPaymentSql, parameters2, "", false);
					} else {
						// A zero-value entry is still written when it is a cash form and the
						// currency gave change. This row carries the change amounts.
						if (!currency.getChangeInCurrency().isZero()) {
							if (pozycja.getPaymentForm().getType() == Printer.CASH) {

								ArrayList parameters3 = new ArrayList();

								parameters3.add(DbConnectionFactory.param(1, getKeyResolver().getIntValue(pozycja.getPaymentForm().getId())));
								parameters3.add(DbConnectionFactory.param(2, getKeyResolver().getIntValue(currency.getCurrencyId())));
								parameters3.add(DbConnectionFactory.param(3, ids[0]));
								parameters3.add(DbConnectionFactory.param(4, ids[1]));
								parameters3.add(DbConnectionFactory.param(5, pozycja.getValue()));
								parameters3.add(DbConnectionFactory.param(6, pozycja.getValueInCurrency()));

								parameters3.add(DbConnectionFactory.param(7, currency.getChange()));
								parameters3.add(DbConnectionFactory.param(8, currency.getChangeInCurrency()));

								parameters3.add(DbConnectionFactory.param(9, pozycja.getDescription()));

								DbConnectionFactory.execute(session, insertPaymentSql, parameters3, "", false);

							}
						}

					}
				}

			}

			// Runs inside the same transaction as the rewrite, so it is rolled back with it on
			// failure.
			touchDocumentLastUpdate(session, params, false, false);

			if (isNew) {
				commitTransaction(session);
			}

		} catch (DbCommitException e) {
			if (isNew) {
				rollbackTransaction(session);
			}
			throw new DbException(
					"Błąd w metodzie TDbLibDocument.updatePaymentMethod " + e.getMessage(), e);
		} catch (DbException e) {
			if (isNew) {
				rollbackTransaction(session);
			}
			e.printStackTrace();
			throw new DbException(
					"Błąd w metodzie TDbLibDocument.updatePaymentMethod " + e.getMessage(), e);
		} catch (RecordException e) {
			if (isNew) {
				rollbackTransaction(session);
			}
			throw new DbException(
					"Błąd w metodzie TDbLibDocument.updatePaymentMethod " + e.getMessage(), e);
		} catch (Exception e) {
			// Any failure is rolled back (when isNew) and rethrown as DbException with the cause
			// kept.
			if (isNew) {
				rollbackTransaction(session);
			}
			throw new DbException(
					"Błąd w metodzie TDbLibDocument.updatePaymentMethod " + e.getMessage(), e);
		} finally {
			if (isVoucherIssuing) {
				session.release();
			}
		}
	}

	/**
	 * Returns the most recent FiscalReport date for the PosId. It returns null both when there is
	 * no report and when the query throws DbException. ConfigException is rethrown.
	 */
	public static DatePeriod readFiscalReportDate(int referenceDay, DbConnection3 session, boolean isNew)
			throws RecordException {
		try {
			String selectSqlSender = "select * from FiscalReport where PosId = :PosId order by ReportDate desc";

			ArrayList senderParams = new ArrayList();

			// referenceDay is bound to the PosId column.
			senderParams.add(NamedQueryParams.param("PosId", referenceDay));

			DataRecord rs = NamedQueryParams.querySingle(session, selectSqlSender, senderParams,
					(QueryOptions) null, false);

			if (rs != null && rs.hasValue("ReportDate")) {
				return DateUtils.fromDate(rs.getDate("ReportDate"));
			}
		} catch (DbException e) {
			return null;
		} catch (RecordException e) {
			throw e;
		} finally {
			if (isNew) {
				session.release();
			}
		}

		return null;
	}

	/**
	 * Returns how many payment snapshots the type-27 description holds; see the split below.
	 */
	public static int countDescriptionParts(ProductRef2 params, DbConnection3 session, boolean isNew)
			throws DbException, RecordException {

		int numberOfDescriptionPieces = 0;

		try {
			int ids[] = getKeyResolver().getIntArrayValue(params);

			String infoValue;
			String infoDescription;

			Pos72ReceiptDescription obj = new Pos72ReceiptDescription();
			obj.setReceiptId(Integer.valueOf(ids[1]));
			obj.setPosId(Integer.valueOf(ids[0]));
			obj.setType(new Integer(27));
			obj.select(session, false);

			infoValue = obj.getValue();
			if (infoValue == null) {
				infoValue = "";
			}

			infoDescription = infoValue;

			if (infoDescription == null) {
				infoDescription = "";
			}

			// An empty or whitespace-only description counts as zero parts, not one.
			if (infoDescription.trim().length() > 0) {

				// Counts the "@"-separated snapshots written by updatePaymentMethod. For example,
				// "A|B@C" gives 2. String.split drops trailing empty pieces, so "A|B@" counts as
				// 1.
				String[] strings = infoDescription.split("[@]");

				numberOfDescriptionPieces = strings.length;

			}

		} catch (DbException e) {
			throw e;
		} catch (RecordException e) {
			throw e;
		} finally {
			if (isNew) {
				session.release();
			}
		}
		return numberOfDescriptionPieces;
	}

	/**
	 * Returns the receipt's Creation time, or null when the row or the value is absent. Exceptions
	 * propagate, and the session is released when isNew.
	 */
	public static DatePeriod readReceiptCreation(ProductRef2 params, DbConnection3 session, boolean isNew)
			throws DbException, RecordException {
		DatePeriod result = null;

		try {
			int[] ids = getKeyResolver().getIntArrayValue(params);

			String selectSqlSender = "select Creation from Receipt where PosId = :PosId and ReceiptId = :ReceiptId";

			ArrayList senderParams = new ArrayList();

			senderParams.add(NamedQueryParams.param("PosId", ids[0]));
			senderParams.add(NamedQueryParams.param("ReceiptId", ids[1]));

			DataRecord rs = NamedQueryParams.querySingle(session, selectSqlSender, senderParams,
					(QueryOptions) null, false);

			if (rs != null && rs.hasValue("Creation")) {
				result = DateUtils.fromDate(rs.getDate("Creation"));

			}
		} catch (DbException e) {
			throw e;
		} catch (RecordException e) {
			throw e;
		} finally {
			if (isNew) {
				session.release();
			}
		}

		return result;
	}

	public static DatePeriod getLastRateLogDate(DbConnection3 cnx, boolean newTran) throws DbException, RecordException {
		String sql;
		RecordCursor rs;
		try {
			// The Sybase variant puts the Date column name in brackets.
			sql = "select Date from RateLog order by Date desc";
			if (cnx.getDbType() == DbType.SYBASE)
				sql = "select [Date] from RateLog order by [Date] desc";
			rs = NamedQueryParams.query(cnx, sql, NamedQueryParams.newParams(), null, false);
			// Only the newest RateLog row is used. An empty table gives null.
			if (rs != null && rs.next())
				return DateUtils.fromDate(rs.current().getDate("Date"));
			else
				return null;
		} catch (DbException e) {
			throw e;
		} catch (RecordException e) {
			throw e;
		} finally {
			// As in the other methods here, newTran ends the transaction whether the body
			// succeeded or threw.
			if (newTran)
				cnx.endTransaction();
		}
	}

	public static void saveReceiptRates(DbConnection3 cnx, boolean newTran, int PosId, int ReceiptId, RecordList rCurrencies)
			throws DbException, RecordException {
		try {
			// A list holding only the default currency writes nothing. An empty list also writes
			// nothing, since the loop does not run.
			if (rCurrencies.size() == 1 && ((DataRecord) rCurrencies.get(0)).getRecord("Currency")
					.getBoolean("IsDefaultCurrency")) {
				return;
			}
			for (int idx = 0; idx < rCurrencies.size(); ++idx) {
				DataRecord rCurrency = ((DataRecord) rCurrencies.get(idx))
						.getRecord("Currency");
				if (!rCurrency.getBoolean("IsDefaultCurrency")) {
					int CurrencyId = getKeyResolver().getIntValue(
							rCurrency.getRef("CurrencyId"));
					BigDecimal Rate = rCurrency.getDecimal("Rate");
					Date RateLogDate = null;
					String SellTableNumber = null;
					// HasRateLog is optional. Without it the rate is stored with null date and
					// null table number.
					if (rCurrency.hasField("HasRateLog")
							&& rCurrency.getBoolean("HasRateLog")) {
						RateLogDate = rCurrency.getDate("Date");
						SellTableNumber = rCurrency.getString("SellTableNumber");
					}
					DbLibDocument.insertReceiptRateLog(cnx, false, PosId,
							ReceiptId, CurrencyId, 0, Rate, RateLogDate,
							SellTableNumber);
				}
			}
		} catch (RecordException e) {
			throw e;
		} catch (DbException e) {
			throw e;
		} finally {
			if (newTran)
				cnx.endTransaction();
		}
	}

	/**
	 * Copies non-default currency rates from the receipt linked in ReceiptToReceipt onto the given
	 * receipt.
	 */
	public static void copyReceiptRates(DbConnection3 cnx, boolean newTran,
			boolean skipLinking, int PosId, int ReceiptId) throws DbException, RecordException {
		int srcPosId;
		int srcReceiptId;
		StringBuilder sql;
		DataRecord rs;
		ArrayList pList;
		Date srcCreation;
		RecordCursor rs2;
		RecordCursor rateRs;
		try {
			srcPosId = 0;
			srcReceiptId = 0;
			sql = new StringBuilder("");
			sql.append("select PosId2, ReceiptId2 ");
			sql.append("from ReceiptToReceipt ");
			sql.append("where PosId = :PosId and ReceiptId = :ReceiptId ");
			pList = new ArrayList<>();
			pList.add(NamedQueryParams.param("PosId", PosId));
			pList.add(NamedQueryParams.param("ReceiptId", ReceiptId));
			rs = NamedQueryParams.querySingle(cnx, sql.toString(), pList, null, false);
			// With no link row the source ids stay 0 and the later queries run with PosId 0 and
			// ReceiptId 0.
			if (rs != null) {
				srcPosId = rs.getInteger("PosId2");
				srcReceiptId = rs.getInteger("ReceiptId2");
			}
			sql = new StringBuilder("");
			sql.append("select Creation ");
			sql.append("from Receipt ");
			sql.append("where PosId = :PosId and ReceiptId = :ReceiptId ");
			pList = new ArrayList<>();
			pList.add(NamedQueryParams.param("PosId", srcPosId));
			pList.add(NamedQueryParams.param("ReceiptId", srcReceiptId));
			rs = NamedQueryParams.querySingle(cnx, sql.toString(), pList, null, "", false);
			srcCreation = null;
			if (rs != null) {
				// The cutoff date is the source creation time passed through Paths.normalize and
				// then add(1). If the source receipt is not found, the cutoff stays null.
				DatePeriod creation = DateUtils.fromDate(rs.getDate("Creation"));
				creation = Paths.normalize(creation);
				creation.addDays(1);
				srcCreation = creation.toDate();
			}
			sql = new StringBuilder("");
			sql.append("select RC.CurrencyId as CurrencyId, RC.CurrencyRate as CurrencyRate, C.IsDefault as IsDefault ");
			sql.append("from ReceiptCurrency RC ");
			sql.append("join Currency C on C.CurrencyId = RC.CurrencyId ");
			sql.append("where RC.PosId = :PosId and RC.ReceiptId = :ReceiptId ");
			pList = new ArrayList<>();
			pList.add(NamedQueryParams.param("PosId", srcPosId));
			pList.add(NamedQueryParams.param("ReceiptId", srcReceiptId));
			rs2 = NamedQueryParams.query(cnx, sql.toString(), pList, null, false);
			String SellTableNumber;
			Date RateLogDate;
			int CurrencyId;
			BigDecimal Rate;
			int IsDefault;
			boolean rateLogCleared = false;
			while ((rs2 != null) && rs2.next()) {
				CurrencyId = rs2.current().getInteger("CurrencyId");
				Rate = rs2.current().getDecimal("CurrencyRate");
				IsDefault = rs2.current().getInteger("IsDefault");
				sql = new StringBuilder("");
				if (cnx.getDbType() == DbType.SYBASE) {
					sql.append("select [Date], SellTableNumber ");
					sql.append("from RateLog ");
					sql.append("where CurrencyId = :CurrencyId and [Date] <= :Date ");
					sql.append("order by [Date] desc ");
				} else {
					sql.append("select Date, SellTableNumber ");
					sql.append("from RateLog ");
					sql.append("where CurrencyId = :CurrencyId and Date <= :Date ");
					sql.append("order by Date desc ");
				}
				pList = new ArrayList<>();
				pList.add(NamedQueryParams.param("CurrencyId", CurrencyId));
				pList.add(NamedQueryParams.param("Date", srcCreation));
				rateRs = NamedQueryParams.query(cnx, sql.toString(), pList, null, false);
				RateLogDate = null;
				SellTableNumber = null;
				// Only the newest RateLog entry dated at or before the cutoff is taken. Without
				// one, date and table number are null.
				if (rateRs != null && rateRs.next()) {
					RateLogDate = rateRs.current().getDate("Date");
					SellTableNumber = rateRs.current().getString("SellTableNumber");
				}
				if(IsDefault != 1){
					// Before the first non-default currency is inserted, linkReceiptToReceipt runs
					// the delete from buildRateLogDeleteSql for the target receipt.
					if (!rateLogCleared) {
						linkReceiptToReceipt(cnx, false, PosId, ReceiptId);
						rateLogCleared = true;
					}
					insertReceiptRateLog(cnx, false, PosId, ReceiptId, CurrencyId, 0, Rate, RateLogDate, SellTableNumber);
				}
				// With skipLinking only the first currency row is processed, whether or not it was
				// the default.
				if(skipLinking)
					break;
			}
		} catch (RecordException e) {
			throw e;
		} catch (DbException e) {
			throw e;
		} finally {
			if (newTran)
				cnx.endTransaction();
		}
	}

	/**
	 * Date and SellTableNumber may be null. SellTableNumber goes into the TableNumber column.
	 */
	public static void insertReceiptRateLog(DbConnection3 cnx, boolean newTran, int PosId, int ReceiptId, int CurrencyId,
			int Type, BigDecimal Rate, Date Date, String SellTableNumber)
			throws DbException {
		StringBuilder sql;
		ArrayList pList;
		try {
			sql = new StringBuilder("insert into ReceiptRateLog(PosId, ReceiptId, CurrencyId, Type, Rate, Date, TableNumber) ");
			sql.append("values(:PosId, :ReceiptId, :CurrencyId, :Type, :Rate, :Date, :TableNumber)");
			if (cnx.getDbType() == DbType.SYBASE) {
				sql = new StringBuilder("insert into ReceiptRateLog(PosId, ReceiptId, CurrencyId, Type, Rate, [Date], TableNumber) ");
				sql.append("values(:PosId, :ReceiptId, :CurrencyId, :Type, :Rate, :Date, :TableNumber)");
			}
			pList = new ArrayList<>();
			pList.add(NamedQueryParams.param("PosId", PosId));
			pList.add(NamedQueryParams.param("ReceiptId", ReceiptId));
			pList.add(NamedQueryParams.param("CurrencyId", CurrencyId));
			pList.add(NamedQueryParams.param("Type", Type));
			pList.add(NamedQueryParams.param("Rate", Rate));
			pList.add(NamedQueryParams.param("Date", Date));
			pList.add(NamedQueryParams.param("TableNumber", SellTableNumber));
			NamedQueryParams.execute(cnx, sql.toString(), pList, "", false);
		} catch (DbException e) {
			throw e;
		} finally {
			if (newTran)
				cnx.endTransaction();
		}
	}

	/**
	 * Same column layout as insertReceiptRateLog, keyed by CCId, CashierId and ShiftId instead of
	 * the receipt.
	 */
	public static void insertCcRateLog(DbConnection3 cnx, boolean newTran, int CCId, int CashierId, int ShiftId, int CurrencyId, int Type, 
			BigDecimal Rate, Date Date, String SellTableNumber)
			throws DbException {
		StringBuilder sql;
		ArrayList pList;
		try {
			sql = new StringBuilder("insert into CCRateLog(CCId, CashierId, ShiftId, CurrencyId, Type, Rate, Date, TableNumber) ");
			sql.append("values(:CCId, :CashierId, :ShiftId, :CurrencyId, :Type, :Rate, :Date, :TableNumber)");
			if (cnx.getDbType() == DbType.SYBASE) {
				sql = new StringBuilder("insert into CCRateLog(CCId, CashierId, ShiftId, CurrencyId, Type, Rate, [Date], TableNumber) ");
				sql.append("values(:CCId, :CashierId, :ShiftId, :CurrencyId, :Type, :Rate, :Date, :TableNumber)");
			}
			pList = new ArrayList<>();
			pList.add(NamedQueryParams.param("CCId", CCId));
			pList.add(NamedQueryParams.param("CashierId", CashierId));
			pList.add(NamedQueryParams.param("ShiftId", ShiftId));
			pList.add(NamedQueryParams.param("CurrencyId", CurrencyId));
			pList.add(NamedQueryParams.param("Type", Type));
			pList.add(NamedQueryParams.param("Rate", Rate));
			pList.add(NamedQueryParams.param("Date", Date));
			pList.add(NamedQueryParams.param("TableNumber", SellTableNumber));
			NamedQueryParams.execute(cnx, sql.toString(), pList, "", false);
		} catch (DbException e) {
			throw e;
		} finally {
			if (newTran)
				cnx.endTransaction();
		}
	}
	
	/**
	 * Runs the statement from buildRateLogDeleteSql with PosId and ReceiptId as parameters.
	 * Nothing is inserted into ReceiptToReceipt here.
	 */
	public static void linkReceiptToReceipt(DbConnection3 cnx, boolean newTran, int receiptPosId, int ReceiptId) throws DbException{
		ArrayList pList;
		try {
			pList = new ArrayList<>();
			pList.add(NamedQueryParams.param("PosId", receiptPosId));
			pList.add(NamedQueryParams.param("ReceiptId", ReceiptId));
			NamedQueryParams.execute(cnx, buildRateLogDeleteSql(), pList, "", false);
		} catch (DbException e) {
			throw e;
		} finally {
			if (newTran)
				cnx.endTransaction();
		}
	}
	
	/**
	 * Returns Type 20 receipts as ReceiptRecordSet rows. It is synchronized because a receipt with
	 * no transaction UUID gets one generated and written here, so two concurrent loads could
	 * otherwise each insert a UUID for the same receipt.
	 */
	public synchronized static RecordCursor loadReceiptList(DbConnection3 session, boolean newTran, DatePeriod dpUpd) throws DbException {
		int IlPozycji;
		int IlPozycjiStorno;
		String extra;
		
		try {
			DataList orders = new DataList(ValueType.STRUCT);
			final ArrayList PList = new ArrayList<>();
			
			StringBuilder SqlText = new StringBuilder("");
			SqlText.append("SELECT r.PosId, r.ReceiptId, r.OperatorId, r.TotalToPay, r.IsActive, r.CustomerCard,\n");
			SqlText.append("(select count(*) from ReceiptItem where r.PosId=PosId and r.ReceiptId=ReceiptId) as IlPozycji,\n");
			SqlText.append("(select count(*) from ReceiptItem where r.PosId=PosId and r.ReceiptId=ReceiptId and IsStorno=1) as IlPozycjiStorno,\n");
			SqlText.append("(select Name from Pos where r.PosId=PosId) as PosName,\n");
			SqlText.append("(select Number from Pos where r.PosId=PosId) as PosNumber\n");
			SqlText.append("FROM Receipt r\n");
			SqlText.append("WHERE r.Type = 20\n");
			// With no dpUpd only active receipts are listed. With dpUpd every receipt changed
			// after it is listed, inactive ones included, so a caller syncing changes also sees
			// deactivations.
			if (dpUpd == null) {
				SqlText.append("AND r.IsActive = 1\n");
			}
			if (dpUpd != null) {
				SqlText.append("AND r.LastUpdate > :LastUpdate\n");
				PList.add(NamedQueryParams.param("LastUpdate", dpUpd));
			}

			RecordCursor rs = NamedQueryParams.query(session, 
				SqlText.toString(), PList, (QueryOptions)null, false);
			
			if (rs != null) {
				while (rs.next()) {
					DataRecord rsLine = rs.current();
					DataMap ro = new DataMap();
					Integer PosId = rsLine.getInteger("PosId");
					Integer ReceiptId = rsLine.getInteger("ReceiptId");
					ro.put("PosId", PosId);
					// The reference key is the pair {PosId, ReceiptId}, in that order.
					ProductRef2 receiptRef = keyResolver.createIntArrayIdentifier(new int[] {PosId, ReceiptId});
					ro.put("ReceiptId", receiptRef);			
					ro.put("OperatorId", keyResolver.createIntIdentifier(rsLine.getInteger("OperatorId").intValue()));
					ro.put("TotalToPay", rsLine.getDecimal("TotalToPay"));
					ro.put("IsActive", rsLine.getInteger("IsActive"));
					ro.put("CustomerCard", rsLine.getString("CustomerCard"));
					ro.put("PosName", rsLine.getString("PosName"));
					ro.put("PosNumber", rsLine.getInteger("PosNumber"));
					HashMap textDesc = Pos72ReceiptDescription.loadTexts(session, PosId.intValue(), ReceiptId.intValue(), false);

					// Text field 46 holds the transaction UUID. When it is missing or empty, a new
					// random UUID is stored as field 46 and the receipt is saved in Pos72Receipt
					// with the current time.
					String transactionUuid = (String)textDesc.get(Integer.valueOf(46));
					
					if (transactionUuid != null && !transactionUuid.isEmpty()) {
						ro.put("TransactionUUID", transactionUuid);
					}
					else {
						// brak UUID dla zamówienia - dodaj nowy UUID
						java.util.UUID orderUuid = java.util.UUID.randomUUID();
						transactionUuid = orderUuid.toString();
						Pos72ReceiptDescription receiptTextEntity = new Pos72ReceiptDescription();
						receiptTextEntity.setType(Integer.valueOf(46));
						receiptTextEntity.setReceiptId(ReceiptId);
						receiptTextEntity.setPosId(new Integer(PosId.intValue()));
						receiptTextEntity.setValue(transactionUuid);
						receiptTextEntity.insert(session, "", false, new String[] { "" });
						// dodaj do rejestru dokumentów pos72
						Pos72Receipt regRecordEntity = new Pos72Receipt();
						regRecordEntity.setReceiptId(ReceiptId);
						regRecordEntity.setPosId(new Integer(PosId.intValue()));
						regRecordEntity.setModificationDate(DateUtils.now());
						regRecordEntity.save("", session, false, new String[0]);
						ro.put("TransactionUUID", transactionUuid);
						// Keeps the local map in step with what was just written.
						textDesc.put(Integer.valueOf(46), transactionUuid);
					}
										
					String gastroTableNumberText = (String)textDesc.get(Integer.valueOf(19));
					if (gastroTableNumberText != null && gastroTableNumberText.length() > 0) {
						// A non-numeric text aborts the whole load, because every Throwable is
						// rethrown as DbException.
						ro.put("GastroTableNumber", new Integer(Integer.parseInt(gastroTableNumberText)));
					}
										
					String description = (String)textDesc.get(Integer.valueOf(10));
					if (description != null) {
						ro.put("Description", description);
					}
					
					extra = (String)textDesc.get(Integer.valueOf(11));
					if (extra != null && !extra.isEmpty()) {
						ro.put("KitchenOrderNumber", extra);
					}
					else {
						// brak numeru zamówienia kuchni - zbuduj z pól 39, 40 i 41
						String numer;
						String typ;
						String nazwa;					
						
						numer = (String)textDesc.get(Integer.valueOf(39));
						typ   = (String)textDesc.get(Integer.valueOf(40));
						nazwa = (String)textDesc.get(Integer.valueOf(41));

						// The fallback is used only when all three parts are non-empty, e.g. "12",
						// "A", "Bar" give "12;A;Bar".
						if (numer != null && typ != null && nazwa != null && !numer.isEmpty() && !typ.isEmpty() && !nazwa.isEmpty()) {
							extra = String.format("%s;%s;%s", numer, typ, nazwa);
							ro.put("KitchenOrderNumber", extra);
						}	
					}
					
					// Receipts without text field 20 are logged and left out of the result.
					extra = (String)textDesc.get(Integer.valueOf(20));
					if (extra != null) {
						// String.split drops trailing empty strings, so "1;2;3;4;" gives 4 parts
						// and the receipt is skipped. "1;2;3;4;7" gives ContainerId 7.
						String[] plk = extra.split("[;]");
						if (plk.length < 5) {
						    // ignoruj dokument/zamówienie
							continue;
						}
						
						ro.put("ContainerId", new Integer(Integer.parseInt(plk[4])));
												
						String kps_type = (String)textDesc.get(Integer.valueOf(35));
						if (kps_type == null || kps_type.length() == 0) {
							// domyślnie traktuj jak PcPos
							kps_type = "PcPos";
						}
							
						ro.put("ApplicationType", kps_type);
						
						// customer tax number
						String customerTaxNumber = (String)textDesc.get(Integer.valueOf(34));
						if (customerTaxNumber != null && customerTaxNumber.length() > 0) {
							ro.put("CustomerNip", customerTaxNumber);
						}
						
						// KOS comment
						String comment = (String)textDesc.get(Integer.valueOf(18));
						if (comment != null && comment.length() > 0) {
							ro.put("KitchenComment", comment);
						}
						
						// Delivery driver
						String driverId = (String)textDesc.get(Integer.valueOf(114));
						if (driverId != null && driverId.length() > 0) {
							// The id is trimmed before parsing. Any other non-numeric text fails
							// the load.
							ro.put("DeliveryDriverId", keyResolver.createIntIdentifier(Integer.parseInt(driverId.trim())));
						}

						// Counts default to 0 when the column is absent or null.
						IlPozycji = 0;
						if(rsLine.hasField("IlPozycji") && rsLine.getValue("IlPozycji") != null)
							IlPozycji = rsLine.getInteger("IlPozycji");					
						IlPozycjiStorno = 0;
						if(rsLine.hasField("IlPozycjiStorno") && rsLine.getValue("IlPozycjiStorno") != null)
							IlPozycjiStorno = rsLine.getInteger("IlPozycjiStorno");					
						ro.put("ItemsCounter", new Integer(IlPozycji));					
						ro.put("StornoItemsCounter", new Integer(IlPozycjiStorno));
						
						String orderStatus = (String)textDesc.get(Integer.valueOf(32));
						if (orderStatus == null || orderStatus.isEmpty()) {
							// brak statusu - zbuduj z pól 42, 43 i 44
							String opis1 = (String)textDesc.get(Integer.valueOf(42));
							String opis2 = (String)textDesc.get(Integer.valueOf(43));
							String opis3 = (String)textDesc.get(Integer.valueOf(44));
							
							// The middle part may be empty but the first and last may not.
							// "READY", "", "Done" give "READY;;Done", which splits into three
							// parts with an empty login.
							if (opis1 != null && opis2 != null && opis3 != null && !opis1.isEmpty() && !opis3.isEmpty()) {
								orderStatus = String.format("%s;%s;%s", opis1, opis2, opis3);
							}
						}
												
						if (orderStatus != null && orderStatus.length() > 0) {
							// format: status;OperatorLogin;DoneMessage, brak wartości zapisany jako NULL
							String[] orderStatusDetails = orderStatus.split("[;]");
							// Anything other than exactly three parts is ignored. Because trailing
							// empties are dropped, "READY;jan;" yields two parts and no status is
							// set. A literal "NULL" marks an absent login or message.
							if (orderStatusDetails.length == 3) {

								ro.put("KOS_OrderStatus", orderStatusDetails[0]);
								
								// Operator
								if (orderStatusDetails[1].equals("NULL") == false) {
									ro.put("KOS_OperatorLogin", orderStatusDetails[1]);
								}
								
								// Done Message
								if (orderStatusDetails[2].equals("NULL") == false) {
									ro.put("KOS_DoneMessage", orderStatusDetails[2]);
								}
							}
						}
					}
					else {
						System.out.println("Brak RecEditorInfo: PosId=" + PosId + ", ReceiptId=" + ReceiptId);
						continue;
					}
						
					orders.add(ro);
				}
				// The cursor is closed only when the loop finishes without an exception.
				rs.close();
			}			
			return RecordUtils.toCursor(orders);
		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if (newTran)
				session.endTransaction();
		}
	}
	
	/**
	 * For "a;b;c" this returns "ab", the first two parts joined with no separator. It returns null
	 * when there are fewer than three parts.
	 */
	static public String parseReceiptKeyPrefix(String key) {
		String r = null;
		String[] rkey = key.split(";");
		if (rkey != null && rkey.length >= 3) {
			r = rkey[0]+rkey[1];
		}
		return r;
	}
	
	/**
	 * The third part is epoch milliseconds. A non-numeric value throws NumberFormatException.
	 */
	static public DatePeriod parseReceiptDate(String key) {
		DatePeriod r = null;
		String[] rkey = key.split(";");
		if (rkey != null && rkey.length >= 3) {
			long timeMiliSec = Long.parseLong(rkey[2]);
			r = DateUtils.fromMillis(timeMiliSec);
		}
		return r;
	}

	/**
	 * Returns the first active Type 10 receipt line for the product on or after dateFrom.
	 * notDelivered selects Quantity > 0, otherwise Quantity < 0, so zero quantities never match.
	 */
	public static DataRecord findProductSales(DbConnection3 cnx, int ProductId, DatePeriod dateFrom, boolean notDelivered, boolean newTran) {
		final ArrayList PList;
		StringBuilder SqlText;
		DataRecord rs = null;
		
		SqlText = new StringBuilder("");
		SqlText.append("select Receipt.DocNr, ReceiptItem.Quantity ");
		SqlText.append("  from ReceiptItem join receipt on (Receipt.ReceiptId=ReceiptItem.ReceiptId and Receipt.PosId=ReceiptItem.PosId) ");
		SqlText.append("  where Receipt.type=10 and Receipt.OperationDate >= :dOperationDate and Receipt.IsActive=1 and productId=:dProductId and ReceiptItem.Quantity");
		SqlText.append( notDelivered ? ">" : "<");
		SqlText.append("0");
		PList = new ArrayList<>();
		PList.add(NamedQueryParams.param("dProductId", ProductId));
		PList.add(NamedQueryParams.param("dOperationDate", dateFrom));
		try {
			rs = NamedQueryParams.querySingle(cnx, SqlText.toString(), PList, (QueryOptions)null, false);
		}catch (DbException dbe) {
			dbe.printStackTrace();
		}finally{
			if (newTran) {
				cnx.endTransaction();
			}
		}	
		return rs;
	}
	
	
	public static DatePeriod getReceiptLastUpdate(ProductRef2 ReceiptRef, DbConnection3 cnx, boolean newTran) throws DbException, RecordException {
		DatePeriod result;
		String sql;
		ArrayList pList;
		DataRecord rs;
		try {
			result = null;
			// key[0] is PosId and key[1] is ReceiptId.
			int[] key = getKeyResolver().getIntArrayValue(ReceiptRef);
			sql = "select LastUpdate from Receipt where PosId = :PosId and ReceiptId = :ReceiptId";
			pList = new ArrayList<>();
			pList.add(NamedQueryParams.param("PosId", key[0]));
			pList.add(NamedQueryParams.param("ReceiptId", key[1]));
			rs = NamedQueryParams.querySingle(cnx, sql, pList, null, false);
			// Null when the receipt does not exist.
			if (rs != null && rs.hasField("LastUpdate"))
				result = DateUtils.fromDate(rs.getDate("LastUpdate"));
			return result;
		} catch (DbException e) {
			throw e;
		} catch (RecordException e) {
			throw e;
		} finally {
			if (newTran)
				cnx.endTransaction();
		}
	}
	
	public static void setReceiptFlag(ProductRef2 ReceiptRef, DbConnection3 cnx, boolean newTran) throws DbException {
		try {
			// Setting the flag deletes description 94 of the receipt.
			DbLibDocument.deleteReceiptDescription(cnx, ReceiptRef, 94, DbLibDocument.getKeyResolver(), false);
		} catch (DbException e) {
			throw e;
		} finally {
			if (newTran)
				cnx.endTransaction();
		}
	}

	public static boolean isReceiptFlagSet(ProductRef2 receipt, DbConnection3 cnx, boolean newTran) throws DbException {
		try {
			// Only the exact text "1" in description 94 counts as set. An absent or different text
			// is false.
			return "1".equals(DbLibDocument.readReceiptDescriptionText(cnx, receipt, 94, DbLibDocument.getKeyResolver(), false));
		} catch (DbException e) {
			throw e;
		} finally {
			if (newTran)
				cnx.endTransaction();
		}
	}

	// The names PosPremiumController calls these members by (its catch clauses expect the
	// exceptions declared here).
	public static DataRecord prepareDocument(DataRecord data, boolean remoteStock) {
		return withRemoteStockChange(data, remoteStock);
	}

	public static DataRecord findLastReceipt(String sourceName, ProductRef2 pos, DataRecord data, DbConnection3 session,
			boolean useTransaction, boolean releaseSession) throws Exception {
		return freezeReceipt(sourceName, pos, data, session, useTransaction, releaseSession);
	}

	public static void deleteDocument(DbConnection3 session, ProductRef2 ownerPos, ProductRef2 frozenDocId,
			boolean useTransaction, boolean releaseSession) throws DbException {
		try {
			setFrozenReceiptOwner(session, ownerPos, frozenDocId, useTransaction, releaseSession);
		} catch (ProcessingException e) {
			throw new DbException(e.getMessage(), e);
		}
	}

	public static DataRecord readReceipt(DbConnection3 session, boolean releaseSession, int posId, int receiptId,
			boolean deactivate) throws DbException {
		return loadFrozenReceipt(session, releaseSession, posId, receiptId, deactivate);
	}

	public static DataRecord createDocument(DataRecord data, DbConnection3 session, String transId, ProductRef2 posId,
			ProductRef2 operatorId, ProductRef2 shiftId, boolean commit, DocumentFormulaType type, boolean startTrans)
			throws DbException {
		return saveReceipt(data, session, transId, posId, operatorId, shiftId, commit, type, startTrans);
	}

	public static DataRecord createDocument(DataRecord docProperty, DocumentFormulaType docBillType,
			DataRecord connectedDocument, ProductRef2 safeAcceptationId, DataRecord payment, String userName,
			ProductRef2 operatorId, ProductRef2 posId, DbConnection3 session, boolean autoCommit, boolean autoFinished,
			boolean reserved) throws DbException, ConnectionException {
		return cashTransferOnOpenOrCloseWrite(docProperty, docBillType, connectedDocument, safeAcceptationId, payment,
				userName, operatorId, posId, session, autoCommit, autoFinished, reserved);
	}

	public static DataRecord saveOpeningDocument(DataRecord docProperty, DocumentFormulaType docBillType,
			DataRecord connectedDocument, ProductRef2 safeAcceptationId, DataRecord payment, String userName,
			ProductRef2 operatorId, ProductRef2 posId, DbConnection3 session, boolean autoCommit, boolean autoFinished,
			boolean reserved) throws DbException {
		return cashTransferOnOpenOrCloseWrite(docProperty, docBillType, connectedDocument, safeAcceptationId, payment,
				userName, operatorId, posId, session, autoCommit, autoFinished, reserved);
	}

	public static DataRecord loadDocument(DbConnection3 session, ProductRef2 invoiceId, boolean linkedDocs,
			boolean closeSession) throws Exception {
		return readReceiptInvoiceInfoById(session, invoiceId, linkedDocs, closeSession);
	}

	public static DocumentFormulaType readDocumentType(DbConnection3 session, ProductRef2 receiptId, boolean closeSession)
			throws DbException {
		return readDocTypeEnum(session, receiptId, closeSession);
	}

	public static boolean checkUnlinked(DbConnection3 session, boolean doCommit) throws DbException {
		return SsDocumentStore.isAnySsDocumentWrittenThisDay(session, doCommit);
	}

	public static String readFormula(DbConnection3 session, DocumentFormulaType type, boolean closeSession)
			throws DbException, ConnectionException {
		return documentNumberFor(session, type, closeSession);
	}

	public static DataRecord createDocument(DataRecord document, DbConnection3 session, String user, ProductRef2 posId,
			ProductRef2 operatorId, ProductRef2 shiftId, boolean commit, DocumentFormulaType type, boolean startTransaction,
			ProductRef2 saleId) throws DbException, RecordException {
		return Receipts.savePackagingDocument(document, session, user, posId, operatorId, shiftId, commit, type,
				startTransaction, saleId);
	}

	public static DataRecord createPackagingDocument(DataRecord document, DbConnection3 session, String user,
			ProductRef2 posId, ProductRef2 operatorId, ProductRef2 shiftId, boolean commit, DocumentFormulaType type,
			boolean startTransaction, ProductRef2 saleId) throws DbException, RecordException {
		return Receipts.savePackagingDocument(document, session, user, posId, operatorId, shiftId, commit, type,
				startTransaction, saleId);
	}

	// The document writers of the pospremium stock controllers (PosPremiumDocumentHandler): documents of a
	// formula written through docWrite (number format, POS and shift, the last flag as docWrite's useCache).

	// Activates the document under the number.
	public static void saveEntry(ProductRef2 document, String documentNumber, DbConnection3 session) throws DbException {
		activateDocument(document, documentNumber == null ? "" : documentNumber, session);
	}

	// A release of the formula in its own transaction; with its related pay-in, the pay-in too (a cash transfer
	// naming the release as its reason), returned as ResultPayIn (as ReceiptDbLib.createPayInDocument does).
	public static DataRecord createDocument(DataRecord document, DataRecord payIn, DocumentFormulaType type, DbConnection3 session,
			String numberFormat, ProductRef2 posId, ProductRef2 shiftId, boolean useCache) throws DbException, ConnectionException {
		DataRecord release = docWrite(document, session, numberFormat, posId, shiftId, type, true, false, useCache, null, null, null);
		if (payIn == null) {
			return release;
		}
		DataMap result = RecordUtils.toMap(release);
		DataMap source = RecordUtils.toMap(payIn);
		source.put("ReasonDocId", release.getRef("DocId"));
		source.put("ReasonDescription", release.getString("DocNumber"));
		result.put("ResultPayIn", writeCashTransfer(source, numberFormat, posId, shiftId, session, false, true, false, false));
		return result;
	}

	// A domestic release document, in its own transaction.
	public static DataRecord processRecord(DataRecord document, DbConnection3 session, String numberFormat, ProductRef2 posId,
			ProductRef2 shiftId, boolean useCache) throws DbException, ConnectionException {
		return docWrite(document, session, numberFormat, posId, shiftId, DocumentFormulaType.DOMESTIC_RELEASE, true, false, useCache, null, null, null);
	}

	public static DataRecord createNote(DataRecord document, DocumentFormulaType type, DbConnection3 session, String numberFormat,
			ProductRef2 posId, ProductRef2 shiftId, boolean commit, ProductRef2 storeId, IdentifierFactory ids, boolean changeStock,
			boolean useCache) throws DbException, ConnectionException {
		return writeStockDocument(document, type, session, numberFormat, posId, shiftId, commit, storeId, ids, changeStock, useCache);
	}

	public static DataRecord createIssue(DataRecord document, DocumentFormulaType type, DbConnection3 session, String numberFormat,
			ProductRef2 posId, ProductRef2 shiftId, boolean commit, ProductRef2 storeId, IdentifierFactory ids, boolean changeStock,
			boolean useCache) throws DbException, ConnectionException {
		return writeStockDocument(document, type, session, numberFormat, posId, shiftId, commit, storeId, ids, changeStock, useCache);
	}

	public static DataRecord createIntake(DataRecord document, DocumentFormulaType type, DbConnection3 session, String numberFormat,
			ProductRef2 posId, ProductRef2 shiftId, boolean commit, ProductRef2 storeId, IdentifierFactory ids, boolean changeStock,
			boolean useCache) throws DbException, ConnectionException {
		return writeStockDocument(document, type, session, numberFormat, posId, shiftId, commit, storeId, ids, changeStock, useCache);
	}

	// The return of a sale (saveSale of the stock controllers, reached by ReceiptDbProxy.saveReturn): a refund
	// written as ReceiptActivator writes it (ReceiptDbLib.createRefundDocument); with changeStock its items
	// come back into the store.
	public static DataRecord createRecord(DataRecord document, DbConnection3 session, String numberFormat, ProductRef2 posId,
			ProductRef2 shiftId, boolean commit, ProductRef2 storeId, IdentifierFactory ids, boolean changeStock, boolean forcePrepare,
			boolean useCache) throws DbException, ConnectionException {
		return ReceiptDbLib.createRefundDocument(document, session, numberFormat, posId, shiftId, forcePrepare, storeId, ids,
				changeStock, commit, useCache);
	}

	// Cancels (deactivates) the document.
	public static void cancelDocument(ProductRef2 document, DbConnection3 session, String numberFormat, boolean commit,
			ProductRef2 storeId, IdentifierFactory ids, boolean changeStock, boolean close, boolean useCache) throws DbException {
		deactivateDocument(document, session);
	}

	// docWrite of the formula; with changeStock the quantities of its DocItems are booked in the store.
	static DataRecord writeStockDocument(DataRecord document, DocumentFormulaType type, DbConnection3 session, String numberFormat,
			ProductRef2 posId, ProductRef2 shiftId, boolean commit, ProductRef2 storeId, IdentifierFactory ids, boolean changeStock,
			boolean useCache) throws DbException {
		DataRecord result = docWrite(document, session, numberFormat, posId, shiftId, type, commit, false, useCache, null, null, null);
		if (changeStock) {
			bookItems(document, type, session, numberFormat, storeId, ids);
		}
		return result;
	}

	// Items come into the store on a packaging intake and a refund, and leave it on any other document.
	private static void bookItems(DataRecord document, DocumentFormulaType type, DbConnection3 session, String source,
			ProductRef2 storeId, IdentifierFactory ids) throws DbException {
		boolean in = type == DocumentFormulaType.PRZYJECIE_ZUZYTYCH_OPAKOWAN || type == DocumentFormulaType.RECEIPTREFUND;
		RecordList items = document.hasField("DocItems") ? document.getList("DocItems") : new DataList(ValueType.STRUCT);
		for (int i = 0; i < items.size(); i++) {
			DataRecord item = (DataRecord) items.get(i);
			Amount quantity = AmountFactory.of(item.getDecimal("Quantity"));
			StockDbLib.updateQuantity(item.getRef("ProductId"), storeId, in ? quantity : quantity.negate(), session, ids, source,
					false, true, false);
		}
	}

	// The writers of ReceiptDbLib under the names ReceiptActivator calls them by.
	public static DataRecord createPayInDocument(DataRecord payInDocument, DataRecord sourceReceipt, DocumentFormulaType payInType,
			DbConnection3 db, String user, ProductRef2 shiftId, ProductRef2 storeId, boolean recordPosPayment) throws DbException, ConnectionException {
		return ReceiptDbLib.createPayInDocument(payInDocument, sourceReceipt, payInType, db, user, shiftId, storeId, recordPosPayment);
	}

	public static DataRecord createDomesticReleaseDocument(DataRecord document, DbConnection3 db, String user, ProductRef2 shiftId,
			ProductRef2 storeId, boolean saveRawData) throws DbException, ConnectionException {
		return ReceiptDbLib.createDomesticReleaseDocument(document, db, user, shiftId, storeId, saveRawData);
	}

	public static DataRecord createDocumentWithLog(DataRecord document, DocumentFormulaType type, DbConnection3 db, String user,
			ProductRef2 shiftId, ProductRef2 storeId, boolean updateOnline, ProductRef2 flags, IdentifierFactory ids, boolean updateQuantities,
			boolean saveRawData) throws DbException, ConnectionException {
		return ReceiptDbLib.createDocumentWithLog(document, type, db, user, shiftId, storeId, updateOnline, flags, ids, updateQuantities, saveRawData);
	}

	public static DataRecord createDocumentWithItems(DataRecord document, DocumentFormulaType type, DbConnection3 db, String user,
			ProductRef2 shiftId, ProductRef2 storeId, boolean updateOnline, ProductRef2 flags, IdentifierFactory ids, boolean updateQuantities,
			boolean saveRawData) throws DbException, ConnectionException {
		return ReceiptDbLib.createDocumentWithItems(document, type, db, user, shiftId, storeId, updateOnline, flags, ids, updateQuantities, saveRawData);
	}

	public static DataRecord createDocument(DataRecord document, DocumentFormulaType type, DbConnection3 db, String user,
			ProductRef2 shiftId, ProductRef2 storeId, boolean updateOnline, ProductRef2 flags, IdentifierFactory ids, boolean updateQuantities,
			boolean saveRawData) throws DbException, ConnectionException {
		return ReceiptDbLib.createDocument(document, type, db, user, shiftId, storeId, updateOnline, flags, ids, updateQuantities, saveRawData);
	}

	public static DataRecord createRefundDocument(DataRecord document, DbConnection3 db, String user, ProductRef2 shiftId,
			ProductRef2 storeId, boolean printerOnline, ProductRef2 flags, IdentifierFactory ids, boolean updateQuantities,
			boolean openTransaction, boolean saveRawData) throws DbException, ConnectionException {
		return ReceiptDbLib.createRefundDocument(document, db, user, shiftId, storeId, printerOnline, flags, ids, updateQuantities,
				openTransaction, saveRawData);
	}

	public static void copyReceiptDocument(ProductRef2 document, DbConnection3 db, String user, boolean printerOnline, ProductRef2 flags,
			IdentifierFactory ids, boolean updateQuantities, boolean openTransaction, boolean saveRawData) throws DbException {
		ReceiptDbLib.copyReceiptDocument(document, db, user, printerOnline, flags, ids, updateQuantities, openTransaction, saveRawData);
	}

	public static int docTypeToCode(DocumentFormulaType type) {
		return ReceiptDbLib.docTypeToCode(type);
	}

	// A sale document as processReceipt writes it (TTestDocumentController's write).
	public static DataRecord writeDocument(DataRecord data, DbConnection3 session, String numberFormat, ProductRef2 posId, ProductRef2 shiftId,
			boolean sendFBDataExt, ReceiptOptions options, boolean onlyBills, boolean forcePrepare) throws DbException, ConnectionException {
		return processReceipt(data, session, numberFormat, posId, shiftId, options, false, onlyBills, forcePrepare, sendFBDataExt, null, null, null);
	}
}
