/*
 * Writes an incoming receipt record, with its dependent rows, into the POS database tables.
 * importReceipt either reuses the two-part key of an existing document (after clearing that
 * document's old child tables) or allocates a new document counter. It then saves the receipt
 * header and links it to a source document. Next it writes VAT info, items with their price
 * records, description rows and a summary row, optionally inside its own transaction, and returns
 * a DataMap that describes the stored document. createReceiptRecord builds a plainer receipt
 * header and items from a record and saves the header first so the items can take its keys; it
 * then adds description rows, including one combined invoice row written by addReceiptDescription.
 * Every key conversion goes through DbLibDocument.getKeyResolver().
 */
package pl.com.galnolix.pos72db;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import unnamed.PrintDataMapper;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.SqlType;
import unnamed.DbConnectionFactory;
import unnamed.NamedQueryParams;
import unnamed.DataMap;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.ConfigException3;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.RecordValues;

public class ReceiptImporter {
   private static Integer cachedId = null;
   private static String insertReceiptBillSql = "INSERT INTO ReceiptBill" +
      "(ReceiptId,PosId,Value,Interest,Fee " +
      ",Issuer,Reason,Barcode,Type) VALUES" +
      "(?,?,?,?, ?,?,?,?,?)";
   static String insertReceiptToReceiptSql = " INSERT INTO ReceiptToReceipt " +
      " (ReceiptId,PosId,ReceiptId2,PosId2,Type)" +
      " VALUES" +
      " (?,?,?,?,?)";
   /**
    * Uses the named parameters :docNr and :receiptId, which importReceipt fills through
    * NamedQueryParams only when the input record has a DocNr field.
    */
   static String updateDocNrSql = "UPDATE Receipt SET DocNr = :docNr WHERE ReceiptId = :receiptId";

