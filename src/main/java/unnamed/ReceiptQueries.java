package unnamed;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PospremiumDbController;

public class ReceiptQueries {
    private static PospremiumDbController premiumHandler = null;

    /**
     * The handler is static, so setting it replaces it for every user of this class.
     */
    static public void setPosPremium(PospremiumDbController _premiumHandler ){
        premiumHandler = _premiumHandler;
    }

    /**
     * The column list and the VALUES list are built by two parallel chains of flags that must stay
     * in the same order, or values land in the wrong columns. With every flag false there are 16
     * columns and 16 values: 5 leading and 11 fixed trailing.
     */
    private static String buildInsertReceiptSql(boolean withCustomerId,boolean withTaxPayerId,boolean withOperatorId,boolean withShiftId,boolean withExternalId
            ,boolean bAsIs, boolean addCreation, boolean extType, boolean prmsupport) {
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

        // The trailing fixed columns, from DocCounter to PriceLevel, must match the fixed values
        // appended below, one for one.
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

        // PrinterStatus is always inserted as the literal 0, so no :PrinterStatus parameter is
        // bound.
        retval = retval + ":DocCounter,:DocNr,:OperationDate,:TotalBrutto,:TotalNetto,:TotalToPay,:StoreId,0";

        // With addCreation the caller supplies Creation and LastUpdate takes the server time.
        // Without it both take the server time.
        if(addCreation)
            retval = retval + ", :Creation, getDate()";
        else
            retval = retval + ",getDate(),getDate()";

        retval = retval + " , :PriceLevel )";

        return retval;
    }

    private static String updateDocExtStatusSql() {
        return "UPDATE DocExt SET Status=:Status WHERE PosId=:PosId AND ReceiptId=:ReceiptId";
    }

    /**
     * With bAsIs, DocumentSource is forced to 2 as well. LastUpdate is always the server time.
     */
    private static String buildUpdateReceiptPendingSql(boolean bAsIs) {
        StringBuffer sb = new StringBuffer();
        sb.append( "UPDATE Receipt SET IsPending=:IsPending , ShiftId = :ShiftId , OperatorId=:OperatorId, LastUpdate=GetDate() " );
        // The leading space and comma keep this fragment apart from the server-time call before
        // it.
        if(bAsIs)
            sb.append( " ,DocumentSource = 2");
        sb.append( " WHERE ReceiptId=:ReceiptId AND PosId=:PosId");
        return sb.toString();
    }

    private static String updateReceiptPendingOwnerSql() {
        return "UPDATE Receipt SET PendingOwner=:PendingOwner, IsPending=:IsPending WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
    }

    /**
     * Every optional fragment ends in ", " because the fixed DocCounter assignment always follows.
     * Every fragment after LastUpdate starts with a comma instead. Only the named parameters of
     * the enabled fragments may be bound.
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
        retval = retval + "DocCounter=:DocCounter,DocNr=:DocNr,Type=:Type,OperationDate=:OperationDate,TotalBrutto=:TotalBrutto,TotalNetto=:TotalNetto,TotalToPay=:TotalToPay,StoreId=:StoreId, IsPending=:IsPending,LastUpdate=   ";
        // bGetDate stamps LastUpdate with the server time. Otherwise the caller must bind
        // :LastUpdate.
        if(bGetDate)
            retval = retval + " getDate() ";
        else
            retval = retval + ":LastUpdate ";
        if(bUpdatePendingOwner)
            retval = retval + ", PendingOwner = :PendingOwner ";
        // Here DocumentSource comes from a parameter. The pending update below writes the fixed
        // value 2.
        if(bAsIs)
            retval = retval + ", DocumentSource = :DocumentSource ";
        if(extType)
            retval = retval + ", ExtType = :ExtType ";
        retval = retval + " , PriceLevel = :PriceLevel ";
        retval = retval + "WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
        return retval;
    }

    private static String updateReceiptCountersSql() {
        return "UPDATE Receipt SET DocCounter=:DocCounter,DocNr=:DocNr WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
    }

    /**
     * Unlike updateReceiptPendingOwnerSql, this also stamps LastUpdate.
     */
    private static String updateReceiptPendingSql() {
        return "UPDATE Receipt SET IsPending=:IsPending, LastUpdate=getDate() WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
    }

    private static String updateReceiptExternalIdSql() {
        return "UPDATE Receipt SET ExternalId=:ExternalId WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    private static String updateDocExtDeliveryDateSql() {
        return "update DocExt set DeliveryDateTime= :DeliveryDateTime where posId = :PosId and ReceiptId = :ReceiptId";
    }

