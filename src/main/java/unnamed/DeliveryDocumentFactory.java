/*
 * Static factory that builds the editors, browsers and displays for delivery, VAT invoice,
 * warehouse and return documents by passing a long list of collaborators straight to their
 * constructors. The create methods start a document without a stored record. The open methods take
 * a DataRecord and pass it to the constructor as the first argument. Every constructor call except
 * the display's shares the class-wide defaultRet reference, which is resolved once when the class
 * initializes. Apart from plain forwarding, openDocumentFromDocItems derives flags from the
 * record, openDeliveryDocumentSafely rewraps construction failures, and prepareEditor checks the
 * editor's class before finishing it.
 */
package unnamed;

import java.awt.event.ActionListener;

import pl.com.galnolix.pcpos7.application.main.Session;
import pl.com.galnolix.pos72db.Operator;

// Factory for delivery document editors

public class DeliveryDocumentFactory {

   /**
    * Looked up once, during class initialization, from the registry singleton by key 1. It is then
    * passed to every editor, browser and document constructor in this class. Because the field is
    * static, all documents built here share the same reference. An exception thrown by the lookup
    * would surface as a class-initialization error the first time the factory is used.
    */
   private static ProductRef2 defaultRet = ProductRefRegistry.getInstance().get(1);

   // Creates a delivery editor
   public static DocumentEditor createDeliveryDocument(ProductSource productSource, ProductViewModel productViewModel,
      DocumentSettings documentSettings, PriceList priceList, Logger logger,
      Operator operator, PricingPolicy pricingPolicy, PromotionSet promotionSet,
      DocumentNumbering numbering, DocumentType editedDocumentType,
      boolean registerItemRetValues, DataAccess dataAccess, ItemContext itemContext,
      ItemLine itemLine, SaleSettings saleSettings, Session session, ItemSource itemSource, boolean isPurchaseValueBrutto, boolean isSalesValueBrutto,
      boolean showSellDate, int docSubType, CompanyRecord shopRecord,
      boolean strictMode, PrintOptions printOptions, SaleOptions saleOptions, String[] viewSettings,
      boolean differenceMode, DocumentView display, boolean isShowPlanogram, DocumentEditor replaceMe, boolean isUseDocumentNumbering) {

      // Builds a new SaleContext with no record. The literal true in the slot before replaceMe is
      // fixed here, so callers of this method can't choose it. The result is typed only as
      // DocumentEditor, and prepareEditor later narrows it back to SaleContext.
      return new SaleContext(defaultRet, productSource, productViewModel, documentSettings, priceList, logger,
         operator, pricingPolicy,
         promotionSet, numbering, editedDocumentType, registerItemRetValues, dataAccess,
         itemContext, itemLine, saleSettings, session, itemSource, isPurchaseValueBrutto,
         isSalesValueBrutto, showSellDate, docSubType, shopRecord, printOptions, 
         viewSettings, differenceMode, display, isShowPlanogram, true,  replaceMe, isUseDocumentNumbering);
   }

   // Creates a vat-invoice editor
   public static VatInvoiceDocument createDeliveryEditor(ProductSource productSource,
      ProductViewModel productViewModel, DocumentSettings documentSettings, PriceList priceList,
      Logger logger, Operator operator, PricingPolicy pricingPolicy,
      PromotionSet promotionSet, DocumentNumbering numbering,
      boolean registerItemRetValues, DataAccess dataAccess, ItemContext itemContext,
      ItemLine itemLine, SaleSettings saleSettings, Session session, ItemSource itemSource, boolean isPurchaseValueBrutto, boolean isSalesValueBrutto,
      boolean showSellDate, int docSubType, CompanyRecord cashRecord,
      boolean strictMode, PrintOptions printOptions, SaleOptions saleOptions, String[] viewSettings,
      boolean differenceMode, DocumentView display, boolean isShowPlanogram, DocumentEditor replaceMe, EditorSettings parentEditorSettings,
      ActionListener actionListeners) {

      // Returns the concrete VatInvoiceDocument type, so callers get its full interface without a
      // cast. parentEditorSettings and the single ActionListener go at the end of the argument
      // list.
      return new VatInvoiceDocument(defaultRet, productSource, productViewModel, documentSettings,
         priceList, logger, operator, pricingPolicy, promotionSet,
         numbering, registerItemRetValues, dataAccess, itemContext, itemLine,
         saleSettings, session, itemSource, isPurchaseValueBrutto,
         isSalesValueBrutto, showSellDate, docSubType, cashRecord, strictMode,
         printOptions, viewSettings, display, isShowPlanogram,  parentEditorSettings, actionListeners);
   }

