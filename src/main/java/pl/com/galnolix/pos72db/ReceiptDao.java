/*
 * Reads and writes cash-register receipts and the reports built from them, with every member
 * static. Private pobierzSQL… builders return SQL text, and public methods run it through
 * DbConnectionFactory (positional ? parameters) or NamedQueryParams (:name parameters), mapping
 * rows with mapper objects into DataRecord, RecordList or RecordCursor results. A receipt key is a
 * two-part ProductRef2 that the shared static idConverter splits into [posId, receiptId]; it
 * starts null, so setIdConverter must run before any method that calls getIdConverter() or reads
 * idConverter. Most public methods take a DbConnection3 plus a close flag, and either close the
 * session in finally or hand the flag to the query helper together with the returned cursor.
 * Writes can run in their own transaction through the private begin/commit/rollback helpers, while
 * readReceiptForPrint and readCashSafeSummary combine several of the other reads into one record.
 */
package pl.com.galnolix.pos72db;

import unnamed.ConfigException3;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import unnamed.DbException;
import unnamed.DbType;
import unnamed.DbConnection3;
import unnamed.DbCommitException;
import unnamed.DbTransactionException;
import unnamed.DbConnectionFactory;
import unnamed.NamedQueryParams;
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
import unnamed.QueryOptions;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.RuleBase;
import unnamed.RuleType;
import unnamed.PrintDataMapper;

/**
 * Has no instance state; the only shared state is the idConverter field, which every static method
 * sees and which one setIdConverter call replaces for all later callers.
 */
public class ReceiptDao {
    
    /**
     * Turns ProductRef2 keys into ints or int arrays and joins identifier lists into SQL IN lists.
     * It stays null until setIdConverter is called. loadPaymentFormTotals and
     * readReceiptsByDescriptionAndTotal use a converter passed as an argument instead, and several
     * operator and cancel methods build one with IdentifierFactories.create().
     */
    static IdentifierFactory idConverter = null;
    
    /**
     * Package-level accessor used by the SQL builders and most readers; it returns null if
     * setIdConverter has not been called.
     */
    static IdentifierFactory getIdConverter() {
        return idConverter;
    }
    
    /**
     * Replaces the converter for every later call in the process, including calls already under
     * way that have not yet reached their next getIdConverter().
     */
    public static void setIdConverter(IdentifierFactory idType) {
        idConverter = idType;
    }
    
    
    /**
     * Returns one record per ReceiptPayment row of the receipt, mapped by PaymentFormTotalsMapper.
     * The key is split with the idType argument rather than the shared converter. If that split
     * throws RecordException the error is dropped and the list comes back empty, so callers cannot
     * tell an invalid key from a receipt without payments.
     */
    public static RecordList loadPaymentFormTotals (ProductRef2 dokId, DbConnection3 sesja, IdentifierFactory idType, final boolean closeSession) throws DbException{
        RecordCursor zapytanie = null;
        DataList ewidencja = new DataList (ValueType.STRUCT);
        try {
            List param = new ArrayList();
                // Index 0 of the split key is the pos id and index 1 the receipt id; every method
                // in this class binds them in that order.
                int[] dokIdent = idType.getIntArrayValue (dokId);
                param.add (NamedQueryParams.param ("PosId",dokIdent[0]));
                param.add (NamedQueryParams.param ("ReceiptId",dokIdent[1]));
            // The left joins keep a payment row even when its PaymentForm or Currency row is
            // missing, and then Type, Name or CurrencyName are null. Value here is
            // ValueInCurrency, the amount in the payment's own currency.
            String zapSQL = "select PaymentForm.Type, PaymentForm.Name, Currency.Name as CurrencyName, " +
                            " ReceiptPayment.ValueInCurrency as Value " +
                            "from ReceiptPayment "+
                            "left join PaymentForm on (ReceiptPayment.PaymentFormId = PaymentForm.PaymentFormId) "+
                            "left join Currency on (ReceiptPayment.CurrencyId = Currency.CurrencyId) "+
                            "where ReceiptId=:ReceiptId and posId=:PosId";
            // closeSession goes to the query helper with the cursor; this method closes the cursor
            // itself in finally.
            zapytanie = NamedQueryParams.query(sesja, zapSQL, param, new PaymentFormTotalsMapper(), closeSession);
            // Copies every row into the list before the cursor is closed, so the result stays
            // usable after the cursor and possibly the session are gone.
            while (zapytanie.next())
                ewidencja.add(zapytanie.getRecord ());
            } catch (RecordException ex) {
                // bledny identyfikator - zwracana jest lista bez platnosci
            } finally {
                // The null check covers the case where getIntArrayValue threw before any cursor
                // was created.
                if (zapytanie != null) zapytanie.close ();
            }
            // Empty when the receipt has no payments or its key could not be split.
            return ewidencja;
    }


    /**
     * Builds the detail query used by readPayInOutReceipt, with positional parameter 1 = posId and
     * 2 = receiptId. Left joins fan out into one row per ReceiptCurrency × matching ReceiptPayment
     * × receiptdescription, so a receipt with two currencies and two descriptions can return four
     * or more rows. Payments join on the same CurrencyId as the ReceiptCurrency row, so each
     * payment is paired with its own currency.
     */
    private static String pobierzSQLReceiptRead () {
        String query =  " select receipt.receiptId, receipt.posId, receipt.Creation, DocNr, OperatorId, docCounter ," +
                        "receipt.isActive as ReceiptIsActive, " +
                        " Currency.CurrencyId, Currency.IsActive as CurrencyIsActive, Currency.Name as CurrencyName," +
                        "Currency.Rate as CurrencyRate, " +
                        " Currency.Code as CurrencyCode, Currency.isDefault as CurrencyIsDefault, Currency.IsPayoutAllowed as CurrencyIsPayoutAllowed, " +
                        "  ReceiptCurrency.Total as ReceiptCurrencyTotal, ReceiptCurrency.TotalInCurrency as ReceiptCurrencyTotalInCurrency, " +
                        "  ReceiptPayment.Value as ReceiptPaymentValue,ReceiptPayment.Description as ReceiptPaymentDescription, ReceiptPayment.ValueInCurrency as ReceiptPaymentValueInCurrency, " +
                        "  ReceiptPayment.Change as ReceiptPaymentChange, ReceiptPayment.ChangeInCurrency as ReceiptPaymentChangeInCurrency, " +
                        "  PaymentForm.PaymentFormId, PaymentForm.Name as PaymentFormName, PaymentForm.isActive as PaymentFormIsActive, " +
                        " PaymentForm.Type as PaymentFormType, PaymentForm.IsChangeAllowed as PaymentFormIsChangeAllowed, " +
                        "              receiptdescription.description" +
                        " as  description " +
                        " from receipt left join CustomerCard on " +
                        " receipt.Customerid = customercard.customerid  " +
                        "  left join ReceiptCurrency on (Receipt.ReceiptId=ReceiptCurrency.ReceiptId and receipt.posid = ReceiptCurrency.PosId ) " +
                        "  left join Currency on ReceiptCurrency.CurrencyId = Currency.CurrencyId " +
                        "  left join ReceiptPayment on (receipt.PosId = ReceiptPayment.PosId and receipt.ReceiptId = ReceiptPayment.ReceiptId and " +
                        "  ReceiptCurrency.CurrencyId = ReceiptPayment.CurrencyId) " +
                        "  left join PaymentForm on ReceiptPayment.PaymentFormId = PaymentForm.PaymentFormId " +
                        " left join receiptdescription on (receipt.PosId = receiptdescription.PosId and receipt.ReceiptId = receiptdescription.ReceiptId)"+
                        " WHERE receipt.posId = ? AND receipt.receiptId = ? ";
        return query;
    }
    
    /**
     * Returns only the select list. readReceiptList appends optional extra columns, then
     * pobierzSQLReceiptListFrom, then its conditions, so the order of those appends decides
     * whether the SQL is valid.
     */
    private static String pobierzSQLReceiptList () {
        String query =  "Select receiptId, receipt.posId , receipt.PrinterStatus, receipt.creation,receipt.docNr, Receipt.LastUpdate," +
                " totalToPay, Receipt.TotalNetto, Pos.number, Operator.FamilyName  ";
        return query;
    }
    
    
    /**
     * Ends with "where ", so the caller's first condition must be appended without a leading AND,
     * as readReceiptList does with its Type condition.
     */
    private static String pobierzSQLReceiptListFrom () {
        String query =  "  from Receipt left join pos on receipt.posid = pos.posid " +
                "left join Operator on (Receipt.OperatorId = Operator.OperatorId) " +
                "where ";
        return query;
    }
    
    /**
     * Binds :totalToPay and :Description and keeps only Type 1 receipts. The WHERE tests a
     * ReceiptPayment column, so only receipts with a matching payment row return, and a receipt
     * with two such payments returns twice. The caller appends the ORDER BY.
     */
    private static String pobierzSQLReceipt_ByTotalAndDescription () {
        String query =  "Select receipt.* from Receipt   left join pos on receipt.posid = pos.posid "+
                "left join  ReceiptPayment on (Receipt.ReceiptId=ReceiptPayment.ReceiptId  AND Receipt.posId= ReceiptPayment.PosId) " +
                "where Receipt.TotalToPay = :totalToPay AND ReceiptPayment.Description = :Description AND Receipt.Type = 1 ";
        return query;
    }
    
    /**
     * Needs four positional parameters in the order posId, date, posId, date, because the
     * item-count subquery repeats the outer receipt filter. The two pairs must hold the same
     * values for the item count to match the summed receipts. Creation is compared with a strict
     * >, and only non-storno items are counted.
     */
    private static String pobierzSQLReceiptDailyReport () {
        String query =  "SELECT SUM(receipt.totalbrutto) AS receiptsTotal , COUNT(receipt.receiptid) AS receiptCount ,  MAX(Receipt.Creation) AS maxDocTime, "+
                " (SELECT COUNT(receiptItem.receiptItemid) FROM ReceiptItem WHERE  ReceiptItem.isstorno = 0 AND receiptid IN "+
                " (SELECT receiptid FROM receipt Where Receipt.type = 1 and receipt.posid = ? and receipt.Creation > ?)) AS receiptItemCount "+
                "FROM receipt WHERE Receipt.type = 1 AND receipt.posid = ? AND receipt.Creation > ? ";
        return query;
    }
    
    /**
     * Matches payment forms of type 1 or 2; saveCashTransfer takes the PaymentFormId from the
     * single record it reads with this query.
     */
    private static String pobierzSQLReceiptPaymentFormIdRead () {
        String query =  "Select paymentFormId from paymentform where type = 1 or type = 2";
        return query;
    }
    
    /**
     * Seven placeholders in order: PosId, OperatorId, DocCounter, Creation, DocNr, Type, ShiftId.
     * LastUpdate and OperationDate come from the database clock via getdate(), PrinterStatus is
     * fixed at 1 and IsActive at 0.
     */
    private static String pobierzSQLReceiptWrite () {
        String query =  "INSERT INTO Receipt " +
                "(PosId,OperatorId,DocCounter,Creation,DocNr,LastUpdate,Type,PrinterStatus,IsActive,ShiftId,OperationDate) " +
                "VALUES (?,?,?,?,?,getdate(),?,1,0,?,getdate())";
        return query;
    }
    
    /**
     * Six placeholders matching the column list; ReceiptId must be the number returned by the
     * Receipt insert so the row attaches to the new receipt.
     */
    private static String pobierzSQLReceiptCurrencyWrite () {
        String query =  "INSERT INTO ReceiptCurrency (CurrencyId,PosId,ReceiptId,CurrencyRate,Total,TotalInCurrency)" +
                "VALUES (?,?,?,?,?,?) ";
        return query;
    }
    
    /**
     * Seven placeholders; in saveCashTransfer the description column receives the formatted
     * document number.
     */
    private static String pobierzSQLReceiptPaymentWrite () {
        String query =  "INSERT INTO ReceiptPayment (PaymentFormId,CurrencyId,PosId,ReceiptId,Value,ValueInCurrency,description) " +
                "VALUES (?,?,?,?, ?,?,?) ";
        return query;
    }
    
    /**
     * With byDate the subquery takes posId, Type, ExtType and a strict Creation window, and the
     * outer filter takes posId again, so six positional parameters are needed. Without it only
     * posId twice is needed. Both forms return the row whose receiptId is the highest that
     * matches.
     */
    private static String pobierzSQLReceipt_Last (boolean byDate) {
        if (byDate) {
           String query =  "Select posid,receiptId,operatorid,DocCounter, ShiftId " +
                "FROM receipt " +
                "WHERE receipt.receiptId = " +
                "(select max(receiptId) from receipt where posId = ?  AND Type = ? and ExtType = ? AND Creation > ? AND Creation < ?) and " +
                "receipt.posid = ? ";
            return query;
        } else {
            String query =  "Select posid,receiptId,operatorid,DocCounter, ShiftId " +
                "FROM receipt " +
                "WHERE receipt.receiptId = " +
                "(select max(receiptId) from receipt where posId = ? ) and " +
                "receipt.posid = ? ";
            return query;            
        }
    }
    
    /**
     * The table and column names are placed into the text as given, and both ? are the same posId.
     * Example: ("Receipt", "ReceiptId") gives "Select posid, ReceiptId FROM Receipt WHERE
     * Receipt.ReceiptId = (select max(ReceiptId) from Receipt where posId = ? ) and Receipt.posid
     * = ?".
     */
    private static String pobierzSQLReceipt_LastByColumn (String table, String columnName) {
           String query =  "Select posid, " + columnName + " " +
                "FROM " + table + " " +
                "WHERE " + table + "." + columnName + " = " +
                "(select max(" + columnName + ") from " + table + " where posId = ? ) and " +
                table + ".posid = ? ";
           return query;            
    }
    
    /**
     * Finds links where the given receipt is on the second side (PosId2, ReceiptId2) and returns
     * the first side's ids, number, date and link Type. The Receipt.isActive=1 test sits in WHERE,
     * so links whose first-side receipt row is missing or inactive are dropped even though the
     * join is a left join.
     */
    private static String PobierzSQLConnectectReceiptsRead () {
        String query =  "Select ReceiptToReceipt.ReceiptId,ReceiptToReceipt.PosId, Receipt.DocNr ," +
                "Receipt.Creation, ReceiptToReceipt.Type " +
                "FROM " +
                "ReceiptToReceipt " +
                " LEFT JOIN Receipt " +
                "ON ReceiptToReceipt.ReceiptId=Receipt.ReceiptId AND REceiptToReceipt.PosId=Receipt.posId "+
                "WHERE " +
                " ReceiptToReceipt.PosId2= ? " +
                "AND " +
                "ReceiptToReceipt.ReceiptId2 = ? "+
                "  AND Receipt.isActive=1";
        return query;
    }    
    
    /**
     * Positional parameter 1 is posId and 2 is receiptId; the query returns every
     * AddReceiptOperator column.
     */
    private static String pobierzSQLReceiptAddOperatorReadById () {
        String query =  "SELECT * FROM AddReceiptOperator WHERE PosId= ? AND ReceiptId= ? ";
        return query;
    }

    /**
     * Names accepted for ORDER BY: the output aliases of the sorted-list query first, then their
     * table-qualified columns.
     */
    private static final String[] KOLUMNY_SORTOWANIA = {
        "sysNumber", "posid", "DocNumber", "Type", "TotalValue", "DocTime", "familyName", "firstname",
        "receipt.receiptid", "receipt.posid", "receipt.docnr", "receipt.type", "receipt.totalBrutto",
        "receipt.creation", "operator.familyName", "operator.firstname"
    };

    /**
     * Matches case-insensitively but returns the spelling stored in the array, so the ORDER BY
     * text only ever comes from this list. Example: "doctime" returns "DocTime"; "foo" or null
     * returns "sysNumber", since equalsIgnoreCase(null) is false.
     */
    private static String kolumnaSortowania (String nazwa) {
        for (String kolumna : KOLUMNY_SORTOWANIA) {
            if (kolumna.equalsIgnoreCase(nazwa)) return kolumna;
        }
        return "sysNumber";
    }

