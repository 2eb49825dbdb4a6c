/*
 * Reads and writes cashier clearing documents: a CashierClearing header row plus CCCurrency and
 * CCPayment rows, keyed by clearing id, cashier or operator, shift and currency. Private static
 * builders assemble the SQL text. Public methods run it through DbConnectionFactory with
 * positional ? parameters or through NamedQueryParams with named :parameters, and mapper classes
 * turn the rows into DataRecords. Many methods unpack composite identifiers through the static
 * IdentifierFactory, so setIdMapper must run before them. Where a public method has a closeSession
 * flag, the connection is closed, by the method or by its query call, when the flag is true.
 */
package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ShiftNotFoundException;
import unnamed.ClosedSessionException;
import unnamed.DbException;
import unnamed.DbType;
import unnamed.DbConnection3;
import unnamed.DbCommitException;
import unnamed.DbTransactionException;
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
import unnamed.IdentifierFactories;
import unnamed.DateException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;

public class CashierClearingStore {

   /**
    * Static, so it is shared by every caller in the JVM. It stays null until setIdMapper runs, and
    * getIdMapper, the report builders and many read and save paths dereference it; calling them
    * earlier ends in a NullPointerException.
    */
   private static IdentifierFactory idMapper = null;

   /**
    * Refreshes only the four amount columns of one existing CCPayment row. The nine ? are
    * TotalCashier, Total, PaymentIn and PaymentOut, then the key PaymentFormId, CurrencyId, CCId,
    * OperatorId and ShiftId. The update branch of saveShiftClearing binds them in exactly that
    * order, and every other column keeps what the first insert wrote.
    */
   private static String updatePaymentSql =
           " UPDATE CCPayment" + 
           " SET  TotalCashier=?, Total=? " + 
           ", PaymentIn=?, PaymentOut=?" + 
           " WHERE PaymentFormId=? AND CurrencyId=? AND  CCId=? and OperatorId=? and ShiftId=? ";

   /**
    * Takes five positional values: clearing id, operator, shift, currency and rate.
    * saveShiftClearing runs it only when it created the header in the same call, so an update
    * never adds currency rows.
    */
   private static String insertCurrencySql = " INSERT INTO CCCurrency " +
           " (ccid,OperatorId,shiftid,currencyid,currencyrate) " +
           " VALUES (?,?,?,?,?)";
   /**
    * Lists 35 columns against 35 placeholders, and saveShiftClearing binds them by position 1 to
    * 35. A column added here needs a placeholder and a param at the same index. Positions 24 to 29
    * receive the record's PaymentTotalBillNrb, PaymentTotalBillPaySafe and PaymentTotalBill pairs,
    * which go into TotalSys, TotalPaySafe and TotalBill.
    */
   private static String insertPaymentSql =
           " INSERT INTO CCPayment " +
           " (PaymentFormId,CCId,OperatorId,ShiftId,CurrencyId, " +
           " Total,TotalCashier,PaymentCount, " +
           " PaymentIn,PaymentOut,Withdrawal, PaymentOutToBank, PaymentOutOnRefund, " +
           " PaymentInCount, PaymentOutCount, PaymentOutToBankCount, PaymentOutOnRefundCount," +
           " PaymentInOnOpen, PaymentOutOnClose,  " +
           " TotalCashBackCount, TotalCashBack, TotalBonCardCount, TotalBonCard, " + 
           " TotalSysCount,TotalSys, TotalPaySafeCount, TotalPaySafe, TotalBillCount, TotalBill," +
           " TotalBillEnergyCount, TotalBillEnergy, " + 
           " TotalGiftCardCount, TotalGiftCard,TotalInvoiceVatCount,TotalInvoiceVat) VALUES " +
           " (?,?,?,?,? " + 
           " ,?,?,?, ?,?,?,?,?,?,?,?,?,?,? ,?,?," + 
           "?,?,?,?,?,?,?,?,?,?" +
           " ,?,? ,?,?)";

   /**
    * Binds eight values: CashierId, ShiftId, OperatorId, Type, ShiftStart, TotalCashIn,
    * TotalCashOut and TotalDiscount. OperationTime, Creation and LastUpdate come from the
    * database's getDate() clock, ShiftStop is null, every counter starts at 0 and isActive at 1.
    * saveCashierClearing fills the three amounts from the document's Total, TotalCashOut and
    * TotalOtherOut.
    */
   private static String insertClearingSql =
           " INSERT INTO CashierClearing " +
           " (CashierId,ShiftId,OperatorId,OperationTime,Type,ShiftStart, " +
           " ShiftStop,TotalCashIn,TotalCashOut,TotalDiscount,TotalReceiptCount " +
           ",TotalCanceledReceiptCount,TotalCanceledReceiptValue,TotalStornoCount,TotalStornoValue,TotalDeposit " +
           ",TotalDepositReturned,TotalDrawerOpenCount,Creation,LastUpdate " +
           " ,TotalBreakInSec, TotalReceiptCashCount,TotalReceiptCardCount,TotalReceiptCouponCount,isActive ) VALUES" +
           " (?,?,?,getDate(),?,?,  null,?,?,?,0, 0,0,0,0,0, 0,0,getDate(),getDate(), 0,0,0,0,1)";
   /**
    * Uses the same columns and order as insertCurrencySql. saveCashierClearing runs it with the
    * CurrencyRate carried in the document instead of a rate from the currency table.
    */
   private static String insertCurrencyRateSql =
           " INSERT INTO CCCurrency " +
           " (ccid,OperatorId,shiftid,currencyid,currencyRate) " +
           " VALUES (?,?,?,?,?)";

   /**
    * Binds seven values, the five keys plus Total and Withdrawal, and fixes the rest: TotalCashier
    * 0, PaymentCount 1, PaymentIn and PaymentOut 0, and the twelve later totals and counts 0. The
    * 23 columns match the 23 values.
    */
   private static String insertPaymentShortSql = " INSERT INTO CCPayment " +
           " (PaymentFormId,CCId,OperatorId,ShiftId,CurrencyId, " +
           " Total,TotalCashier,PaymentCount, " +
           " PaymentIn,PaymentOut, Withdrawal,   TotalCashBackCount, TotalCashBack, TotalBonCardCount, TotalBonCard, " +
           " TotalSysCount, TotalSys, TotalPaySafeCount, TotalPaySafe, TotalBillCount, TotalBill," +
           " TotalBillEnergyCount, TotalBillEnergy " +
           " ) VALUES " +
           " (?,?,?,?,? " +
           " ,?,0,1, 0,0,?" +
           "  ,0,0,0,0 ,0,0,0,0, 0,0,0,0)";
   private static String selectClearingByShiftSql =
           " SELECT * FROM CashierClearing WHERE type = 1 AND cashierid = ? AND Shiftid = ? ";

   /**
    * Has no WHERE clause; buildClearingSinceSql and buildClearingByIdSql append one. The LEFT
    * OUTER JOINs give one row per payment form per currency, and a header without CCCurrency rows
    * still comes back once with null currency and payment columns. CCCurrency is matched where its
    * operatorid equals the header's cashierid. CCPayment.Total and Withdrawal come out as
    * ValueInCurrency and value, the names saveCashierClearing reads when it writes those two
    * columns.
    */
   private static String selectClearingJoinSql =
           "SELECT CashierClearing.ccid as docid " + ",CashierClearing.cashierid as cashierid, " +
           " CashierClearing.shiftid as shiftid" + ",CashierClearing.operatorid as operatorid" + ",CashierClearing.LastUpdate as LastUpdate, " +
           " CashierClearing.OperationTime as OperationTime" + ", CashierClearing.type as type" + ",CashierClearing.ShiftStart as Shiftstart" + ",CashierClearing.totalcashin as total, " +
           " CashierClearing.totalcashout as totalcashout" + ",CashierClearing.totaldiscount as totalothers" + ", CCCurrency.Currencyid as currencyid " +
           ",CCCurrency.CurrencyRate as currencyRate " + ", CCPayment.PaymentFormId as PaymentFormId" + ", CCPayment.Total as ValueInCurrency" + ", CCPayment.Withdrawal as value " +
           "  FROM CashierClearing " +
           " LEFT OUTER JOIN CCCurrency ON (CashierClearing.cashierid = CCCurrency.operatorid AND CashierClearing.ccid = CCCurrency.ccid AND CashierClearing.shiftid = CCCurrency.shiftid ) " +
           "  LEFT OUTER JOIN CCPayment ON (CCCurrency.operatorid= CCPayment.operatorid AND " +
           " CCCurrency.ccid= CCPayment.ccid " +
           " AND  CCCurrency.shiftid = CCPayment.shiftid AND CCCurrency.currencyid= CCPayment.currencyid) ";

   /**
    * Returns the factory set by setIdMapper, or null before that.
    */
   private static IdentifierFactory getIdMapper() {
      return idMapper;
   }