   // Creates a new delivery editor
   public static DocumentEditor openDeliveryDocument(DataRecord documentRecord, ProductSource productSource,
      ProductViewModel productViewModel, DocumentSettings documentSettings, PriceList priceList,
      Logger logger, Operator operator, PricingPolicy pricingPolicy,
      PromotionSet promotionSet, DocumentNumbering numbering, DocumentType editedDocType, boolean registerItemRetValues,
      DataAccess dataAccess, ItemContext itemContext, ItemLine itemLine,
      SaleSettings saleSettings, CompanyRecord cashRecord, boolean strictMode, String[] viewSettings, DocumentView display, boolean isShowPlanogram)
      throws DiscountException {

      // Loads the existing documentRecord into a SaleContext. The null in the slot between
      // viewSettings and display is fixed for every editor opened this way.
      return new SaleContext(documentRecord, defaultRet, productSource, productViewModel, documentSettings, priceList,
         logger, operator, pricingPolicy, promotionSet, numbering, editedDocType,
         registerItemRetValues, dataAccess, itemContext, itemLine, saleSettings, cashRecord,
         viewSettings, null, display, isShowPlanogram);
   }

   // Creates a vat-invoice editor
   public static VatInvoiceDocument openDeliveryEditor(DataRecord documentRecord, ProductSource productSource,
      ProductViewModel productViewModel, DocumentSettings documentSettings, PriceList priceList,
      Logger logger, Operator operator, PricingPolicy pricingPolicy,
      PromotionSet promotionSet, DocumentNumbering numbering, DataAccess dataAccess,
      ItemContext itemContext, ItemLine itemLine, SaleSettings saleSettings,
      CompanyRecord cashRecord, boolean strictMode, String[] viewSettings, DocumentView display, boolean isShowPlanogram)
      throws DiscountException {

      // Opens a stored record as a VatInvoiceDocument. This method takes no edited document type
      // or registerItemRetValues flag, so the invoice constructor receives neither.
      return new VatInvoiceDocument(documentRecord, defaultRet, productSource, productViewModel,
         documentSettings, priceList, logger, operator, pricingPolicy,
         promotionSet, numbering, dataAccess, itemContext, itemLine, saleSettings,
         cashRecord, strictMode, viewSettings, display, isShowPlanogram);
   }

   // Creates a delivery document browser
   public static DeliveryBrowser openDeliveryBrowser(DataRecord documentRecord, ProductSource productSource,
      ProductViewModel productViewModel, DocumentSettings documentSettings, PriceList priceList,
      Logger logger, Operator operator, PricingPolicy pricingPolicy,
      PromotionSet promotionSet, DocumentNumbering numbering, DocumentType editedDocumentType, boolean registerItemRetValues,
      DataAccess dataAccess, ItemContext itemContext, ItemLine itemLine,
      SaleSettings saleSettings, CompanyRecord shopRecord, boolean strictMode, String[] settings, DocumentView display)
      throws DiscountException {

      // Builds a DeliveryBrowserImpl over the record but returns it as a DeliveryBrowser, so
      // callers depend only on that type. The settings array fills the slot that other methods
      // fill with viewSettings.
      return new DeliveryBrowserImpl(documentRecord, defaultRet, productSource, productViewModel, documentSettings, priceList,
         logger, operator, pricingPolicy,
         promotionSet, numbering, editedDocumentType, registerItemRetValues,
         dataAccess, itemContext, itemLine, saleSettings, shopRecord, strictMode,
         settings, display);
   }