    /**
     * Builds the period list for readReceiptListSorted, with placeholders posid, date from, date
     * to, or only the two dates when _useNullCondition is set. Creation bounds are strict, and
     * only active receipts of types 1, 2, 3, 4, 8 and 9 are kept.
     */
    private static String pobierzSQLReceiptList (String _sortIndeks, boolean _desc, boolean _useNullCondition) {
        // Replaces the caller's column name with its whitelisted form before it is placed into the
        // SQL.
        _sortIndeks = kolumnaSortowania(_sortIndeks);
        String imp ="select receipt.receiptid as sysNumber, receipt.posid as posid ,receipt.docnr as DocNumber, " +
                "receipt.type as Type,  receipt.totalBrutto as TotalValue , receipt.creation as DocTime " +
                ", operator.familyName, operator.firstname " +
                " from receipt join operator on (operator.operatorid = receipt.operatorid) " +
                " where receipt.posid = ? and receipt.isActive=1 " +
                "and receipt.creation > ?  and receipt.creation < ?  and (receipt.type =1 OR receipt.type =2 OR receipt.type =3 OR "+
                "receipt.type =4 OR receipt.type =8 OR receipt.type =9) "+
                " order by ";
        // Example: sort "TotalValue" with _desc true gives "... order by TotalValue desc ,
        // sysNumber desc".
        String zapytanie = imp + _sortIndeks;
        if (_desc) zapytanie= zapytanie + " desc";
        // Adds sysNumber descending as a tiebreaker only when another column is the main key; the
        // tiebreaker stays descending whatever _desc says.
        if (!_sortIndeks.equals("sysNumber")) zapytanie= zapytanie + " , sysNumber desc";
        // bez kasy: usuwa warunek na posid
        if (_useNullCondition)
            zapytanie= zapytanie.substring(0,zapytanie.indexOf("receipt.posid = ? and "))+zapytanie.substring(zapytanie.indexOf("receipt.posid = ? and ")+"receipt.posid = ? and ".length());
        // When the posid condition has been cut out, the first ? becomes the start date, which is
        // why readReceiptListSorted binds only two parameters in that case.
        return zapytanie;
    }

    /**
     * Sums Netto, Vat and Brutto per VAT rate for printed (PrinterStatus 1), active, Type 1
     * receipts with OperationDate inside the inclusive :dataOd–:dataDo range. A true
     * inclNotPending adds IsPending = 0; false leaves pending state unfiltered. A null groups list
     * drops the pos-group filter, and otherwise the converter joins the group ids into the IN
     * list.
     */
    private static String pobierzSQLKasaDailySummSummary(boolean inclNotPending, List<ProductRef2> groups) {
        String zap;
        String dInclNotPending = "";
        if (inclNotPending) {
            dInclNotPending=" AND r.IsPending = 0 ";
        }
        zap="SELECT " +
                "rv.VatRate AS VatRate, " +
                "SUM(rv.Netto) AS Netto, " +
                "SUM(rv.Vat) AS Vat, " +
                "SUM(rv.Brutto) AS Brutto " +
                "FROM " +
                "Receipt r " +
                "JOIN ReceiptVat rv ON r.ReceiptId = rv.ReceiptId AND r.PosId = rv.PosId "+
                "JOIN Pos p ON r.PosId = p.PosId "+
                "WHERE r.Type = 1 "+
                dInclNotPending+
                "AND r.IsActive = 1 "+
                "AND r.PrinterStatus = 1 "+
                "AND r.OperationDate >= :dataOd "+
                "AND r.OperationDate <= :dataDo "+
                (( groups == null) ? "" : "AND p.PosGroupId in ("+getIdConverter().joinIdentifiers(groups)+") ")+
                "GROUP BY rv.VatRate";
        return zap;        
    }

    /**
     * One row per VatRate, ProductType and IsReturn combination, summing quantity (alias Ilosc)
     * and gross and net totals of non-storno items on printed, active Type 1 receipts. Rows come
     * sorted by the same three keys. The IsPending and pos-group filters behave as in
     * pobierzSQLKasaDailySummSummary.
     */
    private static String pobierzSQLKasaDailySummItems(boolean inclNotPending, List<ProductRef2> groups) {
        String zap;
        String dInclNotPending = "";
        if (inclNotPending) {
            dInclNotPending=" AND r.IsPending = 0 ";
        }
        zap="SELECT " +
                "ri.VatRate AS VatRate, " +
                "ri.ProductType AS ProductType, " +
                "ri.IsReturn AS IsReturn, " +
                "SUM(ri.Quantity) AS Ilosc, " +
                "SUM(ri.TotalBrutto) AS TotalBrutto, " +
                "SUM(ri.TotalNetto) AS TotalNetto " +
                "FROM " +
                "ReceiptItem ri, " +
                "Receipt r, " +
                "Pos P " +
                "WHERE " +
                "ri.ReceiptId = r.ReceiptId AND " +
                "ri.PosId = r.PosId AND " +
                "r.Type = 1 "+
                dInclNotPending+
                "AND r.IsActive = 1 AND " +
                "r.PrinterStatus = 1 AND " +
                "r.OperationDate >= :dataOd AND " +
                "r.OperationDate <= :dataDo AND " +
                "ri.IsStorno = 0 AND " +
                "r.PosId = p.PosId "+
                (( groups == null) ? "" : "AND p.PosGroupId in ("+getIdConverter().joinIdentifiers(groups)+")")+
                "GROUP BY ri.VatRate, ri.ProductType, ri.IsReturn " +
                "ORDER BY VatRate, ProductType, IsReturn";
        return zap;                
    }

    /**
     * One row per PrinterStatus. TotalBrutto adds deposits sold and subtracts deposits returned
     * for each receipt before summing; example: TotalBrutto 100, DepositSold 5, DepositReturned 2
     * contributes 103. The derived table gives each Type 1 receipt its item count and quantity,
     * and receipts without items drop out when the outer filter matches on ReceiptId. PrePaidCount
     * counts receipts with a non-zero TotalPrePaid, because nullif turns 0 into null and COUNT
     * skips nulls. Readers must use the alias spelled TottalBill.
     */
    private static String pobierzSQLKasaDailySumm(List<ProductRef2> groups) {
        String zap;
        zap ="SELECT Receipt.PrinterStatus as PrinterStatus, " +
                "   SUM(Receipt.TotalBrutto + Receipt.DepositSold - Receipt.DepositReturned) as TotalBrutto, " +
                "   SUM(Receipt.TotalBill) as TottalBill, sum(Receipt.TotalPrePaid) as TotalPrePaid, " +
                "  SUM(Receipt.TotalDiscount) as TotalDiscount, sum(Receipt.DepositSold) as DepositSold, " +
                "   SUM(Receipt.DepositReturned) as DepositReturned, count(*) as ReceiptCount, " +
                "   SUM(Receipt.ValueDiscount) as ValueDiscount, " +
                "  SUM(GroupedReceiptItems.ReceiptItemCount) as ReceiptItemsCount, " +
                "   SUM(GroupedReceiptItems.ReceiptItemQuantity) as ReceiptItemsQuantity, " +
                "   SUM(Receipt.TotalPrePaid) as TotalPrePaid, " +
                "   COUNT(nullif(Receipt.TotalPrePaid,0)) as PrePaidCount " +
                "FROM Receipt " +
                " JOIN Pos ON Receipt.PosId = Pos.PosId , " +
                "   (select Receipt.ReceiptId as ReceiptId, sum(ReceiptItem.Quantity) as ReceiptItemQuantity, " +
                "   count(*) as ReceiptItemCount " +
                "   FROM Receipt " +
                " JOIN ReceiptItem ON (Receipt.ReceiptId = ReceiptItem.ReceiptId) " +
                "   WHERE Receipt.Type = 1 group by Receipt.ReceiptId) AS GroupedReceiptItems " +
                " WHERE Receipt.IsActive = 1 " +
                " AND Receipt.IsPending = 0 " ;
        // This builder filters IsPending = 0 unconditionally, unlike the builders that take a
        // flag; a null groups list again means all pos groups.
        zap  += " AND Receipt.Type = 1 and Receipt.OperationDate >= :dataOd and Receipt.OperationDate <= :dataDo " +
                " AND Receipt.ReceiptId = GroupedReceiptItems.ReceiptId "+
                ((groups == null) ? "" :
                    " and Pos.posGroupId in (" + getIdConverter().joinIdentifiers(groups)+")") +
                " GROUP by Receipt.PrinterStatus  ORDER by Receipt.PrinterStatus ";
        return zap;        
    }    
    
    /**
     * Counts bills and sums their values for active, non-pending receipts of type 1 or 7 in the
     * inclusive date range. A null ident means all operators; otherwise the operator id is placed
     * in the text as an int.
     */
    private static String pobierzSQLKasaDailySumm_Bills (ProductRef2 ident) {
        String zap =" select " +
                " count(*) as BillsQuantity, sum(ReceiptBill.Value) as TotalBillValue" +
                "   from ReceiptBill join receipt on (ReceiptBill.ReceiptId=Receipt.ReceiptId AND " +
                " ReceiptBill.PosId=Receipt.PosId) "+
                " WHERE (Receipt.Type = 1 or Receipt.Type=7) AND receipt.IsActive=1 "+
                "  AND Receipt.IsPending = 0 "+
                " AND Receipt.OperationDate >= :dataOd AND Receipt.OperationDate <= :dataDo "+
                ((ident == null) ? "" : " AND Receipt.OperatorId=" + getIdConverter().toInt(ident)) ;
        return zap;
    }
    
    /**
     * Needs a non-null ident, because the operator id is converted and placed in the text twice:
     * once inside the derived table and once in the outer filter. The derived table keeps only
     * non-storno items with ProductType 3. PrePaidCount sums those item quantities per receipt,
     * with nullif turning zero sums into nulls before the outer SUM.
     */
    private static String pobierzSQLKasaDailySumm_PrePaid(ProductRef2 ident) {
        String zap = "  select " +
                "  sum(Receipt.TotalPrePaid) as TotalPrePaid, " +
                "    sum(nullif(GroupedReceiptItems.ReceiptItemQuantity,0)) as PrePaidCount " +
                "  from Receipt " +
                " join Pos on Receipt.PosId = Pos.PosId , " +
                "  (select " +
                "  Receipt.ReceiptId as ReceiptId, "+
                "  Receipt.PosId as PosId, "+
                "  sum(ReceiptItem.Quantity) as ReceiptItemQuantity, "+
                "     count(*) as ReceiptItemCount "+
                "  from Receipt "+
                " join ReceiptItem on (Receipt.ReceiptId = ReceiptItem.ReceiptId AND Receipt.PosId=ReceiptItem.PosId) "+
                "    where Receipt.Type = 1 AND  Receipt.IsActive = 1 AND Receipt.OperatorId="+
                getIdConverter().toInt(ident) +
                " AND ReceiptItem.ProductType=3 AND ReceiptItem.IsStorno=0 "+
                "    group by Receipt.ReceiptId,Receipt.PosId)   " +
                " as GroupedReceiptItems " +
                "    WHERE " +
                "   Receipt.PrinterStatus=1 AND " +
                "  Receipt.ReceiptId = GroupedReceiptItems.ReceiptId AND " +
                "  Receipt.PosId=GroupedReceiptItems.PosId AND " +
                "  Receipt.IsPending = 0 AND " +
                " Receipt.Type = 1 "+
                " AND  Receipt.IsActive = 1 "+
                " AND    Receipt.OperationDate >= :dataOd "+
                "AND Receipt.OperationDate <= :dataDo " +
                "AND Receipt.OperatorId="+getIdConverter().toInt(ident);
        return zap;
    }    
    
    /**
     * Takes no parameters. The inner join means operators without a matching OperatorProfile row
     * are left out, and rows are ordered by family name.
     */
    private static String pobierzSQLKasaOperators () {
        String zap = "select Operator.OperatorId as OperatorId, Operator.LoginName as Name, "+
                " Operator.FamilyName, Operator.FirstName, "+
                "   Operator.IsActive as IsActive, OperatorProfile.Type as Type "+
                " from Operator join OperatorProfile "+
                " on (Operator.ProfileId = OperatorProfile.ProfileId) "+
                " order by FamilyName ";
        return zap;
    }

    /**
     * One row per operator session inside a shift of Type 0 or 2, for one :operatorId, with
     * ShiftStart inside the inclusive range. The ordering by OperatorId, ShiftStart, Logon places
     * all sessions of one shift next to each other.
     */
    private static String pobierzSQLKasaOperatorShifts() {
        String zap = "SELECT "+
                " OperatorShift.OperatorId AS OperatorId,"+
                " OperatorShift.ShiftStart AS ShiftStart,"+
                " OperatorShift.ShiftStop AS ShiftStop,"+
                " OperatorShift.ShiftStatus AS ShiftStatus, "+
                " OperatorSession.Logon AS Logon,"+
                " OperatorSession.Logoff AS Logoff, "+
                " Operator.FamilyName,"+
                " Operator.FirstName,"+
                " Pos.PosGroupId as PosGroupId "+
                "FROM OperatorShift "+
                " JOIN OperatorSession ON "+
                "     OperatorShift.OperatorId = OperatorSession.OperatorId "+
                "     AND OperatorShift.ShiftId = OperatorSession.ShiftId "+
                " JOIN Pos ON OperatorSession.PosId = Pos.PosId "+
                "JOIN Operator ON OperatorShift.OperatorId = Operator.OperatorId "+
                "    WHERE (OperatorShift.Type = 0 OR OperatorShift.Type = 2) "+
                "         AND OperatorShift.OperatorId = :operatorId "+
                "         AND OperatorShift.ShiftStart >= :dataOd "+
                "         AND OperatorShift.ShiftStart <= :dataDo "+
                " ORDER BY OperatorId, ShiftStart, Logon";
        return zap;
    }    
    
    /**
     * Same columns, filters and ordering as the single-operator form, except that the operator
     * filter becomes an IN list the converter builds from the given identifiers.
     */
    private static String pobierzSQLKasaOperatorShifts(final List<ProductRef2> operators) {
        String zap = "SELECT "+
                " OperatorShift.OperatorId AS OperatorId,"+
                " OperatorShift.ShiftStart AS ShiftStart,"+
                " OperatorShift.ShiftStop AS ShiftStop,"+
                " OperatorShift.ShiftStatus AS ShiftStatus, "+
                " OperatorSession.Logon AS Logon,"+
                " OperatorSession.Logoff AS Logoff, "+
                " Operator.FamilyName,"+
                " Operator.FirstName,"+
                " Pos.PosGroupId as PosGroupId "+
                "FROM OperatorShift "+
                " JOIN OperatorSession ON "+
                "     OperatorShift.OperatorId = OperatorSession.OperatorId "+
                "     AND OperatorShift.ShiftId = OperatorSession.ShiftId "+
                " JOIN Pos ON OperatorSession.PosId = Pos.PosId "+
                "JOIN Operator ON OperatorShift.OperatorId = Operator.OperatorId "+
                "    WHERE (OperatorShift.Type = 0 OR OperatorShift.Type = 2) "+
                " AND OperatorShift.OperatorId in ("+getIdConverter().joinIdentifiers (operators)+") "+
                "         AND OperatorShift.ShiftStart >= :dataOd "+
                "         AND OperatorShift.ShiftStart <= :dataDo "+
                " ORDER BY OperatorId, ShiftStart, Logon";
        return zap;
    }        
    
    /**
     * Filters on the pos group of the pos each session ran on, so a shift with sessions on pos
     * units in different groups keeps only the sessions of the listed groups.
     */
    private static String pobierzSQLKasaOperatorShiftsByPosGroup(final List<ProductRef2> posGroups) {
        String zap = "SELECT "+
                " OperatorShift.OperatorId AS OperatorId,"+
                " OperatorShift.ShiftStart AS ShiftStart,"+
                " OperatorShift.ShiftStop AS ShiftStop,"+
                " OperatorShift.ShiftStatus AS ShiftStatus, "+
                " OperatorSession.Logon AS Logon,"+
                " OperatorSession.Logoff AS Logoff, "+
                " Operator.FamilyName,"+
                " Operator.FirstName,"+
                " Pos.PosGroupId as PosGroupId "+
                "FROM OperatorShift "+
                " JOIN OperatorSession ON "+
                "     OperatorShift.OperatorId = OperatorSession.OperatorId "+
                "     AND OperatorShift.ShiftId = OperatorSession.ShiftId "+
                " JOIN Pos ON OperatorSession.PosId = Pos.PosId "+
                "JOIN Operator ON OperatorShift.OperatorId = Operator.OperatorId "+
                "    WHERE (OperatorShift.Type = 0 OR OperatorShift.Type = 2) "+
                " AND Pos.PosGroupId in ("+getIdConverter().joinIdentifiers (posGroups)+") "+
                "         AND OperatorShift.ShiftStart >= :dataOd "+
                "         AND OperatorShift.ShiftStart <= :dataDo "+
                " ORDER BY OperatorId, ShiftStart, Logon";
        return zap;
    }            
    