   /**
    * Ustawienie mapera identyfikatorów
    * @param idMapper
    */
   public static void setIdMapper(IdentifierFactory idMapper) {
      // Replaces the factory for all later calls in the JVM, since the field is static.
      CashierClearingStore.idMapper = idMapper;
   }

   
   /**
    * Builds the SELECT for one shift clearing with its currency and payment rows. showBills adds
    * the bill, prepaid, percent and value discount and ExternalId columns, and loadLimits adds the
    * receipt item and discounted receipt counts. usePhysicalLocation picks the WHERE clause.
    * readShiftClearingDoc passes (true, false, false) and readShiftClearingDocById passes (true,
    * true, true).
    */
   private static  String buildClearingSelect(boolean showBills,boolean usePhysicalLocation,boolean loadLimits){
      String baseSql = " SELECT CashierClearing.ccid as docid " +
        ",CashierClearing.cashierid as cashierid" +
        ",CashierClearing.shiftid as shiftid" +
        ", CashierClearing.operatorid as operatorid" +
        ",CashierClearing.operationtime as OperationTime" +
        ", CashierClearing.type as type" +
        ",CashierClearing.ShiftStart as Shiftstart" +
        ",CashierClearing.ShiftStop as ShiftStop"+
        ", CashierClearing.totalcashin as totalcashin" +
        ", CashierClearing.totalcashout as totalcashout" +
        ", CashierClearing.totaldiscount as totaldiscount " +
        ", CashierClearing.totalreceiptcount as totalreceiptcount " +
        ", CashierClearing.TotalCanceledReceiptCount as TotalCanceledReceiptCount" +
        ",CashierClearing.TotalCanceledReceiptValue as TotalCanceledReceiptValue" +
        ", CashierClearing.TotalStornoCount as TotalStornoCount" +
        ", CashierClearing.TotalStornoValue as TotalStornoValue " +
        ", CashierClearing.TotalDeposit as TotalDeposit" +
        ", CashierClearing.TotalDepositReturned as TotalDepositReturned " +
        ", CashierClearing.TotalDrawerOpenCount as TotalDrawerOpenCount " +
        ",CashierClearing.TotalBreakInSec as TotalBreakInSec " +
        ", CashierClearing.TotalReceiptCouponCount as TotalReceiptCouponCount " +
        ",CashierClearing.TotalReceiptCardCount as TotalReceiptCardCount" +
        ", CashierClearing.TotalReceiptCashCount as TotalReceiptCashCount " +
        ", CashierClearing.TotalBreakinSec as breakInSec" +
        ",  CashierClearing.Creation as Creation" +
        ", CashierClearing.LastUpdate as LastUpdate,";
       // The base text ends with a comma after LastUpdate, and the currency columns below start
       // without one, so each optional block must also end with a comma. Without it two column
       // expressions run together.
       if(showBills){
          baseSql += " CashierClearing.TotalBillCount as TotalBillCount"
             + ", CashierClearing.TotalBillValue as TotalBillValue"
             + ", CashierClearing.TotalPrepaidCount as TotalPrepaidCount"
             + ", CashierClearing.TotalPrepaidValue as TotalPrepaidValue"
             + ", CashierClearing.TotalPercentDiscount as TotalPercentDiscount"
             + ", CashierClearing.TotalValueDiscount as TotalValueDiscount"
             + ", CashierClearing.ExternalId as ExternalId,";
       }
       if(loadLimits){
          baseSql += "  CashierClearing.TotalReceiptItemsSaleCount "
             + " as TotalReceiptItemsSaleCount, "
             + " CashierClearing.TotalDiscountedReceiptCount as TotalDiscountedReceiptCount,";
       }
       // Uses the same LEFT OUTER joins as selectClearingJoinSql, so a clearing without currency
       // rows still returns one row. Here Total, TotalCashier, PaymentCount, PaymentIn and
       // PaymentOut keep their own names.
       baseSql +=
        " CCCurrency.Currencyid as currencyid " +
        ",CCCurrency.CurrencyRate as currencyRate " +
        ", CCPayment.PaymentFormId as PaymentFormId" +
        ", CCPayment.Total as Total, CCPayment.TotalCashier as totalCashier " +
        ",CCPayment.PaymentCount as PaymentCount" +
        " ,  CCPayment.PaymentIn as PaymentIn " +
         ", CCPayment.PaymentOut as PaymentOut , CCPayment.Withdrawal as Withdrawal, CCPayment.PaymentInOnOpen as PaymentInOnOpen " +
        " FROM CashierClearing " +
        " LEFT outer JOIN CCCurrency ON (CashierClearing.cashierid = CCCurrency.operatorid AND CashierClearing.ccid = CCCurrency.ccid  AND CashierClearing.shiftid = CCCurrency.shiftid ) " +
        " LEFT OUTER JOIN CCPayment ON (CCCurrency.operatorid= CCPayment.operatorid AND " +
        " CCCurrency.ccid= CCPayment.ccid " +
        " AND  CCCurrency.shiftid = CCPayment.shiftid AND CCCurrency.currencyid= CCPayment.currencyid) ";
       String whereClause = null;
       if(usePhysicalLocation){
          // Matches one document exactly by ccid, cashier and shift, with no type filter;
          // readShiftClearingDocById supplies the three parts of its key.
          whereClause = " WHERE CashierClearing.ccid = :dccid and CashierClearing.CashierId = :dCashierId and CashierClearing.ShiftId = :dShiftId";
       }else{
           // Otherwise takes the type 0 row of that cashier and shift. saveShiftClearing looks up
           // the same type through findClearingId before choosing between update and insert.
           whereClause = " WHERE CashierClearing.type=0 AND CashierClearing.cashierid = :dCashierId AND CashierClearing.shiftid= :dShiftId ";
       }
       return baseSql+whereClause;
   }
   
   /**
    * Lists type 1 clearings of one cashier between two OperationTime bounds, both inclusive, with
    * the cash-in total and the operator's FamilyName. The inner JOIN on Operator drops clearings
    * whose OperatorId has no Operator row. The three ? are cashier, start and end, bound in that
    * order by readPartClearingDocs.
    */
   private static String buildClearingListSql(List<ProductRef2> posGroups) {
       String byPosGroupsWhere ="";
       String sql = " SELECT CashierClearing.ccid as ccid "
               + ",CashierClearing.operationTime as Date "
               + ",  CashierClearing.totalcashin as total "
               + ", Operator.FamilyName as Name "
               + "FROM CashierClearing "
               + " JOIN Operator ON(CashierClearing.OperatorId=Operator.OperatorId) ";
       
       String whereClause = " WHERE CashierClearing.type =1 AND CashierClearing.cashierid = ? AND "
               + " CashierClearing.OperationTime >= ? "
               + " AND CashierClearing.OperationTime <= ? ";
       String orderBy = " ORDER BY CashierClearing.ccid ";
       // A null or empty group list means no POS group restriction, not an empty result.
       if(posGroups == null || posGroups.size() == 0){
            byPosGroupsWhere = sql + whereClause + orderBy;
       }else{
           // Keeps a clearing only if the same operator and shift have an OperatorSession on a POS
           // in one of the groups. The group ids are written into the SQL text by the shared
           // idMapper rather than bound as parameters, so a non-empty list needs setIdMapper to
           // have run.
           String posGroupWhereClause = " AND exists "
                   + "(select * from OperatorSession "
                    + "JOIN Pos on OperatorSession.PosId = Pos.PosId "
                    + " WHERE CashierClearing.OperatorId = OperatorSession.OperatorId "
                   + " and CashierClearing.ShiftId = OperatorSession.ShiftId AND "
                   + "Pos.posGroupId in ("+getIdMapper().joinIdentifiers(posGroups)+")) ";
           byPosGroupsWhere = sql + whereClause+posGroupWhereClause + orderBy;
       }
       return byPosGroupsWhere;
   }
    
    /**
     * since only decides whether the lastUpdate condition, strictly later than the given time, is
     * appended. readPartClearingByShift binds its value as the third ? under the same null test,
     * so the two checks must stay in step.
     */
    private static String buildClearingSinceSql(DatePeriod since) {
        String where = " WHERE CashierClearing.cashierid  = ? " +
               "and CashierClearing.shiftid = ? " +
               "and CashierClearing.type= 1";
       String order =" ORDER BY CashierClearing.ccid ";
       String sinceSql = "";
       if(since != null) {
           sinceSql = " AND CashierClearing.lastUpdate > ? ";
       }
       
       return selectClearingJoinSql + where + sinceSql + order;
    }
    
    /**
     * The named parameters dCcId, dCashierId and dShiftId select one clearing with all its
     * currency and payment rows; readPartClearingDoc fills them from the three parts of its key.
     */
    private static String buildClearingByIdSql(){
       return selectClearingJoinSql +" WHERE CashierClearing.CcId = :dCcId and CashierClearing.CashierId = :dCashierId and CashierClearing.ShiftId = :dShiftId";
    }

  /**
   * Produces report rows for one cashier: one row per CCPayment of each clearing whose ShiftStart
   * lies within :dataOd to :dataDo inclusive, with the payment form name and currency code. These
   * are inner joins, so a clearing without payments, or a payment whose currency, form or operator
   * row is missing, gives no row. Ordering by CCId, Type, currency and form keeps each clearing's
   * rows together.
   */
  private static String buildCashierReportSql(DbType dbType) {
    String sql =
            "select CashierClearing.CashierId as CashierId, " ;
    String rest =
            " CashierClearing.Type as ClearingType, " +
            " CashierClearing.ShiftStart as ShiftStart, " +
            " CCPayment.PaymentFormId as PaymentFormId, " +
            " PaymentForm.Name as PaymentFormName, " +
            " CCPayment.CurrencyId as CurrencyId, " +
            " CCPayment.Total as Total, " +
            " CCPayment.TotalCashier as TotalCashier, " +
            " CCPayment.PaymentCount as PaymentCount, " +
            " CCPayment.PaymentIn as PaymentIn, " +
            " CCPayment.PaymentOut as PaymentOut, " +
            " CCPayment.Withdrawal as Withdrawal, " +
            " Currency.Code as CurrencyCode, " +
            " Currency.IsDefault as IsDefaultCurrency, " +
            " CashierClearing.ShiftId as ShiftId " +
            " from CashierClearing " +
            " join CCPayment on (CashierClearing.CCId = CCPayment.CCId) " +
            " join Currency on (CCPayment.CurrencyId = Currency.CurrencyId) " +
            " join PaymentForm on CCPayment.PaymentFormId = PaymentForm.PaymentFormId " +
            " join Operator on CashierClearing.CashierId = Operator.OperatorId " +
            " where CashierClearing.cashierId = :cashierId " +
            " and CashierClearing.ShiftStart >= :dataOd " +
            " and CashierClearing.ShiftStart <= :dataDo " +
            " order by CashierClearing.CCId, CashierClearing.Type, CCPayment.CurrencyId, CCPayment.PaymentFormId ";

    // Trims each name part before joining the two with one space, and the outer trims drop that
    // space when a part is empty. For example, FamilyName 'AB  ' and FirstName 'CD' give 'AB CD',
    // and an empty FamilyName gives 'CD'. The + operator is the SQL Server and Sybase string
    // concatenation.
    String cashierName =
            " rtrim(ltrim(rtrim(Operator.FamilyName) + ' ' + rtrim(Operator.FirstName))) AS CashierName, " ;
    // PostgreSQL joins strings with || and does not accept + on text, so the name expression is
    // swapped for that database type.
    if(dbType== DbType.POSTGRESQL){
      cashierName =  " rtrim(ltrim(rtrim(Operator.FamilyName) || ' ' || rtrim(Operator.FirstName))) AS CashierName, " ;
    }
    return sql + cashierName + rest;
  }

  /**
   * Produces report rows for all cashiers in the ShiftStart range, without the payment form name,
   * ordered by CashierName first so each cashier's rows are contiguous. With POS groups it adds an
   * EXISTS test on OperatorSession and Pos. The group ids are inlined through the idMapper field,
   * so a non-empty list needs setIdMapper to have run.
   */
  private static String buildCashierReportByPosSql(List<ProductRef2> posGroups, DbType dbType) {
    String sql =
            "select CashierClearing.CashierId as CashierId, " ;
    String cashierName =  " rtrim(ltrim(rtrim(Operator.FamilyName) + ' ' + rtrim(Operator.FirstName))) AS CashierName, " ;
    if(dbType== DbType.POSTGRESQL){
      cashierName =  " rtrim(ltrim(rtrim(Operator.FamilyName) || ' ' || rtrim(Operator.FirstName))) AS CashierName, " ;
    }
    // A null or empty list means every cashier in the date range.
    if(posGroups == null || posGroups.size() == 0){
      String rest =
              " CashierClearing.Type as ClearingType, " +
              " CashierClearing.ShiftStart as ShiftStart, " +
              " CCPayment.PaymentFormId as PaymentFormId, " +
              " CCPayment.CurrencyId as CurrencyId, " +
              " CCPayment.Total as Total, " +
              " CCPayment.TotalCashier as TotalCashier, " +
              " CCPayment.PaymentCount as PaymentCount, " +
              " CCPayment.PaymentIn as PaymentIn, " +
              " CCPayment.PaymentOut as PaymentOut, " +
              " CCPayment.Withdrawal as Withdrawal, " +
              " Currency.Code as CurrencyCode, " +
              " Currency.IsDefault as IsDefaultCurrency, " +
              " CashierClearing.ShiftId as ShiftId " +
              " from CashierClearing " +
              " join CCPayment on (CashierClearing.CCId = CCPayment.CCId) " +
              " join Currency on (CCPayment.CurrencyId = Currency.CurrencyId) " +
              " join PaymentForm on CCPayment.PaymentFormId = PaymentForm.PaymentFormId " +
              " join Operator on CashierClearing.CashierId = Operator.OperatorId " +
              " where  CashierClearing.ShiftStart >= :dataOd " +
              " and CashierClearing.ShiftStart <= :dataDo " +
              " order by CashierName, CashierClearing.CCId, CashierClearing.Type, CCPayment.CurrencyId, " +
              "CCPayment.PaymentFormId ";

      return sql + cashierName + rest;
    }

    // A clearing qualifies when its cashier had an OperatorSession in the same shift on a POS of
    // one of the listed groups.
    String posGroupWhereClause = "exists (select * from OperatorSession join Pos on OperatorSession.PosId = Pos.PosId " +
            "where Pos.PosGroupId in (" + idMapper.joinIdentifiers(posGroups) + ") and " +
            "OperatorSession.OperatorId = CashierClearing.CashierId and OperatorSession.ShiftId = CashierClearing.ShiftId )";
    String rest =
              " CashierClearing.Type as ClearingType, " +
              " CashierClearing.ShiftStart as ShiftStart, " +
              " CCPayment.PaymentFormId as PaymentFormId, " +
              " CCPayment.CurrencyId as CurrencyId, " +
              " CCPayment.Total as Total, " +
              " CCPayment.TotalCashier as TotalCashier, " +
              " CCPayment.PaymentCount as PaymentCount, " +
              " CCPayment.PaymentIn as PaymentIn, " +
              " CCPayment.PaymentOut as PaymentOut, " +
              " CCPayment.Withdrawal as Withdrawal, " +
              " Currency.Code as CurrencyCode, " +
              " Currency.IsDefault as IsDefaultCurrency, " +
              " CashierClearing.ShiftId as ShiftId " +
              " from CashierClearing " +
              " join CCPayment on (CashierClearing.CCId = CCPayment.CCId) " +
              " join Currency on (CCPayment.CurrencyId = Currency.CurrencyId) " +
              " join PaymentForm on CCPayment.PaymentFormId = PaymentForm.PaymentFormId " +
              " join Operator on CashierClearing.CashierId = Operator.OperatorId " +
              " where " +
              " CashierClearing.ShiftStart >= :dataOd " +
                    " and CashierClearing.ShiftStart <= :dataDo " +
              " and " + posGroupWhereClause +
              " order by CashierName, CashierClearing.CCId, CashierClearing.Type, CCPayment.CurrencyId, " +
              "CCPayment.PaymentFormId ";
      return sql + cashierName + rest;
  }

