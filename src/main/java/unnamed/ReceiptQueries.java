package unnamed;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PospremiumDbController;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PosPremiumOperatorDb;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PremiumRegistry;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.ProductDbAccess;
import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pos72db.ContractDao;
import pl.com.galnolix.pos72db.CustomerDataExchange;
import pl.com.galnolix.pos72db.DateRangeMode;
import pl.com.galnolix.pos72db.DbLibDocument;
import pl.com.galnolix.pos72db.DescriptionType;
import pl.com.galnolix.pos72db.DocStatusChangeDao;
import pl.com.galnolix.pos72db.DocumentExtension;
import pl.com.galnolix.pos72db.DocumentFormulaType;
import pl.com.galnolix.pos72db.DocumentLink;
import pl.com.galnolix.pos72db.DocumentNumberDb;
import pl.com.galnolix.pos72db.ExternalReceipt;
import pl.com.galnolix.pos72db.InvoiceVatInfo;
import pl.com.galnolix.pos72db.ItemInfoWriter;
import pl.com.galnolix.pos72db.ItemPriceRecord;
import pl.com.galnolix.pos72db.LotClear;
import pl.com.galnolix.pos72db.LotPosting;
import pl.com.galnolix.pos72db.LotQueries;
import pl.com.galnolix.pos72db.LotStore;
import pl.com.galnolix.pos72db.LoyaltyPointsDao;
import pl.com.galnolix.pos72db.LoyaltyRules;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import pl.com.galnolix.pos72db.PosDbOperator;
import pl.com.galnolix.pos72db.ReceiptCurrency;
import pl.com.galnolix.pos72db.ReceiptItem2;
import pl.com.galnolix.pos72db.ReceiptItem;
import pl.com.galnolix.pos72db.ReceiptLink;
import pl.com.galnolix.pos72db.ReceiptPaymentForm;
import pl.com.galnolix.pos72db.StockDbLib;
import pl.com.galnolix.pos72db.StockMovement;
import pl.com.galnolix.pos72db.StoreDao;

/**
 * The class has only static members. Each method takes its connection and identifier factory from
 * the caller, so one call never depends on another call's connection; the premium handler below is
 * the only state they share.
 */
public class ReceiptQueries {
    /**
     * Stays null until setPosPremium runs. saveReceipt uses it, when it is not null, to allocate
     * counters for new type 1015 and 31 documents. The type 1015 and 1026 update numbering and the
     * cancellation update in writeDocument call it directly.
     */
    private static PospremiumDbController premiumHandler = null;

    /**
     * Replaces the one handler held in the static field, so every later caller in the process uses
     * the handler passed last.
     */
    static public void setPosPremium(PospremiumDbController _premiumHandler ){
        premiumHandler = _premiumHandler;
    }

    /**
     * Builds the column list and the VALUES list from the same flags in the same order, so each
     * optional column lines up with its named parameter. Example: withCustomerId and
     * withOperatorId true, the rest false, gives columns
     * "...PendingOwner,CustomerId,OperatorId,DocCounter..." and values
     * ":PendingOwner,:CustomerId,:OperatorId,:DocCounter...". For every flag that is set, the
     * caller must bind the matching parameter.
     */
    private static String buildInsertReceiptSql(boolean withCustomerId,boolean withTaxPayerId,boolean withOperatorId,boolean withShiftId,boolean withExternalId
            ,boolean bAsIs, boolean addCreation, boolean extType, boolean prmsupport) {
        // These five columns are always present, so :PosId, :IsActive, :Type, :IsPending and
        // :PendingOwner must be bound on every insert.
        String retval = "INSERT INTO Receipt(PosId,isActive,Type,IsPending,PendingOwner,";
        if(withCustomerId)
            retval = retval + "CustomerId,";
        if(prmsupport)
            retval = retval + "CustomerCard,";
        if(withTaxPayerId)
            retval = retval + "TaxPayerId,";
        if(withOperatorId)
            retval = retval + "OperatorId,";
        if(withShiftId)
            retval = retval + "ShiftId,";
        if(withExternalId)
            retval = retval + "ExternalId,";
        if(bAsIs)
            retval = retval + "DocumentSource,";
        if(extType)
            retval = retval + "ExtType,";

        // This closes the column list with the fixed columns. PrinterStatus, Creation and
        // LastUpdate get literals or server time in the VALUES part below rather than caller
        // parameters, except for :Creation when addCreation is set.
        retval = retval + "DocCounter,DocNr,OperationDate,TotalBrutto,TotalNetto,TotalToPay,StoreId,PrinterStatus,Creation,LastUpdate, PriceLevel) VALUES (:PosId,:IsActive,:Type,:IsPending,:PendingOwner,";
        if(withCustomerId)
            retval = retval + ":CustomerId,";
        if(prmsupport)
            retval = retval + ":CustomerCard,";
        if(withTaxPayerId)
            retval = retval + ":TaxPayerId,";
        if(withOperatorId)
            retval = retval + ":OperatorId,";
        if(withShiftId)
            retval = retval + ":ShiftId,";
        if(withExternalId)
            retval = retval + ":ExternalId,";
        if(bAsIs)
            retval = retval + ":DocumentSource,";
        if(extType)
            retval = retval + ":ExtType,";

        // PrinterStatus gets the literal 0 here, so no parameter for it exists and none needs to
        // be bound.
        retval = retval + ":DocCounter,:DocNr,:OperationDate,:TotalBrutto,:TotalNetto,:TotalToPay,:StoreId,0";

        // With addCreation, Creation takes the caller's :Creation and LastUpdate the server time.
        // Otherwise both columns take getDate(), so a new row's creation time equals its insert
        // time.
        if(addCreation)
            retval = retval + ", :Creation, getDate()";
        else
            retval = retval + ",getDate(),getDate()";

        // PriceLevel ends every insert, so :PriceLevel must always be bound; saveReceipt binds
        // SqlType.INTEGER when the header has no PriceLevel.
        retval = retval + " , :PriceLevel )";

        return retval;
    }

    /**
     * Changes only the DocExt row; updateReceiptStatus follows it with a separate update of the
     * Receipt row's IsPending.
     */
    private static String updateDocExtStatusSql() {
        return "UPDATE DocExt SET Status=:Status WHERE PosId=:PosId AND ReceiptId=:ReceiptId";
    }

    /**
     * Used by updateReceiptDocument to set pending state, shift and operator together, with
     * LastUpdate stamped by the database clock. Without bAsIs, DocumentSource keeps its stored
     * value.
     */
    private static String buildUpdateReceiptPendingSql(boolean bAsIs) {
        StringBuffer sb = new StringBuffer();
        sb.append( "UPDATE Receipt SET IsPending=:IsPending , ShiftId = :ShiftId , OperatorId=:OperatorId, LastUpdate=GetDate() " );
        // When bAsIs is set, DocumentSource becomes the literal 2 and no parameter is needed for
        // it.
        if(bAsIs)
            sb.append( " ,DocumentSource = 2");
        sb.append( " WHERE ReceiptId=:ReceiptId AND PosId=:PosId");
        return sb.toString();
    }

    /**
     * Sets owner and pending state in one statement and, unlike the plain pending update, leaves
     * LastUpdate untouched, so lists filtered on LastUpdate do not see this change.
     */
    private static String updateReceiptPendingOwnerSql() {
        return "UPDATE Receipt SET PendingOwner=:PendingOwner, IsPending=:IsPending WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
    }

    /**
     * The flags mean the same as in the insert builder but come in a different order. Each
     * optional SET fragment ends with ", " so the fixed part can follow it. In saveReceipt,
     * bUpdatePendingOwner and bAsIs are both true only for document type 1006.
     */
    private static String buildUpdateReceiptSql(boolean withCustomerId, boolean withTaxPayerId, boolean withOperatorId, boolean withShiftId, boolean withExternalId, boolean bGetDate, boolean bUpdatePendingOwner,boolean bAsIs , boolean extType, boolean bcstcardsupport) {
        String retval = "UPDATE Receipt SET isActive=:IsActive,";
        if(withCustomerId)
            retval = retval + "CustomerId=:CustomerId, ";
        if(bcstcardsupport)
            retval = retval + "CustomerCard=:CustomerCard, ";
        if(withTaxPayerId)
            retval = retval + "TaxPayerId=:TaxPayerId, ";
        if(withOperatorId)
            retval = retval + "OperatorId =:OperatorId, ";
        if(withShiftId)
            retval = retval + "ShiftId=:ShiftId, ";
        if(withExternalId)
            retval = retval + "ExternalId=:ExternalId, ";
        // The fixed part always rewrites type, number, counter, dates, totals, store and
        // IsPending. An update therefore replaces these header values completely; only the
        // optional columns keep their stored values when their flag is off.
        retval = retval + "DocCounter=:DocCounter,DocNr=:DocNr,Type=:Type,OperationDate=:OperationDate,TotalBrutto=:TotalBrutto,TotalNetto=:TotalNetto,TotalToPay=:TotalToPay,StoreId=:StoreId, IsPending=:IsPending,LastUpdate=   ";
        // When bGetDate is false the caller must bind :LastUpdate; saveReceipt does so from
        // LastUpdateReclamation and then passes false here.
        if(bGetDate)
            retval = retval + " getDate() ";
        else
            retval = retval + ":LastUpdate ";
        // saveReceipt binds :PendingOwner on every call, so this optional fragment always has its
        // parameter whichever way the flag goes.
        if(bUpdatePendingOwner)
            retval = retval + ", PendingOwner = :PendingOwner ";
        // :DocumentSource is also always bound by saveReceipt; for type 1006 it holds 2.
        if(bAsIs)
            retval = retval + ", DocumentSource = :DocumentSource ";
        if(extType)
            retval = retval + ", ExtType = :ExtType ";
        // PriceLevel is rewritten on every update, with the value saveReceipt bound
        // (SqlType.INTEGER when the header had none).
        retval = retval + " , PriceLevel = :PriceLevel ";
        retval = retval + "WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
        return retval;
    }

    /**
     * Used by createDocument, whose parameter list has already received DocNr and DocCounter from
     * allocateDocNumber.
     */
    private static String updateReceiptCountersSql() {
        return "UPDATE Receipt SET DocCounter=:DocCounter,DocNr=:DocNr WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
    }

    /**
     * Used by setPendingStatus and updateReceiptStatus. Stamping LastUpdate lets the
     * LastUpdate-based queries (queryReceipts, findReceiptsByTypes) pick up the change.
     */
    private static String updateReceiptPendingSql() {
        return "UPDATE Receipt SET IsPending=:IsPending, LastUpdate=getDate() WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
    }