    /**
     * Receipts of type 1, 2 or 7 issued by :operatorId within the inclusive OperationDate range; a
     * true inclNotPending restricts them to IsPending = 0.
     */
    private static String pobierzSQLKasaOperatorReceipts(boolean inclNotPending) {
        String zap;
        String dInclNotPending = "";
        if (inclNotPending) dInclNotPending = " AND Receipt.IsPending = 0 ";
        zap ="SELECT Receipt.Type AS Type, Receipt.TotalBill AS TotalBill, "+
                "Receipt.TotalBrutto AS TotalBrutto, Receipt.ValueDiscount AS ValueDiscount, "+
                "Receipt.TotalDiscount AS TotalDiscount,  Receipt.OperationDate AS Date, "+
                "Receipt.CustomerCard AS Card, Receipt.PrinterStatus AS PrinterStatus, "+
                " Operator.FamilyName, Operator.FirstName "+
                " FROM Receipt JOIN Operator ON (Receipt.OperatorId = Operator.OperatorId) "+
                " WHERE Receipt.OperatorId = :operatorId "+
                dInclNotPending+
                " AND Receipt.OperationDate >= :dataOd " +
                "AND Receipt.OperationDate <= :dataDo "+
                "     AND (Receipt.Type = 1 OR Receipt.Type = 2 OR Receipt.Type = 7) ";
        return zap;        
    }

    /**
     * Same as the single-operator builder, but the operator condition is an IN list built from the
     * identifiers by the converter.
     */
    private static String pobierzSQLKasaReceiptsByOperators(final List<ProductRef2> operators, boolean inclNotPending) {
        String zap;
        String dInclNotPending = "";
        if (inclNotPending) dInclNotPending = " AND Receipt.IsPending = 0 ";
        zap ="SELECT Receipt.Type AS Type, Receipt.TotalBill AS TotalBill, "+
                "Receipt.TotalBrutto AS TotalBrutto, Receipt.ValueDiscount AS ValueDiscount, "+
                "Receipt.TotalDiscount AS TotalDiscount,  Receipt.OperationDate AS Date, "+
                "Receipt.CustomerCard AS Card, Receipt.PrinterStatus AS PrinterStatus, "+
                " Operator.FamilyName, Operator.FirstName"+
                " FROM Receipt JOIN Operator ON (Receipt.OperatorId = Operator.OperatorId) "+
                " WHERE Receipt.OperatorId in ("+getIdConverter().joinIdentifiers(operators)+") "+
                dInclNotPending+
                " AND Receipt.OperationDate >= :dataOd " +
                "AND Receipt.OperationDate <= :dataDo "+
                "     AND (Receipt.Type = 1 OR Receipt.Type = 2 OR Receipt.Type = 7) ";
        return zap;
    }    
    
    /**
     * Same columns and filters as the operator variants, but selects by the pos group of the
     * receipt's pos through an added Pos join.
     */
    private static String pobierzSQLKasaReceiptsByPosGroup(final List<ProductRef2> posGroups, boolean inclNotPending) {
        String zap;
        String dInclNotPending = "";
        if (inclNotPending) dInclNotPending = " AND Receipt.IsPending = 0 ";
        zap ="SELECT Receipt.Type AS Type, Receipt.TotalBill as TotalBill, "+
                "Receipt.TotalBrutto AS TotalBrutto, Receipt.ValueDiscount AS ValueDiscount, "+
                "Receipt.TotalDiscount AS TotalDiscount,  Receipt.OperationDate AS Date, "+
                "Receipt.CustomerCard AS Card, Receipt.PrinterStatus AS PrinterStatus, "+
                " Operator.FamilyName, Operator.FirstName"+
                " FROM Receipt JOIN Operator ON (Receipt.OperatorId = Operator.OperatorId) "+
                " JOIN Pos ON (Receipt.PosId = Pos.PosId) "+
                " WHERE Pos.PosGroupId in ("+getIdConverter().joinIdentifiers(posGroups)+") "+
                dInclNotPending+
                " AND Receipt.OperationDate >= :dataOd " +
                "AND Receipt.OperationDate <= :dataDo "+
                "     AND (Receipt.Type = 1 OR Receipt.Type = 2 OR Receipt.Type = 7) ";
        return zap;
    }        
    
    /**
     * Type 1 receipts on which :operatorId appears as an additional operator in
     * AddReceiptOperator, with each row giving the receipt's date and gross total and that
     * operator's name.
     */
    private static String pobierzSQLKasaAddOperatorReceipts(boolean inclNotPending) {
        String zap;
        String dInclNotPending = "";
        if (inclNotPending) dInclNotPending = " AND Receipt.IsPending = 0 ";
        zap = "select Receipt.OperationDate as OperationDate, Receipt.TotalBrutto as TotalBrutto, " +
                " Operator.OperatorId as OperatorId, Operator.FamilyName, Operator.FirstName " +
                "     from Receipt " +
                " join AddReceiptOperator on (Receipt.ReceiptId = AddReceiptOperator.ReceiptId) " +
                " join Operator on (AddReceiptOperator.OperatorId = Operator.OperatorId) " +
                " where Receipt.type = 1 " +
                dInclNotPending+
                " and AddReceiptOperator.OperatorId = :operatorId " +
                " and Receipt.OperationDate >= :dataOd and Receipt.OperationDate <= :dataDo ";
        return zap;
    }    
    
    /**
     * A null or empty posGroups list selects additional-operator rows from all pos units, without
     * the Pos join; otherwise the Pos join and an IN filter on posGroupId are added. Both forms
     * are ordered by the additional operator's id.
     */
    private static String pobierzSQLKasaAddOperatorReceiptsByPosGroup (boolean inclNotPending, final List<ProductRef2> posGroups) {
        String zap;
        String dInclNotPending = "";
        if (inclNotPending) dInclNotPending = " AND Receipt.IsPending = 0 ";
        if (posGroups == null || posGroups.size() == 0) {
            zap = "select Receipt.OperationDate as OperationDate, Receipt.TotalBrutto as TotalBrutto, " +
                    "Operator.OperatorId as OperatorId, Operator.FamilyName, Operator.FirstName " +
                    "from Receipt " +
                    "join AddReceiptOperator on (Receipt.ReceiptId = AddReceiptOperator.ReceiptId) " +
                    "join Operator on (AddReceiptOperator.OperatorId = Operator.OperatorId) " +
                    "where Receipt.type = 1 " +
                    dInclNotPending+
                    "and Receipt.OperationDate >= :dataOd and Receipt.OperationDate <= :dataDo " +
                    "order by Operator.OperatorId";
        } else {
            zap = "select Receipt.OperationDate as OperationDate, Receipt.TotalBrutto as TotalBrutto, " +
                    "Operator.OperatorId as OperatorId, Operator.FamilyName, Operator.FirstName " +
                    "from Receipt " +
                    "join AddReceiptOperator on (Receipt.ReceiptId = AddReceiptOperator.ReceiptId) " +
                    "join Operator on (AddReceiptOperator.OperatorId = Operator.OperatorId) " +
                    " join Pos on Receipt.PosId = Pos.PosId  "+
                    "where Receipt.type = 1 " +
                    dInclNotPending+
                    "and Receipt.OperationDate >= :dataOd and Receipt.OperationDate <= :dataDo "+
                    "and Pos.posGroupId in ("+getIdConverter().joinIdentifiers(posGroups)+") "+
                    "order by Operator.OperatorId";
        }
        return zap;
    }

    /**
     * Joins Operator twice: operatorMain is the receipt's own operator through an inner join, and
     * Operator is the additional operator through left joins. Receipts without additional
     * operators therefore still appear, with null OperatorId, FamilyName and FirstName. A null or
     * empty operators list keeps all main operators; otherwise operatorMain is filtered by the IN
     * list.
     */
    private static String pobierzSQLKasaMainOperatorReceipts (boolean inclNotPending, final List<ProductRef2> operators) {
        String zap;
        String dInclNotPending = "";
        if (inclNotPending) dInclNotPending = " AND Receipt.IsPending = 0 ";
        if (operators == null || operators.size() == 0) {
            zap = "select Receipt.OperationDate as OperationDate, Receipt.TotalBrutto as TotalBrutto, " +
                    "Operator.OperatorId as OperatorId, Operator.FamilyName, Operator.FirstName, " +
                    "Receipt.OperatorId as ReceiptOperatorId, operatorMain.FamilyName as OperatorMainFamilyName, " +
                    "operatorMain.FirstName as OperatorMainFirstName " +
                    "from Receipt " +
                    " join Operator operatorMain on (Receipt.OperatorId = operatorMain.OperatorId) " +
                    " left join AddReceiptOperator on (Receipt.ReceiptId = AddReceiptOperator.ReceiptId) " +
                    " left join Operator on (AddReceiptOperator.OperatorId = Operator.OperatorId) " +
                    "where Receipt.type = 1 " +
                    dInclNotPending+
                    "and Receipt.OperationDate >= :dataOd and Receipt.OperationDate <= :dataDo ";
        } else {
            zap = "select Receipt.OperationDate as OperationDate, Receipt.TotalBrutto as TotalBrutto, " +
                    "Operator.OperatorId as OperatorId, Operator.FamilyName, Operator.FirstName, " +
                    "Receipt.OperatorId as ReceiptOperatorId, operatorMain.FamilyName as OperatorMainFamilyName, "+
                    "operatorMain.FirstName as OperatorMainFirstName " +
                    "from Receipt " +
                    " join Operator operatorMain on (Receipt.OperatorId = operatorMain.OperatorId) "+
                    " left join AddReceiptOperator on (Receipt.ReceiptId = AddReceiptOperator.ReceiptId) " +
                    " left join Operator on (AddReceiptOperator.OperatorId = Operator.OperatorId) " +
                    "where Receipt.type = 1 " +
                    dInclNotPending+
                    "and Receipt.OperationDate >= :dataOd and Receipt.OperationDate <= :dataDo "+
                    "and operatorMain.OperatorId in ("+getIdConverter().joinIdentifiers(operators)+") "+
                    " ";
        }
        return zap;
    }
    
    /**
     * One row per receipt of the :shiftId and ProductType/IsReturn combination, counting
     * non-storno items. Ordering by ReceiptId keeps the rows of one receipt together, so readers
     * can fold them receipt by receipt.
     */
    private static String pobierzSQLKasaShiftReceipts(boolean inclNotPending) {
        String zap;
        String dInclNotPending = "";
        if (inclNotPending) dInclNotPending = " AND Receipt.IsPending = 0 ";
        zap =" SELECT Receipt.ReceiptId AS ReceiptId, " +
                "        Receipt.CustomerCard AS CustomerCard, " +
                "        Receipt.TotalDiscount AS TotalDiscount, " +
                "        COUNT(*) AS ReceiptItemsCount, " +
                "        ReceiptItem.ProductType AS ProductType, " +
                "        ReceiptItem.IsReturn AS IsReturn " +
                " FROM Receipt JOIN ReceiptItem ON (Receipt.ReceiptId = ReceiptItem.ReceiptId) "+
                " WHERE Receipt.Type = 1 "+
                dInclNotPending+
                "   AND ReceiptItem.IsStorno = 0 "+
                "   AND Receipt.ShiftId = :shiftId "+
                " GROUP BY Receipt.ReceiptId, Receipt.CustomerCard, Receipt.TotalDiscount, ReceiptItem.ProductType, ReceiptItem.IsReturn " +
                " ORDER BY ReceiptId";
        return zap;        
    }    
    
    /**
     * Counts ReceiptPayment rows of the shift's Type 1 receipts per currency and payment form;
     * Counter counts payment rows, so a receipt paid twice in one form counts twice.
     */
    private static String pobierzSQLKasaShiftPayments(boolean inclNotPending) {
        String zap;
        String dInclNotPending = "";
        if (inclNotPending) dInclNotPending = " AND Receipt.IsPending = 0 ";
        zap =" SELECT ReceiptPayment.CurrencyId AS CurrencyId, "+
                " Currency.Code AS CurrencyCode, "+
                " Currency.IsDefault AS CurrencyDefault, "+
                " ReceiptPayment.PaymentFormId AS PaymentFormId, "+
                " PaymentForm.Name AS PaymentFormName, " +
                " COUNT(*) AS Counter "+
                " FROM Receipt " +
                "JOIN ReceiptPayment ON (Receipt.ReceiptId = ReceiptPayment.ReceiptId) "+
                " JOIN PaymentForm on (PaymentForm.PaymentFormId = ReceiptPayment.PaymentFormId) "+
                " JOIN Currency on (Currency.CurrencyId = ReceiptPayment.CurrencyId) "+
                " WHERE Receipt.ShiftId = :shiftId "+
                "     AND Receipt.Type = 1 "+
                dInclNotPending+
                " GROUP BY ReceiptPayment.CurrencyId, Currency.Code, Currency.IsDefault, " +
                "ReceiptPayment.PaymentFormId, PaymentForm.Name ";
        return zap;
    }    
    
    /**
     * Pobiera parametry dokumentu sprzedaży.
     * @param dokumentIdent  typ Ident dokument.
     * @return DataRecord parametry dokumentu sprzedaży wraz z komentarzem oraz dokumentami powiązanymi
     *
     */
    public static DataRecord readReceiptDocument(ProductRef2 dokumentIdent,
                                       DbConnection3 sesja,
                                       boolean closeSession) throws DbException{
        // Reads the receipt row, then its descriptions and both kinds of linked documents, and
        // returns them as one map. RecordException and DbException are printed and rethrown as a
        // new DbException with the same message, and the session is closed in finally whenever
        // closeSession is set, even on failure.
        try {
            int[] dokIdent = getIdConverter().getIntArrayValue (dokumentIdent);
            List param = new ArrayList();
            param.add (NamedQueryParams.param ("dPosId",dokIdent[0]));
            param.add (NamedQueryParams.param ("dReceiptId",dokIdent[1]));
            // RecordUtils.toMap gives a DataMap so that the comment and link tables can be added
            // with put.
            DataMap doc = RecordUtils.toMap (NamedQueryParams.querySingle(sesja,
                                    "select * from Receipt where PosId=:dPosId and ReceiptId=:dReceiptId",
                                    param,
                                    new ReceiptByIdMapper (sesja),
                                    "Błąd w funkcji TDbLibReceipt.readFormulaById",
                                    false));
            // Only descriptions of Type 0 are used, stored as MMFormulaComment; with several such
            // rows the last one read wins.
            RecordList ewidencja = DbLibDocument.readReceiptDescriptions(sesja, dokumentIdent, idConverter, false);
            for (int i = 0; i < ewidencja.size (); ++i) {
                DataRecord ew = (DataRecord) ewidencja.get(i);
                switch (ew.getInteger ("Type")) {
                    case 0:
                        doc.put("MMFormulaComment", ew.getString("Description"));
                        break;
                }
            }
            // Reads the links twice, with the boolean argument false and then true, storing the
            // results under ConnectedDocumentTable and DocumentTable respectively; neither read
            // closes the session.
            RecordList doZaczepionych = DbLibDocument.readReceiptLinks(dokumentIdent, sesja, idConverter, -1, false, false);
            RecordList doWdrukowanych = DbLibDocument.readReceiptLinks(dokumentIdent, sesja, idConverter, -1, true, false);
            doc.put ("ConnectedDocumentTable", doZaczepionych);
            doc.put ("DocumentTable", doWdrukowanych);
            return doc;
            } catch (RecordException ex) {
                ex.printStackTrace ();
                throw new DbException (ex.getMessage (),ex);
            } catch (DbException ex) {
                ex.printStackTrace ();
                throw new DbException (ex.getMessage (),ex);
            } finally {
                if (closeSession) sesja.close ();
            }
    }