  /**
   * Uses the same columns and ordering as buildCashierReportByPosSql. A non-empty list restricts
   * CashierClearing.CashierId to an IN list written into the SQL by the idMapper field.
   */
  private static String buildCashierReportByCashierSql(List<ProductRef2> cashiers, DbType dbType) {
    String sql =
            "select CashierClearing.CashierId as CashierId, " ;
    String cashierName = " rtrim(ltrim(rtrim(Operator.FamilyName) + ' ' + rtrim(Operator.FirstName))) AS CashierName, " ;
    if(dbType== DbType.POSTGRESQL){
      cashierName =  " rtrim(ltrim(rtrim(Operator.FamilyName) || ' ' || rtrim(Operator.FirstName))) AS CashierName, " ;
    }
    // A null or empty list puts no restriction on cashiers, so an empty selection reports every
    // cashier in the period rather than none.
    if(cashiers == null || cashiers.size() == 0){
      String rest =
              " CashierClearing.Type as ClearingType, " +
              " CashierClearing.ShiftStart as ShiftStart, " +
              " CCPayment.PaymentFormId as PaymentFormId, " +
              " CCPayment.CurrencyId as CurrencyId, " +
              " CCPayment.Total as Total, " +
              " CCPayment.TotalCashier as TotalCashier, " +
              " CCPayment.PaymentCount as PaymentCount, " +
              " CCPayment.PaymentIn as PaymentIn, " +
              " CCPayment.PaymentOut as PaymentOut, " +
              " CCPayment.Withdrawal as Withdrawal, " +
              " Currency.Code as CurrencyCode, " +
              " Currency.IsDefault as IsDefaultCurrency, " +
              " CashierClearing.ShiftId as ShiftId " +
              " from CashierClearing " +
              " join CCPayment on (CashierClearing.CCId = CCPayment.CCId) " +
              " join Currency on (CCPayment.CurrencyId = Currency.CurrencyId) " +
              " join PaymentForm on CCPayment.PaymentFormId = PaymentForm.PaymentFormId " +
              " join Operator on CashierClearing.CashierId = Operator.OperatorId " +
              " where  CashierClearing.ShiftStart >= :dataOd " +
              " and CashierClearing.ShiftStart <= :dataDo " +
              " order by CashierName, CashierClearing.CCId, CashierClearing.Type, CCPayment.CurrencyId, " +
              "CCPayment.PaymentFormId ";

      return sql + cashierName + rest;
    }
    String rest =
              " CashierClearing.Type as ClearingType, " +
              " CashierClearing.ShiftStart as ShiftStart, " +
              " CCPayment.PaymentFormId as PaymentFormId, " +
              " CCPayment.CurrencyId as CurrencyId, " +
              " CCPayment.Total as Total, " +
              " CCPayment.TotalCashier as TotalCashier, " +
              " CCPayment.PaymentCount as PaymentCount, " +
              " CCPayment.PaymentIn as PaymentIn, " +
              " CCPayment.PaymentOut as PaymentOut, " +
              " CCPayment.Withdrawal as Withdrawal, " +
              " Currency.Code as CurrencyCode, " +
              " Currency.IsDefault as IsDefaultCurrency, " +
              " CashierClearing.ShiftId as ShiftId " +
              " from CashierClearing " +
              " join CCPayment on (CashierClearing.CCId = CCPayment.CCId) " +
              " join Currency on (CCPayment.CurrencyId = Currency.CurrencyId) " +
              " join PaymentForm on CCPayment.PaymentFormId = PaymentForm.PaymentFormId " +
              " join Operator on CashierClearing.CashierId = Operator.OperatorId " +
              " where " +
              " CashierClearing.ShiftStart >= :dataOd " +
                    " and CashierClearing.ShiftStart <= :dataDo " +
              " and CashierClearing.CashierId in (" + idMapper.joinIdentifiers(cashiers) + ")" +
              " order by CashierName, CashierClearing.CCId, CashierClearing.Type, CCPayment.CurrencyId, " +
              "CCPayment.PaymentFormId ";
      return sql + cashierName + rest;
  }

  /**
   * Returns one row per receipt payment in the shift, joining payment to receipt on both receiptid
   * and posid, for the listed receipt types only. readPaymentCounters counts how often each
   * payment form id appears in these rows.
   */
  private static String buildReceiptPaymentFormsSql() {
    String sql = "Select RP.paymentformid " +
            " as paymentformid from receiptpayment RP join receipt R on(RP.receiptid = R.receiptid " +
            "and RP.posid = R.posid) " +
            "where R.shiftid = :shiftid AND (R.type = 1 OR R.type = 8 OR R.type = 7" +
            " OR R.type = 6 OR R.type = 5 OR R.type = 3 OR R.type = 4 )";
    return sql;
  }

  /**
   * Returns one row per CCPayment row of the shift that belongs to a type 1 clearing. This query
   * and the receipt query both use only :shiftid, so readPaymentCounters can pass them the same
   * parameter list.
   */
  private static String buildClearingPaymentFormsSql() {
    String sql = "Select CP.paymentformid" +
            " as paymentformid from ccpayment CP join cashierclearing C ON (C.ccid = CP.ccid) " +
            "where CP.shiftid = :shiftid AND C.type = 1";
    return sql;
  }

  /**
   * Metoda odczytuje dokumenty cząstkowego odbioru kasjera
   * @param session
   * @param cashierId kasjer
   * @param dateStart początek okresu
   * @param dateEnd koniec okresu
   * @param posGroups grupy punktów sprzedaży
   * @param closeSession flaga zamknięcia sesji
   * @return
   */
   public static RecordCursor readPartClearingDocs(DbConnection3 session, ProductRef2 cashierId,DatePeriod dateStart,DatePeriod dateEnd,List<ProductRef2> posGroups,
           boolean closeSession) throws DbException {
      // Binds cashier, start and end as positional parameters 1 to 3, in the order of the ? in
      // buildClearingListSql, and tells the query not to close the connection. The finally block
      // closes it instead when closeSession is true, whether the query succeeded or not.
      // RecordException and DbException both come out as a DbException with the same message.
      List<Object> params;
      RecordCursor dbResultSet;
      IdentifierFactory idM = getIdMapper();

      try {
         params = new ArrayList<Object>();
         // The shared mapper reduces the cashier identifier to a plain int; start and end become
         // java.util.Date values via toDate.
         params.add(DbConnectionFactory.param(1, idM.getIntValue(cashierId)));
         params.add(DbConnectionFactory.param(2,dateStart.toDate()));
         params.add(DbConnectionFactory.param(3,dateEnd.toDate()));
         String sql = buildClearingListSql(posGroups);
         dbResultSet = DbConnectionFactory.query(session, sql, params, new PartClearingListMapper(), false);
      } catch (RecordException ex) {
         throw new DbException("Błąd - odczyt dokumentu częściowego odbioru", ex);
      } catch (DbException ex) {
          throw new DbException("Błąd - odczyt dokumentu częściowego odbioru", ex);
      } finally{
          if(closeSession){
              session.close();
          }
      }
      return dbResultSet;
   }

  /**
   * Odczytuje raport rozliczeń kasjera z podanego okresu
   * @param cashierId id kasjera
   * @param dateStart
   * @param dateEnd
   * @param session
   * @param closeSession
   * @return
   * @throws DbException
   */
  public static RecordCursor readCashierReportDoc(ProductRef2 cashierId, DatePeriod dateStart, DatePeriod dateEnd,
          DbConnection3 session, boolean closeSession) throws DbException {
    // Uses a fresh factory from IdentifierFactories.create() instead of the shared mapper, and
    // buildCashierReportSql inlines nothing, so this report does not depend on setIdMapper. The
    // query call closes the connection when closeSession is true, and the session's database type
    // picks the name concatenation.
    List<Object> params = new ArrayList<Object>();
    params.add(NamedQueryParams.param("cashierId", IdentifierFactories.create().getIntValue(cashierId)));
    params.add(NamedQueryParams.param("dataOd", dateStart.toDate()));
    params.add(NamedQueryParams.param("dataDo",dateEnd.toDate()));

    return NamedQueryParams.query(session, buildCashierReportSql(session.getDbType()), params, new CashierReportMapper(),
            closeSession);
  }

  /**
   * Odczytuje raport kasjerów z danej grupy punktów sprzedaży
   * @param posGroups grupy punktow sprzedazy
   * @param dateStart Data poczatkowa
   * @param dateEnd   Data koncowa
   * @param session
   * @param closeSession flaga zamkniecia sesji
   * @return
   */
  public static RecordCursor readPosGroupReportDocs(List<ProductRef2> posGroups, DatePeriod dateStart, DatePeriod dateEnd,
          DbConnection3 session, boolean closeSession) throws DbException {
    // Only the two dates are bound; any group ids are already written into the SQL text by the
    // builder.
    List<Object> params = new ArrayList<Object>();
    params.add(NamedQueryParams.param("dataOd", dateStart.toDate()));
    params.add(NamedQueryParams.param("dataDo", dateEnd.toDate()));
    return NamedQueryParams.query(session, buildCashierReportByPosSql(posGroups, session.getDbType()), params, new CashierReportMapper(),
            closeSession);
  }