   /**
    * Saves one receipt with all its child rows and returns a DataMap holding OONumber, OOId,
    * OOTotalBrutto, docNumber, docId, DocCounter, SystemNumber and IsDeleted. With
    * beginEndTransaction the method begins, commits or rolls back the transaction itself;
    * otherwise the caller owns the transaction. Any Throwable, errors included, is rethrown as a
    * DbException with the same message. With closeDb the connection is closed in the finally block
    * whether the call succeeds or fails.
    */
   public static DataRecord importReceipt(DataRecord iidr, DbConnection3 connection, String docPrefix, ProductRef2 posRef, ProductRef2 cashierRef, ProductRef2 shiftRef, boolean closeDb, DocumentFormulaType documentFormulaType, boolean beginEndTransaction, ProductRef2 docProcessIdRef) throws DbException {
      try {
         if (beginEndTransaction)
            DbLibDocument.beginTransaction(connection);

         // Holds the counter allocated for a new document; it stays 0 when an existing document is
         // reused, and it is returned under DocCounter.
         int docType = 0;
         // Passed as the counter variant and stored as the receipt's ExtType; nothing in this
         // method changes it from 0.
         int y = 0;
         String documentNumber = "";
         // The current time, later handed to updateDocNrAndCounter when a new number is generated.
         DatePeriod documentDate = DateUtils.now();
         boolean shouldCreateNewDocument = true;
         ExternalReceipt receipt = new ExternalReceipt();
         // Reuse path, taken only when DocId is present and non-null. The key resolves to an int
         // array with the pos id at index 0 and the receipt id at index 1, so a key of [3, 120]
         // gives PosId 3 and ReceiptId 120. DocNumber is taken as given, and the old child tables
         // are cleared so the rows written below replace them instead of adding to them.
         if (iidr.hasField("DocId") && iidr.getRef("DocId") != null && !iidr.getRef("DocId").isNull()) {
            shouldCreateNewDocument = false;
            documentNumber = iidr.getString("DocNumber");
            ProductRef2 oldDocRef = iidr.getRef("DocId");
            int[] oldDocId = DbLibDocument.getKeyResolver().getIntArrayValue(oldDocRef);
            receipt.setPosId(Integer.valueOf(oldDocId[0]));
            receipt.setReceiptId(Integer.valueOf(oldDocId[1]));
            DbLibDocument.clearReceiptTables(oldDocRef, connection);
         } else {
            // New-document path: only the pos id is set here; the receipt id is assigned when the
            // header is saved.
            receipt.setPosId(Integer.valueOf(DbLibDocument.getKeyResolver().getIntValue(posRef)));
            DatePeriod shiftPeriod = DateUtils.now();
            try {
               // The period given to the counter allocator starts on January 1 of the current
               // year. A ConfigException3 from setDate is only printed, which leaves the period at
               // the current time.
               shiftPeriod.setDate(shiftPeriod.getYear(), 1, 1);
            } catch (ConfigException3 configException) {
               configException.printStackTrace();
            }
            // With no document context the counter comes from the database by the type code of
            // documentFormulaType. Otherwise the context's nextCounter is used, and any failure
            // there becomes a DbException.
            if (DbLibDocument.getDocumentContext() == null)
               docType = DbLibDocument.allocateDocumentCounterForType(ReceiptDbLib.docTypeToCode(documentFormulaType), y, shiftPeriod, connection, false, false);
            else
               try {
                  docType = DbLibDocument.getDocumentContext().nextCounter(documentFormulaType, y, shiftPeriod, false);
               } catch (Exception exx) {
                  throw new DbException(exx.getMessage(), exx);
               }
         }
         // -1 marks an absent id. The checks below set only non-negative ids, so a missing
         // customer or tax payer stays unset on the receipt.
         int customerId = -1;
         int taxPayerId = -1;
         if (iidr.hasValue("CustomerId"))
            customerId = DbLibDocument.getKeyResolver().getIntValue(iidr.getRef("CustomerId"));
         if (iidr.hasValue("TaxPayerId"))
            taxPayerId = DbLibDocument.getKeyResolver().getIntValue(iidr.getRef("TaxPayerId"));
         receipt.setOperatorId(Integer.valueOf(DbLibDocument.getKeyResolver().getIntValue(cashierRef)));
         // The shift id is the first element of the int array that shiftRef resolves to.
         receipt.setShiftId(Integer.valueOf(DbLibDocument.getKeyResolver().getIntArrayValue(shiftRef)[0]));
         if (customerId > -1)
            receipt.setCustomerId(Integer.valueOf(customerId));
         if (taxPayerId > -1)
            receipt.setTaxPayerId(Integer.valueOf(taxPayerId));
         receipt.setOperationDate(RecordValues.getDate(iidr, "DateOfIssue"));
         receipt.setDocType(Integer.valueOf(ReceiptDbLib.docTypeToCode(documentFormulaType)));
         receipt.setExtType(Integer.valueOf(y));
         receipt.setTotalToPay(RecordValues.getAmount(iidr, "TotalToPay"));
         receipt.setTotalDiscount(RecordValues.getAmount(iidr, "TotalDiscount"));
         receipt.setValueDiscount(RecordValues.getAmount(iidr, "ValueDiscount"));
         receipt.setTotalNetto(RecordValues.getAmount(iidr, "TotalNetto"));
         receipt.setTotalBrutto(RecordValues.getAmount(iidr, "TotalBrutto"));
         receipt.setDepositSold(RecordValues.getAmount(iidr, "DepositSold"));
         receipt.setDepositReturned(RecordValues.getAmount(iidr, "DepositReturned"));
         // Fixed values for imported receipts: printer status 0, active 1, document source 4 and
         // state 1.
         receipt.setPrinterStatus(Integer.valueOf(0));
         receipt.setIsActive(Integer.valueOf(1));
         receipt.setDocumentSource(Integer.valueOf(4));
         receipt.setState(Integer.valueOf(1));
         receipt.setDiscountRoundupMethod(Integer.valueOf(DbLibDocument.getDiscountRoundupMethod(iidr)));
         // The receipt is inserted before anything that reads receipt.getPosId() or receipt.getReceiptId(), because
         // the link, the item rows and the returned reference are all built from those values.
         receipt.save("", connection, false, new String[0]);
         ArrayList q3Vals;
         q3Vals = new ArrayList();
         q3Vals.add(DbConnectionFactory.param(1, receipt.getReceiptId()));
         q3Vals.add(DbConnectionFactory.param(2, DbLibDocument.getKeyResolver().getIntValue(posRef)));
         // The link pairs the source document (the first two ints of docProcessIdRef) with the new
         // receipt, as type 25. docProcessIdRef must resolve to an array of at least two ints.
         ProductRef2 docSource = docProcessIdRef;
         DocumentLink documentLink = new DocumentLink();
         documentLink.setPosId(DbLibDocument.getKeyResolver().getIntArrayValue(docSource)[0]);
         documentLink.setReceiptId(DbLibDocument.getKeyResolver().getIntArrayValue(docSource)[1]);
         documentLink.setPosId2(receipt.getPosId().intValue());
         documentLink.setReceiptId2(receipt.getReceiptId().intValue());
         documentLink.setType(25);
         documentLink.save(true, connection, false);
         // The pos id and receipt id combined into one key; every later write uses it, and it is
         // returned as both OOId and docId.
         ProductRef2 inserted = DbLibDocument.getKeyResolver().createIntArrayIdentifier(receipt.getPosId().intValue(), receipt.getReceiptId().intValue());
         DataMap result = new DataMap();
         // A number is generated only for new documents. For a reused document the DocNumber read
         // from the input stays in place, and OONumber records that value.
         if (shouldCreateNewDocument)
            documentNumber = DbLibDocument.updateDocNrAndCounter(connection, documentFormulaType, y, docType, inserted, documentDate, false);
         result.put("OONumber", documentNumber);
         if (shouldCreateNewDocument) {
            // A DocNr field in the input overrides the number written to Receipt.DocNr and
            // returned as docNumber, while OONumber keeps the earlier value. A null DocNr writes
            // an SQL NULL typed as a string and leaves documentNumber null. A RecordException is
            // turned into a DbException with a prefixed message.
            if (iidr.hasField("DocNr")) {
               try {
                  documentNumber = iidr.getString("DocNr");
                  ArrayList docNrQueryParams = new ArrayList();
                  if (iidr.getString("DocNr") == null)
                     docNrQueryParams.add(NamedQueryParams.nullParam("docNr", SqlType.STRING));
                  else
                     docNrQueryParams.add(NamedQueryParams.param("docNr", documentNumber));
                  docNrQueryParams.add(NamedQueryParams.param("receiptId", receipt.getReceiptId()));
                  NamedQueryParams.execute(connection, updateDocNrSql, docNrQueryParams, "", false);
               } catch (RecordException rex) {
                  throw new DbException("Błąd podczas wypełniania pola 'DocNr' w tabeli 'Receipt': " + rex.getMessage(), rex);
               }
            }
         }
         result.put("OOId", inserted);
         // The header's gross total is returned as a BigDecimal.
         result.put("OOTotalBrutto", receipt.getTotalBrutto().toBigDecimal());
         result.put("docNumber", documentNumber);
         result.put("docId", inserted);
         result.put("DocCounter", Integer.valueOf(docType));
         // The receipt id as decimal text, so receipt id 120 gives "120".
         result.put("SystemNumber", Integer.toString(receipt.getReceiptId().intValue()));
         result.put("IsDeleted", Boolean.valueOf(false));

         /* 
          * Zapisanie VatRateInfo
          */
         if (iidr.hasField("VatRateInfo"))
            DbLibDocument.writeVatRateInfo(inserted, iidr.getList("VatRateInfo"), connection, DbLibDocument.getKeyResolver(), true, false);
         /*
          * Save document items
          */
         HashSet<String> gtuGroups = new HashSet<String>();
         // Each input item becomes one ReceiptItem row plus one ItemPriceRecord row. gtuGroups
         // collects the distinct GTU group codes across the items.
         RecordList docItems = iidr.getList("DocItems");
         for (int j = 0; j < docItems.size(); j++) {
            DataRecord itemData = (DataRecord) docItems.get(j);
            // A group code is added only when it is non-null and non-empty; the set drops repeated
            // codes.
            if (itemData.getValue("ProduktGrupaGTU") != null && itemData.getString("ProduktGrupaGTU").isEmpty() == false)
               gtuGroups.add(itemData.getString("ProduktGrupaGTU"));
            // Every item gets the receipt's PosId and ReceiptId and a fixed VAT rate of -1; the
            // rest comes from the item record.
            ReceiptItem receiptItem = new ReceiptItem();
            receiptItem.setPosId(receipt.getPosId());
            receiptItem.setReceiptId(receipt.getReceiptId());
            receiptItem.setProductId(Integer.valueOf(DbLibDocument.getKeyResolver().getIntValue(itemData.getRef("ProductId"))));
            receiptItem.setVatRate(AmountFactory.parse("-1"));
            receiptItem.setProductType(itemData.getInteger("ProductType"));
            receiptItem.setBasePrice(AmountFactory.of(itemData.getDecimal("BasePrice")));
            receiptItem.setPrice(AmountFactory.of(itemData.getDecimal("Price")));
            receiptItem.setDiscountType(itemData.getInteger("DiscountType"));
            receiptItem.setDiscountValue(AmountFactory.of(itemData.getDecimal("DiscountValue")));
            receiptItem.setTotalDiscount(AmountFactory.of(itemData.getDecimal("TotalDiscount")));
            receiptItem.setTotalBrutto(AmountFactory.of(itemData.getDecimal("TotalBrutto")));
            receiptItem.setTotalNetto(AmountFactory.of(itemData.getDecimal("TotalNetto")));
            receiptItem.setStorno(itemData.getInteger("Storno"));
            receiptItem.setIsReturn(itemData.getInteger("IsReturn"));
            if (receiptItem.getIsReturn().intValue() == 1)
               receiptItem.setQuantity(AmountFactory.of(itemData.getDecimal("Quantity")));
            else
               receiptItem.setQuantity(AmountFactory.of(itemData.getDecimal("Quantity")));
            // Optional fields fall back to "" for text or AmountFactory.ZERO for amounts when the
            // field is absent from the item.
            if (itemData.hasField("Barcode"))
               receiptItem.setBarcode(itemData.getString("Barcode"));
            else
               receiptItem.setBarcode("");
            if (itemData.hasField("PriceMin"))
               receiptItem.setPriceMin(AmountFactory.of(itemData.getDecimal("PriceMin")));
            else
               receiptItem.setPriceMin(AmountFactory.ZERO);
            if (itemData.hasField("DiscountedPrice"))
               receiptItem.setDiscountedPrice(AmountFactory.of(itemData.getDecimal("DiscountedPrice")));
            else
               receiptItem.setDiscountedPrice(AmountFactory.ZERO);
            if (itemData.hasField("ExternalId"))
               receiptItem.setExternalId(itemData.getString("ExternalId"));
            else
               receiptItem.setExternalId("");
            if (itemData.hasField("SellPrice"))
               receiptItem.setSellPrice(AmountFactory.of(itemData.getDecimal("SellPrice")));
            else
               receiptItem.setSellPrice(AmountFactory.ZERO);
            // save returns the id used to attach info rows to this item. The three optional
            // sources are written as types 16, 19 and 27. The first two need only the field to
            // exist; the GTU row needs a value.
            int posid = receiptItem.save(connection, connection.getUid(), false, new String[0]);
            if (itemData.hasField("ItemRelatedInfo"))
               ItemInfoWriter.writeInfo(itemData.getString("ItemRelatedInfo"), 16, receipt.getPosId(), receipt.getReceiptId(), posid, connection, false);
            if (itemData.hasField("ItemRelatedInfoExt"))
               ItemInfoWriter.writeInfo(itemData.getString("ItemRelatedInfoExt"), 19, receipt.getPosId(), receipt.getReceiptId(), posid, connection, false);
            if (itemData.hasValue("ProduktGrupaGTU"))
               ItemInfoWriter.writeInfo(itemData.getString("ProduktGrupaGTU"), 27, receipt.getPosId(), receipt.getReceiptId(), posid, connection, false);
            // The price record is keyed by the receipt's pos id (as SiteId), the receipt id and
            // the item id read after the item was saved. Old and current retail prices, gross and
            // net, all take SellPrice, and every purchase-side amount is zero.
            ItemPriceRecord itemPriceRecord = new ItemPriceRecord();
            itemPriceRecord.setSiteId(receipt.getPosId());
            itemPriceRecord.setReceiptId(receipt.getReceiptId());
            itemPriceRecord.setItemId(receiptItem.getReceiptItemId());
            itemPriceRecord.setOldRetailPriceBrutto(AmountFactory.of(itemData.getDecimal("SellPrice")));
            itemPriceRecord.setOldRetailPriceNetto(AmountFactory.of(itemData.getDecimal("SellPrice")));
            itemPriceRecord.setRetailPriceBrutto(AmountFactory.of(itemData.getDecimal("SellPrice")));
            itemPriceRecord.setRetailPriceNetto(AmountFactory.of(itemData.getDecimal("SellPrice")));
            itemPriceRecord.setCorrectedPurchasePriceNetto(AmountFactory.ZERO);
            itemPriceRecord.setCorrectedPurchasePriceBrutto(AmountFactory.ZERO);
            itemPriceRecord.setDefaultPurchasePriceBrutto(AmountFactory.ZERO);
            itemPriceRecord.setDefaultPurchasePriceNetto(AmountFactory.ZERO);
            itemPriceRecord.setPurchasePriceBrutto(AmountFactory.ZERO);
            itemPriceRecord.setPurchasePriceNetto(AmountFactory.ZERO);
            itemPriceRecord.setOriginalTotalPurchaseBrutto(AmountFactory.ZERO);
            itemPriceRecord.setOriginalTotalPurchaseNetto(AmountFactory.ZERO);
            // The retail total is Price multiplied by Quantity: a price of 4.50 and a quantity of
            // 2 give 9.00, which becomes -9.00 for a returned item.
            Amount fAmount = receiptItem.getPrice().multiply(receiptItem.getQuantity());
            // Only a sold item carries Quantity into this record. A returned item gets
            // AmountFactory.ZERO here and a negated retail total.
            if (receiptItem.getIsReturn().intValue() != 1)
               itemPriceRecord.setOriginalQuantity(AmountFactory.of(itemData.getDecimal("Quantity")));
            else {
               itemPriceRecord.setOriginalQuantity(AmountFactory.ZERO);
               fAmount = fAmount.negate();
            }
            // The same total fills the original and the corrected retail values, both gross and
            // net.
            itemPriceRecord.setOriginalTotalRetailBrutto(fAmount);
            itemPriceRecord.setOriginalTotalRetailNetto(fAmount);
            itemPriceRecord.setCorrectedTotalRetailBrutto(fAmount);
            itemPriceRecord.setCorrectedTotalRetailNetto(fAmount);
            itemPriceRecord.setCorrectedTotalPurchaseBrutto(AmountFactory.ZERO);
            itemPriceRecord.setCorrectedTotalPurchaseNetto(AmountFactory.ZERO);
            // Fixed flags for the price record: active 1, purchase value source 1, retail mode 1,
            // quantity source 0 and retail/purchase selector 0.
            itemPriceRecord.setActive(Integer.valueOf(1));
            itemPriceRecord.setSourcePurchaseValueBrutto(Integer.valueOf(1));
            itemPriceRecord.setSourceRetailMode(Integer.valueOf(1));
            itemPriceRecord.setSourcePriceValueQuantity(Integer.valueOf(0));
            itemPriceRecord.setPriceRetailPurchase(Integer.valueOf(0));
            itemPriceRecord.save(true, connection, false);
         }
         // The free-form additional info and the description rows below are keyed by the full
         // receipt key plus an identifier built from the pos id alone.
         if (iidr.hasField("AdditionalInfo"))
            DbLibDocument.writeDescriptionFields(iidr.getRecord("AdditionalInfo"), connection, inserted, DbLibDocument.getKeyResolver().createIntIdentifier(receipt.getPosId().intValue()));
         if (iidr.hasField("Comment")) {
            String descriptionValue = iidr.getString("Comment");
            // Type 1 holds the comment text as given.
            DbLibDocument.writeReceiptDescription(connection, inserted, DbLibDocument.getKeyResolver().createIntIdentifier(receipt.getPosId().intValue()), 1, descriptionValue, false, false);
         }
         if (iidr.hasField("DateOfSale")) {
            DatePeriod dateValue = DateUtils.fromDate(iidr.getDate("DateOfSale"));
            // Type 47 holds the sale date as text in dd.MM.yyyy form.
            DbLibDocument.writeReceiptDescription(connection, inserted, DbLibDocument.getKeyResolver().createIntIdentifier(receipt.getPosId().intValue()), 47, dateValue.format("dd.MM.yyyy"), false, false);
         }
         // Written only when the flag has a value and that value is true; the stored text is the
         // flag's name and its type is 15.
         if (iidr.hasValue("NotChangeStockOnPcmSynchronization") && iidr.getBoolean("NotChangeStockOnPcmSynchronization"))
            DbLibDocument.writeReceiptDescription(connection, inserted, DbLibDocument.getKeyResolver().createIntIdentifier(receipt.getPosId().intValue()), 15, "NotChangeStockOnPcmSynchronization", false, false);
         // Zapisanie danych nabywcy
         /* Odczytujemy dane potrzebne do wydruków z pola 'CustomerPrintData' */
         if (iidr.hasField("CustomerPrintData")) {
            // PrintDataMapper turns the customer print data into description rows keyed by type
            // id. For a refund invoice, type 135 is added when IsPodmiotPowiazany has a value.
            // HashMap iteration order is not defined, so the rows are written in no particular
            // order.
            ProductRef2 receiptRef = DbLibDocument.getKeyResolver().createIntIdentifier(receipt.getPosId().intValue());
            DataRecord customerPrintData = iidr.getRecord("CustomerPrintData");
            HashMap<Integer, String> printDataMap = PrintDataMapper.forCustomer(customerPrintData);
            if (customerPrintData.hasValue("IsPodmiotPowiazany") && documentFormulaType == DocumentFormulaType.RECEIPTREFUNDINVOICE)
               printDataMap.put(135, customerPrintData.getString("IsPodmiotPowiazany"));
            /* Zapisanie odczytanych danych */
            for (Integer typeId : printDataMap.keySet()) {
               String descriptionValue = printDataMap.get(typeId);
               DbLibDocument.writeReceiptDescription(connection, inserted, receiptRef, typeId.intValue(), descriptionValue, false, false);
            }
         }
         // Zapisanie danych podatnika (płacącego)
         /* Odczytujemy dane potrzebne do wydruków z pola 'TaxPayerPrintData' */
         if (iidr.hasField("TaxPayerPrintData")) {
            // Tax payer rows are skipped whenever the two ids are equal, which includes the case
            // where both are absent and hold -1. Type 136 plays the same role here that type 135
            // plays for the customer.
            if (customerId != taxPayerId) {
               ProductRef2 receiptRef = DbLibDocument.getKeyResolver().createIntIdentifier(receipt.getPosId().intValue());
               DataRecord taxPayerPrintData = iidr.getRecord("TaxPayerPrintData");
               HashMap<Integer, String> printDataMap = PrintDataMapper.forTaxPayer(taxPayerPrintData);
               if (taxPayerPrintData.hasValue("IsPodmiotPowiazany") && documentFormulaType == DocumentFormulaType.RECEIPTREFUNDINVOICE)
                  printDataMap.put(136, taxPayerPrintData.getString("IsPodmiotPowiazany"));
               /* Zapisanie odczytanych danych */
               for (Integer typeId : printDataMap.keySet()) {
                  String descriptionValue = printDataMap.get(typeId);
                  DbLibDocument.writeReceiptDescription(connection, inserted, receiptRef, typeId.intValue(), descriptionValue, false, false);
               }
            }
         }
         // create summary
         ReceiptSummaryRecord receiptSummary =  new ReceiptSummaryRecord();
         // A single summary row per receipt: delivery and issue dates come from the operation
         // date, the VAT and the three value columns are zero, and the status is 0. The operation
         // date must be non-null because toDate is called on it.
         receiptSummary.setPosId(receipt.getPosId());
         receiptSummary.setReceiptId(receipt.getReceiptId());
         DatePeriod dt = receipt.getOperationDate();
         receiptSummary.setDeliveryDateTime(dt.toDate());
         receiptSummary.setIssueDateTime(dt);
         receiptSummary.setTotalRetailVat(AmountFactory.ZERO);
         receiptSummary.setValue1(AmountFactory.ZERO);
         receiptSummary.setValue2(AmountFactory.ZERO);
         receiptSummary.setValue3(AmountFactory.ZERO);
         receiptSummary.setStatus(Integer.valueOf(0));
         receiptSummary.save(true, connection, false);

         // Committed only when this call began the transaction; otherwise the caller commits, and
         // the rows written above stay uncommitted until it does.
         if (beginEndTransaction)
            DbLibDocument.commitTransaction(connection);
         return result;
      } catch (Throwable ex) {
         // The rollback undoes the header, link, items and descriptions together when any step
         // above failed.
         if (beginEndTransaction)
            DbLibDocument.rollbackTransaction(connection);
         throw new DbException(ex.getMessage(), ex);
      } finally {
         // When closeDb is set the connection is closed even after success, so the caller must not
         // use it again.
         if (closeDb)
            connection.close();
      }
   }