    /**
     * Pobiera dane dokumentu sprzedaży do druku wraz z dodatkowymi polami.
     * @param closeSession czy zamknac sesje po odczycie
     * @return DataRecord z parametrami dokumentu sprzedaży
     * zawieraja atrybuty opracowane do druku
     */
    public static DataRecord readReceiptForPrint (ProductRef2 dokumentIdent, boolean czyUlgi,
                                       DbConnection3 sesja,
                                       boolean closeSession) throws Exception{
        // Builds the print record in stages: the receipt row; refund bookkeeping from connected
        // receipts; the items annotated with already refunded quantities; merges of the additional
        // operator and kitchen order number; descriptions turned into print fields; loyalty gift
        // data; and optionally the customer accounts used. drukowaneDane gathers the print-only
        // keys and is merged in at the end. Only RecordException and DbException are printed and
        // rewrapped; anything else, such as NumberFormatException, passes out unchanged.
        try {
            int[] dokIdent = getIdConverter().getIntArrayValue (dokumentIdent);
            List param = new ArrayList();
            param.add (NamedQueryParams.param ("dPosId",dokIdent[0]));
            param.add (NamedQueryParams.param ("dReceiptId",dokIdent[1]));
            // Raw receipt record with its DocItems list, mapped by ReceiptByIdMapper; it is copied
            // through toMap further down before its items are changed.
            DataRecord data = NamedQueryParams.querySingle(sesja,
                                    "select * from Receipt where PosId=:dPosId and ReceiptId=:dReceiptId",
                                    param,
                                    new ReceiptByIdMapper (sesja),
                                    "Błąd w funkcji TDbLibReceipt.receiptReadById",
                                    false);
            DataMap drukowaneDane = new DataMap ();
            // The pos number from the Pos table; description type 115, if present, later replaces
            // this value.
            drukowaneDane.put ("PosNumber",PosDao.readPos(sesja, dokIdent[0], false).getNumber ());
            DataList wykryteZwroty = new DataList(ValueType.STRUCT);
            // Maps product id to the quantity already returned, summed over the receipts reached
            // through type-2 links; the item loop below uses it up.
            Map<Integer,Amount> zwroconeSztuki=new HashMap<Integer, Amount> ();
            // Link type 1 gives InvoiceInfo and type 6 ReclamationInfo, and with several links of
            // one type the last one read wins. Type 2 links go into RefundInfo and feed the
            // returned-quantity map.
            RecordCursor cur=readConnectedReceipts(dokumentIdent,sesja, false);
            while (cur.next()){
                DataRecord currentRecord=cur.getRecord();
                int typeOfReceipt=currentRecord.getInt("Type");
                if(typeOfReceipt==1)
                    drukowaneDane.put("InvoiceInfo",currentRecord);
                if(typeOfReceipt==6)
                    drukowaneDane.put("ReclamationInfo",currentRecord);
                if(typeOfReceipt==2){
                    wykryteZwroty.add(currentRecord);

                    // The link's DocId is split into the linked receipt's pos id and receipt id.
                    ProductRef2 refundReceiptContractor=(ProductRef2)(currentRecord.getRef("DocId"));
                    int refundReceiptPosId=getIdConverter().getIntArrayValue(refundReceiptContractor)[0];
                    int refundReceiptReceiptId=getIdConverter().getIntArrayValue(refundReceiptContractor)[1];

                    Pos72Receipt zwrotowaksowanyRachunek=Pos72Receipt.load(sesja,refundReceiptPosId,refundReceiptReceiptId, false );

                    // Only a linked receipt with doc type 8 and state 1 adds its item quantities;
                    // other linked receipts only appear in RefundInfo.
                    if(zwrotowaksowanyRachunek.getDocType()==8 && zwrotowaksowanyRachunek.getState()==1){
                        List<ReceiptItem> rozchodowaneOperacje= ReceiptItem.readItems(sesja,refundReceiptPosId,refundReceiptReceiptId, true, false);
                        for(int j=0;j<rozchodowaneOperacje.size();j++){
                            if (rozchodowaneOperacje.get(j).getStorno()==0){
                                // Adds up per product; example: two non-storno items of product 7
                                // with quantities 1 and 2 leave 3 under key 7.
                                Amount currentQuantity = zwroconeSztuki.get(rozchodowaneOperacje.get(j).getProductId());
                                if (currentQuantity==null){
                                    currentQuantity = rozchodowaneOperacje.get(j).getQuantity();
                                }
                                else{
                                    currentQuantity=currentQuantity.add(rozchodowaneOperacje.get(j).getQuantity());
                                }

                                zwroconeSztuki.put(rozchodowaneOperacje.get(j).getProductId(),currentQuantity);
                            }
                        }
                        // Follows a type-25 link from that receipt. If it points at positive ids,
                        // the linked receipt's non-storno quantities are added to the same
                        // per-product totals. Any exception here is dropped, so printing goes on
                        // with the totals gathered so far.
                        try {
                            DocumentLink dokLink=new DocumentLink();
                            dokLink.setPosId(Integer.valueOf(refundReceiptPosId));
                            dokLink.setReceiptId(Integer.valueOf(refundReceiptReceiptId));
                            dokLink.setType (25);
                            if(dokLink.load(sesja,false)){
                                if (dokLink.getLinkedPosId()>0 && dokLink.getLinkedReceiptId()>0){
                                    rozchodowaneOperacje= ReceiptItem.readItems(sesja,dokLink.getLinkedPosId(),dokLink.getLinkedReceiptId(), true, false);
                                    for(int j=0;j<rozchodowaneOperacje.size();j++){
                                        if (rozchodowaneOperacje.get(j).getStorno()==0){
                                            // The linked item's quantity is added to the product's
                                            // existing total, or stored alone when the product has
                                            // no entry yet.
                                            Amount currentQuantity = rozchodowaneOperacje.get(j).getQuantity();
                                            Amount quantityToRemove=zwroconeSztuki.get(rozchodowaneOperacje.get(j).getProductId());
                                            if(quantityToRemove!=null)
                                                currentQuantity = quantityToRemove.add(currentQuantity);
                                            zwroconeSztuki.put(rozchodowaneOperacje.get(j).getProductId(),currentQuantity);
                                        }
                                    }
                                }
                            }
                        }
                        catch(Exception ex)
                        {
                            //nie udalo sie przyporzadkowac zwrotu
                        }
                    }
                }
            }
            // Closed here because later steps run more queries on the same session.
            cur.close();
            // RefundInfo is only added when at least one type-2 link was found.
            if (wykryteZwroty != null && wykryteZwroty.size() > 0) drukowaneDane.put ("RefundInfo",wykryteZwroty);

            // Further changes go to this map and its copied items, while data stays as the
            // database mapping returned it.
            DataMap dataForPrint = (DataMap) RecordUtils.toMap (data); //kopiuje bez zmian
            DataList pozycjeDokumentu = (DataList) dataForPrint.getList ("DocItems");

            //przypisanie ilosci juz zwroconych do pozycji dokumentu
            for (int i = 0; i < pozycjeDokumentu.size (); ++i) {
                // Each item becomes a map copy, and its ProductId is turned into the int key of
                // the returned-quantity map.
                DataMap dane = (DataMap) RecordUtils.toMap ((DataRecord) pozycjeDokumentu.get (i)); //kopiuje bez zmian
                Integer rid = (Integer) getIdConverter().getIntValue (dane.getRef ("ProductId"));
                Amount ilosc = AmountFactory.of (dane.getDecimal ("Quantity"));
                Amount zwroconaIlosc = zwroconeSztuki.get(rid);
                // Spreads the returned quantity over the product's items in document order. If
                // more remains than the item holds, the item gets its full quantity and the rest
                // carries on; otherwise the item gets what remains and the entry becomes null, so
                // later items of that product get nothing. Example: 5 returned over items of 3 and
                // 4 gives 3 and then 2; 3 returned over an item of 3 gives 3.
                if(zwroconaIlosc!=null){
                    if(zwroconaIlosc.compareTo(ilosc)>0){
                        dane.put ("AlreadyRefundedQuantity",ilosc.toBigDecimal());
                        zwroconaIlosc=zwroconaIlosc.subtract(ilosc);
                    }
                    else
                    {
                        dane.put("AlreadyRefundedQuantity",zwroconaIlosc.toBigDecimal());
                        zwroconaIlosc=null;
                    }
                    zwroconeSztuki.put(rid,zwroconaIlosc);
                }
                // Puts the annotated copy back at the same index so the items keep their order.
                pozycjeDokumentu.set (i,dane);
            }
            dataForPrint.put ("DocItems",pozycjeDokumentu);

            DataRecord daneDokumentu = dataForPrint;
            DataRecord operatorStrefy = getExtOperatorRecord (dokumentIdent, sesja, false);
            // The additional-operator record is merged only when it carries ExtOperatorId.
            if (operatorStrefy != null && operatorStrefy.hasField ("ExtOperatorId"))
                daneDokumentu = (DataRecord) RecordUtils.merge(daneDokumentu, operatorStrefy);
            // readKitchenOrderNumber returns null when no order number exists, and then nothing is
            // merged.
            DataRecord orderDatRecord = readKitchenOrderNumber(dokumentIdent,sesja, false);
            if (orderDatRecord != null)
                daneDokumentu = (DataRecord) RecordUtils.merge(daneDokumentu, orderDatRecord);
            // Description types with their own print keys are placed directly into drukowaneDane.
            // Every other type goes into descMap, from which PrintDataMapper builds the customer
            // and taxpayer print blocks; with repeated types the last row wins.
            RecordList ewidencja = DbLibDocument.readReceiptDescriptions(sesja, dokumentIdent,getIdConverter(), false);
            Map<Integer, String> descMap=new HashMap<Integer, String>();
            for (int i = 0; i < ewidencja.size (); ++i) {
                DataRecord ew = (DataRecord) ewidencja.get(i);
                switch (ew.getInteger ("Type")) {
                    case 3:
                        drukowaneDane.put("CarLicensePlate",ew.getString("Description"));
                        break;
                    case 4:
                        drukowaneDane.put("CarDriverName",ew.getString("Description"));
                        break;
                    case 5:
                        drukowaneDane.put("Mileage",ew.getString("Description"));
                        break;
                    case 6:
                        drukowaneDane.put("PetrolComment",ew.getString("Description"));
                        break;
                    case 7:
                        drukowaneDane.put("CarType",ew.getString("Description"));
                        break;
                    case 10:
                        drukowaneDane.put("Description",ew.getString("Description"));
                        break;
                    case 34:
                        drukowaneDane.put("CustomerNip",ew.getString("Description"));
                        break;
                    case 111:
                        // Stores true only when the description text is exactly "1".
                        drukowaneDane.put("CustomerCannotBeChanged", Boolean.valueOf( ew.getString("Description").equals("1") ));
                        break;
                    case 112:
                        drukowaneDane.put("LoyaltyTransactionId",ew.getString("Description"));
                        break;
                    case 115:
                        // The text must be an integer; otherwise Integer.parseInt throws
                        // NumberFormatException, which leaves the method unwrapped.
                        drukowaneDane.put("PosNumber",Integer.parseInt(ew.getString("Description")));
                        break;
                    case 116:
                        drukowaneDane.put("SystemNumber",ew.getString("Description"));
                        break;
                    case 117:
                        drukowaneDane.put("ExternalInvoiceInfo",ew.getString("Description"));
                        break;
                    default:
                        descMap.put (ew.getInteger ("Type"),ew.getString("Description"));        
                        break;
                }
            }
            // Both mappers receive the same leftover map, and the false argument is passed
            // unchanged to each.
            drukowaneDane.put("CustomerPrintData", PrintDataMapper.customerPrintData (descMap,false));
            drukowaneDane.put("TaxPayerPrintData", PrintDataMapper.taxPayerPrintData (descMap,false));
            // GroupsGTU is copied only when the merged document holds a value for it.
            if (daneDokumentu.hasValue("GroupsGTU"))
                drukowaneDane.put ("GroupsGTU",daneDokumentu.getString("GroupsGTU"));
            //Pozycje z "zakupu" za punkty
            RecordList pozycjeZLoyaltyPayment = LoyaltyRules.readLoyaltyData(dokIdent[0], dokIdent[1], sesja, false).getList("LoyaltyPointsTable");
            // Looks for a loyalty row whose rule type maps to Regula_FiskalneWydaniePrezentu and
            // whose Discount is negative. The loop stops at the first such row, so the total holds
            // that one row's discount.
            boolean pozycjeUsunieteFiskalniePrezentem = false;
            Amount rabatWPranezntach = AmountFactory.ZERO;
            for(int i = 0; i < pozycjeZLoyaltyPayment.size (); ++i){
                DataRecord pozLoyalty = (DataRecord) pozycjeZLoyaltyPayment.get (i);
                if (pozLoyalty.hasField ("RuleType") && RuleBase.typeOf(pozLoyalty.getInteger ("RuleType")) == RuleType.Regula_FiskalneWydaniePrezentu) {
                    if (pozLoyalty.hasField ("Discount") && pozLoyalty.getDecimal ("Discount").signum () < 0) {
                        pozycjeUsunieteFiskalniePrezentem = true;
                        rabatWPranezntach = rabatWPranezntach.add(AmountFactory.of (pozLoyalty.getDecimal("DISCOUNT")));
                        break;
                    }
                }
            }
            // When such a row exists, adds the flag, the discount total and the whole loyalty
            // table to the document.
            if (pozycjeUsunieteFiskalniePrezentem) {
                //dodawanie informacji
                DataMap daneFiskalnePrezenty = new DataMap ();
                daneFiskalnePrezenty.put ("IsfiscalPresent",true);
                daneFiskalnePrezenty.put ("TotalLoyaltyPoints", rabatWPranezntach.toBigDecimal());
                daneFiskalnePrezenty.put ("LoyaltyWebRules",pozycjeZLoyaltyPayment);
                daneDokumentu = (DataRecord) RecordUtils.merge (daneDokumentu, daneFiskalnePrezenty);
            }
            // konta klienta, z ktorych naliczono ulgi
            if(czyUlgi) {
                // Customer accounts are only resolved when the receipt has a customerId; otherwise
                // nothing is added.
                ProductRef2 customer = (ProductRef2)daneDokumentu.getRef("customerId");
               if(customer!=null){
                   HashSet<Integer> appliedAccounts = new HashSet<Integer>();

                   for(int i = 0; i < pozycjeZLoyaltyPayment.size (); ++i){
                       DataRecord pozLoyalty = (DataRecord) pozycjeZLoyaltyPayment.get (i);
                       // Rows without a RuleType stay at -1 and match no case. For rule types 1,
                       // 2, 3 and 15 the account id in Str1 goes into a set, so repeated accounts
                       // collapse to one; Str1 text that isn't an integer throws
                       // NumberFormatException.
                       int ruleType = -1;
                       if(pozLoyalty.hasField ("RuleType") && pozLoyalty.getInteger ("RuleType") != null)
                            ruleType = (int)pozLoyalty.getInteger ("RuleType");
                       switch(ruleType) {
                           case 1:
                               if(pozLoyalty.getString("Str1")!=null)
                                   appliedAccounts.add(new Integer(pozLoyalty.getString(          "Str1")));
                               break;
                           case 2:
                               if(pozLoyalty.getString("Str1")!=null)
                                   appliedAccounts.add(new Integer(pozLoyalty.getString(          "Str1")));
                               break;
                           case 3:
                               if(pozLoyalty.getString("Str1")!=null)
                                   appliedAccounts.add(new Integer(pozLoyalty.getString(          "Str1")));
                               break;
                           case 15:
                               if(pozLoyalty.getString("Str1")!=null){
                                 appliedAccounts.add(new Integer(pozLoyalty.getString("Str1")));
                               }
                        }
                    }
                    // Each account is classed by CustomerAccount.isCustomerOwnAccount. With
                    // several accounts of the same kind, the key is overwritten and the one
                    // iterated last in HashSet order remains.
                    if(appliedAccounts.size()>0){
                        DataMap accountAppliedData=new DataMap();
                        for (Integer custAccountId:appliedAccounts){
                            if(CustomerAccount.isCustomerOwnAccount(sesja,custAccountId,getIdConverter().getIntValue(customer),false)){
                                accountAppliedData.put("OrgCustomerAccountId",getIdConverter().createIntIdentifier(custAccountId));
                            }
                            else {
                                accountAppliedData.put("OrgCustomerAccountMotherId",getIdConverter().createIntIdentifier(custAccountId));
                            }
                        }
                        daneDokumentu = (DataRecord) RecordUtils.merge(daneDokumentu, accountAppliedData);
                    }
               }
            }
            // The print-only fields are merged into the document last.
            return RecordUtils.merge (daneDokumentu,drukowaneDane);
         } catch (RecordException ex) {
            ex.printStackTrace ();
            throw new DbException (ex.getMessage (),ex);
         } catch (DbException ex) {
            ex.printStackTrace ();
            throw new DbException (ex.getMessage (),ex);
         } finally {
            if (closeSession) sesja.close();
         }
    }

