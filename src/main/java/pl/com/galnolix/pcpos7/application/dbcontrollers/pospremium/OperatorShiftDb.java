/*
 * Reads and writes cashier shifts (OperatorShift) and their logon sessions (OperatorSession), and
 * assembles a shift clearing report from the shift's receipts. A shift is named by a two-int pair
 * id, shift number first and operator number second, which the dialect's IdentifierFactory packs
 * and unpacks. Login runs openShiftForLogin. It calls openShiftOrContinue (findOpenShiftId, then
 * openNewShift or updateShiftStatus) and openSession in one transaction, then stores the operator,
 * shift and session ids in static fields, which lockShift and markShiftClosed later act on. The
 * save and copy methods replicate shifts and sessions between databases with explicit ids,
 * switching IDENTITY_INSERT on for SQL Server and resetting the sequence for PostgreSQL.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.galnolix.pos72db.CashierClearingStore;
import pl.com.galnolix.pos72db.OperatorSessionEntity;
import pl.com.galnolix.pos72db.ReceiptDao;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.Callback;
import unnamed.CashierLoginException;
import unnamed.CashierProfile;
import unnamed.ConfigAccessException;
import unnamed.ConfigException;
import unnamed.ConfigStore;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.ControlledOperation;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbCommitException;
import unnamed.DbException;
import unnamed.DbType;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import java.util.logging.Level;
import unnamed.LoginErrorCode;
import unnamed.LoginResult;
import unnamed.NamedQueryParams;
import unnamed.ProcessException2;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.SqlType;
import unnamed.ValueType;

/**
 * All members are static, so the class holds one shared state for the cashier logged in through
 * this process. Login methods write the current operator, shift and session ids, and the lock and
 * shift-close methods read them back instead of taking them as arguments. Most methods end with a
 * boolean that closes the passed connection in a finally block. Callers that chain several calls
 * on one connection therefore pass false to every call but the last.
 */
class OperatorShiftDb {

  /**
   * Operator id of the cashier stored by openShiftForLogin or openShiftForLoginRemote; lockShift
   * binds it as the OperatorId of the session it closes. The initializer calls
   * PremiumRegistry.getDialect() while the class loads, so the dialect must be available before
   * this class is first used.
   */
  private static ProductRef2 cashierOperatorId = getIdCodec().createNullIdentifier();
  /**
   * Pair id (element 0 shift number, element 1 operator number) of the shift opened or continued
   * at login. lockShift splits it to close that shift, and markShiftClosed takes its shift number
   * from element 0.
   */
  private static ProductRef2 currentShiftId = getIdCodec().createNullIdentifier();
  /**
   * Id of the session row last opened by openSession; lockShift writes Logoff to this row when it
   * is not empty.
   */
  private static ProductRef2 currentSessionId = getIdCodec().createNullIdentifier();
  /**
   * Flag with one setter and three readers (getShiftFlag, isShiftFlag, isDisabled), all of which
   * return this same value.
   */
  private static boolean shiftFlag = false;
  /**
   * Login name last passed to loadShiftSummaries or loadSessionSummaries; each of them overwrites
   * it before querying.
   */
  static String loginName = "";

  /**
   * Status of the operator's latest shift by ShiftStart, chosen across all shift types; the single
   * placeholder takes the operator number, and getShiftStatus maps the code through
   * codeToShiftStatus.
   */
  private static String lastShiftStatusSql = "select shiftstatus from operatorshift where shiftstart = (Select max(shiftstart) from operatorshift where operatorid =?)";
  /**
   * Placeholders are the operator number, then the receipt's PosId and ReceiptId;
   * ensureShiftForReceipt fills them from OperatorId and the two elements of docId.
   */
  private static String shiftByReceiptSql = " select * from operatorshift where operatorid= ? and shiftid = (select shiftId from receipt  where posId= ? and receiptId = ? )";
  /**
   * Status of one shift, keyed by operator number and then shift number, in the order
   * getShiftStatusForOperator binds them.
   */
  private static String shiftStatusSql = "select shiftstatus from operatorshift where operatorid =? AND ShiftId = ?";
  /**
   * Receipt listing for the clearing report. The left joins yield one row per receipt, currency
   * and payment form, so a receipt paid with two forms in one currency gives two rows. The
   * correlated sub-selects add the item count, the coupon count and value for the listed
   * PointsRule types, and the plain coupon count. Placeholders are shift number then operator
   * number. buildShiftClearingReport appends the optional lastUpdate filter, a pending condition
   * and receiptOrderSql.
   */
  static String receiptListSql = "select receipt.posId, receipt.ReceiptId  ,receipt.type , receipt.ExtType, receipt.isActive, receipt.DepositSold, receipt.depositReturned, receipt.ValueDiscount "
    + " ,receipt.totalprepaid, receipt.totalBill , receipt.lastUpdate as LastUpdate , receipt.totaldiscount, receipt.totalprepaid, receipt.totaltopay, receiptcurrency.currencyid  , receiptcurrency.totalinCurrency, receiptcurrency.total, receiptpayment.paymentformid  , paymentForm.Type as PaymentType"
    + ",receiptpayment.valueinCurrency,receiptpayment.changeInCurrency  , receiptpayment.description, currency.isDefault as isDefaultCurrnecy "
    + " ,  (SELECT SUM(ReceiptItem.Quantity) from ReceiptItem where ReceiptItem.ReceiptId=Receipt.ReceiptId AND ReceiptItem.PosId =Receipt.PosId AND receipt.Type=1 AND Receipt.IsActive=1 AND ReceiptItem.IsStorno=0 AND ReceiptItem.IsReturn=0  AND ReceiptItem.Quantity > 0) as TotalReceiptItemsCount "
    + " ,  (SELECT COUNT(ReceiptPoints.ReceiptId) from ReceiptPoints JOIN PointsRule ON (ReceiptPoints.RuleId=PointsRule.ruleid) WHERE (ReceiptPoints.PosId=Receipt.PosId AND ReceiptPoints.ReceiptId=Receipt.Receiptid AND ReceiptPoints.Type=3 AND PointsRule.Type IN(1111,1121,2061))) as TotalPCLCouponUsed "
    + " ,  (SELECT SUM(ReceiptPoints.Number_1) from ReceiptPoints JOIN PointsRule on (ReceiptPoints.RuleId=PointsRule.ruleid)    WHERE (ReceiptPoints.PosId=Receipt.PosId AND ReceiptPoints.ReceiptId=Receipt.Receiptid AND ReceiptPoints.Type=3 AND PointsRule.Type IN(1111,1121,2061))) as TotalPCLCouponValue "
    + " ,  (SELECT COUNT(ReceiptCoupon.ReceiptId) from ReceiptCoupon WHERE (ReceiptCoupon.PosId=Receipt.PosId AND ReceiptCoupon.ReceiptId=Receipt.Receiptid)) AS TotalDefaultCouponUsed "
    + " from receipt "
    + " left join receiptcurrency on (receipt.receiptid =receiptcurrency.receiptid and receipt.posid = receiptcurrency.posid) "
    + " left join receiptpayment on (receipt.receiptid =receiptpayment.receiptid and receipt.posid = receiptpayment.posid and"
    + "   receiptcurrency.currencyid = receiptpayment.currencyid ) "
    + " left join paymentform on (receiptpayment.paymentformid = paymentform.paymentformid) left join currency on (receiptCurrency.currencyid= currency.currencyid)  WHERE  receipt.isActive =1 AND receipt.shiftId= ? AND receipt.operatorid = ? "
    + " AND (receipt.type= 1 OR  receipt.type= 3 OR receipt.type= 4 OR receipt.type = 5 OR receipt.type= 16 OR receipt.type = 6 OR receipt.type = 31 OR receipt.type = 14 OR receipt.type = 13 OR receipt.type = 15 OR receipt.type = 7)";

  /**
   * Sorting by receipt id and then currency keeps every row of one receipt, and within it of one
   * currency, next to each other in the cursor.
   */
  static String receiptOrderSql = " order by receipt.receiptid, ReceiptCurrency.CurrencyId";

  /**
   * Counts ReceiptBill rows of the shift's active receipts whose LastUpdate is after the third
   * parameter. buildShiftClearingReport passes a time built from 0 milliseconds when it has no
   * document time, so every bill of the shift counts.
   */
  static String receiptBillCountSql = "select COUNT(*) as  CountValue from ReceiptBill left join Receipt on (ReceiptBill.ReceiptId=Receipt.ReceiptId AND ReceiptBill.PosId=Receipt.PosId) "
    + "WHERE  receipt.isActive =1 AND receipt.shiftId= ? AND receipt.operatorid = ?  AND Receipt.LastUpdate > ?";

  /**
   * Counts lines of product type 3 on active type-1 receipts of the shift that are neither storno
   * nor return, with the same LastUpdate lower bound as receiptBillCountSql; the report stores the
   * result as totalPrepaidCount.
   */
  static String receiptItemCountSql = "select COUNT(*) as  CountValue from ReceiptItem left join Receipt on (ReceiptItem.ReceiptId=Receipt.ReceiptId AND ReceiptItem.PosId=Receipt.PosId) "
    + "WHERE  receipt.isActive =1 AND receipt.shiftId= ? AND receipt.operatorid = ? AND receipt.type= 1 AND ReceiptItem.ProductType = 3 "
    + " AND ReceiptItem.isStorno = 0 AND ReceiptItem.isReturn = 0 AND Receipt.LastUpdate > ?";

  /**
   * Sums TotalBrutto over active receipts of the shift that appear as ReceiptId in a type-3
   * ReceiptToReceipt link. It uses the named placeholders :shiftId and :operatorId, so it has to
   * run through NamedQueryParams. SUM over no rows gives SQL NULL.
   */
  static String cashOutConnectedSql = "select Sum(TotalBrutto) as TotalCashOutConnectedWithReturnns from receipt where receiptid in(select ReceiptId from ReceiptToReceipt where Type= 3) AND "
    + "IsActive = 1 AND ShiftId = :shiftId AND OperatorId = :operatorId";

  /**
   * Count and brutto sum of storno lines on active type-1 receipts of the shift. Placeholders are
   * shift then operator, and the report may append lastUpdateFilterSql, which adds a third
   * placeholder.
   */
  static String stornoItemsSql = " SELECT count(*) AS ilosc , sum(ReceiptItem.TotalBrutto) AS  total  "
    + " FROM Receipt LEFT JOIN ReceiptItem ON ( Receipt.PosId = ReceiptItem.PosId  AND Receipt.ReceiptId = ReceiptItem.ReceiptId )"
    + " WHERE Receipt.Type= 1 AND ReceiptItem.isStorno =1  AND receipt.shiftId= ? AND  receipt.operatorid = ? AND receipt.isActive =1 ";

  /**
   * Shift row joined with every session of the same operator, ordered by stop, start, logoff and
   * logon. The report runs it only when no document time is given and merges the mapped result
   * into its output.
   */
  static String shiftBreaksSql = "select  operatorshift.shiftid, operatorshift.operatorid, operatorshift.shiftstop, operatorshift.shiftstart, operatorsession.logoff ,operatorsession.logon "
    + " FROM operatorshift left join operatorsession on (operatorshift.shiftid=operatorsession.shiftid "
    + " AND operatorshift.operatorid= operatorsession.operatorid) where operatorshift.shiftid= ? "
    + " AND operatorshift.operatorid = ? order by operatorshift.shiftid, operatorshift.operatorid , operatorshift.shiftstop,"
    + " operatorshift.shiftstart , operatorsession.logoff ,operatorsession.logon ";

  /**
   * Count, Totaltopay sum and latest LastUpdate of active type-2 receipts in the shift. The
   * report's TotalCanceledReceiptCount and TotalCanceledReceiptValue come from here and overwrite
   * the values counted in the receipt loop.
   */
  static String canceledReceiptsSql = " SELECT count(*) AS ilosc , sum(Receipt.Totaltopay) AS  total , max(Receipt.LastUpdate) AS maxtime "
    + " FROM Receipt  WHERE   receipt.isActive =1 AND Receipt.Type= 2  AND receipt.shiftId= ? AND  receipt.operatorid = ? ";

  /**
   * Adds one positional placeholder, so every query it is appended to needs a third parameter.
   * buildShiftClearingReport appends it to the receipt, storno and canceled queries only when
   * docTime is non-null, and that is also when it adds the third entry to params.
   */
  static String lastUpdateFilterSql = " AND receipt.lastUpdate > ? ";

  /**
   * One row per session with its shift columns, POS name and operator login fields. Rows are
   * sorted by operator, then newest shift first, then newest logon first within a shift;
   * loadSessionSummaries reads all rows with no filter.
   */
  private static String sessionListSql() {
    return "select shift.* , op.SessionId ,op.posid , op.logon, op.logoff , pos.name , operator.LoginName , operator.isOffLine, operator.isactive as operatoractive from operatorsession op "
      + " join operatorshift shift on(shift.operatorid= op.operatorid and  shift.shiftid = op.shiftid) join pos on (op.posid = pos.posid) "
      + " join operator on (shift.OperatorId = operator.OperatorId) order By operator.OperatorId, shift.shiftid DESC , op.logon  DESC  ";
  }

  /**
   * The flags act by position, not by name. The first adds a lower bound on ShiftStop from
   * :ShiftStart, the second an upper bound on ShiftStop from :ShiftStop, the third the :OperatorId
   * filter. queryShifts passes (hasStart, hasStop, hasOperator) in that order and adds only the
   * named parameters whose flags are set, so placeholders and parameters match.
   */
  private static String buildShiftListSql(boolean hasOperatorId, boolean hasPosId, boolean hasIsReceipt) {
    String query = "SELECT OperatorShift.* , Operator.firstName , Operator.FamilyName "
      + "FROM OperatorShift LEFT JOIN Operator ON (OperatorShift.OperatorId=Operator.OperatorId) "
      + " WHERE ( OperatorShift.ShiftStatus = 1";

    // In the codes of shiftStatusToCode, statuses 1, 3 and 4 are CLOSED, CLEARED and DAY_CLOSED,
    // so only finished shifts are listed; shift types 3 and 4 are left out.
    query = query + " OR  OperatorShift.ShiftStatus = 3";
    query = query + " OR  OperatorShift.ShiftStatus = 4";
    query = query + " ) AND  ( ";
    query = query + " OperatorShift.Type != 3";
    query = query + " AND OperatorShift.Type != 4";
    query = query + " ) ";
    String filters = "";

    if (hasOperatorId) {
      filters = filters + "AND  OperatorShift.ShiftStop >= :ShiftStart ";
    }

    if (hasPosId) {
      filters = filters + " AND OperatorShift.ShiftStop <= :ShiftStop ";
    }

    if (hasIsReceipt) {
      filters = filters + " AND OperatorShift.OperatorId = :OperatorId ";
    }

    // Example: with all three flags true the tail reads "AND OperatorShift.ShiftStop >=
    // :ShiftStart AND OperatorShift.ShiftStop <= :ShiftStop AND OperatorShift.OperatorId =
    // :OperatorId ORDER BY OperatorShift.ShiftStart". With no flag set, only the status and type
    // conditions remain.
    return query + filters + " ORDER BY OperatorShift.ShiftStart";

  }

  /**
   * Identifier factory for all id packing in this class. Shift ids are two-int pairs for which
   * getIntArrayValue returns [shift number, operator number], as openNewShift builds them.
   * Operator, session and POS ids are single ints read with toInt or getIntValue.
   */
  static IdentifierFactory getIdCodec() {
    return PremiumRegistry.getDialect();
  }

  /**
   * Value bound as AppType when a session row is inserted; it comes from
   * PremiumRegistry.getHost().
   */
  private static String getAppType() {
    return PremiumRegistry.getHost();
  }

  /**
   * Value bound as AppVersion when a session row is inserted; it comes from
   * PremiumRegistry.getDatabase().
   */
  private static String getAppVersion() {
    return PremiumRegistry.getDatabase();
  }

  /**
   * Errors are printed and rethrown as DbCommitException, so callers see them.
   */
  private static void commitQuietly(DbConnection3 connection) {
    try {
      if (false) {
        throw (SQLException) null;
      }
      connection.commit();
    } catch (SQLException ex) {
      ex.printStackTrace();
      throw new DbCommitException(ex.getMessage(), ex);
    } catch (ConnectionException2 ex) {
      ex.printStackTrace();
      throw new DbCommitException(ex.getMessage(), ex);
    }
  }

  /**
   * A failed rollback is only printed, so a catch block that calls this still throws its own
   * exception rather than one from the rollback.
   */
  private static void rollbackQuietly(DbConnection3 connection) {
    try {
      if (false) {
        throw (SQLException) null;
      }
      connection.rollback();
    } catch (SQLException ex) {
      ex.printStackTrace();
    } catch (ConnectionException2 ex) {
      ex.printStackTrace();
    }
  }

  /**
   * A ConnectionException becomes a ConfigException that callers see. A ConnectionException2 is
   * only printed, so the caller goes on with whatever transaction state the connection has.
   */
  private static void beginTransaction(DbConnection3 connection) throws ConfigException {
    try {
      connection.beginTransaction();
    } catch (ConnectionException ex) {
      throw new ConfigException(ex.getMessage(), ex);
    } catch (ConnectionException2 ex) {
      ex.printStackTrace();
    }
  }

  static ProductRef2 getCashierOperatorId() {
    return cashierOperatorId;
  }

  /**
   * Numeric codes stored in OperatorShift.ShiftStatus: OPEN 0, CLOSED 1, LOCK 2, CLEARED 3,
   * DAY_CLOSED 4, SERVICE_OPEN 5. Any other profile, such as SHIFT_STATUS_ERROR, gives -1. The SQL
   * strings in this class hard-code the same numbers, so both have to change together.
   */
  static int shiftStatusToCode(CashierProfile status) {
    switch (status) {
      case SHIFT_STATUS_OPEN:
        return 0;
      case SHIFT_STATUS_CLOSED:
        return 1;
      case SHIFT_STATUS_LOCK:
        return 2;
      case SHIFT_STATUS_CLEARED:
        return 3;
      case SHIFT_STATUS_DAY_CLOSED:
        return 4;
      case SHIFT_SERVICE_OPEN:
        return 5;
      default:
        return -1;
    }
  }

  /**
   * Inverse of shiftStatusToCode for codes 0 to 5; any other stored code, including -1, maps to
   * SHIFT_STATUS_ERROR. For example, 3 gives CLEARED and 7 gives ERROR.
   */
  static CashierProfile codeToShiftStatus(int code) {
    switch (code) {
      case 0:
        return CashierProfile.SHIFT_STATUS_OPEN;
      case 1:
        return CashierProfile.SHIFT_STATUS_CLOSED;
      case 2:
        return CashierProfile.SHIFT_STATUS_LOCK;
      case 3:
        return CashierProfile.SHIFT_STATUS_CLEARED;
      case 4:
        return CashierProfile.SHIFT_STATUS_DAY_CLOSED;
      case 5:
        return CashierProfile.SHIFT_SERVICE_OPEN;
      default:
        return CashierProfile.SHIFT_STATUS_ERROR;
    }
  }

  static ProductRef2 getCurrentShiftId() {
    return currentShiftId;
  }

  static ProductRef2 getCurrentSessionId() {
    return currentSessionId;
  }

  private static void setCurrentShiftId(ProductRef2 currentShiftId) {
    OperatorShiftDb.currentShiftId = currentShiftId;
  }

  private static void setCurrentSessionId(ProductRef2 currentSessionId) {
    OperatorShiftDb.currentSessionId = currentSessionId;
  }

  /**
   * True when a session id is stored; lockShift uses it to decide whether a session row needs its
   * Logoff set.
   */
  private static boolean hasCurrentSessionId() {
    return !currentSessionId.isEmpty();
  }

