package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.util.HashMap;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.AmountFactory;
import unnamed.Paths;
import unnamed.IdentifierFactory;
import unnamed.ValueUtils;

public class DbLibDocument {
    // zamienia identyfikatory rekordów na identyfikatory w bazie pos72
    static IdentifierFactory idMapper = null;
	
	private static Integer cachedId = null;
	/**
	 * This query binds named parameters :dReceiptId and :dPosId. The insert below uses positional
	 * placeholders in column order ReceiptId, PosId, ReceiptId2, PosId2, Type.
	 */
	private static String receiptTypeQuery = "SELECT Type , IsActive FROM Receipt WHERE ReceiptId = :dReceiptId AND PosId = :dPosId ";
	static String insertReceiptToReceiptSql = " INSERT INTO ReceiptToReceipt  (ReceiptId,PosId,ReceiptId2,PosId2,Type) VALUES (?,?,?,?,?)";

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
                if (!ValueUtils.equalsObject(receipt.getOperatorId(), idMapper.toDbId(dOrigFilter.getContractor("OperatorId"))))
                    return false;

            if (dOrigFilter.hasField("CustomerId"))
                if (!ValueUtils.equalsObject(receipt.getCustomerId(), getIdMapper().toDbId(dOrigFilter.getContractor("CustomerId"))))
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
                if (!ValueUtils.equalsAmount(receipt.getTotalToPay(), AmountFactory.create(dOrigFilter.getBigDecimal("TotalToPay"))))
                    return false;

            if (dOrigFilter.hasField("TotalBrutto"))
                if (!ValueUtils.equalsAmount(receipt.getTotalBrutto(), AmountFactory.create(dOrigFilter.getBigDecimal("TotalBrutto"))))
                    return false;

            if (dOrigFilter.hasField("TotalNetto"))
                if (!ValueUtils.equalsAmount(receipt.getTotalNetto(), AmountFactory.create(dOrigFilter.getBigDecimal("TotalNetto"))))
                    return false;

            if (dOrigFilter.hasField("TotalBill"))
                if (!ValueUtils.equalsAmount(receipt.getTotalBill(), AmountFactory.create(dOrigFilter.getBigDecimal("TotalBill"))))
                    return false;

            if (dOrigFilter.hasField("TotalPrepaid"))
                if (!ValueUtils.equalsAmount(receipt.getTotalPrepaid(), AmountFactory.create(dOrigFilter.getBigDecimal("TotalPrepaid"))))
                    return false;

            if (dOrigFilter.hasField("ValueDiscount"))
                if (!ValueUtils.equalsAmount(receipt.getValueDiscount(), AmountFactory.create(dOrigFilter.getBigDecimal("ValueDiscount"))))
                    return false;

            if (dOrigFilter.hasField("DepositSold"))
                if (!ValueUtils.equalsAmount(receipt.getDepositSold(), AmountFactory.create(dOrigFilter.getBigDecimal("DepositSold"))))
                    return false;

            if (dOrigFilter.hasField("DepositReturned"))
                if (!ValueUtils.equalsAmount(receipt.getDepositReturned(), AmountFactory.create(dOrigFilter.getBigDecimal("DepositReturned"))))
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
        entry.setRecordId(new Integer(iReceptId));
        entry.setItemOrdinal(new Integer(iPosId));

        // Missing or null fields fall back to defaults: "" for the discount type, 0 for value and
        // price level, false for the flags and -1 for the container.
        String locDiscountType = null;
        if (dBill.containsField("LocDiscountType") && dBill.getString("LocDiscountType") != null) {
            locDiscountType = dBill.getString("LocDiscountType");
        } else {
            locDiscountType = "";
        }

        BigDecimal locDiscountValue = null;
        if (dBill.containsField("LocDiscountValue") && dBill.getBigDecimal("LocDiscountValue") != null) {
            locDiscountValue = dBill.getBigDecimal("LocDiscountValue");
        } else {
            locDiscountValue = new BigDecimal(0);
        }

        Integer locCurrentPriceLevel = null;
        if (dBill.containsField("LocCurrentPriceLevel") && dBill.getInteger("LocCurrentPriceLevel") != null) {
            locCurrentPriceLevel = dBill.getInteger("LocCurrentPriceLevel");
        } else {
            locCurrentPriceLevel = new Integer(0);
        }

        boolean locIsCustomerModified = false;
        if (dBill.containsField("LocIsCustomerModified") && dBill.getBoolean("LocIsCustomerModified") != null) {
            locIsCustomerModified = dBill.getBoolean("LocIsCustomerModified");
        }

        Integer containerId = null;
        if (dBill.containsField("ContainerId") && dBill.getInteger("ContainerId") != null) {
            containerId = dBill.getInteger("ContainerId");
        } else {
            containerId = new Integer(-1);
        }

        String kosOrderStatus = null;
        if (dBill.containsField("KOS_OrderStatus") && dBill.getString("KOS_OrderStatus") != null) {
            kosOrderStatus = dBill.getString("KOS_OrderStatus");
        } else {
            // The KOS defaults are the four-letter text "NULL", not a database null.
            kosOrderStatus = "NULL";
        }