    /**
     * Pobiera parametry dokumentu kasowego.
     * @param dokumentIdent  typ Ident dokument.
     * @param closeSession czy zamknac sesje po odczycie
     * @return DataRecord parametry dokumentu kasowego
     */
    public static DataRecord readPayInOutReceipt(ProductRef2 dokumentIdent,
                                       DbConnection3 sesja,
                                       boolean closeSession) throws DbException{
        // Binds posId and receiptId positionally to match the two ? of pobierzSQLReceiptRead;
        // PayInOutMapper builds the single returned record from the joined rows.
        try {
            int[] dokIdent = getIdConverter().getIntArrayValue (dokumentIdent);
            List param = new ArrayList();
            param.add (DbConnectionFactory.param (1,dokIdent[0]));
            param.add (DbConnectionFactory.param (2,dokIdent[1]));
            return DbConnectionFactory.querySingle(sesja, pobierzSQLReceiptRead(), param, new PayInOutMapper (),
                    "Błąd w funkcji TDbLibReceipt.payInOutReadById", false);
        } catch (RecordException ex) {
            ex.printStackTrace ();
            throw new DbException (ex.getMessage (),ex);
        } catch (DbException ex) {
            ex.printStackTrace ();
            throw new DbException (ex.getMessage (),ex);
        } finally {
            if (closeSession) sesja.close ();
        }
    }

    /**
     * Pobiera parametry zwykłego dokumentu.
     * @param ident  typ Ident dokument.
     * @param sesja polaczenie z baza danych
     * @param zamknijSesje czy zamknac sesje po odczycie
     * @return DataRecord
     **/
    public static DataRecord readReceiptById (ProductRef2 ident, DbConnection3 sesja, boolean zamknijSesje) throws DbException{
        // Runs the same receipt query and mapper as readReceiptDocument but returns the mapped
        // record as it is, without descriptions or links and without printing stack traces; errors
        // are rewrapped and the session is closed in finally when asked.
        try {
            int[] dokIdent = getIdConverter().getIntArrayValue (ident);
            List param = new ArrayList();
            param.add (NamedQueryParams.param ("dPosId",dokIdent[0]));
            param.add (NamedQueryParams.param ("dReceiptId",dokIdent[1]));
            return NamedQueryParams.querySingle(sesja,
                                   "select * from Receipt where PosId=:dPosId and ReceiptId=:dReceiptId",
                                   param,
                                   new ReceiptByIdMapper (sesja),
                                   "Błąd w funkcji TDbLibReceipt.receiptReadById",
                                   false);
        } catch (RecordException ex) {
            throw new DbException (ex.getMessage (),ex);
        } catch (DbException ex) {
            throw new DbException (ex.getMessage (),ex);
        } finally {
            if (zamknijSesje) sesja.close ();
        }
    }

    /**
     * Pobiera listę paragonów rachunków kasowych i wpłat/wypłat.
     * @param sesja polaczenie z baza danych
     * @param type typ dokumentu
     * @param dateFrom  data minimalna z podawanego przedzialu
     * @param dateTo  data maksymalna z podawanego przedzialu
     * @param docNo  numer dokumentu filtrujący wynik
     * @param kartaKlienta numer karty klienta filtrującej wynik
     * @param posId identyfikator kasy
     * @param uzytkownik identyfikator klienta filtrującej wynik
     **/
    public static RecordCursor readReceiptList (DbConnection3 sesja,
                                     DocumentFormulaType type,
                                     DatePeriod dateFrom,
                                     DatePeriod dateTo,
                                     String docNo,
                                     String kartaKlienta,
                                     ProductRef2 posId,
                                     ProductRef2 uzytkownik) throws DbException {

        // paramCount holds the next positional index. Each optional filter appends its ? and binds
        // that index in the same order, so the numbering always matches the text. Example: only
        // dateFrom and posId given binds 1 = dateFrom and 2 = posId.
        int paramCount = 1;
        int docT = ReceiptDbLib.docTypeToCode(type);
        String zapSQL = pobierzSQLReceiptList ();
        // For PAY_IN the Type column is added so rows of the two accepted types can be told apart.
        if (type == DocumentFormulaType.PAY_IN)
            zapSQL += ",Receipt.Type ";
        // For code 9 a scalar subquery adds the lowest linked ReceiptId2; PostgreSQL and MySQL get
        // the LIMIT form and other databases the TOP form.
        if (docT == 9) {
            if ( sesja.getDbType() == DbType.POSTGRESQL  ||
                 sesja.getDbType() == DbType.MYSQL) {
                zapSQL += ",(select receiptid2 from ReceiptToReceipt where receiptid=Receipt.ReceiptId and PosId=Receipt.PosId order by ReceiptId2 asc LIMIT 1 ) as ReceiptIdConnected ";
            } else {
                zapSQL += ",(select TOP 1 receiptid2 from ReceiptToReceipt where receiptid=Receipt.ReceiptId and PosId=Receipt.PosId order by ReceiptId2 asc) as ReceiptIdConnected ";
            }
        }
        zapSQL += pobierzSQLReceiptListFrom();
        // PAY_IN covers receipt types 3 and 4; any other type uses its single code from
        // docTypeToCode.
        if (type == DocumentFormulaType.PAY_IN)
            zapSQL += " receipt.Type IN (3,4) AND receipt.isActive = 1 ";
        else
            zapSQL += " receipt.Type = " + docT + " AND receipt.isActive = 1 ";
        // A null IsPending counts as not pending.
        zapSQL += " AND ( IsPending =0 OR IsPending IS null) ";
        List param = new ArrayList();
        if (dateFrom != null) {
            param.add (DbConnectionFactory.param (paramCount,dateFrom));
            ++paramCount;
            zapSQL += " AND ";
            zapSQL += " receipt.Creation > ? ";
        }
        if (dateTo != null) {
            param.add (DbConnectionFactory.param (paramCount,dateTo));
            ++paramCount;
            zapSQL += " AND ";
            zapSQL += " receipt.Creation < ? ";
        }
        if (kartaKlienta != null) {
            param.add(DbConnectionFactory.param(paramCount, kartaKlienta));
            ++paramCount;
            zapSQL += " AND ";
            zapSQL += " customerCard= ? ";
        }
        // An empty identifier adds no filter, and a conversion failure is rethrown with a message
        // naming the field.
        if (uzytkownik != null && !uzytkownik.isEmpty()) {
            try {
                param.add(DbConnectionFactory.param(paramCount, getIdConverter().getIntValue(uzytkownik)));
                ++paramCount;
                zapSQL += " AND ";
                zapSQL += " customerId = ?";
            } catch (RecordException ex) {
                throw new DbException ("Bledny odczyt customerId w readReceiptList", ex);
            }
        }
        // The parameter is added before paramCount is incremented, which binds the same index as
        // the other filters.
        if (posId != null) {
            try {
                param.add(DbConnectionFactory.param(paramCount, getIdConverter().getIntValue(posId)));
                zapSQL += " AND ";
                zapSQL += " receipt.posId = ? ";
                ++paramCount;
            } catch (RecordException e) {throw new DbException ("Bledny odczyt posId w readReceiptList", e);}
        }
        // The document number is parsed as a number and compared with receipt.receiptId, not
        // DocNr; text that cannot be parsed fails inside AmountFactory.parse.
        if (docNo != null) {
            param.add(DbConnectionFactory.param(paramCount,AmountFactory.parse(docNo)));
            zapSQL += " AND ";
            zapSQL += " receipt.receiptId = ? ";
        }
         zapSQL += " ORDER BY receipt.Creation  DESC";
        try {
            // Passes true as the close flag, so the caller's session goes to the returned cursor
            // together with it.
            return DbConnectionFactory.query(sesja,
                                       zapSQL,
                                       param,
                                       new ReceiptListMapper (sesja, docT),
                            true);
        } catch (DbException ex) {
            throw new DbException (ex.getMessage (),ex);
        }
    }

    /**
     * Pobiera listę rachunków spełniających parimetry.
     * @param sesja polaczenie z baza danych
     * @param description  opis
     * @param totalPrice  kwota całości
     **/
    public static RecordCursor readReceiptsByDescriptionAndTotal (DbConnection3 sesja, String description, Amount totalPrice, IdentifierFactory idConverter) throws DbException {

        // The description and total are bound by name, and newest receipts come first; the
        // caller-supplied converter goes to ReceiptByTotalMapper for building keys.
        String zapSQL = pobierzSQLReceipt_ByTotalAndDescription();
        List param = new ArrayList();
        param.add (NamedQueryParams.param ("Description",description));
        param.add (NamedQueryParams.param ("totalToPay",totalPrice));
         zapSQL += " ORDER BY receipt.Creation  DESC";
        try {
            return NamedQueryParams.query(sesja,
                                   zapSQL,
                                   param,
                                   new ReceiptByTotalMapper(idConverter), true);
        } catch (DbException ex) {
            throw new DbException (ex.getMessage (),ex);
        }
    }

    /**
     * Podsumowanie zawartosci sejfu od jego ostatniego otwarcia.
     */
    public static DataRecord readCashSafeSummary(DbConnection3 sesja,
                                                 boolean transakcja,
                                                 boolean closeSession) throws DbException {
        // Works out the cash-safe balance from the latest type-21 receipt: it checks that no later
        // type-22 receipt exists, then walks every listed document type created since then, adding
        // or subtracting each document's total and its per-currency payment sums. Any failure
        // rolls back the optional transaction and is rethrown as DbException, and the cursor and
        // session are closed in finally.
        DataMap infoMap = new DataMap ();
        RecordCursor cur = null;
        try {
            if (transakcja) beginTransaction(sesja);
            // Reads the latest receipt of type 21 and of type 22; the type-21 Creation is the
            // start of the summary.
            DataRecord openSafe = DbLibDocument.loadLastReceiptOfType(sesja, 21, false);
            DataRecord closeSafe = DbLibDocument.loadLastReceiptOfType(sesja, 22, false);
            Amount totalValue = AmountFactory.ZERO;
            Map<String,PaymentTotals> paymentByCurrency=new HashMap<String,PaymentTotals>();
            Map<String,PaymentTotals> currencyToSafe=new HashMap<String,PaymentTotals>();
            DataList paymentsValue= new DataList(ValueType.STRUCT);
            // Without a Creation in the type-21 record the summary stops with an exception.
            if (!openSafe.hasField ("Creation"))
                throw new DbException ("Sejf jest zamkni\u0119ty");
            // Passes only when a type-22 Creation exists and compareTo against the type-21
            // Creation returns -1. A type-22 record at or after the type-21 time throws, and no
            // type-22 record passes.
            if (closeSafe.hasField ("Creation") &&
                closeSafe.getDate ("Creation").compareTo (openSafe.getDate ("Creation")) == -1);
            else if (closeSafe.hasField ("Creation"))
                throw new DbException ("Sejf jest zamkni\u0119ty");
            int[] typyDokumento= {25, 22, 21, 27, 23, 24, 26};
            // Creation >= start, so the type-21 receipt itself is included as the first amount.
            cur = readReceiptsSince (sesja, DateUtils.fromDate(openSafe.getDate ("Creation")), typyDokumento, false);
            while (cur.next()) {
                DataRecord currentRecord = cur.getRecord();
                // Each receipt is loaded through readReceiptForPrint with czyUlgi false only to
                // get DocType, TotalToPay and the currencyinfo list.
                DataRecord currentDocument = (DataRecord) readReceiptForPrint(currentRecord.getRef("ReceiptId"),false,sesja,false);
                // For each currency, sums Value and ValueInCurrency over its payment forms and
                // keys the sums by CurrencyId text, so one document gives at most one entry per
                // currency.
                RecordList currencies=(RecordList)currentDocument.getList("currencyinfo");
                for (int i=0; i<currencies.size(); i++){
                    DataRecord currency=(DataRecord)currencies.get(i);
                    RecordList paymentForms= (RecordList)currency.getList("PaymentForms");
                    Amount valueSum = AmountFactory.ZERO;
                    Amount valueInCurrencySum = AmountFactory.ZERO;
                    for (int j=0; j<paymentForms.size(); j++){
                            valueSum=valueSum.add(AmountFactory.of (((DataRecord)paymentForms.get(j)).getDecimal("Value")));
                            valueInCurrencySum=valueInCurrencySum.add(AmountFactory.of (((DataRecord)paymentForms.get(j)).getDecimal("ValueInCurrency")));
                    }
                    paymentByCurrency.put(((DataRecord)currency.getRecord("Currency")).getRef("CurrencyId").asString(),new PaymentTotals(valueSum,valueInCurrencySum,currency.getRecord("Currency").getString("Name")));
                }

                // Types 21, 23 and 25 add, types 22, 24 and 26 subtract, and type 27 replaces the
                // running totals with its own. Example: 21 for 100 then 24 for 30 gives 70; a
                // following 27 for 50 gives 50.
                switch (currentDocument.getInt("DocType")) {
                    case 21:
                    case 23:
                    case 25:
                        totalValue = totalValue.add(AmountFactory.of (currentDocument.getDecimal("TotalToPay")));
                        for (String currId:paymentByCurrency.keySet()){
                            if (currencyToSafe.containsKey(currId)){
                                PaymentTotals paymentTotal=(PaymentTotals)currencyToSafe.get(currId);
                                PaymentTotals paymentTotalNew=(PaymentTotals)paymentByCurrency.get(currId);
                                paymentTotal.setValue(paymentTotal.getValue().add(paymentTotalNew.getValue()));
                                paymentTotal.setValueInCurrency(paymentTotal.getValueInCurrency().add(paymentTotalNew.getValueInCurrency()));
                                currencyToSafe.put(currId,(PaymentTotals)paymentTotal);
                            }
                            else{
                                // The first time a currency is seen, this document's PaymentTotals
                                // object itself is stored. Clearing paymentByCurrency later only
                                // removes map entries, so the stored object remains.
                                PaymentTotals paymentTotal=(PaymentTotals)paymentByCurrency.get(currId);
                                paymentTotal.setValue((paymentTotal.getValue()));
                                paymentTotal.setValueInCurrency(paymentTotal.getValueInCurrency());
                                currencyToSafe.put(currId,(PaymentTotals)paymentTotal);
                            }
                        }
                        break;
                    case 22:
                    case 24:
                    case 26:
                        totalValue = totalValue.subtract(AmountFactory.of (currentDocument.getDecimal("TotalToPay")));
                        for (String currId:paymentByCurrency.keySet()){
                            if (currencyToSafe.containsKey(currId)){
                                PaymentTotals paymentTotal=(PaymentTotals)currencyToSafe.get(currId);
                                PaymentTotals paymentTotalNew=(PaymentTotals)paymentByCurrency.get(currId);
                                paymentTotal.setValue(paymentTotal.getValue().subtract(paymentTotalNew.getValue()));
                                paymentTotal.setValueInCurrency(paymentTotal.getValueInCurrency().subtract(paymentTotalNew.getValueInCurrency()));
                                currencyToSafe.put(currId,(PaymentTotals)paymentTotal);
                            }
                            else{
                                // A currency first seen on a subtracting document is stored with
                                // negated amounts.
                                PaymentTotals paymentTotal=(PaymentTotals)paymentByCurrency.get(currId);
                                paymentTotal.setValue((paymentTotal.getValue().negate()));
                                paymentTotal.setValueInCurrency(paymentTotal.getValueInCurrency().negate());
                                currencyToSafe.put(currId,(PaymentTotals)paymentTotal);
                            }
                        }
                        break;
                    case 27:
                        totalValue=AmountFactory.of (currentDocument.getDecimal("TotalToPay"));
                        currencyToSafe.clear();
                        // After the reset both maps hold the same PaymentTotals objects until
                        // paymentByCurrency is cleared below.
                        currencyToSafe.putAll (paymentByCurrency);
                        break;
                }
                // Cleared after every document so each document's currency sums start empty.
                paymentByCurrency.clear ();
            }
            cur.close ();
            // One map per currency, carrying the base-currency value, the value in the currency
            // and the currency name.
            for (String currId:currencyToSafe.keySet()){
                DataMap currMap = new DataMap ();
                PaymentTotals paymentTotal=(PaymentTotals)currencyToSafe.get(currId);
                currMap.put("CurrencyId", currId);
                currMap.put ("Value", paymentTotal.getValue().toBigDecimal());
                currMap.put ("ValueInCurrency", paymentTotal.getValueInCurrency().toBigDecimal());
                currMap.put ("Name", paymentTotal.getName());
                paymentsValue.add (currMap);
            }
            infoMap.put ("TotalValue", totalValue.toBigDecimal());
            infoMap.put ("OpenDate", openSafe.getDate("Creation"));
            infoMap.put ("PaymentValues", paymentsValue);
            if (transakcja) commitTransaction (sesja);
        } catch (Throwable ex) {
            // Rollback errors are only printed, so the original failure is the one rethrown.
            if (transakcja) rollbackTransaction (sesja);
            throw new DbException (ex.getMessage (),ex);
        } finally {
            if (cur != null) cur.close ();
            if (closeSession && sesja != null) sesja.close ();
        }
        return infoMap;
    }

