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
import unnamed.RecordFields;

public class ReceiptImporter {
   private static Integer cachedId = null;
   /**
    * Nine columns and nine placeholders; keep the two lists in step.
    */
   private static String insertReceiptBillSql = "INSERT INTO ReceiptBill" +
      "(ReceiptId,PosId,Value,Interest,Fee " +
      ",Issuer,Reason,Barcode,Type) VALUES" +
      "(?,?,?,?, ?,?,?,?,?)";
   static String insertReceiptToReceiptSql = " INSERT INTO ReceiptToReceipt " +
      " (ReceiptId,PosId,ReceiptId2,PosId2,Type)" +
      " VALUES" +
      " (?,?,?,?,?)";
   /**
    * The names :docNr and :receiptId must match the names bound when this statement runs.
    */
   static String updateDocNrSql = "UPDATE Receipt SET DocNr = :docNr WHERE ReceiptId = :receiptId";

   public static DataRecord importReceipt(DataRecord iidr, DbConnection3 connection, String docPrefix, ProductRef2 posRef, ProductRef2 cashierRef, ProductRef2 shiftRef, boolean closeDb, DocumentFormulaType documentFormulaType, boolean beginEndTransaction, ProductRef2 docProcessIdRef) throws DbException {
      try {
         if (beginEndTransaction)
            beginTransaction(connection);

         // y starts at 0 and is never reassigned, so every counter, code and number built below
         // uses 0 for it.
         int docType = 0;
         int y = 0;
         String documentNumber = "";
         DatePeriod documentDate = DateUtils.a();
         boolean shouldCreateNewDocument = true;
         ExternalReceipt receipt = new ExternalReceipt();
         // A usable DocId means the document is imported again under its existing ids and
         // DocNumber. The old rows are cleared before anything is written, and no counter is
         // allocated, so DocCounter is returned as 0.
         if (iidr.k("DocId") && iidr.d("DocId") != null && !iidr.d("DocId").a()) {
            shouldCreateNewDocument = false;
            documentNumber = iidr.g("DocNumber");
            ProductRef2 oldDocRef = iidr.d("DocId");
            int[] oldDocId = getIdConverter().b(oldDocRef);
            receipt.h(Integer.valueOf(oldDocId[0]));
            receipt.l(Integer.valueOf(oldDocId[1]));
            clearReceiptTables(oldDocRef, connection);
         } else {
            receipt.h(Integer.valueOf(getIdConverter().a(posRef)));
            DatePeriod shiftPeriod = DateUtils.a();
            try {
               // A ConfigException3 is printed and ignored, and the import goes on with
               // shiftPeriod as it stood.
               shiftPeriod.a(shiftPeriod.b(), 1, 1);
            } catch (ConfigException3 configException) {
               configException.printStackTrace();
            }
            // Without a counter provider the counter is allocated on this connection. Provider
            // failures of any kind are wrapped in DbException, which the outer catch wraps once
            // more.
            if (getDocCounterProvider() == null)
               docType = allocateDocumentCounterForType(docTypeToCode(documentFormulaType), y, shiftPeriod, connection, false, false);
            else
               try {
                  docType = getDocCounterProvider().a(documentFormulaType, y, shiftPeriod, false);
               } catch (Exception exx) {
                  throw new DbException(exx.getMessage(), exx);
               }
         }
         // -1 marks an id that is absent; only ids for which iidr.m() is true replace it.
         int customerId = -1;
         int taxPayerId = -1;
         if (iidr.m("CustomerId"))
            customerId = getIdConverter().a(iidr.d("CustomerId"));
         if (iidr.m("TaxPayerId"))
            taxPayerId = getIdConverter().a(iidr.d("TaxPayerId"));
         receipt.g(Integer.valueOf(getIdConverter().a(cashierRef)));
         receipt.m(Integer.valueOf(getIdConverter().b(shiftRef)[0]));
         if (customerId > -1)
            receipt.a(Integer.valueOf(customerId));
         if (taxPayerId > -1)
            receipt.b(Integer.valueOf(taxPayerId));
         receipt.a(RecordFields.c(iidr, "DateOfIssue"));
         receipt.o(Integer.valueOf(docTypeToCode(documentFormulaType)));
         receipt.p(Integer.valueOf(y));
         receipt.h(RecordFields.a(iidr, "TotalToPay"));
         receipt.e(RecordFields.a(iidr, "TotalDiscount"));
         receipt.c(AmountFactory.a(RecordFields.a(iidr, "ValueDiscount")));
         receipt.f(RecordFields.a(iidr, "TotalNetto"));
         receipt.d(RecordFields.a(iidr, "TotalBrutto"));
         receipt.b(RecordFields.a(iidr, "DepositSold"));
         receipt.a(RecordFields.a(iidr, "DepositReturned"));
         receipt.k(Integer.valueOf(0));
         receipt.e(Integer.valueOf(1));
         receipt.f(Integer.valueOf(4));
         receipt.n(Integer.valueOf(1));
         receipt.c(Integer.valueOf(getDocumentFlag(iidr)));
         // The receipt is inserted before anything that reads receipt.n() or receipt.r(), because
         // the link, the item rows and the returned reference are all built from those values.
         receipt.a(true, connection, false);
         ArrayList q3Vals;
         q3Vals = new ArrayList();
         q3Vals.add(DbConnectionFactory.a(1, receipt.r()));
         q3Vals.add(DbConnectionFactory.a(2, getIdConverter().a(posRef)));
         ProductRef2 docSource = docProcessIdRef;
         DocumentLink documentLink = new DocumentLink();
         documentLink.a(getIdConverter().b(docSource)[0]);
         documentLink.b(getIdConverter().b(docSource)[1]);
         documentLink.d(receipt.n().intValue());
         documentLink.e(receipt.r().intValue());
         // Code 25 is passed with both ids from docProcessIdRef and the receipt's n() and r()
         // values.
         documentLink.c(25);
         documentLink.a(true, connection, false);
         // One reference serves as OOId, docId and the owner of every description row written
         // below.
         ProductRef2 inserted = getIdConverter().a(receipt.n().intValue(), receipt.r().intValue());
         DataMap result = new DataMap();
         if (shouldCreateNewDocument)
            documentNumber = formatDocNumber(connection, documentFormulaType, y, docType, inserted, documentDate, false);
         // OONumber is captured before the DocNr override below, so it can differ from docNumber.
         // When DocNr is present on a new document, OONumber keeps the formatted number and
         // docNumber gets the DocNr value.
         result.a("OONumber", documentNumber);
         if (shouldCreateNewDocument) {
            // On a new document a supplied DocNr replaces both the stored DocNr column and the
            // returned docNumber. If DocNr is null, the parameter is bound by its SQL type instead
            // of by value, and docNumber is returned as null.
            if (iidr.k("DocNr")) {
               try {
                  documentNumber = iidr.g("DocNr");
                  ArrayList docNrQueryParams = new ArrayList();
                  if (iidr.g("DocNr") == null)
                     docNrQueryParams.add(NamedQueryParams.a("docNr", SqlType.STRING));
                  else
                     docNrQueryParams.add(NamedQueryParams.a("docNr", documentNumber));
                  docNrQueryParams.add(NamedQueryParams.a("receiptId", receipt.r()));
                  NamedQueryParams.a(connection, updateDocNrSql, docNrQueryParams, "", false);
               } catch (RecordException rex) {
                  throw new DbException("Błąd podczas wypełniania pola 'DocNr' w tabeli 'Receipt': " + rex.getMessage(), rex);
               }
            }
         }
         result.a("OOId", inserted);
         result.a("OOTotalBrutto", receipt.u().f());
         result.a("docNumber", documentNumber);
         result.a("docId", inserted);
         result.a("DocCounter", Integer.valueOf(docType));
         result.a("SystemNumber", Integer.toString(receipt.r().intValue()));
         result.a("IsDeleted", Boolean.valueOf(false));

         /* 
          * Zapisanie VatRateInfo
          */
         if (iidr.k("VatRateInfo"))
            writeVatRateInfo(inserted, iidr.i("VatRateInfo"), connection, getIdConverter(), true, false);
         /*
          * Save document items
          */
         HashSet<String> gtuGroups = new HashSet<String>();
         RecordList docItems = iidr.i("DocItems");
         for (int j = 0; j < docItems.b(); j++) {
            DataRecord itemData = (DataRecord) docItems.a(j);
            if (itemData.f("ProduktGrupaGTU") != null && itemData.g("ProduktGrupaGTU").isEmpty() == false)
               gtuGroups.add(itemData.g("ProduktGrupaGTU"));
            ReceiptItem receiptItem = new ReceiptItem();
            receiptItem.a(receipt.n());
            receiptItem.c(receipt.r());
            receiptItem.d(Integer.valueOf(getIdConverter().a(itemData.d("ProductId"))));
            receiptItem.a(AmountFactory.a("-1"));
            receiptItem.f(itemData.e("ProductType"));
            receiptItem.b(AmountFactory.a(itemData.a("BasePrice")));
            receiptItem.c(AmountFactory.a(itemData.a("Price")));
            receiptItem.g(itemData.e("DiscountType"));
            receiptItem.d(AmountFactory.a(itemData.a("DiscountValue")));
            receiptItem.h(itemData.a("TotalDiscount"));
            receiptItem.f(itemData.a("TotalBrutto"));
            receiptItem.g(itemData.a("TotalNetto"));
            receiptItem.h(itemData.e("Storno"));
            receiptItem.i(itemData.e("IsReturn"));
            if (receiptItem.q().intValue() == 1)
               receiptItem.e(itemData.a("Quantity"));
            else
               receiptItem.e(AmountFactory.a);
            if (itemData.k("Barcode"))
               receiptItem.a(itemData.g("Barcode"));
            else
               receiptItem.a("");
            if (itemData.k("PriceMin"))
               receiptItem.k(itemData.a("PriceMin"));
            else
               receiptItem.j(AmountFactory.a);
            if (itemData.k("DiscountedPrice"))
               receiptItem.l(itemData.a("DiscountedPrice"));
            else
               receiptItem.k(AmountFactory.a);
            if (itemData.k("ExternalId"))
               receiptItem.b(itemData.g("ExternalId"));
            else
               receiptItem.b("");
            if (itemData.k("SellPrice"))
               receiptItem.j(itemData.a("SellPrice"));
            else
               receiptItem.i(AmountFactory.a);
            // The value returned by this insert keys the item info rows below, so those rows must
            // be written after the item itself.
            int posid = receiptItem.a(connection, connection.l(), false);
            if (itemData.k("ItemRelatedInfo"))
               ItemInfoWriter.b(itemData.g("ItemRelatedInfo"), 16, receipt.n(), receipt.r(), posid, connection, false);
            if (itemData.k("ItemRelatedInfoExt"))
               ItemInfoWriter.b(itemData.g("ItemRelatedInfoExt"), 19, receipt.n(), receipt.r(), posid, connection, false);
            if (itemData.m("ProduktGrupaGTU"))
               ItemInfoWriter.b(itemData.g("ProduktGrupaGTU"), 27, receipt.n(), receipt.r(), posid, connection, false);
            ItemPriceRecord itemPriceRecord = new ItemPriceRecord();
            itemPriceRecord.a(receipt.n());
            itemPriceRecord.b(receipt.r());
            itemPriceRecord.c(receiptItem.b());
            itemPriceRecord.a(AmountFactory.a(itemData.a("SellPrice")));
            itemPriceRecord.b(AmountFactory.a(itemData.a("SellPrice")));
            itemPriceRecord.c(AmountFactory.a(itemData.a("SellPrice")));
            itemPriceRecord.d(AmountFactory.a(itemData.a("SellPrice")));
            itemPriceRecord.f(AmountFactory.a);
            itemPriceRecord.e(AmountFactory.a);
            itemPriceRecord.h(AmountFactory.a);
            itemPriceRecord.g(AmountFactory.a);
            itemPriceRecord.j(AmountFactory.a);
            itemPriceRecord.i(AmountFactory.a);
            itemPriceRecord.m(AmountFactory.a);
            itemPriceRecord.n(AmountFactory.a);
            Amount fAmount = receiptItem.l().c(receiptItem.s());
            // This test is the inverse of the one applied to receiptItem above. For a given item,
            // Quantity goes to only one of the two records, and the other record gets
            // AmountFactory.a.
            if (receiptItem.q().intValue() != 1)
               itemPriceRecord.o(AmountFactory.a(itemData.a("Quantity")));
            else {
               itemPriceRecord.o(AmountFactory.a);
               fAmount = fAmount.g();
            }
            itemPriceRecord.k(fAmount);
            itemPriceRecord.l(fAmount);
            itemPriceRecord.p(fAmount);
            itemPriceRecord.q(fAmount);
            itemPriceRecord.r(AmountFactory.a);
            itemPriceRecord.s(AmountFactory.a);
            itemPriceRecord.d(Integer.valueOf(1));
            itemPriceRecord.e(Integer.valueOf(1));
            itemPriceRecord.f(Integer.valueOf(1));
            itemPriceRecord.g(Integer.valueOf(0));
            itemPriceRecord.h(Integer.valueOf(0));
            itemPriceRecord.a(true, connection, false);
         }
         if (iidr.k("AdditionalInfo"))
            writeAdditionalInfo(iidr.h("AdditionalInfo"), connection, inserted, getIdConverter().a(receipt.n().intValue()));
         if (iidr.k("Comment")) {
            String descriptionValue = iidr.g("Comment");
            // Description codes: 1 holds Comment, 47 holds DateOfSale formatted dd.MM.yyyy, and 15
            // holds a marker row written only when the flag is true.
            writeReceiptDescription(connection, inserted, getIdConverter().a(receipt.n().intValue()), 1, descriptionValue, false, false);
         }
         if (iidr.k("DateOfSale")) {
            DatePeriod dateValue = DateUtils.a(iidr.c("DateOfSale"));
            writeReceiptDescription(connection, inserted, getIdConverter().a(receipt.n().intValue()), 47, dateValue.a("dd.MM.yyyy"), false, false);
         }
         if (iidr.m("NotChangeStockOnPcmSynchronization") && iidr.b("NotChangeStockOnPcmSynchronization"))
            writeReceiptDescription(connection, inserted, getIdConverter().a(receipt.n().intValue()), 15, "NotChangeStockOnPcmSynchronization", false, false);
         // Zapisanie danych nabywcy
         /* Odczytujemy dane potrzebne do wydruków z pola 'CustomerPrintData' */
         if (iidr.k("CustomerPrintData")) {
            ProductRef2 receiptRef = getIdConverter().a(receipt.n().intValue());
            DataRecord customerPrintData = iidr.h("CustomerPrintData");
            HashMap<Integer, String> printDataMap = PrintDataMapper.c(customerPrintData);
            // The flag is stored only on RECEIPTREFUNDINVOICE documents. It is put after the
            // mapper runs, so it replaces any value the mapper left under 135.
            if (customerPrintData.m("IsPodmiotPowiazany") && documentFormulaType == DocumentFormulaType.RECEIPTREFUNDINVOICE)
               printDataMap.put(135, customerPrintData.g("IsPodmiotPowiazany"));
            /* Zapisanie odczytanych danych */
            for (Integer typeId : printDataMap.keySet()) {
               String descriptionValue = printDataMap.get(typeId);
               writeReceiptDescription(connection, inserted, receiptRef, typeId.intValue(), descriptionValue, false, false);
            }
         }
         // Zapisanie danych podatnika (płacącego)
         /* Odczytujemy dane potrzebne do wydruków z pola 'TaxPayerPrintData' */
         if (iidr.k("TaxPayerPrintData")) {
            // Tax-payer print data is written only when the tax payer id differs from the customer
            // id. When neither id was given, both are -1, so the block is skipped. When both name
            // the same party, the customer block has already written that party's data.
            if (customerId != taxPayerId) {
               ProductRef2 receiptRef = getIdConverter().a(receipt.n().intValue());
               DataRecord taxPayerPrintData = iidr.h("TaxPayerPrintData");
               HashMap<Integer, String> printDataMap = PrintDataMapper.d(taxPayerPrintData);
               // Same rule as for the customer, under code 136.
               if (taxPayerPrintData.m("IsPodmiotPowiazany") && documentFormulaType == DocumentFormulaType.RECEIPTREFUNDINVOICE)
                  printDataMap.put(136, taxPayerPrintData.g("IsPodmiotPowiazany"));
               /* Zapisanie odczytanych danych */
               for (Integer typeId : printDataMap.keySet()) {
                  String descriptionValue = printDataMap.get(typeId);
                  writeReceiptDescription(connection, inserted, receiptRef, typeId.intValue(), descriptionValue, false, false);
               }
            }
         }
         // create summary
         ReceiptSummaryRecord receiptSummary =  new ReceiptSummaryRecord();
         receiptSummary.a(receipt.n());
         receiptSummary.b(receipt.r());
         DatePeriod dt = receipt.l();
         receiptSummary.b(dt.a());
         receiptSummary.a(dt);
         receiptSummary.a(AmountFactory.a);
         receiptSummary.b(AmountFactory.a);
         receiptSummary.c(AmountFactory.a);
         receiptSummary.d(AmountFactory.a);
         receiptSummary.c(Integer.valueOf(0));
         receiptSummary.a(true, connection, false);

         if (beginEndTransaction)
            commitTransaction(connection);
         return result;
      } catch (Throwable ex) {
         if (beginEndTransaction)
            rollbackTransaction(connection);
         throw new DbException(ex.getMessage(), ex);
      } finally {
         // This runs after commit or rollback, on success and on failure alike.
         if (closeDb)
            connection.b();
      }
   }

