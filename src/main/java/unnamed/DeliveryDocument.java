/*
 * Builds and finishes a delivery document derived from a source data record, on top of the sale
 * context's saleDocument. The full constructor reads the source header (customer, dates,
 * descriptions, remarks) and its DocItems into a temporary SaleDocument, then copies every line
 * into saleDocument with the current prices also stored as old prices. finishDocument prepares the
 * save, links saleDocument to the source document id, decides whether the lines differ from the
 * source, and prints the source document and the new document through the DocumentPrinter, taking
 * document numbers from the printer in some branches. The fromSource flag selects which of the two
 * print orders is used.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.Session;
import pl.com.galnolix.pos72db.Operator;

public class DeliveryDocument extends SaleContext {
   /**
    * Id of the source document; when non-null and not empty, finishDocument links to it and prints
    * it, and isLinkedToSource compares saleDocument's id against it.
    */
   private ProductRef2 documentId = null;

   /**
    * Passed as the third argument of linkDocument; only the full constructor sets it, from its
    * version parameter.
    */
   private String reference = "";
   /**
    * Printer for both the source and the new document; when null, every print step guarded by a
    * printer check is skipped.
    */
   private DocumentPrinter printer = null;

   private DataRecord source = null;
   /**
    * Chooses the branch taken by finishDocument; the full constructor sets it from isPingRequired,
    * which also decides whether the document number is read from the source.
    */
   private boolean fromSource = false;

   /**
    * Builds from a record without a printer or a source document id, so finishDocument neither
    * links nor prints the source document.
    */
   DeliveryDocument(DataRecord source, ProductRef2 context1, ProductSource productSource, ProductViewModel productViewModel, DocumentSettings barcodeDb, PriceList articleDefinitions, Logger logger, Operator articleQuantities, PricingPolicy articlePrices, PromotionSet taxRegistry, DocumentNumbering articleUnits, DocumentType documentFactory, boolean isVatDisabled, DataAccess dataAccess, ItemContext itemContext, ItemLine itemLine, SaleSettings settings, CompanyRecord company, String[] parameters, DocumentView serialization,
                  boolean fromSource) throws DiscountException {
      super(source, context1, productSource, productViewModel, barcodeDb, articleDefinitions, logger, articleQuantities, articlePrices, taxRegistry, articleUnits, documentFactory, isVatDisabled, dataAccess, itemContext, itemLine, settings, company, parameters, null, serialization, false);
      this.dataAccess = dataAccess;

      this.source = source;
      this.fromSource = fromSource;

      // The document type is taken from the source only when the record has that field; otherwise
      // documentType is left as it was.
      if ((this.source != null) && (this.source.hasField("DocumentType"))) {
         this.documentType = this.source.getInteger("DocumentType");
      }
   }

   /**
    * Builds from a record and stores relatedId on saleDocument; fromSource keeps its default of
    * false, and no source document id is set.
    */
   DeliveryDocument(DataRecord source, ProductRef2 relatedId, ProductRef2 context1, ProductSource productSource, ProductViewModel productViewModel, DocumentSettings barcodeDb, PriceList articleDefinitions, Logger logger, Operator articleQuantities, PricingPolicy articlePrices, PromotionSet taxRegistry, DocumentNumbering articleUnits, DocumentType documentFactory, boolean isVatDisabled,
                    DataAccess dataAccess, ItemContext itemContext, ItemLine itemLine, SaleSettings settings, CompanyRecord company, String[] parameters, DocumentPrinter printer, DocumentView serialization) throws DiscountException {
      super(source, context1, productSource, productViewModel, barcodeDb, articleDefinitions, logger, articleQuantities, articlePrices, taxRegistry, articleUnits, documentFactory, isVatDisabled, dataAccess, itemContext, itemLine, settings, company, parameters, null, serialization, false);
      this.dataAccess = dataAccess;

      this.source = source;
      saleDocument.setRelatedId(relatedId);

      this.printer = printer;
   }

   /**
    * Loads the full source record: header fields go straight into saleDocument, while DocItems are
    * first parsed into a temporary SaleDocument and then copied line by line. Failures while
    * parsing are rethrown as DiscountException; failures in the copy loop propagate as thrown.
    */
   DeliveryDocument(DataRecord source, ProductRef2 documentId, DocumentPrinter printer, ProductRef2 context1, ProductSource productSource, ProductViewModel productViewModel, DocumentSettings barcodeDb, PriceList articleDefinitions, Logger logger, Operator articleQuantities, PricingPolicy articlePrices, PromotionSet taxRegistry, DocumentNumbering articleUnits, DocumentType documentFactory, boolean isVatDisabled,
                    DataAccess dataAccess, ItemContext itemContext, ItemLine itemLine, SaleSettings settings, Session pricingOptions, boolean editable, boolean printable, int putInCache, CompanyRecord company, boolean bAddBatches, PrintOptions roundingMode, String[] parameters, boolean strictMode, DocumentView serialization, boolean isPingRequired, String version, boolean isIncreaseRF)
            throws Exception {
      super(context1, productSource, productViewModel, barcodeDb, articleDefinitions, logger, articleQuantities, articlePrices, taxRegistry, articleUnits, documentFactory, isVatDisabled, dataAccess, itemContext, itemLine, settings, pricingOptions, null, editable, printable, isIncreaseRF, putInCache, company, roundingMode, parameters, strictMode, serialization, AppSettings.getInstance().getConfig().getDocumentDefaults(), isPingRequired, null, false);

      this.fromSource = isPingRequired;
      this.source = source;

      this.dataAccess = dataAccess;
      // With isPingRequired false the source's DocNumber is kept; otherwise the number is not read
      // here.
      if (!isPingRequired) {
         saleDocument.setDocNumber(source.getString("DocNumber"));
      }

      this.documentId = documentId;

      // LastUpdate is copied only when the field exists and holds a value, so a missing or null
      // date leaves lastUpdate unchanged.
      if ((source.hasField("LastUpdate")) && (source.getValue("LastUpdate") != null)) {
         lastUpdate = DateUtils.fromDate(source.getDate("LastUpdate"));
      }

      this.reference = version;

      this.printer = printer;

      boolean isSourcePurchaseBrutto = false;
      boolean isSourceRetailBrutto = false;
      boolean isVatDisabled1 = false;

      boolean flag = false;
      if (AppSettings.getInstance().getConfig().isExtendedPricing())
         flag = true;

      SaleDocument document = null;
      try {
         RecordList items = source.getList("DocItems");

         // The gross and net flags of the first item are taken for the whole temporary document;
         // with no items all three stay false.
         if (items.size() > 0) {
            DataRecord item = (DataRecord) items.get(0);
            isSourcePurchaseBrutto = item.getBoolean("IsSourcePurchaseValueBrutto");
            isSourceRetailBrutto = item.getBoolean("IsSourceRetailValueBrutto");
            if ((item.hasField("isSourceRetailVatFromValue")) && (item.getBoolean("isSourceRetailVatFromValue"))) {
               isVatDisabled1 = true;
            }
         }

         // The temporary document only serves to parse lines; saleDocument adopts its calculation
         // mode before any line is copied into it.
         document = new SaleDocument(isSourcePurchaseBrutto, isSourceRetailBrutto, isVatDisabled1, 0, pricingOptions, putInCache, flag);
         saleDocument.setCalculationMode(document.getCalculationMode());

         ProductRef2 docCustomerId = null;
         if (source.hasField("CustomerId")) {
            docCustomerId = source.getId("CustomerId");
         }

         // The customer is loaded through itemLine and the discount listener, if any, is told the
         // new customer id, as DeliveryCustomerProperty does on selection.
         if (docCustomerId != null) {
            saleDocument.setCustomer(itemLine.getCustomer(docCustomerId));
            if (discountSource != null) {
               discountSource.onCustomerChanged(saleDocument.getCustomer().getId());
            }
         }

         // Both the document date and the delivery date are set from the same DeliveryDateTime
         // field, each only when non-null.
         Date deliveryDateStart = source.getDate("DeliveryDateTime");
         Date deliveryDateEnd = source.getDate("DeliveryDateTime");

         if (deliveryDateStart != null) {
            saleDocument.setDocumentDate(DateUtils.fromDate(deliveryDateStart));
         }

         if (deliveryDateEnd != null) {
            saleDocument.setDeliveryDate(DateUtils.fromDate(deliveryDateEnd));
         }

         // Only descriptions of type 52 are copied to saleDocument and any other type is skipped;
         // finishDocument later reads this description back to decide on print parameter 52.
         if (source.hasField("Descriptions")) {
            DataRecord descItem = null;
            for (int i = 0; i < source.getList("Descriptions").size(); i++) {
               descItem = (DataRecord) source.getList("Descriptions").get(i);

               Integer key = descItem.getInteger("Type");
               switch (key.intValue()) {
                  case 52: {
                     String descriptionStr = descItem.getString("description");
                     saleDocument.setDescription(key.intValue(), descriptionStr);
                     break;
                  }
               }
            }

         }

         // The Description value goes to the correction description when putInCache is 1008 and to
         // the remarks when it is 1004; for any other value it is dropped.
         if (source.hasValue("Description")) {
            String descriptionStr = source.getString("Description");
            if (putInCache == 1008)
               saleDocument.setCorrectionDescription(descriptionStr);
            else if (putInCache == 1004) {
               saleDocument.setRemarks(descriptionStr);
            }

         }

         for (int i = 0; i < items.size(); i++) {
            DataRecord item = (DataRecord) items.get(i);

            DocumentLine line = document.createLine();

            ProductRef2 prodId = item.getId("ProductId");

            line.setLoading(true);

            // For 1008 each line takes putInCache as its type; otherwise every line uses the
            // source's DocumentType, which must then be present, since it is unboxed.
            if (putInCache == 1008)
               line.setDocumentType(putInCache);
            else {
               line.setDocumentType(source.getInteger("DocumentType").intValue());
            }

            line.setProduct(new ProductEntry(prodId, productSource.getProduct(prodId), barcodeDb));

            TaxRates vatTaxRates = TaxRatesFactory.create();
            // A VatRateTaxFree of 1 marks the line tax free with a zero rate; any other value uses
            // VatRateValue and clears the tax-free flag.
            if (item.getInteger("VatRateTaxFree").intValue() == 1) {
               vatTaxRates.setRate(AmountFactory.of(0));
               vatTaxRates.setTaxFree(true);
            } else {
               vatTaxRates.setRate(AmountFactory.of(item.getDecimal("VatRateValue")));
               vatTaxRates.setTaxFree(false);
            }

            line.setTaxRates(vatTaxRates);

            // Purchase prices are kept in locals because the pack mode below may rescale them
            // before they are set on the line.
            Amount purchasePriceBrutto = AmountFactory.of(item.getDecimal("PurchasePriceBrutto"));

            Amount purchasePriceNetto = AmountFactory.of(item.getDecimal("PurchasePriceNetto"));

            line.setRetailPriceGross(AmountFactory.of(item.getDecimal("RetailPriceBrutto")));

            line.setRetailPriceNet(AmountFactory.of(item.getDecimal("RetailPriceNetto")));

            line.setOriginalQuantity(AmountFactory.of(item.getDecimal("OriginalDeliveryQuantity")));

            line.setCorrectedQuantity(AmountFactory.of(item.getDecimal("CorrectedDeliveryQuantity")));

            String changedPriceRetailId = "ChangedPriceRetail";
            // ChangedPriceRetail is parsed from text and divided by 10000 at four decimals, e.g.
            // "125000" becomes 12.5000.
            if ((item.hasField(changedPriceRetailId)) && (item.getString(changedPriceRetailId) != null)) {
               line.setChangedRetailPrice(AmountFactory.of(AmountFactory.parse(item.getString(changedPriceRetailId)).divide(AmountFactory.of(10000), 4)));
            }

            if (item.hasField("OldRetailPriceNetto")) {
               line.setOldRetailPriceNet(AmountFactory.of(item.getDecimal("OldRetailPriceNetto")));
            }

            if (item.getInteger("IsActive").intValue() == 1) {
               line.setActive(true);
            } else {
               line.setActive(false);
            }

            // The pack mode is read only for putInCache 1008 when the field is present and
            // non-null: mode 1 sets the price source mode and the corrected purchase totals, mode
            // 3 turns pack prices into unit prices, and any other value changes nothing.
            if ((putInCache == 1008) && (item.hasField("issourcepricevaluequantity")) && (item.getInteger("issourcepricevaluequantity") != null)) {
               if (item.getInteger("issourcepricevaluequantity").intValue() == 1) {
                  line.setPriceSourceMode(1);
                  line.setTotalPurchaseGross(AmountFactory.of(item.getDecimal("correctedtotalpurchaseBrutto")));
                  line.setTotalPurchaseNet(AmountFactory.of(item.getDecimal("correctedtotalpurchasenetto")));
               } else if (item.getInteger("issourcepricevaluequantity").intValue() == 3) {
                  Amount bullPackAmount = AmountFactory.of(item.getDecimal("quantityinbullpack"));

                  // Example: a gross purchase price of 12.00 with quantityinbullpack 6 gives 2.00;
                  // both results are rounded to two decimals.
                  purchasePriceBrutto = purchasePriceBrutto.divide(bullPackAmount, 2);

                  purchasePriceNetto = purchasePriceNetto.divide(bullPackAmount, 2);
               }

            }

            line.setPurchasePriceGross(purchasePriceBrutto);

            line.setPurchasePriceNet(purchasePriceNetto);

            line.setReceiptItemId(item.getId("ReceiptItemId"));

            // For 1008 the line records its own ordinal as its source ordinal, which the copy loop
            // below carries over only when non-negative.
            if (putInCache == 1008) {
               line.setSourceOrdinal(Integer.valueOf(line.getOrdinal()));
            }

            // Each LotId integer becomes an identifier, keeping the order of LotStoreTable;
            // without that field no lots are set on the line.
            if (item.hasField("LotStoreTable")) {
               RecordList lotStoreTable = item.getList("LotStoreTable");

               ArrayList array = new ArrayList();

               for (int l2 = 0; l2 < lotStoreTable.size(); l2++) {
                  DataRecord lot = (DataRecord) lotStoreTable.get(l2);
                  array.add(IdentifierFactories.create().createIntIdentifier(lot.getInteger("LotId").intValue()));
               }

               line.setLots((ProductRef2[]) array.toArray(new ProductRef2[array.size()]));
            }

            line.setLoading(false);

            document.addLine(line, false);
         }
      } catch (Exception e2) {
         throw new DiscountException(e2.getMessage(), e2);
      }

      // Copies each parsed line into saleDocument; the current retail and purchase prices are also
      // written as the old prices, so old and current prices start out equal.
      for (int i = 0; i < document.getLineCount(); i++) {
         DocumentLine line = document.getLine(i);

         DocumentLine line2 = saleDocument.createLine();

         line2.setLoading(true);
         line2.setActive(line.isActive());
         line2.setProduct(line.getProduct());

         line2.setOriginalQuantity(line.getOriginalQuantity());
         line2.setUnitOfMeasure(line.getUnitOfMeasure());

         line2.setRetailPriceGross(line.getRetailPriceGross());
         line2.setOldRetailPriceGross(line.getRetailPriceGross());

         line2.setPurchasePriceGross(line.getPurchasePriceGross());
         line2.setOldPurchasePriceGross(line.getPurchasePriceGross());

         line2.setPurchasePriceNet(line.getPurchasePriceNet());
         line2.setRetailPriceNet(line.getRetailPriceNet());
         line2.setOldRetailPriceNet(line.getRetailPriceNet());

         line2.setPurchasePriceNet(line.getPurchasePriceNet());
         line2.setOldPurchasePriceNet(line.getPurchasePriceNet());

         line2.setChangedRetailPrice(line.getChangedRetailPrice());

         // The corrected quantity is preset to the original quantity only when bAddBatches is
         // true; the CorrectedDeliveryQuantity parsed above is not carried over.
         if (bAddBatches)
            line2.setCorrectedQuantity(line.getOriginalQuantity());
         line2.setVatRateSource(line.getVatRateSource());
         line2.setReceiptItemId(line.getReceiptItemId());

         if (putInCache == 1008)
            line2.setDocumentType(putInCache);
         else {
            line2.setDocumentType(source.getInteger("DocumentType").intValue());
         }

         line2.setTotalPurchaseGross(line.getTotalPurchaseGross());
         line2.setTotalPurchaseNet(line.getTotalPurchaseNet());

         line2.setPriceSourceMode(line.getPriceSourceMode());

         // The source ordinal is copied only when it is set and non-negative.
         if ((line.getSourceOrdinal() != null) && (line.getSourceOrdinal().intValue() >= 0)) {
            line2.setSourceOrdinal(line.getSourceOrdinal());
         }

         line2.setLots(line.getLots());

         line2.setLoading(false);

         saleDocument.addLine(line2, true);
      }
   }

   @Override
   public void finishDocument() throws DiscountException {
      // prepareSave runs before any linking, comparison or printing; then one of two branches runs
      // depending on fromSource.
      prepareSave();

      boolean isMultipleDocs = false;
      // With fromSource false, the document counts as differing when its item count differs from
      // the source's DocItems, or when an item at the same index has the same product but a
      // quantity other than correcteddeliveryquantity. Example: source items A×5 and B×2 against
      // document items A×5 and B×1 flag a difference at index 1 and stop the scan.
      if (!this.fromSource) {
         try {
            // detect whether the lines differ from the source document
            RecordList items = this.source.getList("DocItems");
            if (saleDocument.getItemCount() != items.size()) {
               isMultipleDocs = true;
            }

            for (int i = 0; i < items.size(); i++) {
               DataRecord item = (DataRecord) items.get(i);
               ProductRef2 docProductId = item.getId("ProductId");
               Amount correctedDeliveryQuantity = AmountFactory.of(item.getDecimal("correcteddeliveryquantity"));
               if ((i < saleDocument.getItemCount()) && 
                       (saleDocument.getItem(i).getProductId().compareTo(docProductId) == 0) && 
                       (saleDocument.getItemQuantity(i).compareTo(correctedDeliveryQuantity) != 0)) {
                  isMultipleDocs = true;
                  break;
               }

            }

         } catch (Exception e) {
            // Errors while comparing are printed and swallowed, leaving isMultipleDocs as found so
            // far.
            e.printStackTrace();
         }

         if ((this.documentId != null) && (!this.documentId.isEmpty())) {
            super.linkDocument(this.documentId, 1, this.reference);
         }

         // A differing document gets a freshly generated number before either print.
         if (isMultipleDocs) {
            String docNumber = generateDocNumber();
            saleDocument.setDocNumber(docNumber);
         }

         // The source document is printed first, with copies set to 4; a description 52 that is
         // not a number makes Integer.valueOf throw, which is rethrown as DiscountException.
         if ((this.documentId != null) && (!this.documentId.isEmpty()) && (this.printer != null)) {
            try {
               PrintOptions pOpt = new PrintOptions(this, false, true, 4);

               DataList printParams = new DataList(ValueType.STRUCT);
               // Parameter 31 carries the document date as year, month and day digits.
               printParams.add(createParam(31, saleDocument.getDocumentDate().format("yyyyMMdd")));

               String addDateOfIssueDocument = getDescription(52);
               // Parameter 52 is added only when the stored description of type 52 parses to 1.
               if ((addDateOfIssueDocument != null) && (Integer.valueOf(addDateOfIssueDocument).intValue() == 1)) {
                  printParams.add(createParam(52, "1"));
               }

               this.printer.prepare(this.documentId, saleDocument.getPrintContext(), saleDocument.getDocumentDate());
               this.printer.print(this.documentId, saleDocument.getPrintData(), pOpt, printParams, saleDocument.getPrintSummary());
            } catch (Exception e) {
               e.printStackTrace();
               throw new DiscountException(e.getMessage(), e);
            }
         }

         // For a differing document that already has an id, the new document is printed as a copy
         // and the number returned by the printer replaces the generated one; without an id the
         // base class finishes the document instead.
         if (isMultipleDocs) {
            if ((saleDocument.getId() != null) && (!saleDocument.getId().isEmpty())) {
               try {
                  PrintOptions pOpt = new PrintOptions(this, true, true, 0);

                  DataList printParams = new DataList(ValueType.STRUCT);
                  printParams.add(createParam(31, saleDocument.getDocumentDate().format("yyyyMMdd")));

                  String addDateOfIssueDocument = getDescription(52);
                  if ((addDateOfIssueDocument != null) && (Integer.valueOf(addDateOfIssueDocument).intValue() == 1)) {
                     printParams.add(createParam(52, "1"));
                  }

                  this.printer.prepare(saleDocument.getId(), saleDocument.getPrintContext(), saleDocument.getDocumentDate());

                  String DocNumber = this.printer.print(saleDocument.getId(), saleDocument.getPrintData(), pOpt, printParams, saleDocument.getPrintSummary());

                  saleDocument.setDocNumber(DocNumber);
               } catch (Exception e) {
                  e.printStackTrace();
                  throw new DiscountException(e.getMessage(), e);
               }

            } else
               super.finishDocument();
         } else if ((saleDocument.getId() != null) && (!saleDocument.getId().isEmpty()) && (this.printer != null)) {
            // For an unchanged document with an id and a printer, the new document is printed and
            // its number is left as it was.
            try {
               PrintOptions pOpt = new PrintOptions(this, false, true, 0);

               DataList printParams = new DataList(ValueType.STRUCT);
               printParams.add(createParam(31, saleDocument.getDocumentDate().format("yyyyMMdd")));

               String addDateOfIssueDocument = getDescription(52);
               if ((addDateOfIssueDocument != null) && (Integer.valueOf(addDateOfIssueDocument).intValue() == 1)) {
                  printParams.add(createParam(52, "1"));
               }

               this.printer.prepare(saleDocument.getId(), saleDocument.getPrintContext(), saleDocument.getDocumentDate());
               this.printer.print(saleDocument.getId(), saleDocument.getPrintData(), pOpt, printParams, saleDocument.getPrintSummary());
            } catch (Exception e) {
               e.printStackTrace();
               throw new DiscountException(e.getMessage(), e);
            }
         }

      } else {
         // With fromSource true, the source is linked, then the new document is printed first and
         // takes its number from the printer, and only after that is the source document printed.
         if ((this.documentId != null) && (!this.documentId.isEmpty())) {
            super.linkDocument(this.documentId, 1, this.reference);
         }

         if ((saleDocument.getId() != null) && (!saleDocument.getId().isEmpty()) && (this.printer != null)) {
            try {
               PrintOptions pOpt = new PrintOptions(this, false, true, 0);

               DataList printParams = new DataList(ValueType.STRUCT);
               printParams.add(createParam(31, saleDocument.getDocumentDate().format("yyyyMMdd")));

               this.printer.prepare(saleDocument.getId(), saleDocument.getPrintContext(), saleDocument.getDocumentDate());
               String addDateOfIssueDocument = getDescription(52);
               if ((addDateOfIssueDocument != null) && (Integer.valueOf(addDateOfIssueDocument).intValue() == 1)) {
                  printParams.add(createParam(52, "1"));
               }

               String docNumber = this.printer.print(saleDocument.getId(), saleDocument.getPrintData(), pOpt, printParams, saleDocument.getPrintSummary());

               saleDocument.setDocNumber(docNumber);
            } catch (Exception e) {
               e.printStackTrace();
               throw new DiscountException(e.getMessage(), e);
            }

         }

         if ((this.documentId != null) && (!this.documentId.isEmpty()) && (this.printer != null)) {
            try {
               PrintOptions pOpt = new PrintOptions(this, false, true, 4);

               DataList printParams = new DataList(ValueType.STRUCT);
               printParams.add(createParam(31, saleDocument.getDocumentDate().format("yyyyMMdd")));

               String addDateOfIssueDocument = getDescription(52);
               if ((addDateOfIssueDocument != null) && (Integer.valueOf(addDateOfIssueDocument).intValue() == 1)) {
                  printParams.add(createParam(52, "1"));
               }

               this.printer.prepare(this.documentId, saleDocument.getPrintContext(), saleDocument.getDocumentDate());
               this.printer.print(this.documentId, saleDocument.getPrintData(), pOpt, printParams, saleDocument.getPrintSummary());
            } catch (Exception e) {
               e.printStackTrace();
               throw new DiscountException(e.getMessage(), e);
            }
         }

         // The base finishDocument runs only when saleDocument still has no id.
         if ((saleDocument.getId() != null) && (!saleDocument.getId().isEmpty()))
            ;
         else
            super.finishDocument();
      }
      // Without an id of its own, the document adopts the source id when a printer is set;
      // isLinkedToSource then returns false.
      if ((saleDocument.getId() == null) && (this.documentId != null) && (!this.documentId.isEmpty()) && (this.printer != null)) {
         saleDocument.setId(this.documentId);
      }
   }

   /**
    * @return true if the document has an id other than the source document id
    */ 
   public boolean isLinkedToSource() throws DiscountException {
      // A null id gives false; any Throwable, including one from compareTo, is wrapped in
      // DiscountException.
      try {
         boolean flag = false;

         if (saleDocument.getId() != null) {
            flag = true;

            if ((this.documentId != null) && (saleDocument.getId().compareTo(this.documentId) == 0))
               flag = false;
         }
         return flag;
      } catch (Throwable e) {
         throw new DiscountException(e.getMessage(), e);
      }
   }
}
