package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.Paths;
import unnamed.PointsRules2;
import unnamed.ProductRef2;
import unnamed.RecordException;
import unnamed.ValueType;

public class DbLibDocument {
    
    static String insertReceiptToReceiptSql = 
            " INSERT INTO ReceiptToReceipt "
            +" (ReceiptId,PosId,ReceiptId2,PosId2,Type) VALUES (?,?,?,?,?)";
    
    static private String selectReceiptTypeSql = 
            "SELECT Type , IsActive" +
            " FROM Receipt" +
            " WHERE ReceiptId = :dReceiptId AND PosId = :dPosId ";
    
    private static Integer cachedId = null;	
    
    /**
     * buildReceipt and buildDocItem dereference this shared mapper without a check, so it must be
     * set before either runs.
     */
    static IdentifierFactory activeRgb = null;

    /**
     * Builds one item struct from the current ReceiptItem row. Every monetary getter is passed
     * through toBigDecimal, so each must be non-null.
     */
    static private DataRecord buildDocItem(
            final ReceiptItem receiptItem, DbConnection3 sess, final int posId, final int receiptId,
            Map<Integer, String> infoPrzedmiot, String infoStorneItem, String uwagiStorneItem,
            String uuid, String stornoZkuznia, boolean uwagiGastro, String stornoZkuzniaType,
            boolean znakiIlabel, String autoPromo, ProductRef2 autoPromoLotId, String poKrokuOrderForKitchen,
            String commentsToItem, String skladnikZestawuProduktUUID, boolean eksportKontrolowany) {

        DataMap receiptItemStruct = new DataMap();
        // A fresh mapper is used only for ProductId. VatRateId goes through the shared activeRgb.
        IdentifierFactory docIdMapper = IdentifierFactories.create();

        // DiscountValue
        receiptItemStruct.put("DiscountValue", receiptItem.getDiscountValue().toBigDecimal());
        // DiscountType
        receiptItemStruct.put("DiscountType", receiptItem.getDiscountType());
        // TotalDiscount
        receiptItemStruct.put("TotalDiscount", receiptItem.getTotalDiscount().toBigDecimal());
        // TotalBrutto
        receiptItemStruct.put("TotalBrutto", receiptItem.getTotalBrutto().toBigDecimal());
        // TotalNetto
        receiptItemStruct.put("TotalNetto", receiptItem.getTotalNetto().toBigDecimal());
        // ProductId
        receiptItemStruct.put("ProductId", docIdMapper.toRef(receiptItem.getProductId().intValue()));
        // ProductType
        receiptItemStruct.put("ProductType", receiptItem.getProductType());
        // Barcode
        receiptItemStruct.put("Barcode", receiptItem.getBarcode());
        // VatRateValue
        receiptItemStruct.put("VatRateValue", receiptItem.getVatRateValue().toBigDecimal());
        // Quantity
        receiptItemStruct.put("Quantity", receiptItem.getQuantity().toBigDecimal());
        // BasePrice
        receiptItemStruct.put("BasePrice", receiptItem.getBasePrice().toBigDecimal());
        // Price
        receiptItemStruct.put("Price", receiptItem.getPrice().toBigDecimal());
        // SellPrice
        receiptItemStruct.put("SellPrice", receiptItem.getSellPrice().toBigDecimal());
        // Storno
        receiptItemStruct.put("Storno", receiptItem.getStorno());
        // PriceMin
        receiptItemStruct.put("PriceMin", receiptItem.getPriceMin().toBigDecimal());
        // isReturn
        receiptItemStruct.put("isReturn", receiptItem.getIsReturn());
        // ReceiptItemId
        receiptItemStruct.put("ReceiptItemId", receiptItem.getReceiptItemId());

        // VatRateTaxFree, VatRateId, LoyaltyPointsPrice, ValueDiscountInPrice
        String inf = null;
        // Per-item storno info takes precedence over the receipt-wide map, which is keyed by
        // ReceiptItemId.
        if ((infoStorneItem != null) && (!infoStorneItem.isEmpty()))
            inf = infoStorneItem;
        else
            inf = infoPrzedmiot.get(receiptItem.getReceiptItemId());

        if (inf != null) {
            // The value has the form "taxFree;vatRateId;loyaltyPrice[;discountInPrice]". For
            // example "0;3;1.50;0.20" gives VatRateTaxFree 0, VatRateId as the ref of 3,
            // LoyaltyPointsPrice 1.50 and ValueDiscountInPrice 0.20. At least three fields are
            // required.
            String[] zStorne = inf.split("[;]");

            // VatRateTaxFree
            receiptItemStruct.put("VatRateTaxFree", Integer.valueOf(Integer.parseInt(zStorne[0])));
            // VatRateId
            receiptItemStruct.put("VatRateId", activeRgb.toRef(Integer.parseInt(zStorne[1])));
            // LoyaltyPointsPrice
            BigDecimal val = new BigDecimal(zStorne[2]);
            receiptItemStruct.put("LoyaltyPointsPrice", val);
            // ValueDiscountInPrice
            if (zStorne.length >= 4) {
                // String.split drops trailing empty parts, so "0;3;1.50;" yields three fields and
                // ValueDiscountInPrice falls back to 0.
                val = new BigDecimal(zStorne[3]);
                receiptItemStruct.put("ValueDiscountInPrice", val);
            } else
                receiptItemStruct.put("ValueDiscountInPrice", BigDecimal.valueOf(0));
        }

        // GastroComments
        if (uwagiStorneItem != null) {
            String[] zGastroComments = Paths.split(uwagiStorneItem, "[;]");
            if (zGastroComments.length > 0) {
                DataList gastroComments = new DataList(ValueType.STRING);
                for (String poz : zGastroComments) {
                    // Entries that are blank after trimming are skipped, and the rest are kept
                    // untrimmed. If every entry is blank, an empty list is still added.
                    if (poz.trim().length() > 0) {
                        try {
                            gastroComments.add(poz);
                        } catch (RecordException e) {
                            // A failed add is printed and skipped, so the list may be partial
                            // while the item is still built.
                            e.printStackTrace();
                        }
                    }
                }
                receiptItemStruct.put("GastroComments", gastroComments);
            }
        }

        // ParentUUID
        if ((stornoZkuznia != null) && (!stornoZkuznia.isEmpty()))
            receiptItemStruct.put("ParentUUID", stornoZkuznia);

        // UUID
        if ((uuid != null) && (!uuid.isEmpty()))
            receiptItemStruct.put("UUID", uuid);

        // ParentReceiptItemId
        if ((autoPromo != null) && (!autoPromo.isEmpty()))
            receiptItemStruct.put("ParentReceiptItemId", Integer.valueOf(Integer.parseInt(autoPromo)));

        // ModifiedForKitchen
        receiptItemStruct.put("ModifiedForKitchen", Boolean.valueOf(uwagiGastro));
        // SentToKitchen
        receiptItemStruct.put("SentToKitchen", Boolean.valueOf(znakiIlabel));
        // itemBlockSendToKitchen
        receiptItemStruct.put("itemBlockSendToKitchen", Boolean.valueOf(eksportKontrolowany));
        // StornoTypeForKitchen
        receiptItemStruct.put("StornoTypeForKitchen", stornoZkuzniaType);
        // LotId
        if (autoPromoLotId != null)
            receiptItemStruct.put("LotId", autoPromoLotId);

        // ItemOrderForKitchen
        if ((poKrokuOrderForKitchen != null) && (!poKrokuOrderForKitchen.isEmpty()))
            receiptItemStruct.put("ItemOrderForKitchen", Integer.valueOf(Integer.parseInt(poKrokuOrderForKitchen)));

        // CommentsToItem
        receiptItemStruct.put("CommentsToItem", commentsToItem);

        // SkladnikZestawuProduktUUID
        receiptItemStruct.put("SkladnikZestawuProduktUUID", skladnikZestawuProduktUUID);

        // ParentUUID, UUID, ParentReceiptItemId, ItemOrderForKitchen and LotId are added only when
        // present. CommentsToItem, SkladnikZestawuProduktUUID and StornoTypeForKitchen are added
        // even when null. A non-numeric autoPromo or kitchen order value throws
        // NumberFormatException, which buildReceipt turns into a DbException.
        return receiptItemStruct;

    }