  /**
   * Odczytuje raport grupy kasjerów
   * @param cashiers kasjerzy, dla których pobieramy raport
   * @param dateStart data poczatkowa
   * @param dateEnd   data koncowa
   * @param session
   * @param closeSession flaga zamkniecia sesji
   * @return
   */
  public static RecordCursor readCashierReportDocs(List<ProductRef2> cashiers, DatePeriod dateStart, DatePeriod dateEnd,
          DbConnection3 session, boolean closeSession) throws DbException {
    // Only the two dates are bound; any cashier ids are inlined by the builder as an IN list.
    List<Object> params = new ArrayList<Object>();
    params.add(NamedQueryParams.param("dataOd", dateStart.toDate()));
    params.add(NamedQueryParams.param("dataDo", dateEnd.toDate()));
    return NamedQueryParams.query(session, buildCashierReportByCashierSql(cashiers, session.getDbType()), params, new CashierReportMapper(),
            closeSession);
  }

  /**
   * shiftId is a composite identifier whose first part is the shift and second the cashier; parts
   * (12, 5), for example, bind cashier 5 as the first ? and shift 12 as the second. The third ?
   * with the since time is added only when since is not null, mirroring buildClearingSinceSql. The
   * query call closes the connection when closeSession is true.
   */
  public static RecordCursor readPartClearingByShift(DbConnection3 session, ProductRef2 shiftId, DatePeriod since, boolean closeSession) throws DbException{
        IdentifierFactory idM = getIdMapper();
        List<Object> params;
        RecordCursor results;
        try{
            int ids[] = idM.getIntArrayValue(shiftId);
            // The parameter is reused to hold the plain shift identifier built from the first
            // part.
            shiftId = idM.createIntIdentifier(ids[0]);
            ProductRef2 cashierId = idM.createIntIdentifier(ids[1]);

            params = new ArrayList<Object>();
            params.add(DbConnectionFactory.param(1,idM.getIntValue(cashierId)));
            params.add(DbConnectionFactory.param(2, idM.getIntValue(shiftId)));
            String sql = buildClearingSinceSql(since);
            if(since != null){
                params.add(DbConnectionFactory.param(3,since.toDate()));
            }
            results = DbConnectionFactory.query(session, sql, params, new PartClearingByShiftMapper(), closeSession);
        }catch(RecordException e){
            throw new DbException("Błąd - odczyt dokumentu częściowego odbioru", e);
        }catch(DbException e){
            throw new DbException("Błąd - odczyt dokumentu częściowego odbioru", e);
        }
        return results;
    }

   /**
    * Odczyt częściowego odbioru kasjera
    * @param ccKey identyfikator dokumentu
    * @param session
    * @return
    */
    public static DataRecord readPartClearingDoc(ProductRef2 ccKey, DbConnection3 session, boolean closeSession) throws DbException{
        // ccKey has three parts in the order clearing id, cashier, shift, for example (40, 5, 12),
        // bound as dCcId, dCashierId and dShiftId. The query call is told not to close the
        // connection; the finally block closes it when closeSession is true. Both error types are
        // rewrapped with the same message.
        DataRecord clearingRow = null;
        IdentifierFactory idM = getIdMapper();
        try{
            int ids[] = idM.getIntArrayValue(ccKey);
            List<Object> params = new ArrayList<Object>();
            params.add(NamedQueryParams.param("dCcId",ids[0]));
            params.add(NamedQueryParams.param("dCashierId",ids[1]));
            params.add(NamedQueryParams.param("dShiftId",ids[2]));
            String sql = buildClearingByIdSql();
            clearingRow = NamedQueryParams.querySingle(session, sql, params, new PartClearingMapper(),"readPartClearingDoc", false);
        }catch(RecordException ex){
            throw new DbException("Błąd - odczyt dokumentu częściowego odbioru",ex);
        }catch(DbException ex){
            throw new DbException("Błąd - odczyt dokumentu częściowego odbioru",ex);
        }finally{
            if(closeSession){
                session.close();
            }
        }
        return clearingRow;
    }
    /**
    * Odczyt dokumentu zamknięcia zmiany
    * @param session
    * @param csId id zmiany
    * @return
    */
    public static DataRecord readShiftClearingDoc(DbConnection3 session,ProductRef2 csId, boolean closeSession, boolean noReadCurrentShiftIfAbsent) throws ShiftNotFoundException, DbException
    {
        // Returns the type 0 clearing of the shift with its bill columns and its currency and
        // payment rows, mapped by ShiftClearingMapper, which also receives the session.
        DataRecord clearing = null;
        IdentifierFactory idM = getIdMapper();
        try{
            int ids[];
            // With csId null, the method first finds the current shift: the row whose ShiftStop
            // equals the latest ShiftStop among IsActive = 1 rows, but only if that stop is still
            // after now. If none matches and noReadCurrentShiftIfAbsent is true, it throws.
            // Otherwise it repeats the search without the time condition and takes the latest
            // active shift even if it has ended.
            if(csId == null){
                DatePeriod nowDate = DateUtils.now();
                String sql = "SELECT ShiftId, CashierId FROM CashierClearing WHERE ShiftStop = " +
                        "(SELECT MAX(CashierClearing.ShiftStop) " +
                        "FROM CashierClearing where IsActive = 1) and ShiftStop > :now";
                List<Object> params = new ArrayList<Object>();
                params.add(NamedQueryParams.param("now",nowDate.toTimestamp()));
                ShiftCashierIdMapper csIdMapper = new ShiftCashierIdMapper(IdentifierFactories.create());
                DataRecord findShiftRow = NamedQueryParams.querySingle(session, sql, params, csIdMapper, false);
                if(findShiftRow == null ){
                    if(noReadCurrentShiftIfAbsent){
                        // ShiftNotFoundException is neither of the two caught types, so it reaches
                        // the caller unwrapped, after the finally block has run. readSession
                        // catches it to store a null Clearing.
                        throw new ShiftNotFoundException();
                    }
                    csIdMapper = new ShiftCashierIdMapper(IdentifierFactories.create());
                    findShiftRow = NamedQueryParams.querySingle(session,
                            "SELECT ShiftId, CashierId FROM CashierClearing WHERE ShiftStop = " +
                            "(SELECT MAX(CashierClearing.ShiftStop) " +
                            "FROM CashierClearing where IsActive = 1)", NamedQueryParams.newParams(), csIdMapper, "", false);
                }
                // The ShiftId read from the found row is unpacked below as a two-part identifier,
                // just like a csId passed in by the caller.
                csId = findShiftRow.getRef("ShiftId");
            }
            // The first part is the shift and the second the cashier, for example (12, 5); both
            // are rebuilt as plain identifiers and reduced to ints for dShiftId and dCashierId.
            ids = idM.getIntArrayValue(csId);
            ProductRef2 shiftId = idM.createIntIdentifier(ids[0]);
            ProductRef2 cashierId = idM.createIntIdentifier(ids[1]);

            List<Object> params = new ArrayList<Object>();
            params.add(NamedQueryParams.param("dCashierId",idM.getIntValue(cashierId)));
            params.add(NamedQueryParams.param("dShiftId", idM.getIntValue(shiftId)));
            // Bill columns on, lookup of the type 0 row by cashier and shift, no limit columns.
            String sql = buildClearingSelect(true,false,false);
            clearing = NamedQueryParams.querySingle(session, sql, params, new ShiftClearingMapper(session), false);
        }catch(RecordException e){
            throw new DbException("Błąd - odczyt dokumentu zamknięcia zmiany", e);
        }catch(DbException e){
            throw new DbException("Błąd - odczyt dokumentu zamknięcia zmiany", e);
        }
        finally{
            if(closeSession){
                session.close();
            }
        }
        return clearing;
    }
    /**
    * Odczyt dokumentu zamknięcia zmiany dla danej zmiany kasjera
    * @param session
    * @param ccKey identyfikator dokumentu
    * @return
    */
    public static DataRecord readShiftClearingDocById(DbConnection3 session, ProductRef2 ccKey, boolean closeSession) throws DbException{
        // The ccKey parts are clearing id, cashier and shift, bound as dccid, dcashierid and
        // dshiftid for the exact-document WHERE clause, and all optional column groups are
        // selected. The result is returned from inside try, and the finally block still closes the
        // connection when closeSession is true.
        IdentifierFactory idM = getIdMapper();
        try{
            List<Object> params = new ArrayList<Object>();
            int ids[] = idM.getIntArrayValue(ccKey);
            params.add(NamedQueryParams.param("dccid",ids[0]));
            params.add(NamedQueryParams.param("dcashierid",ids[1]));
            params.add(NamedQueryParams.param("dshiftid",ids[2]));
            String sql = buildClearingSelect(true,true,true);
            return NamedQueryParams.querySingle(session, sql, params,new ShiftClearingMapper(session), "shiftClearingDokReadById", false);
        }catch(RecordException ex){
            throw new DbException("Błąd - odczyt dokumentu zamknięcia zmiany", ex);
        }catch(DbException ex){
            throw new DbException("Błąd - odczyt dokumentu zamknięcia zmiany", ex);
        }finally{
            if(closeSession){
                session.close();
            }
        }
    }
    /**
     * Returns the field's value when present and not null; otherwise a zero of the requested kind:
     * BigDecimal.ZERO, Integer 0 or an empty string, and null for any other ValueType. A record
     * without totalBillCount, for example, yields 0. Callers cast the result, so a field holding a
     * value of another Java type ends in a ClassCastException.
     */
    private static Object getValueOrDefault(String name, ValueType dataType, DataRecord row){
        Object value = null;
        if(row.hasField(name)){
            value = row.getValue(name);
        }
        if(value != null){
            return value;
        }
        switch(dataType){
            case BIGDECIMAL:
                return BigDecimal.ZERO;
            case INTEGER:
                return new Integer(0);
            case STRING:
                return "";
            default:
                return value;
        }
    }

