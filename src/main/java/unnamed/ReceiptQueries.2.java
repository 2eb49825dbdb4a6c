package unnamed;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PospremiumDbController;
import pl.com.galnolix.pos72db.DbLibDocument;
import pl.com.galnolix.pos72db.DocStatusChangeDao;
import pl.com.galnolix.pos72db.ExternalReceipt;
import pl.com.galnolix.pos72db.LoyaltyRules;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import pl.com.galnolix.pos72db.ReceiptCurrency;
import pl.com.galnolix.pos72db.ReceiptItem2;
import pl.com.galnolix.pos72db.ReceiptLink;
import pl.com.galnolix.pos72db.ReceiptPaymentForm;
import pl.com.galnolix.pos72db.StockDbLib;

/*
 * Handles saving and loading receipt data, including items, payments, and related metadata.
 */
public class ReceiptQueries {

    private static PospremiumDbController premiumHandler = null;

    /**
     * Saves one receipt in this order: the base record, links, operator, VAT info, currencies and
     * payments, items, header, stock, loyalty rules, then descriptions. With openTransaction it
     * all commits or rolls back together. The return value merges the item result, the input
     * header and the saved document record.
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

        try {
            DataMap result = new DataMap();

            int docType = header.getInteger("DocumentType");

            if (openTransaction) {
                beginTransaction(botconn);
            }

            // For docType 33, the previous id passed to saveReceipt and to every description write
            // below is externalDocIdParam, not docIdParam.
            ProductRef2 prevDocId = docIdParam;
            if (docType == 33) {
                prevDocId = externalDocIdParam;
            }

            DataRecord updatedDoc = saveReceipt(botconn, header,
                    warehouseType, receiptNrSequenceName, userId, prevDocId,
                    spaceMignt_qiantity, dbIdsFactory, xdbName, accuracyOfQuantity);

            // A missing WasUpdated field is treated as a fresh insert.
            boolean isReceiptUpdate = updatedDoc.has("WasUpdated") && updatedDoc.getBoolean("WasUpdated");

            // Old item data is cleared before items are written again further down. It is cleared
            // only on an update that asks for it.
            if (isReceiptUpdate && clearReceiptItems) {
                deleteReceiptData(
                        updatedDoc.getRef("DocId"), docType,
                        botconn, dbIdsFactory);
            }

            try {
                ProductRef2 docId = updatedDoc.getRef("DocId");

                // toDbIds splits docId into two parts. Index 0 is used as PosId and index 1 as
                // ReceiptId throughout this method.
                int[] dbAndrcptIds = dbIdsFactory.toDbIds(docId);
                int dbId = dbAndrcptIds[0];
                int rctId = dbAndrcptIds[1];

                // ConnectedDocument

                if (header.has("ConnectedDocumentTable")) {
                    RecordList in_rl = header.getList("ConnectedDocumentTable");

                    for (int i = 0; i < in_rl.size(); i++) {
                        DataRecord rrec = (DataRecord) in_rl.get(i);
                        ProductRef2 connectedDcmntId = rrec.getRef("DocId");
                        int type = rrec.getInteger("Type");

                        saveReceiptLink(docId, connectedDcmntId,
                                type, botconn, dbIdsFactory);
                    }
                }

                if (header.has("ConnectedInDocumentTable")) {
                    RecordList in_rl = header.getList("ConnectedInDocumentTable");
                    for (int i = 0; i < in_rl.size(); i++) {
                        DataRecord rrec = (DataRecord) in_rl.get(i);
                        ProductRef2 connectedDcmntId = rrec.getRef("DocId");
                        int type = rrec.getInteger("Type");

                        // The arguments are swapped compared with the loop above: the connected
                        // document comes first and this document second.
                        saveReceiptLink(connectedDcmntId, docId,
                                type, botconn, dbIdsFactory);
                    }
                }

             
                // ReceiptLink -------------------------------------
            
                if (header.has("ExtOperatorId")) {

                    int operatorId = dbIdsFactory.toDbId(
                            header.getRef("ExtOperatorId"));

                    // With ExtOperatorId present the operator link is saved. Without it, any
                    // stored link is deleted, so an update drops the earlier operator.
                    ReceiptLink lr = new ReceiptLink();
                    lr.setPosId(dbId);
                    lr.setReceiptId(rctId);
                    lr.setOperatorId(operatorId);
                    lr.save(true, botconn, false);

                } else {
                    ReceiptLink.delete(botconn, dbId, rctId, false);
                }

                DbLibDocument.writeVatRateRetailInfo(docId, header.getList("VatRateRetailInfo"),
                        botconn, dbIdsFactory, false, false);

                // Currency i PaymentForms ----------------------------------
            
                String detailDocElem = "CurrencyInfo";
                if (header.has(detailDocElem)) {
                    RecordList in_rl = header.getList(detailDocElem);

                    // Each CurrencyInfo entry writes one currency row plus its payment forms.
                    for (int i = 0; i < in_rl.size(); i++) {

                        DataRecord vatRRec
                                = (DataRecord) in_rl.get(i);

                        writePaymentForms(vatRRec, docId,
                                botconn, xdbName, dbIdsFactory);

                    }
                }

                // UUID -> nrpozycji
         
                HashMap<String, Integer> UUIDLoyalityItemsRef = new HashMap();

                // zbior GTU
         
                Set<String> GTUSet = new HashSet();

                DataMap gen_pp_fields = new DataMap();

                gen_pp_fields.put("StoreId", dbIdsFactory.toDbId(header.getRef("WarehouseId")));
                gen_pp_fields.put("DocNr", updatedDoc.getString("DocNumber"));
                gen_pp_fields.put("OperationDate", header.getDate("OperationDate"));

                // Items are written in every case except one. They are skipped only when all of
                // these hold: the receipt was updated, the type is not 1018, 1003 or 33,
                // addItemsToNotExists is true, ChangeDocumentTypeForThisId is not set, and
                // clearReceiptItems is false. When they are skipped, finBalance,
                // UUIDLoyalityItemsRef and GTUSet stay empty. The ExternalReceipt balance, the
                // loyalty item mapping and the type 125 GTU description then get nothing from this
                // call.
                if (!isReceiptUpdate
                        || docType == 1018
                        || docType == 1003
                        || docType == 33
                        || !addItemsToNotExists
                        || (header.has("ChangeDocumentTypeForThisId")
                        && header.getBoolean("ChangeDocumentTypeForThisId"))
                        || (isReceiptUpdate && clearReceiptItems)) {

                    int poz = 0;

                    boolean IsDisableWriteDocItems = false;
                    if (header.has("DisableWriteDocItems")
                            && header.getBoolean("DisableWriteDocItems")) {
                        IsDisableWriteDocItems = true;
                    }

                    int maxReceiptItemId = 0;
                    Amount finBalance = AmountFactory.ZERO;

                    if (header.has("DocItems") && !IsDisableWriteDocItems) {
                        RecordList in_rl = header.getList("DocItems");
                        ArrayList<DataMap> newItemsList2Pre
                                = new ArrayList<DataMap>();

                        HashMap<Integer, Integer> map_receiptItemId_oldReceiptItemId = new HashMap<Integer, Integer>();

                        for (int i = 0; i < in_rl.size(); i++) {

                            DataRecord vatRRec
                                    = (DataRecord) in_rl.get(i);

                            Integer xdbChangedItemId = null;
                            if (vatRRec.has("ItemDbId")
                                    && !vatRRec.getRef("ItemDbId").isEmpty()) {
                                xdbChangedItemId
                                        = IdentifierFactories.create().toDbId(vatRRec.getRef("ItemDbId"));
                            }

                            if(vatRRec.hasValue("ProduktGrupaGTU") 
                                    && !vatRRec.getString("ProduktGrupaGTU").isEmpty()) {
                                GTUSet.add(vatRRec.getString("ProduktGrupaGTU"));
                            
                                // docType 31 copies each item's GTU group into the shared
                                // gen_pp_fields. An item with no GTU group of its own therefore
                                // gets the GroupGTU of the last earlier item that had one, because
                                // withFields merges the same map into every item.
                                if(docType == 31)
                                    gen_pp_fields.put("GroupGTU", vatRRec.getString("ProduktGrupaGTU"));
                            }

                            ReceiptItem2 ri
                                    = buildReceiptItem(
                                            RecordUtils.withFields(vatRRec,
                                                    gen_pp_fields),
                                            docId, docType, botconn,
                                            xdbName, dbIdsFactory,
                                            accuracyOfQuantity,
                                            spaceMignt_qiantity,
                                            map_receiptItemId_oldReceiptItemId,
                                            false, xdbChangedItemId);
                            // Progress is reported after each item with a zero-based counter, only
                            // when a callback was given.
                            if (progressOperator != null) {
                                progressOperator.report(ProgressType.COUNT, poz++);
                            }

                            // Only items with a positive saved id go into the returned DocItems
                            // and the UUID map. Every item's balance is added to finBalance
                            // regardless of its id.
                            if (ri.getReceiptItemId().intValue() > 0) {
                                if (ri.getReceiptItemId().intValue() > maxReceiptItemId) {
                                    maxReceiptItemId = ri.getReceiptItemId();
                                }

                                DataMap rdm
                                        = RecordUtils.toDataMap(vatRRec);

                                rdm.put("SavedReceiptItemId",
                                        dbIdsFactory.toRef(ri.getReceiptItemId()));

                                if (vatRRec.has("ReceiptItemUUID")) {
                                    UUIDLoyalityItemsRef.put(vatRRec.getString("ReceiptItemUUID"),
                                            ri.getReceiptItemId());
                                }

                                newItemsList2Pre.add(rdm);

                            }
                         
                            finBalance = finBalance.add(ri.getBalance());
                        }

                        // On an update of types 33 or 1003, stored items past the highest id saved
                        // in this pass are removed. This keeps a shorter new item list from
                        // leaving old items behind. For example, if this pass saved ids up to 3,
                        // items after 3 are deleted.
                        if (isReceiptUpdate && ((docType == 33)
                                || (docType == 1003))
                                && maxReceiptItemId > 0) {

                            deleteReceiptItemsAfter(
                                    docId, maxReceiptItemId,
                                    botconn, dbIdsFactory);

                        }

                        // The DocItems list goes into the result only when every input item got a
                        // positive saved id. A single item with id 0 or below leaves the whole
                        // list out, not just that item.
                        if (newItemsList2Pre.size() > 0 && in_rl.size() == newItemsList2Pre.size()) {

                            DataList dl = new DataList(ValueType.STRUCT);

                            for (DataMap v
                                    : newItemsList2Pre) {
                                dl.add(v);
                            }
                            result.put("DocItems", dl);
                        }

                    }

                  
                    // docType 31 writes the summed item balance to ExternalReceipt only when that
                    // sum is non-zero. A zero sum leaves the stored balance as it was. This runs
                    // only when items were written.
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

                // Stock documents are processed only after the receipt header has been saved.
                if (isWritingStockDocuments) {

                    StockDbLib.processDocument(header,
                            header.getRef("WarehouseId"), botconn, dbIdsFactory, false, false);
                }

                // LoyaltyEngine
            
                String detailNameFldLoyalty = "LoyaltyWebRules";

                // Must run after the item loop, because it takes the UUID-to-item-id map filled
                // there.
                if (header.has(detailNameFldLoyalty)) {
                    RecordList in_rl = header.getList(detailNameFldLoyalty);

                    int[] loyaltyIds
                            = dbIdsFactory.toDbIds(docId);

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

                    // A type 0 description is written only when none is stored yet. An existing
                    // text is never overwritten here.
                    if (iDescription == null || iDescription.length() == 0) {
                        DbLibDocument.writeReceiptDescription(botconn, docId,
                                prevDocId, 0, header.getString("Description"), false, false);
                    }
                }

                // DodanaPremia -----
            
                boolean DodanoPremia = false;

                // Runs only for type 33 with the cancellation flag set. A true result adds the
                // type 137 description "2" further down.
                if (header.getInteger("DocumentType").intValue() == 33
                        && header.hasValue("isUpdateQuantityAfterOrderCancellation")
                        && header.getBoolean("isUpdateQuantityAfterOrderCancellation")) {
                    DodanoPremia = premiumHandler.updateQuantityAfterCancellation(
                            docId, header.getRef("WarehouseId"),
                            botconn, dbIdsFactory, xdbName);
                }

              
                // Set only in the type 15 branch below. It decides whether the original order's
                // type 15 description is deleted at 422.
                boolean przepisanoOpisowo137 = false;

                ProductRef2 oryginalOrderId = null;
            
                if (header.hasValue("OrderFromCustomerOryginalId")) {
                    oryginalOrderId
                            = header.getRef("OrderFromCustomerOryginalId");
                }

                // Description2 --------------------------
            
                if (header.has("Descriptions")) {

                    RecordList in_rl = header.getList("Descriptions");

                    for (int i = 0; i < in_rl.size(); i++) {

                        DataRecord rrec = (DataRecord) in_rl.get(i);
                        int type = rrec.getInteger("type");
                        String iDescription = rrec.getString("Description");

                        // Type 52 entries are dropped unless the document is one of types 1002,
                        // 1001, 1023, 1003 or 1009.
                        if (type == 52
                                && docType != 1002
                                && docType != 1001
                                && docType != 1023
                                && docType != 1003
                                && docType != 1009) {

                            continue;
                        }

                        // Each type in Descriptions is written only if no description of that type
                        // is stored yet.
                        String checkDescription
                                = DbLibDocument.readReceiptDescriptionText(botconn, docId,
                                        type, dbIdsFactory, false);

                        if (checkDescription == null
                                || checkDescription.length() == 0) {

                            DbLibDocument.writeReceiptDescription(botconn, docId,
                                    prevDocId, type, iDescription, false, false);
                        }

                   

                        // Types 137 and 15 are copied to the original order even when this
                        // document already had a description of that type and skipped writing its
                        // own. Copy failures are only printed, so they never roll back the
                        // receipt.
                        if (oryginalOrderId != null) {

                            if (type == 137) {

                                try {
                                    int[] orderIds
                                            = IdentifierFactories.create().toDbIds(oryginalOrderId);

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
                                    // The flag is set before the id conversion. A type 15 copy
                                    // that then fails still keeps the type 15 description on the
                                    // original order from being deleted below.
                                    przepisanoOpisowo137 = true;
                                    int[] orderIds
                                            = IdentifierFactories.create().toDbIds(oryginalOrderId);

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

              
                // The original order keeps its type 15 description only when this document carried
                // one in Descriptions. Otherwise that description is removed from the order.
                if (oryginalOrderId != null && przepisanoOpisowo137 == false) {
                    try {
                        int[] orderIds
                                = IdentifierFactories.create().toDbIds(oryginalOrderId);
                        Pos72ReceiptDescription.deleteDescription(botconn, orderIds[0], orderIds[1], 15, false);
                    } catch (java.lang.Exception E) {
                        E.printStackTrace();
                    }
                }

                // dodana premia, wpis opisowy nr 137
                if (DodanoPremia) {
                    try {
                        int[] docIds
                                = IdentifierFactories.create().toDbIds(docId);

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

                // On an update, the type 125 GTU description is always removed first. It is
                // re-inserted only when this pass collected GTU codes, so an update with none
                // leaves no type 125 entry.
                if (isReceiptUpdate) {
                    Pos72ReceiptDescription.deleteDescription(botconn,
                            dbId, rctId, 125, false);
                }

                //GTUGroups
                if(!GTUSet.isEmpty()) {
                   // Joins the codes with commas and no trailing separator. For example, {"A","B"}
                   // gives "A,B" or "B,A".
                   String GTUcodes = "";
                    Iterator <String> i = GTUSet.iterator();
                    while (i.hasNext()) {
                        if(GTUcodes.length() > 0) GTUcodes += ",";
                        GTUcodes += i.next();
                    }
                    
                    Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                    rd.setPosId(dbId);
                    rd.setReceiptId(rctId);
                    rd.setType(125);
                    rd.setText(GTUcodes);
                    rd.insert(botconn, "", false, new String[0]);
                }
            
                String ejarservElem = "CustomerPrintData";

                if (header.has(ejarservElem)) {

                    // On an update, customer print data is replaced rather than merged: the old
                    // rows are deleted, then each map entry is written with its key as the
                    // description type.
                    if (isReceiptUpdate) {
                        DbLibDocument.deleteCustomerPrintData(botconn, docId, dbIdsFactory, false);
                    }

                    HashMap<Integer, String> map = PrintDataReader.readCustomerPrintData(
                            header.getRecord(ejarservElem));

                    for (Integer o : map.keySet()) {

                        String iDescription
                                = map.get(o);

                        DbLibDocument.writeReceiptDescription(botconn, docId, null, o.intValue(), iDescription, false, false);

                    }

                }
            
                ejarservElem = "TaxPayerPrintData";
                if (header.has(ejarservElem)) {

                    if (isReceiptUpdate) {
                        DbLibDocument.deleteTaxPayerPrintData(botconn, docId, dbIdsFactory, false);
                    }

                    // Taxpayer print data is written only when both CustomerId and TaxPayerId are
                    // present and map to different db ids. If they map to the same id, an update
                    // deletes the old data and writes nothing back.
                    if ((header.has("CustomerId") && header.getRef("CustomerId") != null)
                            && (header.has("TaxPayerId") && header.getRef("TaxPayerId") != null)
                            && dbIdsFactory.toDbId(header.getRef("CustomerId"))
                            != dbIdsFactory.toDbId(header.getRef("TaxPayerId"))) {

                        HashMap<Integer, String> map = PrintDataReader.readTaxPayerPrintData(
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

                    // Type 135 is not written for docType 1015.
                    if (docType != 1015) {

                        Pos72ReceiptDescription rd = new Pos72ReceiptDescription();

                        int[] docIds
                                = IdentifierFactories.create().toDbIds(docId);
                        rd.setPosId(docIds[0]);
                        rd.setReceiptId(docIds[1]);
                        rd.setText(
                                header.getObject("KontrahentPodmiotPowiazany").toString());
                        rd.setType(135);
                        rd.insert(botconn, "", false, new String[0]);
                    }
                }

                // OA podmiot powiazany
              
                if (header.hasValue("PlatnikPodmiotPowiazany")) {

                    Pos72ReceiptDescription rd = new Pos72ReceiptDescription();

                    int[] docIds
                            = IdentifierFactories.create().toDbIds(docId);
                    rd.setPosId(docIds[0]);
                    rd.setReceiptId(docIds[1]);
                    rd.setText(
                            header.getObject("PlatnikPodmiotPowiazany").toString());
                    rd.setType(136);
                    rd.insert(botconn, "", false, new String[0]);
                }

             
                if (header.has("AdditionalInfo")) {

                    DataRecord rspAddInfoXml = header.getRecord(
                            "AdditionalInfo");

                    writeCarData(botconn, docId, rspAddInfoXml);

                }

                // DeliveryInTransit is stored as the text of its integer value under type 52, only
                // for the listed document types.
                if (header.has("DeliveryInTransit")
                        && (docType == 1002
                        || docType == 1001
                        || docType == 1023
                        || docType == 1003
                        || docType == 1017)) {

                    DbLibDocument.writeReceiptDescription(botconn, docId,
                            prevDocId, 52,
                            String.valueOf(header.getInteger("DeliveryInTransit")),
                            false, false);
                }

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

                if (header.hasValue("DateRealizationShoper")) {

                    DbLibDocument.writeReceiptDescription(botconn, docId,
                            prevDocId, 126,
                            String.valueOf(
                                    header.getString("DateRealizationShoper")),
                            false, false);

                }

                if (header.hasValue("IsOrderFromCustomerNotPcm2www")
                        && header.getBoolean("IsOrderFromCustomerNotPcm2www")) {

                    DbLibDocument.writeReceiptDescription(botconn, docId,
                            prevDocId, 139,
                            "1",
                            false, false);

                }

                // fieldList and rdList are parallel arrays. Text1 to Text10 map to description
                // types 101 to 110, so both arrays must keep the same length and order.
                String[] fieldList = {"Text1", "Text2", "Text3", "Text4", "Text5", "Text6", "Text7", "Text8", "Text9", "Text10"};
                Integer[] rdList = {101, 102, 103, 104, 105, 106, 107, 108, 109, 110};

                for (int i = 0; i < fieldList.length; i++) {

                    String receiptDescriptionFld = fieldList[i];

                    if (header.has(receiptDescriptionFld)
                            && header.getString(receiptDescriptionFld).length() > 0) {

                        DbLibDocument.writeReceiptDescription(botconn, docId, prevDocId,
                                rdList[i].intValue(), header.getString(receiptDescriptionFld), false, false);
                    }
                }

                if (header.has("SklepBankNazwa")) {
                    DbLibDocument.writeReceiptDescription(botconn, docId, prevDocId,
                            119,
                            header.getString("SklepBankNazwa"), false, false);
                }
              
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
             
                // Writes the marker text under type 15 when the stock change is remote or the
                // header asks for no stock change on synchronization.
                if (DbLibDocument.hasRemoteStockChange(header)
                        || (header.hasValue("IsNotChangeStockOnPcmSynchronization")
                        && header.getBoolean("IsNotChangeStockOnPcmSynchronization"))) {

                    DbLibDocument.writeReceiptDescription(botconn, docId, prevDocId,
                            15,
                            "NotChangeStockOnPcmSynchronization",
                            false, false);
                }

                // A status change is recorded only for a positive Status.
                if (header.has("Status") && header.getInteger("Status").intValue() > 0) {
                    DocStatusChangeDao.recordStatusChange(
                            docId, header.getInteger("Status").intValue(),
                            botconn, dbIdsFactory, xdbName, false);
                }

       
                // A referenced customer order is set to status 5.
                if (header.has("OrderFromCustomerDocumentId")
                        && header.getRef("OrderFromCustomerDocumentId") != null) {
                    ProductRef2 orderId = header.getRef("OrderFromCustomerDocumentId");
                    updateReceiptStatus(botconn, orderId, 5, dbIdsFactory);
                }
                
                // ClearSendedPart removes all type 13 descriptions of this document.
                if (header.has("ClearSendedPart")
                        && header.getBoolean("ClearSendedPart")) {

                    DbLibDocument.deleteReceiptDescriptions(botconn, docId,
                            13,
                            dbIdsFactory, false);
                }
                    

            } catch (java.lang.Throwable e) {

                // Catches any Throwable, Errors included. The rollback runs only if this method
                // opened the transaction and it is still active.
                if (openTransaction && botconn.inTransaction()) {
                    rollbackTransaction(botconn);
                }

                throw new ServiceException(e.getMessage(), e);

            }

            if (openTransaction) {
                commitTransaction(botconn);
            }

            return RecordUtils.overlay(
                    RecordUtils.combine(result, header), updatedDoc);

        } catch (RecordException aE) {
            // These catches cover failures before the inner try, such as saveReceipt or
            // beginTransaction.
            if (openTransaction) {
                rollbackTransaction(botconn);
            }
            throw new ServiceException(aE.getMessage(), aE);

        } catch (DbException dbE) {
            if (openTransaction) {
                rollbackTransaction(botconn);

            }
            throw new ServiceException(dbE.getMessage(), dbE);

        } finally {

            // The connection is closed on success and on failure alike. Callers passing
            // closeDbConnection must not use botconn afterwards.
            if (closeDbConnection) {

                botconn.close();
            }
        }

    }

    /**
     * Returns false when a LotClear row points at a lot stored by this receipt but belongs to a
     * different receipt or pos. A receipt with no lots returns true.
     */
    public static boolean canClearLots(DbConnection3 botconn,
            ProductRef2 SessionRef,
            IdentifierFactory dbIdsFactory) throws RecordException {

        new ArrayList();

        // lots
        ArrayList xdm
                = new ArrayList();

        int[] dbAndrcptIds
                = dbIdsFactory.toDbIds(SessionRef);

        // Each placeholder is bound under its own name, so the same id is added twice.
        xdm.add(NamedQueryParams.param("PosId", dbAndrcptIds[0]));

        xdm.add(NamedQueryParams.param("PosId2", dbAndrcptIds[0]));
        xdm.add(NamedQueryParams.param("ReceiptId", dbAndrcptIds[1]));
        xdm.add(NamedQueryParams.param("ReceiptId2", dbAndrcptIds[1]));

        String Query = " SELECT 1 FROM LotClear"
                + " WHERE LotId IN (SELECT LotId FROM LotStore WHERE ReceiptId = :ReceiptId AND PosId = :PosId)";

        Query += " AND (LotClear.ReceiptId <> :ReceiptId2 OR PosId <> :PosId2)";

        DataRecord rv = NamedQueryParams.selectFirst(botconn, Query, xdm,
                (QueryOptions) null, false);

        if (rv != null) {
            return false;
        }

        return true;
    }