    /**
     * Selects PosId, ReceiptId and Creation of receipts created at or after date. The type list is
     * written into the text; example {25, 22} adds " and Type in (25, 22)", and an empty array
     * adds no type filter. The cursor is opened with false as its close flag.
     */
    public static RecordCursor readReceiptsSince(DbConnection3 sesja, DatePeriod date, int[] docTypes, boolean closeSession) throws DbException{
        String query="Select PosId, ReceiptId, Creation from Receipt where Creation >= :time";
        if (docTypes.length>0){
            query=query+" and Type in (";
            for(int i=0; i<docTypes.length;i++){
                query=query+docTypes[i];
                if (i!=docTypes.length-1)
                    query=query+", ";
            }
            query=query+")";
        }
        List parameters=new ArrayList();
        parameters.add (NamedQueryParams.param ("time",date));
        RecordCursor ret=NamedQueryParams.query (sesja,query,parameters,new ReceiptTimeMapper(), false);
        return ret;
    }

    public static DataRecord saveCashTransfer (DbConnection3 session,
                                      ProductRef2 fromIdent,
                                      ProductRef2 toIdent,
                                      DataRecord cashTransfer,
                                      String formattedDocNr,
                                      boolean closeSession,
                                      boolean transaction) throws DbException, DbCommitException {
        // Writes a transfer as three rows in order: the Receipt, its ReceiptCurrency and its
        // ReceiptPayment. The second and third rows need the receipt number returned by the first
        // insert, and the payment row also needs the PaymentFormId read between them. With
        // transaction set, all three commit or roll back together. The input record is returned as
        // it came in.
        try {
            if (transaction) beginTransaction(session);
            List param = new ArrayList();
            param.add (DbConnectionFactory.param (1,getIdConverter().getIntValue (fromIdent)));
            param.add (DbConnectionFactory.param (2,getIdConverter().getIntValue (cashTransfer.getRef ("OperatorId"))));
            param.add (DbConnectionFactory.param (3,cashTransfer.getInteger ("DocCounter")));
            param.add (DbConnectionFactory.param (4,cashTransfer.getDate ("Date")));
            param.add (DbConnectionFactory.param (5,cashTransfer.getString ("DocFormattedNumber")));
            // TransferDirection "in" gives the PAY_IN type code, and any other value the PAY_OUT
            // code.
            param.add(DbConnectionFactory.param(6, cashTransfer.getString("TransferDirection").equals("in") ? ReceiptDbLib.docTypeToCode(DocumentFormulaType.PAY_IN): ReceiptDbLib.docTypeToCode(DocumentFormulaType.PAY_OUT)));
            // The first part of toIdent is bound to the ShiftId column.
            param.add (DbConnectionFactory.param(7, getIdConverter ().getIntArrayValue(toIdent)[0]));
            // The returned number is used as ReceiptId in both following inserts; formattedDocNr
            // is passed to execute alongside the insert.
            int number = DbConnectionFactory.execute(session,
                              pobierzSQLReceiptWrite (),
                              param, formattedDocNr,false);
            param = new ArrayList();
            param.add (DbConnectionFactory.param (1,getIdConverter().getIntValue (cashTransfer.getRef ("CurrencyId"))));
            param.add (DbConnectionFactory.param (2,getIdConverter().getIntValue (fromIdent)));
            param.add (DbConnectionFactory.param (3,number));
            param.add (DbConnectionFactory.param (4,cashTransfer.getDecimal ("CurrencyRate")));
            param.add (DbConnectionFactory.param (5,cashTransfer.getDecimal ("TransferValue")));
            param.add (DbConnectionFactory.param (6,cashTransfer.getDecimal ("CurrencyValue")));
            DbConnectionFactory.execute(session,
                              pobierzSQLReceiptCurrencyWrite (),
                              param, "", false);
             // Reads the PaymentFormId used for the payment row below.
             DataRecord paymentId = DbConnectionFactory.querySingle(session,
                                                  pobierzSQLReceiptPaymentFormIdRead (),
                                                  param,(QueryOptions)null,
                                        "Błąd w funkcji TDbLibReceipt.cardTransferWrite", false);
            param = new ArrayList();
            param.add (DbConnectionFactory.param (1,paymentId.getInteger ("PaymentFormId")));
            param.add (DbConnectionFactory.param (2,getIdConverter().getIntValue (cashTransfer.getRef ("CurrencyId"))));
            param.add (DbConnectionFactory.param (3,getIdConverter().getIntValue (fromIdent)));
            param.add (DbConnectionFactory.param (4,number));
            param.add (DbConnectionFactory.param (5,cashTransfer.getDecimal ("TransferValue")));
            param.add (DbConnectionFactory.param (6,cashTransfer.getDecimal ("CurrencyValue")));
            param.add (DbConnectionFactory.param (7,cashTransfer.getString ("DocFormattedNumber")));
            DbConnectionFactory.execute(session,
                              pobierzSQLReceiptPaymentWrite (),
                              param, "", false);
            if (transaction) commitTransaction (session);
        } catch (RecordException ex) {
            if (transaction) rollbackTransaction (session);
            throw new DbException (ex.getMessage (),ex);
        } catch (DbException ex) {
            if (transaction) rollbackTransaction (session);
            throw new DbException (ex.getMessage (),ex);
        } finally {
            if (closeSession) session.close ();
        }
        return cashTransfer;
    }

    /**
     * Pobierz ostatnie identyfikator posId i ReceiptId dokumentu sprzedaży
     * niezależnie od dnia lub okresu.
     */
    public static RecordCursor readLastReceipts (DbConnection3 sesja, ProductRef2 posId,
                                                 boolean closeSession) throws DbException{
        // The same pos id is bound twice, once for the max(receiptId) subquery and once for the
        // outer posid filter; the cursor takes over the session according to closeSession.
        try {
            List param = new ArrayList();
            param.add (DbConnectionFactory.param (1,getIdConverter().getIntValue (posId)));
            param.add (DbConnectionFactory.param (2,getIdConverter().getIntValue (posId)));
            return DbConnectionFactory.query(sesja,
                        pobierzSQLReceipt_Last (false), param,
                        new ReceiptDocMapper (false), closeSession);
        } catch (RecordException ex) {
            throw new DbException (ex.getMessage (),ex);
        } catch (DbException ex) {
            throw new DbException (ex.getMessage (),ex);
        }
    }

    public static ProductRef2 readLastDocId(DbConnection3 sesja, ProductRef2 posId,
                                             String table,
                                             String columnName,
                                             boolean closeSession) throws DbException{
        // Both ? get the pos id. DocIdReader builds the DocId from the chosen column, and a
        // missing row returns null.
        try {
            List param = new ArrayList();
            param.add (DbConnectionFactory.param (1,getIdConverter().getIntValue (posId)));
            param.add (DbConnectionFactory.param (2,getIdConverter().getIntValue (posId)));                             
            DataRecord ret= DbConnectionFactory.querySingle (sesja, pobierzSQLReceipt_LastByColumn (table,columnName),
	                          param, new DocIdReader(columnName), closeSession);
            if(ret==null)return null;
	        else return (ProductRef2)ret.getRef ("DocId");	                      
			                      
        } catch (RecordException ex) {
            throw new DbException (ex.getMessage (),ex);
        } catch (DbException ex) {
            throw new DbException (ex.getMessage (),ex);
        }
    }
    
    

    public static int readLastDocCounter(DbConnection3 sesja, ProductRef2 posId,
                                             int type,int extType, DatePeriod dateFrom, DatePeriod dateTo, 
                                             boolean closeSession) throws DbException{
        // Six positional parameters in the order of the byDate query: posId, type, extType, from,
        // to, posId. A missing row returns 0.
        try {
            List param = new ArrayList();
            param.add (DbConnectionFactory.param (1,getIdConverter().getIntValue (posId)));
            param.add (DbConnectionFactory.param (2,type));
            param.add (DbConnectionFactory.param (3,extType));
            param.add (DbConnectionFactory.param (4,dateFrom.toTimestamp ()));
            param.add (DbConnectionFactory.param (5,dateTo.toTimestamp ()));
            param.add (DbConnectionFactory.param (6,getIdConverter().getIntValue (posId)));
                           
            DataRecord ret= DbConnectionFactory.querySingle (sesja, pobierzSQLReceipt_Last (true), param, 
                                           new ReceiptDocMapper(true), closeSession);
            if(ret==null)return 0;
    	    else return (int)ret.getInteger ("DocCounter");	                      
			                      
        } catch (RecordException ex) {
            throw new DbException (ex.getMessage (),ex);
        } catch (DbException ex) {
            throw new DbException (ex.getMessage (),ex);
        }    
    
    }
 
    public static DataRecord readFrozenReceiptsTotals(DbConnection3 session, Integer operatorId, Integer posId) throws Exception {
        // Counts and sums the gross totals of active type-20 receipts that have a type-19
        // description, optionally for one operator and/or pos. Only receipts whose type-19 text is
        // a positive number and that have at least one item row count. Any failure is rethrown as
        // a plain Exception carrying the cause.
        DataMap summary = new DataMap ();
        try {
            Amount totalValue = AmountFactory.ZERO;
            int totalCount = 0;
            String parameterString = "";
            // Each optional condition is followed by " and " so the fixed r.IsActive condition can
            // come next. Example: both ids given produce "r.OperatorId=:dOperatorId and r.PosId =
            // :dPosId  and  r.IsActive=1 ...".
            if (operatorId != null) parameterString+= "r.OperatorId=:dOperatorId";
            if (posId != null) {
                if (parameterString.length() > 0) parameterString += " and " ;
                parameterString+= "r.PosId = :dPosId ";
            }
            if (parameterString.length() > 0) parameterString += " and " ;

            // Reads one type-19 description text as tblno; PostgreSQL and MySQL get the LIMIT 1
            // form, other databases TOP 1.
            String sloudInfoStr= "(select top 1 Description from ReceiptDescription rd where rd.PosId=r.PosId and rd.ReceiptId=r.ReceiptId and rd.DescType=:dDescType1) as tblno";
            if (session.getDbType() == DbType.POSTGRESQL  ||
                    session.getDbType() == DbType.MYSQL) {
                sloudInfoStr= "(select Description from ReceiptDescription rd where rd.PosId=r.PosId and rd.ReceiptId=r.ReceiptId and rd.DescType=:dDescType1 limit 1) as tblno";
            }

            String zap="select r.posid, r.receiptid, r.TotalBrutto, "+
                     sloudInfoStr+
                    ", (select count(*) from receiptitem ri where ri.posid=r.posid and ri.receiptid=r.receiptid) as ilpoz from Receipt r where "+
                         parameterString+
                    " r.IsActive=1 and r.Type=:dType and exists "+
                    "(select * from ReceiptDescription rd where rd.PosId=r.PosId and rd.ReceiptId=r.ReceiptId and rd.DescType=:dDescType2)";
            List param = NamedQueryParams.newParams();
            if (operatorId != null) param.add (NamedQueryParams.param ("dOperatorId",operatorId));
            if (posId != null) param.add (NamedQueryParams.param ("dPosId",posId));
            // The receipt type and both description-type parameters are fixed values; the two
            // description parameters must be equal so that the exists test and the tblno subquery
            // refer to the same description type.
            param.add (NamedQueryParams.param("dType",20));
            param.add (NamedQueryParams.param("dDescType1",19));
            param.add (NamedQueryParams.param("dDescType2",19));
            RecordCursor result = NamedQueryParams.query(session, zap, param, (QueryOptions) null, false);
            while (result.next()) {
                DataRecord currentRecord = result.getRecord();
                int tableNo = 0;
                String tableNoStr = currentRecord.getString("tblno");
                // Empty text counts as table 0, and text that isn't an integer throws and ends the
                // method.
                if (tableNoStr.length() > 0) tableNo = Integer.parseInt(tableNoStr);
                int lineNo = currentRecord.getInt("ilpoz");
                Amount docValue = AmountFactory.of (currentRecord.getDecimal("TotalBrutto"));
                if (tableNo > 0 && lineNo > 0) {
                    totalValue = totalValue.add(docValue);
                    ++totalCount;
                }
            }
            result.close();
            summary.put ("TotalFrozenReceiptCount",totalCount);
            summary.put ("TotalFrozenReceiptBrutto",totalValue.toBigDecimal());
        } catch (Throwable ex) {
            throw new Exception (ex.getMessage (), ex);
        }
        return summary;
    }
    
    public static DataRecord readFrozenReceiptSummary(ProductRef2 posIdent, DatePeriod cura,
            DbConnection3 sesja, boolean closeSession) throws DbException {
        // Adds the frozen-receipt count and gross total for the pos to the pos's daily receipt
        // report taken from cura onward. Errors of any kind become DbException, and the session is
        // closed in finally when asked.
        try {
            if (cura == null) {// Ustalenie godziny w ciagu aktualnego dnia
                DatePeriod _cura = DateUtils.now();
                // Without a date, now is used with its minute of day set from the current hour and
                // minute; example 14:35 gives 14*60+35 = 875.
                _cura.setMinuteOfDay(_cura.getHour() * 60
                        + _cura.getMinute());
                cura = _cura;
            }

            int posId = getIdConverter().getIntValue (posIdent);
            List param = new ArrayList();
            // Positional order posId, time, posId, time, matching the outer and inner filters of
            // pobierzSQLReceiptDailyReport.
            param.add (DbConnectionFactory.param (1,posId));
            param.add (DbConnectionFactory.param (2,cura.toTimestamp ()));
            param.add (DbConnectionFactory.param (3,posId));
            param.add (DbConnectionFactory.param (4,cura.toTimestamp ()));
            DataMap ret = (DataMap) RecordUtils.toMap(DbConnectionFactory.querySingle(sesja, pobierzSQLReceiptDailyReport(), param,
                                                new DailySummaryMapper (), "", false));
            Amount frozenReceiptTotalBrutto = AmountFactory.ZERO;
            int frozenReceipts = 0;
            // Totals are taken for this pos with no operator filter; a missing field leaves the
            // zero default.
            DataRecord freezedReceiptsTotal = readFrozenReceiptsTotals(sesja,null,Integer.valueOf(posId));
            if (freezedReceiptsTotal.hasField ("TotalFrozenReceiptBrutto"))
                frozenReceiptTotalBrutto = AmountFactory.of (freezedReceiptsTotal.getDecimal ("TotalFrozenReceiptBrutto"));
            if (freezedReceiptsTotal.hasField ("TotalFrozenReceiptCount"))
                frozenReceipts = (int) freezedReceiptsTotal.getInteger ("TotalFrozenReceiptCount");
            ret.put ("TotalFrozenReceiptCount", frozenReceipts);
            ret.put ("TotalFrozenReceiptBrutto", frozenReceiptTotalBrutto.toBigDecimal());
            return ret;
        } catch (Exception ex) {
            throw new DbException (ex.getMessage (), ex);
        } finally {
            if (closeSession) sesja.close ();
        }
    }