    /**
     * Zapisuje dokument zamknięcia zmiany kasjera wraz z walutami, formami płatności i statystykami.
     * Istniejący dokument zmiany jest aktualizowany, w przeciwnym razie tworzony jest nowy.
     */
    public static ProductRef2 saveShiftClearing(DbConnection3 session, DataRecord shiftClearing, boolean update, String uniqueId,
            IdentifierFactory idM, boolean closeSession, boolean startNewTransaction) throws DbException{

        // Holds the found or generated ccid, which is bound into every child row written below.
        int clearingId = 0;
        // Turns true once findClearingId reports an existing type 0 clearing; it then suppresses
        // the CCCurrency insert and selects the short CCPayment update.
        boolean isCcUpdate = false;
        ProductRef2 cashierIdKey;
        List<Object> params = new ArrayList<Object>();


        // Opens the connection before any read or transaction; the finally block at the end closes
        // it only when closeSession is true.
        session.open();


        Integer totalUsedPCLCouponCount,totalUsedDefaultCouponCount,totalBillCount,totalPrepaidCount;
        BigDecimal totalBillValue,totalPrepaidValue,totalPercentDiscount,totalValueDiscount, totalReceiptItemsCount ;
        Integer receiptWithDiscountCount;
        Amount totalPCLCouponValueAmount, totalDefaultCouponValueAmount;
        DataRecord rowToInsert;
        DataRecord paymentRow;

        int invoiceToReceiptCount;
        int refundToReceiptCount;
        BigDecimal invoiceToReceipt;
        int invoiceVatCount;
        BigDecimal invoiceVat;
        
        try{
            // These optional totals go through getValueOrDefault, so an absent or null field
            // counts as zero. Fields read directly further down, such as TotalReceiptCount or
            // TotalDeposit, get no such default.
            totalBillCount = (Integer)getValueOrDefault("totalBillCount", ValueType.INTEGER, shiftClearing);
            totalBillValue = (BigDecimal)getValueOrDefault("totalBillValue", ValueType.BIGDECIMAL, shiftClearing);
            totalPrepaidCount = (Integer)getValueOrDefault("totalPrepaidCount", ValueType.INTEGER, shiftClearing);
            totalPrepaidValue = (BigDecimal)getValueOrDefault("totalPrepaidValue", ValueType.BIGDECIMAL, shiftClearing);
            totalPercentDiscount = (BigDecimal)getValueOrDefault("totalPercentDiscount", ValueType.BIGDECIMAL, shiftClearing);
            totalValueDiscount = (BigDecimal)getValueOrDefault("totalValueDiscount", ValueType.BIGDECIMAL, shiftClearing);
            
            totalReceiptItemsCount = (BigDecimal)getValueOrDefault("totalReceiptItemsCount", ValueType.BIGDECIMAL, shiftClearing);
            receiptWithDiscountCount = (Integer)getValueOrDefault("receiptWithDiscountCount", ValueType.INTEGER,shiftClearing);
            
            totalUsedPCLCouponCount = (Integer)getValueOrDefault("totalPCLCouponUsed", ValueType.INTEGER, shiftClearing);
            totalUsedDefaultCouponCount = (Integer)getValueOrDefault("totalDefaultCouponUsed", ValueType.INTEGER, shiftClearing);
            
            // Coupon values become Amount objects so they can later be written as statistics with
            // the 0.00 pattern.
            totalPCLCouponValueAmount = AmountFactory.of((BigDecimal)getValueOrDefault("totalPCLCouponValue", ValueType.BIGDECIMAL, shiftClearing));
            totalDefaultCouponValueAmount = AmountFactory.of((BigDecimal)getValueOrDefault("totalDefaultCouponValue", ValueType.BIGDECIMAL, shiftClearing));
            
            invoiceToReceiptCount = (Integer)getValueOrDefault("TotalInvoiceToReceiptCount", ValueType.INTEGER,shiftClearing);
            refundToReceiptCount = (Integer)getValueOrDefault("TotalRefundToReceiptCount", ValueType.INTEGER, shiftClearing);
            invoiceToReceipt = (BigDecimal)getValueOrDefault("TotalInvoiceToReceipt", ValueType.BIGDECIMAL, shiftClearing);

            invoiceVatCount = (Integer)getValueOrDefault("TotalInvoiceVatCount", ValueType.INTEGER,shiftClearing);
            invoiceVat = (BigDecimal)getValueOrDefault("TotalInvoiceVat", ValueType.BIGDECIMAL,shiftClearing);

            // Defaults to an empty string, so the compareTo against NULLVALUE in the update branch
            // is never called on null.
            String externalId = (String)getValueOrDefault("externalid", ValueType.STRING, shiftClearing);
            // When startNewTransaction is false the caller owns the transaction: nothing is begun,
            // committed or rolled back here.
            if (startNewTransaction) {
               beginTransaction(session);
            }
            // The cashier reference is a plain identifier, while shiftId is composite and only its
            // first part is used; parts (12, 5), for example, give shift 12.
            cashierIdKey = shiftClearing.getRef("CashierId");
            int cashierId = getIdMapper().getIntValue(cashierIdKey);
            params.add(DbConnectionFactory.param(1, cashierId));
            int shiftId = getIdMapper().getIntArrayValue(shiftClearing.getRef("shiftId"))[0];
            params.add(DbConnectionFactory.param(2, shiftId));
            int operatorId;
            // OperatorId is optional; when it is absent or null, the clearing is written with the
            // cashier as operator.
            if((shiftClearing.hasField("OperatorId") && shiftClearing.getRef("OperatorId") != null)){
                operatorId = getIdMapper().getIntValue(shiftClearing.getRef("OperatorId"));
            }else{
                operatorId = cashierId;
            }
            params.add(DbConnectionFactory.param(3,operatorId));
            // Looks for the type 0 clearing of this cashier and shift without closing the
            // connection. It returns -1 when there is none, so any value of 0 or more selects the
            // update branch.
            clearingId = findClearingId(cashierId, shiftId, 0, session, false);
            
            // Loads every currency with its Rate into a map keyed by the CurrencyId reference's
            // string form. The sums, the CCCurrency inserts and the rate logs below look rates up
            // by the same key; the sums and inserts fall back to 1 when a currency is missing.
            RecordCursor currencies = CurrencyDbFactory.readAll(idM, session, false);
            HashMap<String,BigDecimal> currencyMap = new HashMap<String, BigDecimal>();
            while(currencies.hasNext()){
            	DataRecord cRow = currencies.nextRecord();
            	currencyMap.put(cRow.getRef("CurrencyId").toString(), cRow.getDecimal("Rate"));
            }
            RecordList currencyRows = shiftClearing.getList("CurrencyInfo");
            // Update branch: loads the existing header and overwrites operator, totals, counters
            // and discounts; ShiftStart, ShiftStop, break time and the receipt-by-payment-kind
            // counts keep their loaded values. Cash out here is the rate-converted sum of
            // paymentout over all forms, while a new header takes TotalCashOut straight from the
            // record.
            if(clearingId >= 0){
          		isCcUpdate = true;
                ShiftClearing sc = ShiftClearing.load(session, clearingId, cashierId, shiftId, false);
                sc.setOperatorId(operatorId);
                sc.setTotalCashIn(AmountFactory.of(sumPaymentIn(currencyRows, currencyMap)));
                sc.setTotalCashOut(AmountFactory.of(sumPaymentOut(currencyRows, currencyMap)));
                Amount toZero = AmountFactory.ZERO;
                // The total discount is the receipt discount plus the invoice discount, for
                // example 12.00 + 3.50 = 15.50.
                sc.setTotalDiscount(AmountFactory.of(shiftClearing.getDecimal("TotalDiscountReceipt")).add(AmountFactory.of(shiftClearing.getDecimal("TotalDiscountInvoice"))));
                sc.setReceiptCount(shiftClearing.getInt("TotalReceiptCount"));
                
                sc.setCanceledReceiptCount(shiftClearing.getInt("TotalCanceledReceiptCount"));
                sc.setCanceledReceiptValue(AmountFactory.of(shiftClearing.getDecimal("TotalCanceledReceiptValue")));
                sc.setStornoCount(shiftClearing.getInt("TotalStornoCount"));
                sc.setStornoValue(AmountFactory.of(shiftClearing.getDecimal("TotalStornoValue")));
                sc.setDeposit(AmountFactory.of(shiftClearing.getDecimal("TotalDeposit")));
                sc.setDepositReturned(AmountFactory.of(shiftClearing.getDecimal("TotalDepositReturned")));
                sc.setDrawerOpenCount(shiftClearing.getInt("TotalDrawerOpenCount"));
                sc.setBillCount(totalBillCount);
                sc.setBillValue(AmountFactory.of(totalBillValue));
                sc.setPrepaidCount(totalPrepaidCount);
                sc.setPrepaidValue(AmountFactory.of(totalPrepaidValue));
	        sc.setPercentDiscount(AmountFactory.of(totalPercentDiscount));
	        sc.setValueDiscount(AmountFactory.of(totalValueDiscount));
	        
                // On an update, the string NULLVALUE clears ExternalId and any other string
                // replaces it.
                if (externalId.compareTo("NULLVALUE") == 0) {
                    sc.setExternalId((String)null);
                } else {
                    sc.setExternalId(externalId);
                }
                // AutoShiftClearingType is optional and defaults to 0 in both branches.
                int autoShiftClearingType = 0;
                if(shiftClearing.hasField("AutoShiftClearingType")){
                   autoShiftClearingType = shiftClearing.getInt("AutoShiftClearingType");
                }
               sc.setAutoShiftClearingType(autoShiftClearingType);
               sc.setReceiptItemsCount(AmountFactory.of(totalReceiptItemsCount));
               sc.setReceiptWithDiscountCount(receiptWithDiscountCount);
               sc.setInvoiceToReceiptCount(invoiceToReceiptCount);
               sc.setRefundToReceiptCount(refundToReceiptCount);
               sc.setInvoiceToReceipt(AmountFactory.of(invoiceToReceipt));
               sc.setInvoiceVatCount(invoiceVatCount);
               sc.setInvoiceVat(AmountFactory.of(invoiceVat));
               
                // Saves through the caller's open connection without closing it, so its statements
                // run inside any transaction open on that connection.
                sc.save(true, session, false);
            }
            else{
                // Insert branch: builds a new header with cashier, shift and operator keys,
                // DocType 0, Type 1 and the shift start and stop from the record. Cash in is the
                // rate-converted sum of paymentin, and the counters are copied from the record;
                // BreakInSec and the three receipt counts by payment kind are read directly from
                // it.
                ShiftClearing sc = new ShiftClearing();
                sc.setCashierId(cashierId);
                sc.setShiftId(shiftId);
                sc.setOperatorId(operatorId);
                sc.setDocType(0);
                sc.setShiftStart(DateUtils.fromDate(shiftClearing.getDate("ShiftStart")));
                sc.setShiftStop(DateUtils.fromDate(shiftClearing.getDate("ShiftStop")));
                sc.setTotalCashIn(AmountFactory.of(sumPaymentIn(currencyRows, currencyMap)));
                sc.setTotalCashOut(AmountFactory.of(shiftClearing.getDecimal("TotalCashOut")));
                Amount toZero = AmountFactory.ZERO;
                sc.setTotalDiscount(AmountFactory.of(shiftClearing.getDecimal("TotalDiscountReceipt")).add(AmountFactory.of(shiftClearing.getDecimal("TotalDiscountInvoice"))));
                sc.setReceiptCount(shiftClearing.getInt("TotalReceiptCount"));
                sc.setCanceledReceiptCount(shiftClearing.getInt("TotalCanceledReceiptCount"));
                sc.setCanceledReceiptValue(AmountFactory.of(shiftClearing.getDecimal("TotalCanceledReceiptValue")));
                sc.setStornoCount(shiftClearing.getInt("TotalStornoCount"));
                sc.setStornoValue(AmountFactory.of(shiftClearing.getDecimal("TotalStornoValue")));
                sc.setDeposit(AmountFactory.of(shiftClearing.getDecimal("TotalDeposit")));
                sc.setDepositReturned(AmountFactory.of(shiftClearing.getDecimal("TotalDepositReturned")));
                sc.setDrawerOpenCount(shiftClearing.getInt("TotalDrawerOpenCount"));
                sc.setBreakInSec(AmountFactory.of(shiftClearing.getInt("BreakInSec").intValue()));
                
                sc.setReceiptWithCashCount(shiftClearing.getInt("ReceiptWithCashCount"));
                sc.setReceiptWithCardCount(shiftClearing.getInt("ReceiptWithCardCount"));
                sc.setReceiptWithCouponCount(shiftClearing.getInt("ReceiptWithCouponCount"));
                
                sc.setType(1);
                sc.setBillCount(totalBillCount);
                sc.setBillValue(AmountFactory.of(totalBillValue));
                sc.setPrepaidCount(totalPrepaidCount);
                sc.setPrepaidValue(AmountFactory.of(totalPrepaidValue));
	        sc.setPercentDiscount(AmountFactory.of(totalPercentDiscount));
	        sc.setValueDiscount(AmountFactory.of(totalValueDiscount));
                sc.setExternalId(externalId);
                int autoShiftClearingType = 0;
                if(shiftClearing.hasField("AutoShiftClearingType")){
                   autoShiftClearingType = shiftClearing.getInt("AutoShiftClearingType");
                }
               sc.setAutoShiftClearingType(autoShiftClearingType);
               sc.setReceiptItemsCount(AmountFactory.of(totalReceiptItemsCount));
               sc.setReceiptWithDiscountCount(receiptWithDiscountCount);
               sc.setInvoiceToReceiptCount(invoiceToReceiptCount);
               sc.setRefundToReceiptCount(refundToReceiptCount);
               sc.setInvoiceToReceipt(AmountFactory.of(invoiceToReceipt));
               sc.setInvoiceVatCount(invoiceVatCount);
               sc.setInvoiceVat(AmountFactory.of(invoiceVat));
                
                sc.save(true, session, false);
                // The id produced by save becomes the ccid of the currency, payment, rate-log and
                // statistic rows below.
                clearingId = sc.getId();
            }
            
            // Each CurrencyInfo row is written against the same key. The rate comes from the
            // currency table, not from the record, and is 1 when the table has no entry for that
            // currency.
            for(int i = 0; i < currencyRows.size(); i++ ){
            	rowToInsert = (DataRecord) currencyRows.get(i);
                params = new ArrayList<Object>();
                params.add(DbConnectionFactory.param(1, clearingId));
                params.add(DbConnectionFactory.param(2, cashierId));
                params.add(DbConnectionFactory.param(3, shiftId));
                params.add(DbConnectionFactory.param(4, getIdMapper().getIntValue(rowToInsert.getRef("CurrencyId"))));
                BigDecimal rate = currencyMap.get(rowToInsert.getRef("CurrencyId").toString());
                if(rate == null){
                	rate = new BigDecimal(1);
                }
                params.add(DbConnectionFactory.param(5, rate));
                // CCCurrency rows are inserted only for a new header; an update leaves the
                // existing currency rows as they are.
                if(!isCcUpdate){
                    DbConnectionFactory.execute(session, insertCurrencySql, params, "", false);
                }
                
                RecordList paymentForms = rowToInsert.getList("PaymentForms");
                for(int j = 0; j < paymentForms.size(); j++){
    		  	paymentRow = (DataRecord) paymentForms.get(j);
                    // kwoty w walucie mają pierwszeństwo, jeśli są dostępne
                    String suffixTotal = "";
                    String suffixTotalCashier = "";
                    // Each suffix is chosen on its own: a row with TotalInCurrency but without
                    // TotalCashierInCurrency reads TotalInCurrency together with the plain
                    // TotalCashier.
                    if(paymentRow.hasField("TotalInCurrency")){
                       suffixTotal =  "InCurrency";
                    }
                    if(paymentRow.hasField("TotalCashierInCurrency")){
                       suffixTotalCashier =  "InCurrency";
                    }
                    
                    // Withdrawal is optional and is written as zero when the payment row lacks it.
                    BigDecimal withdrawal = AmountFactory.ZERO.toBigDecimal();
                    if(paymentRow.hasField("Withdrawal")){
                        withdrawal = paymentRow.getDecimal("Withdrawal");
                    }
                    // New header: inserts one full CCPayment row with all 35 values, using Counter
                    // as PaymentCount and the in-currency or plain totals chosen above.
                    if(!isCcUpdate){
                        params = new ArrayList<Object>();
                        params.add(DbConnectionFactory.param(1, getIdMapper().getIntValue(paymentRow.getRef("PaymentFormId"))));
                        params.add(DbConnectionFactory.param(2, clearingId));
                        params.add(DbConnectionFactory.param(3, cashierId));
                        params.add(DbConnectionFactory.param(4, shiftId));
                        params.add(DbConnectionFactory.param(5, getIdMapper().getIntValue(rowToInsert.getRef("CurrencyId"))));
                        params.add(DbConnectionFactory.param(6,paymentRow.getDecimal("Total"+suffixTotal)));
                        params.add(DbConnectionFactory.param(7, paymentRow.getDecimal("TotalCashier"+suffixTotalCashier)));
                        params.add(DbConnectionFactory.param(8, (paymentRow.getInteger("Counter"))));
                        params.add(DbConnectionFactory.param(9, paymentRow.getDecimal("paymentin")));
                        params.add(DbConnectionFactory.param(10, paymentRow.getDecimal("paymentout")));
                        params.add(DbConnectionFactory.param(11, withdrawal));

                        params.add(DbConnectionFactory.param(12, paymentRow.getDecimal("PaymentOutToBank")));
                        params.add(DbConnectionFactory.param(13, paymentRow.getDecimal("PaymentOutOnRefund")));
                        params.add(DbConnectionFactory.param(14, paymentRow.getInteger("PaymentInCount")));
                        params.add(DbConnectionFactory.param(15, paymentRow.getInteger("PaymentOutCount")));
                        params.add(DbConnectionFactory.param(16, paymentRow.getInteger("PaymentOutToBankCount")));
                        params.add(DbConnectionFactory.param(17, paymentRow.getInteger("PaymentOutOnRefundCount")));

                        params.add(DbConnectionFactory.param(18, paymentRow.getDecimal("PaymentInOnOpen")));
                        params.add(DbConnectionFactory.param(19, paymentRow.getDecimal("PaymentOutOnClose")));

                        params.add(DbConnectionFactory.param(20, paymentRow.getInteger("PaymentTotalCashBackCount")));
                        params.add(DbConnectionFactory.param(21, paymentRow.getDecimal("PaymentTotalCashBack")));

                        params.add(DbConnectionFactory.param(22, paymentRow.getInteger("PaymentTotalBonCardCount")));
                        params.add(DbConnectionFactory.param(23, paymentRow.getDecimal("PaymentTotalBonCard")));

                        params.add(DbConnectionFactory.param(24, paymentRow.getInteger("PaymentTotalBillNrbCount")));
                        params.add(DbConnectionFactory.param(25, paymentRow.getDecimal("PaymentTotalBillNrb")));

                        params.add(DbConnectionFactory.param(26, paymentRow.getInteger("PaymentTotalBillPaySafeCount")));
                        params.add(DbConnectionFactory.param(27, paymentRow.getDecimal("PaymentTotalBillPaySafe")));

                        params.add(DbConnectionFactory.param(28, paymentRow.getInteger("PaymentTotalBillCount")));
                        params.add(DbConnectionFactory.param(29,  paymentRow.getDecimal("PaymentTotalBill")));

                        params.add(DbConnectionFactory.param(30,  paymentRow.getInteger("PaymentTotalBillEnergyCount")));
                        params.add(DbConnectionFactory.param(31, paymentRow.getDecimal("PaymentTotalBillEnergy")));

                        params.add(DbConnectionFactory.param(32, paymentRow.getInteger("PaymentTotalGiftCardCount")));
                        params.add(DbConnectionFactory.param(33, paymentRow.getDecimal("PaymentTotalGiftCard")));
                        
                        params.add(DbConnectionFactory.param(34, paymentRow.getInteger("PaymentTotalInvoiceVatCount")));
                        params.add(DbConnectionFactory.param(35, paymentRow.getDecimal("PaymentTotalInvoiceVat")));

                        DbConnectionFactory.execute(session, insertPaymentSql, params, "", false);            
                    }else{
                    	params = new ArrayList<Object>();
                       params.add(DbConnectionFactory.param(1, paymentRow.getDecimal("TotalCashier"+suffixTotalCashier)));
                       params.add(DbConnectionFactory.param(2,paymentRow.getDecimal("Total"+suffixTotal)));

                       params.add(DbConnectionFactory.param(3, paymentRow.getDecimal("paymentin")));
                       params.add(DbConnectionFactory.param(4, paymentRow.getDecimal("paymentout")));

                       params.add(DbConnectionFactory.param(5,getIdMapper().getIntValue(paymentRow.getRef("PaymentFormId"))));
                       params.add(DbConnectionFactory.param(6,getIdMapper().getIntValue(rowToInsert.getRef("CurrencyId"))));
                       params.add(DbConnectionFactory.param(7,clearingId));
                       params.add(DbConnectionFactory.param(8,cashierId));
                       params.add(DbConnectionFactory.param(9,shiftId));
                        DbConnectionFactory.execute(session, updatePaymentSql, params, "", false);
                    }
            	}
            }
            // Rate logs are written after the payments in both branches, for the CurrencyInfo rows
            // that are not the default currency, with the cashier in the operator position.
            saveRateLogs(session, false, currencyRows, currencyMap, clearingId, cashierId, shiftId, idM);
            
            // statystyki rozliczenia
            saveClearingStat(session, clearingId, cashierId, shiftId, 1001, String.valueOf(totalUsedPCLCouponCount), false);
            // Counts are stored as decimal text: the PCL coupon count goes to description type
            // 1001 and the default coupon count to type 1, each written as 0 when absent from the
            // record.
            saveClearingStat(session, clearingId, cashierId, shiftId, 1, String.valueOf(totalUsedDefaultCouponCount), false);
            // The coupon values go to types 1002 (PCL) and 2 (default), each formatted with the
            // 0.00 pattern.
            saveClearingStat(session, clearingId, cashierId, shiftId, 1002, String.valueOf(totalPCLCouponValueAmount.format("0.00")), false);
            saveClearingStat(session, clearingId, cashierId, shiftId, 2, String.valueOf(totalDefaultCouponValueAmount.format("0.00")), false);
            
            // Discount statistics are written only when their fields exist: type 3000 for the
            // receipt discount and 3001 for the invoice discount, both formatted with the 0.00
            // pattern.
            if(shiftClearing.hasField("TotalDiscountReceipt")){
               saveClearingStat(session, clearingId, cashierId, shiftId, 3000, String.valueOf(AmountFactory.of(shiftClearing.getDecimal("TotalDiscountReceipt")).format("0.00")), false);
            }
            if(shiftClearing.hasField("TotalDiscountInvoice")){
               saveClearingStat(session, clearingId, cashierId, shiftId, 3001, String.valueOf(AmountFactory.of(shiftClearing.getDecimal("TotalDiscountInvoice")).format("0.00")), false);
            }
            
            // The discounted receipt and invoice counts go to types 3002 and 3003, as the value's
            // toString text, only when the field exists and is not null.
            if(shiftClearing.hasField("receiptWithDiscountCount") && shiftClearing.getValue("receiptWithDiscountCount") != null){
               saveClearingStat(session, clearingId, cashierId, shiftId, 3002, shiftClearing.getValue("receiptWithDiscountCount").toString(), false);
            }
            if(shiftClearing.hasField("InvoiceWithDiscountCount") && shiftClearing.getValue("InvoiceWithDiscountCount") != null){
               saveClearingStat(session, clearingId, cashierId, shiftId, 3003, shiftClearing.getValue("InvoiceWithDiscountCount").toString(), false);
            }
            
            // Commits only a transaction begun here. A failed commit surfaces as
            // DbCommitException, which the first catch wraps without a rollback.
            if (startNewTransaction) {
               commitOrFail(session);
            }
            // Returns the found or generated ccid, wrapped by the factory the caller passed in.
            return idM.createIntIdentifier(clearingId);
        }catch (DbCommitException e) {
            throw new DbException(e.getMessage(), e);
        }catch(RecordException configException){
        	if(startNewTransaction){
        		rollbackTransaction(session);
        	}
            throw new DbException(configException.getMessage(),configException);
        }
        catch(DbException dbException)
        {
        	if(startNewTransaction){
        		rollbackTransaction(session);
        	}
            throw new DbException(dbException.getMessage(),dbException);
		}
        finally{
            // Closes the connection only after the commit or rollback attempt above.
            if(closeSession){
                session.close();
            }
        }
    }
    /**
     * Converts each form's paymentin to the base amount by multiplying it by its currency's rate,
     * or by 1 when the currency is not in the map, and applies setScale(2) to each product before
     * adding. For example, 10.00 at rate 4.25 plus 100.00 at rate 1 gives 42.50 + 100.00 = 142.50.
     */
    private static BigDecimal sumPaymentIn(RecordList currencyRows, HashMap<String,BigDecimal> currencyMap){
        Amount total = AmountFactory.ZERO;
        DataRecord curr;
        DataRecord ccp;
        RecordList paymentCurrency;
        
        for(int i = 0, t = currencyRows.size();  i < t; i++){
            curr = (DataRecord) currencyRows.get(i);
            BigDecimal rate = currencyMap.get(curr.getRef("CurrencyId").toString());
            if(rate == null){
            	rate = new BigDecimal(1);
            }
            Amount subTotal = AmountFactory.of(rate);

            paymentCurrency =  curr.getList("PaymentForms");
            for(int j = 0, r = paymentCurrency.size(); j < r; j++){
               ccp = (DataRecord) paymentCurrency.get(j);
               total = total.add(AmountFactory.of(ccp.getDecimal("paymentin")).multiply(subTotal).setScale(2));
            }
        }
        return total.toBigDecimal();
    }
    /**
     * Does the same conversion for paymentout, but adds the products without the setScale(2) step,
     * so the sum keeps whatever scale the multiplications produce.
     */
    private static BigDecimal sumPaymentOut(RecordList currencyRows, HashMap<String,BigDecimal> currencyMap){
        Amount total = AmountFactory.ZERO;
        DataRecord curr;
        DataRecord ccp;
		RecordList paymentCurrency;
		for(int i = 0, t = currencyRows.size();  i < t; i++){
		  curr = (DataRecord) currencyRows.get(i);
                  BigDecimal rate = currencyMap.get(curr.getRef("CurrencyId").toString());
                  if(rate == null){
                	  rate = new BigDecimal(1);
                  }
          Amount subTotal = AmountFactory.of(rate);
          paymentCurrency = curr.getList("PaymentForms");
          for(int j = 0, r = paymentCurrency.size(); j < r; j++){
              ccp = (DataRecord) paymentCurrency.get(j);
              total = total.add(AmountFactory.of(ccp.getDecimal("paymentout")).multiply(subTotal));
          }
        }
        return total.toBigDecimal();
    }