   // Creates a document editor for the specified document record
   public static DocumentEditor openDeliveryDocumentSafely(DataRecord documentRecord, ProductSource productSource,
      ProductViewModel productViewModel, DocumentSettings documentSettings, PriceList priceList,
      Logger logger, Operator operator, PricingPolicy pricingPolicy,
      PromotionSet promotionSet, DocumentNumbering numbering, DocumentType editedDocType, boolean registerItemRetValues,
      DataAccess dataAccess, ItemContext itemContext, ItemLine itemLine,
      SaleSettings saleSettings, CompanyRecord cashRecord, boolean strictMode, String[] viewSettings, DocumentView display, boolean isShowPlanogram)
      throws DiscountException {

      // Any Exception from the DeliveryDocument constructor, checked or runtime, is caught here,
      // so callers see one checked type. A DiscountException thrown by the constructor is itself
      // wrapped again rather than rethrown as it is.
      try {
         return new DeliveryDocument(documentRecord, defaultRet, productSource, productViewModel, documentSettings, priceList,
            logger, operator, pricingPolicy, promotionSet, numbering, editedDocType,
            registerItemRetValues, dataAccess, itemContext, itemLine, saleSettings,
            cashRecord, viewSettings, display, isShowPlanogram);
      } catch (Exception e) {
         // The caught exception goes to the DiscountException constructor, so its details travel
         // with the new exception.
         throw new DiscountException(e);
      }
   }

   // tworzenie dokumentu z ret
   public static DocumentEditor openDocumentWithRet(
      DataRecord documentRecord, ProductRef2 productRef, ProductSource productSource, ProductViewModel productViewModel,
      DocumentSettings documentSettings, PriceList priceList, Logger logger,
      Operator operator, PricingPolicy pricingPolicy, PromotionSet promotionSet,
      DocumentNumbering numbering, DocumentType editedDocType,
      boolean registerItemRetValues, DataAccess dataAccess, ItemContext itemContext,
      ItemLine itemLine, SaleSettings saleSettings, CompanyRecord cashRecord,
      boolean strictMode, String[] viewSettings, SourceDocument sourceDocument, DocumentView display)
      throws DiscountException {

      // The caller's productRef and the shared defaultRet both go to the constructor, in that
      // order, with sourceDocument near the end of the list.
      return new DeliveryDocument(documentRecord, productRef, defaultRet, productSource,
         productViewModel, documentSettings, priceList, logger, operator,
         pricingPolicy, promotionSet, numbering, editedDocType, registerItemRetValues,
         dataAccess, itemContext, itemLine, saleSettings, cashRecord,
         viewSettings, sourceDocument, display);
   }

  
   // Creates a delivery document editor for the given product
   public static DocumentEditor createRetDeliveryDocument(ProductRef2 productRef,
			ProductSource productSource,
			ProductViewModel productViewModel,
			DocumentSettings documentSettings,
			PriceList priceList, Logger logger,
			Operator Operator,
			PricingPolicy pricingPolicy,
			PromotionSet promotionSet,
			DocumentNumbering numbering,
			DocumentType editedDocType,
			boolean editable, DataAccess dataAccess,
			ItemContext itemContext, ItemLine itemLine,
			SaleSettings saleSettings, CompanyRecord shopRecord,
			Session session,
			String[] viewSettings, DocumentView display, int docSubType, 
         boolean isShowPlanogram,
			boolean isPurchaseValueBrutto,
			boolean isSalesValueBrutto, ItemSource itemSource)
	throws DiscountException {

     // Here defaultRet is the third argument, after productRef and productSource, and session
     // comes fourth. The other SaleContext calls put defaultRet or documentRecord first, so keep
     // this order if the constructor changes. editable fills the slot that other methods fill with
     // registerItemRetValues.
     return new SaleContext(productRef, productSource, defaultRet, session, productViewModel,
   	documentSettings, priceList, logger, Operator,
       pricingPolicy, promotionSet, numbering, editedDocType,
   	editable, dataAccess, itemContext, itemLine,
   	saleSettings, docSubType, shopRecord,
   	viewSettings, display, isShowPlanogram, isPurchaseValueBrutto, isSalesValueBrutto, itemSource);
	}