  private static boolean hasCurrentShiftId() {
    return !currentShiftId.isEmpty();
  }

  /**
   * ShiftStart and LastUpdate take the database's getdate(). The database generates ShiftId, and
   * openNewShift reads it back through the connection's generated-key query.
   */
  private static String insertShiftSql() {
    return "Insert InTo OperatorShift(OperatorId,ShiftStart,ShiftStatus,Type, LastUpdate) Values (?,getdate(),?,?,getdate())";
  }

  /**
   * Variant with an explicit ShiftId, used when a shift is copied from another database. On SQL
   * Server, callers prefix it with SET IDENTITY_INSERT so the explicit id is accepted.
   */
  private static String insertShiftWithIdSql() {
    return "Insert InTo OperatorShift(OperatorId,ShiftId,ShiftStart,ShiftStatus,Type,LastUpdate) Values (?,?,getdate(),?,?,getdate())";
  }

  /**
   * Fully explicit insert, so a copied row keeps its start, stop, status, type and LastUpdate.
   * Placeholders run OperatorId, ShiftId, ShiftStart, ShiftStop, ShiftStatus, Type, LastUpdate.
   */
  private static String insertShiftFullSql() {
    return "Insert InTo OperatorShift(OperatorId,ShiftId,ShiftStart,ShiftStop,ShiftStatus,Type,LastUpdate) Values (?,?,?,?,?,?,?)";
  }

  /**
   * Placeholders are the shift number then the operator number, matching elements 0 and 1 of a
   * pair id.
   */
  private static String selectShiftSql() {
    return "Select * From OperatorShift Where ShiftId = ? And OperatorId = ?";
  }

  // With POS groups given, only shifts having a session on a POS of those groups are returned.
  private static String buildShiftsBySessionSql(List<ProductRef2> posGroups) {
    if (posGroups == null || posGroups.size() == 0) {
      return "Select OperatorId,ShiftId,ShiftStart,ShiftStop,ShiftStatus,Type From OperatorShift "
        + " Where operatorid = ? and (ShiftStatus =? OR ShiftStatus =?) "
        + " and ShiftStop >= ? and ShiftStop <= ? order by shiftid desc ";
    } else {
      // joinIdentifiers writes the group ids into the SQL text instead of binding them. Both
      // branches therefore take the same five parameters: operator, two statuses, and the lower
      // and upper ShiftStop bounds.
      return "Select OperatorId,ShiftId,ShiftStart,ShiftStop,ShiftStatus,Type From OperatorShift "
        + " Where operatorid = ? and (ShiftStatus =? OR ShiftStatus =?) "
        + " and ShiftStop >= ? and ShiftStop <= ? "
        + " and exists (select * from OperatorSession JOIN Pos on OperatorSession.PosId = Pos.PosId "
        + " where  OperatorShift.OperatorId = OperatorSession.OperatorId "
        + " and OperatorShift.ShiftId = OperatorSession.ShiftId "
        + " AND Pos.posGroupId in (" + getIdCodec().joinIdentifiers(posGroups) + ")) "
        + " order by shiftid desc ";
    }
  }

  /**
   * Highest shift number of the operator for one shift type; findShiftIdByOperator passes type 0.
   */
  private static String maxShiftIdSql() {
    return "Select max(ShiftId) as ShiftId From OperatorShift Where OperatorId=? And Type=?";
  }

  private static String shiftsByStatusSql() {
    return "Select * From OperatorShift Where OperatorId=? And ShiftStatus=?";
  }

  private static String allShiftsSql() {
    return "Select * From OperatorShift ";
  }

  /**
   * Shifts started after the bound that queryShiftsSince binds.
   */
  private static String shiftsSinceSql() {
    return allShiftsSql() + "WHERE ShiftStart > ? ";
  }

  private static String allSessionsSql() {
    return "Select * From OperatorSession ";
  }

  /**
   * Sessions logged on after the bound that loadSessionsSince binds.
   */
  private static String sessionsSinceSql() {
    return allSessionsSql() + "WHERE LogOn > ? ";
  }

  /**
   * Highest shift number of the operator over every type, used by findLatestShiftId and through it
   * by findOpenShiftId.
   */
  private static String maxShiftIdOfOperatorSql() {
    return "Select max(ShiftId) as ShiftId From OperatorShift Where OperatorId=? ";
  }

  /**
   * Parameters for maxShiftIdSql: idParams supplies the operator, and the shift type is bound at
   * index 2.
   */
  private static ArrayList<QueryParam2> buildShiftParams(ProductRef2 operatorId, int shiftType) throws DbException {
    ArrayList<QueryParam2> list = DbConnectionFactory.idParams(operatorId, PremiumRegistry.getDialect());
    list.add(DbConnectionFactory.param(2, shiftType));
    return list;
  }

  private static String maxSessionIdSql() {
    return "Select max(SessionId) as SessionId From OperatorSession Where ShiftId=? AND OperatorId = ?";
  }

  private static String sessionByIdSql() {
    return "Select * From OperatorSession Where SessionId = ?";
  }