	  /**
	   * Returns the ccid of the clearing with this cashier, shift and type, or -1 when querySingle
	   * finds none, so 0 is a valid id for callers testing >= 0. The connection is closed only
	   * when closeSession is true, and then even if the query throws.
	   */
	  private static int findClearingId(int cashier, int shiftId, int type, DbConnection3 session, boolean closeSession) {
		  String sql = "Select ccid from CashierClearing where CashierId = :cashierId AND ShiftId = :shiftId" +
			  		"  AND type = :docType ";
		  List<Object> params = new ArrayList<Object>();
		  params.add(NamedQueryParams.param("cashierid", cashier));
		  params.add(NamedQueryParams.param("shiftId", shiftId));
		  params.add(NamedQueryParams.param("docType", type));

		  int clearingId = -1;
		  DataRecord queryResultRow = null;
		  try {
			  queryResultRow = NamedQueryParams.querySingle(session, sql, params, new ClearingIdMapper(), false);
			  if(queryResultRow != null){
				  clearingId = queryResultRow.getInt("ccid");
			  }
		  } finally{
			  if(closeSession){
				  session.close();
			  }
		  }
		  return clearingId;
	 }

    /**
     * Zapisuje rozliczenie kasjera
     * @param clearingDoc
     * @param session
     * @param cashierId
     * @param closeSession
     */
    public static ProductRef2 saveCashierClearing(DataRecord clearingDoc, DbConnection3 session,String cashierId,
           boolean closeSession) throws DbException {
       ProductRef2 theShiftId;
       ProductRef2 cashierKey;
       ProductRef2 operatorId;
       String sql =insertClearingSql;
       List<Object> paramList = new ArrayList<Object>();
       List<Object> params;
       DataRecord rowToExecute;
       DataRecord paymentRow;
       RecordList currencies = null;
       RecordList paymentForms = null;
       IdentifierFactory idM;
       int clearingId =0;
       // Always opens its own transaction. It inserts the header, one CCCurrency row per
       // CurrencyInfo entry and one short CCPayment row per payment form, then commits. The
       // cashierId string argument is only handed to execute for the header insert.
       try{
          beginTransaction(session);
          theShiftId = clearingDoc.getRef("shiftid");
          operatorId = clearingDoc.getRef("operatorid");
          idM = getIdMapper();
          // The shiftid reference is composite: its first part gives the shift and its second the
          // cashier written into every row, for example (12, 5). The document's operatorid goes
          // into the header only.
          int ids[] = idM.getIntArrayValue(theShiftId);
          theShiftId = idM.createIntIdentifier(ids[0]);
          cashierKey =  idM.createIntIdentifier(ids[1]);
          paramList.add(DbConnectionFactory.param(1,idM.getIntValue(cashierKey)));
          paramList.add(DbConnectionFactory.param(2, idM.getIntValue(theShiftId)));
          paramList.add(DbConnectionFactory.param(3,idM.getIntValue(operatorId)));

          // Type is fixed to 1, the type that readPartClearingDocs and readPartClearingByShift
          // select.
          paramList.add(DbConnectionFactory.param(4,1));
          paramList.add(DbConnectionFactory.param(5,clearingDoc.getDate("ShiftStart")));
          paramList.add(DbConnectionFactory.param(6,clearingDoc.getDecimal("Total")));
          paramList.add(DbConnectionFactory.param(7,clearingDoc.getDecimal("TotalCashOut")));
          paramList.add(DbConnectionFactory.param(8,clearingDoc.getDecimal("TotalOtherOut")));
          // The int returned by execute for the header insert is used as the ccid of every child
          // row below.
          clearingId = DbConnectionFactory.execute(session, sql, paramList, cashierId, false);
          currencies = clearingDoc.getList("CurrencyInfo");
          for(int i = 0; i < currencies.size(); i++){
             rowToExecute = (DataRecord) currencies.get(i);
             params = new ArrayList<Object>();
             params.add(DbConnectionFactory.param(1, clearingId));
             params.add(DbConnectionFactory.param(2, idM.getIntValue(cashierKey)));
             params.add(DbConnectionFactory.param(3, idM.getIntValue(theShiftId)));
             params.add(DbConnectionFactory.param(4, idM.getIntValue(rowToExecute.getRef("CurrencyId"))));
             // The stored rate is the one carried in the document's currency row, whereas
             // saveShiftClearing takes it from the currency table.
             params.add(DbConnectionFactory.param(5, rowToExecute.getDecimal("CurrencyRate")));

             DbConnectionFactory.execute(session, insertCurrencyRateSql, params, "", false);


             paymentForms = rowToExecute.getList("PaymentForms");
             for(int j = 0; j < paymentForms.size(); j++){
                paymentRow = (DataRecord) paymentForms.get(j);
                params = new ArrayList<Object>();
                params.add(DbConnectionFactory.param(1, idM.getIntValue(paymentRow.getRef("PaymentFormId"))));
                params.add(DbConnectionFactory.param(2, clearingId));
                params.add(DbConnectionFactory.param(3, idM.getIntValue(cashierKey)));
                params.add(DbConnectionFactory.param(4, idM.getIntValue(theShiftId)));
                params.add(DbConnectionFactory.param(5, idM.getIntValue(rowToExecute.getRef("CurrencyId"))));
                // ValueInCurrency goes into Total and value into Withdrawal, the reverse of the
                // aliases in selectClearingJoinSql.
                params.add(DbConnectionFactory.param(6,paymentRow.getDecimal("ValueInCurrency")));
                params.add(DbConnectionFactory.param(7, paymentRow.getDecimal("value")));

                DbConnectionFactory.execute(session, insertPaymentShortSql, params, "", false);

             }
          }
          // A failed commit is rethrown as DbException without a rollback, while record and
          // database errors roll back first; each path prints the stack trace before wrapping.
          commitOrFail(session);
          return idM.createIntIdentifier(clearingId);
        } catch (DbCommitException ex) {
            ex.printStackTrace();
            throw new DbException(ex.getMessage(), ex);
       }catch (RecordException ex) {
    	   rollbackTransaction(session);
            ex.printStackTrace();
            throw new DbException(ex.getMessage(), ex);
        } catch (DbException ex) {
            rollbackTransaction(session);
            ex.printStackTrace();
            throw new DbException(ex.getMessage(), ex);
        }finally {
           if(closeSession){
             session.close();
           }
       }
    }
    /**
     * Zwraca, ile razy każda z form płatności wystąpiła w rozliczeniach cząstkowych
     * i na paragonach danej zmiany.
     *
     * @param theShiftId identyfikator zmiany
     * @param idM
     * @param session
     * @param closeSession
     * @return
     * @throws DbException
     */
    public static DataRecord readPaymentCounters(ProductRef2 theShiftId, IdentifierFactory idM, DbConnection3 session,boolean closeSession) throws DbException {
       // Counts, per payment form, one for each CCPayment row of the shift's type 1 clearings and
       // one for each payment on the shift's receipts of the listed types. Form 3 in two clearing
       // rows and five receipt payments, for example, gets Counter 7. Only the first part of
       // theShiftId is used.
       List<Object> params;
       try{
          int ids[] = idM.getIntArrayValue(theShiftId);
          params = new ArrayList<Object>();
          params.add(NamedQueryParams.param("shiftid",ids[0]));
          String sql = buildClearingPaymentFormsSql();
          HashMap<Integer,Integer> mapOfValues = new HashMap<Integer, Integer>();
          // Both cursors are fully read and closed by countPaymentForms before the finally block
          // may close the connection.
          countPaymentForms(mapOfValues, NamedQueryParams.query(session, sql, params, (QueryOptions) null, false));
          countPaymentForms(mapOfValues, NamedQueryParams.query(session, buildReceiptPaymentFormsSql(), params, (QueryOptions) null, false));
          ProductRef2 paymentFormId;
          // The result holds a PaymentCounterInfo list of PaymentFormId and Counter entries, in
          // HashMap iteration order rather than by id; a shift without payments gives an empty
          // list.
          DataList rowsToAdd = new DataList(ValueType.STRUCT);
          
          for(Map.Entry<Integer, Integer> entry : mapOfValues.entrySet()){
              DataMap rowToAdd = new DataMap();
              paymentFormId = idM.createIntIdentifier(entry.getKey().intValue());
              rowToAdd.put("PaymentFormId", paymentFormId);
              rowToAdd.put("Counter", entry.getValue());
              rowsToAdd.add(rowToAdd);

          }
          DataMap result = new DataMap();
          result.put("PaymentCounterInfo",rowsToAdd);
          return result;
       }catch (RecordException ex) {
            throw new DbException(ex.getMessage(), ex);
        } catch (DbException ex) {
            throw new DbException(ex.getMessage(), ex);
        }finally {
           if(closeSession){
             session.close();
           }
       }
    }
    /**
     * Adds one to a form's entry for every row of the cursor, starting at 1 for a form not yet
     * seen, then closes the cursor. A second call keeps adding to the same map.
     */
    private static void countPaymentForms(HashMap<Integer,
          Integer> mapOfValues,
          RecordCursor resultSet) {
       int count;
       int paymentFormId;
       while(resultSet.hasNext()){
           paymentFormId = RecordUtils.toInt(resultSet.nextRecord().getValue("PaymentFormId"));
           count  = mapOfValues.containsKey(paymentFormId) ? mapOfValues.get(paymentFormId)+1 : 1;
           mapOfValues.put(paymentFormId, count);
       }
       resultSet.close();
    }