    /**
     * Assembles the receipt stored under posId and receiptId into one document. Any exception is
     * rethrown as a DbException carrying the original as its cause. When standardowyAll is true
     * the session is closed in finally, on failure as well, so the caller must not use it
     * afterwards.
     */
    public static DataRecord buildReceipt(DbConnection3 sess, int posId, int receiptId, boolean standardowyAll) throws DbException {
        try {

            DataMap document = new DataMap();

            // This single description object is reused for every type. setType must come before
            // each select, and getValue must be read before the next select replaces the value.
            Pos72ReceiptDescription descriptions = new Pos72ReceiptDescription();
            descriptions.setPosId(Integer.valueOf(posId));
            descriptions.setReceiptId(Integer.valueOf(receiptId));

            int[] s = new int[2];
            s[0] = receiptId;
            s[1] = posId;
            document.put("FrozenDocId", activeRgb.toDocRef(s));

            // A new DocId is issued on every call, so building the same receipt twice gives
            // different DocIds but the same FrozenDocId.
            document.put("DocId", activeRgb.newDocId());
            String v;

            // TransactionUUID - 46
            descriptions.setType(Integer.valueOf(46));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if ((v != null) && (!v.isEmpty()))
                document.put("TransactionUUID", v);

            // Airline Info - 16
            descriptions.setType(Integer.valueOf(16));
            descriptions.select(sess, false);
            String AirlineInfo = descriptions.getValue();
            if ((AirlineInfo != null) && (AirlineInfo.trim().length() > 0)) {
                // The parser output is read by index: 0 airline code, 1 flight, 2 airport, 3
                // customer status (which must be an integer) and 5 boarding card. Index 4 is not
                // used.
                String[] zAI = AirlineInfoParser.parse(AirlineInfo);

                document.put("AirlineCode", zAI[0]);
                document.put("AirlineCustomerStatus", Integer.valueOf(Integer.parseInt(zAI[3])));
                document.put("FlightNumber", zAI[1]);
                document.put("BoardingCardNumber", zAI[5]);
                document.put("TargetAirport", zAI[2]);
            }

            // CarType
            descriptions.setType(Integer.valueOf(7));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null)
                document.put("CarType", v);

            // PetrolComment
            descriptions.setType(Integer.valueOf(6));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null)
                document.put("PetrolComment", v);