        String kosOperatorLogin = null;
        if (dBill.containsField("KOS_OperatorLogin") && dBill.getString("KOS_OperatorLogin") != null) {
            kosOperatorLogin = dBill.getString("KOS_OperatorLogin");
        } else {
            kosOperatorLogin = "NULL";
        }

        String kosDoneMessage = null;
        if (dBill.containsField("KOS_DoneMessage") && dBill.getString("KOS_DoneMessage") != null) {
            kosDoneMessage = dBill.getString("KOS_DoneMessage");
        } else {
            kosDoneMessage = "NULL";
        }

        // The lock flags are stored as the text "true" or "false".
        String lockedForEdition = Boolean.toString(false);
        if (dBill.containsField("LockedForEdition") && dBill.getBoolean("LockedForEdition") != null) {
            lockedForEdition = Boolean.toString(dBill.getBoolean("LockedForEdition"));
        }

        String lockedForEditionGastro = Boolean.toString(false);
        if (dBill.containsField("LockedForEditionGastro") && dBill.getBoolean("LockedForEditionGastro") != null) {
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
        entry.setFieldCode(new Integer(20));
        entry.save(dbConnection, "", false, new String[] { "" });

        entry.setValue(kosOrderStatus);
        entry.setFieldCode(new Integer(42));
        entry.save(dbConnection, "", false, new String[] { "" });

        entry.setValue(kosOperatorLogin);
        entry.setFieldCode(new Integer(43));
        entry.save(dbConnection, "", false, new String[] { "" });

        entry.setValue(kosDoneMessage);
        entry.setFieldCode(new Integer(44));
        entry.save(dbConnection, "", false, new String[] { "" });

        entry.setValue(lockedForEdition);
        entry.setFieldCode(new Integer(56));
        entry.save(dbConnection, "", false, new String[] { "" });

        entry.setValue(lockedForEditionGastro);
        entry.setFieldCode(new Integer(57));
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
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("FrozenReceiptItemId")
                    && ((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("FrozenReceiptItemId").intValue() != -1) {
                idOfItem = ((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("FrozenReceiptItemId");
            } else if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("ReceiptItemId")) {
                idOfItem = ((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("ReceiptItemId");
            }

            if (idOfItem != null) {
                item.setReceiptItemId(idOfItem);
            }
            

            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("DiscountValue"))
            	item.setDiscountValue(AmountFactory.create(((DataRecord) lReceiptItemDataRecord.get(x)).getBigDecimal("DiscountValue")));
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("DiscountType"))
                item.setDiscountType(Integer.valueOf(((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("DiscountType").intValue()));
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("TotalDiscount"))
            	item.setTotalDiscount(AmountFactory.create(((DataRecord) lReceiptItemDataRecord.get(x)).getBigDecimal("TotalDiscount")));
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("TotalBrutto"))
            	item.setTotalBrutto(AmountFactory.create(((DataRecord) lReceiptItemDataRecord.get(x)).getBigDecimal("TotalBrutto")));
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("TotalNetto"))
            	item.setTotalNetto(AmountFactory.create(((DataRecord) lReceiptItemDataRecord.get(x)).getBigDecimal("TotalNetto")));
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("ProductId")) {
                ProductRef2 product = ((DataRecord) lReceiptItemDataRecord.get(x)).getContractor("ProductId");
                item.setProductId(Integer.valueOf(getIdMapper().toDbId(product)));
            }
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("ProductType"))
                item.setProductType(((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("ProductType"));
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("Barcode"))
                item.setBarcode(((DataRecord) lReceiptItemDataRecord.get(x)).getString("Barcode"));

            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("VatRateValue"))
            	item.setVatRateValue(AmountFactory.create(((DataRecord) lReceiptItemDataRecord.get(x)).getBigDecimal("VatRateValue")));

            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("Quantity"))
                item.setQuantity(AmountFactory.create(((DataRecord) lReceiptItemDataRecord.get(x)).getBigDecimal("Quantity")));

            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("BasePrice"))
                item.setBasePrice(AmountFactory.create(((DataRecord) lReceiptItemDataRecord.get(x)).getBigDecimal("BasePrice")));

            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("Price"))
                item.setPrice(AmountFactory.create(((DataRecord) lReceiptItemDataRecord.get(x)).getBigDecimal("Price")));

            // SellPrice is copied only when its value is non-null, unlike the other amount fields.
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("SellPrice") && ((DataRecord) lReceiptItemDataRecord.get(x)).getValue("SellPrice") != null)
                item.setSellPrice(AmountFactory.create(((DataRecord) lReceiptItemDataRecord.get(x)).getBigDecimal("SellPrice")));
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("Storno"))
                item.setStorno(((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("Storno"));

            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("PriceMin"))
            	item.setPriceMin(AmountFactory.create(((DataRecord) lReceiptItemDataRecord.get(x)).getBigDecimal("PriceMin")));
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("isReturn"))
                item.setIsReturn(((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("isReturn"));

            // These names are handed to save together with the item, which is saved under the
            // current session login.
            String[] fieldsToRemove = {"ItemType", "RemainingQuantity","DiscountedPrice","CalcType", "ExpireDate", "ExternalId"};
            id = item.save(dbConnection, dbConnection.getLogin(), false, fieldsToRemove);
            // Keys of remainingItemsToBeDeleted are item ids as decimal text, so removal must use
            // the same form. Whatever is left after the loop was not saved in this call.
            remainingItemsToBeDeleted.remove(Integer.toString(id.intValue()));
            
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("ParentUUID")) {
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

            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("UUID")) {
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
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("VatRateTaxFree")) {
                builder.append(((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("VatRateTaxFree").toString());
                builder.append(";");
            }

            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("VatRateId")) {
                // The VAT rate contractor is stored by its pos72 id, not by the record id.
                int iVatRateId = idMapper.toDbId(((DataRecord) lReceiptItemDataRecord.get(x)).getContractor("VatRateId"));
                builder.append(new Integer(iVatRateId).toString());
                builder.append(";");
            }

            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("LoyaltyPointsPrice")) {
                builder.append(((DataRecord) lReceiptItemDataRecord.get(x)).getBigDecimal("LoyaltyPointsPrice").toString());
                builder.append(";");
            }
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("ValueDiscountInPrice")) {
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
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("GastroComments")) {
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
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("ModifiedForKitchen")) {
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

            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("SentToKitchen")) {
                boolean sentToKitchen = ((DataRecord) lReceiptItemDataRecord.get(x)).getBoolean("SentToKitchen");
                ItemInfoWriter.deleteInfo(DescriptionType.SENT_TO_KITCHEN, iPosId, iReceptId,  id.intValue(),dbConnection, false);
                ItemInfoWriter.writeInfo(String.valueOf(sentToKitchen),
                        DescriptionType.SENT_TO_KITCHEN, iPosId, iReceptId, id, dbConnection, false);
            }

            // String.valueOf of a null String gives "null", so a null StornoTypeForKitchen is
            // stored as that text. The same holds for a null ItemOrderForKitchen below.
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("StornoTypeForKitchen")) {
                String stornoTypeForKitchen = ((DataRecord) lReceiptItemDataRecord.get(x)).getString("StornoTypeForKitchen");
                ItemInfoWriter.deleteInfo(DescriptionType.STORNO_TYPE_FOR_KITCHEN, iPosId, iReceptId,  id.intValue(),dbConnection, false);
                ItemInfoWriter.writeInfo(String.valueOf(stornoTypeForKitchen),
                        DescriptionType.STORNO_TYPE_FOR_KITCHEN, iPosId, iReceptId, id, dbConnection, false);
            }

            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("LotId")) {
                ProductRef2 lotId = ((DataRecord) lReceiptItemDataRecord.get(x)).getContractor("LotId");
                // An empty LotId is skipped and any lot stored earlier is kept.
                if (!lotId.isEmpty()) {  
                    int nLotId = idMapper.toDbId(lotId);
                    ItemInfoWriter.deleteInfo(DescriptionType.LOT_ID, iPosId, iReceptId,  id.intValue(),dbConnection, false);
                    ItemInfoWriter.writeInfo(Integer.toString(nLotId),DescriptionType.LOT_ID, iPosId, iReceptId, id, dbConnection, false);
                }
            }
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("ItemOrderForKitchen")) {
                Integer itemOrderForKitchen = ((DataRecord) lReceiptItemDataRecord.get(x)).getInteger("ItemOrderForKitchen");
                ItemInfoWriter.deleteInfo(17, iPosId, iReceptId,  id.intValue(),dbConnection, false);
                ItemInfoWriter.writeInfo(String.valueOf(itemOrderForKitchen),
                        17, iPosId, iReceptId, id, dbConnection, false);
            }
            
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("CommentsToItem")) {
                String commentsToItem = ((DataRecord) lReceiptItemDataRecord.get(x)).getString("CommentsToItem");
                ItemInfoWriter.deleteInfo(18, iPosId, iReceptId,  id.intValue(),dbConnection, false);
                ItemInfoWriter.writeInfo(commentsToItem,
                        18, iPosId, iReceptId, id, dbConnection, false);
            }
            
            // The component UUID is written only when it is non-null. Otherwise a value stored
            // earlier stays.
            if (((DataRecord) lReceiptItemDataRecord.get(x)).containsField("SkladnikZestawuProduktUUID") &&  ((DataRecord) lReceiptItemDataRecord.get(x)).getString("SkladnikZestawuProduktUUID") != null ) {
                String UUIDComponent = ((DataRecord) lReceiptItemDataRecord.get(x)).getString("SkladnikZestawuProduktUUID");
                ItemInfoWriter.deleteInfo(21, iPosId, iReceptId,  id.intValue(),dbConnection, false);
                ItemInfoWriter.writeInfo(UUIDComponent,
                        21, iPosId, iReceptId, id, dbConnection, false);
            }
        }
        
        return savedReceiptItems;
    }

}