    private static String deleteDocItemExtsSql() {
        return "DELETE FROM DocItemExt WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    /**
     * This filters by item id alone, with no PosId or ReceiptId condition.
     */
    private static String deleteDocItemExtByReceiptItemIdSql() {
        return "DELETE FROM DocItemExt WHERE ReceiptItemId=:ReceiptItemId ";
    }

    private static String deleteDocStatusChangesSql() {
        return "DELETE FROM DocStatusChange WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }


    private static String deleteDocExtSql() {
        return "DELETE FROM DocExt WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    private static String deleteReceiptToReceiptSql() {
        return "DELETE FROM ReceiptToReceipt WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    /**
     * Removes links where this receipt is on the second side. deleteReceiptToReceiptSql removes
     * those where it is on the first.
     */
    private static String deleteReceiptToReceiptBackRefSql() {
        return "DELETE FROM ReceiptToReceipt WHERE PosId2=:PosId AND ReceiptId2=:ReceiptId ";
    }

    private static String deleteReceiptVatSql() {
        return "DELETE FROM ReceiptVat WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    private static String deleteReceiptPaymentSql() {
        return "DELETE FROM ReceiptPayment WHERE PosId=:PosId AND ReceiptId=:ReceiptId";
    }

    private static String deleteReceiptCurrencySql() {
        return "DELETE FROM ReceiptCurrency WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    private static String deleteReceiptItemsSql() {
        return "DELETE FROM ReceiptItem WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    private static String deleteReceiptItemByIdSql() {
        return "DELETE FROM ReceiptItem WHERE ReceiptItemId=:ReceiptItemId ";
    }

    private static String deleteReceiptItemIndexesSql() {
        return "DELETE FROM ReceiptItemIndex WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    private static String deleteReceiptItemIndexByIdSql() {
        return "DELETE FROM ReceiptItemIndex WHERE ReceiptItemId=:ReceiptItemId ";
    }

    private static String deleteReceiptDescriptionSql() {
        return "DELETE FROM ReceiptDescription WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    private static String deleteLotClearSql() {
        return "DELETE FROM LotClear WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    /**
     * Like deleteLotStoreParamsSql, this finds LotIds through LotStore, so it must run before
     * deleteLotStoresSql for the same receipt.
     */
    private static String deleteLotClearByStoreSql() {
        return "DELETE FROM LotClear WHERE LotId IN(SELECT Lotid FROM LotStore WHERE PosId=:PosId AND ReceiptId=:ReceiptId) ";
    }

    private static String deleteLotStoresSql() {
        return "DELETE FROM LotStore WHERE PosId=:PosId AND ReceiptId=:ReceiptId ";
    }

    /**
     * LotStoreParam rows are found through LotStore, so this must run before deleteLotStoresSql;
     * once the LotStore rows are gone it matches nothing.
     */
    private static String deleteLotStoreParamsSql() {
        return "DELETE FROM LotStoreParam WHERE LotId IN ( Select LotId FROM LotStore WHERE PosId=:PosId AND ReceiptId=:ReceiptId  )";
    }

    /**
     * Because of the LEFT JOIN, the DocExt columns are null for a receipt without a DocExt row.
     * OperatorExtId is null when the operator is absent.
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
     * With no PosId filter, this can return receipts from several POS.
     */
    private static String selectReceiptByExternalIdSql() {
        return "SELECT * FROM Receipt  WHERE externalId=:externalId ";
    }

    private static String selectReceiptByIdSql() {
        return "SELECT * FROM Receipt WHERE receiptId=:receiptId AND posId=:PosId ";
    }

    /**
     * With no PosId or Type filter, this can return several receipts.
     */
    private static String selectReceiptByDocNrSql() {
        return "SELECT * FROM Receipt  WHERE DocNr=:DocNr ";
    }

    private static String selectReceiptIdsByDocNrSql() {
        return "SELECT Receipt.ReceiptId,Receipt.PosId FROM Receipt  WHERE DocNr=:DocNr  AND Type = :type";
    }

    /**
     * Without an ORDER BY, rows come back in no set order. selectReceiptItemsOrderedSql appends
     * one. The statement ends in an open WHERE clause.
     */
    private static String selectReceiptItemsSql(boolean online) {
        String onlinepart = "";

        // Each scalar subquery must match at most one ReceiptItemIndex row per item of the given
        // Type, or the database raises an error.
        if(online)
            onlinepart = " , (SELECT ReceiptItemIndex.ItemIndex  FROM ReceiptItemIndex WHERE ReceiptItemIndex.ReceiptItemId = ReceiptItem.receiptItemId AND ReceiptItemIndex.ReceiptId = ReceiptItem.ReceiptId AND ReceiptItemIndex.PosId = ReceiptItem.PosId  AND ReceiptItemIndex.Type = 23 )  AS stockQuantity ";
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

    private static String selectReceiptItemsOrderedSql(boolean withStockQuantity) {
        return selectReceiptItemsSql(withStockQuantity) + " ORDER BY ReceiptItem.ReceiptItemId ";
    }

    /**
     * The statement ends in an open WHERE clause with a trailing space, so callers can append
     * further conditions and the ordering. Without them, TOP returns an arbitrary partSize rows.
     */
    static private String selectReceiptItemsPagedSql(boolean stockQuantity, DbConnection3 con) {
        String onlinepart = "";
        if(stockQuantity)
            onlinepart = " , (SELECT ReceiptItemIndex.ItemIndex  FROM ReceiptItemIndex WHERE ReceiptItemIndex.ReceiptItemId = ReceiptItem.receiptItemId AND ReceiptItemIndex.ReceiptId = ReceiptItem.ReceiptId AND ReceiptItemIndex.PosId = ReceiptItem.PosId  AND ReceiptItemIndex.Type = 23 )  AS stockQuantity ";

        String gtu = " , (SELECT ReceiptItemIndex.ItemIndex  FROM ReceiptItemIndex WHERE ReceiptItemIndex.ReceiptItemId = ReceiptItem.receiptItemId AND ReceiptItemIndex.ReceiptId = ReceiptItem.ReceiptId AND ReceiptItemIndex.PosId = ReceiptItem.PosId  AND ReceiptItemIndex.Type = 27 )  AS GroupGTU ";

        // MySQL and PostgreSQL page with LIMIT, other databases with TOP
        String retval = "SELECT ";
        if ( (con.getDbType() != DbType.MYSQL)
                && (con.getDbType() != DbType.POSTGRESQL)
                )
            retval = retval + " TOP (:partSize) ";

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
     * Keyset paging: returns the next partSize items whose ReceiptItemId is above the last one
     * seen. With partSize 50 and dlastMaxReceiptItemId 120, it returns up to 50 items with ids
     * from 121 up, ascending.
     */
    private static String selectReceiptItemsAfterSql(DbConnection3 con) {

        String retval = selectReceiptItemsPagedSql(false, con ) + " and ReceiptItem.ReceiptItemId > :dlastMaxReceiptItemId  ORDER BY ReceiptItem.ReceiptItemId ";

        // LIMIT must follow ORDER BY, so it is appended last here. The other databases get TOP
        // from selectReceiptItemsPagedSql.
        if ( (con.getDbType() == DbType.MYSQL)
                || (con.getDbType() == DbType.POSTGRESQL) )
            retval = retval + " LIMIT :partSize ";

        return retval;
    }


    /**
     * Returns the first part * partSize item ids in ascending order. With part 3 and partSize 50
     * that is the first 150 ids, so the last one bounds the end of page 3.
     */
    static private String selectReceiptItemIdsPagedSql(DbConnection3 con) {
        String retval = "SELECT ";
        if ( (con.getDbType() != DbType.MYSQL)
                && (con.getDbType() != DbType.POSTGRESQL) )
            retval = retval + " TOP ((:part * :partSize)) ";

        retval = retval + " ReceiptItem.ReceiptItemId " +
                " FROM ReceiptItem " +
                " WHERE ReceiptItem.ReceiptId=:ReceiptId AND ReceiptItem.PosId=:PosId " +
                " ORDER BY ReceiptItem.ReceiptItemId";

        if ( (con.getDbType() == DbType.MYSQL)
                || (con.getDbType() == DbType.POSTGRESQL) )
            retval = retval + " LIMIT (:part * :partSize) ";


        return retval;
    }

    /**
     * One row per payment of each currency on the receipt. A currency with no payment still
     * appears, with null payment and payment form columns.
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

    private static String selectDocItemExtSql() {
        return "SELECT * FROM DocItemExt WHERE DocItemExt.PosId=:PosId AND DocItemExt.ReceiptId=:ReceiptId AND DocItemExt.ReceiptItemId=:ReceiptItemId";
    }

    private static String selectReceiptVatSql() {
        return "SELECT * FROM ReceiptVat WHERE ReceiptVat.ReceiptId=:ReceiptId AND ReceiptVat.PosId=:PosId";
    }


    /**
     * No WHERE clause is added. additionalColumns must be empty or start with a comma, and
     * additionalJoins must be empty or start with a space, since both are pasted straight into the
     * text.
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
     * Same shape as selectReceiptJoinedSql, but without DocExt.Status in the result.
     */
    private static String selectReceiptJoinedWithoutStatusSql( String additionalColumns, String additionalJoins ) {
        return "SELECT Receipt.*, Operator.FirstName , Operator.FamilyName , Customer.Name as CustomerName , Customer.ShopNumber as CustomerShopNumber , DocExt.ExternalDocNumber, DocExt.IssueDateTime, DocExt.DeliveryDateTime "+
                ", (select Number from Pos where Pos.PosId=Receipt.PosId) as PosNumber " + additionalColumns  +
                " FROM Receipt " +
                " LEFT JOIN Operator ON (Receipt.OperatorId=Operator.OperatorId) " +
                " LEFT JOIN Customer ON (Receipt.CustomerId=Customer.CustomerId) " + additionalJoins +
                " LEFT JOIN DocExt ON (Receipt.ReceiptId= DocExt.ReceiptId AND Receipt.PosId= DocExt.PosId) ";
    }


};