   // Creates a document editor for the specified document record
   public static DocumentEditor openDocumentFromDocItems(DataRecord documentRecord, ProductRef2 productRef,
      SourceDocument sourceDocument, ProductSource productSource,
      ProductViewModel productViewModel, DocumentSettings documentSettings, PriceList priceList,
      Logger logger, Operator operator, PricingPolicy pricingPolicy,
      PromotionSet promotionSet, DocumentNumbering numbering,
      DocumentType editedDocType,
      boolean registerItemRetValues, DataAccess dataAccess,
      ItemContext itemContext, ItemLine itemLine, SaleSettings saleSettings,
      Session session, boolean resetProductPrices, boolean resetPrices, int docSubType,
      CompanyRecord cashRecord, boolean promotionPricingMustExist,
      PrintOptions printOptions, String[] viewSettings, boolean differenceMode,
      DocumentView display, boolean isShowPlanogram, String stockInitialText, boolean displayBonuseRet)
      throws Exception {

      // The brutto flags are taken from the first document item
      boolean isPurchaseValueBrutto = false;
      // Both flags stay false when the record has no items, so an empty document is built as if
      // neither source value were brutto.
      boolean isSalesValueBrutto = false;
      // getList is called on the record directly, so documentRecord must be non-null before any
      // constructor runs.
      RecordList lstItems = documentRecord.getList("DocItems");
      if (lstItems.size() > 0) {
         // Only item 0 is read. For example, if item 0 has IsSourcePurchaseValueBrutto true and
         // item 1 has it false, isPurchaseValueBrutto is true for the whole document.
         DataRecord item = (DataRecord) lstItems.get(0);
         isPurchaseValueBrutto = item.getBoolean("IsSourcePurchaseValueBrutto");
         isSalesValueBrutto = item.getBoolean("IsSourceRetailValueBrutto");
      }
      // The derived flags enter the constructor right after session, and stockInitialText and
      // displayBonuseRet come last. Any constructor exception propagates as it is, since this
      // method declares throws Exception.
      return new DeliveryDocument(documentRecord, productRef, sourceDocument, defaultRet, productSource, productViewModel,
         documentSettings, priceList, logger, operator,
         pricingPolicy, promotionSet, numbering, editedDocType,
         registerItemRetValues, dataAccess, itemContext, itemLine, saleSettings,session, isPurchaseValueBrutto,
         isSalesValueBrutto, docSubType, cashRecord,
         promotionPricingMustExist, printOptions, viewSettings, differenceMode,
         display, isShowPlanogram, stockInitialText, displayBonuseRet);
   }

   // Calls finishEditing on a delivery document editor
   public static void prepareEditor(DocumentEditor documentEditor)
      throws DiscountException {

      // A null editor also fails the instanceof test, so it gets the same DiscountException with
      // the bundle message instead of a NullPointerException. Only a SaleContext, such as one from
      // createDeliveryDocument, openDeliveryDocument or createRetDeliveryDocument, reaches
      // finishEditing.
      if (!(documentEditor instanceof SaleContext)) {
         throw new DiscountException(Messages.getBundle().getString("TDeliveryDocumentFactory.nie_prawidlowa_klasa_edytora_dokumentu_dostaw"));
      }

      ((SaleContext) documentEditor).finishEditing();
   }

   // Warehouse document editor
   public static WarehouseEditor createWarehouseDocument(ProductSource productSource,
      ProductViewModel productViewModel, DocumentSettings documentSettings, PriceList priceList,
      Logger logger, Operator operator, PricingPolicy pricingPolicy,
      PromotionSet promotionSet, DocumentNumbering numbering,
      DocumentType editedDocumentType, boolean registerItemRetValues,
      DataAccess dataAccess, ItemContext itemContext, ItemLine itemLine,
      SaleSettings saleSettings, Session session, boolean resetProductPrices,
      boolean isEditable, int docSubType, CompanyRecord cashRecord, boolean useOriginalData,
      PrintOptions printOptions, String[] viewSettings, DocumentView display, ItemSource itemSource) {

      // Builds an unsaved WarehouseDocument behind the WarehouseEditor type. resetProductPrices,
      // isEditable and useOriginalData are forwarded as given, and the ItemSource comes last.
      return new WarehouseDocument(defaultRet, productSource, productViewModel,
        documentSettings, priceList, logger, operator, pricingPolicy, promotionSet, numbering,
         editedDocumentType, registerItemRetValues, dataAccess, itemContext, itemLine, saleSettings, session, resetProductPrices,
         isEditable, docSubType, cashRecord, useOriginalData, printOptions, viewSettings, display, itemSource);
   }