    /**
     * Turns both failure types into DbCommitException, so callers catch a single type for a failed
     * begin or commit.
     */
    private static void beginTransaction(DbConnection3 session)
			throws DbCommitException {
    	try {
			session.beginTransaction();
		} catch (DbCommitException e) {
			throw new DbCommitException(e.getMessage(), e);
		} catch (DbTransactionException e) {
			throw new DbCommitException(e.getMessage(), e);
		}
	}

    private static void commitTransaction(DbConnection3 session) {
	    try {
			session.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DbTransactionException e) {
			e.printStackTrace();
		}
	}

    /**
     * Commits and reports a failed commit as DbCommitException.
     */
    private static void commitOrFail(DbConnection3 session) throws DbCommitException {
        // Callers catch DbCommitException ahead of their rollback branches, so a failed commit
        // reaches them without any rollback call.
        try {
            session.commit();
        } catch (SQLException e) {
            throw new DbCommitException(e.getMessage(), e);
        } catch (DbTransactionException e) {
            throw new DbCommitException(e.getMessage(), e);
        }
    }

    /**
     * Rollback failures are only printed, so the exception the caller is about to throw is the one
     * that reaches its own caller.
     */
    private static void rollbackTransaction(DbConnection3 session) {
	    try {
			session.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DbTransactionException e) {
			e.printStackTrace();
		}
	}