   /**
    * Builds and saves a receipt header with document type 34 and with parentDocNumber as its
    * external id. Customer, tax payer and card code are left null, and the counters and printer
    * fields are zero. Any Throwable is rethrown as a plain Exception with the same message.
    */
   static ExternalReceipt createReceiptRecord(DbConnection3 connection, String parentDocNumber, DataRecord iidr, Integer posid, Integer cashierid, Integer shiftid) throws Exception {
      try {
         ArrayList<ReceiptItem2> receiptItems;
         String systemNumber = null;
         // SystemNumber and PosNumber are optional; they are read early and written later as
         // description types 116 and 115.
         if (iidr.hasField("SystemNumber"))
            systemNumber = iidr.getString("SystemNumber");
         Integer posNumber = null;
         if (iidr.hasField("PosNumber"))
            posNumber = iidr.getInteger("PosNumber");
         ExternalReceipt receipt = new ExternalReceipt();
         receipt.setPosId(posid);
         receipt.setOperatorId(cashierid);
         receipt.setShiftId(shiftid);
         receipt.setCustomerId((Integer) null);
         receipt.setTaxPayerId((Integer) null);
         receipt.setTotalToPay(iidr.getDecimal("TotalToPay"));
         receipt.setTotalBrutto(iidr.getDecimal("TotalBrutto"));
         receipt.setTotalNetto(iidr.getDecimal("TotalNetto"));
         receipt.setTotalDiscount(iidr.getDecimal("TotalDiscount"));
         receipt.setTotalPrepaid(iidr.getDecimal("TotalPrepaid"));
         receipt.setTotalBill(iidr.getDecimal("TotalBill"));
         receipt.setValueDiscount(AmountFactory.of(iidr.getDecimal("ValueDiscount")));
         receipt.setIsActive(Integer.valueOf(1));
         receipt.setDocType(Integer.valueOf(34));
         receipt.setDocNumber(iidr.getString("DocNumber"));
         receipt.setOperationDate(DateUtils.fromDate(iidr.getDate("DateTime")));
         receipt.setDepositSold(iidr.getDecimal("DepositSold"));
         receipt.setDepositReturned(iidr.getDecimal("DepositReturned"));
         receipt.setPriceLevel(iidr.getInteger("PriceLevel"));
         receipt.setPrinterStatus(Integer.valueOf(0));
         receipt.setPrinterReportNumber(Integer.valueOf(0));
         receipt.setDocumentSource(Integer.valueOf(0));
         receipt.setExtType(Integer.valueOf(0));
         receipt.setDocCounter(Integer.valueOf(0));
         receipt.setPrinterNumber(Integer.valueOf(0));
         receipt.setDiscountRoundupMethod(Integer.valueOf(0));
         receipt.setCustomerCardCode((String) null);
         receipt.setExternalId(parentDocNumber);
         // Items are only collected here because they need the receipt's keys, which exist only
         // after the header is saved. ExternalId is set only when the item has that field.
         receiptItems = new ArrayList();
         RecordList docItems = iidr.getList("DocItems");
         for (int i = 0; i < docItems.size(); i++) {
            DataRecord itemData = (DataRecord) docItems.get(i);
            ReceiptItem2 item = new ReceiptItem2();
            item.setProductId(Integer.valueOf(DbLibDocument.getKeyResolver().getIntValue(itemData.getRef("ProductId"))));
            item.setVatRate(AmountFactory.of(itemData.getDecimal("VatRateValue")));
            item.setProductType(itemData.getInteger("ProductType"));
            item.setBasePrice(AmountFactory.of(itemData.getDecimal("BasePrice")));
            item.setPrice(AmountFactory.of(itemData.getDecimal("Price")));
            item.setDiscountType(itemData.getInteger("DiscountType"));
            item.setDiscountValue(AmountFactory.of(itemData.getDecimal("DiscountValue")));
            item.setQuantity(AmountFactory.of(itemData.getDecimal("Quantity")));
            item.setTotalBrutto(AmountFactory.of(itemData.getDecimal("TotalBrutto")));
            item.setTotalNetto(AmountFactory.of(itemData.getDecimal("TotalNetto")));
            item.setTotalDiscount(AmountFactory.of(itemData.getDecimal("TotalDiscount")));
            item.setStorno(itemData.getInteger("Storno"));
            item.setIsReturn(itemData.getInteger("IsReturn"));
            item.setBarcode(itemData.getString("Barcode"));
            item.setSellPrice(AmountFactory.of(itemData.getDecimal("SellPrice")));
            item.setPriceMin(AmountFactory.of(itemData.getDecimal("PriceMin")));
            if (itemData.hasField("ExternalId"))
               item.setExternalId(itemData.getString("ExternalId"));
            receiptItems.add(item);
         }
         // The header must be saved before the item loop, since each item copies the PosId and
         // ReceiptId that this save produces.
         receipt.save("", connection, false, new String[0]);
         for (int i = 0; i < receiptItems.size(); i++) {
            ReceiptItem2 item = (ReceiptItem2) receiptItems.get(i);
            item.setPosId(receipt.getPosId());
            item.setReceiptId(receipt.getReceiptId());
            item.save(true, connection, false);
         }
         // Type 115 stores the pos number as decimal text, so 7 gives "7".
         if (posNumber != null) {
            Pos72ReceiptDescription description = new Pos72ReceiptDescription();
            description.setPosId(receipt.getPosId());
            description.setReceiptId(receipt.getReceiptId());
            description.setType(Integer.valueOf(115));
            description.setValue(Integer.toString(posNumber.intValue()));
            description.save(connection, "", false, new String[0]);
         }
         if (systemNumber != null) {
            Pos72ReceiptDescription description = new Pos72ReceiptDescription();
            description.setPosId(receipt.getPosId());
            description.setReceiptId(receipt.getReceiptId());
            description.setType(Integer.valueOf(116));
            description.setValue(systemNumber);
            description.save(connection, "", false, new String[0]);
         }
         // Failures while writing the tax id (type 34) or the register number (type 99) are only
         // printed, so the receipt is still returned without that row.
         try {
            if (iidr.hasValue("CUSTOMERNIP")) {
               Pos72ReceiptDescription description = new Pos72ReceiptDescription();
               description.setPosId(receipt.getPosId());
               description.setReceiptId(receipt.getReceiptId());
               description.setType(Integer.valueOf(34));
               description.setValue(iidr.getString("CUSTOMERNIP"));
               description.save(connection, "", false, new String[0]);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         try {
            if (iidr.hasValue("NrUnikatowyKasy")) {
               Pos72ReceiptDescription description = new Pos72ReceiptDescription();
               description.setPosId(receipt.getPosId());
               description.setReceiptId(receipt.getReceiptId());
               description.setType(Integer.valueOf(99));
               description.setValue(iidr.getString("NrUnikatowyKasy"));
               description.save(connection, "", false, new String[0]);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         // The invoice number, its date as yyyy.MM.dd text and its external id are stored together
         // in one description row.
         if (iidr.hasField("InvoiceInfo")) {
            DataRecord invoiceInfo = iidr.getRecord("InvoiceInfo");
            DatePeriod invoiceDate = DateUtils.fromDate(invoiceInfo.getDate("DocumentDate"));
            String invoiceNumber = invoiceInfo.getString("DocumentNumber");
            String externalId = invoiceInfo.getString("ExternalId");
            addReceiptDescription(connection, receipt.getPosId().intValue(), receipt.getReceiptId().intValue(), invoiceNumber, invoiceDate.format("yyyy.MM.dd"), externalId);
         }
         return receipt;
      } catch (Throwable ex) {
         throw new Exception(ex.getMessage(), ex);
      }
   }

   /**
    * Writes one type 117 description whose value joins the three strings with semicolons: "A1",
    * "d" and "E" give "A1;d;E", and a null part appears as the text "null". The first int argument
    * is stored as PosId and the second as ReceiptId.
    */
   public static void addReceiptDescription(DbConnection3 connection, int receiptId, int posId, String invoiceNumber, String dateStr, String externalId) throws DbException {
      Pos72ReceiptDescription description = new Pos72ReceiptDescription();
      description.setPosId(Integer.valueOf(receiptId));
      description.setReceiptId(Integer.valueOf(posId));
      description.setValue(invoiceNumber + ";" + dateStr + ";" + externalId);
      description.setType(Integer.valueOf(117));
      description.save(connection, "", false, new String[0]);
   }

}