    /**
     * Writes the non-empty car fields as descriptions: CarType as 7, RegistrationNumber as 3, Name
     * as 4, MeterInfo as 5 and Comment as 6. No previous id is passed.
     */
    private static void writeCarData(DbConnection3 botconn, ProductRef2 sessionRef,
            DataRecord rspAddInfoRec) throws DbException {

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
     * Writes one ReceiptCurrency row, then one ReceiptPaymentForm row per PaymentForms entry, all
     * under the same currency id.
     */
    private static void writePaymentForms(
            DataRecord vatRRec, ProductRef2 docId,
            DbConnection3 botconn, String userId,
            IdentifierFactory dbIdsFactory) throws DbException, RecordException {

        DataRecord crec = vatRRec.getRecord("Currency");
        int CurrencyId = dbIdsFactory.toDbId(crec.getRef("CurrencyId"));

        int[] dbAndrcptIds = dbIdsFactory.toDbIds(docId);

        ReceiptCurrency del = new ReceiptCurrency();
        del.setPosId(dbAndrcptIds[0]);
        del.setReceiptId(dbAndrcptIds[1]);
        del.setCurrencyId(CurrencyId);
        del.setCurrencyRate(AmountFactory.fromNumber(vatRRec.getNumber("CurrencyRate")));
        del.setTotal(AmountFactory.fromNumber(vatRRec.getNumber("Total")));
        del.setTotalInCurrency(AmountFactory.fromNumber(vatRRec.getNumber("TotalInCurrency")));
        del.save(true, botconn, false);

        RecordList dl = vatRRec.getList("PaymentForms");

        boolean ZaplaceniaSaRaz = false;

        for (int i = 0; i < dl.size(); i++) {

            DataRecord pfrec = (DataRecord) dl.get(i);
            DataRecord pfifrec = pfrec.getRecord("PaymentForm");
            int type = pfifrec.getInteger("Type");

            // Every form other than the first type 0 form gets zero change. For example, with
            // forms of type 1, 0, 0 and Change 5, only the second form stores 5.
            Amount alreadyReceivedFromCustomer = AmountFactory.ZERO;
            Amount alreadyReceivedFromCustomerIC = AmountFactory.ZERO;

            // the change is stored only on the first payment form of type 0
            if (!ZaplaceniaSaRaz && type == 0) {

                alreadyReceivedFromCustomer = AmountFactory.fromNumber(
                        vatRRec.getNumber("Change"));

                alreadyReceivedFromCustomerIC = AmountFactory.fromNumber(
                        vatRRec.getNumber("ChangeInCurrency"));

                ZaplaceniaSaRaz = true;
            }

            ReceiptPaymentForm dpf = new ReceiptPaymentForm();
            dpf.setPosId(dbAndrcptIds[0]);
            dpf.setReceiptId(dbAndrcptIds[1]);
            dpf.setCurrencyId(CurrencyId);
            int PaymentFormId = dbIdsFactory.toDbId(pfifrec.getRef("PaymentFormId"));
            dpf.setPaymentFormId(PaymentFormId);
            dpf.setValue(AmountFactory.fromNumber(pfrec.getNumber("Value")));
            dpf.setValueInCurrency(AmountFactory.fromNumber(pfrec.getNumber("ValueInCurrency")));
            dpf.setChange(alreadyReceivedFromCustomer);
            dpf.setChangeInCurrency(alreadyReceivedFromCustomerIC);
            dpf.setDescription(pfrec.getString("Description"));
            dpf.save(true, botconn, false);
        }

    }

    /**
     * Maps ExternalId to ReceiptItemId for this receipt's items that have an ExternalId. If two
     * rows share an ExternalId, the one read last wins.
     */
    static HashMap<String, Integer> loadExternalIds(ProductRef2 sessionRef,
            DbConnection3 botconn,
            IdentifierFactory dbIdsFactory)
            throws DbException, RecordException {

        String Query = "SELECT ReceiptItemId, ExternalId FROM ReceiptItem WHERE ReceiptId = :ReceiptId AND posId = :posId AND ExternalId is NOT NULL ";

        ArrayList xdm
                = new ArrayList();

        int[] dbAndrcptIds
                = dbIdsFactory.toDbIds(sessionRef);

        xdm.add(NamedQueryParams.param("PosId", dbAndrcptIds[0]));
        xdm.add(NamedQueryParams.param("ReceiptId", dbAndrcptIds[1]));

        HashMap<String, Integer> dl
                = new HashMap<String, Integer>();

        RecordCursor rs = NamedQueryParams.select(botconn, Query, xdm,
                (QueryOptions) null, false);

        while (rs.next()) {

            DataRecord rv = rs.current();

            // ReceiptItemId is read as an object and parsed through its text form into an integer.
            dl.put(rv.getString("ExternalId"),
                    AmountFactory.parse(
                            rv.getObject("ReceiptItemId").toString()).toInteger());
        }
        rs.close();

        return dl;
    }
}
