package unnamed;
import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PospremiumDbController;
import pl.com.galnolix.pos72db.DateRangeType;
import pl.com.galnolix.pos72db.DocumentExtension;
import pl.com.galnolix.pos72db.LotClear;
import pl.com.galnolix.pos72db.LotPosting;
import pl.com.galnolix.pos72db.LotQueries;
import pl.com.galnolix.pos72db.LotStore;
import pl.com.galnolix.pos72db.ReceiptItem;

/**
 * Static helpers that turn lot details on a document into lot, lot-clear and document-extension
 * rows, delete a document's dependent rows, and look documents up.
 */
public class ReceiptQueries {
   private static PospremiumDbController premiumHandler = null;
    
    /**
     * Only document types 1017, 1023, 1001 and 1002 write anything. Each lot entry sits in its own
     * try, so a failing entry is printed and skipped and the remaining entries are still
     * processed.
     */
    public static void applyLotItems(DataRecord entry, ProductRef2 docRef, int docType, int receiptType, ReceiptItem item, DbConnection3 con, IdentifierFactory mapper){
        String lotCreateInfo = "LotCreateInfo";
        // A document without a LotCreateInfo list is left untouched.
        if(!entry.containsKey(lotCreateInfo))return;
        RecordList lotInfoList = entry.getRecordList(lotCreateInfo);
        Integer magasyn = entry.getInteger("StoreId");
        String docNumber = entry.getString("DocNr");
        int kontrahentId = item.getPosId();
        int docId = item.getReceiptId();
        int itemId = item.getReceiptItemId();
        Amount itemQuantity = item.getQuantity();
        int productId = item.getProductId();
        // A transfer document reuses the lot with this external key, or creates a standard lot. It
        // then records a transfer clear for the entry's quantity.
        if(docType == 1017){
            for(int i = 0; i < lotInfoList.size(); i++){
                DataRecord lotInfo = (DataRecord) lotInfoList.get(i);
                Amount lotQta = AmountFactory.of(lotInfo.getDecimal("Ilosc"));
                // The lot's external key is built as "TowId:PmId" from integer parts, e.g. TowId
                // 15 and PmId 2 give "15:2". This key is how a later document finds the same lot
                // again.
                String lotNrPartii = AmountFactory.of(lotInfo.getDecimal("TowId")).intValue() + ":" + AmountFactory.of(lotInfo.getDecimal("PmId")).intValue();
                try{
                    int lotClearType3 = LotClear.TYPE_TRANSFER;
                    LotStore lotStore = LotStore.findByExternalKey(con, lotNrPartii, false);
                    if(lotStore == null){
                        int lotStoreType = LotStore.TYPE_STANDARD;
                        // The new lot's quantity comes from the entry's Ilosc, while the item's
                        // full quantity is stored as its document quantity.
                        lotStore = createLot(con, mapper, kontrahentId, docId, itemId, lotInfo, magasyn.intValue(), productId, itemQuantity, docNumber, lotStoreType, lotNrPartii);
                    }
                    saveReceiptItem(mapper.toRef(lotStore.getId()), itemId, docRef, lotQta, lotClearType3, con, mapper);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        } else if(docType == 1023){
            // An incoming document matches an existing lot by product, store, lot number and
            // purchase price rather than by external key.
            for(int i = 0; i < lotInfoList.size(); i++){
                DataRecord lotInfo = (DataRecord) lotInfoList.get(i);
                String lotNrPartii = lotInfo.getString("NrPartii");
                Amount lotPrice = AmountFactory.of(lotInfo.getDecimal("CenaZak"));
                Amount lotQta = AmountFactory.of(lotInfo.getDecimal("Ilosc"));
                try{
                    ProductRef2 lotId = null;
                    // A null StoreId fails here inside the try, so only this entry is skipped.
                    DataRecord rec = LotQueries.findMatchingLot(mapper.toRef(productId), itemQuantity, mapper.toRef(magasyn.intValue()), lotNrPartii, lotPrice, mapper, con, false);
                    if(rec == null){
                        // Lots created here get no external key, so a later "TowId:PmId" lookup
                        // never finds them.
                        LotStore lotStore = createLot(con, mapper, kontrahentId, docId, itemId, lotInfo, magasyn.intValue(), productId, itemQuantity, docNumber, LotStore.TYPE_STANDARD, null);
                        lotId = IdentifierFactories.create().toRef(lotStore.getId());
                    } else {
                        lotId = rec.getRef("lotid");
                    }
                    saveReceiptItem(lotId, itemId, docRef, lotQta, LotClear.TYPE_INCOMING, con, mapper);
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        } else if((docType == 1001) || (docType == 1002)){
            for(int i = 0; i < lotInfoList.size(); i++){
                DataRecord lotInfo = (DataRecord) lotInfoList.get(i);
                Amount lotQta = AmountFactory.of(lotInfo.getDecimal("Ilosc"));
                String lotNrPartii = AmountFactory.of(lotInfo.getDecimal("TowId")).intValue() + ":" + AmountFactory.of(lotInfo.getDecimal("PmId")).intValue();
                try {
                    int storeType = LotStore.TYPE_STANDARD;
                    int clearType = LotClear.TYPE_OUTGOING;
                    // Receipt type 0 gives a standard lot with an incoming clear. Type 1 gives an
                    // alternate lot with an outgoing clear. Any other value gives a standard lot
                    // with an outgoing clear.
                    if(receiptType == 0){
                        clearType = LotClear.TYPE_INCOMING;
                    } else if(receiptType == 1){
                        storeType = LotStore.TYPE_ALTERNATE;
                    }
                    LotStore lotStore = LotStore.findByExternalKey(con, lotNrPartii, false);
                    if(lotStore == null){
                        lotStore = createLot(con, mapper, kontrahentId, docId, itemId, lotInfo, magasyn.intValue(), productId, itemQuantity, docNumber, storeType, lotNrPartii);
                    } else if((lotStore.getReceiptId() == null) || (lotStore.getReceiptItemId() == null)){
                        // existing lot without a document link gets bound to this item
                        lotStore.setReceiptId(Integer.valueOf(docId));
                        lotStore.setReceiptItemId(Integer.valueOf(itemId));
                        lotStore.update(con, false);
                    }
                    saveReceiptItem(mapper.toRef(lotStore.getId()), itemId, docRef, lotQta, clearType, con, mapper);
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }
    
   
    
    /**
     * Records an outgoing clear for every listed lot against this item. Unlike applyLotItems, the
     * first failure stops the loop and is rethrown as DbException.
     */
    public static void clearLots(DataRecord data, RecordList data2, ProductRef2 id, int typ, ReceiptItem item, DbConnection3 con, IdentifierFactory mapper, Integer cashierId) throws DbException{
        // An empty list returns before DocNumber is read.
        if(data2.size() == 0) return;
        String minDocNr = data.getString("DocNumber");
        int docId = item.getReceiptId();
        int itemId = item.getReceiptItemId();
        try{
            for(int i = 0; i < data2.size(); i++){
                DataRecord lotInfo = (DataRecord) data2.get(i);
                Integer lid = lotInfo.getInteger("lotId");
                ProductRef2 lotId = mapper.toRef(lid.intValue());
                // The cleared quantity is read as an integer, so it is always a whole number.
                Amount lotQta = AmountFactory.valueOf(lotInfo.getInteger("LotClearQuantity").intValue());
                LotStore lotStore = LotStore.findById(con, lid.intValue(), false);
                // The comparison ignores case. A lot created under this document number is rebound
                // to the current item before its clear is saved. A lot with a null DocNr throws
                // here, and that ends the whole loop.
                if(lotStore.getDocNr().equalsIgnoreCase(minDocNr)){
                    lotStore.setReceiptId(Integer.valueOf(docId));
                    lotStore.setReceiptItemId(Integer.valueOf(itemId));
                    lotStore.update(con, false);
                }
                saveReceiptItem(lotId, itemId, id, lotQta, LotClear.TYPE_OUTGOING, con, mapper);
            }
        } catch(Exception ex){
            throw new DbException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Builds and saves a lot, then saves up to four description postings for it. Optional fields
     * missing from the entry are not set.
     */
    private static LotStore createLot(DbConnection3 con, IdentifierFactory mapper, int id1, int id2, int id3, DataRecord info, int id4, int productId, Amount require, String docNr, int lotStoreType, String nrPartii) throws DbException{
        LotStore lotStore = new LotStore();
        lotStore.setCreated(DateUtils.now());
        lotStore.setDocNr(docNr);
        if(info.containsKey("DataWazn")) lotStore.setExpiryDate(DateUtils.toDate(info.getDate("DataWazn")));
        lotStore.setLotNumber(info.getString("NrPartii"));
        if(info.containsKey("DataProd")) lotStore.setProductionDate(DateUtils.toDate(info.getDate("DataProd")));
        if(info.containsKey("SeriaProd")) lotStore.setProductionSeries(info.getString("SeriaProd"));
        if(info.containsKey("CenaZak") && (info.getDouble("CenaZak") != null)) lotStore.setPurchasePrice(AmountFactory.of(info.getDecimal("CenaZak")));
        lotStore.setPosId(Integer.valueOf(id1));
        lotStore.setReceiptId(Integer.valueOf(id2));
        lotStore.setReceiptItemId(Integer.valueOf(id3));
        lotStore.setProductId(productId);
        lotStore.setQuantity(AmountFactory.of(info.getDecimal("Ilosc")));
        // A new lot starts fully available: remaining equals quantity and cleared is zero.
        lotStore.setRemainingQuantity(lotStore.getQuantity());
        lotStore.setClearedQuantity(AmountFactory.ZERO);
        lotStore.setType(lotStoreType);
        lotStore.setDocumentQuantity(require);
        lotStore.setStoreId(id4);
        lotStore.setExternalKey(nrPartii);
        try {
            // The lot must be saved before the postings below, because each posting takes the id
            // assigned by this save.
            lotStore.save(false, con, false);
        } catch (Exception ex){
            ex.printStackTrace();
            throw new DbException(ex.getLocalizedMessage(), ex);
        }
        // Describe1 to Describe4 are stored as posting kinds 101 to 104. A key that is absent or
        // null adds no posting.
        if(info.containsKey("Describe1") && info.getString("Describe1") != null){
            LotPosting lotPosting = new LotPosting(Integer.valueOf(lotStore.getId()), Integer.valueOf(101), info.getString("Describe1"));
            lotPosting.save(true, con, false);
        }
        if(info.containsKey("Describe2") && info.getString("Describe2") != null){
            LotPosting lotPosting = new LotPosting(Integer.valueOf(lotStore.getId()), Integer.valueOf(102), info.getString("Describe2"));
            lotPosting.save(true, con, false);
        }
        if(info.containsKey("Describe3") && info.getString("Describe3") != null){
            LotPosting lotPosting = new LotPosting(Integer.valueOf(lotStore.getId()), Integer.valueOf(103), info.getString("Describe3"));
            lotPosting.save(true, con, false);
        }
        if(info.containsKey("Describe4") && info.getString("Describe4") != null){
            LotPosting lotPosting = new LotPosting(Integer.valueOf(lotStore.getId()), Integer.valueOf(104), info.getString("Describe4"));
            lotPosting.save(true, con, false);
        }
        return lotStore;
    }
    
    /**
     * Writes one lot-clear row: id1 is the lot, id3 is the document reference, and id2 is the item
     * within that document.
     */
    private static void saveReceiptItem(ProductRef2 id1, Integer id2, ProductRef2 id3, Amount q, int typ, DbConnection3 con, IdentifierFactory mapper) throws DbException, RecordException{
        LotClear lotClear3 = new LotClear();
        // The document reference splits into [posId, receiptId], and both are copied onto the
        // clear.
        int[] ids = mapper.toIds(id3);
        lotClear3.setLotId(mapper.toId(id1));
        lotClear3.setPosId(ids[0]);
        lotClear3.setReceiptId(Integer.valueOf(ids[1]));
        lotClear3.setReceiptItemId(id2);
        lotClear3.setType(typ);
        lotClear3.setQuantity(q);
        // Created and modified share one timestamp, so a new clear shows no later modification.
        DatePeriod date = DateUtils.now();
        lotClear3.setCreated(date);
        lotClear3.setModified(date);
        lotClear3.save(true, con, false);
    }
    
    /**
     * IssueDateTime, DeliveryDateTime, TotalRetailVat and DocumentType are read without a presence
     * check, unlike the optional keys below.
     */
    private static void saveReceiptHeader(DataRecord entry, ProductRef2 id, DbConnection3 con, String source, IdentifierFactory mapper, DataRecord savedEntry) throws DbException, RecordException{
        DocumentExtension receiptHeader = new DocumentExtension();
        int[] ints = mapper.toIds(id);
        receiptHeader.setPosId(Integer.valueOf(ints[0]));
        receiptHeader.setReceiptId(Integer.valueOf(ints[1]));
        receiptHeader.setIssueDate(DateUtils.toDate(entry.getDate("IssueDateTime")));
        receiptHeader.setDeliveryDate(DateUtils.toDate(entry.getDate("DeliveryDateTime")));
        receiptHeader.setTotalRetailVat(AmountFactory.of(entry.getDecimal("TotalRetailVat")));
        if(entry.containsKey("Status") && (entry.getInteger("Status") != null)){
            receiptHeader.setStatus(entry.getInteger("Status"));
        }
        if(entry.containsKey("Value1") && (entry.getDecimal("Value1") != null)){
            receiptHeader.setValue1(AmountFactory.of(entry.getDecimal("Value1")));
        } else {
            receiptHeader.setValue1(AmountFactory.ZERO);
        }
        if(entry.containsKey("Value2") && (entry.getDecimal("Value2") != null)){
            receiptHeader.setValue2(AmountFactory.of(entry.getDecimal("Value2")));
        } else{
            receiptHeader.setValue2(AmountFactory.ZERO);
        }
        String name = "Value3";
        // Value3 is inverted: true is stored as 0, false as 1, and an absent or null flag as null.
        // Value1 and Value2 default to zero instead, and Value4 and Value5 to null.
        if(entry.containsKey(name) && (entry.getBoolean(name) != null)){
            receiptHeader.setValue3(entry.getBoolean(name).booleanValue()? AmountFactory.ZERO : AmountFactory.ONE);
        } else {
            receiptHeader.setValue3(null);
        } 
        name = "Value4";
        if(entry.containsKey(name) && (entry.getDecimal(name) != null)){
            receiptHeader.setValue4(AmountFactory.of(entry.getDecimal(name)));
        } else {
            receiptHeader.setValue4(null);
        }
        name = "Value5";
        if(entry.containsKey(name) && (entry.getDecimal(name) != null)){
            receiptHeader.setValue5(AmountFactory.of(entry.getDecimal(name)));
        } else {
            receiptHeader.setValue5(null);
        }
        if(entry.containsKey("ExternalDocNumber") && (entry.getString("ExternalDocNumber") != null)){
            receiptHeader.setExternalDocNumber(entry.getString("ExternalDocNumber"));
        }
        // The order of these assignments sets precedence. For type 1006 the saved entry's
        // DocNumber replaces any ExternalDocNumber, and for type 1004 a non-null
        // EdiOrginalClearedDocumentNumber wins.
        if(entry.getInteger("DocumentType").intValue() == 1006){
            receiptHeader.setExternalDocNumber(savedEntry.getString("DocNumber"));
        }
        if((entry.getInteger("DocumentType").intValue() == 1004) && entry.containsKey("EdiOrginalClearedDocumentNumber") && (entry.getString("EdiOrginalClearedDocumentNumber") != null)){
            receiptHeader.setExternalDocNumber(entry.getString("EdiOrginalClearedDocumentNumber"));
        }
        receiptHeader.save(true, con, false);
    }
    
    /**
     * Removes everything keyed by this document's PosId and ReceiptId, one statement at a time,
     * each with its own parameter list. Item indexes and item extensions are removed before the
     * items themselves. Keep that order when adding steps.
     */
    static void deleteReceiptData(ProductRef2 id, int typ, DbConnection3 con, IdentifierFactory mapper) throws DbException, RecordException{
        List params = new ArrayList<>();
        int[] ids = mapper.toIds(id);
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteLotStoreParamsSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteLotClearSql(), params, "", false);    
        
        // Only for document type 1017 does this extra lot-clear delete run, and it runs before the
        // lot stores are removed.
        if(typ == 1017){
            params = new ArrayList<>();
            params.add(NamedQueryParams.intParam("PosId", ids[0]));
            params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
            NamedQueryParams.executeUpdate(con, deleteLotClearByStoreSql(), params, "", false);  
        }
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteLotStoresSql(), params, "", false);  
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteDocItemExtsSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteDocExtSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteReceiptToReceiptSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteReceiptToReceiptBackRefSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteReceiptVatSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteReceiptPaymentSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteReceiptCurrencySql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteDocStatusChangesSql(), params, "", false);  
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteReceiptItemIndexesSql(), params, "", false);   
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteReceiptItemsSql(), params, "", false);   
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteReceiptDescriptionSql(), params, "", false);   
    }
    
    /**
     * Only ReceiptItemId is bound, so these statements are not narrowed by PosId or ReceiptId.
     */
    static void deleteReceiptItemData(int id, DbConnection3 con) throws DbException{
        List params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("ReceiptItemId", id));
        NamedQueryParams.executeUpdate(con, deleteDocItemExtByReceiptItemIdSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("ReceiptItemId", id));
        NamedQueryParams.executeUpdate(con, deleteReceiptItemIndexByIdSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("ReceiptItemId", id));
        NamedQueryParams.executeUpdate(con, deleteReceiptItemByIdSql(), params, "", false);
    }
    
    /**
     * Removes lot clears, item extensions, item indexes and items. The header, lot stores,
     * payments and descriptions stay.
     */
    static void deleteReceiptLinks(ProductRef2 id, DbConnection3 con, IdentifierFactory mapper)throws DbException, RecordException{
        List params = new ArrayList<>();
        int[] ids = mapper.toIds(id);
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteLotClearSql(), params, "", false);    
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteDocItemExtsSql(), params, "", false);
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteReceiptItemIndexesSql(), params, "", false);   
        
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        NamedQueryParams.executeUpdate(con, deleteReceiptItemsSql(), params, "", false);   
    }
    
    /**
     * Removes items whose id is strictly greater than prodid. For example, prodid 3 keeps items 1
     * to 3 and deletes 4 and up.
     */
    static void deleteReceiptItemsAfter(ProductRef2 id, int prodid, DbConnection3 con, IdentifierFactory mapper)throws DbException, RecordException{
        List params = new ArrayList<>();
        int[] ids = mapper.toIds(id);
        // The extra condition is appended with AND, so each base statement has to end inside a
        // WHERE clause.
        String sql = deleteDocItemExtsSql() + " AND ReceiptItemId > :ReceiptItemId";
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        params.add(NamedQueryParams.intParam("ReceiptItemId", prodid));
        NamedQueryParams.executeUpdate(con, sql, params, "", false);
        
        
        sql = deleteReceiptItemIndexesSql() + " AND ReceiptItemId > :ReceiptItemId";
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        params.add(NamedQueryParams.intParam("ReceiptItemId", prodid));
        NamedQueryParams.executeUpdate(con, sql, params, "", false);   
        
        sql = deleteReceiptItemsSql() + " AND ReceiptItemId > :ReceiptItemId";
        params = new ArrayList<>();
        params.add(NamedQueryParams.intParam("PosId", ids[0]));
        params.add(NamedQueryParams.intParam("ReceiptId", ids[1]));
        params.add(NamedQueryParams.intParam("ReceiptItemId", prodid));
        NamedQueryParams.executeUpdate(con, sql, params, "", false);   
    }
    
    /**
     * Returns null when no document has this number. Otherwise it builds the full document, with
     * items and descriptions as requested.
     */
    static DataRecord findReceiptByDocNr(String docNumber, DbConnection3 con, IdentifierFactory mapper, boolean items, boolean descriptions) throws DatabaseException, DbException, RecordException {
        ProductRef2 ref = mapper.newRef();
        List params = new ArrayList<>();
        params.add(NamedQueryParams.stringParam("DocNr", docNumber));
        DataRecord rs = NamedQueryParams.querySingle(con, selectReceiptByDocNrSql(), params, new ExternalIdRowMapper(mapper), false);
        if(rs != null){
            ref = rs.getRef("DocId");
        } 
        // The reference starts empty from newRef and is replaced only when a row is found.
        if(!ref.isEmpty()){
            return buildDocument(ref, con, mapper, items, descriptions, null);
        } else {
            return null;
        }
    }
    
    /**
     * When moveItems is true the connection is closed in finally, even if the query throws. The
     * caller must not use it afterwards.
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
     * When closeConn is true the connection is closed in finally, before this method returns the
     * cursor.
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
     * Lists documents of one fixed type, optionally filtered by number substring, customer and
     * creation date. CustomerName comes from the description with DescType 59.
     */
    static List<DataRecord> findReceiptList(ReceiptFilter2 filter, DbConnection3 con) throws DbException{
        String sql = "SELECT R.PosId, R.ReceiptId, R.DocNr, R.Creation, (Select RD.Description FROM ReceiptDescription RD WHERE RD.ReceiptId = R.ReceiptId AND RD.PosId = R.PosId AND RD.DescType = 59) "
                + "AS CustomerName  FROM Receipt R WHERE R.Type =:dType ";
        
        List params = new ArrayList<>();
        // The type is always 33, whatever the filter holds.
        params.add(NamedQueryParams.intParam("dType", 33));

        if(filter.getDocNr() != null){
            sql = sql + " AND DocNr LIKE :dDocNr";
            // The number is wrapped in % on both sides, so any % or _ in the filter also acts as a
            // LIKE wildcard.
            params.add(NamedQueryParams.stringParam("dDocNr", "%" + filter.getDocNr() + "%"));
        }
        if(filter.getCustomer() != null){
            sql = sql + " AND CustomerId = :dCustomerId";
            params.add(NamedQueryParams.intParam("dCustomerId", IdentifierFactories.create().toId(filter.getCustomer())));
        }
        DateRange range = filter.getDateRange();
        if(range != null){
            DatePeriod from = null;
            DatePeriod to = null;
            switch (range.getType()) {
                case Today:
                    from = DateUtils.now().dateOnly();
                    sql = sql + " AND R.Creation >= :dDateFrom";
                    break;
                case Beetwen:
                    from = range.getFrom();
                    to = range.getTo();
                    sql = sql + " AND R.Creation >= :dDateFrom AND R.Creation <= :dDateTo ";
                    break;
                case LastDay:
                    from = DateUtils.now().dateOnly();
                    // LastDay counts back from today's midnight. For example, 7 days on the 10th
                    // gives a start of midnight on the 3rd.
                    from.subtractDays(range.getDays());
                    sql = sql + " AND R.Creation >= :dDateFrom";
                    break;
                case FromDate:
                    from = range.getFrom();
                    sql = sql + " AND R.Creation >= :dDateFrom";
                    break;
            }
            // without an explicit end the range stops at the end of today
            if(!range.isOpenEnded()){
                // Between keeps its own inclusive end. The other types get an exclusive bound at
                // tomorrow's midnight, so Today covers [today 00:00, tomorrow 00:00).
                if(range.getType() == DateRangeType.Today
                        || range.getType() == DateRangeType.LastDay
                        || range.getType() == DateRangeType.FromDate){
                    to = DateUtils.now().dateOnly();
                    to.addDays(1);
                    sql = sql + " AND R.Creation < :dDateTo"; 
                }
            }
            // Only dates that were set are bound, matching the placeholders added to the SQL
            // above.
            if(from != null){
                params.add(NamedQueryParams.dateParam("dDateFrom", from));
            }
            if(to != null){
                params.add(NamedQueryParams.dateParam("dDateTo", to));
            }
        }
        
        List list = new ArrayList<>();
        RecordCursor rs = NamedQueryParams.query(con, sql, params, new ReceiptListRowMapper(), false);
        
        while(rs.next()){
            list.add(rs.getRecord());
        }
        
        return list;
    }
}