  /**
   * Parameters for insertShiftSql in its column order: operator, then status at index 2 and type
   * at index 3. A DbException from idParams becomes a DatabaseException.
   */
  private static ArrayList<QueryParam2> buildShiftTypeParams(ProductRef2 operatorId, int shiftStatus, int shiftType) throws DatabaseException {
    try {
      ArrayList<QueryParam2> list = DbConnectionFactory.idParams(operatorId, PremiumRegistry.getDialect());
      list.add(DbConnectionFactory.param(2, shiftStatus));
      list.add(DbConnectionFactory.param(3, shiftType));
      return list;
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * Builds the four parameters of insertShiftWithIdSql from a shift record: OperatorId, element 0
   * of ShiftId, then the given status and type. They match the columns OperatorId, ShiftId,
   * ShiftStatus, Type.
   */
  private static ArrayList<QueryParam2> buildSessionLookupParams(DataRecord session, int status, int shiftType) throws DatabaseException, RecordException {
    try {
      ProductRef2 operatorId = session.getId("OperatorId");
      ProductRef2 shiftPairId = session.getId("ShiftId");
      Integer shiftPart = new Integer(PremiumRegistry.getDialect().getIntArrayValue(shiftPairId)[0]);
      ArrayList<QueryParam2> list = DbConnectionFactory.idParams(operatorId, PremiumRegistry.getDialect());
      list.add(DbConnectionFactory.param(2, shiftPart));
      list.add(DbConnectionFactory.param(3, status));
      list.add(DbConnectionFactory.param(4, shiftType));
      return list;
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * Three parameters in the order of sessionExistsSql: OperatorId, element 0 of ShiftId, and
   * SessionId converted with toInt. saveSession uses them for its existence check.
   */
  private static ArrayList<QueryParam2> buildSessionCloseParams(DataRecord session) throws DatabaseException, RecordException {
    try {
      ProductRef2 operatorId = session.getId("OperatorId");
      ProductRef2 shiftPairId = session.getId("ShiftId");
      Integer shiftPart = new Integer(PremiumRegistry.getDialect().getIntArrayValue(shiftPairId)[0]);
      ArrayList<QueryParam2> list = DbConnectionFactory.idParams(operatorId, PremiumRegistry.getDialect());
      list.add(DbConnectionFactory.param(2, shiftPart));
      ProductRef2 sessionId = session.getId("SessionId");
      list.add(DbConnectionFactory.param(3, new Integer(PremiumRegistry.getDialect().toInt(sessionId))));
      return list;
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * Logon and LastUpdate come from the database's getdate(). SessionId is generated, and
   * openSession reads it back through the generated-key query.
   */
  private static String insertSessionSql() {
    return "Insert InTo OperatorSession(OperatorId,ShiftId,PosId,AppType,AppVersion,Logon,LastUpdate)  Values (?,?,?,?,?,getdate(),getdate())";
  }

  /**
   * Fills insertSessionSql in column order: operator as int, element 0 of the shift pair, then the
   * third argument as PosId, then app type and version. A null or empty third argument is bound as
   * a typed SQL NULL INTEGER; openSession passes its posId there.
   */
  private static ArrayList<QueryParam2> buildSessionInsertParams(ProductRef2 operatorId, ProductRef2 shiftPairId, ProductRef2 sessionId, IdentifierFactory codec) throws RecordException {
    ArrayList<QueryParam2> list = new ArrayList<>();
    list.add(DbConnectionFactory.param(1, new Integer(codec.toInt(operatorId))));
    list.add(DbConnectionFactory.param(2, new Integer(codec.getIntArrayValue(shiftPairId)[0])));
    if (sessionId != null && !sessionId.isEmpty()) {
      list.add(DbConnectionFactory.param(3, new Integer(codec.toInt(sessionId))));
    } else {
      list.add(DbConnectionFactory.nullParam(3, SqlType.INTEGER));
    }

    list.add(DbConnectionFactory.param(4, getAppType()));
    list.add(DbConnectionFactory.param(5, getAppVersion()));
    return list;
  }

  /**
   * Placeholders are SessionId, ShiftId, OperatorId, the order buildShiftKeyParams produces.
   */
  private static String closeSessionSql() {
    return "Update OperatorSession set Logoff=getdate(),LastUpdate=getdate() "
      + " Where SessionId=? And ShiftId=? AND OperatorId = ?";
  }

  /**
   * Sets the stop time and status of one shift. Placeholders are status, ShiftId, OperatorId, the
   * order buildShiftStatusParams binds.
   */
  private static String closeShiftSql() {
    return "Update OperatorShift set ShiftStop=getdate(),ShiftStatus=?,LastUpdate=getdate() Where ShiftId=? AND OperatorId = ?";
  }

  /**
   * Same statement as closeShiftSql except for a trailing space; markShiftClosed uses this one.
   */
  private static String closeShiftAltSql() {
    return "Update OperatorShift set ShiftStop=getdate(),ShiftStatus=?,LastUpdate=getdate() Where ShiftId=? AND OperatorId = ? ";
  }

  /**
   * Changes only the status and LastUpdate and leaves ShiftStop as it is; updateShiftStatus uses
   * it.
   */
  private static String updateShiftStatusOnlySql() {
    return "Update OperatorShift set ShiftStatus=?,LastUpdate=getdate() Where ShiftId=? And OperatorId= ?";
  }

  /**
   * Binds its arguments in the order given to placeholders 1, 2 and 3, matching SessionId, ShiftId
   * and OperatorId in closeSessionSql.
   */
  private static ArrayList<QueryParam2> buildShiftKeyParams(int sessionPart, int shiftPart, int operatorPart) {
    ArrayList<QueryParam2> list = new ArrayList<>();
    list.add(DbConnectionFactory.param(1, sessionPart));
    list.add(DbConnectionFactory.param(2, shiftPart));
    list.add(DbConnectionFactory.param(3, operatorPart));
    return list;
  }

  /**
   * Binds status to placeholder 1, the second argument to 2 and the third to 3. With closeShiftSql
   * and updateShiftStatusOnlySql, the second argument therefore lands on ShiftId and the third on
   * OperatorId; every caller passes the shift number second.
   */
  private static ArrayList<QueryParam2> buildShiftStatusParams(int status, int operatorPart, int shiftPart) {
    ArrayList<QueryParam2> list = new ArrayList<>();
    list.add(DbConnectionFactory.param(1, status));
    list.add(DbConnectionFactory.param(2, operatorPart));
    list.add(DbConnectionFactory.param(3, shiftPart));
    return list;
  }

  /**
   * Reads the operator's latest type-0 shift and returns true only when its status code is 0
   * (OPEN). A missing shift id or any other status gives false, and the connection is closed on
   * every path.
   */
  static boolean isCashierLoggedIn(DbConnection3 connection, ProductRef2 operatorId, IdentifierFactory codec) throws DatabaseException {
    try {
      if (false) {
        throw (RecordException) null;
      }
      ProductRef2 shiftId = findShiftIdByOperator(connection, operatorId, false);
      if (shiftId.isEmpty()) {
        return false;
      }
      DataRecord shiftRecord = loadOperatorShift(shiftId, connection, codec, false);
      if (shiftRecord.getInt("ShiftStatus").intValue() != shiftStatusToCode(CashierProfile.SHIFT_STATUS_OPEN)) {
        return false;
      }
      return true;
    } catch (RecordException ex) {
      throw new DatabaseException("[PosPremium:TDbLibOperatorShift:cashierLogInCheck]"
        + connection.getDescription()
        + "Wystąpił błąd podczas sprawdzania statusu zmiany kasjera ", ex);
    } finally {
      connection.close();
    }
  }

  /**
   * Logs the given operator out with status LOCK (2) through lockShiftOrFail; the connection is
   * closed afterwards.
   */
  static void cashierLogOut(DbConnection3 connection, ProductRef2 operatorId) throws DatabaseException, ConfigException {
    lockShiftOrFail(
      connection,
      operatorId,
      shiftStatusToCode(CashierProfile.SHIFT_STATUS_LOCK),
      "[PosPremium:TDbLibOperatorShift:cashierLogOut]",
      "wylogować awaryjnie"
    );
  }

  /**
   * Same as cashierLogOut, but for the operator stored at login in cashierOperatorId.
   */
  static void operatorCloseCurrentSession(DbConnection3 connection) throws DatabaseException, ConfigException {
    lockShiftOrFail(
      connection,
      getCashierOperatorId(),
      shiftStatusToCode(CashierProfile.SHIFT_STATUS_LOCK),
      "[PosPremium:TDbLibOperatorShift:operatorCloseCurrentSesssion]",
      "zamknąć"
    );
  }

  /**
   * Runs two passes in separate transactions on one connection. First, logOutShift closes the
   * given operator's latest type-0 shift as read from the database. Then lockShift closes the
   * session and shift held in the static ids. An empty operator id skips the first pass. The
   * connection is closed in finally whatever happens.
   */
  private static void lockShiftOrFail(
    DbConnection3 connection,
    ProductRef2 operatorId,
    int status,
    String logPrefix,
    String actionLabel
  ) throws DatabaseException, ConfigException {
    try {
      if (!operatorId.isEmpty()) {
        // This pass uses LOCK rather than the status argument; both callers pass LOCK as well, so
        // the two passes write the same code.
        logOutShift(connection, operatorId, shiftStatusToCode(CashierProfile.SHIFT_STATUS_LOCK), logPrefix + connection.getDescription() + "Nie ma Id sesji lub Id zmiany - nie można " + actionLabel + " operatora");
      }

      lockShift(connection, status, logPrefix + connection.getDescription() + "Nie ma Id sesji lub Id zmiany - nie można " + actionLabel + " operatora");
    } finally {
      connection.close();
    }
  }

  /**
   * Works only from the static ids. It closes the current session when one is stored and writes
   * the status and stop time to the current shift when one is stored. Both changes commit
   * together, or roll back on a DbException or RecordException.
   */
  private static void lockShift(DbConnection3 connection, int shiftStatus, String logMessage) throws DatabaseException, ConfigException {
    try {
      beginTransaction(connection);

      if (hasCurrentSessionId()) {
        // The session's OperatorId comes from cashierOperatorId, while the shift update below
        // takes the operator from element 1 of currentShiftId.
        int sessionId = getIdCodec().toInt(getCurrentSessionId());
        int shiftId = getIdCodec().getIntArrayValue(getCurrentShiftId())[0];
        int operatorId = getIdCodec().toInt(getCashierOperatorId());
        ArrayList<QueryParam2> closeParams = buildShiftKeyParams(sessionId, shiftId, operatorId);

        DbConnectionFactory.execute(connection, closeSessionSql(), closeParams, "", false);
      }

      if (hasCurrentShiftId()) {
        int shiftPart = getIdCodec().getIntArrayValue(getCurrentShiftId())[0];
        int operatorPart = getIdCodec().getIntArrayValue(getCurrentShiftId())[1];
        ArrayList<QueryParam2> statusParams = buildShiftStatusParams(shiftStatus, shiftPart, operatorPart);

        DbConnectionFactory.execute(connection, closeShiftSql(), statusParams, "", false);
      }

      commitQuietly(connection);
    } catch (DbException ex) {
      rollbackQuietly(connection);
      throw new DatabaseException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      rollbackQuietly(connection);
      throw new DatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * Closes the operator's latest type-0 shift unless there is none or its status is already CLOSED
   * (1). It finds the highest session number in that shift, sets that session's Logoff, then
   * writes the shift's stop time and the given status, all in one transaction. The early returns
   * commit, so no transaction stays open on the connection.
   */
  private static void logOutShift(DbConnection3 connection, ProductRef2 operatorId, int shiftStatus, String logMessage) throws DatabaseException, ConfigException {
    try {
      beginTransaction(connection);
      ProductRef2 shiftId = findShiftIdByOperator(connection, operatorId, false);
      if (shiftId.isEmpty()) {
        commitQuietly(connection);
        return;
      }

      DataRecord shiftRecord = loadOperatorShift(shiftId, connection, getIdCodec(), false);
      if (shiftRecord.getInt("ShiftStatus").intValue() == shiftStatusToCode(CashierProfile.SHIFT_STATUS_CLOSED)) {
        commitQuietly(connection);
        return;
      }

      // The session is looked up only after the status check, so the last session of a closed
      // shift is never touched.
      ProductRef2 sessionId = findSessionIdForShift(connection, shiftId, false);

      int sessionPart = getIdCodec().toInt(sessionId);
      int shiftPart = getIdCodec().getIntArrayValue(shiftId)[0];
      int operatorPart = getIdCodec().toInt(operatorId);
      ArrayList<QueryParam2> closeParams = buildShiftKeyParams(sessionPart, shiftPart, operatorPart);

      DbConnectionFactory.execute(connection, closeSessionSql(), closeParams, "", false);

      // Elements 0 and 1 of the pair bind as ShiftId and OperatorId of the shift update.
      int shiftStop = getIdCodec().getIntArrayValue(shiftId)[0];
      int operatorIdPart = getIdCodec().getIntArrayValue(shiftId)[1];
      ArrayList<QueryParam2> statusParams = buildShiftStatusParams(shiftStatus, shiftStop, operatorIdPart);

      DbConnectionFactory.execute(connection, closeShiftSql(), statusParams, "", false);
      commitQuietly(connection);
    } catch (DbException ex) {
      rollbackQuietly(connection);
      throw new DatabaseException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      rollbackQuietly(connection);
      // A RecordException is reported with the caller's message instead of its own.
      throw new DatabaseException(logMessage, ex);
    }
  }

  static String buildShiftLookup(ProductRef2 posId, String table, String columnName) throws ConfigAccessException {
    return ConfigStore.getValue(table, columnName);
  }

  static boolean checkShiftLookup(ProductRef2 posId, String table, String columnName, String sql, boolean close) throws ConfigAccessException {
    return ConfigStore.check(table, sql, columnName, close);
  }

  /**
   * Returns the highest SessionId in the shift; the pair's elements bind as ShiftId and
   * OperatorId, and the mapper gets the codec to turn the column into an identifier.
   */
  private static ProductRef2 findSessionIdForShift(DbConnection3 connection, ProductRef2 shiftId, boolean useCurrent) throws DatabaseException, RecordException {
    try {
      int[] shiftParts = getIdCodec().getIntArrayValue(shiftId);
      ArrayList<QueryParam2> params = new ArrayList<>();
      params.add(DbConnectionFactory.param(1, shiftParts[0]));
      params.add(DbConnectionFactory.param(2, shiftParts[1]));

      DataRecord record = DbConnectionFactory.querySingle(connection,
          maxSessionIdSql(), params,
          new SessionIdMapper(getIdCodec()),
          "Wystąpił błąd przy odczycie danych o sesji operatora", useCurrent);

      return record.getId("SessionId");
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * Highest shift number of type 0 for the operator, turned into an identifier by ShiftIdMapper,
   * which also receives the operator id. This method does not close the connection.
   */
  private static ProductRef2 findShiftIdByOperator(DbConnection3 connection, ProductRef2 operatorId, boolean useCurrent) throws DatabaseException {
    try {
      ArrayList<QueryParam2> params = buildShiftParams(operatorId, 0);

      DataRecord record = DbConnectionFactory.querySingle(connection,
          maxShiftIdSql(), params,
          new ShiftIdMapper(getIdCodec(), operatorId),
          "", useCurrent);

      return record.getId("ShiftId");
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * Like findShiftIdByOperator but over every shift type; useCurrent closes the connection in
   * finally.
   */
  static ProductRef2 findLatestShiftId(DbConnection3 connection, ProductRef2 operatorId, boolean useCurrent) throws DatabaseException {
    try {
      if (false) {
        throw (RecordException) null;
      }
      DataRecord record = DbConnectionFactory.querySingle(connection,
          maxShiftIdOfOperatorSql(),
          DbConnectionFactory.idParams(operatorId, PremiumRegistry.getDialect()),
          new ShiftIdMapper(getIdCodec(), operatorId),
          "", useCurrent);

      return record.getId("ShiftId");
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } finally {
      if (useCurrent) {
        connection.close();
      }
    }
  }

  /**
   * Collects identifiers of all the operator's shifts with the given status. Each row's ShiftId is
   * split and rebuilt from its two elements, so the list holds (shift number, operator number)
   * pairs, and the cursor is closed before returning.
   */
  static RecordList listOperatorShiftsByStatus(DbConnection3 connection, ProductRef2 operatorId, CashierProfile shiftStatus, boolean useCurrent) throws DatabaseException {
    try {
      DataList list = new DataList(ValueType.IDENTIFIER);
      IdentifierFactory codec = PremiumRegistry.getDialect();
      ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
      params.add(DbConnectionFactory.param(1, codec.toInt(operatorId)));
      params.add(DbConnectionFactory.param(2, shiftStatusToCode(shiftStatus)));

      RecordCursor cursor = DbConnectionFactory.query(connection, shiftsByStatusSql(), params,
          new OperatorShiftMapper(codec), useCurrent);

      while (cursor.next()) {
        DataRecord shift = cursor.current();
        int[] shiftParts = getIdCodec().getIntArrayValue(shift.getRef("ShiftId"));
        list.add(getIdCodec().createIntArrayIdentifier(shiftParts[0], shiftParts[1]));
      }

      cursor.close();
      return list;
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * Loads one OperatorShift row for a pair id, with element 0 bound as ShiftId and element 1 as
   * OperatorId. The query itself never closes the connection; useCurrent closes it in finally.
   */
  static DataRecord loadOperatorShift(ProductRef2 shiftId, DbConnection3 connection, IdentifierFactory codec, boolean useCurrent) throws DatabaseException {
    try {
      int[] shiftParts = codec.getIntArrayValue(shiftId);
      ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
      params.add(DbConnectionFactory.param(1, shiftParts[0]));
      params.add(DbConnectionFactory.param(2, shiftParts[1]));

      return DbConnectionFactory.querySingle(connection, selectShiftSql(), params,
          new OperatorShiftMapper(codec),
          "Wystąpił błąd podczas pobierania danych o zmianie operatora", false);
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } finally {
      if (useCurrent) {
        connection.close();
      }
    }
  }

  /**
   * Adds the operator's Name and FamilyName to the shift row. The operator id is rebuilt from
   * element 1 of the pair, both lookups share the connection without closing it, and
   * RecordUtils.merge joins the small name map with the shift record.
   */
  static DataRecord loadOperatorShiftWithName(ProductRef2 shiftPairId, DbConnection3 connection, boolean useCurrent) throws DatabaseException {
    try {
      DataMap result = new DataMap();
      result.put("shiftid", shiftPairId);
      ProductRef2 operatorId = PremiumRegistry.getDialect().createIntIdentifier(PremiumRegistry.getDialect().getIntArrayValue(shiftPairId)[1]);
      DataRecord shiftRecord = loadOperatorShift(shiftPairId, connection, getIdCodec(), false);
      DataRecord operator = PosPremiumOperatorDb.readOperator(connection, operatorId, false);
      result.put("Name", operator.getString("Name"));
      result.put("FamilyName", operator.getString("FamilyName"));
      return RecordUtils.merge(result, shiftRecord);
    } catch (RecordException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } finally {
      if (useCurrent) {
        connection.close();
      }
    }
  }

  /**
   * Cursor of the operator's shifts with status CLEARED (3) or DAY_CLOSED (4) whose ShiftStop lies
   * between from and to inclusive, newest shift first. A non-empty posGroups also requires a
   * session on a POS of those groups.
   */
  static RecordCursor queryClearedShifts(ProductRef2 operatorId, DatePeriod from, DatePeriod to, List<ProductRef2> posGroups, DbConnection3 connection, boolean useCurrent) throws DatabaseException {
    try {
      if (false) {
        throw (RecordException) null;
      }
      IdentifierFactory codec = PremiumRegistry.getDialect();
      ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
      params.add(DbConnectionFactory.param(1, codec.toInt(operatorId)));
      params.add(DbConnectionFactory.param(2, shiftStatusToCode(CashierProfile.SHIFT_STATUS_CLEARED)));
      params.add(DbConnectionFactory.param(3, shiftStatusToCode(CashierProfile.SHIFT_STATUS_DAY_CLOSED)));
      params.add(DbConnectionFactory.param(4, from.toDate()));
      params.add(DbConnectionFactory.param(5, to.toDate()));
      return DbConnectionFactory.query(connection, buildShiftsBySessionSql(posGroups), params, new ClearedShiftMapper(codec), false);
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } finally {
      if (useCurrent) {
        connection.close();
      }
    }
  }

  private static String buildClearingLookupSql() {
    return "Select 1 from OperatorShift Where OperatorId=? And ShiftId=?";
  }

  private static String sessionExistsSql() {
    return "Select 1 from OperatorSession Where OperatorId=? And ShiftId=? AND SessionId = ?";
  }

  /**
   * Loads a shift together with its sessions and the DocNr of its type-6 receipt, if any. Columns
   * carry O and OS prefixes to keep shift and session fields apart in one row. The session join is
   * on shiftId alone, and idPairParams supplies the operator first and the shift second.
   */
  public static DataRecord loadShiftWithSessions(DbConnection3 connection, ProductRef2 operatorId, ProductRef2 shiftPairId, boolean useCurrent) throws DatabaseException {
    String query = "Select op.OperatorId as OOperatorId, op.LastUpdate as OLastUpdate, op.ShiftId as OShiftId,"
      + "op.ShiftStart as OShiftStart,op.shiftStop as OShiftStop,op.ShiftStatus as OShiftStatus,op.Type as OType,"
      + "os.OperatorId as OSOperatorId,os.ShiftId as OSShiftId,os.SessionId as OSSessionId,os.PosId as OSPosId,os.LogOn as OSLogon,"
      + "os.logOff as OSLogoff, Receipt.DocNr AS DocNr "
      + "From operatorShift op left outer  join operatorsession os on op.shiftId=os.shiftId "
      + " LEFT JOIN Receipt ON op.operatorId = Receipt.OperatorId AND op.shiftId = Receipt.ShiftId AND Receipt.Type = 6  "
      + "Where op.operatorid=? And op.shiftId=?";

    try {
      ArrayList<QueryParam2> params = DbConnectionFactory.idPairParams(operatorId, shiftPairId, PremiumRegistry.getDialect());
      return DbConnectionFactory.querySingle(connection, query, params, new ShiftWithSessionsMapper(), "", useCurrent);

    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * Returns the operator's highest shift id whatever its type or status, or null when that id is
   * empty; the caller decides whether to reuse it. Runtime failures are printed and wrapped in a
   * DatabaseException.
   */
  static ProductRef2 findOpenShiftId(DbConnection3 connection, ProductRef2 operatorId, boolean useCurrent) throws DatabaseException {
    ProductRef2 openShiftId = null;

    try {
      ProductRef2 latestShiftId = findLatestShiftId(connection, operatorId, false);

      if (latestShiftId == null || latestShiftId.isEmpty()) {
        openShiftId = null;
      } else {
        openShiftId = latestShiftId;
      }
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      throw new DatabaseException(ex.getLocalizedMessage(), ex);
    } finally {
      if (useCurrent) {
        connection.close();
      }
    }

    return openShiftId;
  }

  // Re-aligns a PostgreSQL sequence after rows were inserted with explicit ids.
  private static void resetSequence(DbConnection3 connection, String tableName, String columnName, IdentifierFactory codec, boolean useCurrent) throws DbException {
    // Example: tableName OperatorShift and columnName shiftid give SELECT
    // setval('OperatorShift_shiftid_seq', max(shiftid)) FROM OperatorShift;, so the next generated
    // id follows the highest explicit one. Both names go into the SQL text as they are, and every
    // caller passes literals.
    String sql = "SELECT setval('" + tableName + "_" + columnName + "_seq', max(" + columnName + ")) FROM " + tableName + ";";
    try {
      DbConnectionFactory.querySingle(connection, sql, DbConnectionFactory.newParams(), (QueryOptions) null, useCurrent);
    } catch (DbException ex) {
      throw ex;
    }
  }

  /**
   * Copies a shift from source into target when target lacks it; otherwise it can refresh the
   * target's status. skipIfExists decides whether this method runs its own transaction on target.
   * preserveTimestamps decides whether an existing target row receives the source status.
   * useCurrent closes only source.
   */
  static void saveOperatorShiftPair(DbConnection3 source, DbConnection3 target, DataRecord shift, boolean preserveIds, boolean skipIfExists, boolean preserveTimestamps, boolean useCurrent) throws DatabaseException, ConfigException {
    try {
      if (skipIfExists) {
        beginTransaction(target);
      }

      boolean shiftExists = false;
      try {
        ProductRef2 operatorId = shift.getId("OperatorId");
        ProductRef2 shiftPairId = shift.getId("ShiftId");
        Integer shiftPart = new Integer(PremiumRegistry.getDialect().getIntArrayValue(shiftPairId)[0]);
        ArrayList<QueryParam2> lookupParams = DbConnectionFactory.idParams(operatorId, PremiumRegistry.getDialect());
        lookupParams.add(DbConnectionFactory.param(2, shiftPart));
        // Any DbException from this lookup is taken to mean that target has no such row; other
        // exceptions still propagate.
        DbConnectionFactory.querySingle(target, buildClearingLookupSql(), lookupParams,
            DbConnectionFactory.existsMapper(),
            "", false);
        shiftExists = true;
      } catch (DbException ex) {
        shiftExists = false;
      }

      if (!shiftExists) {
        ArrayList<QueryParam2> params = new ArrayList<>();
        params.add(DbConnectionFactory.param(1, getIdCodec().getIntArrayValue(shift.getRef("ShiftId"))[0]));
        params.add(DbConnectionFactory.param(2, getIdCodec().getIntValue(shift.getRef("OperatorId"))));
        DataRecord source_shift = DbConnectionFactory.querySingle(source,
            " Select * From OperatorShift Where ShiftId = ? And OperatorId = ?",
            params, new OperatorShiftMapper(getIdCodec()),
            "Wystąpił błąd podczas pobierania danych o zmianie operatora", false);
        String insertSql = "";
        // SQL Server rejects explicit values for an identity column unless IDENTITY_INSERT is on,
        // so the setting is sent in the same batch as the insert.
        if (target.getDbType() == DbType.MS_SQL_SERVER) {
          insertSql = "SET IDENTITY_INSERT OperatorShift ON; ";
        }
        insertSql = insertSql + insertShiftWithIdSql();
        // The copied row gets status OPEN (0) and the source row's Type. Its ShiftStart and
        // LastUpdate come from the target's getdate(), not from the source.
        ArrayList<QueryParam2> insertParams = buildSessionLookupParams(shift, shiftStatusToCode(CashierProfile.SHIFT_STATUS_OPEN), source_shift.getInt("Type").intValue());
        DbConnectionFactory.execute(target, insertSql, insertParams, "", false);
        // A PostgreSQL sequence does not advance when ids are given explicitly, so it is set to
        // the current maximum; without this, a later generated id could repeat the copied one.
        if (target.getDbType() == DbType.POSTGRESQL) {
          resetSequence(target, "OperatorShift", "shiftid", getIdCodec(), false);
        }
      } else if (preserveTimestamps) {
        ArrayList<QueryParam2> params = new ArrayList<>();
        params.add(DbConnectionFactory.param(1, getIdCodec().getIntArrayValue(shift.getRef("ShiftId"))[0]));
        params.add(DbConnectionFactory.param(2, getIdCodec().getIntValue(shift.getRef("OperatorId"))));

        DataRecord source_shift = DbConnectionFactory.querySingle(source,
            "Select * From OperatorShift Where ShiftId = ? And OperatorId = ?",
            params, new OperatorShiftMapper(getIdCodec()),
            "Wystąpił błąd podczas pobierania danych o zmianie operatora", false);
        // For an existing row only the status is copied; updateShiftStatus takes the pair id from
        // the record and leaves target open.
        updateShiftStatus(target, shift.getRef("ShiftId"), source_shift.getInteger("ShiftStatus").intValue(), false);
      }

      if (skipIfExists) {
        commitQuietly(target);
      }

    } catch (DbException ex) {
      if (skipIfExists) {
        rollbackQuietly(target);
      }
      throw new DatabaseException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      if (skipIfExists) {
        rollbackQuietly(target);
      }
      throw new DatabaseException("[TDbLibOperatorShift:operatorShiftSave]", ex);
    } finally {
      if (useCurrent) {
        source.close();
      }
    }
  }

  /**
   * Inserts a full copy of the shift record, keeping its own start, stop, status, type and
   * LastUpdate, when the database has no row for that operator and shift number. An existing row
   * is left as it is. copyTimestamps decides whether the method runs its own transaction.
   */
  static void saveOperatorShift(DbConnection3 connection, DataRecord shift, boolean copyIds, boolean copyTimestamps, boolean useCurrent) throws DatabaseException, ConfigException {
    try {
      if (copyTimestamps) {
        beginTransaction(connection);
      }

      boolean shiftExists = false;
      try {
        ArrayList<QueryParam2> params = new ArrayList<>();
        params.add(DbConnectionFactory.param(1, getIdCodec().getIntValue(shift.getRef("OperatorId"))));
        params.add(DbConnectionFactory.param(2, getIdCodec().getIntArrayValue(shift.getRef("ShiftId"))[0]));
        DbConnectionFactory.querySingle(connection, buildClearingLookupSql(), params, DbConnectionFactory.existsMapper(), "", false);
        shiftExists = true;
      } catch (DbException ex) {
        shiftExists = false;
      }

      if (!shiftExists) {
        ArrayList<QueryParam2> params = new ArrayList<>();
        params.add(DbConnectionFactory.param(1, getIdCodec().getIntValue(shift.getRef("OperatorId"))));
        params.add(DbConnectionFactory.param(2, getIdCodec().getIntArrayValue(shift.getRef("ShiftId"))[0]));
        params.add(DbConnectionFactory.param(3, shift.getDate("ShiftStart")));
        // A missing ShiftStop, as on a shift still running, is bound as a typed SQL NULL.
        if (shift.getDate("ShiftStop") == null) {
          params.add(DbConnectionFactory.nullParam(4, SqlType.TIMESTAMP));
        } else {
          params.add(DbConnectionFactory.param(4, shift.getDate("ShiftStop")));
        }

        params.add(DbConnectionFactory.param(5, shift.getInt("ShiftStatus")));
        params.add(DbConnectionFactory.param(6, shift.getInt("Type")));
        params.add(DbConnectionFactory.param(7, shift.getDate("LastUpdate")));

        String insertSql = "";
        if (connection.getDbType() == DbType.MS_SQL_SERVER) {
          insertSql = "SET IDENTITY_INSERT OperatorShift ON; ";
        }

        insertSql = insertSql + insertShiftFullSql();
        DbConnectionFactory.execute(connection, insertSql, params, "", false);

        if (connection.getDbType() == DbType.POSTGRESQL) {
          resetSequence(connection, "OperatorShift", "shiftid", getIdCodec(), false);
        }
      }

      if (copyTimestamps) {
        commitQuietly(connection);
      }

    } catch (DbException ex) {
      if (copyTimestamps) {
        rollbackQuietly(connection);
      }
      throw new DatabaseException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      if (copyTimestamps) {
        rollbackQuietly(connection);
      }
      throw new DatabaseException("[TDbLibOperatorShift:operatorShiftSave]", ex);
    } finally {
      if (useCurrent) {
        connection.close();
      }
    }
  }

  /**
   * By position, element 0 of the pair binds to ShiftId and element 1 to OperatorId. The method
   * returns true on success; failures arrive as DatabaseException or RecordException.
   */
  static boolean updateShiftStatus(DbConnection3 connection, ProductRef2 shiftPairId, int status, boolean useCurrent) throws DatabaseException, RecordException {
    try {
      int operatorPart = getIdCodec().getIntArrayValue(shiftPairId)[0];
      int shiftPart = getIdCodec().getIntArrayValue(shiftPairId)[1];
      DbConnectionFactory.execute(connection,
          updateShiftStatusOnlySql(),
          buildShiftStatusParams(status, operatorPart, shiftPart), "", false);

      return true;
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } finally {
      if (useCurrent) {
        connection.close();
      }
    }
  }

  /**
   * Inserts a shift with status OPEN (0) and the given type and reads back the generated ShiftId.
   * It returns a record with OperatorId and a ShiftId pair built as (generated id, operator
   * number); for example, generated id 120 and operator 7 give the pair (120, 7).
   */
  static DataRecord openNewShift(DbConnection3 connection, ProductRef2 operatorId, String operatorName, int shiftType, boolean useCurrent) throws DatabaseException {
    try {
      if (false) {
        throw (RecordException) null;
      }
      int shiftId = DbConnectionFactory.execute(connection, insertShiftSql(),
          buildShiftTypeParams(operatorId,
              shiftStatusToCode(CashierProfile.SHIFT_STATUS_OPEN),
              shiftType),
          connection.getGeneratedKeyQuery(), false);

      ProductRef2 shiftPairId = getIdCodec().createIntArrayIdentifier(shiftId, getIdCodec().getIntValue(operatorId));

      DataMap result = new DataMap();
      result.put("OperatorId", operatorId);
      result.put("ShiftId", shiftPairId);
      return result;
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } finally {
      if (useCurrent) {
        connection.close();
      }
    }
  }

  /**
   * Reuses the operator's latest shift when reuseOpenShift is true and one exists; that shift is
   * set back to OPEN whatever its status and stored as currentShiftId. Otherwise a new shift is
   * inserted, and currentShiftId is left for the caller to set.
   */
  static DataRecord openShiftOrContinue(DbConnection3 connection, ProductRef2 operatorId, String operatorName, int shiftType, boolean continueExisting, boolean reuseOpenShift, boolean useCurrent) throws DatabaseException {
    ProductRef2 shiftPairId = null;
    ProductRef2 openShiftId = findOpenShiftId(connection, operatorId, false);

    if (openShiftId == null || openShiftId.isEmpty() || !reuseOpenShift) {
      // With useCurrent false, the new shift is created as type 4 and then moved to SERVICE_OPEN
      // (5). isOperatorLoggedIn and buildShiftListSql both leave type-4 shifts out.
      if (!useCurrent) {
        shiftType = 4;
      }

      DataRecord newShift = openNewShift(connection, operatorId, operatorName, shiftType, false);

      if (!useCurrent) {
        try {
          updateShiftStatus(connection, newShift.getId("ShiftId"),
              shiftStatusToCode(CashierProfile.SHIFT_SERVICE_OPEN), false);
        } catch (RecordException ex) {
          // A failed status change is only printed, so the new shift keeps status OPEN.
          ex.printStackTrace();
        }
      }

      // continueExisting closes the connection before returning. The login methods still need the
      // connection afterwards, so they pass false.
      if (continueExisting) {
        connection.close();
      }

      return newShift;
    }

    try {
      updateShiftStatus(connection, openShiftId,
          shiftStatusToCode(CashierProfile.SHIFT_STATUS_OPEN), continueExisting);
      shiftPairId = openShiftId;
    } catch (RecordException ex) {
      // On a RecordException, shiftPairId stays null, so the returned record and currentShiftId
      // both carry null.
      ex.printStackTrace();
    }

    DataMap result = new DataMap();
    result.put("OperatorId", operatorId);
    result.put("ShiftId", shiftPairId);
    setCurrentShiftId(shiftPairId);
    return result;
  }

  /**
   * Inserts a session for the operator on the given shift and POS, then reads the row back so that
   * OpenTime is the Logon the database wrote. The result holds OperatorId, ShiftId, SessionId,
   * IsOpen true, OpenTime and OperatorName, and the new id becomes currentSessionId. autoOpenShift
   * true makes the method run its own transaction; the login methods pass false because they
   * already hold one.
   */
  static DataRecord openSession(DbConnection3 connection, ProductRef2 operatorId, ProductRef2 shiftId, ProductRef2 posId, String operatorName, boolean autoOpenShift, boolean useCurrent) throws DatabaseException, ConfigException, RecordException {
    try {
      if (autoOpenShift) {
        beginTransaction(connection);
      }

      int sessionId = DbConnectionFactory.execute(connection,
          insertSessionSql(),
          buildSessionInsertParams(operatorId, shiftId, posId, getIdCodec()),
          connection.getGeneratedKeyQuery(), false);

      DataMap result = new DataMap();
      result.put("OperatorId", operatorId);
      result.put("ShiftId", shiftId);

      ProductRef2 sessionPairId = getIdCodec().createIntIdentifier(sessionId);
      result.put("SessionId", sessionPairId);

      DataRecord session = loadSession(connection, sessionPairId);
      result.put("IsOpen", Boolean.valueOf(true));
      result.put("OpenTime", session.getDate("Logon"));
      result.put("OperatorName", PosPremiumOperatorDb.readOperatorName(connection, operatorId, false));

      setCurrentSessionId(sessionPairId);

      if (autoOpenShift) {
        commitQuietly(connection);
      }

      return result;
    } catch (DbException ex) {
      if (autoOpenShift) {
        rollbackQuietly(connection);
      }
      throw new DatabaseException(ex.getMessage(), ex);
    } finally {
      if (useCurrent) {
        connection.close();
      }
    }
  }

  /**
   * Copies one session from source to target through OperatorSessionEntity. It inserts the session
   * with the same SessionId when target lacks it; otherwise it overwrites Logon, PosId, Logoff and
   * AppType. Any Throwable, including one from a missing source row, ends in a DatabaseException
   * after an optional rollback. useCurrent closes only source.
   */
  static void copySession(DbConnection3 source, DbConnection3 target, DataRecord session, boolean preserveId, boolean autoOpenShift, boolean useCurrent) throws DatabaseException {
    try {
      if (autoOpenShift) {
        beginTransaction(target);
      }

      int sessionId = getIdCodec().getIntValue(session.getRef("SessionId"));
      int operatorId = getIdCodec().getIntValue(session.getRef("OperatorId"));
      // Element 0 of the shift pair is the shift number both entities are loaded by.
      int shiftId = getIdCodec().getIntArrayValue(session.getRef("ShiftId"))[0];

      OperatorSessionEntity source_session = OperatorSessionEntity.load(source, operatorId, shiftId, sessionId, false);
      OperatorSessionEntity target_session = OperatorSessionEntity.load(target, operatorId, shiftId, sessionId, false);

      if (target_session == null) {
        target_session = new OperatorSessionEntity();
        target_session.setSessionId(source_session.getSessionId().intValue());
        target_session.setOperatorId(source_session.getOperatorId());
        target_session.setShiftId(source_session.getShiftId());
        target_session.setPosId(Integer.valueOf(source_session.getPosId()));
        target_session.setLogon(source_session.getLogon());
        target_session.setLogoff(source_session.getLogoff());
        target_session.setAppType(source_session.getAppType());
        target_session.save(true, target, false);
        if (target.getDbType() == DbType.POSTGRESQL) {
          resetSequence(target, "OperatorSession", "sessionid", getIdCodec(), false);
        }
      } else {
        target_session.setLogon(source_session.getLogon());
        target_session.setPosId(Integer.valueOf(source_session.getPosId()));
        target_session.setLogoff(source_session.getLogoff());
        target_session.setAppType(source_session.getAppType());
        target_session.save(true, target, false);
        if (target.getDbType() == DbType.POSTGRESQL) {
          resetSequence(target, "OperatorSession", "sessionid", getIdCodec(), false);
        }
      }

      if (autoOpenShift) {
        commitQuietly(target);
      }
    } catch (Throwable ex) {
      if (autoOpenShift) {
        rollbackQuietly(target);
      }
      throw new DatabaseException("[TDbLibOperatorShift:copySession]", ex);
    } finally {
      if (useCurrent) {
        source.close();
      }
    }
  }

  static void setShiftFlag(boolean shiftFlag) {
    OperatorShiftDb.shiftFlag = shiftFlag;
  }

  static boolean getShiftFlag() {
    return shiftFlag;
  }

  /**
   * Inserts a session record with its own SessionId, Logon and Logoff when no row with that
   * operator, shift and session exists; LastUpdate comes from the database. An existing row is
   * left unchanged.
   */
  static void saveSession(DbConnection3 connection, DataRecord session, boolean copyIds, boolean copyTimestamps, boolean useCurrent) throws DatabaseException, ConfigException {
    try {
      if (copyTimestamps) {
        beginTransaction(connection);
      }

      boolean sessionExists = false;
      try {
        // A DbException from this lookup is read as no such row.
        DbConnectionFactory.querySingle(connection, sessionExistsSql(), buildSessionCloseParams(session), DbConnectionFactory.existsMapper(), "", false);
        sessionExists = true;
      } catch (DbException ex) {
        sessionExists = false;
      }

      if (!sessionExists) {
        ArrayList<QueryParam2> params = new ArrayList<>();
        params.add(DbConnectionFactory.param(1, getIdCodec().getIntValue(session.getRef("SessionId"))));
        params.add(DbConnectionFactory.param(2, getIdCodec().getIntValue(session.getRef("OperatorId"))));
        params.add(DbConnectionFactory.param(3, getIdCodec().getIntArrayValue(session.getRef("ShiftId"))[0]));
        params.add(DbConnectionFactory.param(4, getIdCodec().getIntValue(session.getRef("PosId"))));
        params.add(DbConnectionFactory.param(5, session.getDate("Logon")));

        if (session.getDate("Logoff") == null) {
          params.add(DbConnectionFactory.nullParam(6, SqlType.TIMESTAMP));
        } else {
          params.add(DbConnectionFactory.param(6, session.getDate("Logoff")));
        }

        String insertSql = "";
        if (connection.getDbType() == DbType.MS_SQL_SERVER) {
          insertSql = "SET IDENTITY_INSERT OperatorSession ON; ";
        }

        insertSql = insertSql + "Insert InTo OperatorSession(SessionId,OperatorId,ShiftId,PosId,Logon,Logoff,LastUpdate)  Values (?,?,?,?,?,?,getdate())";
        DbConnectionFactory.execute(connection, insertSql, params, "", false);

        if (connection.getDbType() == DbType.POSTGRESQL) {
          resetSequence(connection, "OperatorSession", "sessionid", getIdCodec(), false);
        }
      }

      if (copyTimestamps) {
        commitQuietly(connection);
      }

    } catch (DbException ex) {
      if (copyTimestamps) {
        rollbackQuietly(connection);
      }
      throw new DatabaseException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      if (copyTimestamps) {
        rollbackQuietly(connection);
      }
      throw new DatabaseException("[TDbLibOperatorShift:operatorShiftSave]", ex);
    } finally {
      if (useCurrent) {
        connection.close();
      }
    }
  }

  /**
   * Loads one OperatorSession row by SessionId; the connection stays open.
   */
  static DataRecord loadSession(DbConnection3 connection, ProductRef2 sessionId) throws DatabaseException {
    try {
      return DbConnectionFactory.querySingle(connection,
          sessionByIdSql(),
          DbConnectionFactory.idParams(sessionId, PremiumRegistry.getDialect()),
          new OperatorSessionMapper(getIdCodec()),
          "Wystąpił błąd przy odczycie danych o sesji operatora", false);

    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * Lists shifts for a summary view: shifts of type 0, plus shifts of type 2 that have receipts of
   * type 1 or 31. DAY_CLOSED (4) shifts are dropped unless their LastUpdate falls within the last
   * day. Each row also carries the POS name of its latest session, the first Logon and last Logoff
   * among its sessions, and operator login fields.
   */
  static RecordList loadShiftSummaries(DbConnection3 connection, String loginName, IdentifierFactory codec, boolean useCurrent) throws DatabaseException {
    OperatorShiftDb.loginName = loginName;
    String queryTime = "select getdate() as czas";
    DataList result = new DataList(ValueType.STRUCT);

    // Integer.toString turns the two receipt types into text, giving r.Type in (1,31).
    String condPendingReceipts = "shift.Type=2 and exists (select 1 from Receipt r where r.OperatorId=shift.OperatorId and r.ShiftId = shift.ShiftId and r.Type in (" + Integer.toString(1) + "," + Integer.toString(31) + "))";
    String query = "select shift.* ,  "
      + "(select top 1 Name from Pos p join OperatorSession os on (p.PosId = os.PosId) where os.OperatorId = shift.OperatorId and os.ShiftId = shift.ShiftId order by logon desc) as PosName,"
      + " (select top 1 Logon from OperatorSession os where os.OperatorId = shift.OperatorId and os.ShiftId = shift.ShiftId order by Logon) as Logon, "
      + " (select top 1 Logoff from OperatorSession os where os.OperatorId = shift.OperatorId and os.ShiftId = shift.ShiftId order by Logoff Desc) as Logoff, "
      + " operator.LoginName , operator.isOffLine, operator.isactive as operatoractive from OperatorShift shift  join operator on (shift.OperatorId = operator.OperatorId) "
      + "where (shift.Type=0 or " + condPendingReceipts + ") "
      + "and (shift.ShiftStatus<>4 or shift.ShiftStatus=4 and shift.LastUpdate>:dOdKiedy) "
      + "order By shift.OperatorId, shift.shiftid DESC  ";

    // PostgreSQL and MySQL have no TOP, so the same sub-selects use ORDER BY ... LIMIT 1 instead;
    // the rest of the statement is identical.
    if ((connection.getDbType() == DbType.POSTGRESQL) || (connection.getDbType() == DbType.MYSQL)) {
      query = "select shift.* ,  "
        + "(select Name from Pos p join OperatorSession os on (p.PosId = os.PosId) where os.OperatorId = shift.OperatorId and os.ShiftId = shift.ShiftId order by logon desc limit 1) as PosName,"
        + " (select Logon from OperatorSession os where os.OperatorId = shift.OperatorId and os.ShiftId = shift.ShiftId order by Logon limit 1) as Logon, "
        + " (select Logoff from OperatorSession os where os.OperatorId = shift.OperatorId and os.ShiftId = shift.ShiftId order by Logoff Desc limit 1) as Logoff, "
        + " operator.LoginName , operator.isOffLine, operator.isactive as operatoractive from OperatorShift shift  join operator on (shift.OperatorId = operator.OperatorId) "
        + "where (shift.Type=0 or " + condPendingReceipts + ") "
        + "and (shift.ShiftStatus<>4 or shift.ShiftStatus=4 and shift.LastUpdate>:dOdKiedy) "
        + "order By shift.OperatorId, shift.shiftid DESC  ";
    }
    try {
      if (false) {
        throw (RecordException) null;
      }
      // The cut-off comes from the database clock rather than the local one, the same clock that
      // getdate() uses in the updates here. Example: a database time of 10:00 gives a cut-off of
      // 10:00 on the previous day.
      DataRecord resultTime = NamedQueryParams.querySingle(connection, queryTime, NamedQueryParams.newParams(), (QueryOptions) null, false);
      DatePeriod dateFrom = DateUtils.fromDate(resultTime.getDate("czas"));
      dateFrom.subtractDays(1);

      ArrayList<QueryParam2> params = NamedQueryParams.newParams();
      params.add(NamedQueryParams.param("dOdKiedy", dateFrom));

      RecordCursor cursor = NamedQueryParams.query(connection, query, params, new ShiftSummaryMapper(codec), true);

      while (cursor.next()) {
        DataRecord shiftRec = cursor.current();
        result.add(shiftRec);
      }
    } catch (RecordException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } finally {
      if (useCurrent) {
        connection.close();
      }
    }
    return result;
  }

  /**
   * Returns every row of sessionListSql with no filter, mapped by SessionSummaryMapper; it first
   * records loginName in the static field.
   */
  static RecordList loadSessionSummaries(DbConnection3 connection, String loginName, IdentifierFactory codec, boolean useCurrent) throws DatabaseException {
    OperatorShiftDb.loginName = loginName;
    DataList result = new DataList(ValueType.STRUCT);

    try {
      if (false) {
        throw (RecordException) null;
      }
      RecordCursor cursor = DbConnectionFactory.query(connection, sessionListSql(), DbConnectionFactory.newParams(), new SessionSummaryMapper(codec), true);

      while (cursor.next()) {
        DataRecord session = cursor.current();
        result.add(session);
      }
    } catch (RecordException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } finally {
      if (useCurrent) {
        connection.close();
      }
    }
    return result;
  }

  /**
   * Opens or continues the operator's shift and opens a new session in one transaction on
   * connection. It then stores the operator, shift and session ids in the static fields and
   * commits. shiftType comes from the operator's RoleKey through PremiumTypeMapper, or is 1 when
   * joinLikeBroker is set. Caught failures are rolled back and reported as CashierLoginException
   * with OTHER_ERROR; allowContinue closes the connection afterwards.
   */
  static DataRecord openShiftForLogin(DbConnection3 connection
      , DataRecord operator
      , LoginResult shiftStatus
      , ProductRef2 posId
      , String operatorName
      , boolean joinLikeBroker
      , boolean useCurrent
      , boolean allowContinue) throws CashierLoginException {
    try {
      ProductRef2 operatorId = operator.getRef("OperatorId");
      int shiftType = PremiumTypeMapper.toTypeCode(operator.getString("RoleKey"));
      shiftType = joinLikeBroker ? 1 : shiftType;
      DataRecord openShift = null;

      beginTransaction(connection);

      switch (shiftStatus.getAction()) {
        case CreateNewShift:
          // continueExisting false keeps the connection open for the session insert;
          // reuseOpenShift false makes this case always create a new shift.
          openShift = OperatorShiftDb.openShiftOrContinue(connection,
              operatorId, operatorName, shiftType, false, false, useCurrent);
          break;
        case ContinueExistingShift:
          openShift = OperatorShiftDb.openShiftOrContinue(connection,
              operatorId, operatorName, shiftType, false, true, useCurrent);
          break;
        case AbortLogin:
          rollbackQuietly(connection);
          // This DatabaseException is caught below, which rolls back a second time and wraps it in
          // a CashierLoginException.
          throw new DatabaseException("AbortLogin");
        default:
          break;
      }

      // autoOpenShift and useCurrent are both false, so the session insert joins this method's
      // transaction and leaves the connection open.
      DataRecord cursor = openSession(connection,
          operatorId, openShift.getId("ShiftId"), posId, operatorName,
          false, false);

      // The static ids are set before the commit. If commitQuietly fails, it throws, and the
      // ids stay set.
      currentSessionId = cursor.getId("SessionId");
      currentShiftId = openShift.getId("ShiftId");
      cashierOperatorId = openShift.getId("OperatorId");
      commitQuietly(connection);

      return cursor;
    } catch (RecordException ex) {
      rollbackQuietly(connection);
      ex.printStackTrace();
      throw new CashierLoginException(LoginErrorCode.OTHER_ERROR,
          "Wystąpił błąd podczas otwierania zmiany dla operatora " + ex.getLocalizedMessage(), ex);
    } catch (ConfigException ex) {
      rollbackQuietly(connection);
      ex.printStackTrace();
      throw new CashierLoginException(LoginErrorCode.OTHER_ERROR,
          "Wystąpił błąd podczas otwierania zmiany dla operatora " + ex.getLocalizedMessage(), ex);
    } catch (DatabaseException ex) {
      rollbackQuietly(connection);
      ex.printStackTrace();
      throw new CashierLoginException(LoginErrorCode.OTHER_ERROR,
          "Wystąpił błąd podczas otwierania zmiany dla operatora " + ex.getLocalizedMessage(), ex);
    } finally {
      if (allowContinue) {
        connection.close();
      }
    }
  }

  /**
   * Remote variant: the shift and session are created on source as in openShiftForLogin, then
   * copied to target, and only target runs in the transaction this method commits. The RoleKey
   * type is used without the joinLikeBroker override. On a RecordException or ConfigException,
   * target is rolled back if it is still in a transaction. allowContinue closes both connections.
   */
  static DataRecord openShiftForLoginRemote(DbConnection3 source, DbConnection3 target, DataRecord operator, LoginResult shiftStatus, ProductRef2 posId, String operatorName, boolean joinLikeBroker, boolean useCurrent, boolean allowContinue) throws DatabaseException {
    try {
      ProductRef2 operatorId = operator.getRef("OperatorId");
      int shiftType = PremiumTypeMapper.toTypeCode(operator.getString("RoleKey"));
      DataRecord openShift = null;
      beginTransaction(target);

      switch (shiftStatus.getAction()) {
        case CreateNewShift:
          openShift = OperatorShiftDb.openShiftOrContinue(source, operatorId, operatorName, shiftType, false, false, useCurrent);
          // The copy runs with skipIfExists false, so it joins target's open transaction, and with
          // preserveTimestamps true, so an existing target row takes the source status.
          saveOperatorShiftPair(source, target, openShift, joinLikeBroker, false, true, false);
          break;
        case ContinueExistingShift:
          openShift = OperatorShiftDb.openShiftOrContinue(source, operatorId, operatorName, shiftType, false, true, useCurrent);
          saveOperatorShiftPair(source, target, openShift, joinLikeBroker, false, true, false);
          break;
        case AbortLogin:
          rollbackQuietly(target);
          throw new DatabaseException("AbortLogin");
        default:
          break;
      }

      DataRecord cursor = OperatorShiftDb.openSession(source, operatorId, openShift.getId("ShiftId"), posId, operatorName, false, false);
      // autoOpenShift false makes the copy part of target's transaction, and useCurrent false
      // keeps source open.
      copySession(source, target, cursor, joinLikeBroker, false, false);
      currentShiftId = openShift.getId("ShiftId");
      currentSessionId = cursor.getId("SessionId");
      cashierOperatorId = openShift.getId("OperatorId");
      commitQuietly(target);
      return cursor;
    } catch (RecordException ex) {
      if (target.isInTransaction()) {
        rollbackQuietly(target);
      }
      throw new DatabaseException(ex.getMessage(), ex);
    } catch (ConfigException ex) {
      if (target.isInTransaction()) {
        rollbackQuietly(target);
      }
      throw new DatabaseException(ex.getMessage(), ex);
    } finally {
      if (allowContinue) {
        target.close();
        source.close();
      }
    }
  }

  /**
   * Sets Logoff and LastUpdate on one session row and leaves the shift row as it is; closeAfter
   * closes the connection.
   */
  static void closeShiftStatus(DbConnection3 connection, ProductRef2 operatorId, ProductRef2 sessionId, ProductRef2 shiftId, boolean closeAfter) throws DbException, RecordException {
    try {
      int sessionPart = getIdCodec().toInt(sessionId);
      int shiftPart = getIdCodec().getIntArrayValue(shiftId)[0];
      int operatorPart = getIdCodec().toInt(operatorId);
      ArrayList<QueryParam2> params = buildShiftKeyParams(sessionPart, shiftPart, operatorPart);
      DbConnectionFactory.execute(connection, closeSessionSql(), params, "", false);
    } finally {
      if (closeAfter) {
        connection.close();
      }
    }
  }

  /**
   * Writes the stop time and the given status to the shift in currentShiftId, taking its number
   * from element 0 and the operator from operatorId. A login in this process must have stored that
   * shift first.
   */
  static void markShiftClosed(DbConnection3 connection,
      ProductRef2 operatorId,
      ProductRef2 sessionId,
      int status,
      boolean closeSession,
      DataRecord receipt,
      boolean closeAfter) throws DbException, RecordException {
    try {
      int shiftPart = getIdCodec().getIntArrayValue(currentShiftId)[0];
      int operatorPart = getIdCodec().toInt(operatorId);
      ArrayList<QueryParam2> params = buildShiftStatusParams(status, shiftPart, operatorPart);
      DbConnectionFactory.execute(connection, closeShiftAltSql(), params, "", false);
    } finally {
      if (closeAfter) {
        connection.close();
      }
    }
  }

  /**
   * Example: ("OperatorShift", "ShiftStart") gives SELECT MAX(ShiftStart) AS MaxTime FROM
   * OperatorShift.
   */
  private static String buildMaxTimeSql(String tableName, String columnName) {
    return "SELECT MAX(" + columnName + ") AS MaxTime FROM " + tableName;
  }

  /**
   * Reads the type-5 receipts of the shift, with element 0 of the pair as shift and element 1 as
   * operator. Each receipt carries its POS Number, and rows are ordered by OperationDate;
   * querySingle returns a single record.
   */
  static DataRecord loadClearingReceipts(DbConnection3 connection, ProductRef2 shiftPairId, boolean useCurrent) throws RecordException {
    int shiftId = PremiumRegistry.getDialect().getIntArrayValue(shiftPairId)[0];
    int operatorId = PremiumRegistry.getDialect().getIntArrayValue(shiftPairId)[1];

    String query = "select r.*, (select Number from Pos p where p.PosId = r.PosId) as PosNumber from Receipt r where r.Type = :dType and r.OperatorId = :dOperatorId and r.ShiftId = :dShiftId order by r.OperationDate";
    ArrayList<QueryParam2> params = NamedQueryParams.newParams();
    params.add(NamedQueryParams.param("dType", 5));
    params.add(NamedQueryParams.param("dOperatorId", operatorId));
    params.add(NamedQueryParams.param("dShiftId", shiftId));
    return NamedQueryParams.querySingle(connection, query, params, (QueryOptions) null, useCurrent);
  }

  /**
   * Builds the clearing report for one shift. It reads the shift header and counts bills and
   * prepaid lines. It walks every receipt row to sum cash flows, discounts, deposits and
   * per-currency, per-payment-form totals, then subtracts part clearings. It finally merges in
   * storno and break data. A non-null docTime limits receipts to those updated after it and skips
   * the break query, and the callback gets a progress message per receipt row.
   */
  static DataRecord buildShiftClearingReport(DbConnection3 connection, ProductRef2 shiftPairId, DatePeriod docTime, Callback callback) throws Exception {
    String updateFilter = "";

    // lastUpdateFilterSql and the third entry of params depend on the same condition, so every
    // query that uses both keeps a matching placeholder count.
    if (docTime != null) {
      updateFilter = lastUpdateFilterSql;
    }

    if (shiftPairId == null) {
      // With no pair id, the shift is taken from the active CashierClearing row with the latest
      // ShiftStop.
      String query = "SELECT ShiftId, OperatorId FROM CashierClearing WHERE ShiftStop = (SELECT MAX(CashierClearing.ShiftStop) FROM CashierClearing where IsActive = 1) ";

      DataRecord shift = NamedQueryParams.querySingle(connection, query, NamedQueryParams.newParams(), new ClearingShiftMapper(IdentifierFactories.create()), "", false);

      if ((shift != null) && (shift.hasField("shiftId")) && (shift.getId("ShiftId") != null)) {
        shiftPairId = shift.getId("shiftId");
      }
    }
    DataMap result = new DataMap();
    result.put("ShiftId", shiftPairId);

    // The pair is split into two single-int ids: element 0 is the shift number and element 1 the
    // operator number.
    ProductRef2 shiftId = PremiumRegistry.getDialect().createIntIdentifier(PremiumRegistry.getDialect().getIntArrayValue(shiftPairId)[0]);
    ProductRef2 operatorId = PremiumRegistry.getDialect().createIntIdentifier(PremiumRegistry.getDialect().getIntArrayValue(shiftPairId)[1]);

    // The operator id is stored under both CashierId and OperatorId.
    result.put("CashierId", operatorId);
    result.put("OperatorId", operatorId);

    DataRecord shiftRecord = loadShiftWithSessions(connection, operatorId, shiftId, false);

    if (shiftRecord.hasValue("DocNr")) {
      result.put("DocNr", shiftRecord.getString("DocNr"));
    }

    result.put("ShiftStart", shiftRecord.getDate("ShiftStart"));

    // A shift that has not stopped reports the current local time as its stop.
    if (shiftRecord.getDate("ShiftStop") != null) {
      result.put("ShiftStop", shiftRecord.getDate("ShiftStop"));
    } else {
      result.put("ShiftStop", DateUtils.now().toDate());
    }

    int billCount = 0;
    ArrayList<QueryParam2> billParams = new ArrayList<>();
    billParams.add(DbConnectionFactory.param(1, getIdCodec().toInt(shiftId)));
    billParams.add(DbConnectionFactory.param(2, getIdCodec().toInt(operatorId)));
    if (docTime != null) {
      billParams.add(DbConnectionFactory.param(3, docTime));
    } else {
      // With no document time, the lower bound is the time from 0 milliseconds, so every bill of
      // the shift counts.
      billParams.add(DbConnectionFactory.param(3, DateUtils.fromMillis(0L)));
    }

    DataRecord billCountRecord = DbConnectionFactory.querySingle(connection, receiptBillCountSql, billParams, new CountValueMapper(), "Błąd podczas odczytu rachunków", false);

    billCount = billCountRecord.getInt("CountValue");

    int prepaidCount = 0;
    ArrayList<QueryParam2> prepaidParams = new ArrayList<>();
    prepaidParams.add(DbConnectionFactory.param(1, getIdCodec().toInt(shiftId)));
    prepaidParams.add(DbConnectionFactory.param(2, getIdCodec().toInt(operatorId)));
    if (docTime != null) {
      prepaidParams.add(DbConnectionFactory.param(3, docTime));
    } else {
      prepaidParams.add(DbConnectionFactory.param(3, DateUtils.fromMillis(0L)));
    }

    DataRecord prepaidRecord = DbConnectionFactory.querySingle(connection, receiptItemCountSql, prepaidParams, new CountValueMapper(), "Błąd podczas odczytu prepaid", false);

    ArrayList<QueryParam2> cashBackParams = new ArrayList<>();
    // cashOutConnectedSql uses named placeholders, so it gets named parameters from
    // NamedQueryParams.
    cashBackParams.add(NamedQueryParams.param("shiftId", getIdCodec().toInt(shiftId)));

    cashBackParams.add(NamedQueryParams.param("operatorId", getIdCodec().toInt(operatorId)));

    DataRecord cashBackRecord = NamedQueryParams.querySingle(connection, cashOutConnectedSql, cashBackParams, NamedQueryParams.decimalMapper("TotalCashOutConnectedWithReturnns", "TotalCashOutConnectedWithReturnns"), "", false);

    BigDecimal cashBackValue = cashBackRecord.getDecimal("TotalCashOutConnectedWithReturnns");

    prepaidCount = prepaidRecord.getInt("CountValue");

    ArrayList<QueryParam2> params = new ArrayList<>();
    params.add(DbConnectionFactory.param(1, getIdCodec().toInt(shiftId)));
    params.add(DbConnectionFactory.param(2, getIdCodec().toInt(operatorId)));

    if (docTime != null) {
      params.add(DbConnectionFactory.param(3, docTime.toDate()));
    }

    // The pending filter keeps receipts with isPending 0 or NULL, plus isPending 4 on type-31
    // receipts. The record fields read below, such as TotalCashIn, CurrencyInfo and IsReceipt,
    // come from the DateRange mapper.
    RecordCursor receipts = DbConnectionFactory.query(connection, receiptListSql + updateFilter + " AND (isPending = 0 OR (isPending = 4 AND receipt.type = 31 ) OR isPending IS NULL )" + receiptOrderSql, params, new DateRange(
      connection), false);

    BigDecimal totalIn = AmountFactory.ZERO.toBigDecimal();
    BigDecimal totalInOpen = AmountFactory.ZERO.toBigDecimal();
    BigDecimal totalOut = AmountFactory.ZERO.toBigDecimal();
    BigDecimal totalDiscounts = AmountFactory.ZERO.toBigDecimal();
    BigDecimal totalDiscountsVAT = AmountFactory.ZERO.toBigDecimal();
    BigDecimal totalStorno = AmountFactory.ZERO.toBigDecimal();
    BigDecimal totalDepositSold = AmountFactory.ZERO.toBigDecimal();
    BigDecimal totalDepositReturned = AmountFactory.ZERO.toBigDecimal();
    BigDecimal totalPrepaid = AmountFactory.ZERO.toBigDecimal();
    BigDecimal totalDiscountValue = AmountFactory.ZERO.toBigDecimal();
    BigDecimal totalBill = AmountFactory.ZERO.toBigDecimal();
    BigDecimal nota = AmountFactory.ZERO.toBigDecimal();
    BigDecimal totalReceiptItemsCount = AmountFactory.ZERO.toBigDecimal();

    int totalPCLCouponUsed = 0;
    int totalDefaultCouponUsed = 0;
    BigDecimal totalPCLCouponValue = AmountFactory.ZERO.toBigDecimal();
    BigDecimal totalDefaultCouponValue = AmountFactory.ZERO.toBigDecimal();

    HashMap<String, DataMap> currencies = new HashMap<>();
    HashMap<String, DataMap> notaCurrencies = new HashMap<>();

    int totalDrawerOpen = 0;

    int totalReceipts = 0;
    int totalCanceledReceipts = 0;
    int totalReceiptsWithCash = 0;
    int totalReceiptsWithCard = 0;
    int totalReceiptsWithCheque = 0;
    int totalReceiptsWithCoupon = 0;
    int totalReceiptsWithTransfer = 0;
    int totalReceiptsWithOther = 0;
    int totalReceiptsWithNonDefaultCurrency = 0;

    int WZCount = 0;
    int WZPaidCashCount = 0;
    int WZPaidCardDebitCount = 0;
    int WZPaidCardCreditCount = 0;

    BigDecimal WZTotal = BigDecimal.ZERO;
    BigDecimal WZPaidCashTotal = BigDecimal.ZERO;
    BigDecimal WZPaidCardDebitTotal = BigDecimal.ZERO;
    BigDecimal WZPaidCardCreditTotal = BigDecimal.ZERO;

    int WZParCount = 0;
    BigDecimal WZParTotal = BigDecimal.ZERO;

    int RWCount = 0;
    BigDecimal RWTotal = BigDecimal.ZERO;

    HashMap<Integer, ExtTypeTotal> cashInVector = new HashMap<>();
    HashMap<Integer, ExtTypeTotal> cashOutVector = new HashMap<>();

    int invoiceVatCount = 0;
    int withDiscountCount = 0;
    int notaCount = 0;
    // Starts at 1 so the first progress message shows record 1.
    int totalRecordsInTmp = 1;
    int invoiceToReceiptCount = 0;
    int refundToReceiptCount = 0;

    BigDecimal totalInvoiceToReceipt = AmountFactory.ZERO.toBigDecimal();
    int discountCount = 0;
    int totalPackageReturnedCount = 0;

    // Latest document time seen; it starts at docTime, so it never ends earlier than docTime.
    DatePeriod maxOperationDate = docTime;

    while (receipts.next()) {
      callback.setProgress(Level.INFO, "Odczyt danych z rachunku: " + totalRecordsInTmp);

      totalRecordsInTmp++;

      DataRecord cursor = receipts.current();

      DatePeriod operationDateRsltBoolean = DateUtils.fromDate(cursor.getDate("docTime"));

      RecordList cursorVectorVal = cursor.getList("CurrencyInfo");

      // A row replaces the maximum only when compareTo returns 1, so the value ends as the latest
      // docTime seen.
      if ((maxOperationDate == null) || (
        (operationDateRsltBoolean.compareTo(maxOperationDate) == 1))) {
        maxOperationDate = operationDateRsltBoolean;
      }
      int cursorType = cursor.getInt("Type").intValue();
      int cursorExtType = cursor.getInt("ExtType").intValue();

      totalIn = totalIn.add(cursor.getDecimal("TotalCashIn"));
      totalInOpen = totalInOpen.add(cursor.getDecimal("TotalCashInOnOpen"));
      totalOut = totalOut.add(cursor.getDecimal("TotalCashOut"));

      // Type-3 rows are totalled per ExtType in cashInVector; ExtType 19 adds TotalToPay instead
      // of TotalCashIn.
      if (cursorType == 3) {
        ExtTypeTotal inRecTotalExtType = cashInVector.get(cursorExtType);
        if (inRecTotalExtType == null) {
          inRecTotalExtType = new ExtTypeTotal(cursorExtType);
        }

        if (cursorExtType == 19) {
          inRecTotalExtType.add(AmountFactory.of(cursor.getDecimal("TotalToPay")));
        } else {
          inRecTotalExtType.add(AmountFactory.of(cursor.getDecimal("TotalCashIn")));
        }
        cashInVector.put(cursorExtType, inRecTotalExtType);

      } else if (cursorType == 5) {
        // Type-5 rows add TotalCashInOnOpen to cash-in bucket 1, type-4 rows add TotalCashOut to
        // cash-out buckets by ExtType, and type-6 rows add TotalCashOutOnClose to cash-out bucket
        // 2. Buckets 1 and 2 are shared with type-3 or type-4 rows of ExtType 1 or 2.
        ExtTypeTotal inRecTotalExtType = cashInVector.get(1);

        if (inRecTotalExtType == null) {
          inRecTotalExtType = new ExtTypeTotal(1);
        }

        inRecTotalExtType.add(AmountFactory.of(cursor.getDecimal("TotalCashInOnOpen")));
        cashInVector.put(1, inRecTotalExtType);

      } else if (cursorType == 4) {

        ExtTypeTotal inRecTotalExtType = cashOutVector.get(cursorExtType);

        if (inRecTotalExtType == null) {
          inRecTotalExtType = new ExtTypeTotal(cursorExtType);
        }
        inRecTotalExtType.add(AmountFactory.of(cursor.getDecimal("TotalCashOut")));
        cashOutVector.put(cursorExtType, inRecTotalExtType);

      } else if (cursorType == 6) {
        ExtTypeTotal inRecTotal = cashOutVector.get(2);

        if (inRecTotal == null) {
          inRecTotal = new ExtTypeTotal(2);
        }
        inRecTotal.add(AmountFactory.of(cursor.getDecimal("TotalCashOutOnClose")));
        cashOutVector.put(2, inRecTotal);
      } else if (cursorType == 31) {
        // Type-31 rows are counted in invoiceVatCount, and those with a positive TotalDiscount are
        // also counted in withDiscountCount.
        invoiceVatCount++;

        if (cursor.getDecimal("TotalDiscount").compareTo(BigDecimal.ZERO) > 0) {
          withDiscountCount++;
        }
      } else if (cursorType == 9) {
        invoiceToReceiptCount++;
      } else if (cursorType == 8) {
        refundToReceiptCount++;
      }

      if (cursorType == 31) {
        // Type-31 discounts go to TotalDiscountInvoice and all others to TotalDiscount, so no
        // discount is counted twice.
        totalDiscountsVAT = totalDiscountsVAT.add(cursor.getDecimal("TotalDiscount"));
      } else {
        totalDiscounts = totalDiscounts.add(cursor.getDecimal("TotalDiscount"));
      }

      totalDepositSold = totalDepositSold.add(cursor.getDecimal("TotalDeposid"));
      totalDepositReturned = totalDepositReturned.add(cursor.getDecimal("TotalDeposidReturned"));

      // A row counts once towards returned packages when its returned deposit is non-zero.
      if (cursor.getDecimal("TotalDeposidReturned").compareTo(AmountFactory.ZERO.toBigDecimal()) != 0) {
        totalPackageReturnedCount++;
      }

      totalPrepaid = totalPrepaid.add(cursor.getDecimal("TotalPrePaid"));
      totalBill = totalBill.add(cursor.getDecimal("TotalBill"));
      totalDiscountValue = totalDiscountValue.add(cursor.getDecimal("ValueDiscount"));

      // A row with a positive TotalBill also adds it to cash-in bucket 6, besides the totalBill
      // sum.
      if (cursor.getDecimal("TotalBill").compareTo(BigDecimal.ZERO) > 0) {
        ExtTypeTotal inRecTotal = cashInVector.get(6);
        if (inRecTotal == null) {
          inRecTotal = new ExtTypeTotal(6);
        }
        inRecTotal.add(AmountFactory.of(cursor.getDecimal("TotalBill")));
        cashInVector.put(6, inRecTotal);
      }

      totalPCLCouponUsed += cursor.getInt("totalPCLCouponUsed").intValue();
      totalDefaultCouponUsed += cursor.getInt("TotalDefaultCouponUsed").intValue();
      totalPCLCouponValue = totalPCLCouponValue.add(cursor.getDecimal("totalPCLCouponValue"));
      totalDefaultCouponValue = totalDefaultCouponValue.add(cursor.getDecimal("totalDefaultCouponValue"));

      // Rows flagged isNOTAOBCIAZENIOWA add TotalToPay to nota and are counted; their currencies
      // are also gathered in notaCurrencies below.
      if (cursor.getBoolean("isNOTAOBCIAZENIOWA")) {
        nota = nota.add(cursor.getDecimal("TotalToPay"));
        notaCount++;
      }

      // At most one of these branches runs per row: IsReceipt is checked first, then types 14, 13
      // and 15.
      if (cursor.getBoolean("IsReceipt")) {
        totalReceipts++;
        if (!AmountFactory.of(cursor.getDecimal("TotalDiscount")).isZero()) {
          discountCount++;
        }

        totalReceiptItemsCount = totalReceiptItemsCount.add(cursor.getDecimal("totalReceiptItemsCount"));
      } else if (cursorType == 14) {
        BigDecimal totalWZToPay = cursor.getDecimal("TotalToPay");
        WZCount++;
        WZTotal = WZTotal.add(totalWZToPay);

        // For a type-14 row, each payment form with Counter 1 adds the row's whole TotalToPay to
        // its form type: 0 cash, 1 card credit, 2 card debit. Example: a 50.00 row with one cash
        // form adds 50.00 to WZPaidCashTotal and 1 to WZPaidCashCount.
        for (int j = 0; j < cursorVectorVal.size(); j++) {
          RecordList paymentForms = ((DataRecord) cursorVectorVal.get(j)).getList("PaymentForms");
          for (int i = 0; i < paymentForms.size(); i++) {
            DataRecord paymentForm = (DataRecord) paymentForms.get(i);
            if (paymentForm.getInt("Counter").intValue() == 1) {
              switch (paymentForm.getInt("Type")) {
                case 0:
                  WZPaidCashTotal = WZPaidCashTotal.add(totalWZToPay);
                  WZPaidCashCount++;
                  break;
                case 1:
                  WZPaidCardCreditTotal = WZPaidCardCreditTotal.add(totalWZToPay);
                  WZPaidCardCreditCount++;
                  break;
                case 2:
                  WZPaidCardDebitTotal = WZPaidCardDebitTotal.add(totalWZToPay);
                  WZPaidCardDebitCount++;
                  break;
                default:
                  break;
              }
            }
          }
        }

      } else if (cursorType == 13) {
        WZParCount++;
        WZParTotal = WZParTotal.add(cursor.getDecimal("TotalToPay"));

      } else if (cursorType == 15) {
        RWCount++;
        RWTotal = RWTotal.add(cursor.getDecimal("TotalToPay"));
      }
      // Both result keys fed from these counters are overwritten later by the canceledReceiptsSql
      // results.
      if (cursor.getBoolean("IsCancelReceipt")) {
        totalCanceledReceipts++;
        totalStorno.add(cursor.getDecimal("TotalToPay"));
      }

      if (cursor.getBoolean("IsReceiptWithCash")) {
        totalReceiptsWithCash++;
      }

      if (cursor.getBoolean("isReceiptWithCard")) {
        totalReceiptsWithCard++;
      }

      if (cursor.getBoolean("isReceiptWithCheque")) {
        totalReceiptsWithCheque++;
      }

      if (cursor.getBoolean("isReceiptWithCoupon")) {
        totalReceiptsWithCoupon++;
      }

      if (cursor.getBoolean("isReceiptWithTransfer")) {
        totalReceiptsWithTransfer++;
      }

      if (cursor.getBoolean("isReceiptWithOther")) {
        totalReceiptsWithOther++;
      }

      // A row counts once when any of its currencies is not the default; the break stops after the
      // first one found.
      for (int i = 0; i < cursorVectorVal.size(); i++) {
        if (!((DataRecord) cursorVectorVal.get(i)).getBoolean("IsDefault")) {
          totalReceiptsWithNonDefaultCurrency++;
          break;
        }
      }

      // Rows flagged IsCancelReceipt are left out of the per-currency totals.
      if (!cursor.getBoolean("IsCancelReceipt")) {

        for (int i = 0; i < cursorVectorVal.size(); i++) {
          DataRecord currencyInfo = (DataRecord) cursorVectorVal.get(i);
          if (cursor.getBoolean("isNOTAOBCIAZENIOWA")) {
            DataMap currencyInfo0 = null;

            // Nota currencies are keyed by the string form of the currency id. The first row
            // creates an entry with its Total and an empty form list, and later rows add their
            // Total to it.
            if (!notaCurrencies.containsKey(currencyInfo.getId("currencyid").toString())) {
              currencyInfo0 = new DataMap();
              BigDecimal total = currencyInfo.getDecimal("Total");

              currencyInfo0.put("currencyid", currencyInfo.getId("currencyid"));
              currencyInfo0.put("IsDefault", currencyInfo.getBoolean("IsDefault"));
              currencyInfo0.put("Total", total);
              currencyInfo0.put("PaymentForms", new DataList(ValueType.STRUCT));
              notaCurrencies.put(currencyInfo.getId("currencyid").toString(), currencyInfo0);
            } else {
              currencyInfo0 = notaCurrencies.get(currencyInfo.getId("currencyid").toString());
              currencyInfo0.put("Total", currencyInfo0.getDecimal("Total").add(currencyInfo.getDecimal("Total")));
            }

            DataList pfVector0 = new DataList(ValueType.STRUCT);

            RecordList pfVector = currencyInfo.getList("PaymentForms");
            RecordList pfVector2 = currencyInfo0.getList("PaymentForms");

            // The row's forms are copied into a new map keyed by PaymentFormId. The forms already
            // stored for this currency are then added in, summing Total, Change and Counter, and
            // the merged list replaces the stored one. Example: stored cash 100 with Counter 2 and
            // row cash 30 with Counter 1 give cash 130 with Counter 3.
            HashMap<String, DataMap> map_nota_pf = new HashMap<>();

            for (int p = 0; p < pfVector.size(); p++) {
              DataRecord pfInfo = (DataRecord) pfVector.get(p);
              DataMap pfInfo0 = new DataMap();

              pfInfo0.put("Total", pfInfo.getDecimal("Total"));
              pfInfo0.put("Change", pfInfo.getDecimal("Change"));
              pfInfo0.put("Description", pfInfo.getString("Description"));
              pfInfo0.put("PaymentFormId", pfInfo.getId("PaymentFormId"));
              pfInfo0.put("Counter", pfInfo.getInt("Counter"));

              map_nota_pf.put(pfInfo.getId("PaymentFormId").toString(), pfInfo0);
            }

            for (int p1 = 0; p1 < pfVector2.size(); p1++) {
              DataRecord pfInfo = (DataRecord) pfVector2.get(p1);

              if (map_nota_pf.containsKey(pfInfo.getId("PaymentFormId").toString())) {
                DataMap pfInfo0 = map_nota_pf.get(pfInfo.getId("PaymentFormId").toString());
                pfInfo0.put("Total", pfInfo.getDecimal("Total").add(pfInfo0.getDecimal("Total")));
                pfInfo0.put("Change", pfInfo.getDecimal("Change").add(pfInfo0.getDecimal("Change")));
                pfInfo0.put("Counter", new Integer(pfInfo0.getInt("Counter").intValue() + pfInfo.getInt("Counter").intValue()));
                map_nota_pf.put(pfInfo.getId("PaymentFormId").toString(), pfInfo0);
              } else {
                DataMap pfInfo0 = new DataMap();

                pfInfo0.put("Total", pfInfo.getDecimal("Total"));
                pfInfo0.put("Change", pfInfo.getDecimal("Change"));
                pfInfo0.put("Description", pfInfo.getString("Description"));
                pfInfo0.put("PaymentFormId", pfInfo.getId("PaymentFormId"));
                pfInfo0.put("Counter", pfInfo.getInt("Counter"));

                map_nota_pf.put(pfInfo.getId("PaymentFormId").toString(), pfInfo0);
              }
            }

            // The list follows HashMap iteration order, so payment forms come out in no fixed
            // order.
            for (String keyy : map_nota_pf.keySet()) {
              pfVector0.add(map_nota_pf.get(keyy));
            }
            currencyInfo0.put("PaymentForms", pfVector0);
            notaCurrencies.put(currencyInfo.getId("currencyid").toString(), currencyInfo0);
          }

          // Same merge for the main totals: Total and CashOnDayOpen are summed per currency, and
          // every amount and count of a payment form is summed per PaymentFormId.
          // PaymentOnPartClearing is set to 0 here because part clearings are applied only after
          // all receipts are read.
          if (currencies.containsKey(currencyInfo.getId("currencyid").toString())) {
            DataMap currencyInfo0 = currencies.get(currencyInfo.getId("currencyid").toString());

            BigDecimal total = currencyInfo0.getDecimal("Total").add(currencyInfo.getDecimal("Total"));
            BigDecimal CashOnDayOpen = currencyInfo0.getDecimal("CashOnDayOpen").add(currencyInfo.getDecimal("CashOnDayOpen"));

            currencyInfo0.put("Total", total);
            currencyInfo0.put("CashOnDayOpen", CashOnDayOpen);

            DataList pfVector0 = new DataList(ValueType.STRUCT);

            RecordList pfVector = currencyInfo.getList("PaymentForms");
            RecordList pfVector2 = currencyInfo0.getList("PaymentForms");

            HashMap<String, DataMap> pf_map = new HashMap<>();

            for (int p = 0; p < pfVector.size(); p++) {
              DataRecord pfInfo = (DataRecord) pfVector.get(p);
              DataMap pfInfo0 = new DataMap();

              pfInfo0.put("PaymentOnPartClearing", new BigDecimal(0));
              pfInfo0.put("Total", pfInfo.getDecimal("Total"));
              pfInfo0.put("Sales", pfInfo.getDecimal("Sales"));
              pfInfo0.put("PaymentOnShiftOpen", pfInfo.getDecimal("PaymentOnShiftOpen"));
              pfInfo0.put("PaymentIn", pfInfo.getDecimal("PaymentIn"));
              pfInfo0.put("PaymentInForBill", pfInfo.getDecimal("PaymentInForBill"));
              pfInfo0.put("PaymentInForBillPaySafeCard", pfInfo.getDecimal("PaymentInForBillPaySafeCard"));
              pfInfo0.put("PaymentInForBillEnergetyczne", pfInfo.getDecimal("PaymentInForBillEnergetyczne"));
              pfInfo0.put("PaymentInForBillNrb", pfInfo.getDecimal("PaymentInForBillNrb"));
              pfInfo0.put("Change", pfInfo.getDecimal("Change"));
              pfInfo0.put("PaymentOut", pfInfo.getDecimal("PaymentOut"));
              pfInfo0.put("PaymentOutToBank", pfInfo.getDecimal("PaymentOutToBank"));
              pfInfo0.put("PaymentOutOnRefund", pfInfo.getDecimal("PaymentOutOnRefund"));

              pfInfo0.put("PaymentInCount", pfInfo.getInt("PaymentInCount"));
              pfInfo0.put("PaymentOutCount", pfInfo.getInt("PaymentOutCount"));
              pfInfo0.put("PaymentOutToBankCount", pfInfo.getInt("PaymentOutToBankCount"));
              pfInfo0.put("PaymentOutOnRefundCount", pfInfo.getInt("PaymentOutOnRefundCount"));

              pfInfo0.put("PaymentOnShiftClose", pfInfo.getDecimal("PaymentOnShiftClose"));
              pfInfo0.put("Description", pfInfo.getString("Description"));
              pfInfo0.put("PaymentFormId", pfInfo.getId("PaymentFormId"));
              pfInfo0.put("Counter", pfInfo.getInt("Counter"));
              // Each of these keys is read from the row and written under the same name.
              String paymentKey = "PaymentTotalCashBack";
              pfInfo0.put("PaymentTotalCashBack", pfInfo.getDecimal(paymentKey));

              paymentKey = "PaymentTotalBonCard";
              pfInfo0.put("PaymentTotalBonCard", pfInfo.getDecimal(paymentKey));

              paymentKey = "PaymentTotalBillNrb";
              pfInfo0.put("PaymentTotalBillNrb", pfInfo.getDecimal(paymentKey));

              paymentKey = "PaymentTotalBillPaySafe";
              pfInfo0.put("PaymentTotalBillPaySafe", pfInfo.getDecimal(paymentKey));

              paymentKey = "PaymentTotalBillEnergy";
              pfInfo0.put("PaymentTotalBillEnergy", pfInfo.getDecimal(paymentKey));

              paymentKey = "PaymentTotalGiftCard";
              pfInfo0.put("PaymentTotalGiftCard", pfInfo.getDecimal(paymentKey));

              paymentKey = "PaymentTotalInvoiceVat";
              pfInfo0.put("PaymentTotalInvoiceVat", pfInfo.getDecimal(paymentKey));

              paymentKey = "PaymentBillCount";
              pfInfo0.put("PaymentBillCount", pfInfo.getInt(paymentKey));

              paymentKey = "PaymentBillPaySafeCardCount";
              pfInfo0.put("PaymentBillPaySafeCardCount", pfInfo.getInt(paymentKey));

              paymentKey = "PaymentBillEnergetyczneCount";
              pfInfo0.put("PaymentBillEnergetyczneCount", pfInfo.getInt(paymentKey));

              paymentKey = "PaymentBillNrbCount";
              pfInfo0.put("PaymentBillNrbCount", pfInfo.getInt(paymentKey));

              paymentKey = "PaymentCashBackCount";
              pfInfo0.put("PaymentCashBackCount", pfInfo.getInt(paymentKey));

              paymentKey = "PaymentBonCardCount";
              pfInfo0.put("PaymentBonCardCount", pfInfo.getInt(paymentKey));

              paymentKey = "PaymentGiftCardCount";
              pfInfo0.put("PaymentGiftCardCount", pfInfo.getInt(paymentKey));

              paymentKey = "PaymentInvoiceVatCount";
              pfInfo0.put("PaymentInvoiceVatCount", pfInfo.getInt(paymentKey));

              pf_map.put(pfInfo.getId("PaymentFormId").toString(), pfInfo0);
            }

            // Forms already stored for the currency are folded into the row's forms. A matching
            // PaymentFormId sums every field; an unmatched form is copied over, with its Type when
            // it has one.
            for (int p1 = 0; p1 < pfVector2.size(); p1++) {
              DataRecord pfInfo = (DataRecord) pfVector2.get(p1);

              if (pf_map.containsKey(pfInfo.getId("PaymentFormId").toString())) {
                DataMap pfInfo0 = pf_map.get(pfInfo.getId("PaymentFormId").toString());
                pfInfo0.put("PaymentOnPartClearing", new BigDecimal(0));
                pfInfo0.put("Total", pfInfo.getDecimal("Total").add(pfInfo0.getDecimal("Total")));
                pfInfo0.put("Sales", pfInfo.getDecimal("Sales").add(pfInfo0.getDecimal("Sales")));
                pfInfo0.put("PaymentOnShiftOpen", pfInfo.getDecimal("PaymentOnShiftOpen").add(pfInfo0.getDecimal("PaymentOnShiftOpen")));
                pfInfo0.put("PaymentIn", pfInfo.getDecimal("PaymentIn").add(pfInfo0.getDecimal("PaymentIn")));
                pfInfo0.put("PaymentInForBill", pfInfo.getDecimal("PaymentInForBill").add(pfInfo0.getDecimal("PaymentInForBill")));
                pfInfo0.put("PaymentInForBillPaySafeCard", pfInfo.getDecimal("PaymentInForBillPaySafeCard").add(pfInfo0.getDecimal("PaymentInForBillPaySafeCard")));
                pfInfo0.put("PaymentInForBillEnergetyczne", pfInfo.getDecimal("PaymentInForBillEnergetyczne").add(pfInfo0.getDecimal("PaymentInForBillEnergetyczne")));
                pfInfo0.put("PaymentInForBillNrb", pfInfo.getDecimal("PaymentInForBillNrb").add(pfInfo0.getDecimal("PaymentInForBillNrb")));

                pfInfo0.put("Change", pfInfo.getDecimal("Change").add(pfInfo0.getDecimal("Change")));
                pfInfo0.put("PaymentOut", pfInfo.getDecimal("PaymentOut").add(pfInfo0.getDecimal("PaymentOut")));
                pfInfo0.put("PaymentOutToBank", pfInfo.getDecimal("PaymentOutToBank").add(pfInfo0.getDecimal("PaymentOutToBank")));
                pfInfo0.put("PaymentOutOnRefund", pfInfo.getDecimal("PaymentOutOnRefund").add(pfInfo0.getDecimal("PaymentOutOnRefund")));

                pfInfo0.put("PaymentInCount", Integer.valueOf(pfInfo.getInt("PaymentInCount").intValue() + pfInfo0.getInt("PaymentInCount").intValue()));
                pfInfo0.put("PaymentOutCount", Integer.valueOf(pfInfo.getInt("PaymentOutCount").intValue() + pfInfo0.getInt("PaymentOutCount").intValue()));
                pfInfo0.put("PaymentOutToBankCount", Integer.valueOf(pfInfo.getInt("PaymentOutToBankCount").intValue() + pfInfo0.getInt("PaymentOutToBankCount").intValue()));
                pfInfo0.put("PaymentOutOnRefundCount", Integer.valueOf(pfInfo.getInt("PaymentOutOnRefundCount").intValue() + pfInfo0.getInt("PaymentOutOnRefundCount").intValue()));

                pfInfo0.put("PaymentOnShiftClose", pfInfo.getDecimal("PaymentOnShiftClose").add(pfInfo0.getDecimal("PaymentOnShiftClose")));
                pfInfo0.put("Counter", new Integer(pfInfo0.getInt("Counter").intValue() + pfInfo.getInt("Counter").intValue()));

                String paymentKey = "PaymentTotalCashBack";
                pfInfo0.put("PaymentTotalCashBack", pfInfo.getDecimal(paymentKey).add(pfInfo0.getDecimal(paymentKey)));

                paymentKey = "PaymentTotalBonCard";
                pfInfo0.put("PaymentTotalBonCard", pfInfo.getDecimal(paymentKey).add(pfInfo0.getDecimal(paymentKey)));

                paymentKey = "PaymentTotalBillNrb";
                pfInfo0.put("PaymentTotalBillNrb", pfInfo.getDecimal(paymentKey).add(pfInfo0.getDecimal(paymentKey)));

                paymentKey = "PaymentTotalBillPaySafe";
                pfInfo0.put("PaymentTotalBillPaySafe", pfInfo.getDecimal(paymentKey).add(pfInfo0.getDecimal(paymentKey)));

                paymentKey = "PaymentTotalBillEnergy";
                pfInfo0.put("PaymentTotalBillEnergy", pfInfo.getDecimal(paymentKey).add(pfInfo0.getDecimal(paymentKey)));

                paymentKey = "PaymentTotalGiftCard";
                pfInfo0.put("PaymentTotalGiftCard", pfInfo.getDecimal(paymentKey).add(pfInfo0.getDecimal(paymentKey)));

                paymentKey = "PaymentTotalInvoiceVat";
                pfInfo0.put("PaymentTotalInvoiceVat", pfInfo.getDecimal(paymentKey).add(pfInfo0.getDecimal(paymentKey)));

                paymentKey = "PaymentBillCount";
                pfInfo0.put(paymentKey, new Integer(pfInfo0.getInt(paymentKey).intValue() + pfInfo.getInt(paymentKey).intValue()));

                paymentKey = "PaymentBillPaySafeCardCount";
                pfInfo0.put(paymentKey, new Integer(pfInfo0.getInt(paymentKey).intValue() + pfInfo.getInt(paymentKey).intValue()));

                paymentKey = "PaymentBillEnergetyczneCount";
                pfInfo0.put(paymentKey, new Integer(pfInfo0.getInt(paymentKey).intValue() + pfInfo.getInt(paymentKey).intValue()));

                paymentKey = "PaymentBillNrbCount";
                pfInfo0.put(paymentKey, new Integer(pfInfo0.getInt(paymentKey).intValue() + pfInfo.getInt(paymentKey).intValue()));

                paymentKey = "PaymentCashBackCount";
                pfInfo0.put("PaymentCashBackCount", new Integer(pfInfo0.getInt(paymentKey).intValue() + pfInfo.getInt(paymentKey).intValue()));

                paymentKey = "PaymentBonCardCount";
                pfInfo0.put("PaymentBonCardCount", new Integer(pfInfo0.getInt(paymentKey).intValue() + pfInfo.getInt(paymentKey).intValue()));

                paymentKey = "PaymentGiftCardCount";
                pfInfo0.put("PaymentGiftCardCount", new Integer(pfInfo0.getInt(paymentKey).intValue() + pfInfo.getInt(paymentKey).intValue()));

                paymentKey = "PaymentInvoiceVatCount";
                pfInfo0.put("PaymentInvoiceVatCount", new Integer(pfInfo0.getInt(paymentKey).intValue() + pfInfo.getInt(paymentKey).intValue()));

                pf_map.put(pfInfo.getId("PaymentFormId").toString(), pfInfo0);
              } else {
                DataMap pfInfo0 = new DataMap();
                pfInfo0.put("PaymentOnPartClearing", new BigDecimal(0));
                pfInfo0.put("Total", pfInfo.getDecimal("Total"));
                pfInfo0.put("Sales", pfInfo.getDecimal("Sales"));
                pfInfo0.put("PaymentOnShiftOpen", pfInfo.getDecimal("PaymentOnShiftOpen"));
                pfInfo0.put("PaymentIn", pfInfo.getDecimal("PaymentIn"));
                pfInfo0.put("PaymentInForBill", pfInfo.getDecimal("PaymentInForBill"));
                pfInfo0.put("PaymentInForBillPaySafeCard", pfInfo.getDecimal("PaymentInForBillPaySafeCard"));
                pfInfo0.put("PaymentInForBillEnergetyczne", pfInfo.getDecimal("PaymentInForBillEnergetyczne"));
                pfInfo0.put("PaymentInForBillNrb", pfInfo.getDecimal("PaymentInForBillNrb"));
                pfInfo0.put("Change", pfInfo.getDecimal("Change"));
                pfInfo0.put("PaymentOut", pfInfo.getDecimal("PaymentOut"));
                pfInfo0.put("PaymentOutToBank", pfInfo.getDecimal("PaymentOutToBank"));
                pfInfo0.put("PaymentOutOnRefund", pfInfo.getDecimal("PaymentOutOnRefund"));

                pfInfo0.put("PaymentInCount", pfInfo.getInt("PaymentInCount"));
                pfInfo0.put("PaymentOutCount", pfInfo.getInt("PaymentOutCount"));
                pfInfo0.put("PaymentOutToBankCount", pfInfo.getInt("PaymentOutToBankCount"));
                pfInfo0.put("PaymentOutOnRefundCount", pfInfo.getInt("PaymentOutOnRefundCount"));

                pfInfo0.put("PaymentOnShiftClose", pfInfo.getDecimal("PaymentOnShiftClose"));
                pfInfo0.put("Description", pfInfo.getString("Description"));
                pfInfo0.put("PaymentFormId", pfInfo.getId("PaymentFormId"));
                pfInfo0.put("Counter", pfInfo.getInt("Counter"));
                if (pfInfo.hasField("Type")) {
                  pfInfo0.put("Type", pfInfo.getInt("Type"));
                }

                String paymentKey = "PaymentTotalCashBack";
                pfInfo0.put("PaymentTotalCashBack", pfInfo.getDecimal(paymentKey));

                paymentKey = "PaymentTotalBonCard";
                pfInfo0.put("PaymentTotalBonCard", pfInfo.getDecimal(paymentKey));

                paymentKey = "PaymentTotalBillPaySafe";
                pfInfo0.put("PaymentTotalBillPaySafe", pfInfo.getDecimal(paymentKey));

                paymentKey = "PaymentTotalBillEnergy";
                pfInfo0.put("PaymentTotalBillEnergy", pfInfo.getDecimal(paymentKey));

                paymentKey = "PaymentTotalBillNrb";
                pfInfo0.put("PaymentTotalBillNrb", pfInfo.getDecimal(paymentKey));

                paymentKey = "PaymentTotalGiftCard";
                pfInfo0.put("PaymentTotalGiftCard", pfInfo.getDecimal(paymentKey));

                paymentKey = "PaymentTotalInvoiceVat";
                pfInfo0.put("PaymentTotalInvoiceVat", pfInfo.getDecimal(paymentKey));

                paymentKey = "PaymentBillCount";
                pfInfo0.put("PaymentBillCount", pfInfo.getInt(paymentKey));

                paymentKey = "PaymentBillPaySafeCardCount";
                pfInfo0.put("PaymentBillPaySafeCardCount", pfInfo.getInt(paymentKey));

                paymentKey = "PaymentBillEnergetyczneCount";
                pfInfo0.put("PaymentBillEnergetyczneCount", pfInfo.getInt(paymentKey));

                paymentKey = "PaymentBillNrbCount";
                pfInfo0.put("PaymentBillNrbCount", pfInfo.getInt(paymentKey));

                paymentKey = "PaymentCashBackCount";
                pfInfo0.put("PaymentCashBackCount", pfInfo.getInt(paymentKey));

                paymentKey = "PaymentBonCardCount";
                pfInfo0.put("PaymentBonCardCount", pfInfo.getInt(paymentKey));

                paymentKey = "PaymentGiftCardCount";
                pfInfo0.put("PaymentGiftCardCount", pfInfo.getInt(paymentKey));

                paymentKey = "PaymentInvoiceVatCount";
                pfInfo0.put("PaymentInvoiceVatCount", pfInfo.getInt(paymentKey));

                pf_map.put(pfInfo.getId("PaymentFormId").toString(), pfInfo0);
              }
            }

            // As with the nota forms, HashMap order sets the list order.
            for (String keyy : pf_map.keySet()) {
              pfVector0.add(pf_map.get(keyy));
            }
            currencyInfo0.put("PaymentForms", pfVector0);
            currencies.put(currencyInfo.getId("currencyid").toString(), currencyInfo0);
          } else {
            // The first row of a currency stores its PaymentForms list as read; the next merge for
            // that currency replaces it with a newly built list.
            DataMap currencyInfo0 = new DataMap();

            BigDecimal vatEwidencjaTotal = currencyInfo.getDecimal("Total");
            BigDecimal vatEwidencjaTotalOpen = currencyInfo.getDecimal("CashOnDayOpen");

            currencyInfo0.put("currencyid", currencyInfo.getId("currencyid"));
            currencyInfo0.put("IsDefault", currencyInfo.getBoolean("IsDefault"));
            currencyInfo0.put("Total", vatEwidencjaTotal);
            currencyInfo0.put("CashOnDayOpen", vatEwidencjaTotalOpen);
            currencyInfo0.put("PaymentForms", currencyInfo.getList("PaymentForms"));
            currencies.put(currencyInfo.getId("currencyid").toString(), currencyInfo0);
          }
        }
      }
    }
    receipts.close();

    // Clearing payments are keyed by the same currency-id strings as currencies. Each match is
    // attached as CCPaymentTable and removed from clearingValues.
    HashMap clearingValues = CashierClearingStore.readPaymentsByCurrency(connection, shiftId, operatorId, PremiumRegistry.getDialect());

    for (Map.Entry<String, DataMap> mapEntry : currencies.entrySet()) {
      DataMap currencyInfo0 = mapEntry.getValue();

      DataList clearingVal = (DataList) clearingValues.get(mapEntry.getKey());

      if (clearingVal != null) {
        currencyInfo0.put("CCPaymentTable", clearingVal);
        clearingValues.remove(mapEntry.getKey());
      }
    }

    int autoShiftClearingType = CashierClearingStore.readAutoShiftClearingType(connection, shiftId, operatorId, PremiumRegistry.getDialect());

    DataList currencyVector = new DataList(ValueType.STRUCT);
    // currencyVector is built only now, so the part clearings below work on the final per-currency
    // entries.
    for (String type : currencies.keySet()) {
      currencyVector.add(currencies.get(type));
    }
    DataList currencyVector_nota = new DataList(ValueType.STRUCT);
    for (String keyy : notaCurrencies.keySet()) {
      currencyVector_nota.add(notaCurrencies.get(keyy));
    }

    // The receipt cursor is closed, and the variable is reused for the shift's part clearings,
    // filtered by the same docTime.
    receipts = CashierClearingStore.readPartClearingByShift(connection, shiftPairId, docTime, false);
    int totalPartClearingCount = 0;
    Amount totalPartClearingValue = AmountFactory.ZERO;

    while (receipts.next()) {
      DataRecord cursor = receipts.current();
      DatePeriod operationDateRsltBoolean = DateUtils.fromDate(cursor.getDate("doctime"));
      if ((maxOperationDate == null) || (
        (operationDateRsltBoolean.compareTo(maxOperationDate) == 1))) {
        maxOperationDate = operationDateRsltBoolean;
      }
      // Each part-clearing document counts once and can also move maxOperationDate later.
      totalPartClearingCount++;
      RecordList pfVector = cursor.getList("CurrencyInfo");
      for (int i = 0; i < pfVector.size(); i++) {
        DataRecord partClearingInfo = (DataRecord) pfVector.get(i);

        boolean found = false;
        for (int j = 0; j < currencyVector.size(); j++) {
          DataMap currencyInfo0 = (DataMap) currencyVector.get(j);

          // For a matching currency, each part-cleared payment form moves its value from total to
          // paymentOnPartClearing and adds 1 to Counter; a form the currency lacks is added with a
          // negative Total. Example: cash total 500 and a part clearing of 200 leave total 300 and
          // paymentOnPartClearing 200, and the currency total drops by 200.
          if (currencyInfo0.getId("CurrencyId").compareTo(partClearingInfo.getId("CurrencyId")) == 0) {
            Amount total = AmountFactory.of(currencyInfo0.getDecimal("total"));
            found = true;

            DataList pfVector0 = (DataList) currencyInfo0.getList("PaymentForms");
            RecordList pfVector1Partial = partClearingInfo.getList("PaymentForms");

            for (int p = 0; p < pfVector1Partial.size(); p++) {
              DataRecord pfInfo = (DataRecord) pfVector1Partial.get(p);

              boolean found2 = false;

              for (int u = 0; u < pfVector0.size(); u++) {
                DataMap pfInfo0 = (DataMap) pfVector0.get(u);

                if (pfInfo0.getId("PaymentFormId").compareTo(pfInfo.getId("PaymentFormId")) == 0) {
                  found2 = true;

                  Amount pfTotal = AmountFactory.of(pfInfo0.getDecimal("total"));
                  Amount clTotal = AmountFactory.ZERO;
                  if (pfInfo0.hasField("paymentOnPartClearing")) {
                    clTotal = AmountFactory.of(pfInfo0.getDecimal("paymentOnPartClearing"));
                  }
                  Amount valuePFP = AmountFactory.of(pfInfo.getDecimal("value"));
                  pfInfo0.put("total", pfTotal.subtract(valuePFP).toBigDecimal());
                  pfInfo0.put("paymentOnPartClearing", valuePFP.add(clTotal).toBigDecimal());

                  pfInfo0.put("Counter", Integer.valueOf(pfInfo0.getInt("Counter").intValue() + 1));

                  total = total.subtract(valuePFP);
                  totalPartClearingValue = totalPartClearingValue.add(valuePFP);
                }
              }
              if (!found2) {

                Amount valuePFP = AmountFactory.of(pfInfo.getDecimal("value"));
                ProductRef2 pfid = pfInfo.getId("PaymentFormId");

                DataMap pfInfo0 = new DataMap();
                pfInfo0.put("PaymentOnPartClearing", valuePFP.toBigDecimal());
                pfInfo0.put("Total", AmountFactory.ZERO.subtract(valuePFP).toBigDecimal());
                pfInfo0.put("Sales", AmountFactory.ZERO.toBigDecimal());
                pfInfo0.put("PaymentOnShiftOpen", AmountFactory.ZERO.toBigDecimal());

                pfInfo0.put("PaymentIn", AmountFactory.ZERO.toBigDecimal());
                pfInfo0.put("PaymentInCount", Integer.valueOf(0));

                pfInfo0.put("PaymentInOnOpen", AmountFactory.ZERO.toBigDecimal());

                pfInfo0.put("PaymentInForBill", AmountFactory.ZERO.toBigDecimal());
                pfInfo0.put("PaymentInForBillPaySafeCard", BigDecimal.ZERO);
                pfInfo0.put("PaymentInForBillEnergetyczne", BigDecimal.ZERO);
                pfInfo0.put("PaymentInForBillNrb", BigDecimal.ZERO);

                pfInfo0.put("Change", AmountFactory.ZERO.toBigDecimal());

                pfInfo0.put("PaymentOut", AmountFactory.ZERO.toBigDecimal());
                pfInfo0.put("PaymentOutCount", Integer.valueOf(0));
                pfInfo0.put("PaymentOutToBank", AmountFactory.ZERO.toBigDecimal());
                pfInfo0.put("PaymentOutOnRefund", AmountFactory.ZERO.toBigDecimal());
                pfInfo0.put("PaymentOutOnRefundCount", Integer.valueOf(0));
                pfInfo0.put("PaymentOutToBankCount", Integer.valueOf(0));

                pfInfo0.put("PaymentOnShiftClose", AmountFactory.ZERO.toBigDecimal());
                pfInfo0.put("Description", "");
                pfInfo0.put("PaymentFormId", pfid);
                pfInfo0.put("Counter", Integer.valueOf(1));
                pfVector0.add(pfInfo0);

                total = total.subtract(valuePFP);

                totalPartClearingValue = totalPartClearingValue.add(valuePFP);
              }
            }
            currencyInfo0.put("total", total.toBigDecimal());
          }
        }

        // A currency seen only in part clearings gets a new entry: Total is minus the cleared sum,
        // CashOnDayOpen is 0, and there is one form per cleared payment form.
        if (!found) {
          DataList pfVector0 = new DataList(ValueType.STRUCT);
          Amount totalCurrency = AmountFactory.ZERO;

          RecordList pfVector1Partial = partClearingInfo.getList("PaymentForms");
          for (int p = 0; p < pfVector1Partial.size(); p++) {
            DataRecord pfInfo = (DataRecord) pfVector1Partial.get(p);

            Amount valuePFP = AmountFactory.of(pfInfo.getDecimal("value"));
            ProductRef2 pfid = pfInfo.getId("PaymentFormId");

            DataMap pfInfo0 = new DataMap();
            pfInfo0.put("PaymentOnPartClearing", valuePFP.toBigDecimal());

            pfInfo0.put("Total", AmountFactory.ZERO.subtract(valuePFP).toBigDecimal());

            pfInfo0.put("Sales", AmountFactory.ZERO.toBigDecimal());
            pfInfo0.put("PaymentOnShiftOpen", AmountFactory.ZERO.toBigDecimal());
            pfInfo0.put("PaymentIn", AmountFactory.ZERO.toBigDecimal());
            pfInfo0.put("PaymentInCount", Integer.valueOf(0));

            pfInfo0.put("PaymentInOnOpen", AmountFactory.ZERO.toBigDecimal());

            pfInfo0.put("PaymentInForBill", AmountFactory.ZERO.toBigDecimal());
            pfInfo0.put("PaymentInForBillPaySafeCard", BigDecimal.ZERO);
            pfInfo0.put("PaymentInForBillEnergetyczne", BigDecimal.ZERO);
            pfInfo0.put("PaymentInForBillNrb", BigDecimal.ZERO);

            pfInfo0.put("Change", AmountFactory.ZERO.toBigDecimal());

            pfInfo0.put("PaymentOut", AmountFactory.ZERO.toBigDecimal());
            pfInfo0.put("PaymentOutCount", Integer.valueOf(0));
            pfInfo0.put("PaymentOutToBank", AmountFactory.ZERO.toBigDecimal());
            pfInfo0.put("PaymentOutToBankCount", Integer.valueOf(0));
            pfInfo0.put("PaymentOutOnRefund", AmountFactory.ZERO.toBigDecimal());
            pfInfo0.put("PaymentOutOnRefundCount", Integer.valueOf(0));

            pfInfo0.put("PaymentOnShiftClose", AmountFactory.ZERO.toBigDecimal());
            pfInfo0.put("Description", "");
            pfInfo0.put("PaymentFormId", pfid);
            pfInfo0.put("Counter", Integer.valueOf(1));

            pfVector0.add(pfInfo0);

            totalCurrency = totalCurrency.subtract(valuePFP);

            totalPartClearingValue = totalPartClearingValue.add(valuePFP);
          }
          DataMap currencyInfo0 = new DataMap();
          currencyInfo0.put("currencyid", partClearingInfo.getId("CurrencyId"));

          // A rate equal to one marks the default currency.
          if (AmountFactory.of(partClearingInfo.getDecimal("CurrencyRate")).compareTo(AmountFactory.ONE) == 0) {
            currencyInfo0.put("IsDefault", Boolean.valueOf(true));
          } else {
            currencyInfo0.put("IsDefault", Boolean.valueOf(false));
          }
          currencyInfo0.put("Total", totalCurrency.toBigDecimal());
          currencyInfo0.put("CashOnDayOpen", new BigDecimal(0));
          currencyInfo0.put("PaymentForms", pfVector0);
          currencyVector.add(currencyInfo0);
        }
      }
    }
    receipts.close();

    // The ExtType buckets become lists of ExtTypeTotal records; a result key is left out entirely
    // when no row fed its buckets.
    if (!cashInVector.isEmpty()) {
      DataList exTypesSales = new DataList(ValueType.STRUCT);
      for (Integer valExtype : cashInVector.keySet()) {
        exTypesSales.add(cashInVector.get(valExtype).toRecord());
      }
      result.put("CashInByExtType", exTypesSales);
    }

    if (!cashOutVector.isEmpty()) {
      DataList exTypesSales = new DataList(ValueType.STRUCT);
      for (Integer valExtype : cashOutVector.keySet()) {
        exTypesSales.add(cashOutVector.get(valExtype).toRecord());
      }
      result.put("CashOutByExtType", exTypesSales);
    }

    // Sums PaymentTotalInvoiceVat over every payment form of every currency to give
    // TotalInvoiceVat.
    Amount totalVatEwidencja = AmountFactory.ZERO;
    for (int i = 0; i < currencyVector.size(); i++) {
      RecordList pfVector = ((DataRecord) currencyVector.get(i)).getList("PaymentForms");

      for (int p = 0; p < pfVector.size(); p++) {
        DataRecord pfInfo0 = (DataRecord) pfVector.get(p);

        totalVatEwidencja = totalVatEwidencja.add(AmountFactory.of(pfInfo0.getDecimal("PaymentTotalInvoiceVat")));
      }
    }

    Amount totalTmpReceiptBrutto = AmountFactory.ZERO;
    int totalUnfinishedReceipt = 0;
    // Frozen receipt totals are read by operator number; a missing field leaves its value at zero.
    DataRecord tmpReceiptCount = ReceiptDao.readFrozenReceiptsTotals(connection, Integer.valueOf(getIdCodec().getIntValue(operatorId)), null);
    if (tmpReceiptCount.hasField("TotalFrozenReceiptBrutto")) {
      totalTmpReceiptBrutto = AmountFactory.of(tmpReceiptCount.getDecimal("TotalFrozenReceiptBrutto"));
    }
    if (tmpReceiptCount.hasField("TotalFrozenReceiptCount")) {
      totalUnfinishedReceipt = tmpReceiptCount.getInt("TotalFrozenReceiptCount").intValue();
    }

    // The post-increment runs after the value is taken, so the stored count is the number of part
    // clearings read.
    result.put("TotalPartClearingCount", Integer.valueOf(totalPartClearingCount++));
    result.put("TotalPartClearingValue", totalPartClearingValue.toBigDecimal());

    result.put("CurrencyInfo", currencyVector);

    result.put("totalCashOutConnectedWithReturnns", cashBackValue);

    result.put("TotalCashIn", totalIn);
    result.put("TotalCashInOnOpen", totalInOpen);
    result.put("TotalCashOut", totalOut);
    result.put("TotalDiscount", totalDiscounts);
    result.put("TotalDiscountInvoice", totalDiscountsVAT);
    result.put("TotalReceiptCount", Integer.valueOf(totalReceipts));
    result.put("TotalCanceledReceiptCount", Integer.valueOf(totalCanceledReceipts));

    result.put("TotalInvoiceVatCount", Integer.valueOf(invoiceVatCount));
    result.put("InvoiceWithDiscountCount", Integer.valueOf(withDiscountCount));
    result.put("TotalInvoiceToReceiptCount", Integer.valueOf(invoiceToReceiptCount));
    result.put("TotalRefundToReceiptCount", Integer.valueOf(refundToReceiptCount));

    result.put("TotalInvoiceVat", totalVatEwidencja.toBigDecimal());
    result.put("TotalInvoiceToReceipt", totalInvoiceToReceipt);

    result.put("TotalCanceledReceiptValue", totalStorno);
    result.put("TotalDeposit", totalDepositSold);
    result.put("TotalDepositReturned", totalDepositReturned);
    result.put("TotalPrepaid", totalPrepaid);
    result.put("totalBillValue", totalBill);
    result.put("TotalPrepaidValue", totalPrepaid);

    result.put("totalPrepaidCount", Integer.valueOf(prepaidCount));
    result.put("totalBillCount", Integer.valueOf(billCount));

    // Percent discount is the total discount minus the value discounts. Example: 30.00 total and
    // 10.00 value discount give 20.00.
    result.put("totalPercentDiscount", totalDiscounts.add(totalDiscountValue.negate()));
    result.put("totalValueDiscount", totalDiscountValue);
    result.put("ReceiptWithCashCount", Integer.valueOf(totalReceiptsWithCash));
    result.put("ReceiptWithCardCount", Integer.valueOf(totalReceiptsWithCard));
    result.put("ReceiptWithChequeCount", Integer.valueOf(totalReceiptsWithCheque));
    result.put("ReceiptWithCouponCount", Integer.valueOf(totalReceiptsWithCoupon));
    result.put("ReceiptWithTransferCount", Integer.valueOf(totalReceiptsWithTransfer));
    result.put("ReceiptWithOtherPaymentFormCount", Integer.valueOf(totalReceiptsWithOther));
    result.put("ReceiptWithNonDefaultCurrencyCount", Integer.valueOf(totalReceiptsWithNonDefaultCurrency));

    result.put("ReceiptWithDiscountCount", Integer.valueOf(discountCount));
    result.put("TotalReceiptItemsCount", totalReceiptItemsCount);
    // Openings of the drawer are counted through DrawerCommands for the whole shift pair.
    totalDrawerOpen = DrawerCommands.countOperations(connection, ControlledOperation.OpenDrawer, shiftPairId, false);
    result.put("TotalDrawerOpenCount", Integer.valueOf(totalDrawerOpen));

    result.put("notaObciazeniowaCurrencyInfo", currencyVector_nota);
    result.put("totalNotaObciazeniowa", nota);
    result.put("notaobciazeniowaCount", Integer.valueOf(notaCount));
    // Both queries use params, whose optional third entry lines up with updateFilter; the canceled
    // query also leaves out pending receipts.
    DataRecord sumaStornoPoz = DbConnectionFactory.querySingle(connection, stornoItemsSql + updateFilter, params, new StornoItemsMapper(), " Blad przy odczycie stornowanych pozycji", false);

    DataRecord sumaStorno = DbConnectionFactory.querySingle(connection, canceledReceiptsSql + updateFilter + " AND (isPending = 0 OR isPending IS NULL)", params, new CanceledReceiptsMapper(), " Blad przy odczycie anulowanych paragonów ", false);

    result.put("TotalCanceledReceiptCount", sumaStorno.getInt("TotalCanceledCount"));
    result.put("TotalCanceledReceiptValue", sumaStorno.getDecimal("TotalCanceledValue"));

    Date maxCanceledReceiptDate = sumaStorno.getDate("MaxTimeCanceledReceipt");

    // The latest cancelled receipt can also move MaxDocTime later.
    if (maxCanceledReceiptDate != null) {
      DatePeriod maxCanceledReceiptTime = DateUtils.fromDate(maxCanceledReceiptDate);
      if ((maxOperationDate == null) || (
        (maxCanceledReceiptTime.compareTo(maxOperationDate) == 1))) {
        maxOperationDate = maxCanceledReceiptTime;
      }
    }
    result.put("ReceiptItemCount", Integer.valueOf(totalReceipts));
    result.put("ReceiptReturnedPackageItemCount", Integer.valueOf(totalPackageReturnedCount));
    result.put("totalPCLCouponUsed", Integer.valueOf(totalPCLCouponUsed));
    result.put("TotalDefaultCouponUsed", Integer.valueOf(totalDefaultCouponUsed));
    result.put("totalPCLCouponValue", totalPCLCouponValue);
    result.put("TotalDefaultCouponValue", totalDefaultCouponValue);
    result.put("AutoShiftClearingType", Integer.valueOf(autoShiftClearingType));

    // With no documents and no docTime, the current local time is used.
    if (maxOperationDate == null) {
      maxOperationDate = DateUtils.now();
    }

    result.put("MaxDocTime", maxOperationDate.toDate());

    ArrayList<QueryParam2> dateParams = new ArrayList<>();
    dateParams.add(DbConnectionFactory.param(1, getIdCodec().toInt(shiftId)));
    dateParams.add(DbConnectionFactory.param(2, getIdCodec().toInt(operatorId)));

    // When docTime is given, the break query is skipped and BreakInSec stays 0.
    DataRecord breaksRecord = createEmptyBreakInfo();

    if (docTime == null) {
      breaksRecord = DbConnectionFactory.querySingle(connection, shiftBreaksSql, dateParams, new ShiftBreaksMapper(), " Bład przy odczycie czasu przerw w trakcie zmiany ", false);
    }

    result.put("TotalFrozenReceiptCount", Integer.valueOf(totalUnfinishedReceipt));
    result.put("TotalFrozenReceiptBrutto", totalTmpReceiptBrutto.toBigDecimal());

    result.put("WZCount", Integer.valueOf(WZCount));
    result.put("WZPaidCashCount", Integer.valueOf(WZPaidCashCount));
    result.put("WZPaidCardDebitCount", Integer.valueOf(WZPaidCardDebitCount));
    result.put("WZPaidCardCreditCount", Integer.valueOf(WZPaidCardCreditCount));
    result.put("WZTotal", WZTotal);
    result.put("WZPaidCashTotal", WZPaidCashTotal);
    result.put("WZPaidCardDebitTotal", WZPaidCardDebitTotal);
    result.put("WZPaidCardCreditTotal", WZPaidCardCreditTotal);

    result.put("WZParCount", Integer.valueOf(WZParCount));
    result.put("WZParTotal", WZParTotal);

    result.put("RWCount", Integer.valueOf(RWCount));
    result.put("RWTotal", RWTotal);

    // The storno summary and the break data are merged onto the report last.
    DataRecord finalResult = RecordUtils.merge(result, sumaStornoPoz);

    finalResult = RecordUtils.merge(finalResult, breaksRecord);

    return finalResult;
  }

  private static DataMap createEmptyBreakInfo() {
    DataMap breakRecord = new DataMap();
    breakRecord.put("BreakInSec", Integer.valueOf(0));
    return breakRecord;
  }

  /**
   * Returns true when a shift of any operator with a type other than 4 has status OPEN (0) and
   * started within the last 14 days by local time. Example: run on day 20 of a month, a shift
   * started on day 5 is not counted. The loop stops after the first row.
   */
  static boolean isOperatorLoggedIn(DbConnection3 connection, boolean closeAfter)
    throws ProcessException2 {
    try {
      if (false) {
        throw (RecordException) null;
      }
      DatePeriod todayDate = DateUtils.now();
      todayDate.subtractDays(14);

      String query = "SELECT ShiftId FROM OperatorShift "
        + "WHERE ShiftStatus = :status AND Type <> :stype "
        + "AND ShiftStart > :start";

      ArrayList<QueryParam2> params = NamedQueryParams.newParams();
      params.add(NamedQueryParams.param("status", 0));
      params.add(NamedQueryParams.param("stype", 4));
      params.add(NamedQueryParams.param("start", todayDate));

      RecordCursor cursor = NamedQueryParams.query(connection, query, params, NamedQueryParams.idMapper("ShiftId", "ShiftId"), false);

      boolean res = false;

      while ((cursor.next()) && (!res)) {
        res = true;
      }

      cursor.close();

      return res;
    } catch (DbException ex) {
      throw new ProcessException2("Błąd w funkcji isOperatorLoginDataExchange - czy operator zalogowany  "
          + ex.getMessage(), ex);
    } catch (RecordException ex) {
      throw new ProcessException2("Błąd w funkcji isOperatorLoginDataExchange  - czy operator zalogowany "
          + ex.getMessage(), ex);
    } finally {
      if (closeAfter) {
        connection.close();
      }
    }
  }

  static CashierProfile getShiftStatus(DbConnection3 connection, ProductRef2 operatorId, boolean closeAfter) throws DatabaseException {
    ArrayList<QueryParam2> params = new ArrayList<>();

    try {
      if (false) {
        throw (RecordException) null;
      }
      params.add(DbConnectionFactory.param(1, PremiumRegistry.getDialect().toInt(operatorId)));

      // closeAfter is passed straight to querySingle; the returned code is mapped through
      // codeToShiftStatus, so an unknown code gives SHIFT_STATUS_ERROR.
      DataRecord record = DbConnectionFactory.querySingle(connection, lastShiftStatusSql, params, new ShiftStatusMapper(), "", closeAfter);

      return codeToShiftStatus(record.getInt("ShiftStatus").intValue());
    } catch (RecordException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * Status of one shift: the operator number and element 0 of the pair are bound in that order.
   */
  static CashierProfile getShiftStatusForOperator(DbConnection3 connection, ProductRef2 operatorId, ProductRef2 shiftPairId, boolean closeAfter) throws DatabaseException {
    ArrayList<QueryParam2> params = new ArrayList<>();
    try {
      params.add(DbConnectionFactory.param(1, PremiumRegistry.getDialect().toInt(operatorId)));
      params.add(DbConnectionFactory.param(2, PremiumRegistry.getDialect().getIntArrayValue(shiftPairId)[0]));

      DataRecord record = DbConnectionFactory.querySingle(connection, shiftStatusSql, params, new ShiftStatusMapper(), "", closeAfter);

      return codeToShiftStatus(record.getInt("ShiftStatus").intValue());
    } catch (RecordException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * A null or empty shift id makes this call do nothing.
   */
  static void setShiftStatus(DbConnection3 connection, ProductRef2 operatorId, ProductRef2 shiftId, CashierProfile shiftStatus, boolean closeAfter) throws DatabaseException, RecordException {
    if (shiftId != null && !shiftId.isEmpty()) {
      updateShiftStatus(connection, shiftId, shiftStatusToCode(shiftStatus), closeAfter);
    }
  }

  /**
   * Finds the shift of the receipt on connection and copies it in full to target when target has
   * no row for it. It returns a pair of the shift number and the envelope's OperatorId. closeAfter
   * closes both connections.
   */
  static ProductRef2 ensureShiftForReceipt(DbConnection3 connection, DbConnection3 target, DataRecord receiptEnvelope, boolean useCurrent, boolean closeAfter) throws DatabaseException {

    try {
      DataRecord shift = null;
      ArrayList<QueryParam2> params = new ArrayList<>();
      params.add(DbConnectionFactory.param(1, getIdCodec().getIntValue(receiptEnvelope.getRef("OperatorId"))));
      // docId holds two parts: element 0 binds as the receipt's PosId and element 1 as its
      // ReceiptId.
      int[] idDocId = getIdCodec().getIntArrayValue(receiptEnvelope.getRef("docId"));
      params.add(DbConnectionFactory.param(2, idDocId[0]));
      params.add(DbConnectionFactory.param(3, idDocId[1]));

      shift = DbConnectionFactory.querySingle(connection,
          shiftByReceiptSql, params,
          new OperatorShiftMapper(getIdCodec()),
          "Wystąpił błąd podczas pobierania danych o ostatnim paragonie",
          false);

      boolean shiftExists = false;

      try {
        ArrayList<QueryParam2> lookupParams2 = new ArrayList<>();
        lookupParams2.add(DbConnectionFactory.param(1, getIdCodec().getIntValue(shift.getRef("OperatorId"))));
        lookupParams2.add(DbConnectionFactory.param(2, getIdCodec().getIntArrayValue(shift.getRef("ShiftId"))[0]));
        // As in the other copy methods, any DbException from this lookup is read as the shift
        // being absent from target.
        DbConnectionFactory.querySingle(target, buildClearingLookupSql(), lookupParams2, DbConnectionFactory.existsMapper(), "", false);
        shiftExists = true;
      } catch (DbException ex) {
        shiftExists = false;
      }

      if (!shiftExists) {
        ArrayList<QueryParam2> lookupParams = new ArrayList<>();
        lookupParams.add(DbConnectionFactory.param(1, getIdCodec().getIntValue(shift.getRef("OperatorId"))));
        lookupParams.add(DbConnectionFactory.param(2, getIdCodec().getIntArrayValue(shift.getRef("ShiftId"))[0]));
        lookupParams.add(DbConnectionFactory.param(3, shift.getDate("ShiftStart")));
        if (shift.getDate("ShiftStop") != null) {
          lookupParams.add(DbConnectionFactory.param(4, shift.getDate("ShiftStop")));
        } else {
          lookupParams.add(DbConnectionFactory.nullParam(4, SqlType.TIMESTAMP));
        }
        lookupParams.add(DbConnectionFactory.param(5, shift.getInt("ShiftStatus")));
        lookupParams.add(DbConnectionFactory.param(6, shift.getInt("Type")));
        lookupParams.add(DbConnectionFactory.param(7, shift.getDate("LastUpdate")));

        String lookupQuery = "";
        if (target.getDbType() == DbType.MS_SQL_SERVER) {
          lookupQuery = "SET IDENTITY_INSERT OperatorShift ON; ";
        }
        lookupQuery = lookupQuery + insertShiftFullSql();
        DbConnectionFactory.execute(target, lookupQuery, lookupParams, "", false);

        if (target.getDbType() == DbType.POSTGRESQL) {
          resetSequence(target, "OperatorShift", "shiftid", getIdCodec(), false);
        }
      }

      return getIdCodec().createIntArrayIdentifier(getIdCodec().getIntArrayValue(shift.getRef("shiftId"))[0], getIdCodec().getIntValue(receiptEnvelope.getRef("OperatorId")));

    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } finally {
      if (closeAfter) {
        connection.close();
        target.close();
      }
    }
  }

  /**
   * Cursor of all shifts started after since, mapped with OperatorShiftMapper.
   */
  static RecordCursor queryShiftsSince(DbConnection3 connection, Date since, boolean useCurrent) throws DbException {
    return DbConnectionFactory.query(connection, shiftsSinceSql(), DbConnectionFactory.dateParams(DateUtils.fromDate(since)), new OperatorShiftMapper(getIdCodec()), useCurrent);
  }

  /**
   * Cursor of all sessions logged on after since, mapped with OperatorSessionMapper.
   */
  static RecordCursor loadSessionsSince(DbConnection3 connection, Date since, boolean closeConnection) throws DbException {
    return DbConnectionFactory.query(connection, sessionsSinceSql(), DbConnectionFactory.dateParams(DateUtils.fromDate(since)), new OperatorSessionMapper(getIdCodec()), closeConnection);
  }

  /**
   * Returns the column's maximum, or the time from 0 milliseconds when the table is empty or the
   * maximum is NULL, so callers get a date in every case.
   */
  private static Date getMaxTime(DbConnection3 connection, String tableName, String columnName, boolean closeConnection) throws DbException {
    String query = buildMaxTimeSql(tableName, columnName);
    DataRecord record = null;

    record = DbConnectionFactory.querySingle(connection, query, DbConnectionFactory.newParams(), new MaxTimeMapper(), closeConnection);

    if (record != null) {
      if (record.hasField("MaxTime")) {
        if (record.getDate("MaxTime") != null) {
          return record.getDate("MaxTime");
        }
      }
    }

    return DateUtils.fromMillis(0L).toDate();
  }

  static Date getLastShiftStart(DbConnection3 connection, boolean closeConnection) throws DbException {
    return getMaxTime(connection, "OperatorShift", "ShiftStart", closeConnection);
  }

  static Date getLastLogOn(DbConnection3 connection, boolean closeConnection) throws DbException {
    return getMaxTime(connection, "OperatorSession", "LogOn", closeConnection);
  }

  /**
   * Reads Type by shift number alone, without the operator; a RecordException becomes a
   * DbException.
   */
  static int getShiftType(int shiftId, DbConnection3 connection, boolean useCurrent) throws DbException {
    ArrayList<QueryParam2> params = new ArrayList<>();

    try {
      if (false) {
        throw (RecordException) null;
      }
      params.add(DbConnectionFactory.param(1, shiftId));

      DataRecord rec = DbConnectionFactory.querySingle(connection,
          "Select type as shifttype from  operatorshift where shiftid = ? ",
          params,
          (QueryOptions) null,
          "TDbLibOperatorShift.shiftGetTypeInfo", useCurrent);

      return rec.getInt("shifttype").intValue();
    } catch (RecordException ex) {
      throw new DbException(ex.getMessage(), ex);
    }
  }

  /**
   * Bierze zmiany i ich nagłówki
   */
  static RecordCursor queryShifts(DbConnection3 connection, DatePeriod startTime, DatePeriod stopTime, ProductRef2 operatorId, IdentifierFactory codec, boolean useCurrent) throws DbException {
    try {
      ArrayList<QueryParam2> params = new ArrayList<>();

      boolean hasStart = false;
      boolean hasStop = false;
      boolean hasOperator = false;

      // Each non-null bound adds one named parameter and sets its flag, so buildShiftListSql emits
      // only placeholders that have values; an operator id is bound as its int value.
      if (startTime != null) {
        params.add(NamedQueryParams.param("ShiftStart", startTime));
        hasStart = true;
      }

      if (stopTime != null) {
        params.add(NamedQueryParams.param("ShiftStop", stopTime));
        hasStop = true;
      }

      if (operatorId != null) {
        params.add(NamedQueryParams.param("OperatorId", codec.toInt(operatorId)));
        hasOperator = true;
      }

      return NamedQueryParams.query(connection,
          buildShiftListSql(hasStart, hasStop, hasOperator),
          params,
          new ShiftListMapper(codec),
          false);

    } finally {
      if (useCurrent) {
        connection.close();
      }
    }
  }

  // The names PosPremiumController calls these members by.
  static boolean isShiftFlag() {
    return getShiftFlag();
  }

  static boolean isDisabled() {
    return getShiftFlag();
  }

  static RecordCursor listShifts(DbConnection3 connection, DatePeriod startTime, DatePeriod stopTime, ProductRef2 operatorId, IdentifierFactory codec, boolean useCurrent) throws DbException {
    return queryShifts(connection, startTime, stopTime, operatorId, codec, useCurrent);
  }

  /**
   * Returns the stored current shift id; no shift is created.
   */
  static ProductRef2 newShiftId() {
    return getCurrentShiftId();
  }

  /**
   * Delegates to closeShiftStatus, which sets Logoff on one session row.
   */
  static void linkSession(DbConnection3 connection, ProductRef2 operatorId, ProductRef2 sessionId, ProductRef2 shiftId, boolean closeAfter) throws DbException, RecordException {
    closeShiftStatus(connection, operatorId, sessionId, shiftId, closeAfter);
  }

  /**
   * Delegates to markShiftClosed, which takes the shift from currentShiftId.
   */
  static void setShiftStatus(DbConnection3 connection, ProductRef2 operatorId, ProductRef2 sessionId, int status, boolean closeSession, DataRecord receipt, boolean closeAfter) throws DbException, RecordException {
    markShiftClosed(connection, operatorId, sessionId, status, closeSession, receipt, closeAfter);
  }
}
