package pl.com.galnolix.pos72db;

import java.util.HashMap;
import unnamed.Amount;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbException;
import unnamed.RecordCursor;
import unnamed.DbConnection3;
import unnamed.IdentifierFactory;
import unnamed.RecordUtils;
import unnamed.Paths;
import unnamed.ProcessingException;
import unnamed.RecordList;
import unnamed.TimeSource;

/**
 * Frozen (parked) receipts are saved and loaded as Receipt rows plus typed ReceiptDescription
 * rows. Type 53 holds the owning pos id; types 20, 56 and 57 hold editor state.
 */
public class DbLibDocument {
    /**
     * Every method here dereferences this codec, so it must be set first. toParts yields [posId,
     * receiptId], matching fromParts(new int[]{posId, receiptId}).
     */
    static IdentifierFactory activeCodec = null;

    private static Integer cachedId = null;

    private static String insertReceiptBillSql = "INSERT INTO ReceiptBill(ReceiptId,PosId,Value,Interest,Fee ,Issuer,Reason,Barcode,Type) VALUES(?,?,?,?, ?,?,?,?,?)";

    private static String selectReceiptTypeSql = "SELECT Type ," + " IsActive FROM Receipt WHERE ReceiptId = :dReceiptId AND PosId = :dPosId ";

    static String insertReceiptLinkSql = " INSERT INTO ReceiptToReceipt  (ReceiptId,PosId,ReceiptId2,PosId2,Type) VALUES (?,?,?,?,?)";

    static String updateDocNrSql = "UPDATE Receipt SET DocNr = :docNr WHERE ReceiptId = :receiptId";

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
            pos72ReceiptDescription.setValue(String.valueOf(activeCodec.toInt(dataRecord.getContractor("DeliveryDriverId"))));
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
        if (dataRecord.hasField("ExtOperatorId") && dataRecord.getContractor("ExtOperatorId") != null && !dataRecord.getContractor("ExtOperatorId").isEmpty()) {
            ProductRef2 contractor = dataRecord.getContractor("ExtOperatorId");
            extOperatorText = String.valueOf(activeCodec.toInt(contractor));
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
        if (dataRecord.hasField("DocId") && dataRecord.getContractor("DocId") != null && !dataRecord.getContractor("DocId").isEmpty()) {
            ProductRef2 contractor = dataRecord.getContractor("DocId");
            // Only the receipt part of DocId is kept, not its pos.
            int docId = DbLibDocument.activeCodec.toParts(contractor)[1];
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
            int receiptItemId = RecordUtils.toInt(dbResultSet.current().getValue("ReceiptItemId"));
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
            LoyaltyRules.save(dbSession, posId, receiptId, dataRecord.getList(loyaltyRulesKey), activeCodec, hashMap2);
        }
        ReceiptItem.deleteRemaining(dbSession, posId, receiptId, hashMap, false);
        if (dataRecord.hasField("ParentFrozenDocId") && dataRecord.getValue("ParentFrozenDocId") != null && !dataRecord.getContractor("ParentFrozenDocId").isEmpty()) {
            int[] parentParts = DbLibDocument.getActiveCodec().toParts(dataRecord.getContractor("ParentFrozenDocId"));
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
                new DocumentLink(dataMap).insert(false, dbSession, false);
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
            int posId = activeCodec.toInt(pos);
            int originalPosId = posId;
            if (data.hasField("Editor") && data.hasField("Receipt")) {
                DataRecord receiptRecord = data.getRecord("Receipt");
                DataRecord editorRecord = data.getRecord("Editor");
                ProductRef2 frozenDocId = receiptRecord.getContractor("FrozenDocId");
                if (!frozenDocId.isEmpty()) {
                    int[] frozenParts = activeCodec.toParts(frozenDocId);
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
                int receiptId = saveReceiptHeader(sourceName, receiptRecord, posId, existingReceiptId, dbSession, releaseSession);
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
                    docNumberRecord = generateDocNumber(dbSession, activeCodec.fromParts(new int[]{posId, receiptId}), DocumentFormulaType.NON_CANCEL_RECEIPT, 0, TimeSource.now(), formulaToReceipt);
                }
                saveFrozenReceiptDetails(receiptRecord, originalPosId, receiptId, posId, dbSession, releaseSession);
                saveEditorData(editorRecord, receiptId, posId, dbSession, releaseSession);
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
                DataMap receiptMap = (DataMap) loadReceiptHeader(dbSession, receiptId, posId, false);
                receiptMap.put("PosNumber", posRecord.getNumber());
                // Customer id 0 means no customer and maps to the codec's empty id.
                if (receipt.getCustomerId().intValue() == 0) {
                    receiptMap.put("CustomerId", activeCodec.empty());
                } else {
                    receiptMap.put("CustomerId", activeCodec.fromInt(receipt.getCustomerId().intValue()));
                }
                receiptMap.put("PostalCode", receipt.getPostalCode());
                receiptMap.put("ValueDiscount", receipt.getValueDiscount().value());
                receiptMap.put("TotalBrutto", receipt.getTotalBrutto().value());
                receiptMap.put("TotalNetto", receipt.getTotalNetto().value());
                receiptMap.put("DepositSold", receipt.getDepositSold().value());
                receiptMap.put("DepositReturned", receipt.getDepositReturned().value());
                receiptMap.put("TotalToPay", receipt.getTotalToPay().value());
                receiptMap.put("TotalBill", receipt.getTotalBill().value());
                receiptMap.put("TotalPrepaid", receipt.getTotalPrepaid().value());
                receiptMap.put("DiscountRoundupMethod", receipt.getDiscountRoundupMethod());
                receiptMap.put("CustomerCardCode", receipt.getCustomerCardCode());
                receiptMap.put("OperatorId", activeCodec.fromInt(receipt.getOperatorId().intValue()));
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
                description.load(dbSession, false);
                // discount type;discount value;price level;customer modified;container id
                String[] editorParts = description.getValue().split("[;]");
                editorMap.put("LocDiscountType", editorParts[0]);
                editorMap.put("LocDiscountValue", Amount.parse(editorParts[1]).value());
                editorMap.put("LocCurrentPriceLevel", new Integer(Integer.parseInt(editorParts[2])));
                if (editorParts[3].equalsIgnoreCase("true")) {
                    editorMap.put("LocIsCustomerModified", new Boolean(true));
                } else {
                    editorMap.put("LocIsCustomerModified", new Boolean(false));
                }
                editorMap.put("ContainerId", new Integer(Integer.parseInt(editorParts[4])));
                description.setType(new Integer(56));
                description.load(dbSession, false);
                // Boolean.valueOf yields true only for "true" in any case; null or any other text
                // gives false.
                editorMap.put("LockedForEdition", Boolean.valueOf(description.getValue()));
                description.setType(new Integer(57));
                description.load(dbSession, false);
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
            int[] frozenParts = getActiveCodec().toParts(frozenDocId);
            int posId = frozenParts[0];
            int receiptId = frozenParts[1];
            if (useTransaction) {
                beginTransaction(dbSession);
            }
            Pos72ReceiptDescription description = new Pos72ReceiptDescription();
            description.setReceiptId(Integer.valueOf(receiptId));
            description.setPosId(Integer.valueOf(posId));
            description.setType(Integer.valueOf(53));
            description.setValue(Integer.toString(activeCodec.toInt(ownerPos)));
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

}