            // Mileage
            descriptions.setType(Integer.valueOf(5));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null)
                document.put("Mileage", v);

            // CarDriverName
            descriptions.setType(Integer.valueOf(4));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null)
                document.put("CarDriverName", v);

            // CarLicensePlate
            descriptions.setType(Integer.valueOf(3));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null)
                document.put("CarLicensePlate", v);

            // KitchenOrderNumber
            descriptions.setType(Integer.valueOf(11));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if ((v != null) && (v.trim().length() > 0))
                document.put("KitchenOrderNumber", v);
            else {
                descriptions.setType(Integer.valueOf(39));
                descriptions.select(sess, false);
                String k1 = descriptions.getValue();
                descriptions.setType(Integer.valueOf(40));
                descriptions.select(sess, false);
                String k2 = descriptions.getValue();
                descriptions.setType(Integer.valueOf(41));
                descriptions.select(sess, false);
                String k3 = descriptions.getValue();
                if ((k1 != null) && (k2 != null)
                        && (k3 != null)
                        && (!k1.isEmpty())
                        && (!k2.isEmpty())
                        && (!k3.isEmpty())) {
                    // For example the parts "A", "12" and "3" give "A;12;3". If any part is null
                    // or empty, KitchenOrderNumber is left out.
                    document.put("KitchenOrderNumber", String.format("%s;%s;%s", k1, k2, k3));
                }
            }

            // GastroTableNumber
            descriptions.setType(Integer.valueOf(19));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if ((v != null) && (v.length() > 0)) {
                // The value must be an integer. A parse failure aborts the whole build as a
                // DbException.
                document.put("GastroTableNumber", Integer.valueOf(Integer.parseInt(v)));
            }

            // Description
            descriptions.setType(Integer.valueOf(10));
            descriptions.select(sess, false);
            String descriptionText = descriptions.getValue();
            if (descriptionText != null)
                document.put("Description", descriptionText);

            // KitchenComment
            descriptions.setType(Integer.valueOf(18));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null)
                document.put("KitchenComment", v);

            // ApplicationType
            descriptions.setType(Integer.valueOf(35));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            // An empty value falls back to "PcPos", so ApplicationType is always present.
            if (v.length() == 0)
                v = "PcPos";
            document.put("ApplicationType", v);

            // AnswersOnFinish
            descriptions.setType(Integer.valueOf(17));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null)
                document.put("AnswersOnFinish", v);

            // LoyaltyTransactionId
            descriptions.setType(Integer.valueOf(112));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null)
                document.put("LoyaltyTransactionId", v);

            // DeliveryDriverId
            descriptions.setType(Integer.valueOf(114));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if ((v != null) && (v.length() > 0)) {
                // The value is trimmed before parsing, unlike GastroTableNumber.
                document.put("DeliveryDriverId", activeRgb.toRef(Integer.parseInt(v.trim())));
            }

            // ItemGroups : ItemGroupMap
            descriptions.setType(Integer.valueOf(21));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if ((v != null) && (v.trim().length() > 0)) {
                // The value has the form "groups|map". Groups are separated by '+' and numbers
                // within a group by ','. For example "1,2+3|1,10+2,20" gives ItemGroups
                // [[1,2],[3]] and ItemGroupMap [{Key 1, Value 10}, {Key 2, Value 20}]. Text must
                // follow the '|', because split drops a trailing empty part and zv[1] is read
                // directly.
                String[] zv = v.split("[|]");
                String items = zv[0];
                String iMap = zv[1];
                // items
                if ((items != null) && (items.trim().length() > 0)) {
                    String[] grupy = items.split("[+]");
                    DataList javaItemGrups = new DataList(ValueType.TABLE);
                    for (int i = 0; i < grupy.length; i++) {
                        DataList javaItemGrup = new DataList(ValueType.INTEGER);

                        String[] grupa = grupy[i].split("[,]");
                        int[] intgrup = new int[grupa.length];
                        for (int j = 0; j < intgrup.length; j++)
                            intgrup[j] = Integer.parseInt(grupa[j]);

                        for (int j = 0; j < intgrup.length; j++)
                            javaItemGrup.add(Integer.valueOf(intgrup[j]));
                        javaItemGrups.add(javaItemGrup);
                    }
                    document.put("ItemGroups", javaItemGrups);
                }
                if ((iMap != null) && (iMap.trim().length() > 0)) {
                    String[] ograny = iMap.split("[+]");
                    DataList javaItemGroupMap = new DataList(ValueType.STRUCT);
                    for (int i = 0; i < ograny.length; i++) {
                        String[] ograna = ograny[i].split("[,]");
                        Integer[] iograna = new Integer[ograna.length];
                        for (int j = 0; j < iograna.length; j++)
                            iograna[j] = Integer.valueOf(Integer.parseInt(ograna[j]));

                        DataMap javaOgrana = new DataMap();
                        // Each map pair needs at least two numbers. Any further numbers are
                        // ignored.
                        javaOgrana.put("Key", iograna[0]);
                        javaOgrana.put("Value", iograna[1]);

                        javaItemGroupMap.add(javaOgrana);
                    }
                    document.put("ItemGroupMap", javaItemGroupMap);

                }
            }

            // ExtOperatorId, CustomerCardValidDate, DateTime
            descriptions.setType(Integer.valueOf(22));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (descriptionText != null) {

                // The fields are "extOperatorId;validDateMillis;cardNumber;_;dateTimeMillis". A
                // literal "null" in any of the first three marks it as absent, and field 3 is not
                // read. Field 4 is always parsed as epoch milliseconds, so DateTime is always set.
                String[] zp = v.split("[;]");
                ProductRef2 ExtOperatorId = null;
                if (!zp[0].equalsIgnoreCase("null"))
                    ExtOperatorId = activeRgb.toRef(Integer.parseInt(zp[0]));
                Date CustomerCardValidDate = null;
                if (!zp[1].equalsIgnoreCase("null"))
                    CustomerCardValidDate = new Date(Long.parseLong(zp[1]));
                String CustomerCardNumber;
                if (!zp[2].equalsIgnoreCase("null"))
                    CustomerCardNumber = zp[2];
                Date DateTime = new Date(Long.parseLong(zp[4]));

                if (ExtOperatorId != null)
                    document.put("ExtOperatorId", ExtOperatorId);
                if (CustomerCardValidDate != null)
                    document.put("CustomerCardValidDate", CustomerCardValidDate);
                document.put("DateTime", DateTime);
            }

            // CustomerNip
            descriptions.setType(Integer.valueOf(34));
            descriptions.select(sess, false);
            v = descriptions.getValue();
            if (v != null) {
                document.put("CustomerNip", v);

            }

            // AdditionalLoyaltyCoupon
            Pos72ReceiptCoupon couponsTable = new Pos72ReceiptCoupon();
            couponsTable.setPosId(Integer.valueOf(posId));
            couponsTable.setReceiptId(Integer.valueOf(receiptId));

            couponsTable.select(sess, false);
            DataList Cp = new DataList(ValueType.STRING);
            boolean exist = false;
            while (couponsTable.next()) {
                Cp.add(couponsTable.getCouponCode());
                exist = true;
            }
            // The coupon list is added only when at least one coupon row exists. LoyaltyWebRules
            // and BillInfo are always added, even when empty.
            if (exist)
                document.put("AdditionalLoyaltyCoupon", Cp);

            // LoyaltyWebRules
            ArrayList<LoyaltyRules> pointsRules = LoyaltyRules.load(sess, receiptId, posId, false);

            DataList webRules = new DataList(ValueType.STRUCT);

            for (LoyaltyRules pointsRule : pointsRules) {
                // Each rule loads its own items by rule id and rule type.
                webRules.add(PointsRules2.toRecord(PointsRules2.fromRules(pointsRule,
                        LoyaltyRuleItems.load(sess, receiptId, posId, pointsRule.getRuleId(), pointsRule.getRuleType()),
                        getActiveRgb())));
            }
            document.put("LoyaltyWebRules", webRules);

            // BillInfo
            Pos72ReceiptBillEntity pos72ReceiptBillEntity = new Pos72ReceiptBillEntity();
            pos72ReceiptBillEntity.setPosId(Integer.valueOf(posId));
            pos72ReceiptBillEntity.setReceiptId(Integer.valueOf(receiptId));

            pos72ReceiptBillEntity.select(sess, false);
            DataList bi = new DataList(ValueType.STRUCT);
            while (pos72ReceiptBillEntity.next()) {

                DataMap billStore = new DataMap();
                billStore.put("Value", pos72ReceiptBillEntity.getValue().toBigDecimal());
                billStore.put("Interest", pos72ReceiptBillEntity.getInterest().toBigDecimal());
                billStore.put("Fee", pos72ReceiptBillEntity.getFee().toBigDecimal());
                billStore.put("Reason", new String(pos72ReceiptBillEntity.getReason()));
                billStore.put("Issuer", new String(pos72ReceiptBillEntity.getIssuer()));
                billStore.put("Barcode", new String(pos72ReceiptBillEntity.getBarcode()));

                bi.add(billStore);

            }
            document.put("BillInfo", bi);

            // ParentFrozenDocId
            DocumentLink doc = new DocumentLink();
            doc.setPosId(posId);
            doc.setReceiptId(receiptId);
            doc.setLinkType(14);

            // ParentFrozenDocId is set only when a link row of type 14 exists for this receipt.
            if (doc.select(sess, false)) {
                int[] parent = new int[2];
                parent[0] = doc.getLinkedReceiptId();
                parent[1] = doc.getLinkedPosId();
                document.put("ParentFrozenDocId", activeRgb.toDocRef(parent));
            }

            // DocItems, DeletedDocItems
            ReceiptItem receiptItem = new ReceiptItem();
            receiptItem.setPosId(Integer.valueOf(posId));
            receiptItem.setReceiptId(Integer.valueOf(receiptId));

            receiptItem.select(sess, false);
            DataList docItems = new DataList(ValueType.STRUCT);
            DataList deletedDocItems = new DataList(ValueType.STRUCT);

            // Informo stornie
            descriptions.setType(Integer.valueOf(23));
            descriptions.select(sess, false);
            String AllInfo = descriptions.getValue();

            // Each entry of the type 23 value has the form "itemId;rest", and entries are
            // separated by '|'. For example "5;0;3;1.50|7;1;2;0.00" maps 5 to "0;3;1.50" and 7 to
            // "1;2;0.00". An entry with no ';' or a non-numeric id is dropped by the catch below,
            // and a repeated id keeps the later entry.
            Map<Integer, String> mapaStorno = new HashMap<Integer, String>();
            String[] infoStorno = AllInfo.split("[|]");
            for (int i = 0; i < infoStorno.length; i++)
                try {
                    if (infoStorno[i].length() > 0) {
                        String kk = infoStorno[i].substring(0, infoStorno[i].indexOf(";"));
                        mapaStorno.put(Integer.valueOf(Integer.parseInt(kk)), infoStorno[i]
                                .substring(infoStorno[i].indexOf(";") + 1));
                    }
                } catch (Throwable t) {
                    // malformed entries are skipped
                }

            // fallback gastro comments, one entry per item
            descriptions.setType(Integer.valueOf(26));
            descriptions.select(sess, false);
            String AllTime = descriptions.getValue();
            // The fallback comments are matched by position, so the n-th item row read gets the
            // n-th entry.
            String[] infoTime = Paths.split(AllTime, "[|]");

            // This counts every row, deleted items included, so fallback positions line up with
            // all items and not only with DocItems.
            int spItem = 0;
            while (receiptItem.next()) {

                String receiptItemUUID = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.ITEM_UUID, false);

                String uwagiGastro = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.PARENT_UUID, false);

                String infoStornoDlaPrzedmiotu = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.STORNO_INFO, false);

                String uwagiStorneItem = Paths.normalize(ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.GASTRO_COMMENTS, false));

                // Only the exact string "true" counts. Any other value, including "TRUE", gives
                // false.
                boolean stornoZkuznia = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.MODIFIED_FOR_KITCHEN, false).equals("true");

                boolean uwagiGastroType = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.SENT_TO_KITCHEN, false).equals("true");

                // Only the exact string "1" counts here.
                boolean exportControledGood = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        29, false).equals("1");

                String poKrokuOrderForKitchen = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.STORNO_TYPE_FOR_KITCHEN, false);
                String commentsToItem = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.PARENT_RECEIPT_ITEM_ID, false);
                String skladnikZestawuProduktUUID = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        DescriptionType.LOT_ID, false);
                String ZnakiIlabel = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        17, false);
                String autoPromo = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        18, false);

                String autoPromoLotId = ItemInfoWriter.read(sess, receiptId, posId,
                        receiptItem.getReceiptItemId().intValue(),
                        21, false);

                ProductRef2 autoPromotionLotId = null;
                if ((skladnikZestawuProduktUUID != null) && !skladnikZestawuProduktUUID.isEmpty())
                    autoPromotionLotId = activeRgb.toRef(Integer.parseInt(skladnikZestawuProduktUUID));

                // The fallback is used only when the item has no comments of its own. Items past
                // the end of infoTime get "", which yields no GastroComments list.
                if ((uwagiStorneItem == null) || (uwagiStorneItem.isEmpty()))
                    uwagiStorneItem = (spItem > infoTime.length - 1) ? "" : infoTime[spItem];

                DataRecord pos = buildDocItem(
                        receiptItem, sess, posId, receiptId, mapaStorno,
                        infoStornoDlaPrzedmiotu, uwagiStorneItem, receiptItemUUID,
                        uwagiGastro, stornoZkuznia, poKrokuOrderForKitchen,
                        uwagiGastroType, commentsToItem, autoPromotionLotId,
                        ZnakiIlabel, autoPromo, autoPromoLotId,
                        exportControledGood);

                // A Storno of 0 puts the item in DocItems and any other value puts it in
                // DeletedDocItems. Both lists are always added.
                if (receiptItem.getStorno().intValue() == 0)
                    docItems.add(pos);
                else
                    deletedDocItems.add(pos);

                spItem++;
            }
            document.put("DocItems", docItems);
            document.put("DeletedDocItems", deletedDocItems);

            return document;
        } catch (RecordException ex) {
            throw new DbException(ex.getMessage(), ex);
        } catch (DbException ex) {
            throw new DbException(ex.getMessage(), ex);
        } catch (Exception ex) {
            throw new DbException(ex.getMessage(), ex);
        } finally {
            // The close runs after the document is built and before it reaches the caller.
            if (standardowyAll)
                sess.close();
        }
    }
}
