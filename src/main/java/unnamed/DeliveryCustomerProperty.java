/*
 * Exposes the customer held by a SaleDocument through the CustomerProperty interface. The select
 * and replace methods look a customer up through ItemLine, store it on the document and then
 * notify the optional DiscountSource with the new customer id; lookup failures are logged at INFO
 * and surfaced as ReceiptException2, or as ReceiptStateException for selectById. The customer
 * getters read the document's current customer on every call, so a change made by any select call
 * is seen at once, and with no customer each returns a neutral default instead of failing. The
 * customer list editor is built lazily from the item line, item context and settings.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

class DeliveryCustomerProperty implements CustomerProperty {
   private ItemContext itemContext = null;
   private ItemLine itemLine = null;
   private SaleSettings settings = null;
   private CustomerListEditor customerEditor = null;
   private Logger logger = null;
   private SaleDocument document = null;
   private DiscountSource listener;

   /**
    * True exactly when the document holds no customer; the document itself must have been supplied
    * to the constructor, since it is dereferenced here.
    */
   @Override
   public boolean isDocumentMissing() {
      if (this.document.getCustomer() == null)
         return true;
      return false;
   }

   @Override
   public CustomerListEditor getEditor() {
      // The editor is created on the first call and cached; if creation throws
      // CustomerListException it is logged as SEVERE, null is returned and the next call tries
      // again.
      try {
         if (this.customerEditor == null) {
            this.customerEditor = CustomerListEditors.create(this.itemLine, this.itemContext, this.settings);
         }
      } catch (CustomerListException e) {
         this.logger.log(Level.SEVERE, Messages.getBundle().getString("TDeliveryCustomerProperty.blad_podczas_utworzenia_edytora_listy_klientow"), e);
      }
      return this.customerEditor;
   }

   @Override
   public void selectByName(String pattern, ReceiptSaleData sale, boolean isReadOnly) throws DiscountException, ReceiptException2 {
      // Only the first match is used. An empty result is reported as a ReceiptException2.
      try {
         InvoiceParty customer = this.itemLine.findByName(pattern)[0];
         this.document.setCustomer(customer);
         // The listener is optional and is notified only after the customer has been stored, so a
         // listener reading the document sees the new customer.
         if (this.listener != null) {
            this.listener.onCustomerChanged(customer.getId());
         }
      } catch (ReceiptException2 e) {
         this.logger.log(Level.INFO, "", e);
         throw e;
      } catch (ArrayIndexOutOfBoundsException ex) {
         this.logger.log(Level.INFO, "", ex);
         throw new ReceiptException2(ex.getMessage());
      }
   }

   @Override
   public void selectByCode(String code, ReceiptSaleData sale, boolean isReadOnly) throws ReceiptException2 {
      try {
         // Unlike selectByName, any exception here, such as an empty lookup result or a failure
         // inside setCustomer, is logged and rewrapped as ReceiptException2 carrying the original
         // message; a ReceiptException2 is rethrown unchanged.
         InvoiceParty customer = this.itemLine.findByCode(code)[0];
         this.document.setCustomer(customer);
         if (this.listener != null) {
            this.listener.onCustomerChanged(customer.getId());
         }
      } catch (ReceiptException2 e) {
         this.logger.log(Level.INFO, "", e);
         throw e;
      } catch (Exception ex) {
         this.logger.log(Level.INFO, "", ex);
         throw new ReceiptException2(ex.getMessage());
      }
   }

   @Override
   public void selectById(int id) throws DiscountException, ReceiptStateException, ReceiptException2 {
      try {
         // The int id is first mapped to a ProductRef2 through the item context; only
         // ReceiptException2 and ReceiptStateException are logged before being rethrown, and any
         // other exception passes through unlogged.
         ProductRef2 customerId = this.itemContext.getCustomerId(id);
         InvoiceParty customer = this.itemLine.getCustomer(customerId);
         this.document.setCustomer(customer);
         if (this.listener != null) {
            this.listener.onCustomerChanged(customer.getId());
         }
      } catch (ReceiptException2 e) {
         this.logger.log(Level.INFO, "", e);
         throw e;
      } catch (ReceiptStateException ex) {
         this.logger.log(Level.INFO, "", ex);
         throw ex;
      }
   }

   DeliveryCustomerProperty(SaleDocument document, ItemContext itemContext, ItemLine itemLine, SaleSettings settings, Logger logger, DiscountSource listener) {
      this.itemContext = itemContext;
      this.itemLine = itemLine;
      this.settings = settings;
      this.logger = logger;
      this.document = document;
      this.listener = listener;
   }

   @Override
   public String getCustomerName() {
      InvoiceParty customer = this.document.getCustomer();
      if (customer == null)
         return "";
      return customer.getName();
   }

   @Override
   public String getCustomerCode() {
      InvoiceParty customer = this.document.getCustomer();
      if (customer == null)
         return "";
      return customer.getCode();
   }

   @Override
   public String getTaxId() {
      InvoiceParty customer = this.document.getCustomer();
      if (customer == null)
         return "";
      return customer.getTaxId();
   }

   @Override
   public Amount getDiscount() {
      InvoiceParty customer = this.document.getCustomer();
      // With no customer the discount is AmountFactory.ZERO, so callers can apply it without a
      // null check.
      if (customer == null)
         return AmountFactory.ZERO;
      return customer.getDiscount();
   }

   @Override
   public int getPriceLevel() {
      InvoiceParty customer = this.document.getCustomer();
      // The default price level is 1, while the price group below defaults to 0.
      if (customer == null)
         return 1;
      return customer.getPriceLevel();
   }

   @Override
   public int getPriceGroup() {
      InvoiceParty customer = this.document.getCustomer();
      if (customer == null)
         return 0;
      return customer.getPriceGroup();
   }

   @Override
   public Set<Printer> getTags() {
      InvoiceParty customer = this.document.getCustomer();
      // A new empty set is returned on each call without a customer, so callers never share or
      // alter a common instance.
      if (customer == null)
         return new HashSet<Printer>();
      return customer.getTags();
   }

   @Override
   public String getPhone() {
      InvoiceParty customer = this.document.getCustomer();
      if (customer == null)
         return "";
      return customer.getPhone();
   }

   @Override
   public String getEmail() {
      InvoiceParty customer = this.document.getCustomer();
      if (customer == null)
         return "";
      return customer.getEmail();
   }

   @Override
   public void replaceCustomer(ProductRef2 customerId, ProductRef2 accountId, boolean checkOther) throws DiscountException, ReceiptException2 {
      try {
         // The customer is loaded by customerId, then stored and announced to the listener exactly
         // as in the select methods.
         InvoiceParty customer = this.itemLine.getCustomer(customerId);
         this.document.setCustomer(customer);

         if (this.listener != null) {
            this.listener.onCustomerChanged(customer.getId());
         }
      } catch (ReceiptException2 e) {
         this.logger.log(Level.INFO, "", e);
         throw e;
      }
   }

   @Override
   public ProductRef2 getCustomerId() {
      InvoiceParty customer = this.document.getCustomer();
      if (customer == null)
         return null;
      return customer.getId();
   }

   @Override
   public ProductRef2 getAccountId() {
      InvoiceParty customer = this.document.getCustomer();
      if (customer == null)
         return null;
      return customer.getAccountId();
   }

   @Override
   public boolean isReadOnly()	{
      return false;
   }

   @Override
   public String getCountry() {
      // Unlike the other text getters, the country falls back to null rather than an empty string,
      // as the two id getters above do.
      InvoiceParty customer = this.document.getCustomer();
      if (customer == null)
         return null;
      return customer.getCountry();		
   }

   @Override
   public boolean isActive() {
      InvoiceParty customer = this.document.getCustomer();
      if (customer == null)
         return false;
      return customer.isActive();		
   }

}