    /**
     * For each currency row, finds the newest RateLog entry dated up to one day after now and
     * records its date and SellTableNumber together with the rate from currencyMap. Only
     * currencies whose IsDefault flag is false get a rate log row. Without a RateLog entry, date
     * and table number are null, and a currency missing from the map passes a null rate, since no
     * fallback to 1 is applied here.
     */
    private static void saveRateLogs(DbConnection3 session, boolean clearingExists, RecordList currencyRows,
    		HashMap<String,BigDecimal> currencyMap, int clearingId, int operatorId, int shiftId, IdentifierFactory idMapper)
       throws DbException, RecordException {
		try {
			for(int i = 0; i < currencyRows.size(); i++){
				DataRecord currencyRate = (DataRecord) currencyRows.get(i);
                                ProductRef2 currencyKey = currencyRate.getRef("CurrencyId");
				int currencyId = getIdMapper().getIntValue(currencyKey);
				BigDecimal rate = currencyMap.get(currencyKey.toString());
				DatePeriod toDate = Paths.copyOf(DateUtils.now());
				// The upper bound is tomorrow at the current time, so entries dated later today,
				// or up to a day ahead, still count.
				toDate.addDays(1);
                                Date params1 = toDate.toDate();
				StringBuilder sqlBuilder = new StringBuilder("");
				// On Sybase the column name is wrapped in square brackets, which quote it as an
				// identifier; other databases use the bare name.
				if(session.getDbType() == DbType.SYBASE){
                                    sqlBuilder.append("select [Date], SellTableNumber ");
									sqlBuilder.append("from RateLog ");
									sqlBuilder.append("where CurrencyId = :CurrencyId and [Date] <= :Date ");
									sqlBuilder.append("order by [Date] desc ");
				} else {
					sqlBuilder.append("select Date, SellTableNumber ");
					sqlBuilder.append("from RateLog ");
					sqlBuilder.append("where CurrencyId = :CurrencyId and Date <= :Date ");
					sqlBuilder.append("order by Date desc ");
				}
				List<Object> params = new ArrayList<Object>();
                                params.add(NamedQueryParams.param("CurrencyId", currencyId));
                                params.add(NamedQueryParams.param("Date", params1));
                                RecordCursor resultSet = NamedQueryParams.query(session, sqlBuilder.toString(), params, (QueryOptions) null, false);
                                Date dateRate = null;
				String sellTableNumber = null;
                                // Only the first row is used; the descending Date order makes it
                                // the newest entry not after the bound.
                                if(resultSet != null && resultSet.hasNext()){
                                    DataRecord newest = resultSet.nextRecord();
                                    dateRate =   newest.getDate("Date");
                                    sellTableNumber =  newest.getString("SellTableNumber");
				}
                                boolean isDefaultCurrency = currencyRate.getBoolean("IsDefault");
                                if(!isDefaultCurrency){
                                    DbLibDocument.insertCcRateLog(session, false, clearingId, operatorId, shiftId, currencyId, 0, rate, dateRate, sellTableNumber);
				}
			}
		} catch (RecordException e) {
			// Both error types are rethrown as the same type, with a message naming the rate log
			// write and the original as cause.
			throw new RecordException("Błąd podczas zapisu do tabeli ReceiptRateLog (rozliczenie zmiany kasjera)", e);
		} catch (DbException e) {
			throw new DbException("Błąd podczas zapisu do tabeli ReceiptRateLog (rozliczenie zmiany kasjera)", e);
		}
	}
    /**
     * Writes one CcDescription row with ordinal 0, keyed by clearing, cashier and shift, through
     * the caller's open connection; descType tells the statistics apart.
     */
    private static void saveClearingStat(DbConnection3 session, int clearingId, int operatorId, int shiftId, int descType, String description, boolean closeSession) throws DbException{
    	CcDescription clearingDescription = new CcDescription();
    	clearingDescription.setCcId(clearingId);
    	clearingDescription.setCashierId(operatorId);
    	clearingDescription.setShiftId(shiftId);
    	clearingDescription.setDescType(descType);
    	clearingDescription.setOrdinal(0);
    	clearingDescription.setDescription(description);
    	clearingDescription.save(true, session, false);
    }

    /**
     * Pobiera z tabeli CCPayment kwoty kasjera dla form płatności, pogrupowane według walut
     * @param session sesja bazy danych
     * @param shiftId
     * @param operatorId
     */
    public static HashMap<String,DataList> readPaymentsByCurrency(DbConnection3 session, ProductRef2 shiftId, ProductRef2 operatorId, IdentifierFactory idM) throws DbException{
		// Groups the operator's CCPayment rows of this shift by currency. The key is the currency
		// id as decimal text, and the value lists the rows with PaymentFormId, TotalCashier and
		// CurrencyId. Rows for currency 1 with forms 1 and 2 and for currency 2 with form 1, for
		// example, give {"1": two rows, "2": one row}. Rows of every clearing type in that shift
		// are included. The cursor is closed in finally, and the connection is left open.
		HashMap<String,DataList> currencyMap = new HashMap<String, DataList>();
        List<Object> params = new ArrayList<Object>();
    	String sql = "SELECT PaymentFormId,TotalCashier,CurrencyId FROM CCPayment "
                + "  WHERE ShiftId=:dShiftId AND OperatorId=:dOperatorId ";
        params.add(NamedQueryParams.param("dOperatorId", idM.getIntValue(operatorId)));
        params.add(NamedQueryParams.param("dShiftId", idM.getIntValue(shiftId)));

        RecordCursor resultSet = NamedQueryParams.query(session, sql, params, new PaymentRowMapper(idM), false);
        DataRecord row;
        DataList paymentRow;
        String key;
        try {
        	while (resultSet.hasNext()) {
        		row = resultSet.nextRecord();
        		key = String.valueOf(idM.getIntValue(row.getRef("currencyId")));
        		// A fresh list is made for each row but replaced by the existing one when the key
        		// is known, so the rows of one currency collect in a single list.
        		paymentRow = new DataList(ValueType.STRUCT);
        		if(currencyMap.containsKey(key)){
        			paymentRow = currencyMap.get(key);
        		}
        		paymentRow.add(row);
        		currencyMap.put(key, paymentRow);
        	}
        }finally{
        	if(resultSet != null){
        		resultSet.close();
        	}
        }
		return currencyMap;
	}
	/**
	 * Reads AutoShiftClearingType from a CashierClearing row of this shift and operator, with no
	 * type filter. No row, or a null value, gives 0. The connection is not closed here.
	 */
	public static int readAutoShiftClearingType(DbConnection3 session, ProductRef2 shiftId, ProductRef2 operatorId, IdentifierFactory idM) {
        List<Object> params = new ArrayList<Object>();
    	String sql = "SELECT AutoShiftClearingType FROM CashierClearing "
                + "  WHERE ShiftId=:dShiftId AND OperatorId=:dOperatorId ";

        params.add(NamedQueryParams.param("dOperatorId", idM.getIntValue(operatorId)));
        params.add(NamedQueryParams.param("dShiftId", idM.getIntValue(shiftId)));

        DataRecord record = NamedQueryParams.querySingle(session, sql, params, (QueryOptions) null, false);
        int autoShiftClearingType = 0;
        if(record != null && record.getValue("AutoShiftClearingType") != null){
           autoShiftClearingType = record.getInt("AutoShiftClearingType");
        }
		return autoShiftClearingType;
	}


    /**
     * The cashier shift (OperatorShift row, ShiftId and OperatorId as identifiers) of shiftId (its
     * first part when composite) and, unless simple, its shift clearing as Clearing (null when
     * there is none). ClosedSessionException when the shift is closed, cleared or its day closed
     * (ShiftStatus 1, 3, 4), or does not exist.
     */
    public static DataRecord readSession(DbConnection3 session, ProductRef2 shiftId, boolean closeSession, boolean simple)
            throws DbException, ClosedSessionException {
        // Accepts either a composite identifier, whose first part is the shift, or a plain one: a
        // RecordException from the array form falls back to the plain int.
        try {
            IdentifierFactory ids = IdentifierFactories.create();
            int id;
            try {
                id = ids.getIntArrayValue(shiftId)[0];
            } catch (RecordException notComposite) {
                id = ids.getIntValue(shiftId);
            }
            DataRecord shift = NamedQueryParams.querySingle(session, "SELECT * FROM OperatorShift WHERE ShiftId=:dShiftId",
                    NamedQueryParams.singleParams("dShiftId", Integer.valueOf(id)), new PassThroughMapper(ids, "ShiftId", "OperatorId"),
                    false);
            // A missing shift gets status -1 and is reported like a closed one, so callers handle
            // one exception for both.
            int status = shift == null ? -1 : RecordUtils.toInt(RowEntity.valueOf(shift, "ShiftStatus"));
            if (shift == null || status == 1 || status == 3 || status == 4) {
                throw new ClosedSessionException("Zmiana " + id + " jest zamknięta");
            }
            // The shift row is copied into a new DataMap so a Clearing entry can be added to it.
            DataMap result = RecordUtils.toMap(shift);
            if (!simple) {
                // The clearing is read with the composite key (shift, operator) and closeSession
                // false, so the connection stays open until this method's own finally block.
                // Because the key passed is not null, readShiftClearingDoc does not search for a
                // current shift.
                int operatorId = RecordUtils.toInt(RowEntity.valueOf(shift, "OperatorId"));
                try {
                    result.put("Clearing", readShiftClearingDoc(session, ids.createIntArrayIdentifier(id, operatorId), false, true));
                } catch (ShiftNotFoundException noClearing) {
                    result.put("Clearing", (DataRecord) null);
                }
            }
            return result;
        } finally {
            if (closeSession) {
                session.close();
            }
        }
    }

    // The name PosPremiumController calls saveShiftClearing by.
    public static ProductRef2 closeShift(DbConnection3 session, DataRecord shiftClearing, boolean update, String uniqueId,
            IdentifierFactory idM, boolean closeSession, boolean startNewTransaction) throws DbException {
        // Passes every argument through unchanged, so the behaviour and transaction rules are
        // those of saveShiftClearing.
        return saveShiftClearing(session, shiftClearing, update, uniqueId, idM, closeSession, startNewTransaction);
    }
}