   // Warehouse document editor
   public static WarehouseEditor openWarehouseDocument(DataRecord documentRecord,
      ProductSource productSource, ProductViewModel productViewModel,
      DocumentSettings documentSettings, PriceList priceList,
      Logger logger, Operator operator, PricingPolicy pricingPolicy,
      PromotionSet promotionSet, DocumentNumbering numbering, DocumentType editedDocType, boolean registerItemRetValues,
      DataAccess dataAccess, ItemContext itemContext, ItemLine itemLine,
      SaleSettings saleSettings, CompanyRecord cashRecord, boolean useOriginalData, String[] viewSettings,
      Session session, Callback callback, DocumentView display)
      throws DiscountException {

      // Opens a stored record as a WarehouseDocument. session and callback are forwarded just
      // before display, so the editor receives them when it is constructed.
      return new WarehouseDocument(documentRecord, defaultRet, productSource, productViewModel,
         documentSettings, priceList, logger, operator,
         pricingPolicy, promotionSet, numbering, editedDocType, registerItemRetValues, dataAccess,
         itemContext, itemLine, saleSettings, cashRecord, useOriginalData, viewSettings, session, callback, display);
   }

   // Creates a return editor
   public static ReturnEditor createReturnDocument(ProductSource productSource, ProductViewModel productViewModel,
      DocumentSettings documentSettings, PriceList priceList, Logger logger,
      Operator operator, PricingPolicy pricingPolicy, PromotionSet promotionSet,
      DocumentNumbering numbering, DocumentType editedDocumentType, boolean registerItemRetValues,
      DataAccess dataAccess, ItemContext itemContext, ItemLine itemLine,
      SaleSettings saleSettings, Session session, boolean isPurchaseValueBrutto, boolean isSalesValueBrutto,
      int docSubType, CompanyRecord shopRecord, boolean strictMode, PrintOptions printOptions,
      SaleOptions saleOptions, String[] viewSettings, DocumentEditor replaceMe, DocumentView display) {

      // Builds a ReturnDocument with no record, behind the ReturnEditor type. It forwards the
      // caller's brutto flags, strictMode, printOptions and saleOptions along with replaceMe.
      return new ReturnDocument(defaultRet, productSource, productViewModel, documentSettings, priceList, logger,
         operator, pricingPolicy, promotionSet, numbering, editedDocumentType, registerItemRetValues, dataAccess,
         itemContext, itemLine, saleSettings, session,
         isPurchaseValueBrutto, isSalesValueBrutto, docSubType,
         shopRecord, strictMode, printOptions, saleOptions, viewSettings, replaceMe, display);
   }

   // Creates a new return editor
   public static ReturnEditor openReturnDocument(DataRecord documentRecord,
      ProductSource productSource,
      ProductViewModel productViewModel,
      DocumentSettings documentSettings, PriceList priceList,
      Logger logger, Operator operator,
      PricingPolicy pricingPolicy,
      PromotionSet promotionSet, DocumentNumbering numbering,
      DocumentType editedDocType, boolean registerItemRetValues,
      DataAccess dataAccess, ItemContext itemContext, ItemLine itemLine,
      SaleSettings saleSettings, CompanyRecord shopRecord, boolean strictMode,
      String[] viewSettings, Session session, DocumentView display, boolean isShowPlanogram, boolean hasAccessToDocument)
      throws DiscountException {

      // Opens a stored record as a ReturnDocument. The null between viewSettings and session is
      // fixed, and hasAccessToDocument goes last, so the editor gets it when it is constructed.
      return new ReturnDocument(documentRecord, defaultRet, productSource, productViewModel, documentSettings, priceList,
         logger, operator, pricingPolicy, promotionSet, numbering, editedDocType,
         registerItemRetValues, dataAccess, itemContext, itemLine, saleSettings,
         shopRecord, strictMode, viewSettings, null, session, display, isShowPlanogram, hasAccessToDocument);
   }

   // Creates a document display view
   public static DocumentView createDocumentDisplay(DocumentModel model) {

      // Wraps the given model in a new DocumentDisplay and, unlike the other methods, uses no
      // shared state.
      return new DocumentDisplay(model);
   }
}
