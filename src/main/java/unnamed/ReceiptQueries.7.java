package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PospremiumDbController;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.ProductDbAccess;
import pl.com.galnolix.pos72db.ContractDao;
import pl.com.galnolix.pos72db.DescriptionType;
import pl.com.galnolix.pos72db.ItemInfoWriter;
import pl.com.galnolix.pos72db.LotQueries;
import pl.com.galnolix.pos72db.StockMovement;

/**
 * Static query helpers for receipts and their items. Methods that take closeConnection close the
 * connection only when it is true, so a caller passing false still owns it.
 */
public class ReceiptQueries {

    private static PospremiumDbController premiumHandler = null;

    // Zwraca ostatnia pozycje z danego dokumentu
    static DataRecord findLastReceiptItem(DbConnection3 conn, int posId,
                                                  int receiptId, boolean closeConnection) throws DbException {
        DataRecord result = null;

        try {
            // SQL Server style "top 1" is the default. MySQL and PostgreSQL use "limit 1". Both
            // sort by ReceiptItemId descending, so the row with the highest id is returned.
            String sqlString = "select top 1 * from ReceiptItem where PosId=:dPosId and ReceiptId=:dReceiptId order by ReceiptItemId desc";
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
        // Loads every item of one receipt, reporting progress when status is given. The connection
        // is closed in finally only when closeConnection is true.
        try {
            int loadCount = 0;
            DataList result = new DataList(ValueType.STRUCT);
            List parameters = new ArrayList<>();
            int[] ids = refResolver.getIds(receiptRef);
            parameters.add(NamedQueryParams.param("PosId", ids[0]));
            parameters.add(NamedQueryParams.param("ReceiptId", ids[1]));
            boolean showExtTypes = false;
            // Only typ 1003 or 1012 selects the item SQL with extended types.
            if (typ == 1003) {
                showExtTypes = true;
            }
            if (typ == 1012) {
                showExtTypes = true;
            }
            HashMap hashItems = null;
            // Stock movements are optional here. Any failure is printed, and the row mapper then
            // gets a null map.
            try {
                hashItems = StockMovement.loadForReceipt(conn, ids[0], ids[1], false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            RecordCursor cursor = NamedQueryParams.query(conn, getReceiptItemsSql(showExtTypes), parameters,
                    new ReceiptItemRowMapper(refResolver, typ, true, !showIndexedNameText, false, conn, hashItems), false);
            if (status != null) {
                status.setMessage("Odczyt pozycji dokumentu");
            }
            // Progress counts start at 0, so three rows report 0, 1 and 2.
            while (cursor.next()) {
                result.add(cursor.getRecord());
                if (status != null) {
                    status.setProgress(ProgressType.COUNT, loadCount++);
                }

            }
            cursor.close();
            // The mapper was given the inverse of showIndexedNameText. In this pass, a product
            // with an ExternalId gets only that field. Any other product gets its full record
            // under "Product" and an empty ExternalId, so the key is always present.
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

                    String externalId = ProductDbAccess.getExternalId(pref2, conn, refResolver, false);
                    if (externalId.length() > 0) {
                        DataMap dm = new DataMap();
                        dm.put("ExternalId", externalId);
                        newList.add(RecordUtils.merge(dr, dm));
                    } else {
                        try {
                            DataRecord externalInfo = ProductDbAccess.loadProduct(refResolver, pref2, conn, false);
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
        try {
            DataList result = new DataList(ValueType.STRUCT);
            List parameters = new ArrayList<>();
            int[] ids = refResolver.getIds(receiptRef);
            // Each id is bound under three names, so the same list serves every query below.
            parameters.add(NamedQueryParams.param("PosId", ids[0]));
            parameters.add(NamedQueryParams.param("ReceiptId", ids[1]));
            parameters.add(NamedQueryParams.param("PosId2", ids[0]));
            parameters.add(NamedQueryParams.param("ReceiptId2", ids[1]));
            parameters.add(NamedQueryParams.param("PosId3", ids[0]));
            parameters.add(NamedQueryParams.param("ReceiptId3", ids[1]));

            // Both page bounds go to the page SQL. With page 2 and pageSize 50, part is 2 and
            // part2 is 3, each with partSize 50.
            parameters.add(NamedQueryParams.param("part", page));
            parameters.add(NamedQueryParams.param("partSize", pageSize));
            parameters.add(NamedQueryParams.param("part2", page + 1));
            parameters.add(NamedQueryParams.param("partSize2", pageSize));

            // A lastMaxReceiptItemId of -1 on a page after the first is replaced by the highest
            // ReceiptItemId the max query returns. On page 0 it stays -1. The loop keeps the
            // largest value even if several rows come back. The max query runs before
            // dlastMaxReceiptItemId is added, so it never sees that parameter.
            if (lastMaxReceiptItemId == -1) {
                if (page > 0) {
                    //pobiera najwyzszy ReceiptItemId z pozycji dokumentu
                    RecordCursor cursor = NamedQueryParams.query(conn, getMaxReceiptItemIdSql(conn), parameters, (QueryOptions) null, false);
                    while (cursor.next()) {
                        int currentmax = RecordUtils.toInt(cursor.getRecord().getValue("ReceiptItemId"));
                        if (currentmax > lastMaxReceiptItemId) {
                            lastMaxReceiptItemId = currentmax;
                        }
                    }
                }
            }
            parameters.add(NamedQueryParams.param("dlastMaxReceiptItemId", lastMaxReceiptItemId));
            HashMap hashItems = null;
            try {
                hashItems = StockMovement.loadForReceipt(conn, ids[0], ids[1], false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // This mapper always gets typ -1. The typ argument only decides the lot memo flag
            // further down.
            RecordCursor cursor = NamedQueryParams.query(conn, getReceiptItemsPageSql(conn), parameters,
                    new ReceiptItemRowMapper(refResolver, -1, false, false, showLabelIsNotDefault, conn, hashItems), false);

            while (cursor.next()) {
                DataRecord dr = cursor.getRecord();
                ProductRef2 itemId = dr.getRef("ReceiptItemId");
                DataMap rm = new DataMap();
                // Extra fields collect in rm and are merged over the row. Text fields are added
                // only when non-null and non-empty, so an absent value means no key at all.
                if (dr.hasValue("Quantity")) {
                    rm.put("Quantity", dr.getDecimal("Quantity"));
                }

                String itemDescription1 = ItemInfoWriter.readInfo(conn, DescriptionType.DESCRIPTION, receiptRef, itemId, refResolver, false);

                if (itemDescription1 != null && itemDescription1.length() > 0) {

                    rm.put("Description", itemDescription1);
                }
                String itemDescription2 = ItemInfoWriter.readInfo(conn, DescriptionType.SERIAL_NUMBER, receiptRef, itemId, refResolver, false);
                if (itemDescription2 != null && itemDescription2.length() > 0) {
                    rm.put("SerialNumber", itemDescription2);
                }
                if (showIndexedNameText) {
                    String connectedItemIndex = ItemInfoWriter.readInfo(conn, DescriptionType.CONNECTED_ITEM_INDEX, receiptRef, itemId, refResolver, false);
                    if (connectedItemIndex != null && connectedItemIndex.length() > 0) {
                        // The stored text must be a whole number, or Integer.valueOf throws
                        // NumberFormatException.
                        rm.put("connectedItemIndex", Integer.valueOf(connectedItemIndex));
                    }

                    // Info read with code 16 is parsed as an index into another receipt. That
                    // item's ExternalId is fetched and must be numeric, because it is stored as an
                    // Integer.
                    String itemRelatedInfo = ItemInfoWriter.readInfo(conn, 16, receiptRef, itemId, refResolver, false);
                    if (itemRelatedInfo != null && itemRelatedInfo.length() > 0) {
                        ItemIndex idx = ItemIndexFactory.parse(itemRelatedInfo);
                        ProductRef2 idcUsed = idx.getReceiptRef();
                        Integer itemIndex = idx.getItemIndex();
                        rm.put("itemRelatedInfo", itemRelatedInfo);

                        List npList = new ArrayList<>();
                        int[] pr = refResolver.getIds(idcUsed);
                        npList.add(NamedQueryParams.param("PosId", pr[0]));
                        npList.add(NamedQueryParams.param("ReceiptId", pr[1]));

                        npList.add(NamedQueryParams.param("ReceiptItemId", itemIndex));
                        DataRecord rr = NamedQueryParams.querySingle(conn, "SELECT externalId FROM ReceiptItem " + "WHERE receiptid = :ReceiptId AND posId =:PosId AND ReceiptItemId = :ReceiptItemId ", npList, (QueryOptions) null, false);
                        if (rr != null) {
                            rm.put("ConnectedReceiptItemExternalId", Integer.valueOf(rr.getString("ExternalId")));
                        }
                    }
                }
                if (showMemoLabel) {
                    String commentText1 = ItemInfoWriter.readInfo(conn, DescriptionType.COMMENT1, receiptRef, itemId, refResolver, false);
                    String commentText2 = ItemInfoWriter.readInfo(conn, DescriptionType.COMMENT2, receiptRef, itemId, refResolver, false);
                    if (commentText1 != null && commentText1.length() > 0) {
                        rm.put("comment1", commentText1);
                    }
                    if (commentText2 != null && commentText2.length() > 0) {
                        rm.put("comment2", commentText2);
                    }
                }
                // MMid joins posId, receiptId and the item id with semicolons, e.g. "3;120;7".
                int memoLabel = refResolver.getId(itemId);
                rm.put("MMid", ids[0] + ";" + ids[1] + ";" + memoLabel);
                result.add(RecordUtils.merge(dr, rm));
            }
            cursor.close();
            DataList newList = new DataList(ValueType.STRUCT);

            boolean showLabelMemo = false;
            // Lots are loaded with the memo label only for typ 1002 or 1010.
            if (typ == 1002 || typ == 1010) {
                showLabelMemo = true;
            }

            // Unlike loadReceiptItems, this second pass always runs. Both branches attach LotInfo.
            for (int index = 0; index < result.size(); index++) {
                DataRecord dr = (DataRecord) result.get(index);
                ProductRef2 pref2;
                pref2 = dr.getRef("ProductId");

                String externalId = ProductDbAccess.getExternalId(pref2, conn, refResolver, false);
                RecordList lotList = LotQueries.loadLots(dr.getRef("receiptItemId"), refResolver, conn, showLabelMemo, false);
                if (externalId.length() > 0) {
                    DataMap dm = new DataMap();
                    dm.put("ExternalId", externalId);
                    dm.put("LotInfo", lotList);
                    newList.add(RecordUtils.merge(dr, dm));
                } else {
                    try {
                        DataRecord externalInfo = ProductDbAccess.loadProduct(refResolver, pref2, conn, false);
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
     * Maps a contract into the document shape with DocumentType 1011. ContractStart and
     * ContractEnd also fill IssueDateTime and DeliveryDateTime.
     */
    static DataRecord buildContractDocument(ProductRef2 documentRef, DbConnection3 conn, IdentifierFactory refResolver, boolean doNotClose) throws DatabaseException {
        DataMap documentMap = new DataMap();
        DataRecord documentExtensionData;
        try {
            documentExtensionData = ContractDao.loadContract(conn, refResolver, documentRef, true);

            documentMap.put("DocId", documentExtensionData.getRef("ContractId"));
            documentMap.put("DocNumber", documentExtensionData.getString("Name"));
            documentMap.put("ContractStart", documentExtensionData.getDate("ContractStart"));
            documentMap.put("ContractEnd", documentExtensionData.getDate("ContractEnd"));
            documentMap.put("DocumentType", Integer.valueOf(1011));
            documentMap.put("Description", documentExtensionData.getString("Desc1"));

            // CustomerId is put only when the field exists and is non-null, so it is absent rather
            // than null.
            if (documentExtensionData.containsField("CustomerId")) {
                if (documentExtensionData.getRef("CustomerId") != null) {
                    documentMap.put("CustomerId", documentExtensionData.getRef("CustomerId"));
                }
            }

            documentMap.put("IssueDateTime", documentExtensionData.getDate("ContractStart"));
            documentMap.put("DeliveryDateTime", documentExtensionData.getDate("ContractEnd"));

            DataList docItems = new DataList(ValueType.STRUCT);

            RecordList docExtItems = documentExtensionData.getList("Products");
            // Each contract product becomes one active item. Quantities and prices are zero except
            // PurchasePriceNetto, taken from Price. Ordinal is the position, starting at 0.
            for (int i = 0; i < docExtItems.size(); i++) {
                DataRecord documentExtRecord = (DataRecord) docExtItems.get(i);
                DataMap docItem = new DataMap();
                docItem.put("ProductId", documentExtRecord.getRef("ProductId"));
                docItem.put("OriginalDeliveryQuantity", AmountFactory.ZERO.value());
                docItem.put("CorrectedDeliveryQuantity", AmountFactory.ZERO.value());
                docItem.put("CalcType", Integer.valueOf(0));
                docItem.put("RetailPriceBrutto", AmountFactory.ZERO.value());
                docItem.put("RetailPriceNetto", AmountFactory.ZERO.value());
                docItem.put("PurchasePriceBrutto", AmountFactory.ZERO.value());
                docItem.put("PurchasePriceNetto", documentExtRecord.getDecimal("Price"));
                // Every product row must carry PercentDiscount, which is scaled by
                // PERCENT_MULTIPLIER.
                docItem.put("PercentDiscount", documentExtRecord.getDecimal("PercentDiscount").multiply(AmountFactory.PERCENT_MULTIPLIER.value()));
                docItem.put("IsSourcePurchaseValueBrutto", Boolean.valueOf(false));
                docItem.put("IsSourceRetailValueBrutto", Boolean.valueOf(false));
                docItem.put("VatRateTaxFree", Integer.valueOf(0));
                docItem.put("VatRateValue", AmountFactory.ZERO.value());
                docItem.put("IsActive", Integer.valueOf(1));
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
        DataList result = new DataList(ValueType.STRUCT);
        List parameters = new ArrayList<>();
        int[] ids = refResolver.getIds(receiptRef);
        parameters.add(NamedQueryParams.param("PosId", ids[0]));
        parameters.add(NamedQueryParams.param("ReceiptId", ids[1]));

        RecordCursor cursor = NamedQueryParams.query(conn, getReceiptRowsSql(), parameters, new CurrencyRowMapper(refResolver), doNotClose);
        while (cursor.next()) {
            result.add(cursor.getRecord());
        }
        cursor.close();
        return result;
    }

    static String findOperatorExternalId(ProductRef2 receiptRef, DbConnection3 conn, IdentifierFactory refResolver, boolean closeConnection) throws DbException {
        String result = null;

        try {
            List parameters = new ArrayList<>();
            int[] ids = refResolver.getIds(receiptRef);
            parameters.add(NamedQueryParams.param("dPosId", ids[0]));
            parameters.add(NamedQueryParams.param("dReceiptId", ids[1]));
            // Only the first row is read. The result stays null when there is no row or its
            // ExternalId is null.
            RecordCursor cursor = NamedQueryParams.query(conn, "select ExternalId from AddReceiptOperator aro join Operator o on (aro.OperatorId=o.OperatorId) where aro.PosId=:dPosId and aro.ReceiptId=:dReceiptId", parameters, (QueryOptionsAlt) null, closeConnection);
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

    static RecordList loadAddReceiptRows(ProductRef2 receiptRef, DbConnection3 conn, IdentifierFactory refResolver, boolean doNotClose) throws DbException, RecordException {
        DataList result = new DataList(ValueType.STRUCT);
        List parameters = new ArrayList<>();
        int[] ids = refResolver.getIds(receiptRef);
        parameters.add(NamedQueryParams.param("PosId", ids[0]));
        parameters.add(NamedQueryParams.param("ReceiptId", ids[1]));

        RecordCursor cursor = NamedQueryParams.query(conn, getAddReceiptRowsSql(), parameters, new VatRowMapper(), doNotClose);
        while (cursor.next()) {
            result.add(cursor.getRecord());
        }
        cursor.close();
        return result;
    }

    /**
     * Builds the receipt list query. Requested types are rewritten before use. 37 is queried as 33
     * and sets includeInventory. 33 sets hasInternal. -4 and 1 are not kept as given; either one
     * adds a single 1 after the loop. Every other type keeps its input order. For {1, -4, 5} the
     * list becomes [5, 1].
     */
    public static RecordCursor buildReceiptQuery(DbConnection3 conn, int[] documentTypes, DatePeriod from, DatePeriod to, boolean saved, IdentifierFactory refResolver, RecordAction sortDate, ProductRef2 correctedReceiptId, Integer filterLinkedTypes, boolean includeNotActive, ReceiptFilter filter) throws DbException {
        boolean includeInventory = false;
        boolean includeAdd = false;
        boolean includeReceipt = false;
        boolean hasInternal = false;
        List<Integer> selectedDocTypes = new ArrayList();

        for (int i = 0; i < documentTypes.length; i++) {
            if (documentTypes[i] == 37) {
                selectedDocTypes.add(33);
                includeInventory = true;
            } else if (documentTypes[i] == 33) {
                hasInternal = true;
                selectedDocTypes.add(documentTypes[i]);
            } else if (documentTypes[i] == -4) {
                includeAdd = true;
            } else if (documentTypes[i] == 1) {
                includeReceipt = true;
            } else {
                selectedDocTypes.add(documentTypes[i]);
            }
        }

        if (includeReceipt || includeAdd) {
            selectedDocTypes.add(1);
        }

        String selectActionString = "";
        if (selectedDocTypes.size() > 0) {
            // The first selected type alone decides the select columns, the join and the type
            // handed to the row mapper. An empty list leaves both strings empty and gives the
            // mapper type 0.
            selectActionString = getSelectColumns(conn.getDbType(), selectedDocTypes.get(0));
        }

        String whereString = "";
        if (selectedDocTypes.size() > 0) {
            whereString = getJoinSql(selectedDocTypes.get(0));
        }

        String queryString;
        if (includeNotActive) {
            queryString = buildSelectIncludingInactive(selectActionString, whereString);
        } else {
            queryString = buildSelect(selectActionString, whereString);
        }

        // warunki zapytania bez czesci SELECT, przekazywane tez do mappera
        String filterString = "";
        // Starting with WHERE and a pending-state condition lets every later clause begin with
        // AND. The same string and parameter list go to ReceiptTypeRowMapper, so it must hold
        // conditions only, never the SELECT part.
        filterString += " WHERE ";

        List parameters = new ArrayList<>();
        if (saved) {
            //dokumenty zawieszone
            filterString += " (Receipt.IsPending = 1)";
        } else {
            // Saved lists only IsPending 1; every other call lists IsPending 0, 2 and 4.
            filterString += " ( Receipt.IsPending = 0  OR Receipt.IsPending = 2  OR Receipt.IsPending = 4 ) ";
        }

        // This type block, and with it the isActive = 1 condition, is skipped when no type is
        // selected or the first selected type is 0. For [5, 1] it reads "( ( Receipt.Type = 5 ...
        // ) OR ( Receipt.Type = 1 ... ) )".
        if (selectedDocTypes.size() > 0 && selectedDocTypes.get(0) != 0) {
            filterString += " AND ( ";
            for (int i = 0; i < selectedDocTypes.size(); i++) {
                filterString += " ( ";
                filterString += "  Receipt.Type  = " + selectedDocTypes.get(i);
                // A type 1 reached only through -4, with 1 itself not requested, is limited to
                // receipts with a non-empty customer card or a customer id. Type 5 excludes
                // receipts whose shift has an OperatorShift row of type 4. Sales types get
                // DocumentSource 2 only when the filter asks for it.
                if (selectedDocTypes.get(i) == 1 && includeAdd && !includeReceipt) {
                    filterString += " AND (( Receipt.CustomerCard IS NOT NULL AND Receipt.CustomerCard <> '' ) OR Receipt.CustomerId IS NOT NULL ) ";
                } else if (selectedDocTypes.get(i) == 5) {
                    filterString += " AND NOT EXISTS (SELECT OperatorShift.Type from OperatorShift WHERE Receipt.ShiftId = OperatorShift.ShiftId AND OperatorShift.Type = 4) ";
                } else if (filter != null && filter.isDocumentSourceFilter() && isSalesDocumentType(selectedDocTypes.get(i))) {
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

        // The id resolved from correctedReceiptId is compared with Receipt.CustomerId.
        if (correctedReceiptId != null && !correctedReceiptId.isEmpty()) {
            parameters.add(NamedQueryParams.param("customerId", refResolver.getId(correctedReceiptId)));
            filterString += " AND receipt.CustomerId = :customerId ";
        }

        // ExtType is narrowed only when at most one type was selected and 37 and 33 were not both
        // given. 37 alone adds ExtType 0, and 33 alone adds ExtType 1. With both, the list holds
        // 33 twice, so no ExtType condition is added.
        if ((!includeInventory || !hasInternal) && selectedDocTypes.size() <= 1) {
            if (includeInventory) {
                filterString += " AND Receipt.ExtType = 0 ";
            } else if (hasInternal) {
                filterString += " AND Receipt.ExtType = 1 ";
            }
        }
        // Keeps receipts linked through receipttoreceipt to a receipt whose type is
        // filterLinkedTypes, and also keeps receipts that have no link at all.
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

            parameters.add(NamedQueryParams.param("ConnectedDocType", filterLinkedTypes));
        }

        String dateName = "";
        // The chosen column serves both the date range and the ORDER BY. Any unlisted value falls
        // back to Receipt.OperationDate.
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

        // The range is half-open, from inclusive and to exclusive, so consecutive periods do not
        // overlap.
        if (from != null) {
            parameters.add(NamedQueryParams.param("Od", from));
            filterString += " AND  " + dateName + " >= :Od ";
        }
        if (to != null) {
            parameters.add(NamedQueryParams.param("Do", to));
            filterString += " AND " + dateName + " < :Do ";
        }
        // dynamicznie wstawiane filtry
        if (filter != null) {
            if (filter.getStatuses().length > 0) {
                List statusParams = new ArrayList<>();
                for (int i : filter.getStatuses()) {
                    statusParams.add(Integer.valueOf(i));
                }
                String statusFilter = SqlInListBuilder.build(statusParams, false);
                filterString += " AND DocExt.Status IN" + statusFilter;
            }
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
                // Operator ids are written straight into the IN list, comma separated, so {4, 9}
                // gives "(4,9)". An empty set adds no condition.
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
                        "WHERE ReceiptItem.ProductId in " + productFilter + " AND ReceiptItem.ReceiptId = Receipt.ReceiptId) ";
            }
        }
        // Newest first by the chosen date column.
        String sql = queryString + filterString + " ORDER BY " + dateName + "  DESC";
        return NamedQueryParams.query(conn, sql, parameters,
                new ReceiptTypeRowMapper(refResolver, conn,
                        (selectedDocTypes.size() > 0) ? selectedDocTypes.get(0) : 0, filterString, parameters), true);
    }
}
