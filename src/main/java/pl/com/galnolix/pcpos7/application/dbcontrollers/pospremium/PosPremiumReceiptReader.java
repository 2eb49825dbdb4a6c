/*
 * Reads point-of-sale receipts, fiscal reports and cashier shift clearings, together with their
 * items, payments, relations and descriptions, into DataMap and DataList records, and writes
 * external ids and withdrawal totals back. Most readers decode a composite key through
 * PremiumRegistry.getDialect() into an int array (position id first, receipt id second for
 * receipts) and bind it as positional or named SQL parameters. They then run a query whose row
 * mapper shapes each row, and merge further sub-reads into the result with RecordUtils.merge.
 * Lookup maps of VAT rates, payment forms and currencies are read fresh on each call and handed to
 * mappers and later steps. Most methods take a closeConnection flag and close in finally; inner
 * helper calls pass false so one connection serves the whole read, while readPrepaidReceipt and
 * addReceiptOrgInfo always close the connection they are given.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.com.galnolix.pos72db.Pos72Receipt;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.AppContext2;
import unnamed.ConfigException3;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbCommitException;
import unnamed.DbType;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.DbConnection3;
import unnamed.DbTransactionException;
import unnamed.DocumentKind;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.LegacyFormat;
import unnamed.ProcessException2;
import unnamed.ProductRef2;
import unnamed.ProductType;
import unnamed.ProductViewFactory;
import unnamed.DbConnectionFactory;
import unnamed.QueryOptions;
import unnamed.QueryParam2;
import unnamed.ReceiptStateException;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.RuleBase;
import unnamed.RuleMatch;
import unnamed.RuleType;
import unnamed.ValueType;

public class PosPremiumReceiptReader {
    /**
     * Builds the sub-ingredient table of a receipt by walking the back-reference chain that starts
     * at relation type 4 for the given position and report number. The recursive walk fills one
     * flat list in depth-first order and tags each row with its Level. Sorting with
     * RelatedSystemNumberComparator then makes the output order independent of that recursion
     * order. When the receipt has no such back-references the returned list is empty rather than
     * null.
     */
    private static DataList readSubIngredients(Integer posid, Integer reportNumber, IdentifierFactory mapper, DbConnection3 session) throws DbException, RecordException {
        ArrayList<DataRecord> collected = new ArrayList<DataRecord>();
        collectRelatedChain(mapper.createIntArrayIdentifier(posid.intValue(), reportNumber.intValue()), 4, 0, mapper, collected, session);
        Collections.sort(collected, new RelatedSystemNumberComparator());

        DataList subIngredients = new DataList(ValueType.STRUCT);
        for (DataRecord r : collected) subIngredients.add(r);

        return subIngredients;
    }
    private static int passThrough(int value) {
        return value;
    }
    /**
     * Splits the receipt's item rows into positives (non-storno lines, enriched with optional
     * per-item description fields) and negat (storno lines). Storno amounts are summed per VAT
     * external id into vatNeg, and vatPos is filled from the stored per-rate VAT totals. The
     * caller owns all four collections, which are appended to and never cleared. DbException is
     * rewrapped as RecordException. A VAT total whose rate has no external id also throws, leaving
     * the collections partly filled.
     */
    static void fillReceiptItemsAndVat(Integer idIndent, Integer idAmount, DbConnection3 session, DiscountLevelIndex vatRateExtIdIndex, ArrayList<DataRecord> positives,
                                       ArrayList<DataRecord> negat, HashMap<String, VatAmounts> vatPos, HashMap<String, VatAmounts> vatNeg,
                                       boolean loadPetrol, boolean loadListDscr, boolean loadOrdItm, boolean loadBrow, boolean loadAdditionalInfo) throws RecordException {
        try {
            ArrayList<QueryParam2> keyParams = new ArrayList<QueryParam2>();
            keyParams.add(DbConnectionFactory.param(1, idIndent));
            keyParams.add(DbConnectionFactory.param(2, idAmount));
            // Items come back ordered by ReceiptItemId. VatRateExtId and vatRateValue, read
            // further down, are not columns of receiptItemQuery, so they depend on this mapper,
            // which is given the VAT index for that purpose. The two key parameters bind position
            // id and receipt id in that order.
            final RecordCursor itemCursor = DbConnectionFactory.query(session, receiptItemQuery(loadPetrol, session.getDbType()), keyParams, new ReceiptItemMapper(vatRateExtIdIndex), false);
            while (itemCursor.next()) {
                DataMap item = RecordUtils.toMap(itemCursor.current());
                // IsStorno alone picks the branch below. IsReturn only flips the sign of the
                // totals, and those signed totals are used only in the storno branch; positive
                // lines keep their original fields untouched.
                boolean havenorm = item.getBoolean("IsStorno");
                boolean backready = item.getBoolean("IsReturn");

                BigDecimal totNetto = item.getDecimal("TotalNetto");
                BigDecimal totBrutto = item.getDecimal("TotalBrutto");

                String fuelExtId = item.getString("VatRateExtId");
                int productId = item.getInteger("ReceiptItemId");

                // Example: a returned storno line with TotalNetto 10.00 and TotalBrutto 12.30 adds
                // -10.00 and -12.30 to its rate's sums in vatNeg, while a plain storno line of the
                // same amount adds +10.00 and +12.30.
                if (backready) {
                    totNetto = totNetto.negate();
                    totBrutto = totBrutto.negate();
                }

                if (!havenorm) {
                    // A line counts as fuel when the IsFuel column is true or when its
                    // product-type code maps to ProductType.FUEL. Both checks run only when
                    // loadPetrol is set, and that matters because the IsFuel column is selected by
                    // receiptItemQuery only when loadPetrol is true.
                    if (loadPetrol && ( item.getBoolean("isfuel") ||  ProductViewFactory.fromCode(item.getInteger("producttype").intValue()) == ProductType.FUEL)) {
                        item.put("petrolTransaction", pl.com.galnolix.pos72db.ItemInfoWriter.read(session, idIndent.intValue(), idAmount.intValue(), productId, 0, false));
                    }
                    // The original item index is read as text and stored as an Integer. Any
                    // failure, including an empty or non-numeric description, is swallowed and the
                    // OrgItemIndex field is simply left out for that item.
                    if (loadListDscr) {
                        try {
                            String lotIdValue = pl.com.galnolix.pos72db.ItemInfoWriter.read(session, idIndent.intValue(), idAmount.intValue(), productId, pl.com.galnolix.pos72db.DescriptionType.ORG_ITEM_INDEX, false);
                            item.put("OrgItemIndex", Integer.valueOf(Integer.parseInt(lotIdValue)));
                        } catch (Throwable ignored) {}
                    }
                    // Lot clear rows with prices are attached only when at least one exists.
                    // Errors are printed and the item is still kept and added to positives.
                    if (loadOrdItm) {
                        try {
                            RecordList lotClears = pl.com.galnolix.pos72db.LotQueries.findClearsWithPrice(session, idIndent.intValue(), idAmount.intValue(), productId, false);
                            if (lotClears.size() > 0) {
                                item.put("LotClearFromMM", lotClears);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    if (loadBrow) {
                        try{
                            //info o zewnętrznym dokumencie powiązanym
                            String itemRelatedToExtDoc = pl.com.galnolix.pos72db.ItemInfoWriter.read(session, idIndent.intValue(), idAmount.intValue(), productId, 16, false);
                            // Description 16 is a semicolon-separated record. Parts 0 to 2 give
                            // the original document's position id, system number and item id, used
                            // to look up the external ids. Parts 3 to 5 give the document number,
                            // date string and printer number. An empty value skips the block. A
                            // value with fewer than six fields throws inside the try, which also
                            // skips the description 19 read that follows for this item.
                            if (itemRelatedToExtDoc.length() > 0) {
                                String parts[] = itemRelatedToExtDoc.split("[;]");
                                Integer orgDocRailId = Integer.valueOf(parts[0]);
                                Integer orgDocSystemNumber = Integer.valueOf(parts[1]);
                                Integer orgItemRailId = Integer.valueOf(parts[2]);
                                DataRecord orgItem = pl.com.galnolix.pos72db.ReceiptItem.readExternalIds(session, orgDocRailId.intValue(), orgDocSystemNumber.intValue(), orgItemRailId.intValue(), false);
                                String externalIdOfOriginalReciept = orgItem.getString("ReceiptExternalId");
                                String externalIdOfOriginalRecieptItem = orgItem.getString("ReceiptItemExternalId");
                                // Related info is attached only when both the original receipt's
                                // and its item's external ids are non-null. The ReceiptOrg fields
                                // added next are what addReceiptOrgInfo later reads back.
                                if (!(externalIdOfOriginalRecieptItem == null) && !(externalIdOfOriginalReciept == null)) {
                                    DataMap extDocRelatedInfo = relatedItemInfo(externalIdOfOriginalReciept, externalIdOfOriginalRecieptItem, Integer.valueOf(parts[1]), parts[3], parts[4], Integer.valueOf(parts[5]), orgItemRailId);
                                    extDocRelatedInfo.put("ReceiptOrgPosId", orgDocRailId);
                                    extDocRelatedInfo.put("ReceiptOrgReceiptId", orgDocSystemNumber);
                                    extDocRelatedInfo.put("ReceiptOrgReceiptItemId", orgItemRailId);
                                    item.put("ReceiptItemRelatedInfo", extDocRelatedInfo);
                                }
                            }
                            // Description 19 holds seven semicolon fields: a table prefix,
                            // external document id, external item id, document number, date
                            // string, system number and printer number. The item id passed to
                            // relatedItemInfo is fixed at 0, and the prefix is stored as
                            // ReceiptExternalTablePrefix.
                            itemRelatedToExtDoc = pl.com.galnolix.pos72db.ItemInfoWriter.read(session, idIndent.intValue(), idAmount.intValue(), productId, 19, false);
                            if (itemRelatedToExtDoc.length() > 0) {
                                String parts[] = itemRelatedToExtDoc.split("[;]");
                                String orgExtDocExtId = parts[1];
                                String orgExtDocItemExtId = parts[2];
                                String orgDocNumber = parts[3];
                                String orgDocDate  = parts[4];
                                DataMap extDocRelatedInfo = relatedItemInfo(orgExtDocExtId, orgExtDocItemExtId, Integer.valueOf(parts[5]), orgDocNumber, orgDocDate, Integer.valueOf(parts[6]), Integer.valueOf(0));
                                extDocRelatedInfo.put("ReceiptExternalTablePrefix", parts[0]);
                                item.put("ReceiptItemRelatedInfoExt", extDocRelatedInfo);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // Both additional fields depend on loadAdditionalInfo. The bulk-pack quantity
                    // is converted through AmountFactory to a BigDecimal only when non-empty. Any
                    // failure ends this block silently, so a failing first read also skips the
                    // bulk-pack field.
                    if (loadAdditionalInfo) {
                        try {
                            item.put("LinkItemToOrderFromCustomerItem", pl.com.galnolix.pos72db.ItemInfoWriter.read(session, idIndent.intValue(), idAmount.intValue(), productId, 22, false));
                            String quantityOfBulkPack = pl.com.galnolix.pos72db.ItemInfoWriter.read(session, idIndent.intValue(), idAmount.intValue(), productId, 26, false);
                            if (quantityOfBulkPack.length()>0)
                                item.put("QuantityOfBulkPack", AmountFactory.of(quantityOfBulkPack).toBigDecimal());
                        } catch (Throwable ignored) {}
                    }
                    // These four descriptions are read for every non-storno item whatever the
                    // flags, and each is stored only when non-empty. A failure on one silently
                    // skips the ones after it, but the item is still added.
                    try {
                        String gastroComments = pl.com.galnolix.pos72db.ItemInfoWriter.read(session, idIndent.intValue(), idAmount.intValue(), productId, pl.com.galnolix.pos72db.DescriptionType.GASTRO_COMMENTS, false);
                        if (gastroComments.length()>0)
                            item.put("GastroCmments", gastroComments);
                        String sentToKitchenDataAndTime = pl.com.galnolix.pos72db.ItemInfoWriter.read(session, idIndent.intValue(), idAmount.intValue(), productId, pl.com.galnolix.pos72db.DescriptionType.SENT_TO_KITCHEN, false);
                        if (sentToKitchenDataAndTime.length() > 0)
                           item.put("SentToKitchen", sentToKitchenDataAndTime);
                        String itemBlockSb = pl.com.galnolix.pos72db.ItemInfoWriter.read(session, idIndent.intValue(), idAmount.intValue(), productId, 29, false);
                        if (itemBlockSb.length() > 0)
                            item.put("itemBlockSendToKitchen", itemBlockSb);
                        String purchBulkPack = pl.com.galnolix.pos72db.ItemInfoWriter.read(session, idIndent.intValue(), idAmount.intValue(), productId, 28, false);
                        if (purchBulkPack.length() > 0)
                            item.put("WagaDodatkowa", purchBulkPack);
                    } catch (Throwable ignored) {}
                    // The item reaches positives even when every optional read above failed, so
                    // the positive list always holds all non-storno rows of the query.
                    positives.add(item);
                } else {
                    negat.add(item);
                    VatAmounts stat = null;

                    // The first storno line of a rate creates its VatAmounts, seeded with that
                    // line's totals and rate value. Later lines with the same external id only add
                    // brutto and netto. A null external id is a valid HashMap key, so lines
                    // lacking one are grouped together under null.
                    if (vatNeg.containsKey(fuelExtId)) {
                        stat = vatNeg.get(fuelExtId);
                        stat.brutto = stat.brutto.add(totBrutto);
                        stat.netto = stat.netto.add(totNetto);
                    } else {
                        stat = new VatAmounts();
                        stat.brutto = totBrutto;
                        stat.netto = totNetto;
                        stat.vatRateExtId = fuelExtId;
                        stat.vatRate = item.getDecimal("vatRateValue");
                        vatNeg.put(fuelExtId, stat);
                    }
                }
            }

            // Positive VAT totals are taken from the stored per-rate totals, not summed from the
            // items. Each is keyed by the external id found through the VAT index by rate value,
            // so two stored totals resolving to the same external id overwrite each other in
            // vatPos.
            final RecordList vatTotals = pl.com.galnolix.pos72db.ReceiptVatTotals.read(idIndent, idAmount, session, false);
            for (int i=0; i<vatTotals.size(); i++){
                DataRecord current_item = (DataRecord)vatTotals.get(i);
                VatAmounts stat = new VatAmounts();
                stat.brutto = current_item.getDecimal("Brutto");
                stat.netto = current_item.getDecimal("Netto");
                stat.vatRate = current_item.getDecimal("VatRate");

                DiscountLevelRecord vatRecord = vatRateExtIdIndex.findByValue(stat.vatRate);
                if (vatRecord==null)
                    throw new RecordException("Brak zewnętrznego identyfikatora stawki vat o wartości "+stat.vatRate);
                stat.vatRateExtId = vatRecord.getExternalId();

                if (stat.vatRateExtId == null)
                    throw new RecordException("Brak zewnętrznego identyfikatora stawki vat o wartości "+stat.vatRate);
                vatPos.put(stat.vatRateExtId, stat);
            }
        } catch (DbException e) {
            throw new RecordException(e.getMessage(), e);
        }
    }
    /**
     * Packs the seven fields describing a linked original document into a fresh DataMap. Values
     * are stored as given, nulls included. Callers add their own extra keys afterwards, such as
     * ReceiptOrgPosId or ReceiptExternalTablePrefix.
     */
    private static DataMap relatedItemInfo(String receiptExternalId, String itemExternalId, Integer receiptSysNumber, String doc_number, String doc_date, Integer posNumber, Integer itemId){
        DataMap info = new DataMap();
        info.put("ReceiptExternalId", receiptExternalId);
        info.put("ReceiptItemExternalId", itemExternalId);
        info.put("ReceiptSystemNumber", receiptSysNumber);
        info.put("ReceiptNr", doc_number);
        info.put("ReceiptDateStr", doc_date);
        info.put("ReceiptPrinterNumber", posNumber);
        info.put("ReceiptItemId", itemId);
        return info;
    }

    /**
     * Returns one entry per ReceiptCurrency row of the receipt. Each entry carries currency
     * metadata from currencyIndex, the rate and totals, and a nested PaymentForms list read for
     * that currency with coupons per payment. The entry's Change and ChangeInCurrency are sums
     * over its payments, with null change counted as zero. key must hold the position and receipt
     * parameters at indexes 0 and 1.
     */
    static DataList buildCurrencyPayments(Integer idIndent, Integer idAmount, DbConnection3 q, ArrayList<QueryParam2> key, HashMap<Integer,DataRecord>currencyIndex, Map<Integer, DataRecord> paynemtFormsIndex) throws Exception{
        final DataList outputArray = new DataList(ValueType.STRUCT);
        final RecordCursor zwQuery = DbConnectionFactory.query(q, receiptCurrencyQuery(), key, new ReceiptCurrencyMapper(), false);

        while (zwQuery.next()) {
            final DataMap c1 = new DataMap();
            final DataRecord qrReceiptCurrencies = zwQuery.current();

            BigDecimal totalCashChange = BigDecimal.ZERO;
            BigDecimal totalCashInCurrencyChange = BigDecimal.ZERO;

            // currencyIndex must contain every currency id used by the receipt's currency rows. A
            // missing id leaves currencyIndexRecord null, and reading from it fails the whole
            // call.
            final DataRecord currencyIndexRecord = currencyIndex.get(qrReceiptCurrencies.getInteger("CurrencyId"));

            c1.put("CurrencyExtId", currencyIndexRecord.getString("CurrencyExtId"));
            c1.put("CurrencyCode", currencyIndexRecord.getString("Code"));
            c1.put("IsDefault", currencyIndexRecord.getBoolean("IsDefault"));
            c1.put("IsPayoutAllowed", currencyIndexRecord.getBoolean("IsPayoutAllowed"));

            c1.put("CurrencyRate", qrReceiptCurrencies.getDecimal("CurrencyRate"));
            c1.put("Total", qrReceiptCurrencies.getDecimal("Total"));
            c1.put("TotalInCurrency", qrReceiptCurrencies.getDecimal("TotalInCurrency"));

            // The position and receipt parameters are reused from key so the payment query targets
            // the same receipt. The currency id becomes the third positional parameter, matching
            // receiptPaymentQuery's third placeholder.
            ArrayList<QueryParam2> key2 = new ArrayList<QueryParam2>();
            key2.add(key.get(0));
            key2.add(key.get(1));
            key2.add(DbConnectionFactory.param(3, qrReceiptCurrencies.getInteger("CurrencyId")));

            final RecordCursor paymentQuery = DbConnectionFactory.query(q, receiptPaymentQuery(), key2, new PaymentMapper(), false);
            final DataList paymentsArray = new DataList(ValueType.STRUCT);

            while (paymentQuery.next()) {
                final DataRecord paymentData = paymentQuery.current();
                final DataMap payment = new DataMap();
                // The payment form must be present in paynemtFormsIndex under the row's
                // PaymentFormId, since its external id and type are copied without a null check.
                final DataRecord docPaymentFormType = paynemtFormsIndex.get(paymentData.getInteger("PaymentFormId"));

                payment.put("paymentformextid", docPaymentFormType.getString("paymentformextid"));
                payment.put("paymentformtype", docPaymentFormType.getInteger("type"));
                payment.put("Description", paymentData.getString("Description"));

                payment.put("Value", paymentData.getDecimal("Value"));
                payment.put("ValueInCurrency", paymentData.getDecimal("ValueInCurrency"));

                payment.put("Change", nullToZeroDecimal(paymentData.getDecimal("Change")) );
                payment.put("ChangeInCurrency", nullToZeroDecimal(paymentData.getDecimal("ChangeInCurrency")) );

                // Both the per-payment values and the running totals go through nullToZeroDecimal.
                // Example: payments with Change 5.00 and null give a currency-level Change of
                // 5.00, and the second payment shows Change 0.
                totalCashChange = totalCashChange.add(nullToZeroDecimal(paymentData.getDecimal("Change")));
                totalCashInCurrencyChange = totalCashInCurrencyChange.add( nullToZeroDecimal(paymentData.getDecimal("ChangeInCurrency")) );

                // Coupons are read for each currency and payment form pair. Each one becomes a map
                // with code, service name, transaction id, type, value as BigDecimal and time as
                // Date; an empty coupon list still stores an empty Coupons list.
                ArrayList couponsData = pl.com.galnolix.pos72db.ReceiptCoupon.readAll(q, idIndent.intValue(), idAmount.intValue(),
                        qrReceiptCurrencies.getInteger("CurrencyId").intValue(), paymentData.getInteger("PaymentFormId").intValue(), false);
                DataList couponsArray = new DataList(ValueType.STRUCT);
                for (int i=0; i<couponsData.size(); i++){
                    pl.com.galnolix.pos72db.ReceiptCoupon cd = (pl.com.galnolix.pos72db.ReceiptCoupon) couponsData.get(i);
                    final DataMap couponInfo = new DataMap();
                    couponInfo.put("BonCode", cd.getCode());
                    couponInfo.put("ServiceName", cd.getServiceName());
                    couponInfo.put("TransactionId", cd.getTransactionId());
                    couponInfo.put("BonType", Integer.valueOf(cd.getType()));
                    couponInfo.put("BonValue", cd.getValue().toBigDecimal());
                    couponInfo.put("TransactionTime", cd.getTime().toDate());
                    couponsArray.add(couponInfo);
                }
                payment.put("Coupons", couponsArray);

                paymentsArray.add(payment);
            }

            c1.put("PaymentForms", paymentsArray);
            c1.put("Change", totalCashChange );
            c1.put("ChangeInCurrency", totalCashInCurrencyChange );

            outputArray.add(c1);
        }
        return outputArray;
    }
    /**
     * Translates relation types 3, 4, 10 and 11 into 18, 3, 4 and 5 respectively and looks up the
     * related receipt under the translated type. Any other type returns {0,0} without touching the
     * database. Otherwise the result comes from readRelatedReceiptIds: {related receipt id,
     * relation type}, or {0,0} when nothing is found or the read fails.
     */
    private static int[] resolveRelatedReceipt(int receiptPosId, int receiptNumber, int relatedType, DbConnection3 q){
        int [] info = {0,0};
        final boolean isOfInterestCondition = relatedType==4||relatedType==3||relatedType==10||relatedType==11;
        if (!isOfInterestCondition){
            return info;
        }

        int convertedType = 0;
        switch (relatedType){
            case 3:  convertedType = 18;
                break;
            case 4: convertedType = 3;
                break;
            case 10: convertedType = 4;
                break;
            case 11: convertedType = 5;
                break;
        }
        info = readRelatedReceiptIds(receiptPosId, receiptNumber, convertedType, q, false);
        return info;
    }
    /**
     * Named-parameter query for one cashier clearing keyed by :dCCId, :dCashierId and :dShiftId.
     * Left joins to CCCurrency and CCPayment give one row per currency and payment form, so one
     * clearing yields several rows. The shift's external id and four coupon description values
     * come from correlated subselects at ordinal 0 with description types 1, 1001, 2 and 1002.
     */
    private static String cashierClearingQuery(){
        String query = " SELECT CashierClearing.ccid as docid ,CashierClearing.cashierid as cashierid,CashierClearing.shiftid as shiftid, CashierClearing.operatorid as operatorid,CashierClearing.operationtime as OperationTime, CashierClearing.type as type,CashierClearing.ShiftStart as Shiftstart,CashierClearing.ShiftStop as ShiftStop, CashierClearing.totalcashin as totalcashin, CashierClearing.totalcashout as totalcashout, CashierClearing.totaldiscount as totaldiscount , CashierClearing.totalreceiptcount as totalreceiptcount , CashierClearing.TotalCanceledReceiptCount as TotalCanceledReceiptCount,CashierClearing.TotalCanceledReceiptValue as TotalCanceledReceiptValue, CashierClearing.TotalStornoCount as TotalStornoCount, CashierClearing.TotalStornoValue as TotalStornoValue , CashierClearing.TotalDeposit as TotalDeposit, CashierClearing.TotalDepositReturned as TotalDepositReturned , CashierClearing.TotalDrawerOpenCount as TotalDrawerOpenCount, CashierClearing.TotalBreakInSec as TotalBreakInSec , CashierClearing.TotalReceiptCouponCount as TotalReceiptCouponCount ,CashierClearing.TotalReceiptCardCount as TotalReceiptCardCount, CashierClearing.TotalReceiptCashCount as TotalReceiptCashCount ,CashierClearing.Creation as Creation, CashierClearing.LastUpdate as LastUpdate,"
                + " CashierClearing.TotalBillCount as TotalBillCount, CashierClearing.TotalBillValue as TotalBillValue, CashierClearing.TotalPrepaidCount as TotalPrepaidCount, CashierClearing.TotalPrepaidValue as TotalPrepaidValue, CashierClearing.TotalPercentDiscount as TotalPercentDiscount, CashierClearing.TotalValueDiscount as TotalValueDiscount, CashierClearing.ExternalId as ExternalId,"
                + " CashierClearing.AutoShiftClearingType as AutoShiftClearingType,"
                + "  CashierClearing.TotalReceiptItemsSaleCount  as TotalReceiptItemsSaleCount,  CashierClearing.TotalDiscountedReceiptCount as TotalDiscountedReceiptCount,"
                + " CCCurrency.Currencyid as currencyid ,CCCurrency.CurrencyRate as currencyRate , CCPayment.PaymentFormId as PaymentFormId, CCPayment.Total as Total, CCPayment.TotalCashier as totalCashier ,CCPayment.PaymentCount as PaymentCount ,  CCPayment.PaymentIn as PaymentIn , CCPayment.PaymentOut as PaymentOut , CCPayment.Withdrawal as Withdrawal ,  CCPayment.PaymentOutToBank as PaymentOutToBank, CCPayment.PaymentOutOnRefund as PaymentOutOnRefund,  CCPayment.PaymentInCount as PaymentInCount, CCPayment.PaymentOutCount as PaymentOutCount,  CCPayment.PaymentOutToBankCount as PaymentOutToBankCount, CCPayment.PaymentOutOnRefundCount as PaymentOutOnRefundCount,  CCPayment.PaymentInOnOpen as PaymentInOnOpen, CCPayment.PaymentOutOnClose as PaymentOutOnClose,  CCPayment.TotalCashBack as PaymentTotalCashBack,  CCPayment.TotalCashBackCount as PaymentTotalCashBackCount,  CCPayment.TotalBonCard as PaymentTotalBonCard,  CCPayment.TotalBonCardCount as PaymentTotalBonCardCount,  CCPayment.TotalBill as PaymentTotalBill, CCPayment.TotalBillCount as PaymentTotalBillCount, CCPayment.TotalSys as PaymentTotalBillNrb, CCPayment.TotalSysCount as PaymentTotalBillNrbCount,  CCPayment.TotalPaySafe as PaymentTotalBillPaySafe, CCPayment.TotalPaySafeCount as PaymentTotalBillPaySafeCount,  CCPayment.TotalBillEnergy as PaymentTotalBillEnergy, CCPayment.TotalBillEnergyCount as PaymentTotalBillEnergyCount,  CCPayment.TotalGiftCard as PaymentTotalGiftCard, CCPayment.TotalGiftCardCount as PaymentTotalGiftCardCount,  CCPayment.TotalInvoiceVatCount as PaymentTotalInvoiceVatCount, CCPayment.TotalInvoiceVat as PaymentTotalInvoiceVat, OperatorShift.shiftStatus as shiftStatus,  (select ExternalId from OperatorShift os where os.OperatorId=CashierClearing.CashierId and os.ShiftId=CashierClearing.ShiftId) as ShiftExtId  ,(select Description FROM ccDescription WHERE (ccDescription.CCId = CashierClearing.CCId AND CCDescription.CashierId = CashierClearing.CashierId AND CCDescription.ShiftId = CashierClearing.ShiftId AND CCDescription.Ordinal = 0 AND CCDescription.DescType=1)) as TotalDefaultCouponUsed  ,(select Description FROM ccDescription WHERE (ccDescription.CCId = CashierClearing.CCId AND CCDescription.CashierId = CashierClearing.CashierId AND CCDescription.ShiftId = CashierClearing.ShiftId AND CCDescription.Ordinal = 0 AND CCDescription.DescType=1001)) as TotalPCLCouponUsed  ,(select Description FROM ccDescription WHERE (ccDescription.CCId = CashierClearing.CCId AND CCDescription.CashierId = CashierClearing.CashierId AND CCDescription.ShiftId = CashierClearing.ShiftId AND CCDescription.Ordinal = 0 AND CCDescription.DescType=2)) as TotalDefaultCouponValue  ,(select Description FROM ccDescription WHERE (ccDescription.CCId = CashierClearing.CCId AND CCDescription.CashierId = CashierClearing.CashierId AND CCDescription.ShiftId = CashierClearing.ShiftId AND CCDescription.Ordinal = 0 AND CCDescription.DescType=1002)) as totalPCLCouponValue  FROM CashierClearing  LEFT outer JOIN CCCurrency ON (CashierClearing.cashierid = CCCurrency.operatorid AND CashierClearing.ccid = CCCurrency.ccid  AND CashierClearing.shiftid = CCCurrency.shiftid )  LEFT OUTER JOIN CCPayment ON (CCCurrency.operatorid= CCPayment.operatorid AND  CCCurrency.ccid= CCPayment.ccid  AND  CCCurrency.shiftid = CCPayment.shiftid AND CCCurrency.currencyid= CCPayment.currencyid)  LEFT OUTER JOIN OperatorShift ON (CashierClearing.cashierid = OperatorShift.operatorid AND CashierClearing.shiftid = OperatorShift.shiftid ) WHERE CashierClearing.ccid= :dCCid and CashierClearing.CashierId = :dCashierId and CashierClearing.ShiftId = :dShiftId ";
        return query;
    }

    /**
     * Positional parameters are position id then receipt id.
     */
    static String receiptCouponQuery(){
        return " select CouponNumber from ReceiptCoupon where ReceiptCoupon.posId=? and ReceiptCoupon.ReceiptId=?";
    }
    /**
     * Receipt header with its ReceiptToReceipt links, operator external id, position number, and
     * both customer and tax payer external ids. Left joins keep the receipt when any joined row is
     * absent, and each link row adds a result row. Parameters are position id then receipt id.
     */
    private static String receiptOriginQuery(){
        return " SELECT receipt.ReceiptId as SystemNumber,Pos.Number as Posid , Receipt.DocNr as NrDok  ,Receipt.Creation as  IssueDate,ReceiptToReceipt.ReceiptId2 , ReceiptToReceipt.posId2, Receipt.ShiftId as ShiftId, Receipt.ExtType, Receipt.customerCard as CustomerCardCode, Operator.externalid AS Operatorextid, Customer.customerid AS Customerid, Customer.Externalid as CustomerExtId,  TaxPayer.Externalid as TaxPayerExtId   From Receipt left join ReceiptToReceipt ON  (receipt.posid = ReceiptToReceipt.posid AND receipt.ReceiptId = ReceiptToReceipt.ReceiptId) left join operator ON (receipt.operatorid = operator.operatorid ) left join pos ON (receipt.posid = pos.posid ) left join Customer ON (Customer.customerid = receipt.customerid) left join Customer taxPayer ON (taxPayer.customerid = receipt.taxPayerId) WHERE  receipt.posId= ? AND receipt.receiptid = ?";
    }

    /**
     * Only the tax payer external id of one receipt. The left join returns a row with a null id
     * when the receipt has no tax payer.
     */
    private static String taxPayerQuery(){
        return " SELECT TaxPayer.Externalid AS TaxPayerExtId  From Receipt  LEFT JOIN Customer taxPayer ON (taxPayer.customerid = receipt.taxPayerId) WHERE  receipt.posId= ? AND receipt.receiptid = ?";
    }
    /**
     * Document number, original receipt link and all description rows of one receipt. The left
     * join on ReceiptDescription yields one row per description.
     */
    private static String receiptDescriptionQuery() {
        return " SELECT Receipt.DocNr as DocNumber ,    ReceiptToReceipt.ReceiptId2 as OriginalSystemNumber ,  ReceiptToReceipt.posId2 as Originalposid ,  ReceiptDescription.Description AS Description , ReceiptDescription.DescType AS DescType  from Receipt  left join ReceiptToReceipt ON  (receipt.posid = ReceiptToReceipt.posid AND receipt.ReceiptId = ReceiptToReceipt.ReceiptId)  left join ReceiptDescription ON (ReceiptDescription.posid = Receipt.posid and ReceiptDescription.receiptid = Receipt.receiptid) WHERE  receipt.posId= ? AND receipt.receiptid = ?";
    }

    /**
     * One positional parameter, the operator id.
     */
    static String operatorQuery(){
        return " Select Externalid , FamilyName from Operator where Operator.OperatorId= ? ";
    }

    /**
     * Positional: position id, receipt id, then currency id, as bound by buildCurrencyPayments.
     */
    private static String receiptPaymentQuery() {
        return " select * from ReceiptPayment where posid=? and Receiptid=? and Currencyid=?";
    }
    /**
     * Positional: position id then receipt id; one row per currency used on the receipt.
     */
    private static String receiptCurrencyQuery() {
        return " select CurrencyId,posid,CurrencyRate,Total,TotalInCurrency from ReceiptCurrency where ReceiptCurrency.posId=? and ReceiptCurrency.ReceiptId=? ";
    }
    /**
     * Builds the item query for one receipt, bound by position and receipt id and ordered by
     * ReceiptItemId. Single-value subselects fetch the lot, store lot, base item index (type 15),
     * GTU group (type 27), parent item id and default barcode. They use LIMIT 1 on PostgreSQL and
     * MySQL and TOP 1 on every other dialect. The IsFuel column is selected only when readPetrol
     * is true.
     */
    private static String receiptItemQuery(boolean readPetrol, DbType dialect) {
        String lotStoreBlock = "";
        String lotClearBlock = "";

        String baseItemRelatedIndexInfo = "";
        String groupGTURelatedIndexInfo = "";
        String itemExtIdRelatedIndexInfo = "";

        if (dialect==DbType.POSTGRESQL || dialect==DbType.MYSQL) {
           // Each subselect is correlated on the item's position, receipt and item id and returns
           // at most one value, so the item rows never multiply.
           lotClearBlock = " (select LotId from LotClear lc where lc.PosId = ReceiptItem.PosId and lc.ReceiptId = ReceiptItem.ReceiptId and lc.ReceiptItemId = ReceiptItem.ReceiptItemId order by lc.ReceiptId desc LIMIT 1)  as LotId, ";
           lotStoreBlock = " (select LotId from LotStore ls where ls.PosId = ReceiptItem.PosId and ls.ReceiptId = ReceiptItem.ReceiptId and ls.ReceiptItemId = ReceiptItem.ReceiptItemId and ls.productId=Product.ProductId order by ls.ReceiptId desc LIMIT 1) as LotStoreId, ";
           baseItemRelatedIndexInfo = " (select ItemIndex from ReceiptItemIndex lii where lii.PosId = ReceiptItem.PosId and lii.ReceiptId = ReceiptItem.ReceiptId and lii.ReceiptItemId = ReceiptItem.ReceiptItemId and lii.Type="+Integer.toString(15)+" order by lii.Ordinal limit 1) as BaseItemExtId, ";
           groupGTURelatedIndexInfo = " (select ItemIndex from ReceiptItemIndex lii where lii.PosId = ReceiptItem.PosId and lii.ReceiptId = ReceiptItem.ReceiptId and lii.ReceiptItemId = ReceiptItem.ReceiptItemId and lii.Type="+Integer.toString(27)+" order by lii.Ordinal limit 1) as GroupGTU, ";
           itemExtIdRelatedIndexInfo = " (select ItemIndex from ReceiptItemIndex lii where lii.PosId = ReceiptItem.PosId and lii.ReceiptId = ReceiptItem.ReceiptId and lii.ReceiptItemId = ReceiptItem.ReceiptItemId and lii.Type="+Integer.toString(pl.com.galnolix.pos72db.DescriptionType.PARENT_ITEM_ID)+" order by lii.Ordinal limit 1) as ParentReceiptItemId, ";

        } else {
           lotClearBlock = " (select TOP 1 LotId from LotClear lc where lc.PosId = ReceiptItem.PosId and lc.ReceiptId = ReceiptItem.ReceiptId and lc.ReceiptItemId = ReceiptItem.ReceiptItemId)  as LotId, ";
           lotStoreBlock = " (select TOP 1 LotId from LotStore ls where ls.PosId = ReceiptItem.PosId and ls.ReceiptId = ReceiptItem.ReceiptId and ls.ReceiptItemId = ReceiptItem.ReceiptItemId and ls.productId=Product.ProductId) as LotStoreId, ";
           baseItemRelatedIndexInfo = " (select top 1 ItemIndex from ReceiptItemIndex lii where lii.PosId = ReceiptItem.PosId and lii.ReceiptId = ReceiptItem.ReceiptId and lii.ReceiptItemId = ReceiptItem.ReceiptItemId and lii.Type="+Integer.toString(15)+" order by lii.Ordinal) as BaseItemExtId, ";
           groupGTURelatedIndexInfo = " (select top 1 ItemIndex from ReceiptItemIndex lii where lii.PosId = ReceiptItem.PosId and lii.ReceiptId = ReceiptItem.ReceiptId and lii.ReceiptItemId = ReceiptItem.ReceiptItemId and lii.Type="+Integer.toString(27)+" order by lii.Ordinal) as GroupGTU, ";
           itemExtIdRelatedIndexInfo = " (select top 1 ItemIndex from ReceiptItemIndex lii where lii.PosId = ReceiptItem.PosId and lii.ReceiptId = ReceiptItem.ReceiptId and lii.ReceiptItemId = ReceiptItem.ReceiptItemId and lii.Type="+Integer.toString(pl.com.galnolix.pos72db.DescriptionType.PARENT_ITEM_ID)+" order by lii.Ordinal) as ParentReceiptItemId, ";
        }
        String barcodeExtractorVersion = "";
        if (dialect==DbType.POSTGRESQL || dialect==DbType.MYSQL) {
            barcodeExtractorVersion = " (select Code from Barcode where ProductId = ReceiptItem.ProductId and IsDefault=1 limit 1) as DefaultBarcode, ";

        } else {
            barcodeExtractorVersion = " (select top 1 Code from Barcode where ProductId = ReceiptItem.ProductId and IsDefault=1) as DefaultBarcode, ";
        }

        // Every block ends with a comma, so the select list stays valid only because ItemType
        // follows them as the last column.
        return " select "+(readPetrol?" Product.IsFuel as isFuel, ":" ")
                +"Product.ExternalId as ProductExtId, Product.Price1 as Price1, Product.vatrateid as  vatrateid,Product.PKWIU as PKWIU,PosId,ReceiptId,ReceiptItem.ReceiptItemId as ReceiptItemId,ReceiptItem.ProductId,TotalBrutto as TotalBruttoItem,  Product.PriceModifyLevel as ProductPriceModifyLevel, TotalNetto as TotalNettoItem,TotalDiscount as TotalDiscountItem,  VatRate,ReceiptItem.ProductType,BasePrice,Price, SellPrice,   DiscountType,DiscountValue,Quantity,IsStorno,IsReturn,Barcode, ReceiptItem.ExternalId,  DiscountedPrice, Product.Name as ProductName, ReceiptItem.QuantityInBullPack, "
                +lotClearBlock
                +lotStoreBlock
                + baseItemRelatedIndexInfo
                + groupGTURelatedIndexInfo
                + itemExtIdRelatedIndexInfo
                +barcodeExtractorVersion
                +"  ItemType from ReceiptItem   left join product on ReceiptItem.productid=product.productid where ReceiptItem.posId=? AND ReceiptItem.ReceiptId=? order by ReceiptItem.ReceiptItemId ";
    }

    private static String currencyQuery() {
        return "SELECT CurrencyId,IsActive,Name,Rate,IsDefault,IsPayoutAllowed,code,Creation,LastUpdate,ExternalId FROM Currency ";
    }

    /**
     * Builds the shared WHERE clause for receipt lists. It keeps active receipts plus inactive
     * ones of type 20, or of type 13 with an external id. It then requires either a type from the
     * given list or a receipt with IsPending 4 and type 33. The type part is wrapped in its own
     * parentheses, so AND clauses that callers append apply to both alternatives.
     */
    private static String receiptTypeQuery(List<Integer> type){
        String query = " select  Receipt.ReceiptId as ReceiptId ,Receipt.posid as posId , Receipt.Type as Type, Receipt.OperationDate  FROM Receipt  WHERE    ";
         query = query + "  (isActive = 1 OR (isActive = 0 AND (Type ="+Integer.toString(20)
                 +" OR (Type =  "+Integer.toString(13)+"  AND ExternalId IS NOT NULL)"
                 +") )) ";

         query = query + " AND (( ";

         query = query + typeClause(type);

         query = query + " ) ";

         query = query + " OR (IsPending = 4 AND Type = 33)";

         query = query + ")";
         return query;
    }

    /**
     * Joins the types with OR inside parentheses; for example [1, 2] gives ( type = 1 OR type = 2
     * ). Values go into the SQL text rather than being bound. A null or empty list falls back to
     * defaultReceiptTypes.
     */
    private static String typeClause(List<Integer> type){
        String tq = " ( ";
        List<Integer> types = type;
        if (types == null || types.size() == 0)
            types = defaultReceiptTypes();
        for (int i=0; i<types.size();i++){
            tq += (i==0)?"": " OR ";
            tq += " type = "+types.get(i).toString();
        }
        tq += " )";
        return tq;
    }
    /**
     * Returns a new list of 31 receipt type codes on each call, so callers may change it freely.
     * Its order does not matter, since typeClause only ORs the values together.
     */
    public static ArrayList<Integer> defaultReceiptTypes(){
        ArrayList<Integer> tq = new ArrayList<Integer>();
        tq.add(Integer.valueOf(1));
        tq.add(Integer.valueOf(2));
        tq.add(Integer.valueOf(3));
        tq.add(Integer.valueOf(4));
        tq.add(Integer.valueOf(5));
        tq.add(Integer.valueOf(6));
        tq.add(Integer.valueOf(8));
        tq.add(Integer.valueOf(9));
        tq.add(Integer.valueOf(7));
        tq.add(Integer.valueOf(10));
        tq.add(Integer.valueOf(11));
        tq.add(Integer.valueOf(13));
        tq.add(Integer.valueOf(14));
        tq.add(Integer.valueOf(15));
        tq.add(Integer.valueOf(16));
        tq.add(Integer.valueOf(12));
        tq.add(Integer.valueOf(1019));
        tq.add(Integer.valueOf(17));
        tq.add(Integer.valueOf(18));
        tq.add(Integer.valueOf(21));
        tq.add(Integer.valueOf(22));
        tq.add(Integer.valueOf(25));
        tq.add(Integer.valueOf(26));
        tq.add(Integer.valueOf(23));
        tq.add(Integer.valueOf(24));
        tq.add(Integer.valueOf(27));
        tq.add(Integer.valueOf(29));
        tq.add(Integer.valueOf(20));
        tq.add(Integer.valueOf(31));
        tq.add(Integer.valueOf(1015));
        tq.add(Integer.valueOf(1026));
        return tq;
    }

    /**
     * Select list of the receipt header fields, PriceLevel included, with the same activity rule
     * as receiptTypeQuery but no type filter. Callers append the key clause beginning with AND.
     */
    private static String receiptHeaderQuery(boolean isPriceLevelPresent){
        String select = " select  Receipt.ReceiptId as ReceiptId ,Receipt.posid as posid ,Receipt.OperatorId as OperatorId ,Receipt.ShiftId as ShiftId ,Receipt.CustomerId as CustomerId,Receipt.IsActive as IsActive ,Receipt.Type as Type,           Receipt.ExtType as ExtType, Receipt.OperationDate as OperationDate ,Receipt.CustomerCard as CustomerCard ,Receipt.PostalCode as PostalCode, Receipt.TotalBrutto as TotalBrutto,Receipt.TotalNetto as TotalNetto,         Receipt.TotalDiscount as TotalDiscount,Receipt.DepositSold as DepositSold ,Receipt.DepositReturned as DepositReturned,Receipt.TotalToPay as TotalToPay,           Receipt.PrinterStatus as PrinterStatus,Receipt.PrinterNumber as PrinterNumber,Receipt.PrinterReportNumber as PrinterReportNumber ,Receipt.ValueDiscount as ValueDiscount,         Receipt.Creation as Creation ,Receipt.LastUpdate as LastUpdate, Receipt.DocNr as DocNumber, Receipt.TotalBill as TotalBill, Receipt.TotalPrepaid as TotalPrepaid "
                + " , Receipt.DiscountRoundupMethod as DiscountRoundupMethod, Receipt.TaxPayerId as TaxPayerId, Receipt.ExtPrinterNumber as ExtPrinterNumber ";
        select += " , Receipt.PriceLevel as PriceLevel ";

        String query = select + " from Receipt ";
        query += " where    ";
        query = query + "  (isActive = 1 OR (isActive = 0 AND (Type = "+Integer.toString(20)
                +"  OR (Type = "+Integer.toString(13)+"  AND ExternalId IS NOT NULL)  )))";
        return  query;
    }
    /**
     * Positional parameters: the position id only when posId is non-null, then the LastUpdate
     * window start (inclusive) and stop (exclusive). Results are ordered by receipt id.
     */
    private static String receiptByLastUpdateQuery(Integer posId,ArrayList<Integer> listOfTypes){
        String posIdClause = "";

        if (posId!=null)
            posIdClause = " AND Receipt.PosId = ? ";

        posIdClause += " AND Receipt.LastUpdate >= ? AND Receipt.LastUpdate < ? ORDER BY Receipt.ReceiptId";

        return receiptTypeQuery(listOfTypes)+posIdClause;
    }
    /**
     * Same window as receiptByLastUpdateQuery, with the customer card code bound last.
     */
    private static String receiptByCardQuery(Integer posId, ArrayList<Integer> listOfTypes){
        String posIdClause = "";
        if (posId!=null)
            posIdClause = " AND Receipt.PosId = ? ";

        posIdClause += " AND Receipt.LastUpdate >= ? AND Receipt.LastUpdate < ? ";

        posIdClause += " AND Receipt.CustomerCard = ? ORDER BY Receipt.ReceiptId ";

        return receiptTypeQuery(listOfTypes)+posIdClause;
    }
    /**
     * Same window as receiptByLastUpdateQuery, with the customer id bound last.
     */
    private static String receiptByCustomerQuery(Integer posId, ArrayList<Integer> listOfTypes){
        String posIdClause = "";
        if (posId!=null)
            posIdClause = " AND Receipt.PosId = ? ";

        posIdClause += " AND Receipt.LastUpdate >= ? AND Receipt.LastUpdate < ? ";

        posIdClause += " AND Receipt.CustomerId=? ORDER BY Receipt.ReceiptId ";

        return receiptTypeQuery(listOfTypes)+posIdClause;
    }
    /**
     * Open-ended range from a start receipt id for one card code. Parameter order is position id
     * (only when given), start id, then card code.
     */
    private static String receiptCardRangeQuery(Integer posId, ArrayList<Integer> listOfTypes){
    	String posIdClause = "";
    	if (posId!=null)
            posIdClause = "         and Receipt.PosId = ? and Receipt.ReceiptId >= ? and Receipt.CustomerCard = ? order by ReceiptId";
        else
            posIdClause  = "         and  Receipt.ReceiptId >= ? and Receipt.CustomerCard=? order by ReceiptId";
        return receiptTypeQuery(listOfTypes)+posIdClause;
	}
    /**
     * Closed receipt id range [start, end] for one card code. Parameter order is position id (only
     * when given), start, end, then card code.
     */
    private static String receiptFromCardQuery(Integer posId, ArrayList<Integer> listOfTypes){
        String posIdClause = "";
        if (posId!=null)
            posIdClause = "         and Receipt.PosId = ? and Receipt.ReceiptId >= ? and Receipt.ReceiptId <= ? and Receipt.CustomerCard = ? order by ReceiptId";
        else
            posIdClause  = "         and  Receipt.ReceiptId >= ? and Receipt.ReceiptId <= ?  and Receipt.CustomerCard=? order by ReceiptId";
        return receiptTypeQuery(listOfTypes)+posIdClause;
    }
    /**
     * With a position id the clause binds position and receipt id. Without one, only the receipt
     * id is bound, so the caller must supply one or two parameters to match. Only the nullness of
     * posId matters here, not its value.
     */
    private static String receiptByIdQuery(Integer posId,boolean isPriceLevelPresent){
        String posIdClause = "";
        if (posId!=null)
            posIdClause = "         and Receipt.PosId = ?  AND Receipt.ReceiptId = ? ";
        else
            posIdClause = "         and            Receipt.ReceiptId = ? ";
        return receiptHeaderQuery(isPriceLevelPresent)+posIdClause;
    }
    /**
     * Counts the receipt's bill rows; positional parameters are position id then receipt id.
     */
    private static String billCountQuery(){
        return "SELECT COUNT(*) as TotalBillCount FROM ReceiptBill where PosId = ? AND ReceiptId = ?";
    }

    /**
     * Closed receipt id range for one customer id. Parameter order is position id (only when
     * given), start, stop, then customer id.
     */
    private static String receiptCustomerRangeQuery(Integer posId, ArrayList<Integer> listOfTypes){
        String posIdClause = "";
        if (posId!=null)
            posIdClause = "         and Receipt.PosId = ? and Receipt.ReceiptId >= ? and Receipt.ReceiptId <= ? and Receipt.CustomerId = ? order by ReceiptId";
        else
            posIdClause  = "         and  Receipt.ReceiptId >= ? and Receipt.ReceiptId <= ?  and Receipt.CustomerId=? order by ReceiptId";
        return receiptTypeQuery(listOfTypes)+posIdClause;
    }
    /**
     * Open-ended range from a start receipt id for one customer id. Parameter order is position id
     * (only when given), start, then customer id.
     */
    private static String receiptCustomerFromQuery(Integer posId, ArrayList<Integer> listOfTypes){
        String posIdClause = "";
        if (posId!=null)
            posIdClause = " and Receipt.PosId = ? and Receipt.ReceiptId >= ? and Receipt.CustomerId = ? order by ReceiptId";
        else
            posIdClause  = " and  Receipt.ReceiptId >= ? and Receipt.CustomerId=? order by ReceiptId";
        return receiptTypeQuery(listOfTypes)+posIdClause;
    }
    /**
     * Positional parameters: the isActive flag, the start id, the stop id only when stopId is
     * above -1, then the position id only when given. queryReceiptRows binds its values in this
     * same order and under the same conditions.
     */
    private static String fiscalReportIdQuery(int stopId, Integer posId) {
        String query = " SELECT fiscalReport.fiscalreportid as frid , fiscalReport.posid as posid FROM fiscalReport  WHERE fiscalreport.isActive = ? and fiscalreport.fiscalreportid >= ? ";
        if (stopId >-1)
            query = query + " and fiscalreport.fiscalreportid <= ? ";
        if (posId != null)
            query = query + " and fiscalreport.posid = ?";
        query = query + " order by fiscalreport.fiscalreportid ";
        return query;
    }
    /**
     * Named-parameter variant filtering on report date. :stop and :posid appear only when stop and
     * posId are non-null, matching the parameters queryFiscalReports adds.
     */
    private static String fiscalReportDateQuery(DatePeriod stop, Integer posId){
        String query = " SELECT fiscalReport.fiscalreportid as frid , fiscalReport.posid as posid FROM fiscalReport  WHERE fiscalreport.isActive = :isactive and  fiscalReport.reportdate >= :start ";
        if (stop!=null)
            query = query + " and fiscalReport.reportdate <= :stop ";
        if (posId != null)
            query = query + " and fiscalreport.posid = :posid";
        query = query + " order by fiscalreport.fiscalreportid ";
        return query;
    }
    /**
     * Per-VAT-rate rows of one fiscal report. The left join keeps a report without VAT rows as a
     * single row with null VAT columns. The operator id column is added only when addOperatorId is
     * set.
     */
    private static String fiscalReportVatQuery(boolean addOperatorId){
        String query = " SELECT fiscalReport.posid as posid, fiscalReport.fiscalreportid as frid ,  fiscalReport.reportdate  , fiscalReport.fiscalreportnumber as number ,  fiscalReport.receiptCount , fiscalreportvat.vatratevalue as vatrate  ,  fiscalreportvat.brutto , fiscalreportvat.vat  as vatValue  ";
        if (addOperatorId){
            query = query + ", fiscalReport.operatorid as operatorid ";
        }
        query = query + " FROM fiscalReport left outer join fiscalreportvat on (fiscalreport.fiscalreportid = fiscalreportvat.fiscalreportid   and fiscalreport.posid = fiscalreportvat.posid ) WHERE fiscalreport.posid = ? and fiscalreport.fiscalreportid = ? ";

        return query;
    }

    /**
     * Finds the operator of the latest type 5 receipt on the same position with a lower receipt
     * id. Parameters are receipt id then position id, the reverse of most queries here.
     */
    private static String previousOperatorQuery(){
        return "select operator.externalid as prevLoginOperatorExtId from receipt  join operator on (operator.operatorid = receipt.operatorid)  where receipt.receiptid =   (select max(receiptid)from receipt where receiptid<? and receipt.type =5 and posid=?) ";
    }

    /**
     * Reads the receipt header with all ConnectionHolder options off. It then merges the previous
     * login operator, the shift start when the receipt belongs to a shift, the currency rate log
     * for its document type, and a CurrencyNominal list of descriptions from 3100 upward. Any
     * exception becomes ProcessException2. The connection is closed afterwards only when
     * closeConnection is set.
     */
    static DataRecord readReceiptFull(ProductRef2 receiptRef, DbConnection3 q, boolean closeConnection) throws ProcessException2 {
        ArrayList<QueryParam2> key = new ArrayList<QueryParam2>();
        try {
            int [] c = PremiumRegistry.getDialect().getIntArrayValue(receiptRef);

            //receipt header
            key.add(DbConnectionFactory.param(1, c[0]));
            key.add(DbConnectionFactory.param(2, c[1]));

            DataRecord receipt =
            DbConnectionFactory.querySingle(q, receiptByIdQuery(Integer.valueOf(c[0]), false), key,
                                new ConnectionHolder(false, false, false, false,
                                                    false, false, readVatRates(q, false),
                                                    readPaymentForms(q, false), readCurrencies(q, false),
                                                    readOperatorNumber(c[0], q, false), q, PremiumRegistry.getDialect()), false);
            // The key is rebuilt in reverse order because previousOperatorQuery binds the receipt
            // id first and the position id second.
            key.clear();
            key.add(DbConnectionFactory.param(1, c[1]));
            key.add(DbConnectionFactory.param(2, c[0]));

            //operator numer
            DataRecord previousOperator = DbConnectionFactory.querySingle(q,previousOperatorQuery(),key,(QueryOptions)null, false);
            if (previousOperator != null)
                receipt= RecordUtils.merge(receipt , previousOperator);

            // ZmianaStart is set only when the stored receipt exists and carries a shift id. The
            // clearing job is loaded by operator id and shift id.
            Pos72Receipt rcp = Pos72Receipt.load(q, c[0], c[1], false);
            if (rcp != null && rcp.getShiftId() != null) {//jeżeli wiąże się z rozliczeniem zmiany
                pl.com.galnolix.pos72db.ClearingJob job = new pl.com.galnolix.pos72db.ClearingJob();
                job.load(q, rcp.getOperatorId().intValue(), rcp.getShiftId().intValue(),false);
                DataMap map = RecordUtils.toMap(receipt);
                map.put("ZmianaStart",job.getStart().toDate());
                receipt=map;
            }

            // The rate log is merged only when the header carries a Type. readReceiptRateLog
            // returns an empty map for document types outside its list, so the merge then adds
            // nothing.
            if (receipt.has("Type")){//forma podstawowa
                pl.com.galnolix.pos72db.DocumentFormulaType rdt = pl.com.galnolix.pos72db.ReceiptDbLib.docTypeFromCode(receipt.getInteger("Type").intValue());
                receipt =  RecordUtils.merge(receipt, readReceiptRateLog(q, false, c[0], c[1], rdt));
            }
            DataMap map = RecordUtils.toMap(receipt);
            // descriptions 3100..3998 are read until the first missing one
            DataList nominals = new DataList(ValueType.STRUCT);
            // Any exception ends the scan, including the one thrown when a missing description
            // comes back null and its first getter is called. The list therefore holds the
            // unbroken run of descriptions starting at 3100; for example, 3100 and 3101 present
            // and 3102 absent give two entries.
            int index=3100;
            boolean blockfound=false;
            while(!blockfound && index<3999){
                try {
                    DataMap data = new DataMap();
                    Pos72ReceiptDescription descriptionRecord = Pos72ReceiptDescription.load(q, c[0], c[1], index, false);
                    data.put("PosId",descriptionRecord.getPosId());
                    data.put("ReceiptId", descriptionRecord.getReceiptId());
                    data.put("DescType",descriptionRecord.getType());
                    data.put("Description",descriptionRecord.getValue());
                    nominals.add(data);
                    index++;

                } catch (Exception e){
                    blockfound= true;
                }
            }
            map.put("CurrencyNominal",nominals);

            return map;
        } catch (Exception e) {
            throw new ProcessException2(e.getMessage(), e);
        } finally {
            if (closeConnection) q.close();
        }
    }
    /**
     * Opens a cursor over active fiscal report ids from startId, up to end when end is above -1,
     * optionally limited to one position. Parameters are bound in the order fiscalReportIdQuery
     * expects. Once the query is issued, closing the connection becomes the cursor's job through
     * closeConnection.
     */
    static RecordCursor queryReceiptRows(Integer posId, int startId, int end,
                                               DbConnection3 q, boolean closeConnection) throws ProcessException2 {
        boolean closeOnFailure = closeConnection;
        try {
            final IdentifierFactory mapper = PremiumRegistry.getDialect();
            ArrayList<QueryParam2> qp = new ArrayList<QueryParam2>();
            qp.add(DbConnectionFactory.param(1, 1));
            qp.add(DbConnectionFactory.param(2, startId));

            if (end > -1) {
                qp.add(DbConnectionFactory.param(3, end));
                if (posId != null)
                    qp.add(DbConnectionFactory.param(4, posId.intValue()));
            } else {
                if (posId != null)
                    qp.add(DbConnectionFactory.param(3, posId.intValue()));
            }
            // Cleared just before handing off, so the finally block does not close a connection
            // that the returned cursor still reads from. A failure before this point still closes
            // it when closeConnection was set.
            closeOnFailure = false;

            return DbConnectionFactory.query(q, fiscalReportIdQuery(end, posId), qp, new ReceiptDateField(mapper), closeConnection);
        } catch (DbException e) {
            throw new ProcessException2(e.getMessage(), e);
        } finally {
            if (closeOnFailure) q.close();
        }
    }

    /**
     * Same hand-off pattern as queryReceiptRows, but with named parameters, so the order in which
     * they are added does not matter. :stop and :posid are bound only when the matching clauses
     * were added.
     */
    static RecordCursor queryFiscalReports(Integer posId, DatePeriod start,
                                               DatePeriod stop, DbConnection3 q, boolean closeConnection) throws ProcessException2 {
        boolean closeOnFailure = closeConnection;
        try {
            ArrayList<QueryParam2> qp = NamedQueryParams.newParams();
            qp.add(NamedQueryParams.param("isactive", 1));
            qp.add(NamedQueryParams.param("start", start));
            if (stop != null)
                qp.add(NamedQueryParams.param("stop", stop));
            if (posId != null)
                qp.add(NamedQueryParams.param("posid", posId));
            closeOnFailure = false;

            return NamedQueryParams.query(q, fiscalReportDateQuery(stop, posId), qp, new FiscalReportMapper(), closeConnection);
        } catch (DbException e) {
            throw new ProcessException2(e.getMessage(), e);
        } finally {
            if (closeOnFailure) q.close();
        }
    }
    /**
     * Reads one fiscal report's VAT rows, with the key holding position id and fiscal report id.
     * ReceiptVatMapper gets a map from integer VAT value to external id and the connection. The
     * empty string is passed as the querySingle message argument.
     */
    static DataRecord readFiscalReportForReceipt(ProductRef2 key, DbConnection3 q, boolean closeConnection) throws ProcessException2 {
        try {
            int ids[] = PremiumRegistry.getDialect().getIntArrayValue(key);

            ArrayList<QueryParam2> qp = new ArrayList<QueryParam2>();
            qp.add(DbConnectionFactory.param(1, ids[0]));
            qp.add(DbConnectionFactory.param(2, ids[1]));

            return DbConnectionFactory.querySingle(q, fiscalReportVatQuery(true), qp, new ReceiptVatMapper(readVatRateExtIds(q, false),q), "", false);
        } catch (DbException e) {
            throw new ProcessException2(e.getMessage(), e);
        } catch (RecordException e) {
            throw new ProcessException2(e.getMessage(), e);
        } finally {
            if (closeConnection) q.close();
        }
    }

    /**
     * Assembles a document built on an original receipt. It gathers the origin data from the
     * description query, relation type 2 receipts, the external id of a single relation type 15
     * receipt, and the original receipt's operation date. It adds the full receipt with payments
     * and loyalty, a ChangeProductStock flag, a present-refund flag and the rate log. Record and
     * database failures become ProcessException2.
     */
    static DataRecord readReclamationReceipt(ProductRef2 key, DbConnection3 q, boolean closeConnection) throws ProcessException2 {
        try {
            IdentifierFactory idMapper = PremiumRegistry.getDialect();

            int[] ids = idMapper.getIntArrayValue(key);
            ArrayList<QueryParam2> keyParams = new ArrayList<QueryParam2>();
            keyParams.add(DbConnectionFactory.param(1, ids[0]));
            keyParams.add(DbConnectionFactory.param(2, ids[1]));

            DataRecord originalDocument = DbConnectionFactory.querySingle(q,receiptDescriptionQuery(),keyParams, new ReceiptOriginMapper(q), false);

            // The original receipt's operation date is looked up with the position and system
            // number taken from the description query's ReceiptToReceipt link.
            String serchExec="SELECT OperationDate as OriginalReceiptDateTime from receipt where posid=? and receiptid=?";
            ArrayList<QueryParam2> originalParams = new ArrayList<QueryParam2>();
            originalParams.add(DbConnectionFactory.param(1, originalDocument
                    .getInteger("Originalposid")));
            originalParams.add(DbConnectionFactory.param(2, originalDocument
                    .getInteger("OriginalSystemNumber")));

            DataMap relatedInfo = new DataMap();
            relatedInfo.put("RelatedReceipts", readRelatedReceipts(key, 2, idMapper,q));
            DataList reclamations = readRelatedReceipts(key, 15, idMapper, q);
            // The related external id is read only when exactly one relation type 15 receipt
            // exists, and it is stored only when non-null.
            if (reclamations!=null && reclamations.size()==1){
                DataRecord relatedRecord = (DataRecord)reclamations.get(0);
                ArrayList<QueryParam2> reclamationParams = NamedQueryParams.newParams();
                reclamationParams.add(NamedQueryParams.param("dPosId", relatedRecord.getInteger("relatedposid")));
                reclamationParams.add(NamedQueryParams.param("dReceiptId", relatedRecord.getInteger("relatedsystemnumber")));
                final String query = "select externalid from receipt where receiptId=:dReceiptId and posid=:dPosId";

                DataRecord reclamation = NamedQueryParams.querySingle(q, query, reclamationParams, (QueryOptions) null, false);
                if (reclamation!=null){
                    if (reclamation.getValue("externalid")!=null)
                        relatedInfo.put("RelatedReclamationExtId", reclamation.getString("externalid"));
                }
            }

            DataRecord refundReceiptDateTime = DbConnectionFactory.querySingle(q,serchExec,originalParams, new OriginalReceiptDateMapper(), false);

            // The related-info map is merged with the original date only when that date row
            // exists. The result is then merged onto the receipt data, and the origin document is
            // merged last.
            DataRecord merge2 = (refundReceiptDateTime!=null)?RecordUtils.merge(relatedInfo, refundReceiptDateTime):relatedInfo;
            DataRecord receiptData =  readReceiptWithPayments(key, true, false, q,false);
            DataRecord merge1 = RecordUtils.merge(RecordUtils.merge(receiptData, merge2), originalDocument);

            // ChangeProductStock is 0 when ExtType maps to the return-confirmation document kind
            // and 1 for any other ExtType. Without ExtType the field is absent.
            if (merge1.has("ExtType")){
                DataMap newMerge1 = RecordUtils.toMap(merge1);
                if (AppContext2.fromCode(merge1.getInteger("ExtType").intValue())==DocumentKind.izwPotwierdzenieZwrotu)
                    newMerge1.put("ChangeProductStock", Integer.valueOf(0));
                else
                    newMerge1.put("ChangeProductStock", Integer.valueOf(1));
                merge1 = newMerge1;
            }

            // Only the first gift-rule loyalty row with a positive Discount sets
            // IsfiscalPresentRefund, and the loop stops there. Rows without RuleType, and gift
            // rows without Discount or with zero or negative Discount, are passed over.
            final RecordList records = pl.com.galnolix.pos72db.LoyaltyReader.read(ids[0], ids[1], q, false).getList("LoyaltyPointsTable");
            for (int i=0; i<records.size(); i++){
                final DataRecord current = (DataRecord)records.get(i);
                if (current.has("RuleType")){
                    if (RuleBase.typeOf(current.getInteger("RuleType").intValue())==RuleType.Regula_FiskalneWydaniePrezentu){
                        if (current.has("Discount") && current.getDecimal("Discount").signum()>0){
                            DataMap gift = new DataMap();
                            gift.put("IsfiscalPresentRefund", Boolean.valueOf(true));
                            merge1 = RecordUtils.merge(merge1, gift);
                            break;
                        }
                    }
                }
            }
            if (merge1.has("Type")){//forma podstawowa
                pl.com.galnolix.pos72db.DocumentFormulaType rdt = pl.com.galnolix.pos72db.ReceiptDbLib.docTypeFromCode(merge1.getInteger("Type").intValue());
                merge1 =  RecordUtils.merge(merge1, readReceiptRateLog(q, false, ids[0], ids[1], rdt));
            }

            return merge1;
        } catch (RecordException e) {
            throw new ProcessException2(e.getMessage(), e);
        } catch (DbException e) {
            throw new ProcessException2(e.getMessage(), e);
        } finally {
            if (closeConnection) q.close();
        }
    }
    /**
     * Builds an invoice issued for a receipt. It combines the origin header with its linked
     * receipt, the payment plan, and a body taken either from the linked receipt (when this
     * document has no items) or from this document with totals recomputed from its items. It adds
     * relation type 1 receipts, the document date, payment form type, customer info, bank fields
     * and petrol descriptions. Every Throwable becomes ProcessException2, and the connection
     * closes only when closeConnection is set.
     */
    static DataRecord readInvoiceReceipt(ProductRef2 key, DbConnection3 q, boolean closeConnection) throws ProcessException2 {
        try {
            final HashMap<Integer, DataRecord> paymentForms = readPaymentForms(q, false);
            IdentifierFactory idmdoc = PremiumRegistry.getDialect();
            int receiptDocId[] = idmdoc.getIntArrayValue(key);
            int receiptPosId = receiptDocId[0];
            int receiptSysNumber = receiptDocId[1];
            ArrayList<QueryParam2> qp = new ArrayList<QueryParam2>();
            qp.add(DbConnectionFactory.param(1, receiptDocId[0]));
            qp.add(DbConnectionFactory.param(2, receiptDocId[1]));

            DataRecord invoiceHeader =
                    DbConnectionFactory.querySingle(q, receiptOriginQuery(), qp, new ReceiptInvoiceMapper(receiptDocId, q, idmdoc, receiptPosId, receiptSysNumber, key), false);
            DataMap paymentPlan = readPaymentPlan(key,paymentForms, q);

            DataRecord header;
            // Without items of its own, the whole body comes from the receipt referenced by posid2
            // and receiptid2 in the origin row, so both must be present in that case.
            if (!hasReceiptItems(key, q, false)) {
                ProductRef2 related = idmdoc.createIntArrayIdentifier(invoiceHeader.getInteger("posid2").intValue(), invoiceHeader.getInteger("receiptid2").intValue());
                header = readReceiptWithPayments(related, true, false, q, false);
            } else {
                DataMap additionalInfo = new DataMap();

                DataRecord receiptHeader = readReceiptWithPayments(key, true, false, q, false);
                RecordList receiptItemsArray = receiptHeader.getList("DocItems");
                Amount totalBrutto = AmountFactory.ZERO;
                Amount totalNetto = AmountFactory.ZERO;
                Amount totalDiscount = AmountFactory.ZERO;
                // Totals are recomputed as sums over the items using Amount arithmetic and stored
                // as BigDecimal. For example, items with brutto 10.00 and 5.50 give TotalBrutto
                // 15.50.
                for (int i = 0; i < receiptItemsArray.size(); i++) {
                    DataRecord receiptItem = (DataRecord) receiptItemsArray.get(i);
                    totalNetto = totalNetto.add(AmountFactory.of(receiptItem.getDecimal("totalNetto")));
                    totalBrutto = totalBrutto.add(AmountFactory.of(receiptItem.getDecimal("totalBrutto")));
                    totalDiscount = totalDiscount.add(AmountFactory.of(receiptItem.getDecimal("totalDiscount")));
                }

                additionalInfo.put("TotalBrutto", totalBrutto.toBigDecimal());
                additionalInfo.put("TotalNetto", totalNetto.toBigDecimal());

                // DateTime is taken from the linked receipt's dateTime only when both link columns
                // in the origin row are non-null.
                if (invoiceHeader.getValue("posid2")!=null && invoiceHeader.getValue("receiptid2")!=null){
                    ProductRef2 related = idmdoc.createIntArrayIdentifier(invoiceHeader.getInteger("posid2").intValue(), invoiceHeader.getInteger("receiptid2").intValue());
                    additionalInfo.put("DateTime", readReceiptWithPayments(related, true, false, q, false).getDate("dateTime"));
                }
                header = RecordUtils.merge(receiptHeader, additionalInfo);
            }

            DataRecord invoiceData = RecordUtils.merge(paymentPlan,invoiceHeader);

            final DataMap additionalInfo = new DataMap();
            final RecordList relatedReceipts = readRelatedReceipts(key, 1, idmdoc ,q);
            additionalInfo.put("RelatedReceipts", relatedReceipts);
            // The document date defaults to the body's dateTime. It is replaced by description 47
            // parsed as dd.MM.yyyy when that description exists. A parse failure is printed and
            // the default is kept.
            DatePeriod invoiceDocDate = DateUtils.fromDate(header.getDate("dateTime"));

            //tutaj data generowania dokumentu
            Pos72ReceiptDescription invoiceDocDateField = Pos72ReceiptDescription.load(q, receiptPosId, receiptSysNumber, 47, false);
            if (invoiceDocDateField!=null){
                try {
                    invoiceDocDate = DateUtils.parse("dd.MM.yyyy", invoiceDocDateField.getValue());
                } catch (Throwable e) {
                    System.out.println("[readReceiptInvoice] Blad konwersji daty: " + invoiceDocDateField.getValue());
                }
            }
            additionalInfo.put("ReceiptDate", invoiceDocDate.toDate());

            // Description 55, when present, is parsed through AmountFactory into a decimal
            // paymentformtype. A non-numeric value fails the whole read.
            Pos72ReceiptDescription invoiceDocPaymentTypeDescription = Pos72ReceiptDescription.load(q, receiptPosId, receiptSysNumber, 55, false);
            if (invoiceDocPaymentTypeDescription!=null){
                additionalInfo.put("paymentformtype", AmountFactory.of(invoiceDocPaymentTypeDescription.getValue()).toBigDecimal());
            }

            // Full customer data is read by customer id only when the header has no customer
            // external id and does have a customer id. Otherwise an empty customerInfo map is
            // stored, so the key is always present.
            if ((invoiceData.getString("CustomerExtid")==null || invoiceData.getString("CustomerExtid").length()==0) && invoiceData.getRef("customerid")!=null){
                additionalInfo.put("customerInfo", pl.com.galnolix.pos72db.CustomerDataExchange.readCustomerById(invoiceData.getRef("customerid"), q, PremiumRegistry.getDialect(), false, false));
            } else
                additionalInfo.put("customerInfo", new DataMap());

            // Bank name and account number come from text descriptions 119 and 120 of this
            // document. Each is added only when its key exists in the loaded map.
            final HashMap documentBankInfoRecord = Pos72ReceiptDescription.loadTexts(q, receiptPosId, receiptSysNumber, false);
            if (documentBankInfoRecord.containsKey(119))
                additionalInfo.put("SklepBankNazwa", (String) documentBankInfoRecord.get(Integer.valueOf(119)));
            if (documentBankInfoRecord.containsKey(120))
                additionalInfo.put("SklepKontoBankowe", (String) documentBankInfoRecord.get(Integer.valueOf(120)));

            // Final merge order: the body, then the invoice header with its payment plan, then the
            // additional info, then the petrol descriptions.
            return RecordUtils.merge(RecordUtils.merge(RecordUtils.merge(header, invoiceData), additionalInfo), readPetrolData(key, idmdoc, q));
        } catch (DbException e) {
            throw new ProcessException2(e.getMessage(), e);
        } catch (RecordException e) {
            throw new ProcessException2(e.getMessage(), e);
        } catch (Throwable e) {
            throw new ProcessException2(e.getMessage(), e);
        } finally {
            if (closeConnection) q.close();
        }
    }
    /**
     * Delegates to ReceiptDataReader with the position number looked up from the key's position
     * id. closeConnection is passed through, so closing is left to that reader. Any exception
     * becomes ProcessException2.
     */
    static DataRecord readReceiptOnly(ProductRef2 key, boolean b, DbConnection3 q, boolean closeConnection) throws ProcessException2{
        try {
            Integer n=readOperatorNumber(PremiumRegistry.getDialect().getIntArrayValue(key)[0], q, false);

            return pl.com.galnolix.pos72db.ReceiptDataReader.read(key, n.intValue(), q, closeConnection);

        } catch (Exception e){
            throw new ProcessException2(e.getMessage(), e);
        }
    }

    /**
     * Reads the receipt header through ConnectionHolder with its first and third options on and
     * the fourth taken from b1. It then adds loyalty data when b is set, or an empty
     * LoyaltyPointsTable otherwise, the bill count, any stored payment history decoded into
     * OldPayment, and the rate log. The payment form and currency maps read here serve both the
     * mapper and the history decoding.
     */
    static DataRecord readReceiptWithPayments(ProductRef2 key, boolean b, boolean b1, DbConnection3 q, boolean closeConnection) throws ProcessException2 {
        ArrayList<QueryParam2> qp = new ArrayList<QueryParam2>();
        try {
            int c[] = PremiumRegistry.getDialect().getIntArrayValue(key);

            qp.add(DbConnectionFactory.param(1, c[0]));
            qp.add(DbConnectionFactory.param(2, c[1]));
            final HashMap<Integer, DataRecord> paymentForms = readPaymentForms(q, false);
            final HashMap<Integer, DataRecord> currencies = readCurrencies(q, false);
            DataRecord receipt = DbConnectionFactory.querySingle(q, receiptByIdQuery(Integer.valueOf(c[0]), false), qp,
                    new ConnectionHolder(true, false, true, b1, false, false,
                            readVatRates(q, false),
                            paymentForms, currencies, readOperatorNumber(c[0],q,false),
                            q, PremiumRegistry.getDialect()), "Błąd podczas odczytu paragonu, id=" + key.toString(), false);

            // IsfiscalPresent is set as soon as any loyalty row uses the gift rule, with no check
            // on its discount. The full loyalty data is merged afterwards either way.
            if (b) {
                DataRecord loyaltyData = pl.com.galnolix.pos72db.LoyaltyReader.read(c[0],c[1],q,false);
                final RecordList records = loyaltyData.getList("LoyaltyPointsTable");
                for (int i=0; i<records.size(); i++){
                    final DataRecord current = (DataRecord)records.get(i);
                    if (current.has("RuleType")){
                        if (RuleBase.typeOf(current.getInteger("RuleType").intValue())==RuleType.Regula_FiskalneWydaniePrezentu){
                            DataMap gift = new DataMap();
                            gift.put("IsfiscalPresent", Boolean.valueOf(true));
                            receipt = RecordUtils.merge(receipt, gift);
                            break;
                        }
                    }
                }

                receipt = RecordUtils.merge(receipt, loyaltyData);
            } else {
                // An empty table keeps the LoyaltyPointsTable key present when loyalty is not
                // read, so readers of the result need not test for it.
                DataMap emptyLoyalty = new DataMap();
                emptyLoyalty.put("LoyaltyPointsTable", new DataList(ValueType.STRUCT));
                receipt = RecordUtils.merge(receipt, emptyLoyalty);
            }

            //po Billach w starej strukturze dokumentu
            receipt = RecordUtils.merge(receipt, DbConnectionFactory.querySingle(q, billCountQuery(), qp, new BillCountMapper(), "", false));
            // Description 27 holds the payment history text. It is loaded by key fields set on a
            // fresh object, using the same position and receipt ids as the header query.
            Pos72ReceiptDescription paymentDescription = new Pos72ReceiptDescription();
            paymentDescription.setReceiptId(new Integer(c[1]));
            paymentDescription.setPosId(new Integer(c[0]));
            paymentDescription.setType(new Integer(27));
            paymentDescription.load(q, false);
            final String paymentsHistory = paymentDescription.getValue();
            // The raw text is copied to PaymentsHistory whenever it is non-blank. Parsed entries
            // whose payment form or currency id is unknown are dropped, and OldPayment is added
            // only when at least one entry survives.
            if (paymentsHistory!=null && paymentsHistory.trim().length()>0){
                final DataMap recWithConvertedPayments = RecordUtils.toMap(receipt);
                recWithConvertedPayments.put("PaymentsHistory", paymentsHistory);

                pl.com.galnolix.pos72db.PaymentHistoryEntry [] paymentHistoryEntries = pl.com.galnolix.pos72db.PaymentHistoryEntry.parse(paymentsHistory);
                if (paymentHistoryEntries!=null){
                    DataList paymentHistoryJSONList = new DataList(ValueType.STRUCT);
                    for (int i=0; i<paymentHistoryEntries.length; i++){
                        DataRecord paymentForm = paymentForms.get(new Integer(paymentHistoryEntries[i].getPaymentFormId()));
                        DataRecord currency = currencies.get(new Integer(paymentHistoryEntries[i].getCurrencyId()));
                        if (paymentForm==null || currency==null)
                            continue;

                        DataMap paymentHistoryJSONEntry = new DataMap();
                        paymentHistoryJSONEntry.put("PaymentFormType",paymentForm.getInteger("Type"));
                        paymentHistoryJSONEntry.put("CurrencyIsDefault",currency.getBoolean("IsDefault"));
                        paymentHistoryJSONEntry.put("Total",paymentHistoryEntries[i].getTotal().toBigDecimal());
                        paymentHistoryJSONEntry.put("Value",paymentHistoryEntries[i].getValue().toBigDecimal());
                        paymentHistoryJSONEntry.put("Change",paymentHistoryEntries[i].getChange().toBigDecimal());

                        paymentHistoryJSONList.add(paymentHistoryJSONEntry);
                    }
                    if (paymentHistoryJSONList.size()>0)
                        recWithConvertedPayments.put("OldPayment", paymentHistoryJSONList);
                }
                receipt = recWithConvertedPayments;
            }
            if (receipt.has("Type")){
                pl.com.galnolix.pos72db.DocumentFormulaType rdt = pl.com.galnolix.pos72db.ReceiptDbLib.docTypeFromCode(receipt.getInteger("Type").intValue());
                receipt = RecordUtils.merge(receipt, readReceiptRateLog(q, false, c[0], c[1], rdt));
            }
            return receipt;
        } catch (DbException e){
            throw new ProcessException2(e.getMessage(),e);
        } catch (ProcessException2 e) {
            throw new ProcessException2(e.getMessage(), e);
        } catch (RecordException e) {
            throw new ProcessException2(e.getMessage(), e);
        } catch (Exception e) {
            throw new ProcessException2(e.getMessage(), e);
        } finally {
            if (closeConnection)
                q.close();
        }
    }
    /**
     * Writes ExtDokId to the receipt's ExternalId. When DocItems is present, it writes each item's
     * ExtId to the matching ReceiptItem. Without ExtDokId nothing is written at all, and items
     * lacking ExtId or ReceiptItemId are skipped. No transaction is begun here. Failures become
     * ProcessException2.
     */
    static void updateReceiptExternalIds(DbConnection3 q, ProductRef2 rcpKey, DataRecord rcpData, boolean closeConnection)throws ProcessException2{
        final ArrayList <QueryParam2> of = NamedQueryParams.newParams();
        try {
            if (!rcpData.has("ExtDokId"))
                return;
            String rcpExtId = rcpData.getString("ExtDokId");
            String qry = "update Receipt set ExternalId = :dExternalId where PosId = :dPosId and ReceiptId = :dReceiptId";
            int ids[] = PremiumRegistry.getDialect().getIntArrayValue(rcpKey);
            of.add(NamedQueryParams.param("dPosId", ids[0]));
            of.add(NamedQueryParams.param("dReceiptId", ids[1]));
            of.add(NamedQueryParams.param("dExternalId", rcpExtId));

            NamedQueryParams.execute(q, qry, of, "", false);
            if (!rcpData.has("DocItems"))
                return;

            qry = "update ReceiptItem set ExternalId = :dExternalId where PosId = :dPosId and ReceiptId = :dReceiptId and ReceiptItemId = :dReceiptItemId";
            RecordList rcpItems = rcpData.getList("DocItems");
            for (int i = 0; i < rcpItems.size(); i++) {
                DataRecord rcpItem = (DataRecord)rcpItems.get(i);
                if (!rcpItem.has("ExtId") || !rcpItem.has("ReceiptItemId"))
                    continue;
                of.add(NamedQueryParams.param("dPosId", ids[0]));
                of.add(NamedQueryParams.param("dReceiptId", ids[1]));
                // ReceiptItemId may arrive as an identifier or as a plain integer. An identifier
                // is decoded with an IdentifierFactories.create() instance, and a plain value is
                // read directly.
                int rcpPosId =
                        (rcpItem.getType("ReceiptItemId")==ValueType.IDENTIFIER)?
                                IdentifierFactories.create().getIntValue(rcpItem.getRef("ReceiptItemId")): rcpItem.getInteger("ReceiptItemId");
                of.add(NamedQueryParams.param("dReceiptItemId", rcpPosId));
                of.add(NamedQueryParams.param("dExternalId", rcpItem.getString("ExtId")));

                NamedQueryParams.execute(q, qry, of, "", false);
            }
        } catch (DbException e){
            throw new ProcessException2(e.getMessage(),e);
        } catch (RecordException e){
            throw new ProcessException2(e.getMessage(),e);
        } finally {
            if (closeConnection)
                q.close();
        }
    }
    /**
     * Writes ExtDokId into OperatorShift.ExternalId. The key's first value is the operator id and
     * the second the shift id. Without ExtDokId nothing is written.
     */
    static void updateShiftExternalId(DbConnection3 q, ProductRef2 shiftKey, DataRecord rcpData, boolean closeConnection)throws ProcessException2{
        final ArrayList <QueryParam2> of = NamedQueryParams.newParams();
        try {
            if (!rcpData.has("ExtDokId"))
                return;
            String rcpExtId = rcpData.getString("ExtDokId");
            String qry = "update OperatorShift set ExternalId = :dExternalId where OperatorId = :dOperatorId and ShiftId = :dShiftId";
            int ids[] = PremiumRegistry.getDialect().getIntArrayValue(shiftKey);
            of.add(NamedQueryParams.param("dOperatorId", ids[0]));
            of.add(NamedQueryParams.param("dShiftId", ids[1]));
            of.add(NamedQueryParams.param("dExternalId", rcpExtId));

            NamedQueryParams.execute(q, qry, of, "", false);
        } catch (DbException e){
            throw new ProcessException2(e.getMessage(),e);
        } catch (RecordException e){
            throw new ProcessException2(e.getMessage(),e);
        } finally {
            if (closeConnection)
                q.close();
        }
    }

    /**
     * Reads the receipt header with all options off and attaches related refunds and invoices, the
     * payment plan, petrol data under PetrolData, and the tax payer external id when set. Petrol
     * data is also merged at top level on return, so it appears both nested and flat. All failures
     * become ProcessException2.
     */
    static DataRecord readReceiptWithRelations(ProductRef2 key, DbConnection3 q, boolean closeConnection) throws ProcessException2 {
        try {
            final HashMap<Integer, DataRecord> paymentForms = readPaymentForms(q, false);
            ArrayList<QueryParam2> qp = new ArrayList<QueryParam2>();
            IdentifierFactory idMapper = PremiumRegistry.getDialect();
            int c[] = idMapper.getIntArrayValue(key);
            qp.add(DbConnectionFactory.param(1, c[0]));
            qp.add(DbConnectionFactory.param(2, c[1]));
            DataMap receipt =  RecordUtils.toMap(DbConnectionFactory.querySingle(q, receiptByIdQuery(Integer.valueOf(c[0]), false), qp,
                                    new ConnectionHolder(false, false, false, false, false, false, readVatRates(q, false),
                                    paymentForms, readCurrencies(q, false), readOperatorNumber(c[0],q,false), q, PremiumRegistry.getDialect()), false));

            DataMap relatedDocuments = readRelatedDocuments(key, paymentForms, q);
            receipt.put("RelatedRefunds", relatedDocuments.getList("RelatedRefunds"));
            receipt.put("RelatedInvoices", relatedDocuments.getList("RelatedInvoices"));

            receipt.put("PaymentPlan", readPaymentPlan(key, paymentForms, q));
            receipt.put("PetrolData", readPetrolData(key,idMapper,q));

            ArrayList <QueryParam2> taxPayerParams = new ArrayList<QueryParam2>();
            taxPayerParams.add(DbConnectionFactory.param(1, c[0]));
            taxPayerParams.add(DbConnectionFactory.param(2, c[1]));
            // The tax payer external id is copied into the receipt only when the row exists and
            // the value is non-null.
            final DataRecord operator = DbConnectionFactory.querySingle(q,taxPayerQuery(),taxPayerParams, (QueryOptions)null, false);

            String extId = "taxpayerextid";

            if (operator!=null)
                if (operator.getString(extId)!= null )
                    receipt.put(extId, operator.getString(extId));
            return RecordUtils.merge(receipt, readPetrolData(key,idMapper,q));
        } catch (DbException e){
            throw new ProcessException2(e.getMessage(),e);
        } catch (ProcessException2 e) {
            throw new ProcessException2(e.getMessage(), e);
        } catch (RecordException e) {
            throw new ProcessException2(e.getMessage(), e);
        } catch (Exception e) {
            throw new ProcessException2(e.getMessage(), e);
        } finally {
            if (closeConnection)
                q.close();
        }
    }
    /**
     * Reads the header with its fourth ConnectionHolder option on. It then merges the petrol
     * descriptions and the loyalty data; customer data is added only in the case checked next.
     */
    static DataRecord readReceiptWithCustomer(ProductRef2 key, DbConnection3 q, boolean closeConnection) throws ProcessException2 {
        try {
            ArrayList<QueryParam2> qp = new ArrayList<QueryParam2>();
            IdentifierFactory idMapper = PremiumRegistry.getDialect();
            int c[] = idMapper.getIntArrayValue(key);
            qp.add(DbConnectionFactory.param(1, c[0]));
            qp.add(DbConnectionFactory.param(2, c[1]));
            DataRecord receipt =  DbConnectionFactory.querySingle(q, receiptByIdQuery(Integer.valueOf(c[0]), false), qp,
                                new ConnectionHolder(false, false, false, true, false, false,
                                                    readVatRates(q, false), readPaymentForms(q, false),
                                                    readCurrencies(q, false), readOperatorNumber(c[0],q,false), q, PremiumRegistry.getDialect()), false);

            // Only when the header carries a CustomerExtid key whose value is null is the linked
            // customer looked up. Its full data is embedded as customerInfo only when that
            // customer also has no external id.
            if (receipt.has("CustomerExtid") && receipt.getString("CustomerExtid")==null){
                final DataRecord customerLinkedToReceipt = readCustomerLinkedToReceipt(key, q, false);
                if (customerLinkedToReceipt!=null && customerLinkedToReceipt.has("customerid")){
                    if (customerLinkedToReceipt.getString("customerExtId")==null){
                        DataMap customerData = new DataMap();
                        customerData.put("customerInfo", pl.com.galnolix.pos72db.CustomerDataExchange.readCustomerById(customerLinkedToReceipt.getRef("customerid"), q, PremiumRegistry.getDialect(), false, false));
                        receipt = RecordUtils.merge(receipt, customerData);
                    }
                }
            }

            final DataRecord loyaltyData = pl.com.galnolix.pos72db.LoyaltyReader.read(c[0],c[1],q,false);

            return RecordUtils.merge(receipt, RecordUtils.merge(readPetrolData(key, idMapper, q), loyaltyData));
        } catch (DbException e ){
            throw new ProcessException2(e.getMessage(),e);
        } catch (ProcessException2 e) {
            throw new ProcessException2(e.getMessage(), e);
        } catch (RecordException e) {
            throw new ProcessException2(e.getMessage(), e);
        } finally {
            if (closeConnection)
                q.close();
        }
    }

    /**
     * Returns the document number of the receipt linked to this one by link type 4. It returns an
     * empty string when there is no link or any step fails. The key is decoded with
     * IdentifierFactories.create(), not the registry dialect.
     */
    static String readLinkedReceiptText(ProductRef2 key, DbConnection3 q, boolean closeConnection) {
        try{
            int[] ids = IdentifierFactories.create().getIntArrayValue(key);

            pl.com.galnolix.pos72db.DocumentLink relation = pl.com.galnolix.pos72db.DocumentLink.find(ids[0], ids[1], 4, q);
            if(relation == null) {
                return "";
            }
            return Pos72Receipt.load(q, relation.getLinkedPosId(), relation.getLinkedReceiptId(), false).getDocNumber();
        } catch (Exception e) {
            return "";
        } finally {
            if(closeConnection) q.close();
        }
    }
    /**
     * Reads the header and merges its rate log. For ExtType 19 or 22 it attaches the first linked
     * document (relation 18 or 26 respectively), the tax payer id and external id, and that linked
     * document's descriptions formatted by LegacyFormat as TaxPayerPrintData. Failures in the
     * ExtType 22 branch are only printed, while those in the ExtType 19 branch propagate.
     */
    static DataRecord readReceiptWithTaxPayer(ProductRef2 ref, DbConnection3 q,  boolean closeConnection) throws ProcessException2{
        ArrayList<QueryParam2> qp = new ArrayList<QueryParam2>();
        try {
            IdentifierFactory idMapper = PremiumRegistry.getDialect();
            int c[] = idMapper.getIntArrayValue(ref);
            qp.add(DbConnectionFactory.param(1, c[0]));
            qp.add(DbConnectionFactory.param(2, c[1]));
            DataRecord receipt =  DbConnectionFactory.querySingle(q, receiptByIdQuery(Integer.valueOf(c[0]), true), qp,
                                new ConnectionHolder(true, false, false, false, false, false, readVatRates(q, false),
                                                    readPaymentForms(q, false),
                                                    readCurrencies(q, false), readOperatorNumber(c[0],q,false), q, idMapper), false);
            if (receipt.has("Type")){//forma podstawowa
                pl.com.galnolix.pos72db.DocumentFormulaType rdt = pl.com.galnolix.pos72db.ReceiptDbLib.docTypeFromCode(receipt.getInteger("Type").intValue());
                receipt =  RecordUtils.merge(receipt, readReceiptRateLog(q, false, c[0], c[1], rdt));
            }
            // An ExtType 19 receipt is expected to have at least one relation 18 document, and
            // only the first one is used.
            if (receipt.getInteger("exTtype").intValue()==19){
                DataRecord orgDoc = (DataRecord)readRelatedReceipts(ref, 18,idMapper, q).get(0);
                DataRecord taxPayerRecord = readTaxPayer(ref,idMapper, q);
                DataMap taxPayerData = new DataMap();
                taxPayerData.put("ConnectedFiscalVAT", orgDoc);
                taxPayerData.put("taxPayerId", taxPayerRecord.getInteger("taxPayerId"));
                taxPayerData.put("taxPayerExternalId", taxPayerRecord.getString("taxPayerExternalId"));

                Integer vatRelatedDocPos = orgDoc.getInteger("relatedposnumber");
                Integer vatRelatedDocId = orgDoc.getInteger("relatedsystemnumber");

                // Descriptions of the linked document are keyed by their type, so a repeated type
                // keeps the last description read.
                RecordList celincl = pl.com.galnolix.pos72db.DbLibDocument.readReceiptDescriptions(q, IdentifierFactories.create().createIntArrayIdentifier(vatRelatedDocPos.intValue(), vatRelatedDocId.intValue()), idMapper, false);
                HashMap<Integer, String> vatInclusions = new HashMap<Integer, String>();
                for (int z=0; z<celincl.size(); z++){
                    DataRecord legacyData = (DataRecord)celincl.get(z);
                    vatInclusions.put(legacyData.getInteger("Type").intValue(), legacyData.getString("Description"));
                }

                taxPayerData.put("TaxPayerPrintData", LegacyFormat.format(vatInclusions, true));
                receipt = RecordUtils.merge(receipt, taxPayerData);
            }
            try{
                // Same steps as the ExtType 19 branch, using relation 26. The enclosing try makes
                // any failure here non-fatal, and the receipt is then returned without these
                // fields.
                if (receipt.getInteger("exTtype").intValue()==22){
                    DataRecord orgDoc = (DataRecord)readRelatedReceipts(ref, 26,idMapper, q).get(0);
                    DataRecord taxPayerRecord = readTaxPayer(ref,idMapper, q);
                    DataMap taxPayerData = new DataMap();
                    taxPayerData.put("ConnectedObrotOpakowaniami", orgDoc);
                    taxPayerData.put("taxPayerId", taxPayerRecord.getInteger("taxPayerId"));
                    taxPayerData.put("taxPayerExternalId", taxPayerRecord.getString("taxPayerExternalId"));

                    Integer vatRelatedDocPos = orgDoc.getInteger("relatedposnumber");
                    Integer vatRelatedDocId = orgDoc.getInteger("relatedsystemnumber");

                    RecordList celincl = pl.com.galnolix.pos72db.DbLibDocument.readReceiptDescriptions(q, IdentifierFactories.create().createIntArrayIdentifier(vatRelatedDocPos.intValue(), vatRelatedDocId.intValue()), idMapper, false);
                    HashMap<Integer, String> vatInclusions = new HashMap<Integer, String>();
                    for (int z=0; z<celincl.size(); z++){
                        DataRecord legacyData = (DataRecord)celincl.get(z);
                        vatInclusions.put(legacyData.getInteger("Type").intValue(), legacyData.getString("Description"));
                    }

                    taxPayerData.put("TaxPayerPrintData", LegacyFormat.format(vatInclusions, true));
                    receipt = RecordUtils.merge(receipt, taxPayerData);
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            return receipt;
        } catch (DbException e) {
            throw new ProcessException2(e.getMessage(), e);
        } catch (ProcessException2 e) {
            throw new ProcessException2(e.getMessage(), e);
        } catch (RecordException e) {
            throw new ProcessException2(e.getMessage(), e);
        } finally {
            if (closeConnection)
                q.close();
        }
    }
    /**
     * Header read only: the second ConnectionHolder option is on and the fifth and sixth come from
     * b and b1. Nothing else is merged.
     */
    static DataRecord readReceiptRaw(ProductRef2 key, boolean b, boolean b1, DbConnection3 q, boolean closeConnection) throws ProcessException2 {
        ArrayList<QueryParam2> qp = new ArrayList<QueryParam2>();
        try {
            int c[] = PremiumRegistry.getDialect().getIntArrayValue(key);
            qp.add(DbConnectionFactory.param(1, c[0]));
            qp.add(DbConnectionFactory.param(2, c[1]));
            return  DbConnectionFactory.querySingle(q, receiptByIdQuery(Integer.valueOf(c[0]), false), qp,
                                new ConnectionHolder(false, true, false,
                                                    false, b, b1, readVatRates(q, false), readPaymentForms(q, false),
                                                    readCurrencies(q, false), readOperatorNumber(c[0],q,false), q, PremiumRegistry.getDialect()), false);
        } catch (DbException e) {
            throw new ProcessException2(e.getMessage(), e);
        } catch (ProcessException2 e) {
            throw new ProcessException2(e.getMessage(), e);
        } catch (RecordException e) {
            throw new ProcessException2(e.getMessage(), e);
        } finally {
            if (closeConnection)
                q.close();
        }
    }

    /**
     * Loads the type 20 document link for position s and receipt g and returns it as a record. It
     * returns null when no link exists or on RecordException. The given connection is closed in
     * finally whatever the outcome, so callers must not reuse it.
     */
    static DataRecord readPrepaidReceipt(int s, int  g, DbConnection3 db){
        try {
            pl.com.galnolix.pos72db.DocumentLink order = new pl.com.galnolix.pos72db.DocumentLink();
            order.setPosId(s);
            order.setType(20);
            order.setReceiptId(g);

            if (order.load(db, true)){
                return order.toRecord();
            }
            return null;
        } catch (RecordException e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
        return null;
    }
    /**
     * For each row, looks up the original receipt's and item's external ids through the ReceiptOrg
     * fields. It then prefixes DanePozycjiParagonu with a marker, the receipt id and the item id,
     * separated by semicolons. Any exception stops the loop and returns only the rows converted so
     * far. The connection is always closed.
     */
    static RecordList addReceiptOrgInfo(RecordList data, DbConnection3 q){
        DataList output = new DataList(ValueType.STRUCT);
        try {
            for (int i=0; i<data.size(); i++){
                DataMap currentData = RecordUtils.toMap((DataRecord)data.get(i));
                Integer relatedposnumber = currentData.getInteger("ReceiptOrgPosId");
                Integer system_number = currentData.getInteger("ReceiptOrgReceiptId");
                Integer prod_id = currentData.getInteger("ReceiptOrgReceiptItemId");
                DataRecord orgDoc = pl.com.galnolix.pos72db.ReceiptItem.readExternalIds(q, relatedposnumber.intValue(), system_number.intValue(), prod_id.intValue(), false);
                String mainExtId = orgDoc.getString("ReceiptExternalId");
                String itemExtId = orgDoc.getString("ReceiptItemExternalId");
                String refTypeIdentifier = "D";
                // A leading P is stripped from both ids, but only the receipt's prefix switches
                // the marker from D to P. Example: receipt id P123, item id P7 and existing text X
                // give P;123;7;X.
                if (mainExtId.startsWith("P")){
                    refTypeIdentifier = "P";
                    mainExtId = mainExtId.substring(1);
                }
                if (itemExtId.startsWith("P")){
                    itemExtId = itemExtId.substring(1);
                }

                currentData.put("DanePozycjiParagonu", refTypeIdentifier+";"+mainExtId+";"+itemExtId+";"+currentData.getString("DanePozycjiParagonu"));
                output.add(currentData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (q != null)
                q.close();
        }
        return output;
    }

    /**
     * Reads the header with all options off and adds the description 10 comment when non-empty,
     * the loyalty points table, and the sub-ingredient table built by readSubIngredients.
     */
    static DataRecord readReceiptWithLoyalty(ProductRef2 key, DbConnection3 q, boolean closeConnection) throws ProcessException2 {
        try {
            ArrayList<QueryParam2> qp = new ArrayList<QueryParam2>();
            IdentifierFactory idMapper = PremiumRegistry.getDialect();
            int c[] = idMapper.getIntArrayValue(key);
            qp.add(DbConnectionFactory.param(1, c[0]));
            qp.add(DbConnectionFactory.param(2, c[1]));
            DataRecord receipt =  DbConnectionFactory.querySingle(q, receiptByIdQuery(Integer.valueOf(c[0]), false), qp,
                                new ConnectionHolder(false, false, false, false, false, false, readVatRates(q, false),
                                                    readPaymentForms(q, false),
                                                    readCurrencies(q, false), readOperatorNumber(c[0],q,false), q, PremiumRegistry.getDialect()), false);
            DataMap additionalParams = new DataMap();

            String commentToRW = pl.com.galnolix.pos72db.DbLibDocument.readReceiptDescriptionText(q, key, 10, PremiumRegistry.getDialect(), false);
            if (commentToRW.length()>0)
                additionalParams.put("CommentToRW", commentToRW);

            additionalParams.put("LoyaltyPointsTable", pl.com.galnolix.pos72db.LoyaltyReader.read(c[0],c[1],q,false).getList("LoyaltyPointsTable"));
            additionalParams.put("AllSubIngredientInfoTable", readSubIngredients(Integer.valueOf(c[0]), Integer.valueOf(c[1]), idMapper,q));
            return RecordUtils.merge(receipt, additionalParams);
        }  catch (DbException e){
            throw new ProcessException2(e.getMessage(),e);
        } catch (ProcessException2 e) {
            throw new ProcessException2(e.getMessage(), e);
        } catch (RecordException e) {
            throw new ProcessException2(e.getMessage(), e);
        } finally {
            if (closeConnection)
                q.close();
        }
    }
    /**
     * Header read alone, with every ConnectionHolder option off.
     */
    static DataRecord readReceiptPlain(ProductRef2 key, DbConnection3 q, boolean closeConnection) throws ProcessException2{
        try {
            ArrayList<QueryParam2> qp = new ArrayList<QueryParam2>();
            final int ids[] = PremiumRegistry.getDialect().getIntArrayValue(key);
            qp.add(DbConnectionFactory.param(1, ids[0]));
            qp.add(DbConnectionFactory.param(2, ids[1]));
            return DbConnectionFactory.querySingle(q, receiptByIdQuery(Integer.valueOf(ids[0]), false), qp, new ConnectionHolder(false, false, false, false, false, false, readVatRates(q, false), readPaymentForms(q, false), readCurrencies(q, false), readOperatorNumber(ids[0],q,false), q, PremiumRegistry.getDialect()), false);
        }catch (DbException e){
            throw new ProcessException2(e.getMessage(),e);
        }catch (ProcessException2 e){
            throw new ProcessException2(e.getMessage(),e);
        }catch (RecordException e){
            throw new ProcessException2(e.getMessage(),e);
        }finally {
            if (closeConnection)q.close();
        }
    }
    /**
     * Returns a cursor over the type and operation date of the listed receipts. Each key becomes
     * its own OR term with position and receipt id written into the SQL text, so no parameters are
     * bound. The last four characters, the trailing " OR ", are cut off. With an empty list the
     * cut fails and surfaces as ProcessException2.
     */
    static RecordCursor readReceiptsDetailed(List<ProductRef2> idlist, DbConnection3 q, boolean closeConnection) throws ProcessException2{
        try{
            final String baseqry = " select Receipt.ReceiptId as ReceiptId ,Receipt.Posid as posId , Receipt.Type as Type, Receipt.OperationDate  FROM Receipt WHERE ";
            StringBuilder lb = new StringBuilder();
            final IdentifierFactory mapper = IdentifierFactories.create();
            for (ProductRef2 elem : idlist){
                final int posid = mapper.getIntArrayValue(elem)[0];
                final int systemid = mapper.getIntArrayValue(elem)[1];
                lb.append("(Receipt.posid = ").append(posid).append(" AND ");
                lb.append("Receipt.ReceiptId = ").append(systemid).append(")");
                lb.append(" OR ");
            }
            // drop the trailing " OR "
            final String qry = baseqry+lb.substring(0, lb.length()-4);
            return NamedQueryParams.query(q, qry, new ArrayList<QueryParam2>(), new ReceiptDocUpdateMapper(), closeConnection);
        }catch (Exception e){
            throw new ProcessException2("Błąd w funkcji receiptReadDetailedList - pobieranie szczegółowego paragonu "
                    + e.getMessage(), e);
        }
    }
    /**
     * Cursor over receipts of the given types whose LastUpdate lies in [start, stop), optionally
     * for one position. With truncateCreation both bounds are rebuilt from their year, month, day,
     * hour and minute fields only. A null stop means the current time. lastUpdateStart must not be
     * null.
     */
    static RecordCursor queryReceiptIdRange(Integer posId, ArrayList<Integer> fiscalRecOnly,
                  DatePeriod lastUpdateStart, DatePeriod lastUpdateStop, boolean truncateCreation,
                  DbConnection3 q, boolean closeConnection) throws ProcessException2{
        ArrayList<QueryParam2> key = new ArrayList<QueryParam2>();
        try{
            if (truncateCreation)
                lastUpdateStart = DateUtils.of(lastUpdateStart.getYear(), lastUpdateStart.getMonth(), lastUpdateStart.getDay(), lastUpdateStart.getHour(), lastUpdateStart.getMinute());

            if (lastUpdateStop!= null){
                if (truncateCreation)
                    lastUpdateStop = DateUtils.of(lastUpdateStop.getYear(), lastUpdateStop.getMonth(), lastUpdateStop.getDay(), lastUpdateStop.getHour(), lastUpdateStop.getMinute());
            } else {
                DatePeriod currentTime = DateUtils.now();
                if (truncateCreation)
                    lastUpdateStop = DateUtils.of(currentTime.getYear(), currentTime.getMonth(), currentTime.getDay(), currentTime.getHour(), currentTime.getMinute());
                else
                    lastUpdateStop = currentTime;
            }

            // Parameter indexes follow receiptByLastUpdateQuery: the position id takes index 1
            // only when present, shifting both dates up by one.
            int index = 1;
            if (posId!=null) key.add(DbConnectionFactory.param(index++,posId));
            key.add(DbConnectionFactory.param(index++, lastUpdateStart));
            key.add(DbConnectionFactory.param(index++, lastUpdateStop));

            return DbConnectionFactory.query(q,receiptByLastUpdateQuery(posId, fiscalRecOnly), key, new ReceiptDocUpdateMapper(), closeConnection);
        } catch (DbException e){
            throw new ProcessException2("Błąd w funkcji receiptReadDetailedList - pobieranie szczegółowego paragonu "+ e.getMessage(), e);
        } catch (ConfigException3 configException3) {
            throw new ProcessException2("Błąd w funkcji receiptReadDetailedList - pobieranie szczegółowego paragonu "+ configException3.getMessage(), configException3);
        }
    }
    /**
     * Like queryReceiptIdRange, but filtered by customer card code when customerExternalId is
     * empty, and otherwise by the customer id found for that external id. customerExternalId must
     * not be null. The connection is closed in finally when closeConnection is set.
     */
    static RecordCursor queryReceiptsForCustomerByDate(String customerCardCode, String customerExternalId,
                                                             Integer posId, ArrayList<Integer> fiscalRecOnly,
                                                             DatePeriod lastUpdateStart, DatePeriod lastUpdateStop, boolean truncateCreation,
                                                             DbConnection3 q, boolean closeConnection) throws ProcessException2{
        ArrayList<QueryParam2> key = new ArrayList<QueryParam2>();
        try{
            if (truncateCreation)
                lastUpdateStart = DateUtils.of(lastUpdateStart.getYear(), lastUpdateStart.getMonth(), lastUpdateStart.getDay(), lastUpdateStart.getHour(), lastUpdateStart.getMinute());

            if (lastUpdateStop!= null){
                // With truncateCreation, a stop time with a non-zero minute is moved back one
                // minute, while one at minute 0 is kept. For example, 14:30 becomes 14:29 and
                // 14:00 stays 14:00. Without truncateCreation the given stop is used as is.
                boolean isOfInterestCondition = lastUpdateStop.getMinute()!=0;
                if (isOfInterestCondition){
                    if (truncateCreation)
                        lastUpdateStop = DateUtils.of(lastUpdateStop.getYear(), lastUpdateStop.getMonth(), lastUpdateStop.getDay(), lastUpdateStop.getHour(), lastUpdateStop.getMinute()-1);
                } else {
                    if (truncateCreation)
                        lastUpdateStop = DateUtils.of(lastUpdateStop.getYear(), lastUpdateStop.getMonth(), lastUpdateStop.getDay(), lastUpdateStop.getHour(), lastUpdateStop.getMinute());
                }
            } else {
                DatePeriod currentTime = DateUtils.now();
                if (truncateCreation)
                    lastUpdateStop = DateUtils.of(currentTime.getYear(), currentTime.getMonth(), currentTime.getDay(), currentTime.getHour(), currentTime.getMinute());
                else
                    lastUpdateStop = currentTime;
            }

            String queryClause = "";
            int index = 1;
            if (posId!=null) key.add(DbConnectionFactory.param(index++,posId));
            key.add(DbConnectionFactory.param(index++, lastUpdateStart));
            key.add(DbConnectionFactory.param(index++, lastUpdateStop));

            // The card or customer parameter is bound last, after the optional position id and the
            // two dates, matching the clause built by receiptByCardQuery or
            // receiptByCustomerQuery.
            if (customerExternalId.equals("")){
                key.add(DbConnectionFactory.param(index++, customerCardCode));

                queryClause = receiptByCardQuery(posId, fiscalRecOnly);
            } else {
                final Integer customer_id = readCustomerIdByExtId(customerExternalId, q, false);
                key.add(DbConnectionFactory.param(index++, (customer_id)));

                queryClause = receiptByCustomerQuery(posId, fiscalRecOnly);
            }
            return DbConnectionFactory.query(q,queryClause, key, new ReceiptDocUpdateMapper(), false);
        }catch (DbException e){
            throw new ProcessException2("Błąd w funkcji receiptReadDetailedListForCustomerSmall - lista paragonów do eksportu z kartą klienta  " + e.getMessage(), e);
        } catch (ConfigException3 configException3) {
            throw new ProcessException2("Błąd w funkcji receiptReadDetailedListForCustomerSmall - lista paragonów do eksportu z kartą klienta "+ configException3.getMessage(), configException3);
        } finally {
            if (closeConnection)q.close();
        }
    }
    /**
     * Reads the external id and id of the customer linked to a receipt through a subselect on the
     * receipt's customer id. A RecordException from the mapper becomes DbException, and a
     * DbException is rethrown unchanged.
     */
    static DataRecord readCustomerLinkedToReceipt(ProductRef2 key,  DbConnection3 q, boolean close) throws DbException{
        try{
            return NamedQueryParams.querySingle(q,
                    "Select externalid as extid, customerid From Customer Where customerid = "+
                    "(Select customerid From Receipt Where posid = :PosId and receiptid = :ReceiptId)",
                    receiptKeyParams(key), new CustomerIdMapper(), false);
        } catch (DbException e){
            throw e;
        } catch (RecordException e){
            throw new DbException("Odczyt klienta powiązanego z paragonem",e);
        } finally {
            if (close) q.close();
        }
    }
    /**
     * Decodes the receipt key with the registry dialect into named parameters, position id first
     * and receipt id second.
     */
    private static ArrayList <QueryParam2> receiptKeyParams(ProductRef2 key) throws RecordException{
        final int ids[] = PremiumRegistry.getDialect().getIntArrayValue(key);
        final ArrayList <QueryParam2> assoc = new ArrayList <QueryParam2>();
        assoc.add(NamedQueryParams.param("posid", ids[0]));
        assoc.add(NamedQueryParams.param("receiptid", ids[1]));
        return assoc;
    }
    /**
     * Selects receipts of the given types that match either the receipt id range [start, stop] or
     * the LastUpdate window, optionally for one position. Example with posId null, start 100, stop
     * null and only lastUpdateStart: ... AND ( ( ReceiptId >= :receiptid1 ) OR ( LastUpdate >=
     * :lastupdate1 ) ) ORDER BY ReceiptId.
     */
    static RecordCursor queryReceiptsInRange(Integer posId, List<Integer> fiscalRecOnly,
                  Integer start, Integer stop,
                  DatePeriod lastUpdateStart, DatePeriod lastUpdateStop,
                  DbConnection3 q, boolean closeConnection) throws ProcessException2{
        StringBuilder query = new StringBuilder(receiptTypeQuery(fiscalRecOnly));
        ArrayList <QueryParam2> params = NamedQueryParams.newParams();
        if (posId!=null){
            query.append(" AND Receipt.PosId = :posid ");
            params.add(NamedQueryParams.param("posid", posId));
        }
        query.append(" AND ( ");
        query.append(" ( Receipt.ReceiptId >= :receiptid1 ");
        params.add(NamedQueryParams.param("receiptid1", start));
        if (stop!=null){
            query.append(" AND Receipt.ReceiptId <= :receiptid2 ");
            params.add(NamedQueryParams.param("receiptid2", stop));
        }
        query.append(" ) ");

        if (lastUpdateStart!=null){
            query.append(" OR ( ");
            query.append(" Receipt.LastUpdate >= :lastupdate1 ");
            params.add(NamedQueryParams.param("lastupdate1", lastUpdateStart));
        }

        // With only a stop bound, it opens its own OR group. With both bounds, it joins the start
        // bound with AND, so the window becomes start <= LastUpdate <= stop.
        if (lastUpdateStop!=null){
            if (lastUpdateStart==null)
                query.append(" OR ( ");
            else
                query.append(" AND ");

            query.append(" Receipt.LastUpdate <= :lastupdate2 ");
            params.add(NamedQueryParams.param("lastupdate2", lastUpdateStop));
        }
        if (lastUpdateStart!=null || lastUpdateStop!=null)
            query.append(" ) ");
        query.append(" ) ");

        query.append(" ORDER BY Receipt.ReceiptId");
        try{
            // The mapper receives start as an int, so start must not be null.
            return NamedQueryParams.query(q, query.toString(), params, new ReceiptDocUpdateMapper(start.intValue()), false);
        } catch (Throwable e){
            throw new ProcessException2("Błąd przy odczycie listy paragonów do eksportu "+e.getMessage(), e);
        } finally {
            if (closeConnection)
                q.close();
        }
    }
    /**
     * A stop of -1 means an open range from start; any other stop gives [start, stop]. The filter
     * is the card code when customerExternalId is empty, or else the customer id resolved from it.
     * Parameters are bound as position id (when given), start, stop (closed range only), then card
     * code or customer id.
     */
    static RecordCursor queryReceiptsForCustomerRange(String customerCardCode, String customerExternalId,
                                                            Integer posId, ArrayList<Integer> fiscalRecOnly,
                                                            Integer start, Integer stop,
                                                            DbConnection3 q, boolean closeConnection) throws ProcessException2{
        try{
            if (stop.intValue()== -1){
                String queryClause = "";
                ArrayList <QueryParam2> key = new ArrayList <QueryParam2>();
                int index = 1;
                if (posId!=null){
                    key.add(DbConnectionFactory.param(index++, posId));
                    key.add(DbConnectionFactory.param(index++, start));
                } else {
                    key.add(DbConnectionFactory.param(index++, start));
                }

                if (customerExternalId.equals("")){
                    key.add(DbConnectionFactory.param(index++, customerCardCode));

                    queryClause = receiptCardRangeQuery(posId, fiscalRecOnly);
                } else {
                    final int customer_id = readCustomerIdByExtId(customerExternalId, q, false);
                    key.add(DbConnectionFactory.param(index++, customer_id));

                    queryClause = receiptCustomerFromQuery(posId, fiscalRecOnly);
                }
                return DbConnectionFactory.query(q,queryClause, key, new ReceiptDocUpdateMapper(start.intValue()), false);

            } else {
                String queryClause = "";
                ArrayList <QueryParam2> key = new ArrayList <QueryParam2>();
                int index = 1;
                if (posId!=null){
                    key.add(DbConnectionFactory.param(index++, posId));
                    key.add(DbConnectionFactory.param(index++, start));
                    key.add(DbConnectionFactory.param(index++, stop));
                } else {
                    key.add(DbConnectionFactory.param(index++, start));
                    key.add(DbConnectionFactory.param(index++, stop));
                }

                if (customerExternalId.equals("")){
                    key.add(DbConnectionFactory.param(index++, customerCardCode));

                    queryClause = receiptFromCardQuery(posId, fiscalRecOnly);
                } else {
                    final int customer_id = readCustomerIdByExtId(customerExternalId, q, false);
                    key.add(DbConnectionFactory.param(index++, customer_id));

                    queryClause = receiptCustomerRangeQuery(posId, fiscalRecOnly);
                }
                return DbConnectionFactory.query(q,queryClause, key, new ReceiptDocUpdateMapper(start.intValue()), false);
            }
        } catch (DbException e){
            throw new ProcessException2("Błąd w funkcji receiptReadDetailedListForCustomerSmall - lista paragonów do eksportu z kartą klienta "+ e.getMessage(), e);
        } finally {
            if (closeConnection)
                q.close();
        }
    }

    /**
     * Lists active clearings of type 0 or 1 whose id lies in the optional range, or whose
     * LastUpdate lies strictly inside the optional window, ordered by LastUpdate. For example,
     * ccStart 10 with only updateStart gives ( CC.CCId >= :ccidStart or CC.LastUpdate >
     * :lastUpdateStart ).
     */
    static RecordCursor queryCashierClearings(Integer ccStart, Integer ccStop, DatePeriod updateStart, DatePeriod updateStop,
                                                    DbConnection3 q, boolean closeConnection)throws ProcessException2{
        ArrayList <QueryParam2> qp = NamedQueryParams.newParams();
        String qry = "select CC.CCId as ccid , CC.ShiftId as ShiftId, CC.CashierId as CashierId, CC.Type as type from CashierClearing CC " +
                "where CC.IsActive = 1 and (CC.Type=0 or CC.Type=1) and (";
        if (ccStart!=null && ccStop!=null){
            qry+=" (CC.CCId >= :ccidStart AND CC.CCId <= :ccidStop)";
            qp.add(NamedQueryParams.param("ccidStart", (ccStart)));
            qp.add(NamedQueryParams.param("ccidStop", (ccStop)));
        } else if (ccStart!=null){
            qry+=" CC.CCId >= :ccidStart ";
            qp.add(NamedQueryParams.param("ccidStart", (ccStart)));
        } else if (ccStop!=null){
            qry+=" CC.CCId <= :ccidStop ";
            qp.add(NamedQueryParams.param("ccidStop", (ccStop)));
        }
        // qp.size() tells whether an id condition was already written, and so whether the date
        // condition needs a leading or.
        if (updateStart!=null && updateStop!=null){
            qry+=(qp.size()>0)?" or ":"";
            qry+=" (CC.LastUpdate > :lastUpdateStart and CC.LastUpdate < :lastUpdateStop) ";
            qp.add(NamedQueryParams.param("lastUpdateStart", updateStart));
            qp.add(NamedQueryParams.param("lastUpdateStop", updateStop));
        } else if (updateStart!=null){
            qry+=(qp.size()>0)?" or ":"";
            qry+=" CC.LastUpdate > :lastUpdateStart ";
            qp.add(NamedQueryParams.param("lastUpdateStart", updateStart));
        } else if (updateStop!=null){
            qry+=(qp.size()>0)?" or ":"";
            qry+=" CC.LastUpdate < :lastUpdateStop ";
            qp.add(NamedQueryParams.param("lastUpdateStop", updateStop));
        }
        qry+=") order by CC.LastUpdate";
        try {
            return NamedQueryParams.query(q, qry, qp, new CashierClearingMapper(), closeConnection);
        } catch (DbException e) {
            throw new ProcessException2("Pobieranie listy dokumentów rozliczenia zmiany kasjera do eksportu ", e);
        }
    }
    /**
     * Reads one cashier clearing keyed by clearing id, cashier id and shift id. It adds the
     * position number when the shift ran on exactly one position (-1 otherwise), the latest type 6
     * receipt of the shift as the cash-out document, that receipt's nominal descriptions from 3100
     * upward, and its document number when its external record is of type 6. readSinglePosNumber
     * must succeed or the whole read fails.
     */
    static DataRecord readShiftClearingDoc(ProductRef2 key, DbConnection3 session, boolean closeConnection) throws ProcessException2 {
        final IdentifierFactory cache = PremiumRegistry.getDialect();
        try {
            final int c[] = cache.getIntArrayValue(key);

            ArrayList <QueryParam2> keyParams = new ArrayList <QueryParam2>();
            keyParams.add(NamedQueryParams.param("dCCId", c[0]));
            keyParams.add(NamedQueryParams.param("dCashierId", c[1]));
            keyParams.add(NamedQueryParams.param("dShiftId", c[2]));
            final DataMap docData = RecordUtils.toMap(NamedQueryParams.querySingle(session, cashierClearingQuery(), keyParams,
                    new ShiftClearingMapper(readPaymentForms(session, false),
                            readCurrencies(session, false), readSinglePosNumber(session, false).intValue(), session),
                            "shiftClearingDokReadDataExchange", false));

            // The mapped shiftid identifier is decoded twice: the first value is used as the shift
            // id and the second as the operator id.
            int shiftID = IdentifierFactories.create().getIntArrayValue(docData.getRef("shiftid"))[0];
            int operatorID = IdentifierFactories.create().getIntArrayValue(docData.getRef("shiftid"))[1];
            String qry = "select  Pos.number "+
                         "from  OperatorSession JOIN Pos on(OperatorSession.posid=Pos.posid) where OperatorSession.OperatorId=:dOperatorId and OperatorSession.ShiftId=:dShiftId";
            ArrayList <QueryParam2> params = NamedQueryParams.newParams();
            params.add(NamedQueryParams.param("dOperatorId", operatorID));
            params.add(NamedQueryParams.param("dShiftId", shiftID));
            final RecordCursor posRecordInfo = NamedQueryParams.query(session, qry,
                    params,(QueryOptions)null, false);
            // Distinct position numbers are counted as map keys. When exactly one distinct number
            // is found, nPosNumer holds it; otherwise CCPosNumber is -1.
            Integer nPosNumer = -1;
            HashMap<Object,String> stan = new HashMap<Object,String>();
            while (posRecordInfo.next()) {
                nPosNumer = posRecordInfo.current().getInteger("number");
                stan.put(RecordUtils.toIdentifierString(posRecordInfo.getRecord().getInteger("number")),"");
            }

            if (stan.size()==1){
                docData.put("CCPosNumber", nPosNumer);
            } else docData.put("CCPosNumber", Integer.valueOf(-1));

            // Type 6 receipts of this operator and shift, newest LastUpdate first, each with its
            // position number from a subselect.
            String pdokexecutionStartQry= "select r.*, "
                    + "(select Number from Pos p where p.PosId = r.PosId) as PosNumber "
                    + "from Receipt r where r.OperatorId = :dOperatorId and r.ShiftId = :dShiftId and r.Type = :dType order by r.LastUpdate desc";

            ArrayList <QueryParam2> paramsPdokexecutionStartQry = NamedQueryParams.newParams();
            paramsPdokexecutionStartQry.add(NamedQueryParams.param("dOperatorId", operatorID));
            paramsPdokexecutionStartQry.add(NamedQueryParams.param("dShiftId", shiftID));
            paramsPdokexecutionStartQry.add(NamedQueryParams.param("dType", 6));
            final DataRecord zClockRecInfo = NamedQueryParams.querySingle(session, pdokexecutionStartQry,
                    paramsPdokexecutionStartQry,(QueryOptions)null, false);

            if (zClockRecInfo!=null){
            	docData.put("CashOutPosNumber", zClockRecInfo.getInteger("PosNumber"));
            	docData.put("CashOutReceiptId", zClockRecInfo.getInteger("ReceiptId"));
            	docData.put("CashOutTime", zClockRecInfo.getDate("OperationDate"));
            	if (zClockRecInfo.getValue("ExternalId") != null)
            		docData.put("CashOutExternalId", zClockRecInfo.getString("ExternalId"));
            }

            DataMap paymentsData = RecordUtils.toMap(docData);
            DataList nominals = new DataList(ValueType.STRUCT);
            int index=3100;
            boolean blockfound=false;
            // Same nominal scan as readReceiptFull, but on the cash-out receipt, and it also ends
            // on a null record. When no cash-out receipt was found, the first access fails and the
            // list stays empty.
            while(!blockfound && index<3999){
                try {
                    DataMap data = new DataMap();
                    Pos72ReceiptDescription descriptionRecord = Pos72ReceiptDescription.load(session, zClockRecInfo.getInteger("PosId").intValue(),
                            	zClockRecInfo.getInteger("ReceiptId").intValue(), index, false);
                    if (descriptionRecord!=null){
                        data.put("PosId",descriptionRecord.getPosId());
                        data.put("ReceiptId", descriptionRecord.getReceiptId());
                        data.put("DescType",descriptionRecord.getType());
                        data.put("Description",descriptionRecord.getValue());
                        nominals.add(data);
                        index++;
                    } else {blockfound= true;}
                } catch (Exception e){
                    blockfound= true;
                }
            }

            // When the external record is missing or fails to load, the error is printed and
            // ShiftCloseDocNumber is simply omitted.
            try {
            	pl.com.galnolix.pos72db.ExternalReceipt zOperationDoc =
                        pl.com.galnolix.pos72db.ExternalReceipt.load(session, zClockRecInfo.getInteger("PosId").intValue(),
                        	zClockRecInfo.getInteger("ReceiptId").intValue(), false);
                if (zOperationDoc.getDocType().intValue()==6) {
                	paymentsData.put("ShiftCloseDocNumber", zOperationDoc.getDocNumber());
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }

            paymentsData.put("CurrencyNominal",nominals);
            return paymentsData;
        }  catch (RecordException e){
            throw new ProcessException2("Błąd w funkcji shiftClearingDokReadDataExchange "+e.getMessage(),e);
        }catch (DbException e){
            throw new ProcessException2("Błąd w funkcji shiftClearingDokReadDataExchange "+e.getMessage(),e);
        }catch (ProcessException2 e){
            throw new ProcessException2("Błąd w funkcji shiftClearingDokReadDataExchange "+e.getMessage(),e);
        }finally {
            if (closeConnection)session.close();
        }
    }
    /**
     * Counts non-storno item rows on active type 1 or 16 receipts for the shift and operator in
     * the key, shift id first. It returns 0 when the query yields no row.
     */
    private static Integer countReceiptPositions(DbConnection3 session, ProductRef2 ref, boolean closeConnection) throws RecordException{
        final int shiftId     = PremiumRegistry.getDialect().getIntArrayValue(ref)[0];
        final int operatorId  = PremiumRegistry.getDialect().getIntArrayValue(ref)[1];

        String query = "Select count(*) as TotalReceiptPosition FROM Receipt r "
                + "RIGHT JOIN ReceiptItem ri ON (r.ReceiptId=ri.ReceiptId AND r.PosId=ri.PosId)  "
                + "where r.shiftid = :dShiftId "
                + "AND r.OperatorId= :dOperatorId "
                + "AND r.IsActive=1  AND (r.type=1 OR r.type=16) "
                + "AND ri.isStorno=0 ";

        ArrayList <QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dOperatorId", operatorId));
        params.add(NamedQueryParams.param("dShiftId", shiftId));
    	final DataRecord receiptPositionsCount = NamedQueryParams.querySingle(session, query, params,(QueryOptions)null, closeConnection);
        if (receiptPositionsCount!=null)
        	return receiptPositionsCount.getInteger("TotalReceiptPosition");
    	else return 0;
    }
    /**
     * Counts non-storno returned item rows on active type 1 receipts for the shift and operator in
     * the key. A null count becomes zero.
     */
    private static BigDecimal countPackageItems(DbConnection3 session, ProductRef2 ref, boolean closeConnection) throws RecordException{
        final int shiftId     = PremiumRegistry.getDialect().getIntArrayValue(ref)[0];
        final int operatorId  = PremiumRegistry.getDialect().getIntArrayValue(ref)[1];

        String query = "SELECT COUNT(*) AS TotalReceiptPositionPackage FROM Receipt r "
                + "RIGHT JOIN ReceiptItem ri ON (r.ReceiptId=ri.ReceiptId AND r.PosId=ri.PosId)  "
                + "WHERE r.shiftid = :dShiftId "
                + "AND r.OperatorId= :dOperatorId "
                + "AND r.IsActive=1 AND r.type=1 "
                + "AND ri.isStorno=0 AND ri.IsReturn=1 ";

        ArrayList <QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dOperatorId", operatorId));
        params.add(NamedQueryParams.param("dShiftId", shiftId));
        final BigDecimal out = NamedQueryParams.querySingle(session, query, params,(QueryOptions)null, closeConnection).getDecimal("TotalReceiptPositionPackage");
        return (out!=null)?out:new BigDecimal(0);
    }
    /**
     * Loads only VAT rates that have an external id into a DiscountLevelIndex keyed by rate value.
     * Rows are ordered by isactive, so for equal values the active rate is put last.
     */
    private static DiscountLevelIndex readVatRates(DbConnection3 session, boolean closeConnection) throws ProcessException2{
        final DiscountLevelIndex out = new DiscountLevelIndex();
        try {
            final RecordCursor infRec =  DbConnectionFactory.query(session,
                    " select vatrateid,externalid,value,isactive from Vatrate where externalid is not null order by isactive ",
                    DbConnectionFactory.newParams(), new VatRateMapper(), false);

            while(infRec.next()){
                DiscountLevelRecord recordData = new DiscountLevelRecord(infRec.current());
                out.levels.put(recordData.getValue(), recordData);
            }
        } catch (DbException e) {
            throw new ProcessException2("Błąd w funkcji readVatRateExtId "+e.getMessage(),e);
        } catch (RecordException e) {
            throw new ProcessException2("Błąd w funkcji readVatRateExtId "+e.getMessage(),e);
        }
        return out;
    }
    /**
     * Maps each VAT value's integer form, VatValueInInt from the mapper, to its external id. Rows
     * are read in id order, and HashMap.put lets a later rate with the same integer value replace
     * an earlier one.
     */
    private static HashMap<Integer,String> readVatRateExtIds(DbConnection3 session, boolean closeConnection) throws ProcessException2{
        final HashMap<Integer,String> out = new HashMap<Integer,String>();
        try {
            final RecordCursor infRec =  DbConnectionFactory.query(session,
                    " select value,externalid from Vatrate order by vatrateid ",
                    DbConnectionFactory.newParams(), new VatValueMapper(), false);

            while(infRec.next()){
                final DataRecord recordData = infRec.current();
                out.put(recordData.getInteger("VatValueInInt"), recordData.getString("ExternalId"));
            }
        } catch (DbException e) {
            throw new ProcessException2("Błąd w funkcji readVatRateExtId "+e.getMessage(),e);
        } catch (RecordException e) {
            throw new ProcessException2("Błąd w funkcji readVatRateExtId "+e.getMessage(),e);
        }
        return out;
    }
    /**
     * Indexes every payment form by its integer id decoded from the mapped PaymentFormid
     * identifier, so other methods can look forms up by the id stored on payments.
     */
    private static HashMap<Integer, DataRecord> readPaymentForms(DbConnection3 session, boolean closeConnection)throws ProcessException2{
        final HashMap<Integer, DataRecord> out = new HashMap<Integer, DataRecord>();
        try {
            final RecordCursor infRec =  DbConnectionFactory.query(session,
                    " select * from PaymentForm ",
                    DbConnectionFactory.newParams(), new PaymentFormMapper(), closeConnection);

            while(infRec.next()){
                final DataRecord recordData = infRec.current();
                out.put(IdentifierFactories.create().getIntValue(recordData.getRef("PaymentFormid")), recordData);
            }
        } catch (DbException e) {
            throw new ProcessException2("Błąd w funkcji readVatRateExtId "+e.getMessage(),e);
        } catch (RecordException e) {
            throw new ProcessException2("Błąd w funkcji readVatRateExtId "+e.getMessage(),e);
        }
        return out;
    }
    /**
     * Indexes every currency by its integer id decoded from the mapped Currencyid identifier.
     * buildCurrencyPayments and the payment history decoding look currencies up by that id.
     */
    private static HashMap<Integer, DataRecord> readCurrencies(DbConnection3 session, boolean closeConnection)throws ProcessException2{
        final HashMap<Integer, DataRecord> out = new HashMap<Integer, DataRecord>();
        try {
            final RecordCursor infRec =  DbConnectionFactory.query(session,
                    currencyQuery(), DbConnectionFactory.newParams(), new CurrencyMapper(), closeConnection);

            while(infRec.next()){
                final DataRecord recordData = infRec.current();
                out.put(IdentifierFactories.create().getIntValue(recordData.getRef("Currencyid")), recordData);
            }
        } catch (DbException e) {
            throw new ProcessException2("Błąd w funkcji readVatRateExtId "+e.getMessage(),e);
        } catch (RecordException e) {
            throw new ProcessException2("Błąd w funkcji readVatRateExtId "+e.getMessage(),e);
        }
        return out;
    }
    /**
     * Returns the position number for a position id, or 0 when no such position exists.
     */
    static Integer readOperatorNumber(int receiptPosId, DbConnection3 q, boolean closeConnection)throws ProcessException2 {

        try {
            String query = "select number from pos where posid = ? ";
            ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
            params.add(DbConnectionFactory.param(1, receiptPosId));

            final DataRecord posRecord = DbConnectionFactory.querySingle(q,query,params, (QueryOptions)null, false);
            Integer out = 0;
            if (posRecord!=null)
                out = posRecord.getInteger("number");

            return out;
        } catch (DbException e){
            throw new ProcessException2(e.getMessage(),e);
        } catch (RecordException e){
            throw new ProcessException2(e.getMessage(),e);
        }finally {
            if (closeConnection)q.close();
        }
    }
    /**
     * Returns the number from the first position row. It throws ProcessException2 when the table
     * has no rows.
     */
    static Integer readSinglePosNumber(DbConnection3 q, boolean closeConnection)throws ProcessException2 {
        try {
            final String query = "select number from pos";
            final RecordCursor allPoses = DbConnectionFactory.query(q,query, DbConnectionFactory.newParams(), (QueryOptions)null, false);

            Integer lpos = 0;
            int count = 0;

            if (allPoses.next()){
                count++;
                lpos = allPoses.current().getInteger("number");
            }
            allPoses.close();
            if (count != 1)
                throw new ProcessException2("Wiecej niż jedno stanowisko");
            return lpos;
        } catch (DbException e){
            throw new ProcessException2(e.getMessage(),e);
        } catch (RecordException e){
            throw new ProcessException2(e.getMessage(),e);
        }finally {
            if (closeConnection)q.close();
        }
    }
    /**
     * Returns the id of the active customer with this external id, or -1 when none matches.
     */
    static Integer readCustomerIdByExtId(String extId, DbConnection3 session,
                                               boolean closeConnection) throws DbException{
        Integer customerId=-1;

        DataRecord rcp_id = DbConnectionFactory.querySingle(session, "select customerid from customer where externalid=? and IsActive=1 ",
                DbConnectionFactory.stringParams(extId), new CustomerIdLookupMapper(), closeConnection);

        if (rcp_id!=null){
            try {
                customerId = rcp_id.getInteger("customerid");
            } catch (RecordException e) {
                new DbException(e.getMessage(),e);
            }
        }

        return customerId;
    }
    /**
     * True when the receipt has at least one item row.
     */
    static boolean hasReceiptItems(ProductRef2 receiptKey, DbConnection3 q, boolean closeConnection)throws ProcessException2{
        try{
            final String query = "SELECT COUNT(receiptItem.ReceiptItemId) as num  from ReceiptItem WHERE ReceiptItem"+
                                 ".posid = ? and ReceiptItem.receiptId = ? ";
            final int c[] = PremiumRegistry.getDialect().getIntArrayValue(receiptKey);
            final ArrayList <QueryParam2> key = new ArrayList <QueryParam2>();
            key.add(DbConnectionFactory.param(1,c[0]));
            key.add(DbConnectionFactory.param(2,c[1]));
            final int count = DbConnectionFactory.querySingle(q, query, key, (QueryOptions)null, false).getInteger("num").intValue();
            if (count>0)
                return true;
            else
                return false;
        } catch (DbException e){
            throw new ProcessException2(e.getMessage(),e);
        } catch (RecordException e){
            throw new ProcessException2(e.getMessage(),e);
        }finally {
            if (closeConnection)q.close();
        }
    }
    /**
     * Loads every rule and returns the first one that is active, not blocked, and whose prefix
     * matches the start of code case-insensitively, provided match() accepts the code. A rule that
     * rejects the code with ReceiptStateException is skipped. When the returned rule keeps codes,
     * the code is stored on it. Returns null when none matches or reading fails. Example: prefix
     * AB matches code ab123.
     */
    static RuleMatch findMatchingCode(String code, DbConnection3 session, boolean closeConnection)throws ProcessException2{
        try{
            final RecordCursor q =  RuleCodeDao.readAll(session, false, PremiumRegistry.getDialect());
            final ArrayList<RuleMatch> items = new ArrayList<RuleMatch>();
            try {
                while (q.next())
                    items.add(LegacyFormat.toRuleMatch(q.current()));
                q.close();
                for (RuleMatch rule : items){
                    // The length check keeps the substring within the code's bounds.
                    if (!rule.isBlocked() && rule.isActive() && code.length()>=rule.getPattern().getPrefix().length()){
                        String origin = rule.getPattern().getPrefix();
                        if (origin.compareToIgnoreCase(code.substring(0, origin.length()))==0){
                            try {
                                rule.match(code);
                                if (rule.keepsCode()){
                                    rule.setCode(code);
                                }
                                return rule;
                            } catch (ReceiptStateException e) {
                            }
                        }
                    }
                }
                return null;
            } catch (RecordException e) {
                e.printStackTrace();
                return null;
            } catch (ReceiptStateException e) {
                e.printStackTrace();
                return null;
            }
        } catch (DatabaseException e){
            throw new ProcessException2(e.getMessage(),e);
        }finally {
            if (closeConnection)session.close();
        }
    }
    /**
     * The key holds clearing id, cashier id and shift id in that order. Any failure is wrapped in
     * ProcessException2.
     */
    static void updateCashierClearingExternalId(ProductRef2 receiptKey, String extId,  IdentifierFactory mapper, DbConnection3 q,  boolean closeConnection)throws ProcessException2{
        String qry = "update CashierClearing set ExternalId = :dExternalId where CCId = :dCCId and CashierId = :dCashierId and ShiftId = :dShiftId";
        try {
            int ids[] = mapper.getIntArrayValue(receiptKey);
            final ArrayList <QueryParam2> of = NamedQueryParams.newParams();
            of.add(NamedQueryParams.param("dCCId", ids[0]));
            of.add(NamedQueryParams.param("dCashierId", ids[1]));
            of.add(NamedQueryParams.param("dShiftId", ids[2]));
            of.add(NamedQueryParams.param("dExternalId", extId));
            NamedQueryParams.execute(q, qry, of, "", false);
        } catch (Throwable e) {
            throw new ProcessException2("Update pola externalid w rozliczeniu zmiany kasjera", e);
        } finally{
            if (closeConnection) q.close();
        }
    }
    /**
     * Returns the external id of an operator recorded as added to the receipt. It returns an empty
     * string when the value is null or the read fails.
     */
    private static String readOperatorExtId(int posId, int receiptId, DbConnection3 q,  boolean closeConnection){
        try {
            String query = " SELECT externalid AS id FROM operator where operatorid IN (SELECT operatorid FROM addreceiptOperator WHERE posid =? AND receiptid = ?)";
            String value = "";
            final ArrayList <QueryParam2> key = new ArrayList <QueryParam2>();
            key.add(DbConnectionFactory.param(1, posId));
            key.add(DbConnectionFactory.param(2, receiptId));
            value = DbConnectionFactory.querySingle(q, query, key, (QueryOptions)null, "", false).getString("id");
            if (value==null)
                value="";
            return value;
        } catch (DbException e) {
            return "";
        } catch (RecordException e) {
            return "";
        } finally{
            if (closeConnection) q.close();
        }
    }
    /**
     * Returns {related receipt id, relation type} for the matching link, or {0,0} when none exists
     * or the read fails.
     */
    private static int [] readRelatedReceiptIds(int receiptPosId, int receiptNumber, int relatedType, DbConnection3 q, boolean closeConnection){
        int [] out = {0,0};
        try {
            String query = "select type ,Receiptid2 as id from  receiptToReceipt where posid = ? and receiptid = ? and type = ?";
            int [] ids = {0,0};
            ArrayList<QueryParam2> key = new ArrayList<QueryParam2>();
            key.add(DbConnectionFactory.param(1, receiptPosId));
            key.add(DbConnectionFactory.param(2, receiptNumber));
            key.add(DbConnectionFactory.param(3, relatedType));
            final DataRecord relatedReceiptId = DbConnectionFactory.querySingle(q,query,key, new RelatedIdMapper(), "", false);
            if (relatedReceiptId==null) return out;
            ids[0] = relatedReceiptId.getInteger("id");
            ids[1] = relatedReceiptId.getInteger("type");
            return ids;
        } catch (DbException e){
            return out;
        } catch (RecordException e){
            return out;
        }finally {
            if (closeConnection)q.close();
        }
    }
    /**
     * Collects receipt descriptions 3, 6, 5, 4 and 7 into PetroDescription, each only when
     * non-empty, and description 1 as TextComment at top level. PetroDescription is always
     * present, even when empty.
     */
    private static DataRecord readPetrolData(ProductRef2 key, IdentifierFactory cache, DbConnection3 session)throws DbException{
        DataMap outData = new DataMap();
        String carRegistrationNumber =  pl.com.galnolix.pos72db.DbLibDocument.readReceiptDescriptionText(session, key, 3, cache, false);
        if (carRegistrationNumber.length()>0){
            outData.put("CarRegistrationNumber", carRegistrationNumber);
        }

        String text =  pl.com.galnolix.pos72db.DbLibDocument.readReceiptDescriptionText(session, key, 6, cache, false);
        if (text.length()>0){
            outData.put("StationComment", text);
        }

        String carMeterInfo =  pl.com.galnolix.pos72db.DbLibDocument.readReceiptDescriptionText(session, key, 5, cache, false);
        if (carMeterInfo.length()>0){
            outData.put("CarMeterInfo", carMeterInfo);
        }
        String driverName =  pl.com.galnolix.pos72db.DbLibDocument.readReceiptDescriptionText(session, key, 4, cache, false);
        if (driverName.length()>0){
            outData.put("DriverName", driverName);
        }
        String carType =  pl.com.galnolix.pos72db.DbLibDocument.readReceiptDescriptionText(session, key, 7, cache, false);
        if (carType.length()>0){
            outData.put("CarType", carType);
        }

        final DataMap superOut = new DataMap();
        superOut.put("PetroDescription", outData);

        String typeText =  pl.com.galnolix.pos72db.DbLibDocument.readReceiptDescriptionText(session, key, 1, cache, false);
        if (typeText.length()>0){
            superOut.put("TextComment", typeText);
        }
        return superOut;
    }
    /**
     * Returns the operator's external id, or an empty string when no row exists. Read errors are
     * printed rather than thrown.
     */
    private static String readOperatorExternalId(int operatorId, DbConnection3 session){
        String out = "";
        final ArrayList <QueryParam2> key = new ArrayList <QueryParam2>();
        key.add(DbConnectionFactory.param(1, operatorId));
        try {
            final DataRecord operatorRecord = DbConnectionFactory.querySingle(session,operatorQuery(),key, (QueryOptions)null, false);
            if (operatorRecord!=null)
                try {
                    out = operatorRecord.getString("Externalid");
                } catch (RecordException e) {
                    e.printStackTrace();
                }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return out;
    }
    /**
     * One positional parameter, the card code. Only active, unsuspended cards of active customers
     * match.
     */
    static String customerCardDiscountQuery(){
        return  " select discountLevel.discountRate as CCRate from customerCard  join customer on (customer.customerid  =  customerCard.customerid) "
               +"join discountLevel on (customer.levelNumber = discountLevel.levelNumber ) " +
                " where customerCard.cardCode=? and customer.isActive=1 and customerCard.isActive=1 and customerCard.issuspended = 0";
    }
    /**
     * The level number is written into the SQL text rather than bound.
     */
    static String discountLevelQuery(int levelNumber){
        return "select discountRate as CCrate from discountlevel where levelNumber = " + levelNumber;
    }
    /**
     * Maps null to BigDecimal.ZERO so sums and stored values never hold null.
     */
    private static BigDecimal nullToZeroDecimal(BigDecimal value){
        if (value==null) return BigDecimal.ZERO;
        return value;
    }
    /**
     * Returns the value unchanged, or BigDecimal.ZERO typed as Object when it is null.
     */
    private static Object nullToZeroObject(Object value){
        if (value==null) return BigDecimal.ZERO;
        return value;
    }
    /**
     * Returns the value unchanged, or an Integer 0 when it is null.
     */
    private static Object nullToZeroInteger(Object value){
        if (value==null) return new Integer(0);
        return value;
    }
    /**
     * Lists the receipts this receipt points to, where it is the first side of a ReceiptToReceipt
     * row, with the given relation type, joined with each target receipt and its position. The
     * inner joins leave out links whose receipt or position row is absent. The cursor is closed
     * before returning.
     */
    private static DataList readRelatedReceipts(ProductRef2 primaryDocRef, int docType, IdentifierFactory mapper, DbConnection3 q) throws
            DbException, RecordException {
        final String relatedReceipts = "SELECT RTR.ReceiptId2 as RelatedSystemNumber, RTR.PosId2 as RelatedPosId, " +
                "P.Number as RelatedPosNumber,RTR.Type as RelatedType, R.OperationDate as RelatedDateTime," +
                " R.Type as RelatedDocType, r.DocNr as ReleatedDocNumber, r.ExternalId as ReleatedExternalId "+
                "FROM ReceiptToReceipt RTR JOIN Pos P on (P.PosId = RTR.PosId2) " +
                "JOIN Receipt R ON (R.ReceiptId = RTR.ReceiptId2 AND R.PosId = RTR.PosId2) " +
                "WHERE RTR.ReceiptId = :receiptid AND RTR.PosId = :posid AND RTR.Type = :type";
        final int ids[] = mapper.getIntArrayValue(primaryDocRef);
        final ArrayList <QueryParam2> lq = new ArrayList <QueryParam2>();
        lq.add(NamedQueryParams.param("posid", ids[0]));
        lq.add(NamedQueryParams.param("receiptId", ids[1]));
        lq.add(NamedQueryParams.param("type", docType));

        final RecordCursor rel = NamedQueryParams.query(q, relatedReceipts, lq, new RelatedDocumentMapper(), false);
        final DataList rq = new DataList(ValueType.STRUCT);
        while (rel.next()){
            DataRecord payload = rel.current();
            rq.add(payload);
        }
        rel.close();
        return rq;
    }
    /**
     * Reads the tax payer id and external id of a receipt. The left join yields nulls when the
     * receipt has no tax payer.
     */
    private static DataRecord readTaxPayer(ProductRef2 primaryDocRef, IdentifierFactory mapper, DbConnection3 q) throws
            RecordException {
        final String taxPayerQuery = " SELECT TaxPayer.CustomerId as taxPayerId, TaxPayer.ExternalId as taxPayerExternalId "+
                "FROM Receipt  LEFT JOIN Customer TaxPayer ON (TaxPayer.CustomerId = Receipt.TaxPayerId) " +
                " WHERE Receipt.ReceiptId = :receiptid AND Receipt.PosId = :posid ";
        final int ids[] = mapper.getIntArrayValue(primaryDocRef);
        final ArrayList <QueryParam2> lq = new ArrayList <QueryParam2>();
        lq.add(NamedQueryParams.param("posid", ids[0]));
        lq.add(NamedQueryParams.param("receiptId", ids[1]));
        DataRecord taxPayerDataRel = NamedQueryParams.querySingle(q, taxPayerQuery, lq, new TaxPayerLayout(), false);
        return taxPayerDataRel;
    }
    /**
     * Reverse direction of readRelatedReceipts: lists receipts that point to the given one with
     * the given relation type.
     */
    private static DataList readBackRelatedReceipts(ProductRef2 primaryDocRef, int docType, IdentifierFactory mapper,
                                                    DbConnection3 q) throws DbException, RecordException {
        final String backRelatedReceiptsQry = "SELECT RTR.ReceiptId as RelatedSystemNumber, RTR.PosId as RelatedPosId, "+
                "P.Number as RelatedPosNumber, RTR.Type as RelatedType, R.OperationDate as RelatedDateTime, " +
                "R.Type as RelatedDocType, r.ExternalId as ReleatedExternalId "+
                "FROM ReceiptToReceipt RTR " +
                "JOIN Receipt R ON (R.ReceiptId=RTR.ReceiptId AND R.PosId=RTR.PosId) " +
                "JOIN Pos P ON (P.PosId=RTR.PosId) "+
                "WHERE RTR.ReceiptId2 = :receiptid AND RTR.PosId2 = :posid AND RTR.Type = :type ";
        final int ids[] = mapper.getIntArrayValue(primaryDocRef);
        final ArrayList <QueryParam2> lq = new ArrayList <QueryParam2>();
        lq.add(NamedQueryParams.param("posid", ids[0]));
        lq.add(NamedQueryParams.param("receiptId", ids[1]));
        lq.add(NamedQueryParams.param("type", docType));

        final RecordCursor rel = NamedQueryParams.query(q, backRelatedReceiptsQry, lq, new RelatedDocumentMapper(), false);
        final DataList rq = new DataList(ValueType.STRUCT);
        while (rel.next()){
            DataRecord payload = rel.current();
            rq.add(payload);
        }
        rel.close();
        return rq;
    }
    /**
     * Depth-first walk of back-references. The first level uses the given relation type, and each
     * receipt found is then searched for its own relation type 23 back-references at the next
     * level. Each row is tagged with Level, 0 for the first step. Recursion ends only where a
     * receipt has no further type 23 back-references, and each level's cursor stays open while its
     * children are read.
     */
    private static void collectRelatedChain(ProductRef2 mainReceipt, int type, int currentLevel, final IdentifierFactory mapper, ArrayList<DataRecord> output, DbConnection3 q) throws DbException, RecordException {
        final String backRelatedReceiptsQry = "SELECT RTR.ReceiptId as RelatedSystemNumber, RTR.PosId as RelatedPosId, "+
                "P.Number as RelatedPosNumber, RTR.Type as RelatedType, R.OperationDate as RelatedDateTime, " +
                "R.Type as RelatedDocType, r.ExternalId as ReleatedExternalId "+
                "FROM ReceiptToReceipt RTR " +
                "JOIN Receipt R ON (R.ReceiptId=RTR.ReceiptId AND R.PosId=RTR.PosId) " +
                "JOIN Pos P ON (P.PosId=RTR.PosId) "+
                "WHERE RTR.ReceiptId2 = :receiptid AND RTR.PosId2 = :posid AND RTR.Type = :type ";
        final int ids[] = mapper.getIntArrayValue(mainReceipt);
        final ArrayList <QueryParam2> lq = new ArrayList <QueryParam2>();
        lq.add(NamedQueryParams.param("posid", ids[0]));
        lq.add(NamedQueryParams.param("receiptId", ids[1]));
        lq.add(NamedQueryParams.param("type", type));
        final RecordCursor rel = NamedQueryParams.query(q, backRelatedReceiptsQry, lq, new RelatedDocumentMapper(), false);

        while (rel.next()) {
            final DataRecord payload = rel.current();
            final DataMap augmentedRecord = RecordUtils.toMap(payload);
            augmentedRecord.put("Level", Integer.valueOf(currentLevel));
            output.add(augmentedRecord);
            final Integer nSystemNum = payload.getInteger("RelatedSystemNumber");

            // The child search uses the related receipt's position id and system number from this
            // row, at currentLevel + 1.
            collectRelatedChain(mapper.createIntArrayIdentifier(payload.getInteger("RelatedPosId").intValue(), nSystemNum.intValue()), 23, currentLevel+1, mapper, output, q);
        }
        rel.close();
    }

    /**
     * First reads each entry's current Withdrawal, or zero when none exists, outside any
     * transaction, and stores it on the entry. Then it writes current plus the operation amount
     * for every entry in one transaction and commits. DbException and RecordException roll back
     * and are rethrown as DbException; a failure to begin the transaction is rethrown without
     * rollback. Example: stored 50.00 plus an operation of 20.00 writes 70.00.
     */
    static void updateWithdrawals(final ArrayList<WithdrawalEntry> updatesToCommit, final DbConnection3 s, boolean closeConnection) throws DbException{
        final String readOperationQry = "select Withdrawal from CCPayment where CCId = :dCCId and OperatorId = :dOperatorId and ShiftId = :dShiftId and CurrencyId  = :curid and PaymentFormId = :pfid";
        final String writeOperationQry = "update CCPayment set Withdrawal = :withdrawal where CCId = :dCCId and OperatorId = :dOperatorId and ShiftId = :dShiftId and CurrencyId  = :curid and PaymentFormId = :pfid";
        try {
            for (WithdrawalEntry entry : updatesToCommit){
                final ArrayList <QueryParam2> lq = NamedQueryParams.newParams();
                lq.add(NamedQueryParams.param("dCCId", entry.ids[0]));
                lq.add(NamedQueryParams.param("dOperatorId", entry.ids[1]));
                lq.add(NamedQueryParams.param("dShiftId", entry.ids[2]));
                lq.add(NamedQueryParams.param("curid", entry.currencyId));
                lq.add(NamedQueryParams.param("pfid", entry.paymentFormId));
                final RecordCursor withdrawalRecord =
                        NamedQueryParams.query(s, readOperationQry, lq,
                                new WithdrawalMapper(), false);
                // Only the first row is taken. An entry that already carries a withdrawal is not
                // read again, so passing the same entries twice reuses the earlier value.
                while (withdrawalRecord.next() && entry.withdrawal ==null){
                    entry.withdrawal = AmountFactory.of(withdrawalRecord.current().getDecimal("Withdrawal"));
                }
                withdrawalRecord.close();
                if (entry.withdrawal==null)
                    entry.withdrawal = AmountFactory.ZERO;
            }
            // The transaction covers only the writes, which go out in list order before a single
            // commit.
            beginTransaction(s);
            for (WithdrawalEntry entry : updatesToCommit){
                final ArrayList <QueryParam2> lq = NamedQueryParams.newParams();
                lq.add(NamedQueryParams.param("dCCId", entry.ids[0]));
                lq.add(NamedQueryParams.param("dOperatorId", entry.ids[1]));
                lq.add(NamedQueryParams.param("dShiftId", entry.ids[2]));
                lq.add(NamedQueryParams.param("curid", entry.currencyId));
                lq.add(NamedQueryParams.param("pfid", entry.paymentFormId));
                lq.add(NamedQueryParams.param("withdrawal", entry.withdrawal.add(entry.operation.getAmount())));
                NamedQueryParams.execute(s, writeOperationQry, lq,"",false);
            }
            try {
                s.commit();
            } catch (SQLException e) {
                throw new DbException(e.getMessage(), e);
            } catch (DbTransactionException e) {
                throw new DbException(e.getMessage(), e);
            }
        } catch (DbException e) {
            rollbackTransaction(s);
            throw e;
        } catch (RecordException e) {
            rollbackTransaction(s);
            throw new DbException(e.getMessage(), e);
        } catch (DbCommitException e) {
            throw new DbException(e.getMessage(), e);
        }finally {
            if (closeConnection)s.close();
        }
    }

    /**
     * Turns a transaction start failure into DbCommitException, which updateWithdrawals rethrows
     * without attempting a rollback.
     */
    private static void beginTransaction(DbConnection3 dbSession) throws DbCommitException{
        try {
            dbSession.beginTransaction();
        } catch (DbTransactionException e) {
            throw new DbCommitException(e.getMessage(),e);
        }
    }

    /**
     * Commits and prints failures rather than throwing them.
     */
    private static void commitTransaction(DbConnection3 dbSession){
        try {
            dbSession.commit();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (DbTransactionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rolls back and prints failures, so the original error in the caller is the one that
     * propagates.
     */
    private static void rollbackTransaction(DbConnection3 dbSession){
        try {
            dbSession.rollback();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (DbTransactionException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads payment schedule entry 1 of the receipt. Without it, the plan has no due date and
     * payment form type 0. In both cases the external id of the payment form of that type is found
     * by type, decoded to an int id, and fetched from paymentForms, which must contain it.
     */
    private static DataMap readPaymentPlan(ProductRef2 key,  Map<Integer, DataRecord> paymentForms, DbConnection3 q) throws DbException{
        IdentifierFactory mapper = PremiumRegistry.getDialect();
        try {
            DataRecord paymentToDate = pl.com.galnolix.pos72db.PaymentScheduleWriter.read(q, key, 1, false);
            DataMap value =  new DataMap();
            if (paymentToDate ==null){
                int paymentFormType = 0;
                value.put("PaymentToDate", (Date)null);
                value.put("PaymentFormType", Integer.valueOf(paymentFormType));
                value.put("PaymentFormExtId", paymentForms.get(Integer.valueOf(mapper.getIntValue(pl.com.galnolix.pos72db.PaymentFormDao.readIdByType(paymentFormType,q,false)))).getString("paymentFormExtId"));
            } else {
                value.put("PaymentToDate", paymentToDate.getDate("PaymentToDate"));
                value.put("PaymentFormType", paymentToDate.getInteger("PaymentFormType"));
                value.put("PaymentFormExtId", paymentForms.get(Integer.valueOf(mapper.getIntValue(pl.com.galnolix.pos72db.PaymentFormDao.readIdByType(value.getInteger("PaymentFormType").intValue(),q,false)))).getString("paymentFormExtId"));
            }
            return value;
        } catch (DbException  e) {
            throw new DbException("Odczyt informacji o płatności na fakturze", e);
        } catch (RecordException e) {
            throw new DbException("Odczyt informacji o płatności na fakturze", e);
        }
    }
    /**
     * Starts from the receipt's relation type 1 links. Documents of type 8 become refunds, each
     * carrying its relation type 2 links to documents of type 1. Ids of linked documents of type 1
     * and 34 are gathered in a set. For each distinct one, documents of type 9 pointing to it by
     * relation 1 are added with their own type 1 links, and description 117 adds an external
     * invoice entry when it has exactly three fields.
     */
    private static DataMap readRelatedDocuments(ProductRef2 key, Map<Integer, DataRecord> paymentForms,
                                                DbConnection3 session) throws DbException, RecordException {
        IdentifierFactory mapper = PremiumRegistry.getDialect();
        List<DataRecord> relatedRefunds = new ArrayList<DataRecord>();
        List<DataRecord> relatedInvoices = new ArrayList<DataRecord>();
        // Collecting into a set expands an invoice reached from several refunds once, as far as
        // ProductRef2 equality recognises duplicates.
        Set<ProductRef2> relatedInvoiceRefs = new HashSet<ProductRef2>();
        int relatedType = 1;
        int refundRelatedType = 2;

        DataList relatedList = readRelatedReceipts(key, relatedType, mapper, session);
        for(int i=0; i<relatedList.size(); i++){
            final DataMap refund = RecordUtils.toMap((DataRecord)relatedList.get(i));
            if (refund.getInteger("RelatedDocType").intValue() != 8)
                continue;

            int posId = refund.getInteger("RelatedPosId");
            int systemNumber = refund.getInteger("RelatedSystemNumber");
            ProductRef2 refundRef = mapper.createIntArrayIdentifier(new int[]{posId, systemNumber});
            List<DataRecord> refundInvoices = new ArrayList<DataRecord>();
            DataList relatedRefundList = readRelatedReceipts(refundRef, refundRelatedType, mapper, session);
            for(int j=0; j<relatedRefundList.size(); j++) {
                final DataMap relatedInvoiceDoc = RecordUtils.toMap((DataRecord) relatedRefundList.get(j));
                if (relatedInvoiceDoc.getInteger("RelatedDocType").intValue()==1){
                    int posIdInv = relatedInvoiceDoc.getInteger("RelatedPosId");
                    int systemNumberInv = relatedInvoiceDoc.getInteger("RelatedSystemNumber");
                    refundInvoices.add(relatedInvoiceDoc);
                    relatedInvoiceRefs.add(mapper.createIntArrayIdentifier(new int[]{posIdInv, systemNumberInv}));
                } else if (relatedInvoiceDoc.getInteger("RelatedDocType").intValue()==34){
                    int posIdInv = relatedInvoiceDoc.getInteger("RelatedPosId");
                    int systemNumberInv = relatedInvoiceDoc.getInteger("RelatedSystemNumber");
                    relatedInvoiceRefs.add(mapper.createIntArrayIdentifier(new int[]{posIdInv, systemNumberInv}));
                }
            }

            refund.put("RelatedReceipts", RecordUtils.toList(refundInvoices));
            relatedRefunds.add(refund);
        }

        // Each gathered invoice reference is expanded on its own, so the order of relatedInvoices
        // follows the set's iteration order.
        for(ProductRef2 invoiceRef: relatedInvoiceRefs) {
            DataList invoices = readBackRelatedReceipts(invoiceRef, relatedType, mapper, session);
            for(int i=0; i<invoices.size(); i++){
                final DataMap invoice = RecordUtils.toMap((DataRecord)invoices.get(i));
                if (invoice.getInteger("RelatedDocType").intValue()==9){
                    int posId = invoice.getInteger("RelatedPosId");
                    int systemNumber = invoice.getInteger("RelatedSystemNumber");
                    ProductRef2 invoiceDocRef = mapper.createIntArrayIdentifier(new int[]{posId, systemNumber});
                    List<DataRecord> parowneInvoices = new ArrayList<DataRecord>();
                    DataList parowneList = readRelatedReceipts(invoiceDocRef, relatedType, mapper, session);
                    for(int j=0; j<parowneList.size(); j++){
                        final DataMap relatedInvoiceDoc = RecordUtils.toMap((DataRecord)parowneList.get(j));
                        if (relatedInvoiceDoc.getInteger("RelatedDocType").intValue()==1)
                            parowneInvoices.add(relatedInvoiceDoc);
                    }

                    invoice.put("RelatedReceipts", RecordUtils.toList(parowneInvoices));
                    relatedInvoices.add(invoice);
                }
            }

            // Description 117 is split on semicolons into document number, date and document id;
            // any other field count adds nothing.
            int [] invoiceDocId = mapper.getIntArrayValue(invoiceRef);
            Pos72ReceiptDescription externalInvoiceRef = Pos72ReceiptDescription.load(session, invoiceDocId[0], invoiceDocId[1], 117, false);
            if (externalInvoiceRef!=null){
                String[] invoiceDocInfo = externalInvoiceRef.getValue().split("[;]");
                if (invoiceDocInfo.length==3){
                    DataMap nexternalInvoiceData = new DataMap();
                    nexternalInvoiceData.put("IsExternalInvoice", Integer.valueOf(1));
                    //nr DOK, Data, DokId
                    nexternalInvoiceData.put("NrDok", invoiceDocInfo[0]);
                    nexternalInvoiceData.put("Data", invoiceDocInfo[1]);
                    nexternalInvoiceData.put("DokId", invoiceDocInfo[2]);

                    relatedInvoices.add(nexternalInvoiceData);
                }
            }
        }

        DataMap outData = new DataMap();
        outData.put("RelatedRefunds", RecordUtils.toList(relatedRefunds));
        outData.put("RelatedInvoices", RecordUtils.toList(relatedInvoices));
        return outData;
    }
    /**
     * Returns ReceiptRateLogEntries listing each currency rate logged for the receipt when its
     * document type is one of the fourteen listed, and an empty map otherwise. CurrencyExtId is
     * the currency's external id parsed as an integer, or null when blank. A non-numeric id throws
     * NumberFormatException, which is not caught here.
     */
    static DataRecord readReceiptRateLog(DbConnection3 session,boolean closeConnection,int posId,int receiptId,pl.com.galnolix.pos72db.DocumentFormulaType rdt) throws ProcessException2{
        try {
            DataMap obj = new DataMap();

                if (
                        rdt==pl.com.galnolix.pos72db.DocumentFormulaType.NON_CANCEL_RECEIPT ||
                        rdt==pl.com.galnolix.pos72db.DocumentFormulaType.PAY_IN ||
                        rdt==pl.com.galnolix.pos72db.DocumentFormulaType.PAY_OUT ||
                        rdt==pl.com.galnolix.pos72db.DocumentFormulaType.RECEIPTREFUND ||
                        rdt==pl.com.galnolix.pos72db.DocumentFormulaType.INVOICEFORRECEIPT ||
                        rdt==pl.com.galnolix.pos72db.DocumentFormulaType.DOCUMENT_ON_OPEN ||
                        rdt==pl.com.galnolix.pos72db.DocumentFormulaType.DOCUMENT_ON_CLOSE ||
                        rdt==pl.com.galnolix.pos72db.DocumentFormulaType.SAFE_ACCEPTATION ||
                        rdt==pl.com.galnolix.pos72db.DocumentFormulaType.SAFE_CLOSE ||
                        rdt==pl.com.galnolix.pos72db.DocumentFormulaType.SAFE_INVENTORY ||
                        rdt==pl.com.galnolix.pos72db.DocumentFormulaType.SAFE_OPEN ||
                        rdt==pl.com.galnolix.pos72db.DocumentFormulaType.SAFE_PAY_IN ||
                        rdt==pl.com.galnolix.pos72db.DocumentFormulaType.SAFE_PAY_OUT ||
                        rdt==pl.com.galnolix.pos72db.DocumentFormulaType.SAFE_RELEASE)
                        {
                String rcpRateLogsQry = "select RRL.CurrencyId as CurrencyId, RRL.Type as Type, RRL.Rate as Rate, RRL.Date as Date," +
                                             " RRL.TableNumber as TableNumber, C.ExternalId as ExternalId" +
                                             " from ReceiptRateLog RRL join Currency C on C.CurrencyId = RRL.CurrencyId" +
                                             " where RRL.PosId = :PosId"+
                                             " and RRL.ReceiptId = :ReceiptId ";
                if (session.getDbType() == DbType.SYBASE )
                    rcpRateLogsQry = "select RRL.CurrencyId as CurrencyId, RRL.Type as Type, RRL.Rate as Rate, RRL.Date as Date," +
                             " RRL.TableNumber as TableNumber, C.ExternalId as ExternalId" +
                             " from ReceiptRateLog RRL join Currency C on C.CurrencyId = RRL.CurrencyId" +
                             " where RRL.PosId = :PosId"+
                             " and RRL.ReceiptId = :ReceiptId ";
                ArrayList <QueryParam2> lq = new ArrayList <QueryParam2>();
                lq.add(NamedQueryParams.param("PosId", posId));
                lq.add(NamedQueryParams.param("ReceiptId", receiptId));
                RecordCursor relatedRates = NamedQueryParams.query(session,rcpRateLogsQry,lq,(QueryOptions)null,false);

                if(relatedRates != null){
                    DataList arrayRecord = new DataList(ValueType.STRUCT);

                    while(relatedRates.next()){
                        DataRecord rateFields = relatedRates.current();

                        DataMap rate = new DataMap();

                        rate.put("CurrencyId",rateFields.getInteger("CurrencyId"));
                        rate.put("Type",rateFields.getInteger("Type"));
                        rate.put("Rate",rateFields.getDecimal("Rate"));
                        rate.put("Date",rateFields.getDate("Date"));
                        rate.put("TableNumber",rateFields.getString("TableNumber"));
                        String currencyExt = rateFields.getString("ExternalId");
                        // Only a non-blank external id is parsed; blank or null ids store a null
                        // CurrencyExtId, so the key is present on every entry.
                        if (currencyExt!=null && currencyExt.trim().length()>0)
                            rate.put("CurrencyExtId",new Integer(Integer.parseInt(currencyExt)));
                        else
                            rate.put("CurrencyExtId",(Integer)null);

                        arrayRecord.add(rate);
                    }
                    obj.put("ReceiptRateLogEntries",arrayRecord);
                }
            }

            return obj;
        } catch (DbException e) {
            throw new ProcessException2(e.getMessage(),e);
        } catch (RecordException e) {
            throw new ProcessException2(e.getMessage(),e);
        } finally {
            if(closeConnection) session.close();
        }
    }
    /**
     * Same rate-log shape for a cashier clearing, with no document type filter. The three int
     * arguments are bound as clearing id, cashier id and shift id, in that order.
     */
    static DataRecord readCashClearingRateLog(DbConnection3 session,boolean closeConnection,int posId,int receiptId,int dsc) throws ProcessException2{
        try {
            DataMap obj = new DataMap();

            String rcpRateLogsQry = "select CCRL.CurrencyId as CurrencyId, CCRL.Type as Type, CCRL.Rate as Rate, CCRL.Date as Date," +
                                         " CCRL.TableNumber as TableNumber, C.ExternalId as ExternalId" +
                                         " from CCRateLog CCRL join Currency C on C.CurrencyId = CCRL.CurrencyId" +
                                         " where CCRL.CCId = :dCCId and CCRL.CashierId = :dCashierId and CCRL.ShiftId = :dShiftId";

            ArrayList <QueryParam2>lq = new ArrayList <QueryParam2>();
            lq.add(NamedQueryParams.param("dCCId", posId));
            lq.add(NamedQueryParams.param("dCashierId", receiptId));
            lq.add(NamedQueryParams.param("dShiftId", dsc));

            RecordCursor relatedRates = NamedQueryParams.query(session,rcpRateLogsQry,lq,(QueryOptions)null,false);

            if(relatedRates != null){
                DataList arrayRecord = new DataList(ValueType.STRUCT);

                while(relatedRates.next()){
                    DataRecord rateFields = relatedRates.current();

                    DataMap rate = new DataMap();

                    rate.put("CurrencyId",rateFields.getInteger("CurrencyId"));
                    rate.put("Type",rateFields.getInteger("Type"));
                    rate.put("Rate",rateFields.getDecimal("Rate"));
                    rate.put("Date",rateFields.getDate("Date"));
                    rate.put("TableNumber",rateFields.getString("TableNumber"));
                    String currencyExt = rateFields.getString("ExternalId");
                    if (currencyExt!=null && currencyExt.trim().length()>0)
                        rate.put("CurrencyExtId",new Integer(Integer.parseInt(currencyExt)));
                    else
                        rate.put("CurrencyExtId",(Integer)null);

                    arrayRecord.add(rate);
                }
                obj.put("ReceiptRateLogEntries",arrayRecord);
            }
            return obj;
        } catch (DbException e) {
            throw new ProcessException2(e.getMessage(),e);
        } catch (RecordException e) {
            throw new ProcessException2(e.getMessage(),e);
        } finally {
            if (closeConnection) session.close();
        }
    }
    /**
     * Writes ExtDokId into the fiscal report's ExternalId. The key is position id then fiscal
     * report id. Without ExtDokId nothing is written.
     */
    static void updateFiscalReportExternalId(DbConnection3 q, ProductRef2 rcpKey, DataRecord rcpData, boolean closeConnection)throws ProcessException2{
        final ArrayList <QueryParam2> of = NamedQueryParams.newParams();
        try {
            if (!rcpData.has("ExtDokId"))
                return;
            String rcpExtId = rcpData.getString("ExtDokId");
            String qry = "update FiscalReport set ExternalId = :dExternalId where PosId = :dPosId and FiscalReportId = :dFiscalReportId";
            int ids[] = PremiumRegistry.getDialect().getIntArrayValue(rcpKey);
            of.add(NamedQueryParams.param("dPosId", ids[0]));
            of.add(NamedQueryParams.param("dFiscalReportId", ids[1]));
            of.add(NamedQueryParams.param("dExternalId", rcpExtId));

            NamedQueryParams.execute(q, qry, of, "", false);
        } catch (DbException e){
            throw new ProcessException2(e.getMessage(),e);
        } catch (RecordException e){
            throw new ProcessException2(e.getMessage(),e);
        } finally {
            if (closeConnection)
                q.close();
        }
    }

}