   /**
    * Builds and inserts a receipt together with its items and description rows. Any failure leaves
    * as a plain Exception with the original as cause. No transaction is opened here.
    */
   private static ExternalReceipt createReceiptRecord(DbConnection3 connection, String parentDocNumber, DataRecord iidr, Integer posid, Integer cashierid, Integer shiftid) throws Exception {
      try {
         ArrayList<ReceiptItem2> receiptItems;
         String systemNumber = null;
         if (iidr.k("SystemNumber"))
            systemNumber = iidr.g("SystemNumber");
         Integer posNumber = null;
         if (iidr.k("PosNumber"))
            posNumber = iidr.e("PosNumber");
         ExternalReceipt receipt = new ExternalReceipt();
         receipt.h(posid);
         receipt.g(cashierid);
         receipt.m(shiftid);
         receipt.a((Integer) null);
         receipt.b((Integer) null);
         receipt.h(iidr.a("TotalToPay"));
         receipt.d(iidr.a("TotalBrutto"));
         receipt.f(iidr.a("TotalNetto"));
         receipt.e(iidr.a("TotalDiscount"));
         receipt.g(iidr.a("TotalPrepaid"));
         receipt.c(iidr.a("TotalBill"));
         receipt.c(AmountFactory.a(iidr.a("ValueDiscount")));
         receipt.e(Integer.valueOf(1));
         receipt.o(Integer.valueOf(34));
         receipt.c(iidr.g("DocNumber"));
         receipt.a(DateUtils.a(iidr.c("DateTime")));
         receipt.b(iidr.a("DepositSold"));
         receipt.a(iidr.a("DepositReturned"));
         receipt.q(iidr.e("PriceLevel"));
         receipt.k(Integer.valueOf(0));
         receipt.j(Integer.valueOf(0));
         receipt.f(Integer.valueOf(0));
         receipt.p(Integer.valueOf(0));
         receipt.d(Integer.valueOf(0));
         receipt.i(Integer.valueOf(0));
         receipt.c(Integer.valueOf(0));
         receipt.e((String) null);
         receipt.d(parentDocNumber);
         // Items are only collected in this loop. They are inserted after the receipt because they
         // copy its n() and r() values.
         receiptItems = new ArrayList();
         RecordList docItems = iidr.i("DocItems");
         for (int i = 0; i < docItems.b(); i++) {
            DataRecord itemData = (DataRecord) docItems.a(i);
            ReceiptItem2 item = new ReceiptItem2();
            item.d(Integer.valueOf(getIdConverter().a(itemData.d("ProductId"))));
            item.a(AmountFactory.a(itemData.a("VatRateValue")));
            item.e(itemData.e("ProductType"));
            item.b(AmountFactory.a(itemData.a("BasePrice")));
            item.c(AmountFactory.a(itemData.a("Price")));
            item.f(itemData.e("DiscountType"));
            item.d(AmountFactory.a(itemData.a("DiscountValue")));
            item.e(AmountFactory.a(itemData.a("Quantity")));
            item.f(AmountFactory.a(itemData.a("TotalBrutto")));
            item.g(AmountFactory.a(itemData.a("TotalNetto")));
            item.h(AmountFactory.a(itemData.a("TotalDiscount")));
            item.g(itemData.e("Storno"));
            item.h(itemData.e("IsReturn"));
            item.a(itemData.g("Barcode"));
            item.j(AmountFactory.a(itemData.a("SellPrice")));
            item.k(AmountFactory.a(itemData.a("PriceMin")));
            if (itemData.k("ExternalId"))
               item.b(itemData.g("ExternalId"));
            receiptItems.add(item);
         }
         receipt.a(true, connection, false);
         for (int i = 0; i < receiptItems.size(); i++) {
            ReceiptItem2 item = (ReceiptItem2) receiptItems.get(i);
            item.a(receipt.n());
            item.b(receipt.r());
            item.a(true, connection, false);
         }
         // PosNumber and SystemNumber are stored under description codes 115 and 116. They were
         // read before the receipt was built, and a failure writing them aborts the whole call.
         if (posNumber != null) {
            Pos72ReceiptDescription description = new Pos72ReceiptDescription();
            description.b(receipt.n());
            description.a(receipt.r());
            description.c(Integer.valueOf(115));
            description.a(Integer.toString(posNumber.intValue()));
            description.a(connection, "", false);
         }
         if (systemNumber != null) {
            Pos72ReceiptDescription description = new Pos72ReceiptDescription();
            description.b(receipt.n());
            description.a(receipt.r());
            description.c(Integer.valueOf(116));
            description.a(systemNumber);
            description.a(connection, "", false);
         }
         // A failure writing CUSTOMERNIP (code 34) is printed and ignored, so the receipt is kept
         // without that row.
         try {
            if (iidr.m("CUSTOMERNIP")) {
               Pos72ReceiptDescription description = new Pos72ReceiptDescription();
               description.b(receipt.n());
               description.a(receipt.r());
               description.c(Integer.valueOf(34));
               description.a(iidr.g("CUSTOMERNIP"));
               description.a(connection, "", false);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         // The same rule applies to NrUnikatowyKasy under code 99.
         try {
            if (iidr.m("NrUnikatowyKasy")) {
               Pos72ReceiptDescription description = new Pos72ReceiptDescription();
               description.b(receipt.n());
               description.a(receipt.r());
               description.c(Integer.valueOf(99));
               description.a(iidr.g("NrUnikatowyKasy"));
               description.a(connection, "", false);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         if (iidr.k("InvoiceInfo")) {
            DataRecord invoiceInfo = iidr.h("InvoiceInfo");
            DatePeriod invoiceDate = DateUtils.a(invoiceInfo.c("DocumentDate"));
            String invoiceNumber = invoiceInfo.g("DocumentNumber");
            String externalId = invoiceInfo.g("ExternalId");
            // The invoice date is formatted yyyy.MM.dd, unlike the dd.MM.yyyy used for DateOfSale.
            addReceiptDescription(connection, receipt.n().intValue(), receipt.r().intValue(), invoiceNumber, invoiceDate.a("yyyy.MM.dd"), externalId);
         }
         return receipt;
      } catch (Throwable ex) {
         throw new Exception(ex.getMessage(), ex);
      }
   }

   /**
    * Writes one row under code 117 holding the number, date and external id joined by ";". A null
    * part becomes the text "null", so number FV 7 with a null external id gives "FV
    * 7;<date>;null".
    */
   public static void addReceiptDescription(DbConnection3 connection, int receiptId, int posId, String invoiceNumber, String dateStr, String externalId) throws DbException {
      Pos72ReceiptDescription description = new Pos72ReceiptDescription();
      description.b(Integer.valueOf(receiptId));
      description.a(Integer.valueOf(posId));
      description.a(invoiceNumber + ";" + dateStr + ";" + externalId);
      description.c(Integer.valueOf(117));
      description.a(connection, "", false);
   }

}