    /**
     * Pobiera dokumenty powiązane z dokumentem.
     */
    public static RecordCursor readConnectedReceipts(ProductRef2 dokumentIdent, DbConnection3 sesja,
            boolean closeSession) throws DbException, RecordException {
        // The pos and receipt parts become the PosId2/ReceiptId2 parameters; a RecordException
        // from the split passes out unwrapped.
        int[] dokIdent = getIdConverter().getIntArrayValue (dokumentIdent);
        List param = new ArrayList();
        param.add (DbConnectionFactory.param (1,dokIdent[0]));
        param.add (DbConnectionFactory.param (2,dokIdent[1]));
        return DbConnectionFactory.query(sesja, PobierzSQLConnectectReceiptsRead (), param,
                new ConnectedReceiptMapper (), closeSession);
    }

    private static DataRecord getExtOperatorRecord(ProductRef2 dokumentIdent, DbConnection3 sesja,
            boolean closeSession) throws DbException, RecordException {
        // Returns the AddReceiptOperator record of the receipt as built by AddOperatorMapper;
        // readReceiptForPrint merges it only when ExtOperatorId is present.
        int[] dokIdent = getIdConverter().getIntArrayValue (dokumentIdent);
        List param = new ArrayList();
        param.add (DbConnectionFactory.param (1,dokIdent[0]));
        param.add (DbConnectionFactory.param (2,dokIdent[1]));
        return DbConnectionFactory.querySingle(sesja, pobierzSQLReceiptAddOperatorReadById (), param,
                new AddOperatorMapper (), closeSession);
    }

    private static DataRecord readKitchenOrderNumber(ProductRef2 dokumentIdent, DbConnection3 sesja,
            boolean closeSession) throws DbException {
        // Uses description type 11 when it is present and non-empty. Otherwise it joins types 39,
        // 40 and 41 with ';' but only when all three are non-empty; example "A", "12", "3" gives
        // "A;12;3". With no number it returns null.
        String orderNo = DbLibDocument.readReceiptDescriptionText(sesja, dokumentIdent, 11, getIdConverter(), closeSession);
        if (orderNo == null || orderNo.isEmpty()) {
            // numer skladany z trzech opisow dokumentu
            String part1 = DbLibDocument.readReceiptDescriptionText(sesja, dokumentIdent, 39, getIdConverter(), closeSession);
            String part2 = DbLibDocument.readReceiptDescriptionText(sesja, dokumentIdent, 40, getIdConverter(), closeSession);
            String part3 = DbLibDocument.readReceiptDescriptionText(sesja, dokumentIdent, 41, getIdConverter(), closeSession);
            if (part1 != null && part2 != null && part3 != null && !part1.isEmpty() && !part2.isEmpty() && !part3.isEmpty()) {
                orderNo = String.format("%s;%s;%s", part1, part2, part3);
            }
        }
        DataMap result = null;
        if (orderNo != null && orderNo.length() > 0) {
            result = new DataMap();
            result.put("KitchenOrderNumber", orderNo);
        }
        return result;
    }

    /**
     * Pobiera listę dokumentów z okresu, posortowaną po podanej kolumnie;
     * bez identyfikatora kasy pobiera dokumenty ze wszystkich kas.
     */
    public static RecordList readReceiptListSorted(ProductRef2 posIdent, DatePeriod dateFrom, DatePeriod dateTo,
            String sortColumn, boolean descending, DbConnection3 sesja, boolean closeSession) throws DbException {
        // With a pos, the parameters are pos id, date from, date to; without one, the two dates
        // alone, and withoutPos tells the builder to drop the posid condition. All rows are copied
        // into a list before the cursor is closed.
        List param = new ArrayList();
        boolean withoutPos = true;
        if (posIdent != null) {
            withoutPos = false;
            param.add (DbConnectionFactory.param (1,getIdConverter().getIntValue (posIdent)));
            param.add (DbConnectionFactory.param (2,dateFrom.toTimestamp ()));
            param.add (DbConnectionFactory.param (3,dateTo.toTimestamp ()));
        } else {
            param.add (DbConnectionFactory.param (1,dateFrom.toTimestamp ()));
            param.add (DbConnectionFactory.param (2,dateTo.toTimestamp ()));
        }
        RecordCursor cur = DbConnectionFactory.query(sesja, pobierzSQLReceiptList (sortColumn, descending, withoutPos), param,
                new SortedReceiptListMapper (), closeSession);
        DataList result = new DataList (ValueType.STRUCT);
        while (cur.next())
            result.add(cur.getRecord());
        cur.close();
        return result;
    }

    public static RecordCursor readDailyVatSummary(DatePeriod dataOd, DatePeriod dataDo, List<ProductRef2> posGroups,
            DbConnection3 sesja, boolean closeSession) throws DbException {
        // Passes true, so only receipts with IsPending = 0 are summed; a null posGroups means all
        // pos groups.
        List param = new ArrayList();
        param.add (NamedQueryParams.param ("dataOd",dataOd.toTimestamp ()));
        param.add (NamedQueryParams.param ("dataDo",dataDo.toTimestamp ()));
        return NamedQueryParams.query(sesja, pobierzSQLKasaDailySummSummary (true, posGroups), param,
                new DailyVatSummaryMapper (), closeSession);
    }

    public static RecordCursor readDailyItemsSummary(DatePeriod dataOd, DatePeriod dataDo, List<ProductRef2> posGroups,
            DbConnection3 sesja, boolean closeSession) throws DbException {
        // Same range and filters as the VAT summary, grouped by rate, product type and return
        // flag.
        List param = new ArrayList();
        param.add (NamedQueryParams.param ("dataOd",dataOd.toTimestamp ()));
        param.add (NamedQueryParams.param ("dataDo",dataDo.toTimestamp ()));
        return NamedQueryParams.query(sesja, pobierzSQLKasaDailySummItems (true, posGroups), param,
                new DailyItemsSummaryMapper (), closeSession);
    }

    public static RecordCursor readDailySummary(DatePeriod dataOd, DatePeriod dataDo, List<ProductRef2> posGroups,
            DbConnection3 sesja, boolean closeSession) throws DbException {
        // The summary SQL itself filters IsPending = 0, and no mapper is given, so rows come back
        // in the form NamedQueryParams produces without one.
        List param = new ArrayList();
        param.add (NamedQueryParams.param ("dataOd",dataOd.toTimestamp ()));
        param.add (NamedQueryParams.param ("dataDo",dataDo.toTimestamp ()));
        return NamedQueryParams.query(sesja, pobierzSQLKasaDailySumm (posGroups), param,
                (QueryOptions) null, closeSession);
    }

    public static RecordCursor readDailyPrePaidSummary(DatePeriod dataOd, DatePeriod dataDo, ProductRef2 operatorIdent,
            DbConnection3 sesja, boolean closeSession) throws DbException {
        // operatorIdent must not be null, since the builder converts it unconditionally.
        List param = new ArrayList();
        param.add (NamedQueryParams.param ("dataOd",dataOd.toTimestamp ()));
        param.add (NamedQueryParams.param ("dataDo",dataDo.toTimestamp ()));
        return NamedQueryParams.query(sesja, pobierzSQLKasaDailySumm_PrePaid (operatorIdent), param,
                (QueryOptions) null, closeSession);
    }

    public static RecordCursor readDailyBillsSummary(DatePeriod dataOd, DatePeriod dataDo, ProductRef2 operatorIdent,
            DbConnection3 sesja, boolean closeSession) throws DbException {
        // A null operatorIdent sums bills of all operators.
        List param = new ArrayList();
        param.add (NamedQueryParams.param ("dataOd",dataOd.toTimestamp ()));
        param.add (NamedQueryParams.param ("dataDo",dataDo.toTimestamp ()));
        return NamedQueryParams.query(sesja, pobierzSQLKasaDailySumm_Bills (operatorIdent), param,
                (QueryOptions) null, closeSession);
    }
    
    public static RecordCursor readOperatorShifts(ProductRef2 operatorIdent,
            DatePeriod dataOd,
            DatePeriod dataDo, DbConnection3 sesja,
            boolean closeSession ) throws DbException {
        // The operator id comes from a new IdentifierFactories.create() rather than the shared
        // converter.
        List param = new ArrayList();
        param.add (NamedQueryParams.param ("operatorId",(Integer)IdentifierFactories.create().getIntValue(operatorIdent)));
        param.add (NamedQueryParams.param ("dataOd",dataOd.toTimestamp ()));
        param.add (NamedQueryParams.param ("dataDo",dataDo.toTimestamp ()));
        return NamedQueryParams.query(sesja, pobierzSQLKasaOperatorShifts (), param,
                                            new OperatorShiftMapper (), closeSession);
    }
    
    public static RecordCursor readOperators(DbConnection3 sesja, boolean closeSession) throws DbException{
        List param = new ArrayList();
        // Runs with an empty parameter list because the operator query has no placeholders.
        return NamedQueryParams.query(sesja, pobierzSQLKasaOperators (), param,
                                    new OperatorListMapper (), closeSession);
    }

    public static RecordCursor readOperatorShiftsByOperators(List<ProductRef2> operators, DatePeriod dataOd,
            DatePeriod dataDo, DbConnection3 sesja, boolean closeSession) throws DbException {
        List param = new ArrayList();
        param.add (NamedQueryParams.param ("dataOd",dataOd.toTimestamp ()));
        param.add (NamedQueryParams.param ("dataDo",dataDo.toTimestamp ()));
        // Only the dates are bound, since the operator ids are written into the SQL as an IN list.
        return NamedQueryParams.query(sesja, pobierzSQLKasaOperatorShifts (operators), param,
                new OperatorShiftMapper (), closeSession);
    }

    public static RecordCursor readOperatorShiftsByPosGroups(List<ProductRef2> posGroups, DatePeriod dataOd,
            DatePeriod dataDo, DbConnection3 sesja, boolean closeSession) throws DbException {
        List param = new ArrayList();
        param.add (NamedQueryParams.param ("dataOd",dataOd.toTimestamp ()));
        param.add (NamedQueryParams.param ("dataDo",dataDo.toTimestamp ()));
        // The pos-group ids are written into the SQL; only the date range is bound.
        return NamedQueryParams.query(sesja, pobierzSQLKasaOperatorShiftsByPosGroup (posGroups), param,
                new OperatorShiftMapper (), closeSession);
    }

    public static RecordCursor readOperatorReceipts(ProductRef2 operatorIdent, DatePeriod dataOd,
            DatePeriod dataDo, DbConnection3 sesja, boolean closeSession) throws DbException {
        List param = new ArrayList();
        // The true argument restricts the receipts to IsPending = 0; the operator id again comes
        // from a new IdentifierFactories.create().
        param.add (NamedQueryParams.param ("operatorId",IdentifierFactories.create().getIntValue(operatorIdent)));
        param.add (NamedQueryParams.param ("dataOd",dataOd.toTimestamp ()));
        param.add (NamedQueryParams.param ("dataDo",dataDo.toTimestamp ()));
        return NamedQueryParams.query(sesja, pobierzSQLKasaOperatorReceipts (true), param,
                new OperatorReceiptMapper (), closeSession);
    }

    public static RecordCursor readReceiptsByOperators(List<ProductRef2> operators, DatePeriod dataOd,
            DatePeriod dataDo, DbConnection3 sesja, boolean closeSession) throws DbException {
        List param = new ArrayList();
        param.add (NamedQueryParams.param ("dataOd",dataOd.toTimestamp ()));
        param.add (NamedQueryParams.param ("dataDo",dataDo.toTimestamp ()));
        // As readOperatorReceipts, but for several operators written into an IN list.
        return NamedQueryParams.query(sesja, pobierzSQLKasaReceiptsByOperators (operators, true), param,
                new OperatorReceiptMapper (), closeSession);
    }

    public static RecordCursor readReceiptsByPosGroups(List<ProductRef2> posGroups, DatePeriod dataOd,
            DatePeriod dataDo, DbConnection3 sesja, boolean closeSession) throws DbException {
        List param = new ArrayList();
        param.add (NamedQueryParams.param ("dataOd",dataOd.toTimestamp ()));
        param.add (NamedQueryParams.param ("dataDo",dataDo.toTimestamp ()));
        // Selects by pos group, with the same columns and OperatorReceiptMapper as the operator
        // variants.
        return NamedQueryParams.query(sesja, pobierzSQLKasaReceiptsByPosGroup (posGroups, true), param,
                new OperatorReceiptMapper (), closeSession);
    }

    public static RecordCursor readAddOperatorReceipts(ProductRef2 operatorIdent, DatePeriod dataOd,
            DatePeriod dataDo, DbConnection3 sesja, boolean closeSession) throws DbException {
        List param = new ArrayList();
        param.add (NamedQueryParams.param ("operatorId",IdentifierFactories.create().getIntValue(operatorIdent)));
        param.add (NamedQueryParams.param ("dataOd",dataOd.toTimestamp ()));
        param.add (NamedQueryParams.param ("dataDo",dataDo.toTimestamp ()));
        // Rows where the operator was an additional operator on Type 1, non-pending receipts.
        return NamedQueryParams.query(sesja, pobierzSQLKasaAddOperatorReceipts (true), param,
                new AddOperatorReceiptMapper (), closeSession);
    }

    public static RecordCursor readAddOperatorReceiptsByPosGroups(List<ProductRef2> posGroups, DatePeriod dataOd,
            DatePeriod dataDo, DbConnection3 sesja, boolean closeSession) throws DbException {
        List param = new ArrayList();
        param.add (NamedQueryParams.param ("dataOd",dataOd.toTimestamp ()));
        param.add (NamedQueryParams.param ("dataDo",dataDo.toTimestamp ()));
        // A null or empty posGroups list returns rows from all pos groups.
        return NamedQueryParams.query(sesja, pobierzSQLKasaAddOperatorReceiptsByPosGroup (true, posGroups), param,
                new AddOperatorReceiptMapper (), closeSession);
    }

    public static RecordCursor readMainOperatorReceipts(List<ProductRef2> operators, DatePeriod dataOd,
            DatePeriod dataDo, DbConnection3 sesja, boolean closeSession) throws DbException {
        List param = new ArrayList();
        param.add (NamedQueryParams.param ("dataOd",dataOd.toTimestamp ()));
        param.add (NamedQueryParams.param ("dataDo",dataDo.toTimestamp ()));
        // A null or empty operators list returns receipts of all main operators.
        return NamedQueryParams.query(sesja, pobierzSQLKasaMainOperatorReceipts (true, operators), param,
                new MainOperatorReceiptMapper (), closeSession);
    }

    public static RecordCursor readShiftReceipts(ProductRef2 shiftIdent, DbConnection3 sesja,
            boolean closeSession) throws DbException, RecordException {
        List param = new ArrayList();
        // The shift id is the first element of the shift identifier's int array; a RecordException
        // from the split passes out.
        param.add (NamedQueryParams.param ("shiftId",getIdConverter().getIntArrayValue(shiftIdent)[0]));
        return NamedQueryParams.query(sesja, pobierzSQLKasaShiftReceipts (true), param,
                new ShiftReceiptMapper (), closeSession);
    }

    public static RecordCursor readShiftPayments(ProductRef2 shiftIdent, DbConnection3 sesja,
            boolean closeSession) throws DbException {
        List param = new ArrayList();
        // Groups the shift's non-pending Type 1 payments by currency and payment form.
        param.add (NamedQueryParams.param ("shiftId",getIdConverter().getIntArrayValue(shiftIdent)[0]));
        return NamedQueryParams.query(sesja, pobierzSQLKasaShiftPayments (true), param,
                new ShiftPaymentMapper (), closeSession);
    }
    