    /**
     * Used by updateExternalId; only the ExternalId column changes.
     */
    private static String updateReceiptExternalIdSql() {
        return "UPDATE Receipt SET ExternalId=:ExternalId WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    /**
     * Only DeliveryDateTime changes, and only when a DocExt row already exists for the document.
     */
    private static String updateDocExtDeliveryDateSql() {
        return "update DocExt set DeliveryDateTime= :DeliveryDateTime where posId = :PosId and ReceiptId = :ReceiptId";
    }

    /**
     * This and the other delete statements are keyed by PosId and ReceiptId and are run in a set
     * order by deleteReceiptData and deleteReceiptLinks.
     */
    private static String deleteDocItemExtsSql() {
        return "DELETE FROM DocItemExt WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    /**
     * Keyed by ReceiptItemId alone, without the document key; deleteReceiptItemData uses it for a
     * single item.
     */
    private static String deleteDocItemExtByReceiptItemIdSql() {
        return "DELETE FROM DocItemExt WHERE ReceiptItemId=:ReceiptItemId ";
    }

    /**
     * Removes the status history that DocStatusChangeDao.recordStatusChange adds in writeDocument.
     */
    private static String deleteDocStatusChangesSql() {
        return "DELETE FROM DocStatusChange WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }


    private static String deleteDocExtSql() {
        return "DELETE FROM DocExt WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    /**
     * Removes links where this document is the first party. The next statement removes those where
     * it is the second, so together they clear the document from every link.
     */
    private static String deleteReceiptToReceiptSql() {
        return "DELETE FROM ReceiptToReceipt WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    /**
     * Links written with this document as PosId2/ReceiptId2, as in the ConnectedDocumentTable
     * branch of writeDocument, are removed here.
     */
    private static String deleteReceiptToReceiptBackRefSql() {
        return "DELETE FROM ReceiptToReceipt WHERE PosId2=:PosId AND ReceiptId2=:ReceiptId ";
    }

    /**
     * Removes the VAT rows that DbLibDocument.writeVatRateInfo writes in writeDocument.
     */
    private static String deleteReceiptVatSql() {
        return "DELETE FROM ReceiptVat WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    /**
     * Payment rows are removed before the currency rows they sit under (next statement) when
     * deleteReceiptData runs.
     */
    private static String deleteReceiptPaymentSql() {
        return "DELETE FROM ReceiptPayment WHERE PosId=:PosId AND ReceiptId=:ReceiptId";
    }

    private static String deleteReceiptCurrencySql() {
        return "DELETE FROM ReceiptCurrency WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    /**
     * Removes all items of the document; deleteReceiptItemsAfter appends a condition to the same
     * text to keep the lower item ids.
     */
    private static String deleteReceiptItemsSql() {
        return "DELETE FROM ReceiptItem WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    private static String deleteReceiptItemByIdSql() {
        return "DELETE FROM ReceiptItem WHERE ReceiptItemId=:ReceiptItemId ";
    }

    /**
     * Index rows carry the stock quantity (type 23) and GroupGTU (type 27) values read back by the
     * item queries.
     */
    private static String deleteReceiptItemIndexesSql() {
        return "DELETE FROM ReceiptItemIndex WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    private static String deleteReceiptItemIndexByIdSql() {
        return "DELETE FROM ReceiptItemIndex WHERE ReceiptItemId=:ReceiptItemId ";
    }

    private static String deleteReceiptDescriptionSql() {
        return "DELETE FROM ReceiptDescription WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    /**
     * Removes only the clears this document itself made, keyed by its own ReceiptId and PosId.
     */
    private static String deleteLotClearSql() {
        return "DELETE FROM LotClear WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    /**
     * Removes clears made by any document against lots this document stored, not only its own.
     * Because the subquery reads LotStore, it has to run before deleteLotStoresSql;
     * deleteReceiptData runs it only for type 1017.
     */
    private static String deleteLotClearByStoreSql() {
        return "DELETE FROM LotClear WHERE LotId IN(SELECT Lotid FROM LotStore WHERE PosId=:PosId AND ReceiptId=:ReceiptId) ";
    }

    /**
     * Removes the lots this document created; it comes after every statement that finds lots
     * through LotStore.
     */
    private static String deleteLotStoresSql() {
        return "DELETE FROM LotStore WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    /**
     * Finds the lots through LotStore, so it must run before deleteLotStoresSql removes those
     * rows; deleteReceiptData runs it first.
     */
    private static String deleteLotStoreParamsSql() {
        return "DELETE FROM LotStoreParam WHERE LotId IN ( Select LotId FROM LotStore WHERE PosId=:PosId AND ReceiptId=:ReceiptId  )";
    }

    /**
     * The LEFT JOIN keeps receipts without a DocExt row; their DocExt columns come back null.
     * OperatorExtId is read through a correlated subquery, so a receipt without an operator gets
     * null. loadDocument uses this text.
     */
    private static String selectReceiptWithExtSql() {
        return "SELECT Receipt.* " +
                ", docExt.IssueDateTime,docExt.DeliveryDateTime,docExt.TotalRetailVat,docExt.ExternalDocNumber" +
                ", docExt.Value1, docExt.Value2, docExt.Value3,docExt.Value4,docExt.Value5" +
                ", (select ExternalId from Operator op where op.OperatorId = Receipt.OperatorId) as OperatorExtId ," +
                " docExt.Status " +
                " FROM Receipt LEFT JOIN DocExt ON (Receipt.ReceiptId=DocExt.ReceiptId AND Receipt.PosId = DocExt.PosId) " +
                "WHERE Receipt.PosId=:PosId AND Receipt.ReceiptId=:ReceiptId";
    }

    /**
     * Matches ExternalId across all POS ids; findReceiptByExternalId relies on it to find a
     * document to update in saveReceipt.
     */
    private static String selectReceiptByExternalIdSql() {
        return "SELECT * FROM Receipt  WHERE externalId=:externalId ";
    }

    /**
     * The named parameters differ in case (:receiptId, :PosId); findReceipt binds "posId" and
     * "receiptId".
     */
    private static String selectReceiptByIdSql() {
        return "SELECT * FROM Receipt WHERE receiptId=:receiptId AND posId=:PosId ";
    }

    /**
     * Matches DocNr across all document types and POS ids; used by findReceiptByDocNr(String,
     * ...).
     */
    private static String selectReceiptByDocNrSql() {
        return "SELECT * FROM Receipt  WHERE DocNr=:DocNr ";
    }

    /**
     * Narrowed by Type as well and returns only the key columns, which
     * findReceiptByDocNr(DbConnection3, ...) turns into a two-part identifier.
     */
    private static String selectReceiptIdsByDocNrSql() {
        return "SELECT Receipt.ReceiptId,Receipt.PosId FROM Receipt  WHERE DocNr=:DocNr  AND Type = :type";
    }

    /**
     * Joins DocItemExt for the price detail written by buildReceiptItem through ItemPriceRecord,
     * and Product, ProductGroup and UnitName for display names. LEFT JOINs keep items whose
     * product or extension row is missing.
     */
    private static String selectReceiptItemsSql(boolean online) {
        String onlinepart = "";

        // stockQuantity reads the index value of type 23, the type buildReceiptItem gives the
        // StockQuantity movement for types 1003, 1012, 1017 and 1018.
        if(online)
            onlinepart = " , (SELECT ReceiptItemIndex.ItemIndex  FROM ReceiptItemIndex WHERE ReceiptItemIndex.ReceiptItemId = ReceiptItem.receiptItemId AND ReceiptItemIndex.ReceiptId = ReceiptItem.ReceiptId AND ReceiptItemIndex.PosId = ReceiptItem.PosId  AND ReceiptItemIndex.Type = 23 )  AS stockQuantity ";
        // GroupGTU comes from the type 27 index value, the type buildReceiptItem uses for an
        // item's GroupGTU info, and is present whatever the online flag.
        return "SELECT ReceiptItem.* " +
                ",DocItemExt.OldRetailPriceBrutto "+
                ",DocItemExt.OldRetailPriceNetto "+
                " "+
                ",DocItemExt.RetailPriceBrutto "+
                ",DocItemExt.RetailPriceNetto "+
                ",DocItemExt.CorrectedPurchasePriceBrutto "+
                " "+
                ",DocItemExt.CorrectedPurchasePriceNetto "+
                ",DocItemExt.DefaultPurchasePriceNetto "+
                ",DocItemExt.DefaultPurchasePriceBrutto "+
                " "+
                ",DocItemExt.PurchasePriceNetto "+
                ",DocItemExt.PurchasePriceBrutto "+
                ",DocItemExt.OriginalTotalRetailBrutto "+
                " "+
                ",DocItemExt.OriginalTotalRetailNetto "+
                " "+
                ",DocItemExt.OriginalTotalPurchaseBrutto "+
                ",DocItemExt.OriginalTotalPurchaseNetto "+
                " "+
                ",DocItemExt.OriginalQuantity "+
                ",DocItemExt.CorrectedTotalRetailBrutto "+
                ",DocItemExt.CorrectedTotalRetailNetto "+
                " "+
                ",DocItemExt.CorrectedTotalPurchaseBrutto "+
                ",DocItemExt.CorrectedTotalPurchaseNetto "+
                "  "+
                ",DocItemExt.IsActive "+
                ",DocItemExt.IsSourcePurchaseValueBrutto "+
                " "+
                ",DocItemExt.IsSourceRetailValueBrutto "+
                " "+
                ",DocItemExt.IsSourcePriceValueQuantity "+
                ",DocItemExt.IsPriceRetailPurchase"+
                ", Product.Name, Product.GroupId, ProductGroup.Name as ProductGroupName,  UnitName.Name as UnitName, Product.Indeks, Product.HideOnPos "+onlinepart +
                " , (SELECT ReceiptItemIndex.ItemIndex  FROM ReceiptItemIndex WHERE ReceiptItemIndex.ReceiptItemId = ReceiptItem.receiptItemId AND ReceiptItemIndex.ReceiptId = ReceiptItem.ReceiptId AND ReceiptItemIndex.PosId = ReceiptItem.PosId  AND ReceiptItemIndex.Type = 27 )  AS GroupGTU " +
                "FROM ReceiptItem  LEFT JOIN DocItemExt ON ReceiptItem.ReceiptId= DocItemExt.ReceiptId AND ReceiptItem.PosId= DocItemExt.PosId AND ReceiptItem.ReceiptItemId = DocItemExt.ReceiptItemId " +
                "  LEFT JOIN Product on (ReceiptItem.ProductId = Product.ProductId)  LEFT JOIN ProductGroup on (Product.GroupId = ProductGroup.GroupId) LEFT JOIN UnitName on (Product.UnitNameId = UnitName.UnitNameId) " +
                "WHERE ReceiptItem.ReceiptId=:ReceiptId AND ReceiptItem.PosId=:PosId ";
    }

    /**
     * Sorting by ReceiptItemId gives loadReceiptItems a stable item order from call to call.
     */
    private static String selectReceiptItemsOrderedSql(boolean withStockQuantity) {
        return selectReceiptItemsSql(withStockQuantity) + " ORDER BY ReceiptItem.ReceiptItemId ";
    }

    /**
     * Same columns as selectReceiptItemsSql. Instead of limiting rows itself, it starts with TOP
     * (:partSize) on databases other than MySQL and PostgreSQL; for those two,
     * selectReceiptItemsAfterSql appends LIMIT after its ORDER BY.
     */
    static private String selectReceiptItemsPagedSql(boolean stockQuantity, DbConnection3 con) {
        String onlinepart = "";
        if(stockQuantity)
            onlinepart = " , (SELECT ReceiptItemIndex.ItemIndex  FROM ReceiptItemIndex WHERE ReceiptItemIndex.ReceiptItemId = ReceiptItem.receiptItemId AND ReceiptItemIndex.ReceiptId = ReceiptItem.ReceiptId AND ReceiptItemIndex.PosId = ReceiptItem.PosId  AND ReceiptItemIndex.Type = 23 )  AS stockQuantity ";

        // Same type 27 subquery as in selectReceiptItemsSql, kept in a variable so it follows the
        // optional stockQuantity column.
        String gtu = " , (SELECT ReceiptItemIndex.ItemIndex  FROM ReceiptItemIndex WHERE ReceiptItemIndex.ReceiptItemId = ReceiptItem.receiptItemId AND ReceiptItemIndex.ReceiptId = ReceiptItem.ReceiptId AND ReceiptItemIndex.PosId = ReceiptItem.PosId  AND ReceiptItemIndex.Type = 27 )  AS GroupGTU ";

        // MySQL and PostgreSQL page with LIMIT, other databases with TOP
        String retval = "SELECT ";
        if ( (con.getDbType() != DbType.MYSQL)
                && (con.getDbType() != DbType.POSTGRESQL)
                )
            retval = retval + " TOP (:partSize) ";

        // The WHERE clause ends without ORDER BY so selectReceiptItemsAfterSql can add the id
        // boundary before sorting.
        retval = retval + " ReceiptItem.* " +
                ",DocItemExt.OldRetailPriceBrutto "+
                ",DocItemExt.OldRetailPriceNetto "+
                " "+
                ",DocItemExt.RetailPriceBrutto "+
                ",DocItemExt.RetailPriceNetto "+
                ",DocItemExt.CorrectedPurchasePriceBrutto "+
                " "+
                ",DocItemExt.CorrectedPurchasePriceNetto "+
                ",DocItemExt.DefaultPurchasePriceNetto "+
                ",DocItemExt.DefaultPurchasePriceBrutto "+
                " "+
                ",DocItemExt.PurchasePriceNetto "+
                ",DocItemExt.PurchasePriceBrutto "+
                ",DocItemExt.OriginalTotalRetailBrutto "+
                " "+
                ",DocItemExt.OriginalTotalRetailNetto "+
                " "+
                ",DocItemExt.OriginalTotalPurchaseBrutto "+
                ",DocItemExt.OriginalTotalPurchaseNetto "+
                " "+
                ",DocItemExt.OriginalQuantity "+
                ",DocItemExt.CorrectedTotalRetailBrutto "+
                ",DocItemExt.CorrectedTotalRetailNetto "+
                " "+
                ",DocItemExt.CorrectedTotalPurchaseBrutto "+
                ",DocItemExt.CorrectedTotalPurchaseNetto "+
                "  "+
                ",DocItemExt.IsActive "+
                ",DocItemExt.IsSourcePurchaseValueBrutto "+
                " "+
                ",DocItemExt.IsSourceRetailValueBrutto "+
                " "+
                ",DocItemExt.IsSourcePriceValueQuantity "+
                ",DocItemExt.IsPriceRetailPurchase"+
                ", Product.Name, Product.GroupId, ProductGroup.Name as ProductGroupName,  UnitName.Name as UnitName, Product.Indeks, Product.HideOnPos "+onlinepart + gtu +
                "FROM ReceiptItem  LEFT JOIN DocItemExt ON ReceiptItem.ReceiptId= DocItemExt.ReceiptId AND ReceiptItem.PosId= DocItemExt.PosId AND ReceiptItem.ReceiptItemId = DocItemExt.ReceiptItemId " +
                "  LEFT JOIN Product on (ReceiptItem.ProductId = Product.ProductId)  LEFT JOIN ProductGroup on (Product.GroupId = ProductGroup.GroupId) LEFT JOIN UnitName on (Product.UnitNameId = UnitName.UnitNameId) " +
                "WHERE ReceiptItem.ReceiptId=:ReceiptId AND ReceiptItem.PosId=:PosId ";

        return retval;
    }

    /**
     * Keyset paging: returns up to :partSize items whose id is above :dlastMaxReceiptItemId, in id
     * order. Example: partSize 50 and boundary 120 give the next 50 items with ids 121 and up. The
     * stock quantity column is never requested here.
     */
    private static String selectReceiptItemsAfterSql(DbConnection3 con) {

        // The boundary condition joins the WHERE clause with "and", so :dlastMaxReceiptItemId must
        // be bound even for the first page; loadReceiptItemsPage binds -1 then.
        String retval = selectReceiptItemsPagedSql(false, con ) + " and ReceiptItem.ReceiptItemId > :dlastMaxReceiptItemId  ORDER BY ReceiptItem.ReceiptItemId ";

        // On these two databases the row cap comes last, after ORDER BY, where LIMIT has to stand.
        if ( (con.getDbType() == DbType.MYSQL)
                || (con.getDbType() == DbType.POSTGRESQL) )
            retval = retval + " LIMIT :partSize ";

        return retval;
    }


    /**
     * Returns the first part*partSize item ids in id order; loadReceiptItemsPage takes the largest
     * as the boundary for the requested page. Example: part 2 and partSize 50 return the first 100
     * ids, so page 2 starts after the 100th item.
     */
    static private String selectReceiptItemIdsPagedSql(DbConnection3 con) {
        String retval = "SELECT ";
        // TOP takes the product of :part and :partSize, which the database computes.
        if ( (con.getDbType() != DbType.MYSQL)
                && (con.getDbType() != DbType.POSTGRESQL) )
            retval = retval + " TOP ((:part * :partSize)) ";

        retval = retval + " ReceiptItem.ReceiptItemId " +
                " FROM ReceiptItem " +
                " WHERE ReceiptItem.ReceiptId=:ReceiptId AND ReceiptItem.PosId=:PosId " +
                " ORDER BY ReceiptItem.ReceiptItemId";

        // LIMIT takes :partLimit, which loadReceiptItemsPage sets to page*pageSize, so both forms
        // return the same count.
        if ( (con.getDbType() == DbType.MYSQL)
                || (con.getDbType() == DbType.POSTGRESQL) )
            retval = retval + " LIMIT :partLimit ";


        return retval;
    }

    /**
     * Gives one row per currency and payment form: a currency paid with two forms appears twice,
     * one without payments appears once with null payment columns. Sorting by CurrencyId keeps a
     * currency's rows together for CurrencyRowMapper.
     */
    private static String selectReceiptCurrenciesSql() {
        return "SELECT ReceiptCurrency.*, Currency.isActive, Currency.Name, Currency.Rate, Currency.Code,Currency.isDefault,  Currency.IsPayOUtAllowed, Currency.ExternalId, "+
                "ReceiptPayment.PaymentFormId,  ReceiptPayment.Value , ReceiptPayment.ValueInCurrency,  ReceiptPayment.Change, ReceiptPayment.ChangeInCurrency, ReceiptPayment.Description,  "+
                "PaymentForm.Name as PaymentFormName, PaymentForm.isChangeAllowed,  PaymentForm.Type,PaymentForm.isActive as PaymentFormIsActive, PaymentForm.ExternalId, PaymentForm.CardPaymentService  "+
                "FROM ReceiptCurrency  "+
                "LEFT JOIN Currency on ReceiptCurrency.CurrencyId=Currency.CurrencyId  "+
                "LEFT JOIN ReceiptPayment ON "+
                "       ReceiptCurrency.ReceiptId = ReceiptPayment.ReceiptId "+
                "       AND  ReceiptCurrency.PosId = ReceiptPayment.PosId "+
                "       AND  ReceiptCurrency.CurrencyId = ReceiptPayment.CurrencyId "+
                "LEFT JOIN PaymentForm ON ReceiptPayment.PaymentFormId = PaymentForm.PaymentFormId "+
                "WHERE ReceiptCurrency.ReceiptId=:ReceiptId AND ReceiptCurrency.PosId=:PosId ORDER BY  Currency.CurrencyId";
    }

    /**
     * Reads the DocItemExt row of one item by its full three-part key; loadReceiptItem keeps the
     * last row if several come back.
     */
    private static String selectDocItemExtSql() {
        return "SELECT * FROM DocItemExt WHERE DocItemExt.PosId=:PosId AND DocItemExt.ReceiptId=:ReceiptId AND DocItemExt.ReceiptItemId=:ReceiptItemId";
    }

    private static String selectReceiptVatSql() {
        return "SELECT * FROM ReceiptVat WHERE ReceiptVat.ReceiptId=:ReceiptId AND ReceiptVat.PosId=:PosId";
    }


    /**
     * additionalColumns must start with a comma (connectedReceiptColumns returns that form), and
     * additionalJoins are inserted before the DocExt join, so they cannot refer to DocExt. The
     * result ends after FROM and joins; callers append WHERE and ORDER BY.
     */
    private static String selectReceiptJoinedSql( String additionalColumns, String additionalJoins ) {
        return "SELECT Receipt.*, Operator.FirstName , Operator.FamilyName , Customer.Name as CustomerName , Customer.ShopNumber as CustomerShopNumber , DocExt.Status, DocExt.ExternalDocNumber, DocExt.IssueDateTime, DocExt.DeliveryDateTime "+
                ", (select Number from Pos where Pos.PosId=Receipt.PosId) as PosNumber " + additionalColumns  +
                " FROM Receipt " +
                " LEFT JOIN Operator ON (Receipt.OperatorId=Operator.OperatorId)" +
                " LEFT JOIN Customer ON (Receipt.CustomerId=Customer.CustomerId)" + additionalJoins +
                " LEFT JOIN DocExt ON (Receipt.ReceiptId= DocExt.ReceiptId AND Receipt.PosId= DocExt.PosId) ";
    }

    /**
     * Same as selectReceiptJoinedSql except that DocExt.Status is left out of the column list.
     */
    private static String selectReceiptJoinedWithoutStatusSql( String additionalColumns, String additionalJoins ) {
        return "SELECT Receipt.*, Operator.FirstName , Operator.FamilyName , Customer.Name as CustomerName , Customer.ShopNumber as CustomerShopNumber , DocExt.ExternalDocNumber, DocExt.IssueDateTime, DocExt.DeliveryDateTime "+
                ", (select Number from Pos where Pos.PosId=Receipt.PosId) as PosNumber " + additionalColumns  +
                " FROM Receipt " +
                " LEFT JOIN Operator ON (Receipt.OperatorId=Operator.OperatorId) " +
                " LEFT JOIN Customer ON (Receipt.CustomerId=Customer.CustomerId) " + additionalJoins +
                " LEFT JOIN DocExt ON (Receipt.ReceiptId= DocExt.ReceiptId AND Receipt.PosId= DocExt.PosId) ";
    }




    /**
     * The main write path for one document, with steps in this order: optional transaction; header
     * insert or update; optional clearing of old child rows; links, operator link, VAT, currencies
     * and payments; items; DocExt; stock; loyalty; descriptions; status. Any failure rolls back
     * only a transaction this call opened and surfaces as ServiceException. The result is the
     * header merged with the saved header values and, when every item was saved, the DocItems with
     * their new ids.
     */
    static DataRecord writeDocument(
            DataRecord header,
            ProductRef2 docIdParam,
            ProductRef2 externalDocIdParam,
            String userId,
            DbConnection3 botconn,
            String xdbName,
            IdentifierFactory dbIdsFactory,
            int warehouseType,
            String receiptNrSequenceName,
            boolean isWritingStockDocuments,
            int spaceMignt_qiantity,
            boolean openTransaction,
            boolean closeDbConnection,
            Callback progressOperator,
            int accuracyOfQuantity,
            boolean clearReceiptItems,
            boolean addItemsToNotExists,
            boolean changeNumberTaxDocument
            ) throws ServiceException, ConfigException {

        // The outer try catches failures that happen before or outside the inner block, such as
        // reading DocumentType or clearing old rows, and its finally closes the connection on
        // request whatever the outcome.
        try {
            DataMap result = new DataMap();

            // docType is read once and used by every type branch below, except one place further
            // down that reads DocumentType from the header again.
            int docType = header.getInteger("DocumentType");

            // With openTransaction false the caller owns the transaction, and every rollback and
            // commit in this method is skipped as well.
            if (openTransaction) {
                beginTransaction(botconn);
            }

            // prevDocId is used in two ways: as saveReceipt's posId, which gives a new row its
            // PosId, and as the source argument of the description writes. For type 33 it is the
            // external document id parameter instead.
            ProductRef2 prevDocId = docIdParam;
            if (docType == 33) {
                prevDocId = externalDocIdParam;
            }

            // The arguments go to saveReceipt by position: warehouseType becomes its pending
            // state, receiptNrSequenceName the pending owner, userId the number format,
            // spaceMignt_qiantity the POS number, xdbName the unique-key argument of the insert,
            // and accuracyOfQuantity the document index.
            DataRecord updatedDoc = saveReceipt(botconn, header,
                    warehouseType, receiptNrSequenceName, userId, prevDocId,
                    spaceMignt_qiantity, dbIdsFactory, xdbName, accuracyOfQuantity);

            // saveReceipt puts WasUpdated only on its update branch, so a missing key means a new
            // row was inserted.
            boolean isReceiptUpdate = updatedDoc.has("WasUpdated") && updatedDoc.getBoolean("WasUpdated");

            // Clearing runs only for an update. deleteReceiptData removes items, lots, payments,
            // currencies, VAT rows, links, status history and descriptions, so the writes below
            // rebuild them from the header instead of adding to the old rows.
            if (isReceiptUpdate && clearReceiptItems) {
                deleteReceiptData(
                        updatedDoc.getRef("DocId"), docType,
                        botconn, dbIdsFactory);
            }

            // The inner try covers every child write, so any failure after the header save reaches
            // its catch and rolls back.
            try {
                ProductRef2 docId = updatedDoc.getRef("DocId");

                // Index 0 is the POS id and index 1 the receipt id; the ReceiptLink,
                // ExternalReceipt and description writes below use this pair.
                int[] dbAndrcptIds = dbIdsFactory.getIntArrayValue(docId);
                int dbId = dbAndrcptIds[0];
                int rctId = dbAndrcptIds[1];

                // ConnectedDocument

                if (header.has("ConnectedDocumentTable")) {
                    // In ConnectedDocumentTable this document is the first party of each link.
                    // Each row adds a link and nothing checks for an existing one, so repeating a
                    // row adds it again unless the old links were cleared above.
                    RecordList in_rl = header.getList("ConnectedDocumentTable");

                    // Each row must carry DocId and Type; the type is stored as the link type.
                    for (int i = 0; i < in_rl.size(); i++) {
                        DataRecord rrec = (DataRecord) in_rl.get(i);
                        ProductRef2 connectedDcmntId = rrec.getRef("DocId");
                        int type = rrec.getInteger("Type");

                        linkDocuments(docId, connectedDcmntId,
                                type, botconn, dbIdsFactory);
                    }
                }

                // ConnectedInDocumentTable reverses the direction: the listed document becomes the
                // first party and this one the second.
                if (header.has("ConnectedInDocumentTable")) {
                    RecordList in_rl = header.getList("ConnectedInDocumentTable");
                    for (int i = 0; i < in_rl.size(); i++) {
                        DataRecord rrec = (DataRecord) in_rl.get(i);
                        ProductRef2 connectedDcmntId = rrec.getRef("DocId");
                        int type = rrec.getInteger("Type");

                        linkDocuments(connectedDcmntId, docId,
                                type, botconn, dbIdsFactory);
                    }
                }

             
                // ReceiptLink -------------------------------------
            
                if (header.has("ExtOperatorId")) {

                    // With ExtOperatorId the link row is saved with the operator's int id. Without
                    // it, any stored link is deleted, so updating without the field drops an
                    // existing operator link.
                    int operatorId = dbIdsFactory.getIntValue(
                            header.getRef("ExtOperatorId"));

                    ReceiptLink lr = new ReceiptLink();
                    lr.setPosId(dbId);
                    lr.setReceiptId(rctId);
                    lr.setOperatorId(operatorId);
                    lr.save(true, botconn, false);

                } else {
                    ReceiptLink.delete(botconn, dbId, rctId, false);
                }

                // The VAT rate rows are written on every call, including updates that do not
                // rewrite items.
                DbLibDocument.writeVatRateInfo(docId, header.getList("VatRateRetailInfo"),
                        botconn, dbIdsFactory, false, false);

                // Currency i PaymentForms ----------------------------------
            
                String detailDocElem = "CurrencyInfo";
                // CurrencyInfo holds one entry per currency; writePaymentForms saves that
                // currency's row and its payment forms.
                if (header.has(detailDocElem)) {
                    RecordList in_rl = header.getList(detailDocElem);

                    for (int i = 0; i < in_rl.size(); i++) {

                        DataRecord vatRRec
                                = (DataRecord) in_rl.get(i);

                        // The xdbName argument lands in writePaymentForms' userId parameter.
                        writePaymentForms(vatRRec, docId,
                                botconn, xdbName, dbIdsFactory);

                    }
                }

                // UUID -> nrpozycji
         
                HashMap<String, Integer> UUIDLoyalityItemsRef = new HashMap();

                // zbior GTU
         
                Set<String> GTUSet = new HashSet();

                // These fields are merged into every item record before buildReceiptItem: StoreId
                // and DocNr are what the lot code reads when it creates lots, and OperationDate
                // sets the lot date.
                DataMap gen_pp_fields = new DataMap();

                // The store comes from the header's WarehouseId, so every item of one document
                // uses the same store.
                gen_pp_fields.put("StoreId", dbIdsFactory.getIntValue(header.getRef("WarehouseId")));
                gen_pp_fields.put("DocNr", updatedDoc.getString("DocNumber"));
                gen_pp_fields.put("OperationDate", header.getDate("OperationDate"));

                // Items are written for a new document; for types 1018, 1003 and 33; when
                // addItemsToNotExists is false; when the header asks to change the document type;
                // or after the old items were cleared. Only an update of another type with
                // addItemsToNotExists true and no clearing skips items and the type 31 balance.
                if (!isReceiptUpdate
                        || docType == 1018
                        || docType == 1003
                        || docType == 33
                        || !addItemsToNotExists
                        || (header.has("ChangeDocumentTypeForThisId")
                        && header.getBoolean("ChangeDocumentTypeForThisId"))
                        || (isReceiptUpdate && clearReceiptItems)) {

                    // poz only feeds the progress callback: 0 for the first item, 1 for the next,
                    // and so on.
                    int poz = 0;

                    // DisableWriteDocItems skips the item list but not the type 31 balance step;
                    // with no items written the balance stays zero and nothing is saved.
                    boolean IsDisableWriteDocItems = false;
                    if (header.has("DisableWriteDocItems")
                            && header.getBoolean("DisableWriteDocItems")) {
                        IsDisableWriteDocItems = true;
                    }

                    // maxReceiptItemId tracks the highest saved item id for the trimming below;
                    // finBalance adds up each item's total difference.
                    int maxReceiptItemId = 0;
                    Amount finBalance = AmountFactory.ZERO;

                    // The item loop needs DocItems in the header; without it the returned record
                    // gets no DocItems from this call.
                    if (header.has("DocItems") && !IsDisableWriteDocItems) {
                        RecordList in_rl = header.getList("DocItems");
                        ArrayList<DataMap> newItemsList2Pre
                                = new ArrayList<DataMap>();

                        // This map lives for the whole item loop, so lot numbers recorded for one
                        // item can be reused by a coupled item that comes later in the list.
                        HashMap<String, String> map_receiptItemId_oldReceiptItemId = new HashMap<String, String>();

                        for (int i = 0; i < in_rl.size(); i++) {

                            DataRecord vatRRec
                                    = (DataRecord) in_rl.get(i);

                            // ItemDbId names an existing item row; buildReceiptItem sets it on the
                            // item before saving. An empty ref leaves it null, so a new item id is
                            // assigned.
                            Integer xdbChangedItemId = null;
                            if (vatRRec.has("ItemDbId")
                                    && !vatRRec.getRef("ItemDbId").isEmpty()) {
                                xdbChangedItemId
                                        = IdentifierFactories.create().getIntValue(vatRRec.getRef("ItemDbId"));
                            }

                            gen_pp_fields.remove("GroupGTU");
                            if(vatRRec.hasValue("ProduktGrupaGTU") 
                                    && !vatRRec.getString("ProduktGrupaGTU").isEmpty()) {
                                // GTUSet collects each distinct non-empty code across all items of
                                // any document type; the codes are written as one description of
                                // type 125 after the descriptions.
                                GTUSet.add(vatRRec.getString("ProduktGrupaGTU"));
                            
                                // docType 31 copies each item's GTU group into the shared
                                // gen_pp_fields. An item with no GTU group of its own therefore
                                // gets none: GroupGTU is removed above before each item.
                                if(docType == 31)
                                    gen_pp_fields.put("GroupGTU", vatRRec.getString("ProduktGrupaGTU"));
                            }

                            // The arguments go to buildReceiptItem by position: xdbName becomes
                            // its saleToken, accuracyOfQuantity its lotDocType,
                            // spaceMignt_qiantity its lotGroupId, and countDocTotals is false.
                            ReceiptItem2 ri
                                    = buildReceiptItem(
                                            RecordUtils.merge(vatRRec,
                                                    gen_pp_fields),
                                            docId, docType, botconn,
                                            xdbName, dbIdsFactory,
                                            accuracyOfQuantity,
                                            spaceMignt_qiantity,
                                            map_receiptItemId_oldReceiptItemId,
                                            false, xdbChangedItemId);
                            // The progress callback is optional; a null callback skips reporting.
                            if (progressOperator != null) {
                                progressOperator.setProgress(ProgressType.COUNT, poz++);
                            }

                            // Only items with a positive saved id enter the returned list and the
                            // UUID map; the total difference below is still added for every item.
                            if (ri.getReceiptItemId().intValue() > 0) {
                                if (ri.getReceiptItemId().intValue() > maxReceiptItemId) {
                                    maxReceiptItemId = ri.getReceiptItemId();
                                }

                                DataMap rdm
                                        = RecordUtils.toMap(vatRRec);

                                // SavedReceiptItemId lets the caller match each input item to the
                                // row it became.
                                rdm.put("SavedReceiptItemId",
                                        dbIdsFactory.createIntIdentifier(ri.getReceiptItemId()));

                                // The UUID-to-id map lets LoyaltyRules.save attach loyalty rows to
                                // the item ids saved in this call.
                                if (vatRRec.has("ReceiptItemUUID")) {
                                    UUIDLoyalityItemsRef.put(vatRRec.getString("ReceiptItemUUID"),
                                            ri.getReceiptItemId());
                                }

                                newItemsList2Pre.add(rdm);

                            }
                         
                            // Adds original minus corrected retail brutto for each item;
                            // buildReceiptItem sets it to zero for type 33. Example: items with
                            // difference 20.00 and -5.00 give a balance of 15.00.
                            finBalance = finBalance.add(ri.getTotalDifference());
                        }

                        // For updates of types 33 and 1003, stored items whose id is above the
                        // highest id saved now are deleted, with their DocItemExt and index rows.
                        // Example: stored items 10 to 14 and a new list saving 10 to 12 removes 13
                        // and 14. With no positive id saved, nothing is deleted.
                        if (isReceiptUpdate && ((docType == 33)
                                || (docType == 1003))
                                && maxReceiptItemId > 0) {

                            deleteReceiptItemsAfter(
                                    docId, maxReceiptItemId,
                                    botconn, dbIdsFactory);

                        }

                        // DocItems is added to the result only when every input item got a
                        // positive id; if any did not, the key is left out of result.
                        if (newItemsList2Pre.size() > 0 && in_rl.size() == newItemsList2Pre.size()) {

                            DataList dl = new DataList(ValueType.STRUCT);

                            for (DataMap v
                                    : newItemsList2Pre) {
                                dl.add(v);
                            }
                            result.put("DocItems", dl);
                        }

                    }

                  
                    // For type 31 a non-zero balance is written to the document's ExternalReceipt
                    // row. Example: one item with original 120.00 and corrected 100.00 stores a
                    // balance of 20.00; a zero balance leaves the row unchanged.
                    if (docType == 31) {
                            if (!finBalance.isZero()) {
                            ExternalReceipt er
                                    = ExternalReceipt.load(botconn, dbId, rctId,
                                            false);
                            er.setBalance(finBalance);
                            er.save(true, botconn, false);
                        }
                    }

                }

                // ReceiptHeader ---
            
                saveReceiptHeader(header, docId, botconn, xdbName, dbIdsFactory, updatedDoc);

                // The DocExt row was written just before this by saveReceiptHeader, on every call
                // and not only when items were written. Stock processing then runs only on
                // request, after items and DocExt are in place.
                if (isWritingStockDocuments) {

                    // The store passed is the header's WarehouseId, the same store the items got.
                    StockDbLib.processDocument(header,
                            header.getRef("WarehouseId"), botconn, dbIdsFactory, false, false);
                }

                // LoyaltyEngine
            
                String detailNameFldLoyalty = "LoyaltyWebRules";

                // Loyalty rows use the UUID map built in the item loop; when items were not
                // written in this call the map is empty.
                if (header.has(detailNameFldLoyalty)) {
                    RecordList in_rl = header.getList(detailNameFldLoyalty);

                    // The document id is split again here and the same POS and receipt ids go to
                    // LoyaltyRules.save.
                    int[] loyaltyIds
                            = dbIdsFactory.getIntArrayValue(docId);

                    LoyaltyRules.save(botconn, loyaltyIds[0],
                            loyaltyIds[1], in_rl, dbIdsFactory, UUIDLoyalityItemsRef);
                }

                // Description --------------------------
            
                if (header.has("Description")
                        && header.getString("Description") != null
                        && header.getString("Description").length() > 0) {
                    // sprawdzenie czy nie istnieje juz 

                    String iDescription = DbLibDocument.readReceiptDescriptionText(botconn,
                            docId, 0, dbIdsFactory, false);

                    // The general description (type 0) is written only when none is stored yet, so
                    // an update never overwrites an existing one.
                    if (iDescription == null || iDescription.length() == 0) {
                        // prevDocId is passed as the description's source argument, as in every
                        // later description write of this method.
                        DbLibDocument.writeReceiptDescription(botconn, docId,
                                prevDocId, 0, header.getString("Description"), false, false);
                    }
                }

                // DodanaPremia -----
            
                boolean DodanoPremia = false;

                // Only type 33 with the cancellation flag runs this update; its result decides the
                // type 137 description written on this document further down.
                if (header.getInteger("DocumentType").intValue() == 33
                        && header.hasValue("isUpdateQuantityAfterOrderCancellation")
                        && header.getBoolean("isUpdateQuantityAfterOrderCancellation")) {
                    // This is a direct call on the premium handler set by setPosPremium.
                    DodanoPremia = premiumHandler.updateQuantityAfterCancellation(
                            docId, header.getRef("WarehouseId"),
                            botconn, dbIdsFactory, xdbName);
                }

              
                // Becomes true when a type 15 description was mirrored to the original order; the
                // later delete of that order's type 15 description is then skipped.
                boolean przepisanoOpisowo137 = false;

                ProductRef2 oryginalOrderId = null;
            
                // OrderFromCustomerOryginalId names a source order; descriptions of types 137 and
                // 15 are mirrored to it in the loop below.
                if (header.hasValue("OrderFromCustomerOryginalId")) {
                    oryginalOrderId
                            = header.getRef("OrderFromCustomerOryginalId");
                }

                // Description2 --------------------------
            
                if (header.has("Descriptions")) {

                    // Each entry carries a type and a Description text.
                    RecordList in_rl = header.getList("Descriptions");

                    for (int i = 0; i < in_rl.size(); i++) {

                        DataRecord rrec = (DataRecord) in_rl.get(i);
                        int type = rrec.getInteger("type");
                        String iDescription = rrec.getString("Description");

                        // Type 52 descriptions are kept only for types 1002, 1001, 1023, 1003 and
                        // 1009. For other types the entry is skipped entirely, including the
                        // mirroring below.
                        if (type == 52
                                && docType != 1002
                                && docType != 1001
                                && docType != 1023
                                && docType != 1003
                                && docType != 1009) {

                            continue;
                        }

                        // The existing text of the same type is read first so it is never
                        // overwritten.
                        String checkDescription
                                = DbLibDocument.readReceiptDescriptionText(botconn, docId,
                                        type, dbIdsFactory, false);

                        // Only a missing or empty stored description of this type is written; the
                        // mirroring below runs either way.
                        if (checkDescription == null
                                || checkDescription.length() == 0) {

                            DbLibDocument.writeReceiptDescription(botconn, docId,
                                    prevDocId, type, iDescription, false, false);
                        }

                   

                        // Mirroring needs the original order id; the texts are written under that
                        // order's POS and receipt ids, not this document's.
                        if (oryginalOrderId != null) {

                            // Type 137 is copied to the order. A failure is only printed, so the
                            // save goes on without it.
                            if (type == 137) {

                                try {
                                    int[] orderIds
                                            = IdentifierFactories.create().getIntArrayValue(oryginalOrderId);

                                    Pos72ReceiptDescription.writeDescription(
                                            botconn,
                                            orderIds[0],
                                            orderIds[1],
                                            iDescription,
                                            137,
                                            false);
                                } catch (java.lang.Exception E) {
                                    E.printStackTrace();
                                }

                            } else if (type == 15) {

                                try {
                                    // The flag is set before the write, so it stays true even when
                                    // the write fails.
                                    przepisanoOpisowo137 = true;
                                    int[] orderIds
                                            = IdentifierFactories.create().getIntArrayValue(oryginalOrderId);

                                    Pos72ReceiptDescription.writeDescription(
                                            botconn,
                                            orderIds[0],
                                            orderIds[1],
                                            iDescription,
                                            15,
                                            false);
                                } catch (java.lang.Exception E) {
                                    E.printStackTrace();
                                }

                            }

                        }
                    }
                }

              
                // When a source order is given but no type 15 description was copied to it, the
                // order's type 15 description is deleted, so the order keeps one only while this
                // document supplies it.
                if (oryginalOrderId != null && przepisanoOpisowo137 == false) {
                    try {
                        int[] orderIds
                                = IdentifierFactories.create().getIntArrayValue(oryginalOrderId);
                        Pos72ReceiptDescription.delete(botconn, orderIds[0], orderIds[1], 15, false);
                    } catch (java.lang.Exception E) {
                        E.printStackTrace();
                    }
                }

                // dodana premia, wpis opisowy nr 137
                if (DodanoPremia) {
                    // When the cancellation update reported a premium, this document gets
                    // description 137 with the text "2"; a failure is only printed.
                    try {
                        int[] docIds
                                = IdentifierFactories.create().getIntArrayValue(docId);

                        Pos72ReceiptDescription.writeDescription(
                                botconn,
                                docIds[0],
                                docIds[1],
                                "2",
                                137,
                                false);
                    } catch (java.lang.Exception E) {
                        E.printStackTrace();
                    }
                }

                // On update the old type 125 description goes first, so GTU codes from the
                // previous save do not add up; if the new set is empty, nothing replaces it.
                if (isReceiptUpdate) {
                    Pos72ReceiptDescription.delete(botconn,
                            dbId, rctId, 125, false);
                }

                //GTUGroups
                if(!GTUSet.isEmpty()) {
                   // Joins the codes with commas in HashSet iteration order, which is not sorted:
                   // two codes A and B may come out as "B,A".
                   String GTUcodes = "";
                    Iterator <String> i = GTUSet.iterator();
                    while (i.hasNext()) {
                        if(GTUcodes.length() > 0) GTUcodes += ",";
                        GTUcodes += i.next();
                    }
                    
                    // Inserted directly rather than through writeReceiptDescription.
                    Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                    rd.setPosId(dbId);
                    rd.setReceiptId(rctId);
                    rd.setType(125);
                    rd.setValue(GTUcodes);
                    rd.insert(botconn, "", false, new String[0]);
                }
            
                // On update, CustomerPrintData first clears the stored system descriptions.
                // PrintDataMapper.forCustomer then maps the record to description types and texts,
                // each written with no source document.
                String ejarservElem = "CustomerPrintData";

                if (header.has(ejarservElem)) {

                    // The clearing happens only when the element is present, so an update without
                    // CustomerPrintData keeps the old texts.
                    if (isReceiptUpdate) {
                        DbLibDocument.deleteReceiptSystemDescriptions(botconn, docId, dbIdsFactory, false);
                    }

                    // The map keys are description types and the values their texts; each pair
                    // becomes one description row.
                    HashMap<Integer, String> map = PrintDataMapper.forCustomer(
                            header.getRecord(ejarservElem));

                    for (Integer o : map.keySet()) {

                        String iDescription
                                = map.get(o);

                        DbLibDocument.writeReceiptDescription(botconn, docId, null, o.intValue(), iDescription, false, false);

                    }

                }
            
                // The variable is reused for the tax payer block, which follows the same pattern.
                ejarservElem = "TaxPayerPrintData";
                if (header.has(ejarservElem)) {

                    // On update the other descriptions are cleared whenever the element is
                    // present, even if the condition below then writes nothing.
                    if (isReceiptUpdate) {
                        DbLibDocument.deleteReceiptOtherDescriptions(botconn, docId, dbIdsFactory, false);
                    }

                    // Tax payer texts are written only when CustomerId and TaxPayerId are both
                    // given and resolve to different int ids; if the customer is also the tax
                    // payer, only the clearing above happens.
                    if ((header.has("CustomerId") && header.getRef("CustomerId") != null)
                            && (header.has("TaxPayerId") && header.getRef("TaxPayerId") != null)
                            && dbIdsFactory.getIntValue(header.getRef("CustomerId"))
                            != dbIdsFactory.getIntValue(header.getRef("TaxPayerId"))) {

                        HashMap<Integer, String> map = PrintDataMapper.forTaxPayer(
                                header.getRecord(ejarservElem));

                        for (Integer o : map.keySet()) {

                            String iDescription
                                    = map.get(o);

                            DbLibDocument.writeReceiptDescription(botconn, docId, null, o.intValue(), iDescription, false, false);

                        }
                    }

                }

                // KontrahentPodmiotPowiazany
             
                if (header.hasValue("KontrahentPodmiotPowiazany")) {

                    // Type 135 is written for every document type except 1015, from the value's
                    // toString().
                    if (docType != 1015) {

                        // Inserted directly, with no check for an existing row; on update nothing
                        // here removes the previous one.
                        Pos72ReceiptDescription rd = new Pos72ReceiptDescription();

                        int[] docIds
                                = IdentifierFactories.create().getIntArrayValue(docId);
                        rd.setPosId(docIds[0]);
                        rd.setReceiptId(docIds[1]);
                        rd.setValue(
                                header.getValue("KontrahentPodmiotPowiazany").toString());
                        rd.setType(135);
                        rd.insert(botconn, "", false, new String[0]);
                    }
                }

                // OA podmiot powiazany
              
                if (header.hasValue("PlatnikPodmiotPowiazany")) {

                    // Type 136 is written for all document types whenever the header has a value.
                    Pos72ReceiptDescription rd = new Pos72ReceiptDescription();

                    int[] docIds
                            = IdentifierFactories.create().getIntArrayValue(docId);
                    rd.setPosId(docIds[0]);
                    rd.setReceiptId(docIds[1]);
                    rd.setValue(
                            header.getValue("PlatnikPodmiotPowiazany").toString());
                    rd.setType(136);
                    rd.insert(botconn, "", false, new String[0]);
                }

             
                // AdditionalInfo goes to writeCarData, which stores its non-empty fields as
                // descriptions 3 to 7.
                if (header.has("AdditionalInfo")) {

                    DataRecord rspAddInfoXml = header.getRecord(
                            "AdditionalInfo");

                    writeCarData(botconn, docId, rspAddInfoXml);

                }

                // DeliveryInTransit is stored as a type 52 description for types 1002, 1001, 1023,
                // 1003 and 1017, as the integer's text.
                if (header.has("DeliveryInTransit")
                        && (docType == 1002
                        || docType == 1001
                        || docType == 1023
                        || docType == 1003
                        || docType == 1017)) {

                    // getInteger's result is turned to text; a null would become "null".
                    DbLibDocument.writeReceiptDescription(botconn, docId,
                            prevDocId, 52,
                            String.valueOf(header.getInteger("DeliveryInTransit")),
                            false, false);
                }

                // Types 33 and 1017 store the order payment info as type 92 and the
                // create-document flag as type 93.
                if (docType == 33
                        || docType == 1017) {

                    if (header.has("OrderFromCustomerPaymentInfo")) {
                        DbLibDocument.writeReceiptDescription(botconn, docId,
                                prevDocId, 92,
                                String.valueOf(
                                        header.getString("OrderFromCustomerPaymentInfo")),
                                false, false);
                    }

                    if (header.has("OrderFromCustomerCreateDocument")) {
                        DbLibDocument.writeReceiptDescription(botconn, docId,
                                prevDocId, 93,
                                String.valueOf(
                                        header.getString("OrderFromCustomerCreateDocument")),
                                false, false);
                    }

                }

                // The realization date text is stored as type 126 for any document type that has a
                // value for it.
                if (header.hasValue("DateRealizationShoper")) {

                    DbLibDocument.writeReceiptDescription(botconn, docId,
                            prevDocId, 126,
                            String.valueOf(
                                    header.getString("DateRealizationShoper")),
                            false, false);

                }

                // The flag is stored as the text "1" under type 139; buildDocumentRecord later
                // treats a missing or empty 139 on a type 33, ExtType 0 document as the opposite
                // case.
                if (header.hasValue("IsOrderFromCustomerNotPcm2www")
                        && header.getBoolean("IsOrderFromCustomerNotPcm2www")) {

                    DbLibDocument.writeReceiptDescription(botconn, docId,
                            prevDocId, 139,
                            "1",
                            false, false);

                }

                // Text1 to Text10 map by position to description types 101 to 110, so Text3 goes
                // to 103; the two arrays must stay the same length and order.
                String[] fieldList = {"Text1", "Text2", "Text3", "Text4", "Text5", "Text6", "Text7", "Text8", "Text9", "Text10"};
                Integer[] rdList = {101, 102, 103, 104, 105, 106, 107, 108, 109, 110};

                for (int i = 0; i < fieldList.length; i++) {

                    String receiptDescriptionFld = fieldList[i];

                    // A field that is present but empty writes nothing.
                    if (header.has(receiptDescriptionFld)
                            && header.getString(receiptDescriptionFld).length() > 0) {

                        DbLibDocument.writeReceiptDescription(botconn, docId, prevDocId,
                                rdList[i].intValue(), header.getString(receiptDescriptionFld), false, false);
                    }
                }

                // Bank name and bank account go to types 119 and 120, which buildDocument and
                // buildDocumentRecord read back under the same keys.
                if (header.has("SklepBankNazwa")) {
                    DbLibDocument.writeReceiptDescription(botconn, docId, prevDocId,
                            119,
                            header.getString("SklepBankNazwa"), false, false);
                }
              
                // The transaction UUID is stored as type 46.
                if (header.has("transactionUUID")) {
                    DbLibDocument.writeReceiptDescription(botconn, docId, prevDocId,
                            46,
                            header.getString("transactionUUID"), false, false);
                }
              
                if (header.has("SklepKontoBankowe")) {
                    DbLibDocument.writeReceiptDescription(botconn, docId, prevDocId,
                            120,
                            header.getString("SklepKontoBankowe"), false, false);
                }
             
                // Written as type 15 when the header carries a remote stock change or the explicit
                // flag.
                if (DbLibDocument.hasRemoteStockChange(header)
                        || (header.hasValue("IsNotChangeStockOnPcmSynchronization")
                        && header.getBoolean("IsNotChangeStockOnPcmSynchronization"))) {

                    DbLibDocument.writeReceiptDescription(botconn, docId, prevDocId,
                            15,
                            "NotChangeStockOnPcmSynchronization",
                            false, false);
                }

                // Only a status above 0 is recorded; 0, a negative value or a missing field record
                // nothing.
                if (header.has("Status") && header.getInteger("Status").intValue() > 0) {
                    DocStatusChangeDao.recordStatusChange(
                            docId, header.getInteger("Status").intValue(),
                            botconn, dbIdsFactory, xdbName, false);
                }

       
                // The referenced order gets DocExt status 5 and pending state 4 through
                // updateReceiptStatus, inside the same transaction.
                if (header.has("OrderFromCustomerDocumentId")
                        && header.getRef("OrderFromCustomerDocumentId") != null) {
                    ProductRef2 orderId = header.getRef("OrderFromCustomerDocumentId");
                    updateReceiptStatus(botconn, orderId, 5, dbIdsFactory);
                }
                
                // ClearSendedPart removes this document's type 13 description.
                if (header.has("ClearSendedPart")
                        && header.getBoolean("ClearSendedPart")) {

                    DbLibDocument.deleteReceiptDescription(botconn, docId,
                            13,
                            dbIdsFactory, false);
                }
                    

            } catch (java.lang.Throwable e) {

                // Rolls back only a transaction this call opened and only while the connection
                // still reports one open.
                if (openTransaction && botconn.isInTransaction()) {
                    rollbackTransaction(botconn);
                }

                // Every failure, including runtime errors, leaves as ServiceException with the
                // original as its cause.
                throw new ServiceException(e.getMessage(), e);

            }

            // Commit happens only after the whole inner block finished without an exception.
            if (openTransaction) {
                commitTransaction(botconn);
            }

            // The returned record combines the input header, the saved header values (DocId,
            // DocNumber, DocCounter, WasUpdated) and, when built, the DocItems list with saved
            // ids.
            return RecordUtils.merge(
                    RecordUtils.merge(header, updatedDoc), result);

        } catch (RecordException aE) {
            // This handles RecordException from before the inner block, such as reading
            // DocumentType or clearing old rows, and rolls back without asking the connection
            // first.
            if (openTransaction) {
                rollbackTransaction(botconn);
            }
            throw new ServiceException(aE.getMessage(), aE);

        } catch (DbException dbE) {
            // DbException here comes from the clearing step, which runs outside the inner block.
            if (openTransaction) {
                rollbackTransaction(botconn);

            }
            throw new ServiceException(dbE.getMessage(), dbE);

        } catch (ServiceException sE) {
            // ServiceException comes from saveReceipt or from the inner block, which has already
            // rolled back; the check keeps a second rollback from running on a closed transaction.
            if (openTransaction && botconn.isInTransaction()) {
                rollbackTransaction(botconn);
            }
            throw sE;

        } finally {

            // The connection is closed on success and failure alike, so a caller that asks for
            // closing must not use botconn afterwards.
            if (closeDbConnection) {

                botconn.close();
            }
        }

    }

    /**
     * Returns true when no other document has cleared any lot this document stored; a single
     * matching clear row gives false. Example: a lot stored by (POS 3, receipt 100) and cleared by
     * (3, 101) gives false.
     */
    public static boolean canClearLots(DbConnection3 botconn,
            ProductRef2 SessionRef,
            IdentifierFactory dbIdsFactory) throws RecordException {

        new ArrayList();

        // lots
        ArrayList xdm
                = new ArrayList();

        // The session ref is split into POS id and receipt id, each bound twice under different
        // names.
        int[] dbAndrcptIds
                = dbIdsFactory.getIntArrayValue(SessionRef);

        xdm.add(NamedQueryParams.param("PosId", dbAndrcptIds[0]));

        xdm.add(NamedQueryParams.param("PosId2", dbAndrcptIds[0]));
        xdm.add(NamedQueryParams.param("ReceiptId", dbAndrcptIds[1]));
        xdm.add(NamedQueryParams.param("ReceiptId2", dbAndrcptIds[1]));

        // The subquery selects the lots this document created; the outer query then looks for
        // clears of those lots.
        String Query = " SELECT 1 FROM LotClear"
                + " WHERE LotId IN (SELECT LotId FROM LotStore WHERE ReceiptId = :ReceiptId AND PosId = :PosId)";

        // The extra condition leaves out this document's own clears by requiring a different
        // receipt id or a different POS id.
        Query += " AND (LotClear.ReceiptId <> :ReceiptId2 OR PosId <> :PosId2)";

        // querySingle returns null when no row matches, which is the only case that allows
        // clearing.
        DataRecord rv = NamedQueryParams.querySingle(botconn, Query, xdm,
                (QueryOptions) null, false);

        if (rv != null) {
            return false;
        }

        return true;
    }

    /**
     * Stores each non-empty field as one description with no source document: CarType as 7,
     * RegistrationNumber as 3, Name as 4, MeterInfo as 5 and Comment as 6.
     */
    private static void writeCarData(DbConnection3 botconn, ProductRef2 sessionRef,
            DataRecord rspAddInfoRec) throws DbException {

        // Each field is checked for presence and length, so an empty string writes nothing.
        if (rspAddInfoRec.has("CarType")
                && rspAddInfoRec.getString("CarType").length() > 0) {

            DbLibDocument.writeReceiptDescription(botconn, sessionRef,
                    null, 7,
                    rspAddInfoRec.getString("CarType"), false, false);
        }

        if (rspAddInfoRec.has("RegistrationNumber")
                && rspAddInfoRec.getString("RegistrationNumber").length() > 0) {

            DbLibDocument.writeReceiptDescription(botconn, sessionRef,
                    null, 3,
                    rspAddInfoRec.getString("RegistrationNumber"), false, false);
        }

        if (rspAddInfoRec.has("Name")
                && rspAddInfoRec.getString("Name").length() > 0) {

            DbLibDocument.writeReceiptDescription(botconn, sessionRef,
                    null, 4,
                    rspAddInfoRec.getString("Name"), false, false);
        }

        if (rspAddInfoRec.has("MeterInfo")
                && rspAddInfoRec.getString("MeterInfo").length() > 0) {

            DbLibDocument.writeReceiptDescription(botconn, sessionRef,
                    null, 5,
                    rspAddInfoRec.getString("MeterInfo"), false, false);
        }

        if (rspAddInfoRec.has("Comment")
                && rspAddInfoRec.getString("Comment").length() > 0) {

            DbLibDocument.writeReceiptDescription(botconn, sessionRef,
                    null, 6,
                    rspAddInfoRec.getString("Comment"), false, false);
        }
    }

    /**
     * Saves one ReceiptCurrency row for the entry, then one ReceiptPaymentForm row for each listed
     * form. All rows use the document's POS and receipt ids and the entry's currency.
     */
    private static void writePaymentForms(
            DataRecord vatRRec, ProductRef2 docId,
            DbConnection3 botconn, String userId,
            IdentifierFactory dbIdsFactory) throws DbException, RecordException {

        // The currency id comes from the nested Currency record, not from the entry itself.
        DataRecord crec = vatRRec.getRecord("Currency");
        int CurrencyId = dbIdsFactory.getIntValue(crec.getRef("CurrencyId"));

        int[] dbAndrcptIds = dbIdsFactory.getIntArrayValue(docId);

        // The currency row carries the rate and the totals in base and foreign currency.
        ReceiptCurrency del = new ReceiptCurrency();
        del.setPosId(dbAndrcptIds[0]);
        del.setReceiptId(dbAndrcptIds[1]);
        del.setCurrencyId(CurrencyId);
        del.setCurrencyRate(AmountFactory.of(vatRRec.getDecimal("CurrencyRate")));
        del.setTotal(AmountFactory.of(vatRRec.getDecimal("Total")));
        del.setTotalInCurrency(AmountFactory.of(vatRRec.getDecimal("TotalInCurrency")));
        del.save(true, botconn, false);

        // PaymentForms must be present in every currency entry; each element holds a PaymentForm
        // record with its Type and id.
        RecordList dl = vatRRec.getList("PaymentForms");

        boolean ZaplaceniaSaRaz = false;

        for (int i = 0; i < dl.size(); i++) {

            DataRecord pfrec = (DataRecord) dl.get(i);
            DataRecord pfifrec = pfrec.getRecord("PaymentForm");
            int type = pfifrec.getInteger("Type");

            // Change defaults to zero for each form. Example: forms of type 0, 1 and 0 with Change
            // 5.00 give 5.00 to the first form only, and 0 to the other two.
            Amount alreadyReceivedFromCustomer = AmountFactory.ZERO;
            Amount alreadyReceivedFromCustomerIC = AmountFactory.ZERO;

            // the change is stored only on the first payment form of type 0
            if (!ZaplaceniaSaRaz && type == 0) {

                alreadyReceivedFromCustomer = AmountFactory.of(
                        vatRRec.getDecimal("Change"));

                alreadyReceivedFromCustomerIC = AmountFactory.of(
                        vatRRec.getDecimal("ChangeInCurrency"));

                ZaplaceniaSaRaz = true;
            }

            ReceiptPaymentForm dpf = new ReceiptPaymentForm();
            dpf.setPosId(dbAndrcptIds[0]);
            dpf.setReceiptId(dbAndrcptIds[1]);
            dpf.setCurrencyId(CurrencyId);
            int PaymentFormId = dbIdsFactory.getIntValue(pfifrec.getRef("PaymentFormId"));
            dpf.setPaymentFormId(PaymentFormId);
            dpf.setValue(AmountFactory.of(pfrec.getDecimal("Value")));
            dpf.setValueInCurrency(AmountFactory.of(pfrec.getDecimal("ValueInCurrency")));
            dpf.setChange(alreadyReceivedFromCustomer);
            dpf.setChangeInCurrency(alreadyReceivedFromCustomerIC);
            dpf.setDescription(pfrec.getString("Description"));
            // Each form row is saved as soon as it is built, so an exception midway leaves the
            // earlier rows in place until the caller rolls back.
            dpf.save(true, botconn, false);
        }

    }

    /**
     * Maps each item ExternalId of the document to its ReceiptItemId; items without ExternalId are
     * left out, and a repeated ExternalId keeps the last row read.
     */
    static HashMap<String, Integer> loadExternalIds(ProductRef2 sessionRef,
            DbConnection3 botconn,
            IdentifierFactory dbIdsFactory)
            throws DbException, RecordException {

        // The condition IS NOT NULL keeps only items with an external id.
        String Query = "SELECT ReceiptItemId, ExternalId FROM ReceiptItem WHERE ReceiptId = :ReceiptId AND posId = :posId AND ExternalId is NOT NULL ";

        ArrayList xdm
                = new ArrayList();

        int[] dbAndrcptIds
                = dbIdsFactory.getIntArrayValue(sessionRef);

        xdm.add(NamedQueryParams.param("PosId", dbAndrcptIds[0]));
        xdm.add(NamedQueryParams.param("ReceiptId", dbAndrcptIds[1]));

        HashMap<String, Integer> dl
                = new HashMap<String, Integer>();

        RecordCursor rs = NamedQueryParams.query(botconn, Query, xdm,
                (QueryOptions) null, false);

        while (rs.next()) {

            DataRecord rv = rs.current();

            // ReceiptItemId is read through its text form and AmountFactory.parse, so a decimal
            // column value from the driver still becomes an int.
            dl.put(rv.getString("ExternalId"),
                    AmountFactory.parse(
                            rv.getValue("ReceiptItemId").toString()).toInteger());
        }
        rs.close();

        return dl;
    }
	

	/**
	 * Builds one item from a merged record and saves it. It then saves the item's ItemPriceRecord,
	 * item info texts, index movements, the connected-item index and lot rows, all keyed by the
	 * new item id. The java map is shared by all items of one writeDocument call and keeps lot
	 * numbers by "itemId;lotIndex" for coupled items.
	 */
	static ReceiptItem2 buildReceiptItem(DataRecord rec, ProductRef2 parentRef, int docType, DbConnection3 dbConn, String saleToken, IdentifierFactory ids, Integer lotDocType, Integer lotGroupId, HashMap<String, String> java, boolean countDocTotals, Integer receiptItemId) throws DbException, RecordException {
		ReceiptItem2 item = new ReceiptItem2();
		
		// productId holds the parent document's key: index 0 is the POS id and index 1 the receipt
		// id, used for the item and every dependent row.
		int[] productId = ids.getIntArrayValue(parentRef);
			
		item.setPosId(productId[0]);
		item.setReceiptId(productId[1]);
		
		// Each item built here starts with state 0, whether new or an update of an existing row.
		item.setState( 0 );
		
		// A non-null receiptItemId makes the save address that existing item; null lets a new id
		// be assigned.
		if(receiptItemId != null){
			item.setReceiptItemId(receiptItemId);
		}
		
		item.setProductId(ids.toId(rec.getRef("ProductId")));
		
		if(docType == 1015 && rec.hasField("PriceLEvel") && rec.getInteger("PriceLevel")!=null)
			item.setPriceLevel(rec.getInt("PriceLevel"));
		
		// znak pozycji
		if(rec.hasField("ExternalId") && rec.getString("ExternalId")!=null){
			// ExternalId wins over externalpossition; when both are missing or null, the item has
			// no external id.
			item.setExternalId(rec.getString("ExternalId"));
		} else if(rec.hasField("externalpossition") && rec.getString("externalpossition")!=null){
			item.setExternalId(rec.getString("externalpossition"));
		}

		// Ordinal is set only when the record has a non-null value.
		if (rec.getInt("Ordinal")!=null) {
			item.setOrdinal(rec.getInt("Ordinal"));			
		}
		
		if (rec.hasField("ExtReceiptItemId")){
			// ExtReceiptItemId is set only when the value exists and its ref is not null.
			if(rec.getValue("ExtReceiptItemId")!=null && !rec.getRef("ExtReceiptItemId").isNull()){
				item.setExtReceiptItemId(ids.toId(rec.getRef("ExtReceiptItemId")));
			}
		}
		
		// pobranie wartosci stawki
		Amount vatTax = AmountFactory.ZERO;
		// A tax-free item stores the rate -1 instead of VatRateValue. Example: VatRateTaxFree 1
		// with VatRateValue 23 still stores -1.
		if (rec.getInt("VatRateTaxFree") == 1) {
			vatTax = AmountFactory.of("-1");
		} else {
			vatTax = AmountFactory.of(rec.getDecimal("VatRateValue"));
		}
		// wprowadzenie do encji ustawienia z nagłówka (ze stawką)
		item.setVatRate( vatTax );
		
		// ProductType is read as an int without a presence check.
		item.setProductType( rec.getInt("ProductType"));
		
		// ustawienie ilosci
		if (docType == 1016 && rec.hasField("Income")) {
			// Type 1016 takes the quantity from Income when that field exists; all other cases use
			// CorrectedDeliveryQuantity.
			item.setQuantity(AmountFactory.of(rec.getDecimal("Income")));
		} else {
			item.setQuantity(AmountFactory.of(rec.getDecimal("CorrectedDeliveryQuantity")));
		}
		
		item.setBarcode(rec.getString("Barcode"));
		
		// discountPercent only receives the value of a type 1 item discount below.
		Amount discountPercent = AmountFactory.ZERO;
		
		// rabat przyznany na pozycji
		Amount discountValue   = AmountFactory.ZERO;
		
		// valueType is the discount kind stored with the item: 0 for none, 1 for a non-zero
		// PercentDiscount, or the DiscountItemType 1, 3 or 4 when DiscountItemValue is non-zero.
		int valueType = 0;
		if (rec.hasField("PercentDiscount")) {
			AmountFactory.of(rec.getDecimal("PercentDiscount"));
			// PercentDiscount is stored as the discount value itself; a zero value leaves the kind
			// at 0.
			discountValue = AmountFactory.of(rec.getDecimal("PercentDiscount"));
			
			if (discountValue.isNonZero())
				valueType = 1;

		}
		
		// pobranie wartości rabatu również z pola DiscountItemValue
		if (rec.hasField("DiscountItemType") ){
			// A non-zero DiscountItemValue of type 1, 3 or 4 replaces the percent discount.
			// Example: PercentDiscount 10 and DiscountItemType 3 with value 5 store 5 with kind 3.
			// Other types leave the earlier value.
			Amount dvk = AmountFactory.of(rec.getDecimal("DiscountItemValue"));
			if (dvk.isNonZero()) {
				int dit_valueType = rec.getInt("DiscountItemType");
				
				// pobranie tego, co ok
				if (dit_valueType == 1
						|| dit_valueType == 3
						|| dit_valueType == 4) {
					discountValue = dvk;
					valueType = dit_valueType;
				}

				if (dit_valueType == 1)
					discountPercent = dvk;
				
			}
		}
		
		// wrzucenie wartości rabatu do pozycji
		item.setDiscountValue(discountValue);
		
		
		// ustawienie informacji o tym, czy dana pozycja jest pozycją zwrotną
		if (rec.hasField("IsReturn") && rec.getBoolean("IsReturn"))
			item.setIsReturn(1);
		else item.setIsReturn(0);
		
		// Pozostała ilość
		if (rec.hasField("RemainingQuantity"))
			item.setRemainingQuantity(AmountFactory.of(rec.getDecimal("RemainingQuantity")));
		else item.setRemainingQuantity(AmountFactory.ZERO);			
		
		// Ustawienie ceny ( bez rabatu )
		if(rec.hasField("SellPrice") && rec.getValue("SellPrice")!=null && rec.getDecimal("SellPrice").compareTo(BigDecimal.ZERO) != 0)
			item.setSellPrice(AmountFactory.of(rec.getDecimal("SellPrice")));
		else
			item.setSellPrice(AmountFactory.of(rec.getDecimal("OldRetailPriceBrutto")));

		// OldRetailPrice always takes OldRetailPriceBrutto, even when the sell price above came
		// from a non-zero SellPrice.
		item.setOldRetailPrice(AmountFactory.of(rec.getDecimal("OldRetailPriceBrutto")));
		item.setRetailPrice(AmountFactory.of(rec.getDecimal("RetailPriceBrutto")));		
		
		// ExpireDate is set only when present and non-null; otherwise the item keeps no expiry
		// date.
		if (rec.hasField("ExpireDate") && rec.getDate("ExpireDate")!=null) {
			item.setExpireDate( DateUtils.fromDate(rec.getDate("ExpireDate")) );
		}
		
		// typ wyliczania, domyślnie 0
		if (rec.hasField("CalcType"))
			item.setCalcType(rec.getInt("CalcType"));
		else item.setCalcType(0);

		// netto wyliczony dla ilości faktycznie wyliczonej
		item.setTotalNetto(AmountFactory.of(rec.getDecimal("CorrectedTotalRetailNetto")));
		// The totals are the corrected retail values; the original totals go only into the price
		// record below.
		item.setTotalBrutto(AmountFactory.of(rec.getDecimal("CorrectedTotalRetailBrutto")));
		
		// Type 33 items report no difference, so they never affect writeDocument's balance.
		// Example for other types: original 120.00 and corrected 100.00 give a difference of
		// 20.00.
		if (docType == 33) {
			item.setTotalDifference(AmountFactory.ZERO);
		}
		else {
			// różnica wartości oryginalnej i skorygowanej
			item.setTotalDifference(AmountFactory.of(rec.getDecimal("OriginalTotalRetailBrutto")).subtract(AmountFactory.of(rec.getDecimal("CorrectedTotalRetailBrutto"))));
		}
			
		// Wartość typu rabatu, aby móc wyliczyć zsumowane wartosci
		item.setDiscountType(valueType);
		
		if (rec.hasField("PriceLevel")&&rec.getInteger("PriceLEvel")!=null) {
			item.setPriceLevel(rec.getInt("PriceLEvel"));
		}
		
		// wartość ilości w paczce mnożnikowej
		Amount quantityInBullPack = AmountFactory.ZERO;
		// QuantityInBullPack is stored on the item and defaults to zero; it is a different field
		// from QuantityBulkPack, which becomes a type 26 index value below.
		String field = "QuantityInBullPack";
		if (rec.hasField(field) && rec.getDecimal(field)!=null) {
			quantityInBullPack = AmountFactory.of(rec.getDecimal(field));
		}
		item.setQuantityInBulkPack(quantityInBullPack);
		
		// save returns the item id that every dependent row below is keyed by, so those rows must
		// come after the save.
		int savedItemId = item.save(true, dbConn, false);
		
		// The price record holds the fields that selectReceiptItemsSql later reads back from
		// DocItemExt, keyed by POS id, receipt id and the saved item id.
		ItemPriceRecord priceRec = new ItemPriceRecord();
		
		priceRec.setSiteId(productId[0]);
		priceRec.setReceiptId(productId[1]);
		priceRec.setItemId(savedItemId);
		
		priceRec.setOldRetailPriceBrutto(AmountFactory.of(rec.getDecimal("OldRetailPriceBrutto")));
		priceRec.setOldRetailPriceNetto(AmountFactory.of(rec.getDecimal("OldRetailPriceNetto")));
		
		priceRec.setRetailPriceBrutto(AmountFactory.of(rec.getDecimal("RetailPriceBrutto")));
		priceRec.setRetailPriceNetto(AmountFactory.of(rec.getDecimal("RetailPriceNetto")));
		
		priceRec.setCorrectedPurchasePriceBrutto(AmountFactory.of(rec.getDecimal("CorrectedPurchasePriceBrutto")));
		priceRec.setCorrectedPurchasePriceNetto(AmountFactory.of(rec.getDecimal("CorrectedPurchasePriceNetto")));
		
		priceRec.setDefaultPurchasePriceNetto(AmountFactory.of(rec.getDecimal("DefaultPurchasePriceNetto")));
		priceRec.setDefaultPurchasePriceBrutto(AmountFactory.of(rec.getDecimal("DefaultPurchasePriceBrutto")));
		priceRec.setPurchasePriceNetto(AmountFactory.of(rec.getDecimal("PurchasePriceNetto")));
		priceRec.setPurchasePriceBrutto(AmountFactory.of(rec.getDecimal("PurchasePriceBrutto")));		
		
		priceRec.setOriginalTotalRetailBrutto(AmountFactory.of(rec.getDecimal("OriginalTotalRetailBrutto")));
		priceRec.setOriginalTotalRetailNetto(AmountFactory.of(rec.getDecimal("OriginalTotalRetailNetto")));
		
		priceRec.setOriginalTotalPurchaseBrutto(AmountFactory.of(rec.getDecimal("OriginalTotalPurchaseBrutto")));
		priceRec.setOriginalTotalPurchaseNetto(AmountFactory.of(rec.getDecimal("OriginalTotalPurchaseNetto")));
		// For types 1016 and 1026 the original quantity comes from Outflow when present; otherwise
		// from OriginalDeliveryQuantity.
		if ((docType == 1016 || docType == 1026) && rec.hasField("Outflow"))
			priceRec.setOriginalQuantity(AmountFactory.of(rec.getDecimal("Outflow")));
		else priceRec.setOriginalQuantity(AmountFactory.of(rec.getDecimal("OriginalDeliveryQuantity")));
		
		priceRec.setCorrectedTotalRetailBrutto(AmountFactory.of(rec.getDecimal("CorrectedTotalRetailBrutto")));
		priceRec.setCorrectedTotalRetailNetto(AmountFactory.of(rec.getDecimal("CorrectedTotalRetailNetto")));
		
		priceRec.setCorrectedTotalPurchaseBrutto(AmountFactory.of(rec.getDecimal("CorrectedTotalPurchaseBrutto")));
		priceRec.setCorrectedTotalPurchaseNetto(AmountFactory.of(rec.getDecimal("CorrectedTotalPurchaseNetto")));		
		
		priceRec.setActive(rec.getInt("IsActive"));
		
		// The brutto source flag is stored as 1 or 0.
		priceRec.setSourcePurchaseValueBrutto((rec.getBoolean("IsSourcePurchaseValueBrutto"))?(1):(0));
		
		// SourceRetailMode combines two flags: brutto with VAT from value gives 3, brutto alone 1,
		// VAT from value alone 2, neither 0.
		if (rec.getBoolean("IsSourceRetailValueBrutto")) {
			if (rec.hasField("isSourceRetailVatFromValue") && rec.getBoolean("isSourceRetailVatFromValue"))
				priceRec.setSourceRetailMode(3);
			else priceRec.setSourceRetailMode(1);
		} else {
			if (rec.hasField("isSourceRetailVatFromValue") && rec.getBoolean("isSourceRetailVatFromValue"))
				priceRec.setSourceRetailMode(2);
			else priceRec.setSourceRetailMode(0);
		}
		// These two values are stored as the ints read from the record.
		priceRec.setSourcePriceValueQuantity(rec.getInt("IsSourcePriceValueQuantity"));
		priceRec.setPriceRetailPurchase(rec.getInt("IsPriceRetailPurchase"));
		
		// The price row is saved before the info texts, so it exists even if a later write fails.
		priceRec.save(true,dbConn, false);
		
		// po wstawienu pozycji, kolejno wstawiam pomocnicze dane i czynności takie,
		// jak zapisanie ceny dla pozycji

		// dodanie opisu
		if (rec.hasField("Description")) {
			// A present but empty description writes nothing.
			String textDesc = rec.getString("Description");
			if (textDesc.length() > 0)
				ItemInfoWriter.writeInfo(textDesc,
								 DescriptionType.DESCRIPTION,
								 parentRef,
								 ids.createIntIdentifier(savedItemId),
								 dbConn,
								 ids,
								 false);
		}
		
		// dodanie przypisania numeru seryjnego
		if (rec.hasField("SerialNumber")) {
			// The serial number is written only when it is non-null and non-empty.
			String serialNumber = rec.getString("SerialNumber");
			if (serialNumber!=null && serialNumber.length()>0)
				ItemInfoWriter.writeInfo(serialNumber,
									 DescriptionType.SERIAL_NUMBER,
									 parentRef,
									 ids.createIntIdentifier(savedItemId),
									 dbConn,
									 ids,
									 false);
		}
		
		// indeks pozycji bazowej
		if (rec.hasField("BaseItemIndex")) {
			
			// BaseItemIndex is stored as its decimal text, for example 3 becomes "3".
			String value = Integer.toString(rec.getInt("BaseItemIndex"));
			if (value!=null && value.length()>0)
				ItemInfoWriter.writeInfo(value,
									 DescriptionType.BASE_ITEM_INDEX,
									 parentRef,
									 ids.createIntIdentifier(savedItemId),
									 dbConn,
									 ids,
									 false);
		}
		
		// przypisanie komentarza
		if (rec.hasField("Comment1") && rec.getString("Comment1")!=null && rec.getString("Comment1").length() > 0)
			ItemInfoWriter.writeInfo(rec.getString("Comment1"),
								 DescriptionType.COMMENT_1,
								 parentRef,
								 ids.createIntIdentifier(savedItemId),
								 dbConn,
								 ids,
								 false);
		
		// przypisanie komentarza
		if (rec.hasField("Comment2") && rec.getString("Comment2")!=null && rec.getString("Comment2").length() > 0)
			ItemInfoWriter.writeInfo(rec.getString("Comment2"),
								 DescriptionType.COMMENT_2,
								 parentRef,
								 ids.createIntIdentifier(savedItemId),
								 dbConn,
								 ids,
								 false);
		
		// powiązanie pozycji z zamówieniem od klienta
		if (docType == 31 && rec.hasField("LinkItemToOrderFromCustomer") && rec.getString("LinkItemToOrderFromCustomer")!=null && rec.getString("LinkItemToOrderFromCustomer").length() > 0)
			ItemInfoWriter.writeInfo(rec.getString("LinkItemToOrderFromCustomer"),
								 22,
								 parentRef,
								 ids.createIntIdentifier(savedItemId),
								 dbConn,
								 ids,
								 false);
		
		// przypisanie informacji o zmienionej cenie
		if (rec.hasField("ChangedPriceRetail") && rec.getString("ChangedPriceRetail")!=null)
			ItemInfoWriter.writeInfo(rec.getString("ChangedPriceRetail"),
								 20,
								 parentRef,
								 ids.createIntIdentifier(savedItemId),
								 dbConn,
								 ids,
								 false);
		
		// dodatkowa informacja powiązana z towarem	
		if (rec.hasField("ItemRelatedInfo"))
			ItemInfoWriter.writeInfo(rec.getString("ItemRelatedInfo"),
								 16,
								 parentRef,
								 ids.createIntIdentifier(savedItemId),
								 dbConn,
								 ids,
								 false);
		
		// grupa GTU
		if(rec.hasValue("GroupGTU"))
			ItemInfoWriter.writeInfo(rec.getString("GroupGTU"),
					27,
					 parentRef,
					 ids.createIntIdentifier(savedItemId),
					 dbConn,
					 ids,
					 false);
				
		// For types 1003, 1012, 1017 and 1018 the stock quantity is kept as index type 23 with
		// four decimals, for example 5 becomes "5.0000". loadReceiptItems reads it back as
		// stockQuantity for 1003 and 1012.
		if (rec.hasField("StockQuantity") &&
				(docType == 1003 ||
				docType == 1012 ||
				docType == 1017 ||
				docType == 1018
				)) {
							
			// The text is formatted with the pattern "0.0000", while the bulk pack value below
			// uses format(4).
			Amount qty = AmountFactory.of(rec.getDecimal("StockQuantity"));
			String stockQty = qty.format("0.0000");
			StockMovement movement = new StockMovement();
			
			movement.setSiteId(item.getPosId());
			movement.setReceiptId(item.getReceiptId());
			movement.setItemId(item.getReceiptItemId());
			movement.setIndex(0);
			movement.setType(23); // ilosc towaru na stanie
			movement.setValue(stockQty);
			movement.save(true, dbConn, false);
		}
		
		// A split-payment item of type 31 gets index type 25 with the value "1".
		if(rec.hasField("SplitPayment") && rec.getBoolean("SplitPayment") && docType == 31) {
			StockMovement movement = new StockMovement();
			
			movement.setSiteId(item.getPosId());
			movement.setReceiptId(item.getReceiptId());
			movement.setItemId(item.getReceiptItemId());
			movement.setIndex(0);
			movement.setType(25);
			movement.setValue("1");
			movement.save(true, dbConn, false);
		}
		
		// QuantityBulkPack is stored as index type 26 with four decimals whenever the field
		// exists.
		if(rec.hasField("QuantityBulkPack")) {
			StockMovement movement = new StockMovement();
			
			movement.setSiteId(item.getPosId());
			movement.setReceiptId(item.getReceiptId());
			movement.setItemId(item.getReceiptItemId());
			movement.setIndex(0);
			movement.setType(26);
			movement.setValue(AmountFactory.of(rec.getDecimal("QuantityBulkPack")).format(4));
			movement.save(true, dbConn, false);
		}
		
		//obsluga polaczenia pozycji
		if(rec.hasField("connectedItemIndexExt") && rec.getString("connectedItemIndexExt")!=null &&
				(docType == 1010 || docType == 1008)){
			
			// For types 1010 and 1008, connectedItemIndexExt has the form "docNr;externalId". The
			// matching item's zero-based position in that document is saved as this item's
			// BASE_ITEM_INDEX.
			String readData = rec.getString("connectedItemIndexExt");
			
			String [] splitted = readData.split(";");
			
			// Only exactly two parts are used; text without ";" or with more than one ";" is
			// ignored.
			if(splitted.length == 2){
				
				String receiptNr = splitted[0];
				String externalId = splitted[1];
				 
				int sellerSiteId = productId[0];
				String refDocSymb = receiptNr;
				String refItemCode = externalId;
				// The referenced item must have the same product as this one as well as the same
				// external id.
				int prodId = ids.toId(rec.getRef("ProductId"));
				
				try {
					boolean qryActualValues = false;
					
					// The referenced document's items are read by POS id and document number, in
					// the order readItems returns them.
					RecordCursor rc = ReceiptItem.readItems(dbConn, sellerSiteId, refDocSymb, qryActualValues);
					
					// pos counts rows from 0, so the third row read gets position 2; foundIndex
					// stays -1 when nothing matches.
					int pos = -1;
					int foundIndex = -1;
					
					while(rc.hasNext()){
						pos++;
						
						DataRecord r = rc.nextRecord();
						
						String docExtPos = r.getString("receiptItemExternalId");
						BigDecimal pId = r.getDecimal("productid");
						
						 // The external id is compared without regard to case, and the product id
						 // through its integer value.
						 if(docExtPos.equalsIgnoreCase(refItemCode) && pId.toBigInteger().intValue() == prodId){
							 
							 foundIndex = pos;
							 break;
						 }
					}
				
					if(rc != null)
						rc.close();
					 
					// Nothing is written when no row matched; a failure is only printed and the
					// item stays saved.
					if(foundIndex > -1){
						
						int itemId = -1;
						
						itemId = productId[1];
					
						// The info row is keyed by this document's POS id, receipt id and saved
						// item id.
						ItemInfoWriter.writeInfo(String.valueOf(foundIndex), DescriptionType.BASE_ITEM_INDEX, sellerSiteId, itemId, savedItemId, dbConn, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Lot rows are handled for every type except 31 and only when the record has LotTab.
		if (docType != 31 &&
				rec.hasField("LotTab")) {
			
			// dane pozycji
			int lotProductInfo[] = new int[] {productId[0], productId[1], savedItemId};
			
			// IsUpdateLotStore makes a lot given by id reverse its clear instead of adjusting it.
			boolean updLotQty = false;
			if (rec.hasField("IsUpdateLotStore"))
				updLotQty = rec.getBoolean("IsUpdateLotStore");
			
			// refowanie do referencji pozycji
			ProductRef2 refToItem = ids.createIntArrayIdentifier(lotProductInfo);
			
			
			// pobranie listy lotów z rekordu
			RecordList list = rec.getList("LotTab");
			
			// A lot without LotId is found or created and may get a clear; a lot with LotId gets
			// its clear reversed, added or adjusted.
			for (int i = 0; i < list.size(); i++) {
				DataRecord lotRec = (DataRecord)list.get(i);
				
				// pobranie wartości ref
				ProductRef2 lotRef 				 = lotRec.getRef("LotId");
				Amount lotQty 					 = AmountFactory.of(lotRec.getDecimal("Quantity"));
				String tag       				 = (lotRec.hasField("Tag")&&lotRec.getString("Tag")!=null)?(lotRec.getString("Tag")):("");
				// itemTypet comes from the item's Tag, not the lot's, and selects the coupled-item
				// rules.
				Integer itemTypet = (rec.hasField("Tag"))?(rec.getInteger("Tag")):(0);
				
				try {
									
					// Without a lot id, the branches below decide quantity sign, lot number,
					// purchase price and numbering before getOrCreateLot is called.
					if (lotRef.isNull()) {
						
						// The sale reference is DocNumber or else DocNr; writeDocument supplies
						// DocNr through its shared item fields.
						String saleRefSymbol = "";
						if (rec.hasField("DocNumber"))
							saleRefSymbol = rec.getString("DocNumber");
						else if (rec.hasField("DocNr"))
							saleRefSymbol = rec.getString("DocNr");
						
						// set default purchase price.
						Amount purchasePrice = AmountFactory.of(rec.getDecimal("RetailPriceNetto"));
						
						// set default store
						ProductRef2 storeRef = ids.createIntIdentifier(rec.getInteger("StoreId"));
						
						// set default operation date.
						DatePeriod date      = DateUtils.now();
						
						// data ważności
						DatePeriod expDate = null;
						
						// Defaults: zero quantity and empty number. Each branch sets at least one
						// of them.
						Amount lotQuantity 		  = AmountFactory.ZERO;
						String lotBarcode		  = "";
						
						// createLotNr stays true except for type 1013; lotNrAutoGenerate is set
						// only when no number is available.
						boolean createLotNr  	  = true;
						boolean lotNrAutoGenerate = false;
						
						// dokument przychodowy
						if (docType == 1001 || 
							docType == 1002 || 
							tag.equalsIgnoreCase(LotMessages.INCOME_ORIGINAL_LOT_NOT_EXISTS.toString())) {
							
							// Income documents (1001, 1002, or the income tag) keep the lot
							// quantity as given and take the number from lotNr. A positive lot
							// PurchasePrice replaces the default retail netto price.
							lotQuantity = AmountFactory.of(lotQty);
							lotBarcode  = lotRec.getString("lotNr");
							
							
							// pobranie ceny kupna
							if (lotRec.hasField("PurchasePrice") && 
								lotRec.getDecimal("PurchasePrice")!=null&&
								lotRec.getDecimal("PurchasePrice").signum()==1)
								purchasePrice = AmountFactory.of(lotRec.getDecimal("PurchasePrice"));
							
							// pobranie daty ważności, jeżeli jest
							if (lotRec.hasField("ExpireDate") && lotRec.getDate("ExpireDate")!=null)
								expDate = DateUtils.fromDate(lotRec.getDate("ExpireDate"));

							// An empty lotNr asks getOrCreateLot to generate a number.
							if (lotBarcode.length()==0) {
								
								// lotNr należy wygenerować, przypisanie wartości
								lotNrAutoGenerate = true;
							}
							
						} else if (docType == 1013) {
							// Type 1013 uses the lot quantity, made positive for coupled items.
							// The purchase price falls back to DefaultPurchasePriceNetto.
							lotQuantity = AmountFactory.of(lotQty);
							if (itemTypet==ItemTypes.COUPLED && lotQuantity.isNegative())
								lotQuantity = lotQuantity.negate();
							lotBarcode = lotRec.getString("lotNr");
							
							// pobranie ceny kupna
							if (lotRec.hasField("PurchasePrice") && 
								lotRec.getDecimal("PurchasePrice")!=null&&
								lotRec.getDecimal("PurchasePrice").signum()==1)
								purchasePrice = AmountFactory.of(lotRec.getDecimal("PurchasePrice"));
							
							// else pobranie defaultowej ceny
							else purchasePrice = AmountFactory.of(rec.getDecimal("DefaultPurchasePriceNetto"));
							
							// pobranie daty ważności, jeżeli jest
							if (lotRec.hasField("ExpireDate") && lotRec.getDate("ExpireDate")!=null)
								expDate = DateUtils.fromDate(lotRec.getDate("ExpireDate"));
							
							// Type 1013 asks getOrCreateLot not to create a lot number
							// (createLotNr false).
							createLotNr = false;
							if (lotBarcode.length()==0) {
								// lotNr należy wygenerować, przypisanie wartości
								lotNrAutoGenerate = true;
								
								// dla lota wiązanego użycie numeru zapisanego dla pozycji powiązanej
								if (itemTypet == ItemTypes.COUPLED) {
									
									// A coupled item looks up its partner's number under
									// "CoupledItemId;i". The partner must have been built earlier
									// in the same writeDocument call and must hold the lot at the
									// same position in its list.
									String _lotBarcode = java.get(rec.getInt("CoupledItemId") + ";" + String.valueOf(i));
									if (_lotBarcode!=null && _lotBarcode.length()>0) {
										lotBarcode = _lotBarcode;
										lotNrAutoGenerate = false;										
									}
								}
								
							}
						} else if (docType == 1010) {
							// Type 1010 uses the item barcode as the lot number and negates the
							// quantity. Example: 4 becomes -4; zero stays zero.
							lotBarcode = rec.getString("Barcode");
							lotQuantity = AmountFactory.of((lotQty.isNonZero()?lotQty.negate():lotQty));	
							
						} else if ((docType == 1008 || docType == 1004) &&
								tag.equalsIgnoreCase(LotMessages.OUTCOME_ORIGINAL_LOT_NOT_EXISTS.toString())) {
							
							// Types 1008 and 1004 with the outcome tag keep the quantity as given
							// and take the price from the lot record.
							lotQuantity = AmountFactory.of(lotQty);
							
							// cena zakupu przekazana w locie
							purchasePrice = AmountFactory.of(lotRec.getDecimal("PurchasePrice"));
						} else {
							// All other cases use the barcode and negate the quantity. Example: a
							// lot quantity of 3 becomes -3.
							lotBarcode 	= rec.getString("Barcode");
							lotQuantity = AmountFactory.of(lotQty.negate());
						}
							
						// domyślny kod kreskowy lota, jeśli podany
						String defBcd = null;
						// DefaultBarcode is optional and passed as null when missing.
						if (lotRec.hasField("DefaultBarcode")) {
							defBcd = lotRec.getString("DefaultBarcode");
						}
						
						// pobranie daty dokumentu, jeżeli jest podana.
						if (rec.hasField("OperationDate"))
							date = DateUtils.fromDate(rec.getDate("OperationDate"));

						// get/create lot.
						DataRecord outLotRec = LotQueries.getOrCreateLot(dbConn, ids.getIntValue(rec.getRef("ProductId")), defBcd, purchasePrice, AmountFactory.of(vatTax), date, lotBarcode, lotQuantity, saleRefSymbol, refToItem, true, createLotNr, lotNrAutoGenerate, ids, storeRef, lotDocType, lotGroupId, expDate);
						
						// save coupled information
						java.put(rec.getInt("ItemId")+";"+ String.valueOf(i), outLotRec.getString("LotNr"));
						
						// id lota
						Integer lotId = outLotRec.getInt("LotId");
											
						// apply store parameters on lot.
						if (lotRec.hasField("LotStoreParam") && lotId.intValue() > 0) {
							// pobranie parametrów z lota.
							RecordList lse = lotRec.getList("LotStoreParam");
							
							// Each LotStoreParam entry writes a type and value onto the lot just
							// returned; the loop runs only for a positive lot id.
							DataRecord lotParam = null;
							for (int idx = 0; idx < lse.size(); idx++) {
								lotParam = (DataRecord) lse.get(idx);
								
								// get param type.
								Integer lotParamType = lotParam.getInt("ParamType");
								String  lotParamValue= lotParam.getString("ParamValue");
								
								// update store parameters.
								LotQueries.saveLotRecord(dbConn, ids.createIntIdentifier(lotId), lotParamType, lotParamValue, ids, false);
							}
						}
						
						// aktualizacja ilości lota.
						if (lotId.intValue() > 0 &&
							(docType == 1001 || 
							docType == 1002 || 
							docType == 1013 ||
							docType == 1010 ||
							tag.equalsIgnoreCase(LotMessages.INCOME_ORIGINAL_LOT_NOT_EXISTS.toString())||
							tag.equalsIgnoreCase(LotMessages.OUTCOME_ORIGINAL_LOT_NOT_EXISTS.toString()))) {
							
							// For types 1001, 1002, 1013, 1010 or either tag, a clear with the
							// negated quantity is added. Example: an income lot of 10 is cleared
							// with -10; a 1010 lot of 4 (stored as -4) is cleared with 4.
							Object ret = null;
							
							// ilosc po kalkulacji.
							Amount _ivQ = lotQuantity.negate();
							LotQueries.addLotClear(dbConn, ids.createIntIdentifier(lotId), refToItem, _ivQ, 
									DateUtils.now(), ids, true, false);
						}
						
					} else {
						
						// With a given lot id, IsUpdateLotStore or a coupled 1013 item reverses
						// the clear by the lot quantity.
						if (updLotQty) {
							// zwiększenie ilości lota
							LotQueries.reverseLotClear(dbConn, lotRef, refToItem, lotQty, DateUtils.now(), ids, false);
						} else if (docType == 1013 && itemTypet==ItemTypes.COUPLED) {
							
							// zwiększenie ilości lota
							LotQueries.reverseLotClear(dbConn, lotRef, refToItem, lotQty, DateUtils.now(), ids, false);	
						} else {
							// Otherwise the existing clear of this item decides: none adds the
							// full quantity, one found adds only the difference. Example: an
							// existing clear of 5 and a new quantity of 8 adds 3.
							DataRecord outLotRec = LotQueries.findLotClear(dbConn, lotRef, refToItem, lotQty,
								DateUtils.now(), ids, false);
							
							if (outLotRec == null) {
								
								// brak ruchu lota - zapis nowego
								LotQueries.addLotClear(dbConn, lotRef, refToItem, lotQty, 
										DateUtils.now(), ids, false, false);
							} else if (outLotRec.hasField("Quantity")) {
								
								// aktualizacja o różnicę ilości
								LotQueries.addLotClear(dbConn, lotRef, refToItem, lotQty.subtract(AmountFactory.of(outLotRec.getDecimal("quantity"))),
										DateUtils.now(), ids, true, false);
							}
							
						}
					}
					
				} catch (Exception e) {
					// Any lot failure is printed and rethrown as DbException; this stops the item
					// and, through writeDocument, the whole save.
					e.printStackTrace();
					
					throw new DbException(e.getLocalizedMessage(),e);
				}
			}
		}
		
		// The returned item is the one that was saved; writeDocument reads its id and total
		// difference.
		return item;
	}
		
    
    /**
     * Works only when the entry has LotCreateInfo, and only for types 1017, 1023, 1001 and 1002;
     * other types do nothing. A failure on one lot is printed and the loop goes on with the next.
     */
    public static void applyLotItems(DataRecord entry, ProductRef2 docRef, int docType, int receiptType, ReceiptItem item, DbConnection3 con, IdentifierFactory mapper){
        String lotCreateInfo = "LotCreateInfo";
        if(!entry.hasField(lotCreateInfo))return;
        RecordList lotInfoList = entry.getList(lotCreateInfo);
        // StoreId and DocNr come from the entry, while POS, receipt, item, quantity and product
        // come from the saved item.
        Integer magasyn = entry.getInteger("StoreId");
        String docNumber = entry.getString("DocNr");
        int kontrahentId = item.getPosId();
        int docId = item.getReceiptId();
        int itemId = item.getReceiptItemId();
        Amount itemQuantity = item.getQuantity();
        int productId = item.getProductId();
        // Type 1017 finds each lot by an external key and creates it if missing, then records a
        // transfer clear for this item.
        if(docType == 1017){
            for(int i = 0; i < lotInfoList.size(); i++){
                DataRecord lotInfo = (DataRecord) lotInfoList.get(i);
                Amount lotQta = AmountFactory.of(lotInfo.getDecimal("Ilosc"));
                // The external key joins the integer values of TowId and PmId with ":", so TowId
                // 15 and PmId 2 give "15:2".
                String lotNrPartii = AmountFactory.of(lotInfo.getDecimal("TowId")).intValue() + ":" + AmountFactory.of(lotInfo.getDecimal("PmId")).intValue();
                try{
                    int lotClearType3 = LotClear.TYPE_TRANSFER;
                    LotStore lotStore = LotStore.findByExternalKey(con, lotNrPartii, false);
                    if(lotStore == null){
                        int lotStoreType = LotStore.TYPE_STANDARD;
                        lotStore = createLot(con, mapper, kontrahentId, docId, itemId, lotInfo, magasyn.intValue(), productId, itemQuantity, docNumber, lotStoreType, lotNrPartii);
                    }
                    // The clear uses the lot's own quantity Ilosc, not the item quantity.
                    saveReceiptItem(mapper.createIntIdentifier(lotStore.getId()), itemId, docRef, lotQta, lotClearType3, con, mapper);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        } else if(docType == 1023){
            // Type 1023 matches lots on product, item quantity, store, lot number and purchase
            // price; a lot created here gets no external key.
            for(int i = 0; i < lotInfoList.size(); i++){
                DataRecord lotInfo = (DataRecord) lotInfoList.get(i);
                String lotNrPartii = lotInfo.getString("NrPartii");
                Amount lotPrice = AmountFactory.of(lotInfo.getDecimal("CenaZak"));
                Amount lotQta = AmountFactory.of(lotInfo.getDecimal("Ilosc"));
                try{
                    ProductRef2 lotId = null;
                    DataRecord rec = LotQueries.findMatchingLot(mapper.createIntIdentifier(productId), itemQuantity, mapper.createIntIdentifier(magasyn.intValue()), lotNrPartii, lotPrice, mapper, con, false);
                    if(rec == null){
                        LotStore lotStore = createLot(con, mapper, kontrahentId, docId, itemId, lotInfo, magasyn.intValue(), productId, itemQuantity, docNumber, LotStore.TYPE_STANDARD, null);
                        lotId = IdentifierFactories.create().createIntIdentifier(lotStore.getId());
                    } else {
                        lotId = rec.getRef("lotid");
                    }
                    // Type 1023 always records an incoming clear.
                    saveReceiptItem(lotId, itemId, docRef, lotQta, LotClear.TYPE_INCOMING, con, mapper);
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        } else if((docType == 1001) || (docType == 1002)){
            for(int i = 0; i < lotInfoList.size(); i++){
                DataRecord lotInfo = (DataRecord) lotInfoList.get(i);
                Amount lotQta = AmountFactory.of(lotInfo.getDecimal("Ilosc"));
                // Types 1001 and 1002 use the same "TowId:PmId" key as type 1017.
                String lotNrPartii = AmountFactory.of(lotInfo.getDecimal("TowId")).intValue() + ":" + AmountFactory.of(lotInfo.getDecimal("PmId")).intValue();
                try {
                    int storeType = LotStore.TYPE_STANDARD;
                    int clearType = LotClear.TYPE_OUTGOING;
                    // receiptType 0 records an incoming clear on a standard lot. receiptType 1
                    // creates the lot with the alternate store type and an outgoing clear. Any
                    // other value gives a standard lot with an outgoing clear.
                    if(receiptType == 0){
                        clearType = LotClear.TYPE_INCOMING;
                    } else if(receiptType == 1){
                        storeType = LotStore.TYPE_ALTERNATE;
                    }
                    // The store type chosen above matters only when the lot has to be created.
                    LotStore lotStore = LotStore.findByExternalKey(con, lotNrPartii, false);
                    if(lotStore == null){
                        lotStore = createLot(con, mapper, kontrahentId, docId, itemId, lotInfo, magasyn.intValue(), productId, itemQuantity, docNumber, storeType, lotNrPartii);
                    } else if((lotStore.getReceiptId() == null) || (lotStore.getReceiptItemId() == null)){
                        // existing lot without a document link gets bound to this item
                        lotStore.setReceiptId(Integer.valueOf(docId));
                        lotStore.setReceiptItemId(Integer.valueOf(itemId));
                        lotStore.update(con, false);
                    }
                    // The clear is recorded whether the lot was found, bound or created.
                    saveReceiptItem(mapper.createIntIdentifier(lotStore.getId()), itemId, docRef, lotQta, clearType, con, mapper);
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }
    
   
    
    /**
     * Records an outgoing clear for each listed lot. A lot whose DocNr equals this document's
     * DocNumber, ignoring case, is first bound to this item. An empty list returns before anything
     * is read.
     */
    public static void clearLots(DataRecord data, RecordList data2, ProductRef2 id, int typ, ReceiptItem item, DbConnection3 con, IdentifierFactory mapper, Integer cashierId) throws DbException{
        if(data2.size() == 0) return;
        // The comparison uses the DocNumber field of data.
        String minDocNr = data.getString("DocNumber");
        int docId = item.getReceiptId();
        int itemId = item.getReceiptItemId();
        try{
            for(int i = 0; i < data2.size(); i++){
                DataRecord lotInfo = (DataRecord) data2.get(i);
                Integer lid = lotInfo.getInteger("lotId");
                ProductRef2 lotId = mapper.createIntIdentifier(lid.intValue());
                // LotClearQuantity is read as an integer, so a fractional quantity would not fit
                // this path.
                Amount lotQta = AmountFactory.of(lotInfo.getInteger("LotClearQuantity").intValue());
                LotStore lotStore = LotStore.findById(con, lid.intValue(), false);
                // The lot's DocNr must be set for this comparison.
                if(lotStore.getDocNr().equalsIgnoreCase(minDocNr)){
                    lotStore.setReceiptId(Integer.valueOf(docId));
                    lotStore.setReceiptItemId(Integer.valueOf(itemId));
                    lotStore.update(con, false);
                }
                saveReceiptItem(lotId, itemId, id, lotQta, LotClear.TYPE_OUTGOING, con, mapper);
            }
        } catch(Exception ex){
            // Any failure, including a missing lot, leaves as DbException; clears already saved
            // stay until the caller rolls back.
            throw new DbException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Creates a lot from its info record. Quantity and remaining both start at Ilosc, with nothing
     * cleared, and the item's quantity is kept as the document quantity. Describe1 to Describe4
     * become postings 101 to 104 after the save, because they need the new lot id.
     */
    private static LotStore createLot(DbConnection3 con, IdentifierFactory mapper, int id1, int id2, int id3, DataRecord info, int id4, int productId, Amount require, String docNr, int lotStoreType, String nrPartii) throws DbException{
        LotStore lotStore = new LotStore();
        lotStore.setDate(DateUtils.now());
        lotStore.setDocNr(docNr);
        // Expiry date, production date and production number are set only when their fields exist.
        if(info.hasField("DataWazn")) lotStore.setExpireDate(DateUtils.fromDate(info.getDate("DataWazn")));
        lotStore.setLotNr(info.getString("NrPartii"));
        if(info.hasField("DataProd")) lotStore.setProductionDate(DateUtils.fromDate(info.getDate("DataProd")));
        if(info.hasField("SeriaProd")) lotStore.setProductionNr(info.getString("SeriaProd"));
        if(info.hasField("CenaZak") && (info.getDecimal("CenaZak") != null)) lotStore.setPurchasePrice(AmountFactory.of(info.getDecimal("CenaZak")));
        lotStore.setPosId(Integer.valueOf(id1));
        lotStore.setReceiptId(Integer.valueOf(id2));
        lotStore.setReceiptItemId(Integer.valueOf(id3));
        lotStore.setProductId(productId);
        lotStore.setQuantity(AmountFactory.of(info.getDecimal("Ilosc")));
        // Remaining starts equal to the quantity, so a new lot has its full amount available.
        lotStore.setRemaining(lotStore.getQuantity());
        lotStore.setClearedQuantity(AmountFactory.ZERO);
        lotStore.setType(lotStoreType);
        lotStore.setDocumentQuantity(require);
        lotStore.setStoreId(id4);
        // nrPartii may be null, as for type 1023, which leaves the lot without an external key.
        lotStore.setExternalId(nrPartii);
        try {
            // A failed save is printed and rethrown, so no posting is written for a lot that was
            // not saved.
            lotStore.save(false, con, false);
        } catch (Exception ex){
            ex.printStackTrace();
            throw new DbException(ex.getLocalizedMessage(), ex);
        }
        // Postings are skipped for null texts but written for empty ones.
        if(info.hasField("Describe1") && info.getString("Describe1") != null){
            LotPosting lotPosting = new LotPosting(Integer.valueOf(lotStore.getId()), Integer.valueOf(101), info.getString("Describe1"));
            lotPosting.save(true, con, false);
        }
        if(info.hasField("Describe2") && info.getString("Describe2") != null){
            LotPosting lotPosting = new LotPosting(Integer.valueOf(lotStore.getId()), Integer.valueOf(102), info.getString("Describe2"));
            lotPosting.save(true, con, false);
        }
        if(info.hasField("Describe3") && info.getString("Describe3") != null){
            LotPosting lotPosting = new LotPosting(Integer.valueOf(lotStore.getId()), Integer.valueOf(103), info.getString("Describe3"));
            lotPosting.save(true, con, false);
        }
        if(info.hasField("Describe4") && info.getString("Describe4") != null){
            LotPosting lotPosting = new LotPosting(Integer.valueOf(lotStore.getId()), Integer.valueOf(104), info.getString("Describe4"));
            lotPosting.save(true, con, false);
        }
        // The returned object carries the id assigned by the save, which callers use to build lot
        // references.
        return lotStore;
    }
    
    /**
     * Writes one LotClear row: lot id1, document id3 split into POS id and receipt id, item id2,
     * the given type and quantity, and both its dates set to the current time.
     */
    private static void saveReceiptItem(ProductRef2 id1, Integer id2, ProductRef2 id3, Amount q, int typ, DbConnection3 con, IdentifierFactory mapper) throws DbException, RecordException{
        LotClear lotClear3 = new LotClear();
        // id3 must be a two-part document id.
        int[] ids = mapper.getIntArrayValue(id3);
        lotClear3.setLotId(mapper.toId(id1));
        lotClear3.setPosId(ids[0]);
        lotClear3.setReceiptId(Integer.valueOf(ids[1]));
        lotClear3.setReceiptItemId(id2);
        lotClear3.setType(typ);
        lotClear3.setQuantity(q);
        // One time value is used for both Date and Modified.
        DatePeriod date = DateUtils.now();
        lotClear3.setDate(date);
        lotClear3.setModified(date);
        lotClear3.save(true, con, false);
    }
    
    /**
     * Writes the DocExt row of a document from the header. Issue and delivery dates and the retail
     * VAT total are always set; Value1 and Value2 default to zero; Value3, Value4 and Value5
     * default to null.
     */
    private static void saveReceiptHeader(DataRecord entry, ProductRef2 id, DbConnection3 con, String source, IdentifierFactory mapper, DataRecord savedEntry) throws DbException, RecordException{
        DocumentExtension receiptHeader = new DocumentExtension();
        int[] ints = mapper.getIntArrayValue(id);
        receiptHeader.setPosId(Integer.valueOf(ints[0]));
        receiptHeader.setReceiptId(Integer.valueOf(ints[1]));
        receiptHeader.setIssueDate(DateUtils.fromDate(entry.getDate("IssueDateTime")));
        receiptHeader.setDeliveryDate(DateUtils.fromDate(entry.getDate("DeliveryDateTime")));
        receiptHeader.setTotalRetailVat(AmountFactory.of(entry.getDecimal("TotalRetailVat")));
        // Status is set only when it is present and not null.
        if(entry.hasField("Status") && (entry.getInteger("Status") != null)){
            receiptHeader.setStatus(entry.getInteger("Status"));
        }
        if(entry.hasField("Value1") && (entry.getDecimal("Value1") != null)){
            receiptHeader.setValue1(AmountFactory.of(entry.getDecimal("Value1")));
        } else {
            receiptHeader.setValue1(AmountFactory.ZERO);
        }
        if(entry.hasField("Value2") && (entry.getDecimal("Value2") != null)){
            receiptHeader.setValue2(AmountFactory.of(entry.getDecimal("Value2")));
        } else{
            receiptHeader.setValue2(AmountFactory.ZERO);
        }
        String name = "Value3";
        // Value3 is a flag stored inverted: true becomes 0 and false becomes 1.
        if(entry.hasField(name) && (entry.getBoolean(name) != null)){
            receiptHeader.setValue3(entry.getBoolean(name).booleanValue()? AmountFactory.ZERO : AmountFactory.ONE);
        } else {
            receiptHeader.setValue3(null);
        } 
        name = "Value4";
        if(entry.hasField(name) && (entry.getDecimal(name) != null)){
            receiptHeader.setValue4(AmountFactory.of(entry.getDecimal(name)));
        } else {
            receiptHeader.setValue4(null);
        }
        name = "Value5";
        if(entry.hasField(name) && (entry.getDecimal(name) != null)){
            receiptHeader.setValue5(AmountFactory.of(entry.getDecimal(name)));
        } else {
            receiptHeader.setValue5(null);
        }
        // ExternalDocNumber comes from the header when present, but the two document-type rules
        // below can replace it.
        if(entry.hasField("ExternalDocNumber") && (entry.getString("ExternalDocNumber") != null)){
            receiptHeader.setExternalDocNumber(entry.getString("ExternalDocNumber"));
        }
        // Type 1006 always uses the saved document number as ExternalDocNumber, whatever the
        // header carried.
        if(entry.getInteger("DocumentType").intValue() == 1006){
            receiptHeader.setExternalDocNumber(savedEntry.getString("DocNumber"));
        }
        // Type 1004 takes the original cleared document number when given.
        if((entry.getInteger("DocumentType").intValue() == 1004) && entry.hasField("EdiOrginalClearedDocumentNumber") && (entry.getString("EdiOrginalClearedDocumentNumber") != null)){
            receiptHeader.setExternalDocNumber(entry.getString("EdiOrginalClearedDocumentNumber"));
        }
        // The DocExt row is saved once, after all fields are set.
        receiptHeader.save(true, con, false);
    }
    
    /**
     * Deletes the document's child rows in an order the subqueries need: lot parameters and lot
     * clears that find lots through LotStore come before the LotStore rows themselves. The Receipt
     * row stays. typ matters only for 1017, which also removes other documents' clears of this
     * document's lots.
     */
    static void deleteReceiptData(ProductRef2 id, int typ, DbConnection3 con, IdentifierFactory mapper) throws DbException, RecordException{
        List params = new ArrayList<>();
        int[] ids = mapper.getIntArrayValue(id);
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        // Lot parameters go first because their statement finds the lots through LotStore.
        NamedQueryParams.execute(con, deleteLotStoreParamsSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        // Then the document's own lot clears.
        NamedQueryParams.execute(con, deleteLotClearSql(), params, "", false);    
        
        // For 1017, clears by any document against lots stored here are removed while LotStore can
        // still be read.
        if(typ == 1017){
            params = new ArrayList<>();
            params.add(NamedQueryParams.intParam("PosId", ids[0]));
            params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
            NamedQueryParams.execute(con, deleteLotClearByStoreSql(), params, "", false);  
        }
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        // The lots themselves go last among the lot rows.
        NamedQueryParams.execute(con, deleteLotStoresSql(), params, "", false);  
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.execute(con, deleteDocItemExtsSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.execute(con, deleteDocExtSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        // Links are removed in both directions, so writeDocument's link tables must list every
        // link the document should keep.
        NamedQueryParams.execute(con, deleteReceiptToReceiptSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.execute(con, deleteReceiptToReceiptBackRefSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.execute(con, deleteReceiptVatSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.execute(con, deleteReceiptPaymentSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.execute(con, deleteReceiptCurrencySql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.execute(con, deleteDocStatusChangesSql(), params, "", false);  
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.execute(con, deleteReceiptItemIndexesSql(), params, "", false);   
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        // Items are removed after their index rows and extension rows.
        NamedQueryParams.execute(con, deleteReceiptItemsSql(), params, "", false);   
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.execute(con, deleteReceiptDescriptionSql(), params, "", false);   
    }
    
    /**
     * Removes one item with its DocItemExt and index rows, keyed only by the item id.
     */
    static void deleteReceiptItemData(int id, DbConnection3 con) throws DbException{
        List params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("ReceiptItemId", id));
        NamedQueryParams.execute(con, deleteDocItemExtByReceiptItemIdSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("ReceiptItemId", id));
        NamedQueryParams.execute(con, deleteReceiptItemIndexByIdSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("ReceiptItemId", id));
        NamedQueryParams.execute(con, deleteReceiptItemByIdSql(), params, "", false);
    }
    
    /**
     * Removes lot clears, DocItemExt rows, item index rows and items of the document; its header,
     * payments, descriptions, links and lots stay.
     */
    static void deleteReceiptLinks(ProductRef2 id, DbConnection3 con, IdentifierFactory mapper)throws DbException, RecordException{
        List params = new ArrayList<>();
        int[] ids = mapper.getIntArrayValue(id);
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.execute(con, deleteLotClearSql(), params, "", false);    
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.execute(con, deleteDocItemExtsSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.execute(con, deleteReceiptItemIndexesSql(), params, "", false);   
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.execute(con, deleteReceiptItemsSql(), params, "", false);   
    }
    
    /**
     * prodid is an item id boundary: extension rows, index rows and items with a higher
     * ReceiptItemId are deleted, and lower ids stay.
     */
    static void deleteReceiptItemsAfter(ProductRef2 id, int prodid, DbConnection3 con, IdentifierFactory mapper)throws DbException, RecordException{
        List params = new ArrayList<>();
        int[] ids = mapper.getIntArrayValue(id);
        // The condition is appended to the document-wide delete text, so the POS and receipt keys
        // still apply.
        String sql = deleteDocItemExtsSql() + " AND ReceiptItemId > :ReceiptItemId";
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        params.add(NamedQueryParams.intParam("ReceiptItemId", prodid));
        NamedQueryParams.execute(con, sql, params, "", false);
        
        
        sql = deleteReceiptItemIndexesSql() + " AND ReceiptItemId > :ReceiptItemId";
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        params.add(NamedQueryParams.intParam("ReceiptItemId", prodid));
        NamedQueryParams.execute(con, sql, params, "", false);   
        
        sql = deleteReceiptItemsSql() + " AND ReceiptItemId > :ReceiptItemId";
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        params.add(NamedQueryParams.intParam("ReceiptItemId", prodid));
        NamedQueryParams.execute(con, sql, params, "", false);   
    }
    
    /**
     * Finds a document by number across all types and POS ids and builds it in full. The items and
     * descriptions arguments land in buildDocument's withExtIds and closeSession. Returns null
     * when nothing matches.
     */
    static DataRecord findReceiptByDocNr(String docNumber, DbConnection3 con, IdentifierFactory mapper, boolean items, boolean descriptions) throws DatabaseException, DbException, RecordException {
        // ref starts as an empty identifier, so a missing row leads to the null return below.
        ProductRef2 ref = mapper.createNullIdentifier();
        List params = new ArrayList<>();
        params.add(NamedQueryParams.stringParam("DocNr", docNumber));
        // ExternalIdRowMapper provides the DocId field read next.
        DataRecord rs = NamedQueryParams.querySingle(con, selectReceiptByDocNrSql(), params, new ExternalIdRowMapper(mapper), false);
        if(rs != null){
            ref = rs.getRef("DocId");
        } 
        if(!ref.isEmpty()){
            return buildDocument(ref, con, mapper, items, descriptions, null);
        } else {
            return null;
        }
    }
    
    /**
     * Returns the raw Receipt row or null. moveItems closes the connection in the finally block,
     * after the query has run.
     */
    public static DataRecord findReceipt(DbConnection3 con, int storeId, int docId, boolean moveItems){
        try{
            List params = new ArrayList<>();
            params.add(NamedQueryParams.intParam("posId", storeId));
            params.add(NamedQueryParams.intParam("receiptId", docId));
            DataRecord rs = NamedQueryParams.querySingle(con, selectReceiptByIdSql(), params, (QueryOptions)null, false);
            return rs;
        }finally{
            if(moveItems){
                con.close();
            }
        }
    }
    
    /**
     * Returns POS and receipt ids of pending (IsPending 1) documents of one type; closeConn closes
     * the connection in the finally block.
     */
    static RecordCursor findPendingReceipts(DbConnection3 con, int docType, boolean closeConn) throws DbException{
        try{
            String sql = "Select posId, receiptId from Receipt where type = :type and isPending = 1";
            List params = new ArrayList<>();
            params.add(NamedQueryParams.intParam("type", docType));
            RecordCursor cursor = NamedQueryParams.query(con, sql, params, (QueryOptions)null, false);
            return cursor;
        }finally{
            if(closeConn){
                con.close();
            }
        }
    }
    
    /**
     * Lists documents of type 33 only; the filter narrows by number, customer and creation date.
     * CustomerName is read from description type 59.
     */
    static List<DataRecord> findReceiptList(ReceiptFilter2 filter, DbConnection3 con) throws DbException, DateException{
        String sql = "SELECT R.PosId, R.ReceiptId, R.DocNr, R.Creation, (Select RD.Description FROM ReceiptDescription RD WHERE RD.ReceiptId = R.ReceiptId AND RD.PosId = R.PosId AND RD.DescType = 59) "
                + "AS CustomerName  FROM Receipt R WHERE R.Type =:dType ";
        
        List params = new ArrayList<>();
        // The type is fixed at 33, whatever the filter holds.
        params.add(NamedQueryParams.intParam("dType", 33));

        if(filter.getDocNr() != null){
            sql = sql + " AND DocNr LIKE :dDocNr";
            // The number is matched anywhere in DocNr: a filter of "12" matches "A/12/X".
            params.add(NamedQueryParams.stringParam("dDocNr", "%" + filter.getDocNr() + "%"));
        }
        if(filter.getCustomer() != null){
            sql = sql + " AND CustomerId = :dCustomerId";
            params.add(NamedQueryParams.intParam("dCustomerId", IdentifierFactories.create().toId(filter.getCustomer())));
        }
        // No range means no date condition.
        DateRange range = filter.getDateRange();
        if(range != null){
            DatePeriod from = null;
            DatePeriod to = null;
            switch (range.getType()) {
                // Today starts at today's midnight.
                case Today:
                    from = DateUtils.now().dateOnly();
                    sql = sql + " AND R.Creation >= :dDateFrom";
                    break;
                // Beetwen uses both ends as given, inclusive.
                case Beetwen:
                    from = range.getFrom();
                    to = range.getTo();
                    sql = sql + " AND R.Creation >= :dDateFrom AND R.Creation <= :dDateTo ";
                    break;
                // LastDay starts at today's midnight minus the given number of days; 7 days starts
                // a week before today's midnight.
                case LastDay:
                    from = DateUtils.now().dateOnly();
                    from.subtractDays(range.getDays());
                    sql = sql + " AND R.Creation >= :dDateFrom";
                    break;
                // FromDate starts at the given date.
                case FromDate:
                    from = range.getFrom();
                    sql = sql + " AND R.Creation >= :dDateFrom";
                    break;
            }
            // without an explicit end the range stops at the end of today
            if(!range.isOpenEnded()){
                // These three types then end at the next midnight, exclusive; Beetwen keeps its
                // own end.
                if(range.getType() == DateRangeMode.Today
                        || range.getType() == DateRangeMode.LastDay
                        || range.getType() == DateRangeMode.FromDate){
                    // Tomorrow's midnight, so the whole of today is included.
                    to = DateUtils.now().dateOnly();
                    to.addDays(1);
                    sql = sql + " AND R.Creation < :dDateTo"; 
                }
            }
            // Only the parameters used by the text are bound.
            if(from != null){
                params.add(NamedQueryParams.dateParam("dDateFrom", from));
            }
            if(to != null){
                params.add(NamedQueryParams.dateParam("dDateTo", to));
            }
        }
        
        List list = new ArrayList<>();
        // Each row goes through ReceiptListRowMapper and is collected into a list that is returned
        // whole.
        RecordCursor rs = NamedQueryParams.query(con, sql, params, new ReceiptListRowMapper(), false);
        
        while(rs.next()){
            list.add(rs.getRecord());
        }
        
        return list;
    }


    /**
     * <p>
     * Pobiera mapę z danymi dekretu</p>
     *
     * @param docRef ProductRef2
     * @param session DbConnection3
     * @param idMapper IdMapper
     * @param withExtIds boolean
     * @param closeSession boolean
     * @param callback Callback
     * @returns DataRecord
     */
    static DataRecord buildDocument( ProductRef2 docRef, DbConnection3 session, IdentifierFactory idMapper,
            boolean withExtIds, boolean closeSession, Callback callback )
            throws DatabaseException, DbException, RecordException {

        // Assembles a stored document into one map: header, items, currencies, VAT rows, links and
        // descriptions, plus extras for some types. withExtIds true gives external ids, operator
        // and customer external data and the store number; false gives internal refs and the raw
        // link tables. closeSession closes the connection at the end.
        DataMap mResult = null;

        // The finally block closes the session on request whether or not building succeeded.
        try {

            //Oryginał dekretu ze wszystkimi polami
            DataRecord recDocsHdr = loadDocument( docRef, session, idMapper, false );
            //pobranie pozycji dekretu
            RecordList recRows = loadReceiptItems( docRef, session, idMapper, withExtIds, false, recDocsHdr.getInteger( "DocumentType" ), callback );
            //pobranie wierszy ze sprzedawanymi walutami
            RecordList recCurRows = loadReceiptRows( docRef, session, idMapper, false );
            //pobranie wierszy ze sprzedawanymi VAT rate-ami
            RecordList recAddRows = loadAddReceiptRows( docRef, session, idMapper, false );
            //tabela z podłączonymi dokumentami
            RecordList tableReceiptMethodRef = DbLibDocument.readReceiptLinks( docRef, session, idMapper, -1, false, false );
            // The two link lists come from the same call and differ only in its fifth argument.
            RecordList tabMessages = DbLibDocument.readReceiptLinks( docRef, session, idMapper, -1, true, false );

            mResult = new DataMap();

            RecordList tabEv = null;

            // For 1008 and 1004, temporary items come from the type 10 links of the first-level
            // linked document of type 1; other types read type 10 links of this document.
            if ( recDocsHdr.getInteger( "DocumentType" ) == 1008 || recDocsHdr.getInteger( "documentType" ) == 1004 ) {
                RecordList tab = DbLibDocument.readReceiptLinks( docRef, session, idMapper, 1, false, false );
                //pobieramy poddokument typu 1
                ProductRef2 docRe = null;
                // With several type 1 links, the last one read is used.
                for ( int i = 0; i < tab.size(); i++ ) {
                    DataRecord rec = (DataRecord) tab.get( i );
                    if ( rec.getInteger( "Type" ) == 1 ) {
                        docRe = rec.getRef( "DocId" );
                    }
                }
                // No type 1 link leaves tabEv null and no TempDocItems.
                if ( docRe != null && !docRe.isEmpty() ) {
                    tabEv = DbLibDocument.readReceiptLinks( docRe, session, idMapper, 10, true, false );
                }
            } else {
                // The -1 argument makes loadReceiptItems skip the type-specific stock column.
                tabEv = DbLibDocument.readReceiptLinks( docRef, session, idMapper, 10, true, false );
            }

            // Each type 10 link overwrites TempDocItems, so only the last one's items remain.
            if ( tabEv != null )
                for ( int i = 0; i < tabEv.size(); i++ ) {
                    DataRecord rec2 = (DataRecord) tabEv.get( i );
                    if ( rec2.getInteger( "Type" ) == 10 ) {
                        RecordList lTableRows = loadReceiptItems( rec2.getRef( "DocId" ), session, idMapper, withExtIds, false, -1, callback );
                        mResult.put( "TempDocItems", lTableRows );
                    }
                }

            // Only the internal-id form gets these type extras: 1008 attaches connected item
            // details, 31 adds the POS number and 1003 the document source.
            if ( !withExtIds ) {
                switch ( recDocsHdr.getInteger( "DocumentType" ) ) {
                    case 1008: {
                        // The first linked document's items are the reference list for
                        // PowiazaniePoz.
                        if ( tableReceiptMethodRef != null && tableReceiptMethodRef.size() > 0 ) {
                            ProductRef2 cprefertRef = ((DataRecord) tableReceiptMethodRef.get( 0 )).getRef( "docid" );
                            int[] receiptRef = idMapper.getIntArrayValue( cprefertRef );

                            try {
                                // The items of the linked document are read in a fixed order;
                                // PowiazaniePoz indexes into that list.
                                List<ReceiptItem> lItems = ReceiptItem.readItems( session, receiptRef[0], receiptRef[1], true, false );
                                DataList listNewItems = new DataList( ValueType.STRUCT );

                                // With no linked items the rows stay unchanged.
                                if ( lItems.size() > 0 ) {
                                    for ( int i = 0; i < recRows.size(); i++ ) {

                                        DataMap mItemHDR = RecordUtils.toMap( (DataRecord) recRows.get( i ) );

                                        DataRecord ReceiptItemConnected = mItemHDR.getRecord( "receiptitemconnected" );

                                        // Each item row must have a receiptitemconnected record;
                                        // only those with PowiazaniePoz are matched.
                                        if ( ReceiptItemConnected.hasField( "PowiazaniePoz" ) ) {
                                            Integer liItem = ReceiptItemConnected.getInteger( "PowiazaniePoz" );

                                            // PowiazaniePoz is a zero-based index: 2 picks the
                                            // third linked item; an index past the end attaches
                                            // nothing.
                                            if ( liItem < lItems.size() ) {
                                                int lProductID = idMapper.toId( mItemHDR.getRef( "productid" ) );

                                                ReceiptItem lItem = (ReceiptItem) lItems.get( liItem );

                                                // The product must match too, so a reordered list
                                                // with another product there attaches nothing.
                                                if ( lItem.getProductId() == lProductID ) {

                                                    DataRecord recItem = loadReceiptItem( session, lItem.getPosId(), lItem.getReceiptId(), lItem.getReceiptItemId() );
                                                    if ( recItem != null ) {

                                                        mItemHDR.put( "ConnectedDocItemExt", recItem );
                                                    }
                                                }
                                            }
                                        }
                                        listNewItems.add( mItemHDR );
                                    }
                                    // recRows is replaced only after the whole list was copied; a
                                    // failure keeps the original rows.
                                    recRows = listNewItems;
                                }
                            } catch ( Exception ex ) {
                                // Any failure here is printed and the rest of the document is
                                // still built.
                                ex.printStackTrace();
                            }
                        }
                    }
                    break;

                    case 31: {
                        try {
                            // The POS number comes from the POS part of this document's id.
                            int posNumber = pl.com.galnolix.pos72db.PosDao.readPos( session, idMapper.getIntArrayValue( docRef )[0], false ).getNumber();
                            mResult.put( "PosNumber", posNumber );
                        } catch ( Exception ex ) {
                            ex.printStackTrace();
                        }
                    }
                        break;
                    case 1003: {
                        // For 1003 the stored document source is exported as
                        // DocumentCreatedSource.
                        mResult.put( "DocumentCreatedSource", recDocsHdr.getInteger( "documentsource" ) );
                    }
                    break;
                }
            }

            // flaga pozostaje false - lokalna zmienna poniżej jej nie ustawia
            boolean lfNeedOneItem = false;
            if ( recDocsHdr.getInteger( "DocumentType" ) == 1001 ) {
                boolean lfOneItem = true;
            }

            if ( lfNeedOneItem ) {
                for ( int i = 0; i < recRows.size(); i++ ) {
                    RecordUtils.toMap( (DataRecord) recRows.get( i ) ).getRef( "receiptitemid" );
                    for ( int r = 0; r < tabMessages.size(); r++ ) {
                        DataRecord MessRec = (DataRecord) tabMessages.get( r );
                        if ( MessRec.getInteger( "type" ) == 7 ) {
                            pl.com.galnolix.pos72db.ItemInfoWriter.writeInfo( idMapper.toIdentifierString( MessRec.getRef( "docid" ) ), 7, docRef, idMapper.createIntIdentifier( i ), session, idMapper, false );
                        }
                    }
                }

            }

            // An empty OperatorId adds no operator keys.
            if ( recDocsHdr.getRef( "OperatorId" ) != null && !recDocsHdr.getRef( "OperatorId" ).isEmpty() )
            {
                // With external ids the full operator record supplies the name and, when
                // non-empty, its external id.
                if ( withExtIds ) {
                    DataRecord recOperatorRec = PosPremiumOperatorDb.readOperator( session, recDocsHdr.getRef( "OperatorId" ), false );
                    mResult.put( "OperatorName", recOperatorRec.getString( "Name" ) );
                    if ( recOperatorRec.getString( "ExternalId" ) != null && recOperatorRec.getString( "ExternalId" ).length() > 0 ) {
                        mResult.put( "OperatorExtId", recOperatorRec.getString( "ExternalId" ) );
                    }
                } else {
                    mResult.put( "OperatorName", PosPremiumOperatorDb.readOperatorName( session, recDocsHdr.getRef( "OperatorId" ), false ) );
                }
                // OperatorId is exported in both modes.
                mResult.put( "OperatorId", recDocsHdr.getRef( "operatorId" ) );
            }

            if ( withExtIds ) {

                // The store number replaces the internal store ref in the external form.
                int storeID = StoreDao.getStoreNumber( session, recDocsHdr.getRef( "WarehouseId" ), idMapper, false );

                mResult.put( "StoreNumber", storeID );

                if ( recDocsHdr.hasField( "CustomerId" ) && recDocsHdr.getRef( "CustomerId" ) != null ) {
                    String customerExtName = CustomerDataExchange.readExternalId( recDocsHdr.getRef( "CustomerId" ), session, idMapper, false );
                    // A customer without an external id is sent as a full record, one with an
                    // external id as that id only.
                    if ( customerExtName == null || customerExtName.length() == 0 ) {
                        DataRecord cust = CustomerDataExchange.readCustomerByIdForExchange( recDocsHdr.getRef( "CustomerId" ), session, false, idMapper );
                        mResult.put( "Customer", cust );
                    } else {
                        mResult.put( "CustomerExternalId", customerExtName );
                    }

                }
            }

            // LastUpdate and IsPending are copied only when present and not null.
            if ( recDocsHdr.hasField( "LastUpdate" ) && recDocsHdr.getDate( "LastUpdate" ) != null ) {
                mResult.put( "LastUpdate", recDocsHdr.getDate( "LastUpdate" ) );
            }

            if ( recDocsHdr.hasField( "IsPending" ) && recDocsHdr.getInteger( "IsPending" ) != null ) {
                mResult.put( "IsPending", recDocsHdr.getInteger( "IsPending" ) );
            }
            if ( recDocsHdr.hasField( "OperatorExtId" ) && recDocsHdr.getValue( "OperatorExtId" ) != null ) {
                mResult.put( "OperatorExtId", recDocsHdr.getString( "OperatorExtId" ) );
            }

            try {
                // For type 8 the customer tax number comes from the first link of type 1 or 34,
                // taken from that document's description 34. Any failure here is ignored silently.
                if ( recDocsHdr.getInteger( "DocumentType" ) == 8 && tableReceiptMethodRef.size() > 0 ) {
                    //sprawdzamy czy nie ma podłączonego rachunku po to by pobrać NIP
                    ProductRef2 tableEvReceiptRef = null;

                    for ( int i = 0; i < tableReceiptMethodRef.size(); i++ ) {
                        DataRecord tableEvReceiptRec = (DataRecord) tableReceiptMethodRef.get( i );
                        // The first matching link stops the search.
                        if ( tableEvReceiptRec.hasValue( "typeconnecteddocument" ) && ( tableEvReceiptRec.getInteger( "typeconnecteddocument" ) == 1 || tableEvReceiptRec.getInteger( "typeconnecteddocument" ) == 34 ) ) {
                            tableEvReceiptRef = tableEvReceiptRec.getRef( "docid" );
                            break;
                        }

                    }
                    if ( tableEvReceiptRef != null ) {
                        int[] iDs = IdentifierFactories.create().getIntArrayValue( tableEvReceiptRef );
                        // load is expected to return a row; when it does not, the failure is
                        // caught below with nothing exported.
                        String evReceiptNip = Pos72ReceiptDescription.load( session, iDs[0], iDs[1], 34, false ).getValue();
                        if ( evReceiptNip != null ) {

                            mResult.put( "customerNip", evReceiptNip );
                        }
                    }
                }
            } catch ( Exception ex ) {
            }

            // ExtType and PriceLevel are exported in both modes, as they are stored.
            mResult.put( "ExtType", recDocsHdr.getInteger( "ExtType" ) );
            mResult.put( "PriceLevel", recDocsHdr.getInteger( "PriceLEvel" ) );
            // DocItems is the item list, after the type 1008 replacement when that happened.
            mResult.put( "DocItems", recRows );

            mResult.put( "CurrencyInfo", recCurRows );

            mResult.put( "VatRateRetailInfo", recAddRows );

            //dołączenie dokumentów podłączonych
            if ( withExtIds ) {
                // In the external form only linked documents with an external id are listed, each
                // loaded in full to read that id.
                DataList lTableConnectedDocuments = new DataList( ValueType.STRUCT );

                for ( int i = 0; i < tableReceiptMethodRef.size(); i++ ) {
                    DataRecord recDocRec = (DataRecord) tableReceiptMethodRef.get( i );
                    DataMap d = new DataMap();

                    d.put( "Type", recDocRec.getInteger( "Type" ) );
                    // Each link costs one extra document read.
                    DataRecord drAllDoc = loadDocument( recDocRec.getRef( "DocId" ), session, idMapper, false );

                    String lsExternalId = drAllDoc.getString( "ExternalId" );

                    // Links to documents without an external id are left out.
                    if ( lsExternalId != null && lsExternalId.length() > 0 ) {
                        d.put( "DocId", lsExternalId );

                        lTableConnectedDocuments.add( d );
                    }
                }

                if ( lTableConnectedDocuments.size() > 0 ) {
                    mResult.put( "ConnectedDocumentTable", lTableConnectedDocuments );
                }
            } else {
                mResult.put( "ConnectedDocumentTable", tableReceiptMethodRef );
                mResult.put( "DocumentTable", tabMessages );
            }

            // The general description (type 0) is added only when one exists.
            String sDescription = DbLibDocument.readReceiptDescriptionText( session, docRef, 0, idMapper, false );
            if ( sDescription != null ) {
                mResult.put( "Description", sDescription );
            }

            // Bank name and account come back from descriptions 119 and 120.
            String nazwaBanku = DbLibDocument.readReceiptDescriptionText( session, docRef, ( int ) 119, idMapper, false );
            if ( nazwaBanku != null )
                mResult.put( "SklepBankNazwa", nazwaBanku );

            nazwaBanku = DbLibDocument.readReceiptDescriptionText( session, docRef, ( int ) 120, idMapper, false );
            if ( nazwaBanku != null )
                mResult.put( "SklepKontoBankowe", nazwaBanku );

            {
                // All descriptions are read once for both the list and the UpdatedByPcm value.
                RecordList recDescription = DbLibDocument.readReceiptDescriptions( session, docRef, idMapper, false );

                int isSet = 0;
                for ( int i = 0; i < recDescription.size(); i++ ) {
                    DataRecord d = (DataRecord) recDescription.get( i );
                    // UpdatedByPcm is the integer in description type 25; the last one read wins,
                    // and 0 means none was found.
                    if ( d.getInteger( "Type" ) == 25 ) {
                        String sValue = d.getString( "Description" );
                        isSet = Integer.parseInt( sValue );
                    }
                }
                // The full description list is exported too, type 25 included.
                mResult.put( "UpdatedByPcm", isSet );
                mResult.put( "Descriptions", recDescription );
            }

            // In the external form the external id becomes DocId when not empty, and PosNumber is
            // the POS part of the internal id.
            if ( withExtIds ) {
                if ( recDocsHdr.getString( "ExternalId" ).length() > 0 ) {
                    mResult.put( "DocId", recDocsHdr.getString( "ExternalId" ) );
                }
                int nrStacji = idMapper.getIntArrayValue( recDocsHdr.getRef( "DocId" ) )[0];
                mResult.put( "PosNumber", nrStacji );

            } else {
                // The internal form keeps the internal DocId and exports the ExternalId beside it.
                mResult.put( "DocId", recDocsHdr.getRef( "DocId" ) );
                mResult.put( "ExternalId", recDocsHdr.getString( "ExternalId" ) );
            }

            if ( recDocsHdr.hasField( "CustomerId" ) && recDocsHdr.getRef( "CustomerId" ) != null ) {
                mResult.put( "CustomerId", recDocsHdr.getRef( "CustomerId" ) );
            }

            if ( recDocsHdr.hasField( "TaxPayerId" ) && recDocsHdr.getRef( "TaxPayerId" ) != null ) {
                mResult.put( "TaxPayerId", recDocsHdr.getRef( "TaxPayerId" ) );
            }

            mResult.put( "IssueDateTime", recDocsHdr.getDate( "IssueDateTime" ) );
            mResult.put( "DeliveryDateTime", recDocsHdr.getDate( "DeliveryDateTime" ) );
            mResult.put( "CreationDateTime", recDocsHdr.getDate( "CreationDateTime" ) );
            mResult.put( "TotalRetailBrutto", recDocsHdr.getAmount( "TotalRetailBrutto" ) );
            mResult.put( "TotalRetailNetto", recDocsHdr.getAmount( "TotalRetailNetto" ) );
            mResult.put( "TotalRetailVat", recDocsHdr.getAmount( "TotalRetailVat" ) );
            mResult.put( "DocNumber", recDocsHdr.getString( "DocNumber" ) );
            mResult.put( "DocumentType", recDocsHdr.getInteger( "DocumentType" ) );

            // ShiftID is exported only in the internal form.
            if ( !withExtIds )
                mResult.put( "ShiftID", recDocsHdr.getRef( "ShiftID" ) );

            mResult.put( "ExternalDocNumber", recDocsHdr.getString( "ExternalDocNumber" ) );
            mResult.put( "Value1", recDocsHdr.getAmount( "Value1" ) );
            mResult.put( "Value2", recDocsHdr.getAmount( "Value2" ) );
            mResult.put( "Value4", recDocsHdr.getAmount( "Value4" ) );
            mResult.put( "Value5", recDocsHdr.getAmount( "Value5" ) );
            mResult.put( "isActive", recDocsHdr.getInteger( "isActive" ) );
            mResult.put( "Status", recDocsHdr.getInteger( "Status" ) );
            mResult.put( "OperationDate", recDocsHdr.getDate( "OperationDate" ) );
            mResult.put( "TotalToPay", recDocsHdr.getAmount( "TotalToPay" ) );
            mResult.put( "StoreId", recDocsHdr.getRef( "StoreId" ) );
            // ReceiptPayments holds name, currency name and value in currency for each payment
            // row.
            mResult.put( "ReceiptPayments", ReceiptQueries.getPaymentForms( docRef, session, idMapper, false ) );
            // GroupsGTU is copied only when the header record has a value for it.
            if ( recDocsHdr.hasValue( "GroupsGTU" ) ) {
                mResult.put( "GroupsGTU", recDocsHdr.getString( "GroupsGTU" ) );
            }
 
            //zbieranie informacji o obrocie opakowań
            try {
                // For 1026, a type 25 link gives the connected invoice number, and type 26 or 3
                // sets the payment flag.
                if ( recDocsHdr.getInteger( "DocumentType" ) == 1026 && tabMessages != null ) {
                    for ( int i = 0; i < tabMessages.size(); i++ ) {
                        DataRecord rec = (DataRecord) tabMessages.get( i );
                        if ( rec.hasValue( "type" ) ) {
                            if ( rec.getInteger( "type" ) == 25 ) {
                                mResult.put( "OOconnectedInvoiceDocNumber", rec.getString( "docnr" ) );
                            } else if ( rec.getInteger( "type" ) == 26 || rec.getInteger( "type" ) == 3 ) {
                                mResult.put( "OOisPaymentForObrotOpak", true );
                            }
                        }
                    }
                }

                // For 31, each type 25 link loads that document's ExternalReceipt totals; the last
                // link wins.
                if ( recDocsHdr.getInteger( "DocumentType" ) == 31 && tableReceiptMethodRef != null ) {
                    for ( int i = 0; i < tableReceiptMethodRef.size(); i++ ) {
                        DataRecord rec = (DataRecord) tableReceiptMethodRef.get( i );
                        if ( rec.hasValue( "type" ) && rec.getInteger( "type" ) == 25 ) {
                            ProductRef2 evRec = rec.getRef( "DocId" );
                            int[] constDocRef = IdentifierFactories.create().getIntArrayValue( evRec );
                            // The totals are exported as BigDecimal values; any failure is printed
                            // and skipped.
                            ExternalReceipt recEv = ExternalReceipt.load( session, constDocRef[0], constDocRef[1], false );
                            mResult.put( "OOTotalBrutto", recEv.getTotalBrutto().toBigDecimal() );
                            mResult.put( "OOTotalToPay", recEv.getTotalToPay().toBigDecimal() );
                        }
                    }
                }
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
        } finally {
            // Closing is done in finally, so the session is released on failure too.
            if ( closeSession ) {
                session.close();
            }
        }

        return mResult;
    }


    /**
     * Reads only the document type, the UpdatedByPcm value from description 25 and all
     * descriptions. Every failure leaves as DbException, and closeSession closes at the end.
     */
    static DataRecord buildDocumentHeader( ProductRef2 docRef, DbConnection3 session, IdentifierFactory idMapper, boolean withExtIds, boolean closeSession, Callback callback )
            throws DbException {

        DataMap mResult = null;

        try {
            mResult = new DataMap();

            // The full header is loaded though only DocumentType is used from it.
            DataRecord recMax = loadDocument( docRef, session, idMapper, false );

            RecordList recDescription = DbLibDocument.readReceiptDescriptions( session, docRef, idMapper, false );

            int isSet = 0;
            for ( int i = 0; i < recDescription.size(); i++ ) {
                DataRecord d = (DataRecord) recDescription.get( i );
                if ( d.getInteger( "Type" ) == 25 ) {
                    String sValue = d.getString( "Description" );
                    isSet = Integer.parseInt( sValue );
                }
            }

            mResult.put( "DocumentType", recMax.getInteger( "DocumentType" ) );
            mResult.put( "UpdatedByPcm", isSet );
            mResult.put( "Descriptions", recDescription );

        } catch ( Throwable ex ) {
            // Throwable is caught, so runtime errors are wrapped as DbException too.
            throw new DbException( ex.getMessage(), ex );
        } finally {
            if ( closeSession ) {
                session.close();
            }
        }
        return mResult;
    }



	/**
	 * Builds one page (part) of a document for export. Items come from loadReceiptItemsPage with
	 * offset as the last item id already sent, or -1 to compute it from part. Currencies, VAT
	 * rows, operator, totals and linked documents are added only for part 0, and exportGoods
	 * closes the reader at the end.
	 */
	public static DataRecord buildDocumentRecord(ProductRef2 ref, int part, int maxRows, int offset, DbConnection3 reader, IdentifierFactory mapping, boolean exportGoods) throws DatabaseException, DbException, RecordException {

		try {
			// The full header is read once and reused for every field below.
			DataRecord data = ReceiptQueries.loadDocument(ref, reader, mapping, false);
			int documentType = data.getInt("DocumentType");
			Integer extType = data.getInt("ExtType");
			RecordList linkedRows = null;

			// Types 1010, 1002 and 31 read links with the fifth argument false.
			if (documentType == 1010 || documentType == 1002 || documentType == 31) {
				linkedRows = DbLibDocument.readReceiptLinks(ref, reader, mapping, -1, false, false);
			}

			// Type 1026 reads them with that argument true.
			if (documentType == 1026) {
				linkedRows = DbLibDocument.readReceiptLinks(ref, reader, mapping, -1, true, false);
			}

			// item loading mode depends on the document type
			boolean isInvoiceLike = false;
			boolean isOrderLike = false;
			boolean isReturnLike = false;

			// The three flags go to loadReceiptItemsPage by position: the first becomes
			// showIndexedNameText (connected index and related info), the second showMemoLabel
			// (comments), and the third showLabelIsNotDefault.
			if ((documentType == 1008) || (documentType == 1004)
			    || (documentType == 1010) || (documentType == 1002)) {
				isInvoiceLike = true;
			} else {
				// Types 1003, 33 and 1009 set the second flag.
				if ((documentType == 1003) || (documentType == 33)
				    || (documentType == 1009)) {
					isOrderLike = true;
				} else {
					// Only type 31 sets the third flag.
					if (documentType == 31) {
						isReturnLike = true;
					}
				}
			}

			// offset is passed as lastMaxReceiptItemId; -1 lets the page method find the boundary
			// from part and maxRows.
			final RecordList items = ReceiptQueries.loadReceiptItemsPage(ref, part, maxRows, offset, isInvoiceLike, isOrderLike, isReturnLike, documentType, reader, mapping, false);
			String receiptId = "";
			DataMap docRec = new DataMap();

			// DocId is set only when ExternalId is not empty.
			if (!(data.getString("ExternalId").length() == 0)) {
				docRec.put("DocId", data.getString("ExternalId"));
			}

			if (data.has("NotChangeStockOnPcmSynchronization")) {
				docRec.put("NotChangeStockOnPcmSynchronization", data.getBoolean("NotChangeStockOnPcmSynchronization"));
			}

			final int[] ids = mapping.getIntArrayValue(data.getRef("DocId"));
			// The receipt id is exported as text under MiniMarketId and as a number under
			// SystemNumber.
			receiptId = ids[1] + "";
			docRec.put("MiniMarketId", receiptId);
			docRec.put("SystemNumber", ids[1]);
			docRec.put("PosNumber", ids[0]);
			docRec.put("PosId", ids[0]);
			docRec.put("DocItems", items);
			docRec.put("Part", part);
			docRec.put("DocumentSource", data.getInt("DocumentSource"));
			docRec.put("IsPending", data.getInt("IsPending"));
			docRec.put("PriceLevel", data.getInt("PriceLevel"));

			String DocTypePart = data.getString("DocNumber");
			docRec.put("DocNumberPart", DocTypePart);

			// MMid joins POS id and receipt id with ";": POS 3 and receipt 120 give "3;120".
			String MMid = "" + ids[0];
			MMid = MMid + ";" + ids[1];
			docRec.put("MMid", MMid);

			docRec.put("isActive", data.getInt("isActive"));
			docRec.put("ExtType", extType);

			// Only type 1026 exports TotalToPay, and only when it has a value.
			if (documentType == 1026) {
				if (data.hasValue("TotalToPay")) {
					docRec.put("TotalToPay", data.getAmount("TotalToPay"));
				}
			}

			// LastUpdate is added when the page is shorter than maxRows. Example: maxRows 50 and
			// 37 items include it; exactly 50 leave it out.
			if (items.size() < maxRows) {
				docRec.put("LastUpdate", data.getDate("LastUpdate"));
			}

			// Only an empty page sets LastPart to true, so a caller asks for parts until one comes
			// back empty.
			if (items.size() == 0) {
				docRec.put("LastPart", true);
				boolean IsOrderFromCustomerPcm2www = false;

				try {
					// For type 33 with ExtType 0, a missing or empty description 139 sets the
					// flag.
					if (documentType == 33 && extType == 0) {
						String placeholder = DbLibDocument.readReceiptDescriptionText(reader, ref, 139, mapping, false);
						// The flag is the opposite of the "1" that writeDocument stores under 139.
						if (placeholder == null || placeholder.length() == 0) {
							IsOrderFromCustomerPcm2www = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					IsOrderFromCustomerPcm2www = false;
				}

				// For these cases the highest item id is exported, so the receiver can tell where
				// the item list ends.
				if ((documentType == 33 && (extType == 1 || IsOrderFromCustomerPcm2www )) || (documentType == 1003)) {
					docRec.put("IsOrderFromCustomerPcm2www", IsOrderFromCustomerPcm2www);
					int[] k = mapping.getIntArrayValue(ref);
					docRec.put("MaxReceiptitemId", ReceiptQueries.findLastReceiptItem(reader, k[0], k[1], false).getAmount("receiptitemid"));
				}
			} else {
				// The first item's source flags are copied to the document level.
				DataRecord rec = (DataRecord) items.get(0);

				if (rec.has("isSourceRetailVatFromValue")) {
					docRec.put("isSourceRetailVatFromValue", rec.getBoolean("isSourceRetailVatFromValue"));
				}

				if (rec.has("issourceretailvaluebrutto")) {
					docRec.put("issourceretailvaluebrutto", rec.getBoolean("issourceretailvaluebrutto"));
				}

				docRec.put("LastPart", false);
			}

			docRec.put("IssueDateTime", data.getDate("IssueDateTime"));
			docRec.put("DeliveryDateTime", data.getDate("DeliveryDateTime"));
			docRec.put("CreationDateTime", data.getDate("CreationDateTime"));
			docRec.put("ExternalDocNumber", data.getString("ExternalDocNumber"));
			docRec.put("DocumentType", data.getInt("DocumentType"));

			// A customer with an external id is sent as that id, otherwise as a full record.
			if (data.has("CustomerId") && data.getRef("CustomerId") != null) {
				String ExtId = CustomerDataExchange.readExternalId(data.getRef("CustomerId"), reader, mapping, false);

				if (ExtId == null || ExtId.length() == 0) {
					docRec.put("Customer", CustomerDataExchange.readCustomerByIdForExchange(data.getRef("CustomerId"), reader, false, mapping));
				} else {
					docRec.put("CustomerExternalId", ExtId);
				}
			}

			// A tax payer equal to the customer reuses the customer's external id; a different one
			// is looked up separately and sent only when non-empty.
			if (data.has("TaxPayerId") && data.getRef("TaxPayerId") != null) {
				if (data.getRef("CustomerId").compareTo(data.getRef("TaxPayerId")) == 0) {
					if (docRec.hasValue("CustomerExternalId") && !docRec.getString("CustomerExternalId").isEmpty()) {
						docRec.put("TaxPayerExternalId", docRec.getString("CustomerExternalId"));
					}
				} else {
					String ExtId = CustomerDataExchange.readExternalId(data.getRef("TaxPayerId"), reader, mapping, false);
					if (ExtId != null && ExtId.length() != 0) {
						docRec.put("TaxPayerExternalId", ExtId);
					}
				}
			}

			// The general description (type 0) is added only when present.
			final String description = DbLibDocument.readReceiptDescriptionText(reader, ref, 0, mapping, false);
			if (description != null) {
				docRec.put("Description", description);
			}

			// All descriptions are read once; the hash below keys them by type.
			final RecordList descriptions = DbLibDocument.readReceiptDescriptions(reader, ref, mapping, false);

			// One text per type: when a type appears twice, the later row replaces the earlier
			// one.
			final HashMap<Integer, String> descriptionsHash = new HashMap<Integer, String>();

			for (int i = 0; descriptions.size() > i; i++) {

				int type = ((DataRecord) descriptions.get(i)).getInt("Type");
				String value = ((DataRecord) descriptions.get(i)).getString("Description");

				descriptionsHash.put(type, value);
			}

			// Types with a dedicated key are removed from the hash after use, so they do not
			// appear again in the remaining Descriptions list.
			if (descriptionsHash.containsKey(119)) {
				docRec.put("SklepBankNazwa", descriptionsHash.get(119));
				descriptionsHash.remove(119);
			}

			if (descriptionsHash.containsKey(120)) {
				docRec.put("SklepKontoBankowe", descriptionsHash.get(120));
				descriptionsHash.remove(120);
			}

			// For 1009 the type 52 text is exported only when the setting read from the database
			// is "1"; the type 52 entry stays in the hash.
			if (descriptionsHash.containsKey(52) && (documentType == 1009)) {
				final String sell = DocumentNumberDb.readSetting(reader, "SprzedazAutoMPDoMWwMMGdyZatwierdzone", "_pcm", false);
				if (sell != null && sell.equalsIgnoreCase("1")) {
					docRec.put("MWDeliveryInTransitAutoAccept", descriptionsHash.get(52));
				}
			}

			// The customer print data is built from the description hash.
			docRec.put("CustomerPrintData", PrintDataMapper.customerPrintData(descriptionsHash, true));

			// Only type 31 exports tax payer print data.
			if (documentType == 31) {
				docRec.put("TaxPayerPrintData", PrintDataMapper.taxPayerPrintData(descriptionsHash, true));
			}

			// Types 125, 135, 136 and 137 go to their own keys: GTU groups, the two related-party
			// values and the stock reservation.
			if (descriptionsHash.containsKey(125)) {
				docRec.put("GrupyGTU", descriptionsHash.get(125));
				descriptionsHash.remove(125);
			}

			if (descriptionsHash.containsKey(135)) {
				docRec.put("KontrahentPodmiotPowiazany", descriptionsHash.get(135));
				descriptionsHash.remove(135);
			}

			if (descriptionsHash.containsKey(136)) {
				docRec.put("PlatnikPodmiotPowiazany", descriptionsHash.get(136));
				descriptionsHash.remove(136);
			}

			if (descriptionsHash.containsKey(137)) {
				docRec.put("StockReservationWebOrderFromCustomer", descriptionsHash.get(137));
				descriptionsHash.remove(137);
			}

			//
			// remaining descriptions
			//
			final DataList grupy = new DataList(ValueType.STRUCT);
			// The remaining types are listed in HashMap key order, which is not sorted.
			final Set<Integer> keys = descriptionsHash.keySet();

			for (final Integer key : keys) {
				final String value = descriptionsHash.get(key);
				final DataMap row = new DataMap();
				row.put("Type", key);
				row.put("Description", value);
				grupy.add(row);
			}

			docRec.put("Descriptions", grupy);

			// Each linked document is loaded in full to read its external id and type.
			if (linkedRows != null) {
				for (int i = 0; i < linkedRows.size(); i++) {

					final ProductRef2 docId = ((DataRecord) linkedRows.get(i)).getRef("DocId");
					final DataRecord row = ReceiptQueries.loadDocument(docId, reader, mapping, false);
					final String extDoc = row.getString("ExternalId");
					Integer type = row.getInt("DocumentType");

					try {
						// For 1026 linked to a type 9 document by link type 25, that document's
						// external id is exported as an integer; a non-numeric id is printed and
						// skipped.
						if ((type == 9) && (documentType == 1026)) {
							if ( ((DataRecord) linkedRows.get(i)).getInt("type") == 25) {
								docRec.put("ObrotOpakFaktDoParWiazanie", Integer.valueOf(extDoc));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The checks below run only for linked documents that have an external id.
					if (extDoc != null && extDoc.length() > 0) {

						// The linked document's own type 0 links are read for the checks that
						// follow.
						final RecordList connectedItems = DbLibDocument.readReceiptLinks(docId, reader, mapping, 0, false, false);

						// For 1010 the flag is sent unless the linked document's first type 0 link
						// points at a type 1023 document with an external id.
						if (documentType == 1010) {
							boolean sendFlag = true;

							// jesli do faktury vat podlaczone jest mp bez mw
							// to nie wysylamy tej wartosci do pcm2www

							if (connectedItems.size() > 0) {
								// Only the first of those links is examined.
								final DataRecord row2 = ReceiptQueries.loadDocument(((DataRecord) connectedItems.get(0)).getRef("DocId"), reader, mapping, false);

								if (row2.getString("ExternalId").length() > 0 && row2.getInt("documenttype").intValue() == 1023) {
									sendFlag = false;
								}
							}

							if (sendFlag) {
								docRec.put("czyMPBezMW", true);
							}
						} else {
							// For 1002 linked to a 1023 document, the in-transit block is exported
							// when this document's description 52 is 1 and the linked one's is 0.
							if ((documentType == 1002) && (type == 1023)) {
								boolean sendDeliveryInTransitAutoAcceptImmediateFlag = false;
								boolean sendDeliveryInTransitFlag = false;

								for (int j = 0; j < descriptions.size(); j++) {

									final DataRecord des = (DataRecord) descriptions.get(j);
									final Integer txtType = des.getInt("type");

									// The first type 52 equal to 1 ends the search.
									if ((txtType == 52) && (Integer.valueOf(des.getString("description")) == 1)) {
										sendDeliveryInTransitAutoAcceptImmediateFlag = true;
										break;
									}
								}

								if (sendDeliveryInTransitAutoAcceptImmediateFlag) {
									final String mwDeliveryInTransitImmediate = DbLibDocument.readReceiptDescriptionText(reader, docId, 52, mapping, false);
									// The linked document's value must be non-empty and equal to
									// 0.
									if (mwDeliveryInTransitImmediate != null && mwDeliveryInTransitImmediate.length() > 0 && Integer.valueOf(mwDeliveryInTransitImmediate) == 0) {
										sendDeliveryInTransitFlag = true;
									}
								}

								// The block carries "1", the linked document's external id as an
								// integer and this document's delivery date.
								if (sendDeliveryInTransitFlag) {
									DataMap values = new DataMap();
									values.put("Value", "1");
									values.put("ExternalId", Integer.valueOf(extDoc));
									values.put("DeliveryDateTime", data.getDate("DeliveryDateTime"));
									docRec.put("MWDeliveryInTransit", values);
								}
							}
						}
					}

					// a linked document of type 1015 blocks editing on PCM
					if (documentType == 31 && type == 1015) {
						docRec.put("DisableEditOnPCM", true);

						try {
							// A status of 1 on the InvoiceVatInfo row sets the save-as-invoice
							// flag; a read failure is only printed.
							InvoiceVatInfo invoiceVatInfo = InvoiceVatInfo.load(reader, mapping.getIntArrayValue(ref)[0], mapping.getIntArrayValue(ref)[1], false);
							if ((invoiceVatInfo != null) && (invoiceVatInfo.getStatus() != null) && (invoiceVatInfo.getStatus() == 1)) {
								docRec.put("InvoiceVatCreatedBySaveAsInvoiceVat", true);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Type 18 links of this document are checked for inactive receipts.
						final RecordList receipts = DbLibDocument.readReceiptLinks(ref, reader, mapping, -1, true, false);

						for (int j = 0; j < receipts.size(); j++) {

							final DataRecord row2 = ((DataRecord) receipts.get(j));
							final Integer type2 = row2.getInt("type");

							// Each inactive type 18 receipt overwrites the exported external id,
							// so the last one wins.
							if (type2 == 18) {

								final ProductRef2 receiptRef = row2.getRef("docid");
								final String sql = "SELECT IsActive,ExternalId FROM Receipt WHERE PosId = :PosId AND ReceiptId = :ReceiptId";
								final ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
								params.add(NamedQueryParams.param("PosId", mapping.getIntArrayValue(receiptRef)[0]));
								params.add(NamedQueryParams.param("ReceiptId", mapping.getIntArrayValue(receiptRef)[1]));
								final DataRecord data2 = NamedQueryParams.querySingle(reader, sql, params, (QueryOptions) null, false);
								// data2 is read from the linked receipt; isActive 0 exports its
								// ExternalId.
								if (data2.getInt("isActive") == 0) {
									docRec.put("InvoiceVatConnectedToInactivePayInExternalId", data2.getString("ExternalId"));
								}
							}
						}
					}
				}
			}

			// Type 1015 exports its loyalty points table, type 20 formula links and, for type 17
			// links, the edit block and save-as-invoice flag.
			if (documentType == 1015) {
				// The loyalty table is loaded by this document's POS and receipt ids.
				final DataList points = (DataList) LoyaltyPointsDao.load(ids[0], ids[1], reader, false).getList("LoyaltyPointsTable");
				docRec.put("LoyaltyPointsTable", points);

				// Links are read with the fifth argument true here.
				final RecordList connectedItems = DbLibDocument.readReceiptLinks(ref, reader, mapping, -1, true, false);
				final DataList tableFormula = new DataList(ValueType.STRUCT);

				for (int i = 0; i < connectedItems.size(); i++) {

					final DataRecord row = (DataRecord) connectedItems.get(i);
					final Integer type = row.getInt("Type");

					// Type 20 links are collected as whole link rows.
					if (type == 20) {
						tableFormula.add(row);
					} else {
						// Type 17 links disable editing; status 1 on the linked InvoiceVatInfo
						// sets WZCreatedBySaveAsInvoiceVat.
						if (type == 17) {

							docRec.put("DisableEditOnPCM", true);

							final ProductRef2 docId = row.getRef("docId");

							try {
								InvoiceVatInfo invoiceVatInfo = InvoiceVatInfo.load(reader, mapping.getIntArrayValue(docId)[0], mapping.getIntArrayValue(docId)[1], false);
								if (invoiceVatInfo.getStatus() != null && invoiceVatInfo.getStatus().equals(1)) {
									docRec.put("WZCreatedBySaveAsInvoiceVat", true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				// The formula table is sent only with part 0 and only when not empty.
				if (part == 0 && tableFormula.size() > 0) {
					docRec.put("ConnectedFormulaTable", tableFormula);
				}
			}

			// Part 0 adds the header-wide data that later parts leave out.
			if (part == 0) {
				final RecordList curency = ReceiptQueries.loadReceiptRows(ref, reader, mapping, false);
				final RecordList vatRate = ReceiptQueries.loadAddReceiptRows(ref, reader, mapping, false);
				// Types that skipped links above read them here with the fifth argument false.
				if (linkedRows == null) {
					linkedRows = DbLibDocument.readReceiptLinks(ref, reader, mapping, -1, false, false);
				}

				// An empty operator ref adds no operator keys.
				if (data.getRef("OperatorId") != null && !data.getRef("OperatorId").isEmpty()) {
					final DataRecord operator = PosPremiumOperatorDb.readOperator(reader, data.getRef("OperatorId"), false);
					docRec.put("OperatorName", operator.getString("Name"));
					if ((operator.getString("ExternalId") != null) && (operator.getString("ExternalId").length() > 0)) {
						docRec.put("OperatorExtId", operator.getString("ExternalId"));
					}
				}

				// The store number is sent in place of the internal store ref.
				docRec.put("StoreNumber", StoreDao.getStoreNumber(reader, data.getRef("WarehouseId"), mapping, false));
				docRec.put("CurrencyInfo", curency);
				docRec.put("VatRateRetailInfo", vatRate);

				final DataList linkedDocList = new DataList(ValueType.STRUCT);

				// Each linked document is loaded in full; only those with an external id are
				// listed.
				for (int i = 0; i < linkedRows.size(); i++) {

					final DataRecord row = ((DataRecord) linkedRows.get(i));
					final DataMap map = new DataMap();
					map.put("Type", row.getInt("Type"));

					final DataRecord data2 = ReceiptQueries.loadDocument(row.getRef("DocId"), reader, mapping, false);
					final String extId = data2.getString("ExternalId");

					// Links without an external id are left out of the table.
					if (extId != null && extId.length() > 0) {
						map.put("DocId", extId);
						map.put("ExternalDocNumber", data2.getString("ExternalDocNumber"));
						map.put("DocumentType", data2.getInt("DocumentType"));

						// For 1010 the linked document's first type 0 link adds that document's
						// external id as OrgMWDocId, when not empty.
						if (documentType == 1010) {
							final RecordList connected = DbLibDocument.readReceiptLinks(row.getRef("DocId"), reader, mapping, 0, false, false);
							if (connected.size() > 0) {
								final ProductRef2 orgProductRef = ((DataRecord) connected.get(0)).getRef("DocId");
								final DataRecord data3 = ReceiptQueries.loadDocument(orgProductRef, reader, mapping, false);
								final String orgDocId = data3.getString("ExternalId");
								if (orgDocId.length() > 0) {
									map.put("OrgMWDocId", orgDocId);
								}
							}
						}

						linkedDocList.add(map);
					}
				}

				// The table is added only when at least one link qualified.
				if (linkedDocList.size() > 0) {
					docRec.put("ConnectedDocumentTable", linkedDocList);
				}

				if (data.has("CustomerId") && data.getRef("CustomerId") != null) {
					docRec.put("CustomerId", data.getRef("CustomerId"));
				}

				docRec.put("IssueDateTime", data.getDate("IssueDateTime"));
				docRec.put("DeliveryDateTime", data.getDate("DeliveryDateTime"));
				docRec.put("CreationDateTime", data.getDate("CreationDateTime"));

				docRec.put("TotalRetailBrutto", data.getAmount("TotalRetailBrutto"));
				docRec.put("TotalRetailNetto", data.getAmount("TotalRetailNetto"));
				docRec.put("TotalRetailVat", data.getAmount("TotalRetailVat"));

				docRec.put("DocNumber", data.getString("DocNumber"));
				docRec.put("DocumentType", data.getInt("DocumentType"));
				docRec.put("ExternalDocNumber", data.getString("ExternalDocNumber"));
				docRec.put("Value1", data.getAmount("Value1"));
				docRec.put("Value2", data.getAmount("Value2"));
				// Value3 is read back as 0 for zero, 1 for negative and -1 for any other value;
				// the key is left out when Value3 is missing.
				Integer value3 = -1;
				if (data.has("Value3") && data.getAmount("Value3") != null) {
					if (AmountFactory.of(data.getAmount("value3")).isZero()) {
						value3 = 0;
					} else if (AmountFactory.of(data.getAmount("value3")).isNegative()) {
						value3 = 1;
					}
					docRec.put("Value3", value3);
				}

				docRec.put("Status", data.getInt("Status"));

				// The additional operator comes from AddReceiptOperator; a missing one adds no
				// key.
				String extOperatorId = findOperatorExternalId(ref, reader, mapping, false);
				if (extOperatorId != null) {
					docRec.put("AddOperatorExtId", extOperatorId);
				}
			}

			return docRec;
		} finally {

			// exportGoods closes the reader after every page, whether or not building succeeded.
			if (exportGoods) {
				reader.close();
			}
		}	
	}

	/**
	 * Returns name, currency name and value in currency for each payment row of the document. A
	 * RecordException stops the reading, and the rows read so far are returned.
	 */
	public static RecordList getPaymentForms(ProductRef2 docId, DbConnection3 reader, IdentifierFactory mapping, boolean exportGoods) throws DbException {

		RecordCursor rc = null;
		final DataList createMap = new DataList(ValueType.STRUCT);

		try {
			// The inner try returns the partial list on RecordException; the outer finally closes
			// the cursor in every case.
			try {
				final ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
				final int[] ids = mapping.getIntArrayValue(docId);
				params.add(NamedQueryParams.param("PosId", ids[0]));
				params.add(NamedQueryParams.param("ReceiptId", ids[1]));
				// LEFT JOINs keep payment rows whose form or currency no longer exists, with null
				// names.
				rc = NamedQueryParams.query(reader, "select PaymentForm.Name, Currency.Name as CurrencyName, ReceiptPayment.ValueInCurrency as Value from ReceiptPayment"
				    + " left join PaymentForm on (ReceiptPayment.PaymentFormId = PaymentForm.PaymentFormId)" + " left join Currency on (ReceiptPayment.CurrencyId = Currency.CurrencyId)" + " where ReceiptId=:ReceiptId and posId=:PosId",
				  params, new PaymentRowMapper(), exportGoods);

				while (rc.hasNext()) {
					createMap.add(rc.nextRecord());
				}

			} catch (RecordException e) {
				// the rows read so far are returned
			}

		} finally {
			if (rc != null) {
				rc.close();
			}
		}

		return createMap;
	}

	/**
	 * Groups payment rows by document under the key "PosId:ReceiptId", for example "3:120".
	 * condition is appended as it is after the joins, so it must start with WHERE and use only
	 * parameters in params.
	 */
	public static HashMap<String, DataList> groupPaymentsByReceipt(DbConnection3 reader, String condition, ArrayList<QueryParam2> params, boolean exportGoods) throws DbException {

		final HashMap<String, DataList> createMap = new HashMap<String, DataList>();
		RecordCursor rc = null;

		try {
			try {
				// DocExt and Receipt are joined so the condition can filter on their columns.
				rc = NamedQueryParams.query(reader,
				    "select PaymentForm.Name, Currency.Name as CurrencyName, ReceiptPayment.ValueInCurrency as Value, Receipt.ReceiptId as ReceiptId, Receipt.PosId as PosId from ReceiptPayment "
				        + " left join PaymentForm on (ReceiptPayment.PaymentFormId = PaymentForm.PaymentFormId) "
				        + " left join Currency on (ReceiptPayment.CurrencyId = Currency.CurrencyId) "
				        + " LEFT JOIN DocExt ON ReceiptPayment.ReceiptId = DocExt.ReceiptId AND ReceiptPayment.PosId = DocExt.PosId "
				        + " LEFT JOIN Receipt ON ReceiptPayment.ReceiptId = Receipt.ReceiptId AND ReceiptPayment.PosId = Receipt.PosId " + condition, params,
				  new GroupedPaymentRowMapper(), exportGoods);

				while (rc.hasNext()) {
					final DataRecord dataRecord = rc.nextRecord();
					// The key uses ":" as separator, unlike the ";" in the MMid values elsewhere.
					String mmId = dataRecord.getValue("PosId").toString() + ":" + dataRecord.getValue("ReceiptId").toString();
					DataList recList = createMap.get(mmId);
					// The first row of a document starts its list; later rows are added to it.
					if (recList == null) {
						recList = new DataList(ValueType.STRUCT);
					}
					recList.add(dataRecord);
					createMap.put(mmId, recList);
				}
			} catch (RecordException e) {
				// the payments grouped so far are returned
			}

		} finally {
			if (rc != null) {
				rc.close();
			}
		}

		return createMap;
	}

	/**
	 * Reads the header with its DocExt columns through DocumentRowMapper, using the localized
	 * message as the error text when no row can be read.
	 */
	static DataRecord loadDocument(ProductRef2 docId, DbConnection3 reader, IdentifierFactory mapping, boolean exportGoods) throws DbException, RecordException {

		final ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
		final int[] ids = mapping.getIntArrayValue(docId);
		params.add(NamedQueryParams.param("PosId", ids[0]));
		params.add(NamedQueryParams.param("ReceiptId", ids[1]));

		// Fields such as DocumentType, DocId, WarehouseId and DocNumber that other methods read
		// come from DocumentRowMapper.
		return NamedQueryParams.querySingle(reader, selectReceiptWithExtSql(), params, new DocumentRowMapper(mapping, reader), Messages.getBundle().getString("TDbLibDeliveryDocument.Nie_mozna_odczytac_dokumentu_z_bazy"), exportGoods);
	}

	/**
	 * Reads one item's DocItemExt row by its full key; returns null when there is none.
	 */
	static DataRecord loadReceiptItem(DbConnection3 reader, int posId, int recId, int itemId) throws DbException {

		ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
		params.add(NamedQueryParams.param("PosId", posId));
		params.add(NamedQueryParams.param("ReceiptId", recId));
		params.add(NamedQueryParams.param("ReceiptItemId", itemId));

		DataRecord dataRec = null;
		// The row mapper here is built with no arguments, unlike in the item list queries.
		RecordCursor rc = NamedQueryParams.query(reader, selectDocItemExtSql(), params, new ReceiptItemRowMapper(), false);
		// With several rows the last one read is returned.
		while (rc.hasNext()) {
			dataRec = rc.nextRecord();
		}

		if (rc != null) {
			rc.close();
		}

		return dataRec;
	}


    // Zwraca ostatnia pozycje z danego dokumentu
    static DataRecord findLastReceiptItem(DbConnection3 conn, int posId,
                                                  int receiptId, boolean closeConnection) throws DbException {
        // Returns the item with the highest ReceiptItemId, or whatever querySingle gives for a
        // document without items.
        DataRecord result = null;

        try {
            // TOP 1 with a descending sort gives the last item.
            String sqlString = "select top 1 * from ReceiptItem where PosId=:dPosId and ReceiptId=:dReceiptId order by ReceiptItemId desc";
            // MySQL and PostgreSQL put LIMIT 1 at the end instead.
            if (conn.getDbType() == DbType.MYSQL || conn.getDbType() == DbType.POSTGRESQL) {
                sqlString = "select * from ReceiptItem where PosId=:dPosId and ReceiptId=:dReceiptId order by ReceiptItemId desc limit 1";
            }
            List parameters = new ArrayList<>();
            parameters.add(NamedQueryParams.param("dPosId", posId));
            parameters.add(NamedQueryParams.param("dReceiptId", receiptId));

            return NamedQueryParams.querySingle(conn, sqlString, parameters, (QueryOptions) null, false);

        } catch (Throwable ex) {
            throw new DbException(ex.getMessage(), ex);
        } finally {
            if (closeConnection) {
                conn.close();
            }
        }
    }

    // Dodatkowa obsluga progress callback
    static RecordList loadReceiptItems(ProductRef2 receiptRef, DbConnection3 conn,
                                       IdentifierFactory refResolver, boolean showIndexedNameText, boolean closeConnection, int typ, Callback status) throws DbException, RecordException {
        // Reads all items of a document in id order through ReceiptItemRowMapper. Types 1003 and
        // 1012 add the stock quantity column. With showIndexedNameText each item also gets its
        // product external id or, when that is empty, the whole product record.
        try {
            int loadCount = 0;
            DataList result = new DataList(ValueType.STRUCT);
            List parameters = new ArrayList<>();
            int[] ids = refResolver.getIntArrayValue(receiptRef);
            parameters.add(NamedQueryParams.param("PosId", ids[0]));
            parameters.add(NamedQueryParams.param("ReceiptId", ids[1]));
            // typ -1, as passed from buildDocument for temporary items, turns the stock column
            // off.
            boolean showExtTypes = false;
            if (typ == 1003) {
                showExtTypes = true;
            }
            if (typ == 1012) {
                showExtTypes = true;
            }
            // A failure loading the stock movements is printed and the mapper gets a null map.
            HashMap hashItems = null;
            try {
                hashItems = StockMovement.loadForReceipt(conn, ids[0], ids[1], false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The mapper receives the negated flag, the type and the movements map.
            RecordCursor cursor = NamedQueryParams.query(conn, selectReceiptItemsOrderedSql(showExtTypes), parameters,
                    new ReceiptItemRowMapper(refResolver, typ, true, !showIndexedNameText, false, conn, hashItems), false);
            if (status != null) {
                status.setMessage("Odczyt pozycji dokumentu");
            }
            while (cursor.next()) {
                result.add(cursor.getRecord());
                if (status != null) {
                    status.setProgress(ProgressType.COUNT, loadCount++);
                }

            }
            cursor.close();
            // The extra pass reads the product data once per item.
            if (showIndexedNameText) {
                DataList newList = new DataList(ValueType.STRUCT);
                int i = 0;
                if (status != null) {
                    status.setMessage("Uzupe\u0142nianie informacji o pozycjach");
                }
                for (int index = 0; index < result.size(); index++) {
                    DataRecord dr = (DataRecord) result.get(index);
                    ProductRef2 pref2;
                    pref2 = dr.getRef("ProductId");

                    // A non-empty product external id is added as ExternalId.
                    String externalId = ProductDbAccess.readProductExternalId(pref2, conn, refResolver, false);
                    if (externalId.length() > 0) {
                        DataMap dm = new DataMap();
                        dm.put("ExternalId", externalId);
                        newList.add(RecordUtils.merge(dr, dm));
                    } else {
                        try {
                            // Without an external id the item gets the full product record and an
                            // empty ExternalId.
                            DataRecord externalInfo = ProductDbAccess.readProductsMapById(refResolver, pref2, conn, false);
                            DataMap dr2 = new DataMap();
                            dr2.put("Product", externalInfo);
                            dr2.put("ExternalId", "");
                            newList.add(RecordUtils.merge(dr, dr2));
                        } catch (DatabaseException ex) {
                            throw new DbException(ex.getMessage(), ex);
                        }
                    }
                    if (status != null) {
                        status.setProgress(ProgressType.COUNT, i++);
                    }

                }
                return newList;
            }
            return result;
        } finally {
            if (closeConnection) {
                conn.close();
            }
        }
    }

    static RecordList loadReceiptItemsPage(ProductRef2 receiptRef, int page, int pageSize, int lastMaxReceiptItemId, boolean showIndexedNameText, boolean showMemoLabel, boolean showLabelIsNotDefault, int typ, DbConnection3 conn, IdentifierFactory refResolver, boolean closeConnection) throws DbException, RecordException {
        // Returns one page of items after the boundary, with descriptions, serial numbers,
        // optional index and comment texts, the MMid "pos;receipt;item", product data and lot
        // clears.
        try {
            DataList result = new DataList(ValueType.STRUCT);
            List parameters = new ArrayList<>();
            int[] ids = refResolver.getIntArrayValue(receiptRef);
            parameters.add(NamedQueryParams.param("PosId", ids[0]));
            parameters.add(NamedQueryParams.param("ReceiptId", ids[1]));
            // The numbered and part parameters are bound for every query built here.
            parameters.add(NamedQueryParams.param("PosId2", ids[0]));
            parameters.add(NamedQueryParams.param("ReceiptId2", ids[1]));
            parameters.add(NamedQueryParams.param("PosId3", ids[0]));
            parameters.add(NamedQueryParams.param("ReceiptId3", ids[1]));

            parameters.add(NamedQueryParams.param("part", page));
            parameters.add(NamedQueryParams.param("partSize", pageSize));
            parameters.add(NamedQueryParams.param("part2", page + 1));
            parameters.add(NamedQueryParams.param("partSize2", pageSize));
            // partLimit is page*pageSize: page 2 of 50 gives 100.
            parameters.add(NamedQueryParams.param("partLimit", page * pageSize));

            // With no known boundary and page above 0, the boundary is the largest of the first
            // page*pageSize item ids.
            if (lastMaxReceiptItemId == -1) {
                // Page 0 keeps -1, so the first page starts with the lowest ids.
                if (page > 0) {
                    //pobiera najwyzszy ReceiptItemId z pozycji dokumentu
                    RecordCursor cursor = NamedQueryParams.query(conn, selectReceiptItemIdsPagedSql(conn), parameters, (QueryOptions) null, false);
                    while (cursor.next()) {
                        // Example: page 2 and pageSize 50 give the 100th id as the boundary.
                        int currentmax = RecordUtils.toInt(cursor.getRecord().getValue("ReceiptItemId"));
                        if (currentmax > lastMaxReceiptItemId) {
                            lastMaxReceiptItemId = currentmax;
                        }
                    }
                }
            }
            // The boundary is bound after it is computed, which is why it is the last parameter
            // added.
            parameters.add(NamedQueryParams.param("dlastMaxReceiptItemId", lastMaxReceiptItemId));
            HashMap hashItems = null;
            try {
                // A failure is printed and the mapper gets a null movements map.
                hashItems = StockMovement.loadForReceipt(conn, ids[0], ids[1], false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The mapper gets typ -1, so no type-specific columns are read for the page.
            RecordCursor cursor = NamedQueryParams.query(conn, selectReceiptItemsAfterSql(conn), parameters,
                    new ReceiptItemRowMapper(refResolver, -1, false, false, showLabelIsNotDefault, conn, hashItems), false);

            while (cursor.next()) {
                DataRecord dr = cursor.getRecord();
                ProductRef2 itemId = dr.getRef("ReceiptItemId");
                DataMap rm = new DataMap();
                // Quantity is copied again as a decimal when it has a value.
                if (dr.hasValue("Quantity")) {
                    rm.put("Quantity", dr.getDecimal("Quantity"));
                }

                // Description and serial number are added only when non-empty.
                String itemDescription1 = ItemInfoWriter.readInfo(conn, DescriptionType.DESCRIPTION, receiptRef, itemId, refResolver, false);

                if (itemDescription1 != null && itemDescription1.length() > 0) {

                    rm.put("Description", itemDescription1);
                }
                String itemDescription2 = ItemInfoWriter.readInfo(conn, DescriptionType.SERIAL_NUMBER, receiptRef, itemId, refResolver, false);
                if (itemDescription2 != null && itemDescription2.length() > 0) {
                    rm.put("SerialNumber", itemDescription2);
                }
                // The first flag adds the connected item index as an integer and the item-related
                // info.
                if (showIndexedNameText) {
                    String connectedItemIndex = ItemInfoWriter.readInfo(conn, DescriptionType.BASE_ITEM_INDEX, receiptRef, itemId, refResolver, false);
                    if (connectedItemIndex != null && connectedItemIndex.length() > 0) {
                        rm.put("connectedItemIndex", Integer.valueOf(connectedItemIndex));
                    }

                    // Item-related info (info type 16) is parsed to find the referenced document
                    // and item. That item's external id is exported as an integer.
                    String itemRelatedInfo = ItemInfoWriter.readInfo(conn, 16, receiptRef, itemId, refResolver, false);
                    if (itemRelatedInfo != null && itemRelatedInfo.length() > 0) {
                        // The info text must follow the form ItemIndexFactory.parse accepts.
                        ItemIndex idx = ItemIndexFactory.parse(itemRelatedInfo);
                        ProductRef2 idcUsed = idx.getReceiptRef();
                        Integer itemIndex = idx.getItemIndex();
                        rm.put("itemRelatedInfo", itemRelatedInfo);

                        List npList = new ArrayList<>();
                        int[] pr = refResolver.getIntArrayValue(idcUsed);
                        npList.add(NamedQueryParams.param("PosId", pr[0]));
                        npList.add(NamedQueryParams.param("ReceiptId", pr[1]));

                        npList.add(NamedQueryParams.param("ReceiptItemId", itemIndex));
                        // The lookup uses the parsed document's POS and receipt ids and the item
                        // index as ReceiptItemId.
                        DataRecord rr = NamedQueryParams.querySingle(conn, "SELECT externalId FROM ReceiptItem " + "WHERE receiptid = :ReceiptId AND posId =:PosId AND ReceiptItemId = :ReceiptItemId ", npList, (QueryOptions) null, false);
                        if (rr != null) {
                            // A missing row leaves the key out.
                            rm.put("ConnectedReceiptItemExternalId", Integer.valueOf(rr.getString("ExternalId")));
                        }
                    }
                }
                // The second flag adds the two comments when non-empty.
                if (showMemoLabel) {
                    String commentText1 = ItemInfoWriter.readInfo(conn, DescriptionType.COMMENT_1, receiptRef, itemId, refResolver, false);
                    String commentText2 = ItemInfoWriter.readInfo(conn, DescriptionType.COMMENT_2, receiptRef, itemId, refResolver, false);
                    if (commentText1 != null && commentText1.length() > 0) {
                        rm.put("comment1", commentText1);
                    }
                    if (commentText2 != null && commentText2.length() > 0) {
                        rm.put("comment2", commentText2);
                    }
                }
                // The third part of the item id is the item id itself.
                int memoLabel = refResolver.getIntArrayValue(itemId)[2];
                // Example: POS 3, receipt 120 and item 7 give "3;120;7".
                rm.put("MMid", ids[0] + ";" + ids[1] + ";" + memoLabel);
                result.add(RecordUtils.merge(dr, rm));
            }
            cursor.close();
            DataList newList = new DataList(ValueType.STRUCT);

            boolean showLabelMemo = false;
            // Lot clears are read with the label flag on only for types 1002 and 1010.
            if (typ == 1002 || typ == 1010) {
                showLabelMemo = true;
            }

            for (int index = 0; index < result.size(); index++) {
                DataRecord dr = (DataRecord) result.get(index);
                ProductRef2 pref2;
                pref2 = dr.getRef("ProductId");

                // The product external id is read for every item in this second pass.
                String externalId = ProductDbAccess.readProductExternalId(pref2, conn, refResolver, false);
                // the lot clears name the item by its own number, the last part of the item id
                ProductRef2 itemRef = refResolver.createIntIdentifier(refResolver.getIntArrayValue(dr.getRef("receiptItemId"))[2]);
                // The clears are looked up by the bare item id, built from the item ref's third
                // part.
                RecordList lotList = LotQueries.findClearsByReceiptItem(itemRef, refResolver, conn, showLabelMemo, false);
                if (externalId.length() > 0) {
                    DataMap dm = new DataMap();
                    dm.put("ExternalId", externalId);
                    dm.put("LotInfo", lotList);
                    newList.add(RecordUtils.merge(dr, dm));
                } else {
                    try {
                        DataRecord externalInfo = ProductDbAccess.readProductsMapById(refResolver, pref2, conn, false);
                        DataMap dr2 = new DataMap();
                        dr2.put("Product", externalInfo);
                        dr2.put("ExternalId", "");
                        dr2.put("LotInfo", lotList);
                        newList.add(RecordUtils.merge(dr, dr2));
                    } catch (DatabaseException ex) {
                        throw new DbException(ex.getMessage(), ex);
                    }
                }
            }

            return newList;
        } finally {
            if (closeConnection) {
                conn.close();
            }
        }
    }


    /**
     * Converts a contract into the document shape with type 1011. Each product becomes an item
     * with zero quantities and prices, except purchase netto, which takes the contract price, and
     * the discount, which is scaled by PERCENT_MULTIPLIER. Any failure leaves as
     * DatabaseException.
     */
    static DataRecord buildContractDocument(ProductRef2 documentRef, DbConnection3 conn, IdentifierFactory refResolver, boolean doNotClose) throws DatabaseException {
        DataMap documentMap = new DataMap();
        DataRecord documentExtensionData;
        try {
            // The contract is loaded with the last argument true, whatever doNotClose holds.
            documentExtensionData = ContractDao.loadContract(conn, refResolver, documentRef, true);

            documentMap.put("DocId", documentExtensionData.getRef("ContractId"));
            documentMap.put("DocNumber", documentExtensionData.getString("Name"));
            documentMap.put("ContractStart", documentExtensionData.getDate("ContractStart"));
            documentMap.put("ContractEnd", documentExtensionData.getDate("ContractEnd"));
            // The document type is fixed at 1011 for every contract.
            documentMap.put("DocumentType", Integer.valueOf(1011));
            documentMap.put("Description", documentExtensionData.getString("Desc1"));

            if (documentExtensionData.hasField("CustomerId")) {
                if (documentExtensionData.getRef("CustomerId") != null) {
                    documentMap.put("CustomerId", documentExtensionData.getRef("CustomerId"));
                }
            }

            documentMap.put("IssueDateTime", documentExtensionData.getDate("ContractStart"));
            documentMap.put("DeliveryDateTime", documentExtensionData.getDate("ContractEnd"));

            DataList docItems = new DataList(ValueType.STRUCT);

            RecordList docExtItems = documentExtensionData.getList("Products");
            for (int i = 0; i < docExtItems.size(); i++) {
                DataRecord documentExtRecord = (DataRecord) docExtItems.get(i);
                DataMap docItem = new DataMap();
                docItem.put("ProductId", documentExtRecord.getRef("ProductId"));
                // Zero values are written as BigDecimal so they match the types the item code
                // reads.
                docItem.put("OriginalDeliveryQuantity", AmountFactory.ZERO.toBigDecimal());
                docItem.put("CorrectedDeliveryQuantity", AmountFactory.ZERO.toBigDecimal());
                docItem.put("CalcType", Integer.valueOf(0));
                docItem.put("RetailPriceBrutto", AmountFactory.ZERO.toBigDecimal());
                docItem.put("RetailPriceNetto", AmountFactory.ZERO.toBigDecimal());
                docItem.put("PurchasePriceBrutto", AmountFactory.ZERO.toBigDecimal());
                docItem.put("PurchasePriceNetto", documentExtRecord.getDecimal("Price"));
                // Example: a stored 0.1 times a multiplier of 100 would give 10.
                docItem.put("PercentDiscount", documentExtRecord.getDecimal("PercentDiscount").multiply(AmountFactory.PERCENT_MULTIPLIER.toBigDecimal()));
                docItem.put("IsSourcePurchaseValueBrutto", Boolean.valueOf(false));
                docItem.put("IsSourceRetailValueBrutto", Boolean.valueOf(false));
                docItem.put("VatRateTaxFree", Integer.valueOf(0));
                docItem.put("VatRateValue", AmountFactory.ZERO.toBigDecimal());
                docItem.put("IsActive", Integer.valueOf(1));
                // Ordinal is the product's position in the contract list, starting at 0.
                docItem.put("Ordinal", Integer.valueOf(i));
                docItems.add(docItem);

            }
            documentMap.put("DocItems", docItems);

        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException(e.getLocalizedMessage(), e);
        }

        return documentMap;
    }

    // Pobiera pozycje dokumentu
    static RecordList loadReceiptRows(ProductRef2 receiptRef, DbConnection3 conn, IdentifierFactory refResolver, boolean doNotClose) throws DbException, RecordException {
        // Reads the currency rows with their payment forms, as built by
        // selectReceiptCurrenciesSql, through CurrencyRowMapper.
        DataList result = new DataList(ValueType.STRUCT);
        List parameters = new ArrayList<>();
        int[] ids = refResolver.getIntArrayValue(receiptRef);
        parameters.add(NamedQueryParams.param("PosId", ids[0]));
        parameters.add(NamedQueryParams.param("ReceiptId", ids[1]));

        // doNotClose goes straight to the query's last argument.
        RecordCursor cursor = NamedQueryParams.query(conn, selectReceiptCurrenciesSql(), parameters, new CurrencyRowMapper(refResolver), doNotClose);
        while (cursor.next()) {
            result.add(cursor.getRecord());
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the external id of the first additional operator, or null when there is none or its
     * value is null.
     */
    static String findOperatorExternalId(ProductRef2 receiptRef, DbConnection3 conn, IdentifierFactory refResolver, boolean closeConnection) throws DbException {
        String result = null;

        try {
            List parameters = new ArrayList<>();
            int[] ids = refResolver.getIntArrayValue(receiptRef);
            parameters.add(NamedQueryParams.param("dPosId", ids[0]));
            parameters.add(NamedQueryParams.param("dReceiptId", ids[1]));
            // Only the first row is used, even if the document has several additional operators.
            RecordCursor cursor = NamedQueryParams.query(conn, "select ExternalId from AddReceiptOperator aro join Operator o on (aro.OperatorId=o.OperatorId) where aro.PosId=:dPosId and aro.ReceiptId=:dReceiptId", parameters, (QueryOptions) null, closeConnection);
            if (cursor.next()) {
                DataRecord dr = cursor.getRecord();
                if (dr.getValue("ExternalId") != null) {
                    result = dr.getString("ExternalId");
                }
            }
            cursor.close();

            return result;
        } catch (Throwable ex) {
            throw new DbException(ex.getMessage(), ex);
        } finally {
            if (closeConnection) {
                conn.close();
            }
        }
    }

    /**
     * Reads the document's VAT rows through VatRowMapper.
     */
    static RecordList loadAddReceiptRows(ProductRef2 receiptRef, DbConnection3 conn, IdentifierFactory refResolver, boolean doNotClose) throws DbException, RecordException {
        DataList result = new DataList(ValueType.STRUCT);
        List parameters = new ArrayList<>();
        int[] ids = refResolver.getIntArrayValue(receiptRef);
        parameters.add(NamedQueryParams.param("PosId", ids[0]));
        parameters.add(NamedQueryParams.param("ReceiptId", ids[1]));

        // doNotClose goes straight to the query's last argument.
        RecordCursor cursor = NamedQueryParams.query(conn, selectReceiptVatSql(), parameters, new VatRowMapper(), doNotClose);
        while (cursor.next()) {
            result.add(cursor.getRecord());
        }
        cursor.close();
        return result;
    }

    /**
     * Builds the main document list. Requested types are mapped first: 37 becomes 33 with the
     * inventory flag, 33 sets the internal flag, -4 and 1 set flags and add type 1 once. The first
     * selected type picks the extra columns and the tax payer join. The mapper gets the WHERE text
     * and parameters.
     */
    public static RecordCursor buildReceiptQuery(DbConnection3 conn, int[] documentTypes, DatePeriod from, DatePeriod to, boolean saved, IdentifierFactory refResolver, RecordAction sortDate, ProductRef2 correctedReceiptId, Integer filterLinkedTypes, boolean includeNotActive, ReceiptFilter filter) throws DbException {
        boolean includeInventory = false;
        boolean includeAdd = false;
        boolean includeReceipt = false;
        boolean hasInternal = false;
        List<Integer> selectedDocTypes = new ArrayList();

        // Example: [37] selects type 33 with ExtType 0; [-4] selects type 1 with the
        // card-or-customer condition; [1, -4] selects type 1 without it.
        for (int i = 0; i < documentTypes.length; i++) {
            if (documentTypes[i] == 37) {
                selectedDocTypes.add(33);
                includeInventory = true;
            } else if (documentTypes[i] == 33) {
                hasInternal = true;
                selectedDocTypes.add(documentTypes[i]);
            } else if (documentTypes[i] == -4) {
                // -4 is not added as a type; it only adds type 1 below.
                includeAdd = true;
            } else if (documentTypes[i] == 1) {
                includeReceipt = true;
            } else {
                selectedDocTypes.add(documentTypes[i]);
            }
        }

        // Type 1 is added at the end, after the other types.
        if (includeReceipt || includeAdd) {
            selectedDocTypes.add(1);
        }

        String selectActionString = "";
        // Only the first selected type decides the extra columns and the join.
        if (selectedDocTypes.size() > 0) {
            selectActionString = connectedReceiptColumns(conn.getDbType(), selectedDocTypes.get(0));
        }

        String whereString = "";
        if (selectedDocTypes.size() > 0) {
            whereString = taxPayerJoin(selectedDocTypes.get(0));
        }

        String queryString;
        // With includeNotActive the select keeps DocExt.Status; otherwise the status column is
        // left out.
        if (includeNotActive) {
            queryString = selectReceiptJoinedSql(selectActionString, whereString);
        } else {
            queryString = selectReceiptJoinedWithoutStatusSql(selectActionString, whereString);
        }

        // warunki zapytania bez czesci SELECT, przekazywane tez do mappera
        String filterString = "";
        filterString += " WHERE ";

        List parameters = new ArrayList<>();
        // saved lists pending state 1 only.
        if (saved) {
            //dokumenty zawieszone
            filterString += " (Receipt.IsPending = 1)";
        } else {
            // Otherwise states 0, 2 and 4 are listed.
            filterString += " ( Receipt.IsPending = 0  OR Receipt.IsPending = 2  OR Receipt.IsPending = 4 ) ";
        }

        // A first type of 0 adds no type filter and no isActive filter.
        if (selectedDocTypes.size() > 0 && selectedDocTypes.get(0) != 0) {
            filterString += " AND ( ";
            for (int i = 0; i < selectedDocTypes.size(); i++) {
                filterString += " ( ";
                filterString += "  Receipt.Type  = " + selectedDocTypes.get(i);
                // Type 1 that came only from -4 needs a customer card or a customer.
                if (selectedDocTypes.get(i) == 1 && includeAdd && !includeReceipt) {
                    filterString += " AND (( Receipt.CustomerCard IS NOT NULL AND Receipt.CustomerCard <> '' ) OR Receipt.CustomerId IS NOT NULL ) ";
                } else if (selectedDocTypes.get(i) == 5) {
                    // Type 5 leaves out documents whose shift is of type 4.
                    filterString += " AND NOT EXISTS (SELECT OperatorShift.Type from OperatorShift WHERE Receipt.ShiftId = OperatorShift.ShiftId AND OperatorShift.Type = 4) ";
                } else if (filter != null && filter.isDocumentSourceFilter() && isSalesDocumentType(selectedDocTypes.get(i))) {
                    // Sales types 1001 and 1007 keep only DocumentSource 2 when the filter asks
                    // for it.
                    filterString += " AND Receipt.DocumentSource = 2";
                }
                filterString += " ) ";
                if (i < selectedDocTypes.size() - 1) {
                    filterString += " OR ";
                }
            }
            filterString += " ) ";
            filterString += " AND Receipt.isActive = 1 "; //wybierze tylko aktywne
        }

        // correctedReceiptId is bound as a customer id and filters on CustomerId.
        if (correctedReceiptId != null && !correctedReceiptId.isEmpty()) {
            parameters.add(NamedQueryParams.param("customerId", refResolver.getIntValue(correctedReceiptId)));
            filterString += " AND receipt.CustomerId = :customerId ";
        }

        // The ExtType filter applies only with at most one selected type: the inventory flag gives
        // 0, the internal flag 1.
        if ((!includeInventory || !hasInternal) && selectedDocTypes.size() <= 1) {
            if (includeInventory) {
                filterString += " AND Receipt.ExtType = 0 ";
            } else if (hasInternal) {
                filterString += " AND Receipt.ExtType = 1 ";
            }
        }
        // Keeps documents linked to a document of the given type, plus documents with no links at
        // all.
        if (filterLinkedTypes != null) {
            filterString += " and (";
            filterString += "( exists (select 1 from Receipt r " +
                    "where exists (select 1 from receipttoreceipt rr " +
                    "where r.posid=rr.posid2 " +
                    "and r.receiptid=rr.receiptid2 " +
                    "and rr.posid=receipt.posid " +
                    "and rr.receiptid=receipt.receiptid) " +
                    "and r.type in (:ConnectedDocType)) )";
            filterString += " or ";
            filterString += "( not exists (select 1 from receipttoreceipt rr1 where " +
                    "rr1.posid=receipt.posid and rr1.receiptid=receipt.receiptid) )";
            filterString += ") ";

            // :ConnectedDocType is a single value inside IN.
            parameters.add(NamedQueryParams.param("ConnectedDocType", filterLinkedTypes));
        }

        String dateName = "";
        // The sort and date column defaults to OperationDate.
        switch (sortDate) {
            case DeliveryDateTime:
                dateName = "DocExt.DeliveryDateTime";
                break;
            case OperationDate:
                dateName = "Receipt.OperationDate";
                break;
            case IssueDateTime:
                dateName = "DocExt.IssueDateTime";
                break;
            case LastUpdate:
                dateName = "Receipt.LastUpdate";
                break;
            default:
                dateName = "Receipt.OperationDate";
        }

        // The lower bound is inclusive.
        if (from != null) {
            parameters.add(NamedQueryParams.param("Od", from));
            filterString += " AND  " + dateName + " >= :Od ";
        }
        // The upper bound is exclusive.
        if (to != null) {
            parameters.add(NamedQueryParams.param("Do", to));
            filterString += " AND " + dateName + " < :Do ";
        }
        // dynamicznie wstawiane filtry
        if (filter != null) {
            // Statuses become a literal IN list on DocExt.Status.
            if (filter.getStatuses().length > 0) {
                List statusParams = new ArrayList<>();
                for (int i : filter.getStatuses()) {
                    statusParams.add(Integer.valueOf(i));
                }
                String statusFilter = SqlInListBuilder.build(statusParams, false);
                filterString += " AND DocExt.Status IN" + statusFilter;
            }
            // Keeps documents with a type 6 link whose linked document is not linked from any
            // document of ExtType 2.
            if (filter.isUnfulfilledOnly()) {
                filterString += "AND EXISTS " +
                        "(select 1 from Receipt r " +
                        "where EXISTS " +
                        "(select 1 from receipttoreceipt rr " +
                        "where ( rr.ReceiptId=receipt.ReceiptId AND rr.PosId=receipt.posid  and type=6 " +
                        "and NOT EXISTS (select 1 from receipt r4 join ReceiptToReceipt rr2 on(r4.ReceiptId=rr2.ReceiptId AND   r4.PosId=rr2.PosId AND   rr.PosId2=rr2.PosId2 AND   rr.ReceiptId2=rr2.ReceiptId2  )    where r4.ExtType=2 ) " +
                        ") " +
                        ") " +
                        ")";

            }
            // statusy
            if (filter.getStatuses().length > 0) {
                List statusParams = new ArrayList<>();
                for (int i : filter.getStatuses()) {
                    statusParams.add(Integer.valueOf(i));
                }
                String statusFilter = SqlInListBuilder.build(statusParams, false);
                filterString += " AND DocExt.Status IN" + statusFilter;
            }
            // operatorID
            if (filter.getOperatorIds().size() > 0) {
                // Operator ids are written into the SQL text itself, comma-separated inside
                // parentheses.
                String operatorFilter = "(";
                Iterator i = filter.getOperatorIds().iterator();
                while (i.hasNext()) {
                    operatorFilter += i.next();

                    if (i.hasNext()) {
                        operatorFilter += ",";
                    }
                }
                operatorFilter += ")";

                filterString += " AND Receipt.OperatorId IN " + operatorFilter;
            }

            // productId
            if (filter.getProductIds().size() > 0) {
                // Product ids are also written literally; a document qualifies when it has an item
                // with any of them.
                String productFilter = "(";
                Iterator i = filter.getProductIds().iterator();
                while (i.hasNext()) {
                    productFilter += i.next();

                    if (i.hasNext()) {
                        productFilter += ",";
                    }
                }
                productFilter += ")";

                filterString += " AND EXISTS (SELECT 1 FROM ReceiptItem " +
                        "WHERE ReceiptItem.ProductId in " + productFilter + " AND ReceiptItem.ReceiptId = Receipt.ReceiptId AND ReceiptItem.PosId = Receipt.PosId) ";
            }
        }
        // Newest first by the chosen date column.
        String sql = queryString + filterString + " ORDER BY " + dateName + "  DESC";
        // The mapper gets the first selected type (0 when none), the WHERE text and the parameter
        // list, and the cursor is opened with true as the last argument.
        return NamedQueryParams.query(conn, sql, parameters,
                new ReceiptTypeRowMapper(refResolver, conn,
                        (selectedDocTypes.size() > 0) ? selectedDocTypes.get(0) : 0, filterString, parameters), true);
    }



  /**
   * Odczytuje listę dokumentów kwitujących dostawy kierowcy.
   */
  public static RecordCursor findDriverReceipts(
      DbConnection3 connection,
      DatePeriod dateFrom, DatePeriod dateTo,
      IdentifierFactory idMapper, ProductRef2 driverId) throws DbException {
    
    // Lists documents that have a description of type 114, optionally for one driver, active only
    // and newest first.
    ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
    String sql;
    // The RIGHT JOIN is narrowed by DescType 114, so only receipts that have that description come
    // back.
    sql = " SELECT * FROM ReceiptDescription " +
          "RIGHT JOIN Receipt ON (" +
          "Receipt.PosId = ReceiptDescription.PosId AND Receipt.ReceiptId = ReceiptDescription.ReceiptId)  " +
          "WHERE DescType = 114";

    // An empty driver ref lists all drivers.
    if (driverId != null && !driverId.isEmpty()) {
      sql += " And Description = :driverId";
      // The driver id is compared as text: int id 42 is matched as "42".
      params.add(NamedQueryParams.param("driverId", Integer.toString(idMapper.getIntValue(driverId))));
    }
    String sqlCondition = "";
    sqlCondition += "";
    // Only active documents are listed.
    sqlCondition += " AND Receipt.isActive = 1 ";
    String dateFilter = "";
    String dateField = "Receipt.OperationDate";
    // OperationDate bounds: lower inclusive, upper exclusive.
    if (dateFrom != null) {
      params.add(NamedQueryParams.param("Od", dateFrom));
      sqlCondition += " AND  " + dateField + " >= :Od ";
    }
    if (dateTo != null) {
      params.add(NamedQueryParams.param("Do", dateTo));
      sqlCondition += " AND " + dateField + " < :Do ";
    }
    sql += sqlCondition;
    sql += " ORDER BY " + dateField + "  DESC";
    // Passing null as the mapper returns raw rows.
    return NamedQueryParams.query(connection, sql, params, null, false);
  }

  //__________________________________________________________________________
  // *** METODY POMOCNICZE ***

  private static boolean isSalesDocumentType(int documentIdObject) {
    // Types 1001 and 1007 count as sales for the DocumentSource filter.
    switch (documentIdObject) {
      case 1001:
      case 1007:
        return true;
      default:
        return false;
    }
  }

  /**
   * Returns extra select columns, each starting with a comma, as selectReceiptJoinedSql expects.
   */
  private static String connectedReceiptColumns(DbType dbType, int documentId) {
    String sql = "";
    // Type 9 gets the smallest linked ReceiptId2 as ReceiptIdConnected.
    if (documentId == 9) {
      // LIMIT on MySQL and PostgreSQL, TOP elsewhere.
      if (dbType == DbType.POSTGRESQL || dbType == DbType.MYSQL) {
        sql += ",(select receiptid2 from ReceiptToReceipt where receiptid=Receipt.ReceiptId and PosId=Receipt.PosId order by ReceiptId2 asc LIMIT 1 ) as ReceiptIdConnected ";
      } else {
        sql += ",(select TOP 1 receiptid2 from ReceiptToReceipt where receiptid=Receipt.ReceiptId and PosId=Receipt.PosId order by ReceiptId2 asc) as ReceiptIdConnected ";
      }
    } else if (documentId == 31
        || documentId == 14
        || documentId == 9
        || documentId == 12) {
      // TaxPayerName is read from the TaxPayer alias that taxPayerJoin adds.
      sql += ", TaxPayer.Name as TaxPayerName ";
    }
    return sql;
  }

  /**
   * Adds the TaxPayer join for types 31, 14, 9 and 12; other types get an empty string.
   */
  private static String taxPayerJoin(int documentId) {
    String sql = "";

    // The alias TaxPayer is what connectedReceiptColumns reads.
    if (documentId == 31
        || documentId == 14
        || documentId == 9
        || documentId == 12) {
      sql += " LEFT JOIN Customer TaxPayer ON (Receipt.TaxPayerId = TaxPayer.CustomerId) ";
    }

    return sql;
  }

  /**
   * Odczytuje listę nagłówków dokumentów sprzedaży.
   * Kwerenda nie odczytuje wierszy dokumentów sprzedaży.
   */
  static RecordCursor findReceipts(
      DbConnection3 connection,
      int documentTypeId, DatePeriod dateFrom, DatePeriod dateTo,
      IdentifierFactory idMapper, RecordAction dateFilter, ProductRef2 customer, ReceiptFilter filter) throws DbException {

    // Lists active headers that have a description of type 25, one row per such description. -1
    // selects the four listed types, 0 any type. The mapper gets the WHERE text without the
    // description condition.
    String sqlCondition = "";

    // The status column is included because the filter may use DocExt.Status.
    String sql = ReceiptQueries.selectReceiptJoinedSql("", "");
    // The description join is what makes the type 25 condition possible.
    sql += " LEFT JOIN ReceiptDescription ON (Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId) ";
    ArrayList<QueryParam2> params
        = new ArrayList<QueryParam2>();
    // -1 selects types 1001, 1007, 1005 and 1002.
    if (documentTypeId == -1) {
      sqlCondition += " And Receipt.Type in (1001, 1007, 1005, 1002) ";
    } else if (documentTypeId != 0) {
      // Any other non-zero type is bound as a parameter.
      sqlCondition += " AND Receipt.Type = :Type ";
      params.add(NamedQueryParams.param("Type", documentTypeId));
    }

    String dateField = "";
    // The date column defaults to OperationDate.
    switch (dateFilter) {
      case OperationDate:
        dateField = "Receipt.OperationDate";
        break;
      case DeliveryDateTime:
        dateField = "DocExt.DeliveryDateTime";
        break;
      case IssueDateTime:
        dateField = "DocExt.IssueDateTime";
        break;
      case LastUpdate:
        dateField = "Receipt.LastUpdate";
        break;
      default:
        // Nie ustawiono filtru na datę wystawienia dokumentu.
        dateField = "Receipt.OperationDate";
        break;
    }

    // Lower bound inclusive, upper bound exclusive.
    if (dateFrom != null) {
      params.add(NamedQueryParams.param("Od", dateFrom));
      sqlCondition += " AND  " + dateField + " >= :Od ";
    }
    if (dateTo != null) {
      params.add(NamedQueryParams.param("Do", dateTo));
      sqlCondition += " AND " + dateField + " < :Do ";
    }
    // An empty customer ref adds no customer filter.
    if (customer != null && !customer.isEmpty()) {
      params.add(NamedQueryParams.param("customerId",
          idMapper.getIntValue(customer)));
      sqlCondition += " AND receipt.CustomerId = :customerId ";
    }

    if (filter != null) {
      // Statuses become a literal IN list through SqlInListBuilder.toInList.
      if (filter.getStatuses().length > 0) {
        ArrayList<Object> allowedStatuses = new ArrayList<Object>();
        for (int status : filter.getStatuses()) {
          allowedStatuses.add(status);
        }
        sqlCondition += " AND DocExt.Status IN"
            + SqlInListBuilder.toInList(allowedStatuses, false);
      }

      // Operator ids are written literally into the SQL text.
      if (filter.getOperatorIds().size() > 0) {
        Iterator<?> operators = filter.getOperatorIds().iterator();
        String operatorIdsString = "(";
        while (operators.hasNext()) {
          operatorIdsString += operators.next();
          if (operators.hasNext()) {
            operatorIdsString += ",";
          }
        }
        operatorIdsString += ")";
        sqlCondition += " AND Receipt.OperatorId IN " + operatorIdsString;

      }
      // Product ids are written literally; a document qualifies when one of its items matches.
      if (filter.getProductIds().size() > 0) {
        Iterator<?> products = filter.getProductIds().iterator();
        String productIdsString = "(";
        while (products.hasNext()) {
          productIdsString += products.next();
          if (products.hasNext()) {
            productIdsString += ",";
          }
        }
        productIdsString += ")";
        sqlCondition += " AND EXISTS (SELECT 1 FROM ReceiptItem "
            + "WHERE ReceiptItem.ProductId in "
            + productIdsString
            + " AND ReceiptItem.ReceiptId = Receipt.ReceiptId AND ReceiptItem.PosId = Receipt.PosId) ";
      }

    }

    // The type 25 condition is part of this query only.
    sql += " WHERE Receipt.isActive = 1 "
        + " AND ReceiptDescription.DescType = 25 "
        + sqlCondition;

    // The mapper's condition starts with the same WHERE text but has no description condition.
    sqlCondition = " WHERE Receipt.isActive = 1 " + sqlCondition;

    sql += " ORDER BY " + dateField + "  DESC";

    // The cursor is opened with true as the last argument.
    return NamedQueryParams.query(connection, sql, params,
        new ReceiptTypeRowMapper(idMapper, connection, documentTypeId, sqlCondition, params), true);
  }

  /**
   * Znajduje dokument podłączony dokumentu o podanym identyfikatorze.
   */
  static ProductRef2 findConnectedReceipt(
      DbConnection3 connection, ProductRef2 receiptId, IdentifierFactory idMapper, boolean close) throws RecordException {
        // Finds the type 1017 document that links to the given document with link type 9; returns
        // null when none exists.
        try {
        // The given document is the second party of the link.
        String sql = "SELECT Receipt.PosId, Receipt.ReceiptId FROM Receipt "
                + "  JOIN ReceiptToReceipt  "
                + "ON (Receipt.PosId = ReceiptToReceipt.PosId "
                + "AND Receipt.ReceiptId = ReceiptToReceipt.ReceiptId ) "
                + "WHERE  ReceiptToReceipt.ReceiptId2 = :dReceiptId  "
                + " AND ReceiptToReceipt.PosId2 = :dPosId "
                + " AND ReceiptToReceipt.Type =  "
                + " :dReceiptToReceiptType "
                + " AND Receipt.Type = :dDocumentType";

        ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
        params.add(NamedQueryParams.param("dReceiptId", idMapper.getIntArrayValue(receiptId)[1]));
        params.add(NamedQueryParams.param("dPosId", idMapper.getIntArrayValue(receiptId)[0]));
        // Link type 9 and document type 1017 are bound as parameters.
        params.add(NamedQueryParams.param("dReceiptToReceiptType", 9));
        params.add(NamedQueryParams.param("dDocumentType", 1017));
        // querySingle takes the row it returns as the answer.
        DataRecord result = NamedQueryParams.querySingle(connection, sql, params, null, false);
        if (result == null) {
          return null;
        }
        // The found row's key becomes a two-part identifier.
        return idMapper.createIntArrayIdentifier(result.getInteger("PosId").intValue(), result.getInteger("ReceiptId").intValue());
    } finally {
          // close closes the connection in finally, on return and on failure.
          if (close){
            connection.close();
          }
        }
    }

  static ProductRef2 findReceiptByDocNr(DbConnection3 connection,
      String sourceDocNr, int documenTypeId, IdentifierFactory idMapper, boolean closeConnection) {
    // Finds one document by number and type and returns its two-part id, or null.
    try {
      ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
      params.add(NamedQueryParams.param("DocNr", sourceDocNr));
      params.add(NamedQueryParams.param("Type", documenTypeId));
      // Only the key columns are read.
      DataRecord result = NamedQueryParams.querySingle(connection,
          selectReceiptIdsByDocNrSql(), params, null, false);

      if (result == null) {
        return null;
      }
      return idMapper.createIntArrayIdentifier(result.getInteger("PosId").intValue(), result.getInteger("ReceiptId").intValue());
    } finally {
      // The connection is closed in finally when requested.
      if (closeConnection) {
        connection.close();
      }
    }

  }
  public static DataRecord findReceiptByExternalId(
      DbConnection3 connection, String externalId,
      IdentifierFactory idMapper, boolean closeConnection) {
    // Returns the row of the document with this external id, mapped to include DocId, or null.
    try {
      ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
      params.add(NamedQueryParams.param("externalId", externalId));
      // No POS id narrows the search.
      DataRecord result = NamedQueryParams.querySingle(connection,
          selectReceiptByExternalIdSql(), params, new ExternalIdRowMapper(idMapper), false);
      if (result == null) {
        return null;
      }
      return result;
    } finally {
      // Closing happens in finally even when the row was found.
      if (closeConnection) {
        connection.close();
      }
    }

  }

  /**
   * Dowiązuje dokument do listy dokumentów powiązanych ze sobą.
   */
  public static void linkDocuments(
      ProductRef2 sourceDocumentId, ProductRef2 replacedReceiptId,
      int link_type, DbConnection3 connection, IdentifierFactory idMapper) throws DbException, RecordException {
    // sourceDocumentId becomes the first party and replacedReceiptId the second party of the link.
    int[] idV1 = idMapper.getIntArrayValue(sourceDocumentId);
    int[] idV2 = idMapper.getIntArrayValue(replacedReceiptId);
    // The link row holds both two-part ids and the link type.
    DocumentLink link = new DocumentLink();
    link.setPosId(idV1[0]);
    link.setReceiptId(idV1[1]);
    link.setPosId2(idV2[0]);
    link.setReceiptId2(idV2[1]);
    link.setType(link_type);
    // No check for an existing link is made; each call adds a row.
    link.save(true, connection, false);
  }

  private static DataRecord saveReceipt(
      DbConnection3 connection,
      DataRecord input,
      int isPending,
      String pendingOwner,
      String receiptDocNumberFormat,
      ProductRef2 posId,
      int posNumber,
      IdentifierFactory idMapper, String uniqury, int documentIndex) throws ServiceException {
    // Decides between insert and update, binds every header parameter, numbers new documents, and
    // returns DocId, DocNumber, DocCounter and, on update, WasUpdated. A RecordException while
    // binding rolls back the connection; any later failure leaves as ServiceException.
    DataMap result = new DataMap();
    // Stays true unless LastUpdateReclamation gives an explicit LastUpdate.
    boolean updateLastUpdate = true;
    boolean isUpdate = false;
    boolean hasExternalId = false;
    boolean hasOperatorId = false;
    boolean hasShiftId = false;
    boolean hasExtType = false;
    boolean hasCustomerId = false;
    boolean hasCustomerCard = false;
    boolean hasTaxPayerId = false;
    // SetCreationDate only needs to be present; the creation time then comes from
    // CreationDateTime.
    boolean isCreation = input.has("SetCreationDate");
    int osUserId = 0;
    int extType = 0;
    ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
    int documentId;
    try {
      // A DocId in the input always means update of that document.
      if (input.has("DocId")) {
        isUpdate = true;
        int[] dbDocumentId = idMapper.getIntArrayValue(input.getRef("DocId"));
        params.add(NamedQueryParams.param("PosId", dbDocumentId[0]));
        params.add(NamedQueryParams.param("ReceiptId", dbDocumentId[1]));
        result.put("DocId", input.getRef("DocId").copy());
      } else {

        // Without DocId, a matching ExternalId also turns the save into an update of the found
        // document.
        if (input.has("ExternalId")
            && input.getString("ExternalId").length() > 0) {
          try {
            // Sprawdzamy, czy istnieje już dokument o takim ExternalId
            ProductRef2 externalId = null;

            // A lookup failure is printed and the save goes on as an insert.
            DataRecord dataRecord = ReceiptQueries.findReceiptByExternalId(
                connection, input.getString("ExternalId"), idMapper, false);
            if (dataRecord != null) {
              externalId = dataRecord.getRef("DocId");
            }
            // A found document's id becomes the result's DocId.
            if (externalId != null) {
              isUpdate = true;
              int[] dbDocumentId = idMapper.getIntArrayValue(externalId);
              params.add(NamedQueryParams.param("PosId", dbDocumentId[0]));
              params.add(NamedQueryParams.param("ReceiptId", dbDocumentId[1]));
              result.put("DocId", externalId.copy());
              isUpdate = true;

            }

          } catch (DbException ex) {
            ex.printStackTrace();
          }
        }
        // A new document is assigned to the POS given by posId.
        if (!isUpdate) {
          // Przypisujemy dokument do kasy, w której został wydany.
          params.add(NamedQueryParams.param("PosId", idMapper.getIntValue(posId)));
        }
      }

      // ExternalId is bound for insert and update when non-empty.
      if (input.has("ExternalId")
          && input.getString("ExternalId").length() > 0) {

        params.add(NamedQueryParams.param("ExternalId",
            input.getString("ExternalId")));
        hasExternalId = true;
      }

      // The document type is required and always bound.
      documentId = input.getInteger("DocumentType");
      params.add(NamedQueryParams.param("Type", documentId));

      // An empty operator or shift ref leaves its column out.
      if (input.has("OperatorId") && input.getRef("OperatorId") != null
          && !input.getRef("OperatorId").isEmpty()) {
        params.add(NamedQueryParams.param("OperatorId", idMapper.getIntValue(input.getRef("OperatorId"))));
        hasOperatorId = true;
      }
      if (input.has("ShiftId") && input.getRef("ShiftId") != null
          && !input.getRef("ShiftId").isEmpty()) {
        // The shift id is the first part of ShiftId.
        params.add(NamedQueryParams.param("ShiftId", idMapper.getIntArrayValue(input.getRef("ShiftId"))[0]));
        hasShiftId = true;
      }

      // ExtType is bound only when it has a value; otherwise the counter uses 0.
      if (input.hasValue("ExtType")) {
        extType = input.getInteger("ExtType");
        params.add(NamedQueryParams.param("ExtType", extType));
        hasExtType = true;
      }

      // An explicit LastUpdate makes the update bind it instead of using server time.
      if (input.has("LastUpdateReclamation")) {
        params.add(NamedQueryParams.param("LastUpdate", input.getDate("LastUpdateReclamation")));
        updateLastUpdate = false;
      }

      // CustomerId and TaxPayerId only need to be present to be bound.
      if (input.has("CustomerId")) {
        hasCustomerId = true;
        params.add(NamedQueryParams.param("CustomerId", idMapper.getIntValue(input.getRef("CustomerId"))));
      }

      // CustomerCard needs a value to be bound.
      if (input.hasValue("CustomerCard")) {
        hasCustomerCard = true;
        params.add(NamedQueryParams.param("CustomerCard", input.getString("CustomerCard")));
      }
      if (input.has("TaxPayerId")) {
        hasTaxPayerId = true;
        params.add(NamedQueryParams.param("TaxPayerId", idMapper.getIntValue(input.getRef("TaxPayerId"))));
      }

      // DocumentSource is always bound: 2 for type 1006, the input value, or 0.
      if (documentId == 1006) {
        params.add(NamedQueryParams.param("DocumentSource", 2));
      } else if (input.has("DocumentSource")) {
        params.add(NamedQueryParams.param("DocumentSource", input.getInteger("DocumentSource")));
      } else {
        params.add(NamedQueryParams.param("DocumentSource", 0));
      }
      // IsActive defaults to 1 when missing.
      if (input.has("IsActive")) {
        params.add(NamedQueryParams.param("IsActive", input.getBoolean("IsActive").booleanValue() ? 1 : 0));
      } else {
        params.add(NamedQueryParams.param("IsActive", 1));
      }

      // Date and totals are required input; they are bound on every save.
      params.add(NamedQueryParams.param("OperationDate", input.getDate("OperationDate")));
      params.add(NamedQueryParams.param("TotalBrutto", input.getDecimal("TotalRetailBrutto")));
      params.add(NamedQueryParams.param("TotalNetto", input.getDecimal("TotalRetailNetto")));
      params.add(NamedQueryParams.param("TotalToPay", input.getDecimal("TotalToPay")));
      params.add(NamedQueryParams.param("StoreId", idMapper.getIntValue(input.getRef("WarehouseId"))));
      // The pending state and owner come from writeDocument's positional arguments.
      params.add(NamedQueryParams.param("IsPending", isPending));
      // PendingOwner is bound for every save, even when the SQL does not use it.
      params.add(NamedQueryParams.param("PendingOwner", pendingOwner));
      if (input.has("PriceLevel")) {
        params.add(NamedQueryParams.param("PriceLevel", input.getInteger("PriceLEvel")));
      } else {
        params.add(NamedQueryParams.param("PriceLevel", SqlType.INTEGER));
      }

      // Creation is bound only when requested.
      if (isCreation) {
        params.add(NamedQueryParams.param("Creation", input.getDate("CreationDateTime")));
      }
    } catch (RecordException ex) {
      // Rolls back the connection even when writeDocument did not open the transaction.
      rollbackTransaction(connection);
      throw new ServiceException(ex.getMessage(), ex);
    }
    try {
      // New documents get a counter and number; updates keep theirs unless numbered below.
      if (!isUpdate) {
        DatePeriod now = DateUtils.now();
        DatePeriod now2 = now;
        // The counter is allocated from January 1 of the current year; if that date cannot be
        // built, the current time is used.
        try {
          // Pierwszy dzień bieżącego roku
          now2 = DateUtils.of(now.getYear(), 1, 1);
        } catch (ConfigException3 ex) {
          ex.printStackTrace();
        }
        // Pending state 1 allocates no counter, so the document gets counter 0.
        int counter = 0;
        // States 0, 2 and 4 allocate a counter.
        if (isPending == 0 || isPending == 2 || isPending == 4) {
          // With the premium handler set, types 1015 and 31 take their counter from it; other
          // cases use DbLibDocument.
          if (premiumHandler != null
              && (documentId == 1015
                  || documentId == 31)) {
            DataRequest dataRequest = PremiumRegistry
                .fromDocumentType(pl.com.galnolix.pos72db.ReceiptDbLib.docTypeFromCode(documentId));
            counter = premiumHandler.allocateDocumentCounter(dataRequest, extType, now2, false, false);
          } else {
            // The counter depends on type and ExtType.
            counter = DbLibDocument.allocateDocumentCounterForType(documentId,
                extType, now2, connection, false, false);
          }

        }
        // Always true, so the insert always includes DocumentSource.
        boolean hasGoodsIssueDate = true;
        PosDbOperator.readPos(connection, posId, idMapper, false);

        String documentNumberPattern = "";

        String docNr;
        // A given DocNumber is used as is; otherwise the number is formatted.
        if (input.has("DocNumber")) {
          docNr = input.getString("DocNumber");
        } else {
          // The formatter gets the counter, the current time, documentIndex, posNumber and the
          // customer's document number.
          FormatSettings formatter = TextFormatter.createOptions();
          formatter.setCounter(counter);
          formatter.setNumber(counter);
          formatter.setSource(DateUtils.now());
          formatter.setDocumentIndex(Integer.valueOf(documentIndex));
          formatter.setPosNumber(posNumber);
          formatter.setCustomerDocNumber(input.getString("CustomerDocumentNumber"));
          // The format text is the receiptDocNumberFormat argument.
          docNr = TextFormatter.format(receiptDocNumberFormat, formatter);
        }
        params.add(NamedQueryParams.param("DocNr", docNr));
        params.add(NamedQueryParams.param("DocCounter", counter));
        // The insert flags follow which optional parameters were bound above.
        String sql = ReceiptQueries.buildInsertReceiptSql(hasCustomerId,
            hasTaxPayerId,
            hasOperatorId,
            hasShiftId, hasExternalId,
            hasGoodsIssueDate,
            isCreation,
            hasExtType,
            hasCustomerCard);

        // execute returns the new ReceiptId, combined with posId into the result's DocId.
        int receiptId = NamedQueryParams.execute(
            connection, sql, params, uniqury, false);
        // The id is built from posId, the POS the row was inserted for.
        result.put("DocId", idMapper.createIntArrayIdentifier(idMapper.getIntValue(posId), receiptId));
        result.put("DocNumber", docNr);
        result.put("DocCounter", Integer.valueOf(counter));
      } else {
        // countervalue stays 0 unless type 1015 or 1026 is numbered here.
        int countervalue = 0;
        String docNr;
        // A type 1015 update without DocNumber gets a new number from the premium handler.
        if (documentId == 1015 && !input.has("DocNumber")) {
          FormatSettings formatter = TextFormatter.createOptions();
          DatePeriod date = currentDate();
          // The counter is allocated from January 1 of the current year.
          countervalue = premiumHandler.allocateDocumentCounter(DataRequest.EXTERNAL_RELEASE, 0, date, false, false);
          formatter.setCounter(countervalue);
          formatter.setNumber(countervalue);
          formatter.setSource(DateUtils.now());
          formatter.setDocumentIndex(Integer.valueOf(documentIndex));
          formatter.setPosNumber(posNumber);
          formatter.setCustomerDocNumber(input.getString("CustomerDocumentNumber"));
          docNr = TextFormatter.format(receiptDocNumberFormat, formatter);
        } else if (documentId == 1026 && !input.has("DocNumber")) {
          // Type 1026 follows the same pattern with its own counter kind.
          FormatSettings formatter = TextFormatter.createOptions();
          DatePeriod date = currentDate();
          // This path also calls the premium handler directly.
          countervalue = premiumHandler.allocateDocumentCounter(DataRequest.OBROT_OPAKOWANIAMI_FV, 0, date, false, false);
          formatter.setCounter(countervalue);
          formatter.setNumber(countervalue);
          formatter.setSource(DateUtils.now());
          formatter.setDocumentIndex(Integer.valueOf(documentIndex));
          formatter.setPosNumber(posNumber);
          formatter.setCustomerDocNumber(input.getString("CustomerDocumentNumber"));
          docNr = TextFormatter.format(receiptDocNumberFormat, formatter);
        } else {
          // Other updates take DocNumber from the input.
          docNr = input.getString("DocNumber");
        }

        params.add(NamedQueryParams.param("DocNr", docNr));
        // The input's DocCounter wins over the counter allocated here.
        if (input.has("DocCounter")) {
          params.add(NamedQueryParams.param("DocCounter", input.getInteger("DocCounter")));
          result.put("DocCounter", input.getInteger("DocCounter"));
        } else {
          // Without one, the allocated value (0 when none) is stored.
          params.add(NamedQueryParams.param("DocCounter", countervalue));
          result.put("DocCounter", Integer.valueOf(countervalue));
        }

        boolean updateGoodsIssueDate = false;
        boolean updateIsPending = false;

        // Type 1006 updates also write PendingOwner and DocumentSource.
        if (documentId == 1006) {
          updateGoodsIssueDate = true;
          updateIsPending = true;
        }

        // The update flags mirror the bound parameters, with LastUpdate from the server unless
        // LastUpdateReclamation was given.
        String sqlUpdate = ReceiptQueries.buildUpdateReceiptSql(
            hasCustomerId,
            hasTaxPayerId,
            hasOperatorId,
            hasShiftId,
            hasExternalId,
            updateLastUpdate,
            updateGoodsIssueDate, updateIsPending, hasExtType, hasCustomerCard);
        NamedQueryParams.execute(
            connection,
            sqlUpdate, params, "", false);
        // writeDocument reads WasUpdated to choose its update paths.
        result.put("WasUpdated", new Boolean(true));
        result.put("DocNumber", docNr);
      }
      return result;
    } catch (Throwable ex) {
      // No rollback here; writeDocument's handler decides.
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Returns January 1 of the current year, or null when that date cannot be built.
   */
  private static DatePeriod currentDate() {
    DatePeriod date = null;
    try {
      date = DateUtils.of(DateUtils.now().getYear(), 1, 1);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return date;
  }

  static RecordCursor findReceiptsByTypes(DbConnection3 connection,
      DatePeriod dateFrom,
      DatePeriod dateTo,
      int[] types, IdentifierFactory idMapper) throws DbException {
    // Lists documents of the given types with pending state 2 or 4, by LastUpdate ascending. The
    // type list must not be empty, because the following conditions start with AND.
    ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();

    String sql = "SELECT Receipt.* FROM Receipt WHERE ";
    // Each type gets its own parameter: type0, type1 and so on.
    if (types.length > 0) {
      sql += " ( ";
      boolean first = true;
      for (int i = 0; i < types.length; i++) {
        if (first == false) {
          sql += " OR ";
        } else {
          first = false;
        }

        // Example: types [1, 31] give "Type = :type0 OR Type = :type1".
        sql += " Type = :type"+i;
        params.add(NamedQueryParams.param("type"+i, types[i]));
      }
      sql += " ) ";

    }

    // Lower bound inclusive.
    if (dateFrom != null) {
      params.add(NamedQueryParams.param("Od", dateFrom));

      sql += " AND receipt.LastUpdate >= :Od ";
    }
    if (dateTo != null) {
      params.add(NamedQueryParams.param("Do", dateTo));

      sql += " AND  receipt.LastUpdate < :Do ";
    }
    // Pending states 2 and 4 only.
    sql += " AND "
        + " ( IsPending = 2 OR IsPending = 4) ";

    // Ascending, so the oldest change comes first.
    sql += " ORDER BY receipt.LastUpdate ";

    // The cursor is opened with true as the last argument.
    return NamedQueryParams.query(
        connection,
        sql, params, new ExternalIdRowMapper(idMapper), true);
  }

  /**
   * Selects documents by a list of ids. The ids are written as literal numbers and joined with OR;
   * the list must not be empty.
   */
  static RecordCursor findReceiptsByIds(DbConnection3 connection, List<ProductRef2> receipts, IdentifierFactory idMapper) throws DbException, RecordException {
    // idMapper is used only by the row mapper; the ids are split with a fresh factory.
    String sql = "SELECT Receipt.* FROM Receipt WHERE ";
    StringBuilder filter = new StringBuilder();
    final IdentifierFactory ids = IdentifierFactories.create();
    for (ProductRef2 id : receipts) {
      // Each ref must be a two-part id.
      final int posId = ids.getIntArrayValue(id)[0];
      final int docId = ids.getIntArrayValue(id)[1];
      
      // Example: (3,120) and (3,121) give "(Receipt.posid = 3 AND Receipt.ReceiptId = 120) OR
      // (...121)".
      filter.append("(Receipt.posid = ").append(posId).append(" AND ");
      filter.append("Receipt.ReceiptId = ").append(docId).append(")");
      filter.append(" OR ");
    }
    // The last 4 characters, the trailing " OR ", are cut off.
    sql += filter.substring(0, filter.length() - 4);
    ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
    // No parameters are bound, since the ids are in the text.
    return NamedQueryParams.query(
        connection,
        sql, params, new ExternalIdRowMapper(idMapper), true);
  }

  /**
   * Reads one Receipt row by POS id and receipt id, mapped to include DocId.
   */
  static DataRecord findReceiptByPosAndId(DbConnection3 connection, int posId,int receiptId, IdentifierFactory idMapper) {
    
    ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
    // Both keys are bound as parameters.
    String sql = "SELECT Receipt.* FROM Receipt WHERE receipt.PosId = :dPosId and receipt.ReceiptId=:dReceiptId";
    params.add(NamedQueryParams.param("dPosId", posId));   
    params.add(NamedQueryParams.param("dReceiptId", receiptId));
    // The query runs with true as the last argument.
    return NamedQueryParams.querySingle(connection, sql, params, new ExternalIdRowMapper(idMapper), true);
  }

  /**
   * Writes only DocExt.DeliveryDateTime.
   */
  static void updateDeliveryDate(
      DbConnection3 connection,
      ProductRef2 posIdObj,
      IdentifierFactory idMapper,
      DatePeriod receivedOn,
      DatePeriod deliveryDate,
      boolean closeConnection) throws DbException, RecordException {
    // The date is written through the plain update text.
    try {
      ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
      int[] dbPosIds = idMapper.getIntArrayValue(posIdObj);

      params.add(NamedQueryParams.param("PosId", dbPosIds[0]));
      params.add(NamedQueryParams.param("ReceiptId", dbPosIds[1]));
      params.add(NamedQueryParams.param("DeliveryDateTime", deliveryDate));
      NamedQueryParams.execute(connection,
          updateDocExtDeliveryDateSql(), params, "", false);
    } finally {
      // Closes only a non-null connection when requested.
      if (closeConnection && connection != null) {
        connection.close();
      }
    }
  }

  /**
   * Sets the document's ExternalId; salesOnly closes the connection in finally.
   */
  static void updateExternalId(DbConnection3 connection, ProductRef2 productRef2, String externalId, IdentifierFactory idMapper, boolean salesOnly) throws DbException, RecordException {
    try {
      ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
      int[] dbPosIds = idMapper.getIntArrayValue(productRef2);
      params.add(NamedQueryParams.param("PosId", dbPosIds[0]));
      params.add(NamedQueryParams.param("ReceiptId", dbPosIds[1]));
      params.add(NamedQueryParams.param("ExternalId", externalId));
      // No check for duplicates is made, although saveReceipt uses ExternalId to find documents.
      NamedQueryParams.execute(connection, updateReceiptExternalIdSql(), params, "", false);

    } finally {
      if (salesOnly){
        connection.close();
      }
        }
  }

  /**
   * Sets one item's ExternalId by its full key; closeConnection closes afterwards.
   */
  static void updateReceiptItemExternalId(DbConnection3 connection, int posId, int receiptId, int receiptItemId, String externalId, boolean closeConnection) throws DbException {
    try {
      ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
      params.add(NamedQueryParams.param("dPosId", posId));
      params.add(NamedQueryParams.param("dReceiptId", receiptId));
      params.add(NamedQueryParams.param("dReceiptItemId", receiptItemId));
      params.add(NamedQueryParams.param("dExternalId", externalId));
      // All four values are bound.
      NamedQueryParams.execute(connection,
          "update ReceiptItem set ExternalId = :dExternalId where PosId = :dPosId and ReceiptId = :dReceiptId and ReceiptItemId = :dReceiptItemId",
          params, "", false);
    } finally {
      if (closeConnection){
        connection.close();
      }
        }
  }


    /**
     * Numbers an existing document: allocateDocNumber adds DocNr and DocCounter to the parameter
     * list, then the counters update writes both. Returns the new number.
     */
    static String createDocument(DbConnection3 ct, ProductRef2 contractRef, int posStatus, ProductRef2 clientRef, String posId3, IdentifierFactory idMapper, int formatType, boolean withCompress, int formatPattern) throws DatabaseException, DbException, RecordException {
        try {
            String posId2 = "";

            ArrayList<QueryParam2> pp = new ArrayList<QueryParam2>();
            int[] ids;
            ids = idMapper.getIntArrayValue(contractRef);
            pp.add(NamedQueryParams.param("PosId", ids[0]));
            pp.add(NamedQueryParams.param("ReceiptId", ids[1]));

            // The arguments go to allocateDocNumber by position: posStatus becomes its document
            // type, posId3 its format text, formatType its padding and formatPattern its mode.
            posId2 = allocateDocNumber(pp, ct, posStatus, clientRef, posId3, idMapper, formatType, formatPattern);

            // The update reuses pp, which now holds the key, DocNr and DocCounter.
            NamedQueryParams.execute(ct, updateReceiptCountersSql(), pp, "", false);
            return posId2;
        } finally {
            // withCompress releases the connection in finally.
            if (withCompress) {
                ct.release();
            }
        }
    }

    /**
     * Sets IsPending and stamps LastUpdate; the returned string is always empty.
     */
    static String setPendingStatus(DbConnection3 ct, ProductRef2 ChgRef, int pos, IdentifierFactory idMapper, boolean withCompress) throws DbException, RecordException {
        try {
            String posId2 = "";

            ArrayList<QueryParam2> pp = new ArrayList<QueryParam2>();

            int[] ids;
            ids = idMapper.getIntArrayValue(ChgRef);
            pp.add(NamedQueryParams.param("PosId", ids[0]));
            pp.add(NamedQueryParams.param("ReceiptId", ids[1]));
            // pos is bound as the new pending state.
            pp.add(NamedQueryParams.param("IsPending", pos));
            NamedQueryParams.execute(ct, updateReceiptPendingSql(), pp, "", false);
            // Uses the plain pending update text.
            return posId2;
        } finally {
            if (withCompress) {
                ct.release();
            }
        }
    }

    /**
     * Allocates the next counter for docType from January 1 of the current year and formats the
     * number. docCounter is the format text. Both values are added to pp. Failures leave as
     * DatabaseException.
     */
    private static String allocateDocNumber(ArrayList<QueryParam2> pp, DbConnection3 ct, int docType, ProductRef2 cashierRef, String docCounter, IdentifierFactory idMapper, int operationType, int formatPattern) throws DatabaseException {
        DatePeriod date;
        date = DateUtils.now();
        DatePeriod validFrom = date;
        try {
            // If the date cannot be built, the current time is used.
            validFrom = DateUtils.of(date.getYear(), 1, 1);
        } catch (ConfigException3 ex) {
            ex.printStackTrace();
        }
        int counter = 0;
        try {
            // DbLibDocument.allocateDocumentCounter takes type and date only, without ExtType.
            counter = DbLibDocument.allocateDocumentCounter(docType, validFrom, ct, false, false);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
        //Pobranie danych stanowiska
        try {
            // A failure reading the POS stops numbering.
            PosDbOperator.readPos(ct, cashierRef, idMapper, false);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }

        String docNumber = "";
        // The formatter gets the counter, current time, mode and padding.
        FormatSettings formatOptions = TextFormatter.createOptions();
        formatOptions.setDocCounter(counter);
        formatOptions.setSequence(counter);
        formatOptions.setSource(DateUtils.now());
        formatOptions.setMode(formatPattern);
        formatOptions.setPadding(operationType);
        // The format text is docCounter.
        docNumber = TextFormatter.format(docCounter, formatOptions);

        // These two parameters are read by updateReceiptCountersSql.
        pp.add(NamedQueryParams.param("DocNr", docNumber));
        pp.add(NamedQueryParams.param("DocCounter", counter));
        return docNumber;
    }

    /**
     * Lists documents changed after lastUpdate. Without lastUpdate it lists pending state 1
     * documents that are active, or inactive of type 1017.
     */
    static RecordCursor queryReceipts(DbConnection3 conn, IdentifierFactory idMapper, DatePeriod lastUpdate, boolean compressQuery) throws DbException {
        //Lista parametrów
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        //Zapytanie
        String query = "select PosId, ReceiptId, IsActive, Type, DocNr, IsPending, PendingOwner, LastUpdate from Receipt ";

        // LastUpdate is compared strictly, so a row stamped at exactly lastUpdate is left out.
        if (lastUpdate != null) {
            query += " where LastUpdate>:dLastUpdate";
            params.add(NamedQueryParams.param("dLastUpdate", lastUpdate));
        } else {
            // The inactive 1017 exception applies only to this pending list.
            query += " where IsPending=1 and (IsActive=1 or (IsActive=0 AND Type=1017 ))";
        }
        // Mapped through ExternalIdRowMapper.
        return NamedQueryParams.query(conn, query, params, new ExternalIdRowMapper(idMapper), compressQuery);
    }

    /**
     * Lists contracts changed after lastUpdate. Without lastUpdate it lists active contracts
     * running today.
     */
    static RecordCursor queryContracts(DbConnection3 conn, IdentifierFactory idMapper, DatePeriod lastUpdate, boolean compressQuery) throws DbException, DateException {
        //Lista parametrów
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        // The date is taken once and bound twice under two names.
        DatePeriod pDate = DateUtils.now();
        //Zapytanie
        String query = "select ContractId, IsActive, Name, ContractType, ContractStart, ContractEnd, LastUpdate from Contract ";

        if (lastUpdate != null) {
            query += " where LastUpdate>:dLastUpdate";
            params.add(NamedQueryParams.param("dLastUpdate", lastUpdate));
        } else {
            // Only the date part is compared, so today is inside on its first and last day.
            params.add(NamedQueryParams.param("dData", pDate.dateOnly().toSqlDate()));
            params.add(NamedQueryParams.param("dData1", pDate.dateOnly().toSqlDate()));

            // IsActive not 0 counts as active.
            query += " where ContractStart<=:dData and ContractEnd>=:dData1 and IsActive<>0";
        }
        return NamedQueryParams.query(conn, query, params, new ContractRowMapper(idMapper), compressQuery);
    }

    /**
     * Both connection exception kinds become ConfigException, which writeDocument lets pass
     * unwrapped.
     */
    static void beginTransaction(DbConnection3 ct) throws ConfigException {
        try {
            ct.beginTransaction();
        } catch (ConnectionException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (ConnectionException2 ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    /**
     * A failed commit is printed and rethrown as DbCommitException.
     */
    static void commitTransaction(DbConnection3 ct) {
        try {
            ct.commit();
        } catch (SQLException ex) {
            ex.printStackTrace();
            // DbCommitException leaves without being declared in any throws clause of this class.
            throw new DbCommitException(ex.getMessage(), ex);
        } catch (ConnectionException2 ex) {
            ex.printStackTrace();
            throw new DbCommitException(ex.getMessage(), ex);
        }
    }

    /**
     * Rollback failures are only printed, so the caller's own exception stays the one reported.
     */
    static void rollbackTransaction(DbConnection3 ct) {
        try {
            ct.rollback();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (ConnectionException2 ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs in its own transaction. It sets pending state, shift and operator, with DocumentSource
     * 2 when ChangeDataSource is true, and with withCompress processes stock unless stock updates
     * are disabled. The connection is released in finally.
     */
    static DataRecord updateReceiptDocument(DataRecord receipt, DbConnection3 ct, IdentifierFactory idMapper, boolean withCompress) throws ServiceException, ConfigException {
        try {
            int[] ids;
            DataMap params = new DataMap();
            List<QueryParam2> pp = new ArrayList<QueryParam2>();

            // The transaction is always opened here, unlike writeDocument.
            beginTransaction(ct);

            try {
                //DocId-ReceipId-ProgramPOS
                ids = idMapper.getIntArrayValue(receipt.getRef("DocId"));
                pp.add(NamedQueryParams.param("PosId", ids[0]));
                pp.add(NamedQueryParams.param("ReceiptId", ids[1]));
                // DocId is added as text to the returned record.
                params.put("DocId", receipt.getRef("DocId").asString());
                //OperatorID
                pp.add(NamedQueryParams.param("OperatorId", idMapper.toId(receipt.getRef("OperatorId"))));
                //ShiftId
                pp.add(NamedQueryParams.param("ShiftId", idMapper.getIntArrayValue(receipt.getRef("ShiftId"))[0]));
                //IsPending
                int isPendingDB = 0;
                if (receipt.hasField("IsPending")) {
                    isPendingDB = receipt.getInt("IsPending");
                }
                pp.add(NamedQueryParams.param("IsPending", isPendingDB));

                // ChangeDataSource must be true, not just present, to set DocumentSource 2.
                NamedQueryParams.execute(ct, buildUpdateReceiptPendingSql(receipt.hasField("ChangeDataSource") && receipt.getBoolean("ChangeDataSource").booleanValue()), pp, "", false);
                // Stock processing runs in the same transaction, after the header update.
                if (withCompress && !AppSettings.getInstance().isStockUpdateDisabled()) {
                    StockDbLib.processDocument(receipt, receipt.getRef("WarehouseId"), ct, idMapper, false, false);
                }
            } catch (RecordException tvre) {
                rollbackTransaction(ct);
                throw new ServiceException(tvre.getMessage(), tvre);
            } catch (DbException ex) {
                rollbackTransaction(ct);
                throw new ServiceException(ex.getMessage(), ex);
            }
            // This point is reached only when no exception was thrown. Commit failures reach the
            // caller as an unchecked exception.
            commitTransaction(ct);

            // Returns the input merged with the DocId text.
            return RecordUtils.merge(params, receipt);
        } finally {
            // The connection is released in every case, whatever withCompress says.
            ct.release();
        }
    }

    /**
     * newOwner is bound as the new IsPending value and owner as PendingOwner.
     */
    public static void setPendingOwner(ProductRef2 ChgRef, String owner,
            int newOwner, DbConnection3 ct, IdentifierFactory clientMapper, boolean useTransaction, boolean withCompress) throws ServiceException, ConfigException {
        try {
            int[] ids;

            List<QueryParam2> pp = new ArrayList<QueryParam2>();
            // useTransaction brackets the update with begin and commit; otherwise the caller owns
            // the transaction.
            if (useTransaction) {
                beginTransaction(ct);
            }
            try {

                ids = clientMapper.getIntArrayValue(ChgRef);
                pp.add(NamedQueryParams.param("PosId", ids[0]));
                pp.add(NamedQueryParams.param("ReceiptId", ids[1]));
                pp.add(NamedQueryParams.param("PendingOwner", owner));
                // The statement leaves LastUpdate untouched.
                pp.add(NamedQueryParams.param("IsPending", newOwner));
                NamedQueryParams.execute(ct, updateReceiptPendingOwnerSql(), pp, "", false);
            } catch (RecordException tvre) {
                if (useTransaction) {
                    rollbackTransaction(ct);
                }
                throw new ServiceException(tvre.getMessage(), tvre);
            } catch (DbException ex) {
                if (useTransaction) {
                    rollbackTransaction(ct);
                }
                throw new ServiceException(ex.getMessage(), ex);
            }
            // Commit happens only after a successful update.
            if (useTransaction) {
                commitTransaction(ct);
            }
        } finally {
            // withCompress releases the connection in finally.
            if (withCompress) {
                ct.release();
            }
        }
    }

    /**
     * Builds a new document from the record using the formula rules, updates its stock state and
     * returns it merged with the input.
     */
    static DataRecord calculateFormula(DataRecord recordToCalculate, ProductRef2 clientRef, ProductRef2 slaveRef, ProductRef2 cashierRef,
            DbConnection3 ct, String ProgramPOS, IdentifierFactory clientMapper, boolean withCompress) throws ServiceException {
        try {
            // The Infinity setting is read from AppSettings on each call.
            boolean withInfinity = AppSettings.getInstance().isInfinityEnabled();
            // The new document is fetched with FORMULA as the formula type.
            DataRecord newDocument = DbLibDocument.fetchReceiptRecord(recordToCalculate, DocumentFormulaType.FORMULA, ct, ProgramPOS, clientRef, slaveRef, true, false, withInfinity);

            // The state update is keyed by the new document's DocId.
            StockDbLib.updateDocumentState(newDocument.getRef("DocId"), "", cashierRef, true, ct, clientMapper, ProgramPOS, true, true);

            // The merge keeps the fetched document and the input together.
            return RecordUtils.merge(newDocument, recordToCalculate);
        } catch (RecordException ex) {
            throw new ServiceException(ex.getMessage(), ex);
        } catch (DbException ex) {
            throw new ServiceException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            ex.printStackTrace();
            throw new ServiceException(ex.getMessage(), ex);
        } finally {
            if (withCompress) {
                ct.release();
            }
        }
    }

    /**
     * Sets the status of the DocExt row of document ChgRef, as a saved document's entries mark it (the row is the
     * document's, so the entry's product does not narrow it). No transaction of its own.
     */
    public static void updateDocExtStatus(ProductRef2 product, ProductRef2 ChgRef, int newStatus, DbConnection3 ct, IdentifierFactory idMapper) throws DbException, RecordException {
        // product is not used by the statement; callers pass null.
        int[] ids;
        List<QueryParam2> pp = new ArrayList<QueryParam2>();
        ids = idMapper.getIntArrayValue(ChgRef);
        pp.add(NamedQueryParams.param("PosId", ids[0]));
        pp.add(NamedQueryParams.param("ReceiptId", ids[1]));
        pp.add(NamedQueryParams.param("Status", newStatus));
        NamedQueryParams.execute(ct, updateDocExtStatusSql(), pp, "", false);
    }

    /**
     * Sets the DocExt status, then the Receipt's IsPending to 4 with LastUpdate stamped; both run
     * on the caller's transaction.
     */
    public static void updateReceiptStatus(DbConnection3 ct, ProductRef2 ChgRef, int newStatus, IdentifierFactory idMapper) throws DbException, RecordException {
        int[] ids;
        // The DocExt row must exist for the status to change.
        updateDocExtStatus(null, ChgRef, newStatus, ct, idMapper);
        ids = idMapper.getIntArrayValue(ChgRef);

        List<QueryParam2> pp2 = new ArrayList<QueryParam2>();
        pp2.add(NamedQueryParams.param("PosId", ids[0]));
        pp2.add(NamedQueryParams.param("ReceiptId", ids[1]));
        // Pending state 4 is one of those listed by the non-saved filters (0, 2, 4).
        pp2.add(NamedQueryParams.param("IsPending", 4));
        NamedQueryParams.execute(ct, updateReceiptPendingSql(), pp2, "", false);
    }

    /**
     * Report of documents that have a room reservation. allStatus picks the select without
     * DocExt.Status. More than one type is written as a literal IN list, one type is bound, and 0
     * means any. The optional operator filter is also written into the text.
     */
    public static RecordCursor queryReceiptReport(DbConnection3 ct, int[] documentCode, DatePeriod dateFrom, DatePeriod dateTo, IdentifierFactory idMapper, RecordAction dateType, boolean allStatus, ReceiptFilter whereParam) throws DbException {
        StringBuilder builder = new StringBuilder();
        StringBuilder sqlCondition = new StringBuilder();
        String dateParam = "";
        // The first code decides the extra columns; the reservation id comes from the joined
        // description.
        String addonSql = connectedReceiptColumns(ct.getDbType(), documentCode[0]) + ", ReceiptDescription.Description as RoomReservationId ";

        // The description join must come before DocExt, so it goes in the joins argument.
        String joinSql = taxPayerJoin(documentCode[0])
                + " LEFT JOIN ReceiptDescription ON (Receipt.ReceiptId= ReceiptDescription.ReceiptId AND Receipt.PosId= ReceiptDescription.PosId) ";

        // allStatus selects the text without the status column.
        if (allStatus) {
            builder.append(selectReceiptJoinedWithoutStatusSql(addonSql, joinSql));
        } else {
            builder.append(selectReceiptJoinedSql(addonSql, joinSql));
        }
        //Lista parametrów
        ArrayList<QueryParam2> receiptReportParams = new ArrayList<QueryParam2>();

        //Zapytanie
        sqlCondition.append(" WHERE ");
        sqlCondition.append(" ( Receipt.IsPending = 0  OR Receipt.IsPending = 2  OR Receipt.IsPending = 4 ) ");
        //Warunek typu dokumentu
        if (documentCode.length > 1) {
            // Example: codes [1, 31] give "Receipt.Type IN (1,31)".
            String codes = "";
            for (int code : documentCode) {
                codes += code + ",";
            }
            // The trailing comma is cut off.
            sqlCondition.append(" AND Receipt.Type IN (" + codes.substring(0, codes.length() - 1) + ") AND Receipt.isActive = 1 ");
        } else {
            // A single 0 adds no type or isActive filter.
            if (documentCode[0] != 0) {
                sqlCondition.append(" AND Receipt.Type = :Type  AND Receipt.isActive = 1 ");
                receiptReportParams.add(NamedQueryParams.param("Type", documentCode[0]));
            }
        }
        //wybranie typu daty
        dateParam = "";
        // The date column defaults to OperationDate.
        switch (dateType) {
            case OperationDate: {
                dateParam = "Receipt.OperationDate";
                break;
            }
            case DeliveryDateTime: {
                dateParam = "DocExt.DeliveryDateTime";
                break;
            }
            case IssueDateTime: {
                dateParam = "DocExt.IssueDateTime";
                break;
            }
            case LastUpdate:
                dateParam = "Receipt.LastUpdate";
                break;
            default: {
                dateParam = "Receipt.OperationDate";
                break;
            }
        }
        // Lower bound inclusive, upper bound exclusive.
        if (dateFrom != null) {
            receiptReportParams.add(NamedQueryParams.param("Od", dateFrom));
            sqlCondition.append(" AND " + dateParam + " >= :Od ");
        }
        if (dateTo != null) {
            receiptReportParams.add(NamedQueryParams.param("Do", dateTo));
            sqlCondition.append(" AND " + dateParam + " < :Do ");
        }
        // Operator ids are written literally into the text.
        if (whereParam != null && whereParam.getOperatorIds().size() > 0) {
            Iterator<?> i = whereParam.getOperatorIds().iterator();
            String userString = "(";
            while (i.hasNext()) {
                userString += i.next();
                if (i.hasNext()) {
                    userString += ",";
                }
            }
            userString += ")";
            sqlCondition.append(" AND Receipt.OperatorId IN " + userString);
        }

        // The WHERE text is appended before the description condition.
        builder.append(sqlCondition.toString());
        // Only receipts with a room reservation: its id (description 113) is the RoomReservationId
        // column. The payments' query has no descriptions, so this stays out of sqlCondition.
        builder.append(" AND ReceiptDescription.DescType = 113 AND ReceiptDescription.Description IS NOT NULL");

        // Newest first.
        builder.append(" ORDER BY " + dateParam + " DESC");

        // The row mapper receives the main query's WHERE text, without the description, and its parameters.
        return NamedQueryParams.query(ct, builder.toString(), receiptReportParams,
                new ReceiptTypeRowMapper(idMapper, ct, documentCode[0], sqlCondition.toString(), receiptReportParams),
                true);
    }

    // The names PosPremiumController calls these members by.
    public static void updateStatus(DbConnection3 ct, ProductRef2 ChgRef, int newStatus, IdentifierFactory idMapper) throws DbException, RecordException {
        // Delegates to updateReceiptStatus with the same arguments.
        updateReceiptStatus(ct, ChgRef, newStatus, idMapper);
    }

    /**
     * Delegates to queryReceiptReport with the same arguments.
     */
    public static RecordCursor listByFilter(DbConnection3 ct, int[] documentCode, DatePeriod dateFrom, DatePeriod dateTo, IdentifierFactory idMapper, RecordAction dateType, boolean allStatus, ReceiptFilter whereParam) throws DbException {
        return queryReceiptReport(ct, documentCode, dateFrom, dateTo, idMapper, dateType, allStatus, whereParam);
    }
};