    /**
     * Pobiera płatności pierwszego aktywnego dokumentu typu 5 na danym stanowisku,
     * wystawionego od podanej daty.
     * @param cura  data początkowa
     * @param pos  numer stanowiska
     * @param sesja  sesja
     * @param closeSession true to zamknac sesje po operacji
    */
    public static RecordList readReceiptIdsByDateAndPos(DatePeriod cura,int pos,
                                      DbConnection3 sesja,
                                      boolean closeSession) throws DbException{
        // Takes the earliest matching Type 5 receipt of the pos from cura's date onward and
        // returns its payment rows as a list. The WHERE tests OperatorShift.Type, so receipts
        // without a matching shift row are excluded even though the join is a left join. When
        // nothing matches, the list is empty.
        DataList result = new DataList (ValueType.STRUCT);
        String zapSQL="Select ReceiptId, PosId from Receipt left join OperatorShift on (Receipt.ShiftId = OperatorShift.ShiftId) where "+
                  "Receipt.type=:type  and OperationDate>=:date AND Receipt.Posid=:posId AND isActive=1 and OperatorShift.Type in ( 0,1,2) order by OperationDate";
        List param = new ArrayList();
        param.add (NamedQueryParams.param ("Type",5));
        param.add (NamedQueryParams.param ("date",cura.toSqlDate ()));
        param.add (NamedQueryParams.param ("posId",pos));
        // idMapper builds a ReceiptId key from the PosId and ReceiptId columns with the shared
        // converter.
        DataRecord td = NamedQueryParams.querySingle (sesja,zapSQL, param,
                                            NamedQueryParams.idMapper("receiptId", "PosId", "ReceiptId", idConverter),
                false);
        if(td!=null ){
            if(td.hasField("ReceiptId"))
            {
                // Payments are copied into the list before the cursor is closed, with false as its
                // close flag.
                RecordCursor cur = readReceiptPayments((ProductRef2) td.getRef("ReceiptId"),sesja,false);
                while(cur.next())
                {
                    DataRecord dr=cur.getRecord();
                    result.add(dr);
                }
                cur.close();
            }
        }
        return result;
    }
    
    /**
     * Pobiera płatności dokumentu.
     * @param sesja polaczenie z baza danych
     * @param rcptIdent identyfikator paragonu
     * @param zamknijSesje czy zamknac sesje po odczycie
     **/    
    public static RecordCursor readReceiptPayments(ProductRef2 rcptIdent, DbConnection3 sesja, boolean zamknijSesje) throws DbException{
        // Returns a cursor over the receipt's ReceiptPayment rows. The key is split with the
        // idConverter field directly, and the session is closed in finally when zamknijSesje is
        // set.
        try {
            String zapSQL = "Select PaymentFormId, CurrencyId, PosId, ReceiptId, Value, ValueInCurrency, Change, ChangeInCurrency, Description from ReceiptPayment where PosId = :PosId and ReceiptId = :ReceiptId";
            List param = new ArrayList();
            int[] dokIdent = idConverter.getIntArrayValue (rcptIdent);
            param.add (NamedQueryParams.param ("PosId",dokIdent[0]));
            param.add (NamedQueryParams.param ("ReceiptId",dokIdent[1]));
            return NamedQueryParams.query(sesja, zapSQL, param, new ReceiptPaymentMapper (), false);
        } catch (RecordException ex) {
            throw new DbException (ex.getMessage (),ex);
        } finally {
            if (zamknijSesje && sesja != null) sesja.close ();
        }
    }

    /**
     * Wraps DbTransactionException into DbCommitException so the transactional methods handle one
     * exception type.
     */
    private static void beginTransaction(DbConnection3 sesja) throws DbCommitException {
        try {
            sesja.beginTransaction ();
        } catch (DbTransactionException ex) {
            throw new DbCommitException (ex.getMessage (),ex);
        }
    }

    /**
     * Prints and rethrows both SQLException and DbTransactionException as DbCommitException, so a
     * failed commit surfaces to the caller's catch blocks.
     */
    private static void commitTransaction(DbConnection3 sesja) {
        try {
            sesja.commit ();
        } catch (SQLException ex) {
            ex.printStackTrace ();
            throw new DbCommitException (ex.getMessage (), ex);
        } catch (DbTransactionException ex) {
            ex.printStackTrace ();
            throw new DbCommitException (ex.getMessage (), ex);
        }
    }

    /**
     * Only prints rollback failures, so the exception that caused the rollback is the one the
     * caller rethrows.
     */
    private static void rollbackTransaction(DbConnection3 sesja) {
        try {
            sesja.rollback ();
        } catch (SQLException ex) {
            ex.printStackTrace ();
        } catch (DbTransactionException ex) {
            ex.printStackTrace ();
        }        
    }

    /**
     * Pobiera dokumenty z otwartym zleceniem serwisowym.
     * @param session polaczenie z baza danych
     */
    public static RecordCursor readOpenServiceReceipts(DbConnection3 session) throws DbException{
        // Selects receipts that have a type-49 description and no type-50 description, giving the
        // type-49 text as ReceiptServiceRequestId and the type-46 text as ReceipttransactionUUID.
        // Since rows start from ReceiptDescription, a receipt with two type-49 descriptions
        // appears twice. The cursor is opened with true as its close flag, so it takes over the
        // session.
        StringBuilder zapytanie = new StringBuilder();

        zapytanie.append("SELECT Receipt.ReceiptId, Receipt.PosId, Receipt.Type, Receipt.Creation, Receipt.DocNr, Receipt.CustomerCard,Receipt.TotalBrutto,  ");
        zapytanie.append(" ReceiptDescription.Description as ReceiptServiceRequestId, ");
        zapytanie.append("(Select  Description From ReceiptDescription WHERE ReceiptDescription.DescType=46 AND ReceiptDescription.ReceiptId=Receipt.ReceiptId AND ReceiptDescription.PosId=Receipt.PosId )as ReceipttransactionUUID ");
        zapytanie.append("FROM ReceiptDescription JOIN receipt ON  ");
        zapytanie.append("(Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId) ");
        zapytanie.append("WHERE (ReceiptDescription.DescType=49 ");
        zapytanie.append("AND NOT EXISTS(Select  * From ReceiptDescription  WHERE ReceiptDescription.DescType = 50 AND (ReceiptDescription.ReceiptId = Receipt.ReceiptId AND ReceiptDescription.PosId = Receipt.PosId) )) ");
        zapytanie.append("ORDER BY  Receipt.ReceiptId, Receipt.PosId ");

        return NamedQueryParams.query(session, zapytanie.toString(), NamedQueryParams.newParams(), new OpenServiceMapper (session), true);
    }

    /**
     * Pobiera rekord dokumentu w prostej formie tabelarycznej
     * @param dokumentIdent  typ Ident dokument.
     * @param session polaczenie do bazy danych
     * @param closeSession czy zamknac sesje
     */
    public static DataRecord readReceiptRecord(ProductRef2 dokumentIdent, DbConnection3 session,
            boolean closeSession) throws DbException, RecordException {
        // Reads the receipt row with ReceiptRecordMapper; errors are not wrapped, and the session
        // is closed in finally when asked.
        try {
                int[] dokIdent = getIdConverter().getIntArrayValue(dokumentIdent);
                List param = new ArrayList();
                param.add(NamedQueryParams.param("dPosId", dokIdent[0]));
                param.add(NamedQueryParams.param("dReceiptId", dokIdent[1]));
                return NamedQueryParams.querySingle(session,
                    "SELECT * FROM Receipt WHERE PosId=:dPosId AND ReceiptId=:dReceiptId", param,
                    new ReceiptRecordMapper(session), "B\u0142\u0105d w funkcji TDbLibReceipt.receiptReadById", false);
        } finally {
                if (closeSession) {
                    session.close();
                }
        }
    }

    /**
     * Pobiera identyfikator ostatniego aktywnego dokumentu danego typu na stanowisku.
     * @return Pobrany identyfikator dokumentu.
     */
    public static ProductRef2 readLastReceiptId (int pos, int docType, DbConnection3 session,
            boolean closeSession) throws DbException {
        // Orders by ReceiptId descending and reads only the first row, so the highest active id of
        // that type wins. With no row a null identifier is returned. The id is parsed from the
        // value's string form, so any numeric column type works; example pos 3 and value 42 give
        // the key (3, 42).
        try {
        	int posId = pos; 
			List param = new ArrayList();
			param.add(NamedQueryParams.param("dPosId", posId));
	        param.add(NamedQueryParams.param("dDocType", docType));
			String zapSQL = "SELECT ReceiptId FROM Receipt WHERE PosId = :dPosId AND Type = :dDocType AND IsActive = 1 ORDER BY Receipt.ReceiptId DESC";
			RecordCursor result = NamedQueryParams.query(session, zapSQL, param, (QueryOptions) null, false);

			DataRecord map = null;
			ProductRef2 id = IdentifierFactories.create().createNullIdentifier();
			if (result.next()) {
				map = result.getRecord();
				id = IdentifierFactories.create().createIntArrayIdentifier(posId, AmountFactory.parse(map.getValue("ReceiptId").toString()).intValue());
			}
			result.close();

            return id;
        } catch (Exception ex) {
            throw new DbException(ex.getMessage(), ex);
        } finally {
            if (closeSession) {
                session.close();
            }
        }
    }    
    
 

    // The names PosPremiumController calls these members by.
    public static RecordCursor findReceipts(DbConnection3 sesja, DocumentFormulaType type, DatePeriod dateFrom,
            DatePeriod dateTo, String docNo, String kartaKlienta, ProductRef2 posId, ProductRef2 uzytkownik)
            throws DbException {
        // Passes every argument unchanged to readReceiptList, including its handing of the session
        // to the returned cursor.
        return readReceiptList(sesja, type, dateFrom, dateTo, docNo, kartaKlienta, posId, uzytkownik);
    }

    public static DataRecord readForPrint(ProductRef2 dokumentIdent, boolean czyUlgi, DbConnection3 sesja,
            boolean closeSession) throws Exception {
        // Delegates unchanged; the print record is built exactly as in readReceiptForPrint.
        return readReceiptForPrint(dokumentIdent, czyUlgi, sesja, closeSession);
    }

    public static RecordList readOpeningPayments(DatePeriod cura, int pos, DbConnection3 sesja, boolean closeSession)
            throws DbException, ConfigException3 {
        // Delegates to readReceiptIdsByDateAndPos, which returns the payments of the first
        // matching Type 5 receipt.
        return readReceiptIdsByDateAndPos(cura, pos, sesja, closeSession);
    }

    public static ProductRef2 findReceiptRet(int pos, int docType, DbConnection3 session, boolean closeSession)
            throws DbException {
        // Returns the id of the highest active receipt of the type on the pos, or a null
        // identifier.
        return readLastReceiptId(pos, docType, session, closeSession);
    }

    public static RecordCursor findByDescriptionAndTotal(DbConnection3 sesja, String description, Amount totalPrice,
            IdentifierFactory idConverter) throws DbException {
        // Delegates with the caller's converter, which is passed on to the result mapper.
        return readReceiptsByDescriptionAndTotal(sesja, description, totalPrice, idConverter);
    }

    public static RecordCursor findDocuments(DbConnection3 sesja, DocumentFormulaType type, DatePeriod dateFrom,
            DatePeriod dateTo, String docNo, String kartaKlienta, ProductRef2 posId, ProductRef2 uzytkownik)
            throws DbException {
        // Same delegation as findReceipts.
        return readReceiptList(sesja, type, dateFrom, dateTo, docNo, kartaKlienta, posId, uzytkownik);
    }

    // Cancels (deactivates) a stored receipt of the cash point; with useTransaction in its own transaction.
    public static void cancelDocument(DbConnection3 session, ProductRef2 posId, ProductRef2 receiptId,
            boolean useTransaction, boolean closeSession) throws DbException {
        // Sets IsActive = 0 and stamps LastUpdate with the current time on the row keyed by
        // receiptId, split with a new IdentifierFactories.create(). DbException is rethrown as it
        // is and other failures are wrapped. Rollback errors are dropped, and the session is
        // closed in finally when asked.
        try {
            if (useTransaction) {
                session.beginTransaction();
            }
            int[] key = IdentifierFactories.create().getIntArrayValue(receiptId);
            ArrayList<unnamed.QueryParam2> p = DbConnectionFactory.newParams();
            p.add(DbConnectionFactory.param("PosId", Integer.valueOf(key[0])));
            p.add(DbConnectionFactory.param("ReceiptId", Integer.valueOf(key[1])));
            p.add(DbConnectionFactory.dateParam("LastUpdate", DateUtils.now().toTimestamp()));
            DbConnectionFactory.execute(session, "UPDATE Receipt SET IsActive = 0, LastUpdate = :LastUpdate"
                    + " WHERE PosId = :PosId AND ReceiptId = :ReceiptId", p, "", false);
            if (useTransaction) {
                session.commit();
            }
        } catch (Exception e) {
            if (useTransaction) {
                try {
                    session.rollback();
                } catch (Exception ignored) {
                }
            }
            throw e instanceof DbException ? (DbException) e : new DbException(e.getMessage(), e);
        } finally {
            if (closeSession) {
                session.close();
            }
        }
    }

    // Confirms a pending receipt: it is no longer pending.
    public static void confirmDocument(ProductRef2 receiptId, DbConnection3 session) throws DbException {
        // Clears IsPending on the receipt keyed by receiptId. It opens no transaction and never
        // closes the session, so both remain the caller's.
        int[] key = IdentifierFactories.create().getIntArrayValue(receiptId);
        ArrayList<unnamed.QueryParam2> p = DbConnectionFactory.newParams();
        p.add(DbConnectionFactory.param("PosId", Integer.valueOf(key[0])));
        p.add(DbConnectionFactory.param("ReceiptId", Integer.valueOf(key[1])));
        DbConnectionFactory.execute(session, "UPDATE Receipt SET IsPending = 0 WHERE PosId = :PosId AND ReceiptId = :ReceiptId", p, "", false);
    }

    // The receipt with the fields of the external data (when given) put over its own.
    public static DataRecord applyExternalData(DataRecord receipt, DataRecord external) {
        // With no external record the receipt argument itself is returned.
        if (external == null) {
            return receipt;
        }
        // External fields are put into the map one by one, so a field present in both records
        // takes the external value. Example: receipt {A:1, B:2} with external {B:3} gives {A:1,
        // B:3}.
        DataMap result = RecordUtils.toMap(receipt);
        java.util.Iterator<unnamed.DocumentField> fields = external.fieldIterator();
        while (fields.hasNext()) {
            unnamed.DocumentField field = fields.next();
            result.put(field.getName(), field.getValue());
        }
        return result;
    }

    // The document counter of the type for the date (DbLibDocument.getDocumentCounter).
    public static int readCounter(int docType, int slipType, DatePeriod date, DbConnection3 session, boolean useTransaction,
            boolean closeSession) throws DbException, unnamed.ServiceException {
        // All flags pass through unchanged, so transaction and session handling follow
        // DbLibDocument.getDocumentCounter.
        return DbLibDocument.getDocumentCounter(docType, slipType, date, session, useTransaction, closeSession);
    }

    // How many documents of the back-office types (above 1000) there are.
    public static int countDocuments(DbConnection3 session, boolean closeSession) throws DbException, unnamed.ServiceException {
        // The count and the session closing both come from DbLibDocument.countHighTypeReceipts.
        return DbLibDocument.countHighTypeReceipts(session, closeSession);
    }

    // Sets the document counter of the type for the date (DbLibDocument.linkReceiptCounter).
    public static void writeCounter(int docType, int slipType, DatePeriod date, int counter, DbConnection3 session,
            boolean useTransaction, boolean closeSession) throws DbException, unnamed.ServiceException {
        // The counter is written by DbLibDocument.linkReceiptCounter with the caller's transaction
        // and close flags.
        DbLibDocument.linkReceiptCounter(docType, slipType, date, counter, session, useTransaction, closeSession);
    }
}
