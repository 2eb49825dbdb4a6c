/*
 * Builds, saves and prints a VAT invoice sale on top of SaleContext. An invoice can start empty
 * with a freshly formatted number, with lines copied from an order (sourceOrder), or from a stored
 * record; loadFromDocument and reloadFromDocument copy lines from a stored document. addPayment
 * fills saleDocument's payment blocks and may move the package amount into advancePayment. save
 * builds the cash, invoice and optional package return records, plus pay-in records, and passes
 * them to syncRunnable.saveInvoice; the returned ids and numbers are then written back into
 * saleDocument. print and printPackageRotation then use the saved number, vatRecord and
 * packageDocInfo, so they are meant to run after save.
 */
package unnamed;

import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.Session;
import pl.com.galnolix.pos72db.InventoryCheckMode;
import pl.com.galnolix.pos72db.Operator;
import pl.com.galnolix.pos72db.SystemOption;
import pl.com.galnolix.pos72db.DataSourceTypes;
import pl.com.galnolix.pos72db.VatRecord;

public class VatInvoiceDocument extends SaleContext {

	/**
	 * When true, save first stores saleDocument's recipient through the customer store, before the
	 * invoice records are sent.
	 */
	boolean pendingSync = false;
	/**
	 * The order this invoice is built from, or null. Many branches in the build, save and print
	 * methods change their output depending on whether it is set.
	 */
	private EditorSettings sourceOrder = null;
	/**
	 * Called with a null event after a successful save, but only when sourceOrder is non-null. It
	 * is also called on the path for package-only invoices.
	 */
	private ActionListener completionListener = null;
	/**
	 * Cached by getInvoiceDetails and cleared by resetDetails, so the order's header, footer and
	 * comment are copied again on the next call.
	 */
	private SettingsAdapter settingsAdapter = null;
	/**
	 * Created lazily by getDocumentBuilder and kept for the life of this document.
	 */
	ItemNameList dokument;
	/**
	 * Created lazily by getPaymentBuilder and kept for the life of this document.
	 */
	ItemNameListLearning platnosc = null;

	private SaleController printJob_A = null;
	private SaleController printJob_B = null;
	/**
	 * Payment form built by buildMainPayment at construction and again at the end of each
	 * successful save. save compares it with a freshly built form to decide which pay-in path to
	 * take.
	 */
	private PaymentForm mainPayment = null;
	/**
	 * Empty by default. The record constructor reads it from SklepBankNazwa, and
	 * buildInvoiceDocument writes it back under the same key. When non-empty, it replaces the bank
	 * name on the printed seller record.
	 */
	private String bankName = "";
	private String bankAccount = ""; 
	/**
	 * Passed to the support-document registration in save, and used by sendOrder to ask its
	 * question, so it needs to be set before save when those paths run.
	 */
	private UpdateInfo receiptOptions;
	private UUID invoiceUuid;
	/**
	 * Set in save from the registered support document. Both printout jobs receive it, and it
	 * stays null when no support document was registered.
	 */
	private VatRecord vatRecord = null;
	/**
	 * These four fields hold what save captures from sourceOrder after registration.
	 * releaseSavedLots hands them back to the order and then clears them; savedIndex returns to
	 * -1.
	 */
	private LotEntry[] savedLots = null;
	private LotEntry[] savedLotsAlt = null;
	private int savedIndex = -1;
	private TaxEntry[] savedTaxes = null;
	/**
	 * Filled only when addPayment splits a payment. It holds the package sum, which save turns
	 * into a second pay-in record nested in the first.
	 */
	private PaymentBlock advancePayment = null;
	private ProductRef2 packageDocId = null; // id dokumentu rotacji opakowań
	/**
	 * Holds OOid, OONumber, OOTotalBrutto and OOTotalToPay. It is filled by the record constructor
	 * from a kind 25 link, or by save from the save result, and is passed to every PDF invoice
	 * job.
	 */
	private DataMap packageDocInfo = null;
	/**
	 * Changes the split rule in addPayment. When set, it also keeps DocId in the package return
	 * record of an order-based invoice.
	 */
	private boolean alternateMode = false;
	private Receipt lastReceipt = null;
	/**
	 * Set through setReprint. save writes it as PonownyWydruk on both records. While it is true,
	 * save registers no support document and releaseSavedLots does nothing.
	 */
	private boolean reprint = false;

	/**
	 * Creates a new invoice, either empty or from an order. If orderObject is non-null, the
	 * order's lines and customer are loaded through loadDocumentItems(true), and onSave becomes
	 * the completion listener.
	 */
	VatInvoiceDocument(ProductRef2 docId, ProductSource productSource, ProductViewModel cache, DocumentSettings barcodeDecoder, PriceList pricingService, Logger log, 
	Operator number, PricingPolicy devices, PromotionSet rules, DocumentNumbering device, boolean requiresCustomerData, DataAccess dataPort, ItemContext context,
	ItemLine items, SaleSettings settingsStorage, Session settings, ItemSource settingsA2, boolean fullSettingsMode,
	boolean isAdmin, boolean allowNonZeroVal, int maxDocumentItems, CompanyRecord sellerProfile, boolean orderMode,
	PrintOptions calc, String[] buyerIds, DocumentView notificationService, boolean isOfflineDoc, EditorSettings orderObject, ActionListener onSave) {
		super(docId, productSource, cache, barcodeDecoder, pricingService, log, number, devices, rules, device, null, requiresCustomerData, dataPort, context, items,
		settingsStorage, settings, settingsA2, fullSettingsMode, isAdmin, allowNonZeroVal, maxDocumentItems, sellerProfile, calc, 
		buyerIds, false, notificationService, isOfflineDoc, true, null, false);
		// The next number is one more than today's count for document type 31, formatted with the
		// template returned for that type. For example, a count of 4 gives 5 as both number and
		// counter, together with the POS id, the shop prefix and the numbering key.
		try {
			int non = dataPort.getInventoryCount(31, DateUtils.now());
			String lastNumber = dataPort.getInventoryTypeName(31);
			
			non++;
			FormatSettings dni = null;
			dni = TextFormatter.createOptions();
			dni.setNumber(non);
			dni.setSource(DateUtils.now());
			dni.setPosNumber(Integer.valueOf(AppSettings.getInstance().getPosId()));
			dni.setPrefix(sellerProfile.getShopNumber());
			dni.setMode(0);
			dni.setDocumentIndex(getNumberingKey());
			dni.setCounter(non);
			saleDocument.setDocNumber(TextFormatter.format(lastNumber, dni));

			// This call is inside the try block, so it runs only if numbering succeeded. Any
			// exception is printed and construction continues without a formatted number or this
			// printing mode.
			setPrintingMode(Printer.CASH);
			
		} catch (Exception e) {

			e.printStackTrace();
		}		

		this.sourceOrder = orderObject;
		this.completionListener = onSave;
		// The order number is parsed as an Integer, so a non-numeric order number throws here,
		// outside the try block.
		if(orderObject != null)
			saleDocument.setOrderNumber (Integer.valueOf(orderObject.getOrderNumber()));

		// Starts with empty customer details; loadDocumentItems may then set recipient and buyer
		// from the order.
		saleDocument.setCustomerDetails(new CustomerDetails());
		if (this.sourceOrder != null) {
			loadDocumentItems(true);
		}
		// Built after the lines are loaded, so it reflects the order's contents when there is an
		// order.
		mainPayment = buildMainPayment();
	}

	/**
	 * Rebuilds a saved invoice from its stored record. Any exception in the body is printed and
	 * the object is kept, with whatever state was set before the failure.
	 */
	VatInvoiceDocument(DataRecord record, ProductRef2 docId, ProductSource productSource, ProductViewModel cache, DocumentSettings barcodeDecoder, PriceList pricingService, Logger log, 
	Operator number, PricingPolicy devices, PromotionSet rules, DocumentNumbering device, DataAccess dataPort, ItemContext context, ItemLine items,
	SaleSettings settingsStorage, CompanyRecord sellerProfile, boolean requiresCustomerData, String[] buyerIds, DocumentView notificationService, boolean isOfflineDoc) throws DiscountException {

		super(record, docId, productSource, cache, barcodeDecoder, pricingService, log, number, devices, rules, device, null, false, dataPort,
		context, items, settingsStorage, sellerProfile, buyerIds, null, notificationService, isOfflineDoc);

		try {

			// set currency info
			if (record.hasField("CurrencyInfo") && record.getList("CurrencyInfo").size() > 0) {
				DataRecord currencyRecord = (DataRecord) record.getList("CurrencyInfo").get(0);
				saleDocument.addPaymentBlock (new PaymentBlock(currencyRecord));
			}

			// Value1 is written by buildInvoiceDocument from getPaidAmount and is truncated here
			// with intValue, so a stored 1250.00 becomes 1250.
			if (record.hasField("Value1") && record.getDecimal("Value1") != null) {
				saleDocument.setPaidAmount (record.getDecimal("Value1").intValue());
			}
			
			// A kind 22 link marks the document as imported. A kind 25 link supplies packageDocId
			// and packageDocInfo, with the totals taken from the record's OOTotal fields. If
			// several kind 25 links exist, the last one wins.
			for (LinkedDocument rdok : getLinkedDocuments()) {
				if (rdok.getKind() == 22)
					importedFromDocument = true;
				else if (rdok.getKind() == 25) {
					packageDocId = rdok.getId();
					packageDocInfo = new DataMap();
					packageDocInfo.put ("OOid", packageDocId);
					packageDocInfo.put ("OONumber", rdok.getNumber());
					packageDocInfo.put ("OOTotalBrutto", record.getDecimal("OOTotalBrutto"));
					packageDocInfo.put ("OOTotalToPay", record.getDecimal("OOTotalToPay"));
				}
			}

			saleDocument.renumberLines();
			// Rebuilt after the payment block is restored, so the main form matches the saved
			// payments.
			mainPayment = buildMainPayment();
			
			// Both bank fields are optional; when absent they keep their empty defaults, and print
			// then uses the seller's own bank data.
			if (record.hasField("SklepBankNazwa"))
				bankName = record.getString("SklepBankNazwa");
			if (record.hasField("SklepKontoBankowe"))
				bankAccount = record.getString("SklepKontoBankowe");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns true unless the option equals "0", ignoring case. Any Throwable, including a null
	 * option value reaching equalsIgnoreCase, gives false.
	 */
	public boolean isPartialSalesEnabled() {
		try{
			return !AppSettings.getInstance().getInvoiceSettings().getOption("_pcm",
					SystemOption.SprzedazFOdbMPPTylkoGdySpelniaWarunki.toString()).
					equalsIgnoreCase("0");			
		} catch(Throwable e){
			return false;
		}

	}
	
	/**
	 * Copies the order's customer and its non-cancelled lines into this document. The whole load
	 * runs in one try block, so the first exception stops it and leaves the rows added so far.
	 */
	public void loadDocumentItems(boolean isPcmModeOn) {
		try {
			saleDocument.setImported (true);
			
			// The document id is built from the default POS value and the order's receipt number,
			// so the invoice takes the order's identity.
			int plu = sourceOrder.getReceiptNumber();
			int wlasciciel = IdentifierFactories.create().getIntValue(AppSettings.getInstance().getDefaultPos());
			setDocId(IdentifierFactories.create().createIntArrayIdentifier(wlasciciel, plu));
			
			InvoiceParty customer = sourceOrder.getReceipt().getInvoiceParty();
			if (customer != null) {
				boolean load = true;
				// The recipient is always set to the order's party as given. Only the buyer is
				// subject to the database lookup and the checks below.
				saleDocument.setRecipient (customer);

				// jeśli contractorId ustawiony to sprawdź kontrahenta w BD
				ProductRef2 id = customer.getId();
				// If the party has an id, the stored customer replaces it, unless that customer is
				// missing or deleted. A failed lookup is printed and the order's own party is
				// kept.
				if (id != null) {
					try {
						InvoiceParty rcontr = AppSettings.getInstance().getCustomers().getCustomer(id);
						if (rcontr != null && !rcontr.isDeleted())
							customer = rcontr;
					} catch (Exception e) { e.printStackTrace(); }
				}

				// check VAT Payer Status
				VatPayerStatus status = customer.getVatPayerStatus();
				// Only the two registered statuses pass without a check. For any other status,
				// mode YES blocks the buyer, and mode WARNING blocks it when the user answers NO.
				if (status != VatPayerStatus.ZarejestrowanyJakoCzynny && status != VatPayerStatus.ZarejestrowanyJakoZwolniony) {
					WarningMode mode = AppSettings.getInstance().getInvoiceSettings().getVatPayerCheckMode();
					if (mode == WarningMode.YES)
						load = false;
					else if (mode == WarningMode.WARNING && Settings.getInstance().ask("Pytanie", "Wybrany kontrahent nie jest czynnym podatnikiem VAT. Czy chcesz wybrać tego kontrahenta ?") == Dbmode.NO)
						load = false;
				}
				
				// A party that is not a tax payer never becomes the buyer, whatever its VAT
				// status.
				if(!customer.isTaxPayer())
					load=false;
				
				if (load) {
					saleDocument.setBuyer (customer);
				}
			}

			//Load all items from source document
			OrderItems items = sourceOrder.getItems();
			int itemsCount = 0; 

			for (int i = 0; i < items.size(); i++) {

				if (!items.isCancelled(i)) {

					OrderItem item = items.get(i);

					// A gastro set is kept only when it is sold as a recipe. Any other item is
					// kept only when it is not a recipe component.
					if (!(item.getProductType() == ProductType.GASTROSET ? item.getGastroSet().isSoldAsRecipe() : !items.isRecipeComponent(i)))
						continue;

					ItemView itemKey = new ItemView(productSource.getProductRecord(item.getProductId()), viewContext);
					SaleView row = null;

					if (isPcmModeOn || itemsCount+1 > getSaleViewFactory().getLineCount())
						row = getSaleViewFactory().createSaleView();
					else {												
						row = getSaleViewFactory().openSaleView (itemsCount);
					}

					// The loading flag stays on while the fields are set and is cleared at the
					// end, together with the changed flag, so the copied row is not treated as an
					// edit.
					row.setLoading (true);
					row.setReceiptItemId(item.getId());								
					row.setItemView(itemKey);
					row.setChangedRetailPrice (AmountFactory.ZERO);
					String code = items.getCode(i);
					row.setCode(code);
					row.setUnitOfMeasure(items.getUnitQuantity(i).getUnit());	
					row.setPackQuantity(items.getUnitQuantity(i).getValue());
					row.setRetailPriceNet(items.getPriceNet(i));	
					row.setRetailPriceGross(items.getPrice(i));
					row.setListPrice (item.getPrice (1));
					row.setQuantity(items.getQuantity(i));

					Amount rabat = items.getDiscount(i);
					row.setDiscount (rabat);
					// Only a positive discount gets a name. The name comes from the first of the
					// item's discounts whose barcode equals this line's code.
					if (rabat.isPositive()) {
						for (Object entry : item.getDiscounts()) {
							ItemDiscount znizka = (ItemDiscount) entry;
							if (znizka.getItem().getBarcode().compareTo(code) == 0) {
								row.setDiscountName (znizka.getItem().getName());
								break;
							}
						}
					}

					row.setDescription(item.getDescription());
					row.setTaxRates (items.getTaxRates (i));
					row.setSourceOrdinal (items.getOrdinal (i));
					
					// Lots are copied only when lots are enabled and the load is in PCM mode;
					// otherwise the row is left with its lot sources cleared. Each copied lot
					// keeps its own quantity, and a lot with a null reference is marked with the
					// missing-lot message.
					if(AppSettings.getInstance().getInvoiceSettings().isLotsEnabled()) {
						ItemLots ikField = items.getLots(i, false);
						row.getLotSources().clear();

						if(isPcmModeOn && ikField.getLotItems() != null) {
							LotSource[] sources = new LotSource[ikField.getLotItems().length];
							for(int j = 0; j < ikField.getLotItems().length; j++) {
								LotSource sourceSufficientLot = new LotSource(ikField.getLotItems()[j], ikField.getLotItems()[j].getQuantity());								
								if (sourceSufficientLot.getLotRef().isNull()) {
									sourceSufficientLot.setMessage(LotMessages.OUTCOME_ORIGINAL_LOT_NOT_EXISTS);
								}
								sources[j] = sourceSufficientLot;
							}
							row.setLotSources(sources);
						}
					}
					
					row.setLoading(false);
					row.setChanged(false);					

					itemsCount++;
				}
			}

			// Line numbers are rebuilt once after all rows are added, because filtered and reused
			// rows leave gaps.
			saleDocument.renumberLines();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies a stored document's customer and lines into this invoice. Lines may be reduced by
	 * stock depending on inventoryCheckMode, and a kind 22 link back to the source is added at the
	 * end.
	 */
	@Override
	public void loadFromDocument(StoredDocument rdok, InventoryCheckMode inventoryCheckMode) throws Exception {
		
		importedFromDocument = true;
		
		orderNumber = rdok.getId();
		
		// The stock flag depends only on whether attribute 15 is present, not on its value; save
		// then passes it on through the build methods.
		notChangeStock = (rdok.getAttribute(15) != null);
		saleDocument.setImported (true);
		saleDocument.setRecipient (rdok.getInvoiceParty());
		
		// The recipient is always copied, but a non-tax-paying party never becomes the buyer.
		if(rdok.getInvoiceParty() != null && rdok.getInvoiceParty().isTaxPayer())
			saleDocument.setBuyer(rdok.getInvoiceParty());
		
		saleDocument.setCustomerDetails(rdok.getCustomerDetails());

		saleDate = rdok.getSaleDate();
		
		String platca = rdok.getPayer();

		for(int cnt = 0; cnt < rdok.getLines().size(); cnt++) {

			SaleLine rdi = rdok.getLines().get(cnt);

			Amount ilosc = rdi.getQuantity();

			// For example, with stock 2 and a document quantity of 5, decreaseQuantityItem takes
			// 2, while onlyAvailableItems takes 0. With stock 0 or below, both give 0. Stock at or
			// above the quantity leaves it unchanged.
			if(inventoryCheckMode == InventoryCheckMode.decreaseQuantityItem || inventoryCheckMode == InventoryCheckMode.onlyAvailableItems ) {

				// sprawdż ilosc i towar
				Amount quantity = AppSettings.getInstance().getProductSource().getStock(rdi.getItemView().getProductId());

				// stan mniejszy niż ilość z dokumentu
				if (quantity.compareTo(ilosc) < 0) {
					// jeśli ma wybrać ilość ze stanu
					if (inventoryCheckMode == InventoryCheckMode.decreaseQuantityItem)
						ilosc = quantity.isPositive() ? quantity : AmountFactory.ZERO;
					else if (inventoryCheckMode == InventoryCheckMode.onlyAvailableItems)
						ilosc = AmountFactory.ZERO;
				}
			}

			// Lines whose quantity ends at zero are skipped entirely, so the invoice can have
			// fewer lines than the source.
			if(!ilosc.isZero()) {
				SaleView row = getSaleViewFactory().createSaleView();
				row.setReceiptItemId(rdi.getReceiptItemId());
				row.setItemView(rdi.getItemView());
				row.setChangedRetailPrice (AmountFactory.ZERO);
				row.setCode(rdi.getCode());
				row.setUnitOfMeasure(rdi.getUnitQuantity().getUnit());	
				row.setPackQuantity(rdi.getUnitQuantity().getValue());
				row.setRetailPriceGross(rdi.getPrice());	
				// The tag joins the payer and the source ordinal with a semicolon, which ties each
				// row back to its source line.
				row.setTag(platca + ";" + rdi.getOrdinal()); 
				row.setQuantity(ilosc);
				row.setChanged(false);
			}
		}

		saleDocument.addLink(rdok.getId(), 22, rdok.getSaleDate());
		
		saleDocument.renumberLines();
	}

	/**
	 * Like loadFromDocument, but every line is copied at its stored quantity with no stock check,
	 * and no link is added. The source id is kept as relatedId, which save moves into
	 * IdExternalReceiptIssue and then clears.
	 */
	@Override
	public void reloadFromDocument(StoredDocument rdok) throws Exception {

		restoredFromDocument = true;
		
        orderNumber = rdok.getId();

		notChangeStock = (rdok.getAttribute(15) != null);
		saleDocument.setImported (true);
		saleDocument.setRecipient (rdok.getInvoiceParty());
		saleDate = rdok.getSaleDate();
		
		if(rdok.getInvoiceParty() != null && rdok.getInvoiceParty().isTaxPayer())
			saleDocument.setBuyer(rdok.getInvoiceParty());
		
		saleDocument.setCustomerDetails(rdok.getCustomerDetails());
		
		String payer = rdok.getPayer();
		saleDocument.setRelatedId (rdok.getId());
		for(int cnt = 0; cnt < rdok.getLines().size(); cnt++) {
			SaleLine rdi = rdok.getLines().get(cnt);

			Amount ilosc = rdi.getQuantity();

			SaleView row = getSaleViewFactory().createSaleView();
			row.setReceiptItemId(rdi.getReceiptItemId());
			row.setItemView(rdi.getItemView());
			row.setChangedRetailPrice (AmountFactory.ZERO);
			row.setCode(rdi.getCode());
			row.setUnitOfMeasure(rdi.getUnitQuantity().getUnit());	
			row.setPackQuantity(rdi.getUnitQuantity().getValue());
			row.setRetailPriceGross(rdi.getPrice());	
			row.setTag(payer + ";" + rdi.getOrdinal());
			row.setQuantity(ilosc);
			row.setChanged(false);
		}
		
		// After the rows are created, each item gets the recipe templates found for its product.
		// The key carries a zero amount.
		for (int i = 0; i < saleDocument.getItemCount(); i++) {
			SaleItem item = saleDocument.getItem(i);
			StockKey key = new StockKey(saleDocument.getLine(i).getProductId(), AmountFactory.ZERO);

			item.setRecipeTemplates (AppContext2.getInstance().getProductSource().findRecipeTemplates(key, true));
		}
		saleDocument.renumberLines();
	}

	/**
	 * Creates the builder on first use and returns the same instance afterwards.
	 */
	final ItemNameList getDocumentBuilder() {
		if (dokument == null) 										
			dokument = new ItemNameList(this);
		return dokument;
	}


	/**
	 * Creates the builder on first use and returns the same instance afterwards.
	 */
	final ItemNameListLearning getPaymentBuilder() {
		if (platnosc == null)										
			platnosc = new ItemNameListLearning(this);
		return platnosc;
	}
	
	public Receipt getLastReceipt() {
		return lastReceipt;
	}

	public void setLastReceipt(Receipt lastReceipt) {
		this.lastReceipt = lastReceipt;
	}
	
	/**
	 * Adds one tender to saleDocument, either as a single block or split between a main block and
	 * advancePayment. Any exception is printed and the payment is lost.
	 */
	@Override
	public void addPayment(PaymentForm card, CurrencyDefinition paid, Amount total, Amount balance ) {
		try {
			
			// Two cases split the payment. In alternate mode, any tender other than a money
			// transfer is split. Otherwise the split needs all of these: package items are
			// present, the warning option is NO, package mode is YES (or ASK with isPackageRotation()), and
			// the invoice scope for the tender's kind is ALWAYS or ONLY_OWN_INVOICE.
			if ((alternateMode && card.getType() != Printer.MONEY_TRANSFER) || (hasPackageItems() && AppSettings.getInstance().getInvoiceSettings().getPackageWarningMode() == WarningMode.NO && 
					(AppSettings.getInstance().getInvoiceSettings().getPackageMode() == PackageMode.YES || (AppSettings.getInstance().getInvoiceSettings().getPackageMode() == PackageMode.ASK && saleDocument.isPackageRotation())) &&
					((card.getType() == Printer.CASH && (AppSettings.getInstance().getInvoiceSettings().getCashInvoiceScope() == InvoiceScope.ALWAYS || AppSettings.getInstance().getInvoiceSettings().getCashInvoiceScope() == InvoiceScope.ONLY_OWN_INVOICE)) ||
							((card.getType() == Printer.CARD || card.getType() == Printer.CREDIT) && 
									(AppSettings.getInstance().getInvoiceSettings().getCardInvoiceScope() == InvoiceScope.ALWAYS || AppSettings.getInstance().getInvoiceSettings().getCardInvoiceScope() == InvoiceScope.ONLY_OWN_INVOICE))))) {

				// For example, a total of 100.00 with a package sum of 20.00 gives 80.00 in the
				// main block and 20.00 in advancePayment. A total of 20.00 that is all packages
				// gives a 0.00 main block, which is not added.
				PaymentBlock pb = new PaymentBlock (paid, AmountFactory.ZERO, balance);
				// The package total is taken out of the main block. The block is added to the sale
				// only if its total to 2 places is positive, so a sale made up only of packages adds
				// no main block here.
				pb.add (card, "", total.subtract(sumPackageAmount()));

				if (pb.getTotal().setScale(2).isPositive())
					saleDocument.addPaymentBlock (pb);

				// przygotowanie zaliczki
				advancePayment = new PaymentBlock (paid, AmountFactory.ZERO, AmountFactory.ZERO);								
				// advancePayment is replaced on every split call, so only the package sum from the
				// last split tender is kept for save.
				advancePayment.add (card, "", sumPackageAmount());
			} 
			else {
				// No split: the whole total goes into one block with the given balance.
				PaymentBlock pb = new PaymentBlock (paid, AmountFactory.ZERO, balance);
				pb.add (card, "", total);
				saleDocument.addPaymentBlock (pb);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the cash record from the base document. It clears currency info, TotalToPay, the
	 * connected-document table and the fourth and fifth value fields, and adds the warehouse and
	 * the stock flag.
	 */
	public DataMap buildCashDocument() throws Exception {
		
		DataMap rdok = super.buildDocument(false);

		rdok.put("ExtType", Integer.valueOf(0));

		rdok.remove("CurrencyInfo");
		rdok.put("TotalToPay", AmountFactory.ZERO.toBigDecimal());

		rdok.put("WarehouseId", warehouseId);
		rdok.remove("ConnectedDocumentTable");
		rdok.put("ZapisWZIRecepturyWJednejTransakcji", Boolean.valueOf(true));

		rdok.remove("Value4");		
		rdok.remove("Value5");
		if(notChangeStock) {
			rdok.put("isNotChangeStockOnPcmSynchronization", Boolean.valueOf(notChangeStock));	
		}

		// WYŁĄCZENIE AMOUNTÓW Z SUMY NETTI I BRUTTO W PRZYPADKU TRANSAKCJI OBROTU OPAKOWAŃMI
		if (AppSettings.getInstance().getInvoiceSettings().getPackageWarningMode() == WarningMode.NO && rdok.hasValue("DocPackageItems")) {
			RecordList pit = rdok.getList("DocPackageItems");
			Amount pa = AmountFactory.of(0);
			for (int i = 0; i < pit.size(); i++)
				pa = pa.add(AmountFactory.of(((DataRecord)pit.get(i)).getDecimal("RetailPriceNetto")));
			Amount sumBrutto = AmountFactory.of(rdok.getDecimal("TotalRetailBrutto"));
			Amount sumNetto = AmountFactory.of(rdok.getDecimal("TotalRetailNetto"));
			rdok.put("TotalRetailBrutto", sumBrutto.subtract(pa).toBigDecimal());
			rdok.put("TotalRetailNetto", sumNetto.subtract(pa).toBigDecimal());
		}

		// For an order-based invoice, DocNumber is removed and the record is flagged to change the
		// document type for its id.
		if (sourceOrder != null) {
			rdok.put("ChangeDocumentTypeForThisId", Boolean.valueOf(true));
			rdok.remove("DocNumber");			
			ArrayList prules = sourceOrder.getLoyaltyRules();
			if (prules.size() > 0) {
				DataList pdef = new DataList (ValueType.STRUCT);
				for(int i = 0; i < prules.size(); i++) {
					LoyaltyRule prule = (LoyaltyRule)prules.get(i);
					// A rule whose id is among the order's notified rule ids is marked NOTIFY_READ before
					// conversion. Rules that convert to null are dropped.
					if(sourceOrder.getNotifiedRuleIds().contains(prule.getId()))
						prule.setState(LoyaltyRuleState.NOTIFY_READ);
					DataMap def = LoyaltyRuleConverter.toRecord(prule);
					if (def != null)
						pdef.add (def);
				}
				rdok.put("LoyaltyWebRules", pdef);
			}
		} else if (isStoredInvoice()) {
			ProductRef2 pzId = null;		
			String pzNum = null;
			for (LinkedDocument entry : saleDocument.getLinkedDocuments())
				if (entry.getKind() == 17) {
					pzId = entry.getId();
					pzNum = entry.getNumber();
					break;
				}
			if (pzId != null) {
				rdok.put("DocumentType", Integer.valueOf(1015));
				rdok.put("DocId", pzId);
				rdok.put("DocNumber", pzNum);
				rdok.put("DisableWriteDocItems", Boolean.valueOf(true));
			}
			return rdok;
		}
		return rdok;
	}

	/**
	 * Builds the package return record. Its items are the base document's package items, and its
	 * totals come from them alone.
	 */
	public DataMap buildReturnDocument() throws Exception {

		DataMap rdok = super.buildDocument(false);

		rdok.put("ExtType", Integer.valueOf(0));
		
		rdok.remove("CurrencyInfo");
		// TotalToPay is the package sum only under the same package conditions that addPayment
		// uses, without the tender test; otherwise it is zero.
		if (hasPackageItems() && AppSettings.getInstance().getInvoiceSettings().getPackageWarningMode() == WarningMode.NO && (AppSettings.getInstance().getInvoiceSettings().getPackageMode() == PackageMode.YES || (AppSettings.getInstance().getInvoiceSettings().getPackageMode() == PackageMode.ASK && saleDocument.isPackageRotation())))
			rdok.put("TotalToPay", sumPackageAmount().toBigDecimal());
		else
			rdok.put("TotalToPay", AmountFactory.ZERO.toBigDecimal());
		rdok.put("WarehouseId", warehouseId);
		rdok.remove("ConnectedDocumentTable");

		rdok.remove("Value4");		
		rdok.remove("Value5");
		
		// The regular items are replaced by the package items, so this record carries only
		// packages.
		rdok.put("DocItems", rdok.getList("DocPackageItems"));
		rdok.remove("DocPackageItems");


		// OBLICZ WARTOŚĆ SUM DLA ROTACJI OPAKOWAŃ
		RecordList items = rdok.getList("DocItems");
		Amount total = AmountFactory.of(0);
		// Returned items subtract price times quantity, and other items add it. Other items also
		// move their quantity to Outflow and zero CORRECTEDDELIVERYQUANTITY. For example, 3 issued
		// at 0.50 and 2 returned at 0.50 give 1.50 − 1.00 = 0.50.
		for (int i = 0; i < items.size(); i++) {
			DataMap item = RecordUtils.toMap((DataRecord)items.get(i));
			Amount brutto = AmountFactory.of(item.getDecimal("RetailPriceNetto"));
			if (item.hasValue("isReturn") && item.getInteger("isReturn").intValue() == 1)
				total = total.subtract(brutto.multiply(AmountFactory.of(item.getDecimal("CORRECTEDDELIVERYQUANTITY"))));
			else {
				item.put("Outflow", item.getDecimal("CORRECTEDDELIVERYQUANTITY"));
				total = total.add(brutto.multiply(AmountFactory.of(item.getDecimal("CORRECTEDDELIVERYQUANTITY"))));
				item.put("CORRECTEDDELIVERYQUANTITY", AmountFactory.ZERO.toBigDecimal());
			}
		}

		// Gross and net are both set to the computed total and VAT to zero, so the rotation
		// carries no tax.
		rdok.put("TotalRetailBrutto", total.toBigDecimal());
		rdok.put("TotalRetailNetto", total.toBigDecimal());
		rdok.put("TotalRetailVat", AmountFactory.ZERO.toBigDecimal());

		if(notChangeStock) {
			rdok.put("isNotChangeStockOnPcmSynchronization", Boolean.valueOf(notChangeStock));	
		}

		rdok.put("DocumentType", Integer.valueOf(1026));

		// For an order-based invoice, DocId is dropped unless alternateMode is set, and DocNumber
		// is always dropped.
		if (sourceOrder != null) {
			if (!alternateMode)
				rdok.remove("DocId");
			rdok.put("ChangeDocumentTypeForThisId", Boolean.valueOf(true));
			rdok.remove("DocNumber");
		} else if (isStoredInvoice()) {
			ProductRef2 pzId = null;		
			String pzNum = null;
			for (LinkedDocument entry : saleDocument.getLinkedDocuments())
				if (entry.getKind() == 25) {
					pzId = entry.getId();
					pzNum = entry.getNumber();
					break;
				}
			if (pzId != null) {
				rdok.put("DocId", pzId);
				rdok.put("DocNumber", pzNum);
				rdok.put("DisableWriteDocItems", Boolean.valueOf(true));
			}
			return rdok;
		}
		return rdok;
	}

	/**
	 * Builds the invoice record itself, with type 31, buyer and seller print data, currency info,
	 * links and bank data. save reads the OnlyPackageRotation flag set here.
	 */
	public DataMap buildInvoiceDocument() throws Exception {
		DataMap rdok = super.buildDocument(false);
		
		// An empty docItems list means the sale holds only packages. save then finishes without
		// writing back an invoice number.
		if (rdok.hasValue("docItems") && rdok.getList("docItems").size() == 0) {
			rdok.put("OnlyPackageRotation", Boolean.valueOf(true));
		}

		// Dodatkowy operator
		if (sourceOrder != null && !sourceOrder.getExtraOperator().isEmpty())
			rdok.put("ExtOperatorId", sourceOrder.getExtraOperator().get().getId().asString());

		rdok.put("DocumentType", Integer.valueOf(31));
		// getBuyer() is dereferenced here, so a buyer must be set before save; loaders leave it
		// unset for non-tax payers.
		rdok.put("TaxPayerId", saleDocument.getBuyer().getId());
		rdok.put("PlatnikPodmiotPowiazany", saleDocument.getBuyer().isRelatedEntity() ? "1" : "0");

		rdok.put("TaxPayerPrintData", CustomerRecordFactory.toRecord (getCompanyRecord()));
		rdok.put("CurrencyInfo", buildCurrencyInfo());
		// Value1 is read back by the second constructor into setPaidAmount, so the saved and reloaded
		// document carry the same number.
		rdok.put ("Value1", new BigDecimal (saleDocument.getPaidAmount()));
		
		// The card code is sent only when the station sends previous codes, cardCode is non-empty,
		// and the order's loyalty receipt has a party. It is added only if no card of that party
		// matches cardCode.
		if (AppSettings.getStationConfig().isPreviousCardCodeSent() && cardCode != null && cardCode.length() > 0 && getSourceOrder() != null && getSourceOrder().getLoyaltyReceipt().getInvoiceParty() != null) {
			boolean prevCardCodeFound = false;
			for (int i = 0; i < getSourceOrder().getLoyaltyReceipt().getInvoiceParty().getCardCount(); i++) {
				if (getSourceOrder().getLoyaltyReceipt().getInvoiceParty().getCard(i).getCardCode().equals (cardCode)) {
					prevCardCodeFound = true;
					break;
				}
			}
			if (!prevCardCodeFound) 
				rdok.put ("PreviousCardCodePCLForPointsInvoiceVat", cardCode);
		}

		// An order-based invoice gets its id and number assigned by the save, and is sent with
		// status 1.
		if (sourceOrder != null) {
			rdok.remove("DocId");			
			rdok.remove("DocNumber");			
			rdok.put("Status", Integer.valueOf(1));
		} 

		// WYŁĄCZENIE AMOUNTÓW Z SUMY NETTI I BRUTTO W PRZYPADKU TRANSAKCJI OBROTU OPAKOWAŃMI
		if (AppSettings.getInstance().getInvoiceSettings().getPackageWarningMode() == WarningMode.NO && rdok.hasValue("DocPackageItems")) {
			RecordList pit = rdok.getList("DocPackageItems");
			Amount pa = AmountFactory.of(0);
			for (int i = 0; i < pit.size(); i++)
				pa = pa.add(AmountFactory.of(((DataRecord)pit.get(i)).getDecimal("RetailPriceNetto")));
			Amount sumBrutto = AmountFactory.of(rdok.getDecimal("TotalRetailBrutto"));
			Amount sumNetto = AmountFactory.of(rdok.getDecimal("TotalRetailNetto"));
			rdok.put("TotalRetailBrutto", sumBrutto.subtract(pa).toBigDecimal());
			rdok.put("TotalRetailNetto", sumNetto.subtract(pa).toBigDecimal());
		}


		// Every connected document is listed with its id and kind as an integer.
		LinkedDocument[] cheaInDoc = saleDocument.getConnectedDocuments();
		DataList idt = new DataList(ValueType.STRUCT);
		for(LinkedDocument iDoc : cheaInDoc) {
			DataMap connectedDocRow = new DataMap();
			connectedDocRow.put("DocId", iDoc.getId() );
			connectedDocRow.put("Type", Integer.valueOf(iDoc.getKind()) );
			idt.add(connectedDocRow);
		}
		rdok.put("ConnectedInDocumentTable", idt);
		rdok.put("OrderFromCustomerDocumentId", orderNumber);

		rdok.put("TotalToPay", AmountFactory.ZERO.toBigDecimal());
		rdok.put("WarehouseId", warehouseId);

		rdok.put("SklepBankNazwa", bankName);
		rdok.put("SklepKontoBankowe", bankAccount);


		return rdok;
	}

	public void setReprint(boolean reprint) {
		this.reprint = reprint;
	}
	
	/**
	 * Passes the ids on to the sync layer; a SyncException is printed and not rethrown.
	 */
	public void registerExternalInvoice(ProductRef2 fvOrderDocId, String externalFaktureId) {
		try {
			syncRunnable.registerExternalInvoice (fvOrderDocId, externalFaktureId);
		} catch (SyncException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void refresh(boolean offline) {
		// Line numbers are rebuilt after the base refresh, and a failure there is only printed.
		super.refresh(offline);
		try {
			saleDocument.renumberLines();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True at the first line that is a PACKAGE product with a tax-free rate. A line that throws is
	 * printed and skipped, so it counts as not a package.
	 */
	public boolean hasPackageItems() {
		for (int i = 0; i < saleDocument.getItemCount(); i++) {
			try {
				if (saleDocument.getItem(i).getItemView().getProductType() == ProductType.PACKAGE && saleDocument.getItem(i).getItemView().getTaxRates().isTaxFree())
					return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Adds item-view price times quantity for each tax-free PACKAGE line. For example, 3 at 0.50
	 * plus 2 at 1.00 gives 3.50. Lines that throw are skipped.
	 */
	public Amount sumPackageAmount() {
		Amount sum = AmountFactory.of(0);
		for (int i = 0; i < saleDocument.getItemCount(); i++) {
			try {
				if (saleDocument.getItem(i).getItemView().getProductType() == ProductType.PACKAGE && saleDocument.getItem(i).getItemView().getTaxRates().isTaxFree())
					sum = sum.add(saleDocument.getItem(i).getItemView().getPrice().multiply(saleDocument.getItem(i).getQuantity()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sum;
	}

	/**
	 * The complement of sumPackageAmount. It counts every other line, but uses the line's own
	 * value rather than price times quantity.
	 */
	public Amount sumNonPackageAmount() {
		Amount sum = AmountFactory.of(0);
		for (int i = 0; i < saleDocument.getItemCount(); i++) {
			try {
				if (saleDocument.getItem(i).getItemView().getProductType() != ProductType.PACKAGE || !saleDocument.getItem(i).getItemView().getTaxRates().isTaxFree())
					sum = sum.add(saleDocument.getItem(i).getValue());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sum;
	}
	
	/**
	 * Runs prepareSave, builds all records, saves them in one saveInvoice call and writes back the
	 * result. Any Throwable is logged and rethrown as DiscountException, and then finishDocument
	 * does not run and done stays false.
	 */
	@Override
	public void save() throws DiscountException {
		super.prepareSave();

		try {

			// build cash doc
			DataMap cashDocument = buildCashDocument();

			// build invoice doc
			DataMap invoiceDocument = buildInvoiceDocument();

			// relatedId is sent once as the external receipt id and then cleared, so a second save
			// does not send it again.
			if (saleDocument.getRelatedId() != null) {
				invoiceDocument.put ("IdExternalReceiptIssue", saleDocument.getRelatedId());
				saleDocument.setRelatedId((ProductRef2)null);
			}

			cashDocument.put("PonownyWydruk", Boolean.valueOf(reprint));
			invoiceDocument.put("PonownyWydruk", Boolean.valueOf(reprint));

			// Marketing documents
			if (pendingSync)
				AppContext2.getInstance().getCustomers().saveCustomer(saleDocument.getRecipient());

			DataRecord odp = null;
			if (sourceOrder != null) 
				odp = sourceOrder.getOrderRecord();

			// The return record is nested in the invoice when package lines exist and package mode
			// is YES, or ASK with rotation. Unlike addPayment, the warning mode is not checked
			// here.
			if (hasPackageItems() && (AppSettings.getInstance().getInvoiceSettings().getPackageMode() == PackageMode.YES ||
					(AppSettings.getInstance().getInvoiceSettings().getPackageMode() == PackageMode.ASK && saleDocument.isPackageRotation())))
				invoiceDocument.put ("udrObrotOpakowaniami", buildReturnDocument());

			// PayIn document
			ProductRef2 udrPaMaintDocId = null; // external pay in (not in the same transation)
			DataRecord udrPayIn = null; //payIn in the same transation

			// If the stored main form was cash, card or credit but the rebuilt form is a money
			// transfer, the existing kind 18 pay-in is passed by id. If the rebuilt form is cash,
			// card or credit, a pay-in record is built. Any other combination sends neither.
			Printer totalPayment = buildMainPayment().getType();
			if (mainPayment != null 
					&& (mainPayment.getType() == Printer.CASH || mainPayment.getType() == Printer.CARD || mainPayment.getType() == Printer.CREDIT)
					&& totalPayment == Printer.MONEY_TRANSFER)
				udrPaMaintDocId = getPayInDocumentId();
			else if (totalPayment == Printer.CASH || totalPayment == Printer.CARD || totalPayment == Printer.CREDIT) {
				// When a kind 18 link exists, the linked cash document is loaded and updated;
				// otherwise a new one is dated with the document date. Both get subtype 19, the
				// current payment block, the POS number and the buyer.
				CashDocument dokKasowa = AppContext2.createCashDocument(DataRequest.PAY_IN);
				ProductRef2 pzId = saleDocument.getLinkedId(18);
				if (pzId != null) {
					dokKasowa = AppSettings.getInstance().getShopData().getCashDocument(pzId);
				} else {
					dokKasowa.setDate (saleDocument.getDocumentDate());
				}
				dokKasowa.setSubType(19);
				dokKasowa.setPayment (saleDocument.getPaymentBlock());
				dokKasowa.setPosNumber(AppContext2.getInstance().getIdentifierFactory().getIntValue(saleDocument.getPosId()));
				dokKasowa.setCustomer (saleDocument.getBuyer());

				udrPayIn = dokKasowa.toRecord();

				// With a nested return record and an advance, a second cash document with subtype
				// 22 carries advancePayment. It reuses the kind 25 link if present, and is
				// embedded in the pay-in map under its own key.
				if (invoiceDocument.hasValue("udrObrotOpakowaniami") && advancePayment != null) {
					DataMap data = null;
					data = RecordUtils.toMap(udrPayIn);
					dokKasowa = AppContext2.createCashDocument(DataRequest.PAY_IN);

					if (saleDocument.getLinkedId(25) != null) {
						dokKasowa = AppSettings.getInstance().getShopData().getCashDocument(saleDocument.getLinkedId(25));
					} else {
						dokKasowa.setDate (saleDocument.getDocumentDate());
					}

					dokKasowa.setSubType(22);
					dokKasowa.setPayment (advancePayment);
					dokKasowa.setPosNumber(AppContext2.getInstance().getIdentifierFactory().getIntValue(saleDocument.getPosId()));
					dokKasowa.setCustomer (saleDocument.getBuyer());

					data.put("udrPaymentObrotOpakowaniami", dokKasowa.toRecord());
					udrPayIn = data;
				}
			}

			// udr starts true and becomes false only when the order's stock is already issued; it
			// is passed to buildLineItems. A failure to read the customer card is ignored and
			// leaves it null.
			boolean udr = true;
			String transId = null;
			String CustomerCard = null;
			List inventories = new ArrayList<>();
			if (sourceOrder != null) {
				udr = !sourceOrder.isStockIssued();
				inventories = sourceOrder.getInventories();
				transId = sourceOrder.getTransactionId().toString();
				try {
					CustomerCard = sourceOrder.getCustomerCard();
				} catch (Exception e) {
				}
			}

			ArrayList lineItems = buildLineItems(udr);

			if (transId != null && transId.trim().length() > 0) {
				invoiceDocument.put ("transactionUUID", transId);
			}
			if (CustomerCard != null && CustomerCard.trim().length() > 0) {
				invoiceDocument.put ("CustomerCard", CustomerCard);
			}
			// All records travel in one call. The result must carry ResultWZ for the writeback
			// below, while the package and pay-in parts are optional.
			DataRecord wynikRecord = syncRunnable.saveInvoice(cashDocument, lineItems, invoiceDocument, odp, udrPayIn, udrPaMaintDocId, orderNumber, inventories);

			// A package rotation document in the result replaces packageDocInfo, so
			// printPackageRotation and the PDF jobs use the new id and totals.
			try {
				if (wynikRecord.hasValue("obrotOpakDocId")) {
					packageDocInfo = new DataMap();

					packageDocId = wynikRecord.getRef("obrotOpakDocId");
					packageDocInfo.put ("OOid", packageDocId);
					packageDocInfo.put ("OONumber", wynikRecord.getString("OONumber"));
					packageDocInfo.put ("OOTotalBrutto", wynikRecord.getDecimal("OOTotalBrutto"));
					packageDocInfo.put ("OOTotalToPay", wynikRecord.getDecimal("OOTotalToPay"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// For a package-only sale, the method finishes here: the invoice number, id and links
			// are not written back, and no support document is registered.
			if (invoiceDocument.hasValue("OnlyPackageRotation")) {
				
				super.finishDocument();
				
				if(sourceOrder != null) {
					completionListener.actionPerformed (null);
				}
				done = true;
				
				return;
			} 

			String vatdocnr = wynikRecord.getString("DocNumber");
			ProductRef2 vatdocId = wynikRecord.getRef("DocId");

			// Registration takes the UUID, the document number and the second element of the saved
			// id as document id. An external order number is stored as text 49 under both id
			// parts.
			if (!reprint && sourceOrder != null && sourceOrder.getSupportDocuments() != null) {
				SupportDocument supportDoc = new SupportDocument(sourceOrder, DocumentKind.INVOICE_VAT);
				try {
					invoiceUuid = supportDoc.getUuid();
					supportDoc.setDocNumber (saleDocument.getDocNumber());
					supportDoc.setDocumentId (Integer.valueOf(IdentifierFactories.create().getIntArrayValue(vatdocId)[1]));
					if (cardCode != null && cardCode.length() > 0)
						supportDoc.setCardCode (cardCode);
					sourceOrder.getSupportDocuments().register (supportDoc, receiptOptions);
					if (sourceOrder.getExternalOrderNumber() != null && sourceOrder.getExternalOrderNumber().trim().length() > 0) 
						syncRunnable.saveDocumentText (Integer.valueOf(IdentifierFactories.create().getIntArrayValue(vatdocId)[0]), Integer.valueOf(IdentifierFactories.create().getIntArrayValue(vatdocId)[1]),
								Integer.valueOf(49), sourceOrder.getExternalOrderNumber());
					vatRecord = supportDoc.getVatRecord();

					// The lots and taxes are captured here so that releaseSavedLots can later hand
					// them back to the order.
					savedLots = sourceOrder.getLots() instanceof LotHolder ? ((LotHolder) sourceOrder.getLots()).getSourceLots() : new LotEntry[0];
					savedLotsAlt = sourceOrder.getLots().getReservedLots();
					savedTaxes = sourceOrder.getTaxEntries();
					savedIndex = sourceOrder.getReceiptNumber();
				} catch (RuleException iue) {
					// The rule error becomes a DocumentException, and the outer catch then wraps
					// it in DiscountException.
					throw new DocumentException(iue.getMessage());
				} catch (UnavailableException nae) {
					// An unavailable service ends save quietly, without the writeback,
					// finishDocument or done.
					return;
				}
			}

			// The kitchen step gets the station's show, confirm and send settings in that order;
			// its result is not used.
			if (AppSettings.isKitchenModuleEnabled()) {
				sendOrder(AppSettings.getStationConfig().isKitchenOrderShown(), AppSettings.getStationConfig().isKitchenOrderConfirmed(), AppSettings.getStationConfig().isKitchenOrderSent(), vatdocId);
			}

			if(sourceOrder != null) {
					completionListener.actionPerformed (null);
			}

			// The saved number and id replace the local ones, so later prints and isStoredInvoice
			// see the stored invoice.
			saleDocument.setDocNumber(vatdocnr);
			saleDocument.setId(vatdocId);

			DataRecord pzrey = wynikRecord.getRecord("ResultWZ");
			// The warehouse links are replaced with the single kind 17 document returned as
			// ResultWZ.
			saleDocument.clearWarehouseLinks();
			saleDocument.addLink(pzrey.getRef("DocId"), 17, pzrey.getString("DocNumber"));

			// The pay-in link is replaced only when the result carries one; otherwise earlier
			// links stay.
			if (wynikRecord.hasField("ResultPayIn")) {
				DataRecord prey = wynikRecord.getRecord("ResultPayIn");
				saleDocument.clearPayInLinks();
				saleDocument.addConnectedLink(prey.getRef("DocId"), 18, prey.getString("DocNumber"));
				
			}

			// Rebuilt after saving, so the next save compares against the form that was just
			// saved.
			mainPayment = buildMainPayment();
		} catch (Throwable e) {
			this.logger.log (Level.SEVERE, e.getMessage(), e);
			throw new DiscountException(e);
		}

		super.finishDocument();

		done = true;
	}

	/**
	 * Returns the lots captured by save to the order under the same guard save used. It then
	 * clears them, so a second call passes nulls and -1.
	 */
	public void releaseSavedLots(int targetLot) {
		if (!reprint && sourceOrder != null && sourceOrder.getSupportDocuments() != null) {
			sourceOrder.releaseLots (savedLots, savedLotsAlt, savedIndex, targetLot, savedTaxes);
			savedLots = null;
			savedLotsAlt = null;
			savedIndex = -1;
		}
	}
	
	public void setReceiptOptions (UpdateInfo options) {
		this.receiptOptions = options;
	}


	/**
	 * True when the stored receipt for this id has DocumentType 31. It is false when there is no
	 * id, and true when the lookup throws.
	 */
	public boolean isStoredInvoice () {
		if (saleDocument.getId() != null && !saleDocument.getId().isNull()) {
			try {
				return ((StoreDatabase) AppSettings.getInstance())
						.getReceipt (saleDocument.getId(), (Callback) null).getInteger ("DocumentType").intValue() == 31 ? true : false;
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			}
		}
		return false;
	}

	public EditorSettings getSourceOrder() {
		return sourceOrder;
	}

	/**
	 * Returns the first kind 18 linked document, or null.
	 */
	public ProductRef2 getPayInDocumentId() {
		ProductRef2 udrPaId = null;
		for (LinkedDocument rdok : getLinkedDocuments()) 
			if (rdok.getKind() == 18) {
				udrPaId = rdok.getId();
				break;
			}
		return udrPaId;
	}

	/**
	 * Builds a one-entry currency list from saleDocument's current payment block, with one map per
	 * payment form. A form map that fails to add is printed and dropped.
	 */
	private DataList buildCurrencyInfo() {
		PaymentBlock ci = saleDocument.getPaymentBlock();

		DataList pci = new DataList (ValueType.STRUCT);
		DataMap ci1 = new DataMap();
		ci1.put("Currency", ci.getCurrency().getId());
		ci1.put("CurrencyRate", ci.getRate().toBigDecimal());
		ci1.put("CurrencyCode", ci.getCurrency().getCode());
		ci1.put("Total", ci.getTotal().toBigDecimal());
		ci1.put("TotalInCurrency", ci.getTotalInCurrency().toBigDecimal());
		ci1.put("Change", ci.getChange().toBigDecimal());
		ci1.put("ChangeInCurrency", ci.getChangeInCurrency().toBigDecimal());

		DataList pft = new DataList (ValueType.STRUCT);
		PaymentBlock.Entry[] forms = ci.getForms();
		for (int i = 0; i < forms.length; i++) { 
			DataMap map = new DataMap();
			map.put("Value", forms[i].getValue().toBigDecimal()); 
			map.put("ValueInCurrency", forms[i].getValueInCurrency().toBigDecimal());
			map.put("Description", forms[i].getDescription());
			map.put("PaymentForm", forms[i].getForm().getId());
			try {
				pft.add (map);
			} catch (RecordException iue) {
				iue.printStackTrace();
			}

		}
		ci1.put("PaymentForms", pft);
		try {		
			pci.add (ci1);
		} catch (RecordException iue) {
			iue.printStackTrace();
		}
		return pci;
	}
	
	/**
	 * The paid amount as stored, the same integer that buildInvoiceDocument writes as Value1.
	 */
	public int getTotalCents() {
		return saleDocument.getPaidAmount();
	}
	
	public void setPaidAmount(int totalPaid) {
		saleDocument.setPaidAmount (totalPaid);
	}
	
	public CustomerRecord getSellerTaxPayer() {
		return saleDocument.getBuyerRecord();
	}
	
	public CustomerRecord getBuyerTaxPayer() {
		return saleDocument.getRecipientRecord();
	}

	/**
	 * Creates the factory on first use. The cast relies on viewFactory holding a SaleViewFactory,
	 * which this method ensures when it creates it.
	 */
	public SaleViewFactory getSaleViewFactory () {
		if (viewFactory == null)
			viewFactory = new SaleViewFactory(this);
		return (SaleViewFactory) viewFactory;
	}
	

	public void setDocId (ProductRef2 id) {
		saleDocument.setId(id);
	}
	/**
	 * Drops the cached settings and resets the order's details, so getInvoiceDetails rebuilds from
	 * the current order.
	 */
	public void resetDetails () {
		settingsAdapter = null;
		if(sourceOrder != null)
			sourceOrder.resetDetails();
	}

	/**
	 * Built once and cached; order details are copied only when the adapter is created.
	 */
	public SettingsSource getInvoiceDetails () {
		if (settingsAdapter == null) {
			settingsAdapter = new SettingsAdapter (this);
			applyOrderDetails (settingsAdapter);
		}
		return settingsAdapter;
	}

	/**
	 * Copies only the order's non-null header, footer and comment, so the adapter keeps its own
	 * values for missing parts.
	 */
	private void applyOrderDetails (SettingsAdapter adapter) {
		if (getSourceOrder() != null) {
			if (getSourceOrder().getHeader() != null)
				adapter.setHeader (getSourceOrder().getHeader());
			if (getSourceOrder().getFooter() != null)
				adapter.setFooter (getSourceOrder().getFooter());
			if (getSourceOrder().getComment() != null)
				adapter.setComment (getSourceOrder().getComment());
		}
	}

	/**
	 * Prints the invoice on the printer set under VATInvoiceWithoutReceipt, then the package
	 * rotation document. It returns the fiscal result, which is null on non-fiscal printers.
	 */
	public FiscalPrintResult print(boolean printReceipts, boolean isDuplicate, 
			String transIssuer, Document saleDoc, Callback conn, ReceiptKind curKind, boolean refreshCompany) throws PrintException {
		FiscalPrintResult au = null;

		// Pobranie parametru drukarki
		String printer = AppSettings.getSettings().getValue("Printers", "VATInvoiceWithoutReceipt", "DocumentPrinter1");

		// Both print records are rebuilt from the parties when refreshCompany is true. The company
		// record comes from the recipient, and the customer record from the buyer.
		CustomerRecord kontrahentA = getPrintCompany(refreshCompany);
		CustomerRecord kontrahentB = getPrintCustomer(refreshCompany);

		CompanyRecord selledB = getCompanyRecordForPrint();


		// Get sale items
		ArrayList file = new ArrayList<>();

		// In gastro mode, "set" maps a tax key to a product id. The key is "-1" when tax.isTaxFree()
		// holds, otherwise tax.getId(). Items whose key is in the map are replaced by one merged line
		// per key, and a non-numeric id stops the list through the outer catch.
		if(curKind == ReceiptKind.GASTRO) {
			try{
				HashMap set = AppSettings.getInstance().getProductSource().getProductAttributes(0);

				//add all not merged items
				for (int i = 0;i < saleDocument.getItemCount();i++) {
					SaleItem item = saleDocument.getItem(i);
					if(item.isActive()) {
						TaxRates tax = item.getTaxRates();
						if(!set.containsKey(tax.isTaxFree()? "-1" : tax.getId().toString()))
							file.add(item);
					}
				}

				//add all merged items
				for (int i = 0;i < saleDocument.getMergedItems().size();i++) {
					MergedItem mits = saleDocument.getMergedItems().get(i);
					TaxRates tax = mits.getTaxRates();
					String taxKey = tax.isTaxFree()? "-1" : tax.getId().toString();

					if(set.containsKey(taxKey)) {
						ProductRef2 itemId = IdentifierFactories.create().createIntIdentifier(Integer.valueOf((String) set.get(taxKey)).intValue());
						
						SaleItem item = saleDocument.createLine();

						ItemView vi = new ItemView(productSource.getProductRecord(itemId), viewContext);
						item.setActive(false);
						item.setItemView(vi);
						item.setQuantity(AmountFactory.ONE);
						item.setCorrectedQuantity(AmountFactory.ONE);
						item.setRetailPriceGross(mits.getValue());
						item.setValue (mits.getValue());
						item.setActive(true);
						file.add(item);
					}
				}

			}catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Outside gastro mode, tax-free package lines are left off the printout when package
			// mode is YES, or ASK with rotation. A line whose check throws is printed anyway.
			try {
				for (int i = 0;i < saleDocument.getItemCount();i++) {
					SaleItem item = saleDocument.getItem(i);
					if (item.isActive()) {
						try {
							if (!(item.getItemView().getProductType() == ProductType.PACKAGE && item.getTaxRates().isTaxFree() && (
									AppSettings.getInstance().getInvoiceSettings().getPackageMode() == PackageMode.YES ||
									(AppSettings.getInstance().getInvoiceSettings().getPackageMode() == PackageMode.ASK && saleDocument.isPackageRotation()))))
								file.add(item);
						} catch (Exception e) {
							e.printStackTrace();
							file.add(item);
						}
					}

				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (printer.equalsIgnoreCase("FiscalPrinter")) {
			// Zlecenie drukowania na drukarce fiskalnej

			RecordCursor darki = null;

			try {
				// Find printer id
				String drukarka = "";
				

				// The fiscal printer is the one whose printerid equals the first element of the
				// document id. If none matches, the name stays empty.
				int wlasciciel = IdentifierFactories.create().getIntArrayValue(saleDocument.getId())[0];

				darki = AppSettings.getInstance().getInvoiceSettings().getFiscalPrinters(true);
				while (darki.next()) {
					DataRecord darka = darki.getRecord();
					if (IdentifierFactories.create().getIntValue(darka.getRef("printerid")) == wlasciciel)
					{
						drukarka = darka.getString("name");
						break;						
					} 
				}

				darki.close();

				// Wydruk faktury VAT
				
				ProductRef2 stanowiskoPLU = saleDocument.getPosId();
				PrinterConfig printerConfig = AppSettings.getInstance().getStations().getPrinterConfig(stanowiskoPLU);
				
				SaleModule jobBuilder = new SaleModule(saleDocument, file, kontrahentA, kontrahentB, selledB, drukarka, isDuplicate);
				PrintMessage[] messages = new PrintMessage[0];
				
								
				// Fiscal mode comes from the printer settings. When printReceipts is false, the
				// user is warned and the non-fiscal template is used instead.
				boolean trybPrintera = AppSettings.getSettings().getValue("PrimaryFiscalPrinterParams", "PrintInvoiceVATMode", "NON_FISCAL").equalsIgnoreCase("FISCAL");
				
				if (trybPrintera && !printReceipts) {
					AppSettings.getInstance().showWarning("Faktura została już wydrukowana",
							"Uwaga: Faktura została już raz wydrukowana.\r\nPonowny wydruk zostanie zrealizowany przez szablon niefiskalny.");
					trybPrintera = false;
				} 

				// Any exception in the fiscal path becomes a PrintException carrying only the
				// message. The cursor is also closed in the finally block.
				au = AppSettings.getFiscalPrinter().printVatInvoice(jobBuilder, messages, false, trybPrintera, selledB, printerConfig);

				// When isPdfQueueEnabled() holds, a PDF job is queued after the fiscal print, carrying the fiscal
				// result au.getUniqueNumber().
				if (AppSettings.isPdfQueueEnabled()) {	
					
					String documentNumber = null;
			
					if (isDuplicate)
						documentNumber = Messages.getBundle().getString("TInvoiceVatDocumentEditor.Duplikat_z_dnia")
								+ DateUtils.now().format("dd.MM.yyyy");
					
					Integer paymentForm = saleDocument.getPaymentForm();
					if(paymentForm == null && AppSettings.getFiscalPrinter() != null)
						paymentForm = AppSettings.getFiscalPrinter().getDefaultPaymentForm();
					
					PrinterVatNumbers printer2VatNumbers = new PrinterVatNumbers();

					// Buduj zlecenie
					InvoicePdfJob pjb = new InvoicePdfJob(
							saleDocument,
							file,
							kontrahentA,
							kontrahentB,
							printer2VatNumbers,
							selledB, 
							transIssuer,
							saleDocument.getDocNumber(),
							paymentForm,
							documentNumber,
							au.getUniqueNumber(),
							vatRecord,saleDate, packageDocInfo);

					// Dodaj do kolejki zleceń
					PrintQueue.add (pjb);
					AppSettings.getFiscalPrinter().finishPrintout();
				}

			} catch (Exception e) {
				throw new PrintException(e.getMessage());
			} finally {
				if (darki != null) darki.close();
			}						
		} else {			
			// Create job builder for printout
			String documentNumber = null;
			
			// A duplicate gets a label made of the bundle text and today's date as dd.MM.yyyy;
			// otherwise the label is null.
			if (isDuplicate)
				documentNumber = Messages.getBundle().getString("TInvoiceVatDocumentEditor.Duplikat_z_dnia")
						+ DateUtils.now().format("dd.MM.yyyy");

			// Without a payment form on the sale, the fiscal printer's default is used, when a
			// fiscal printer exists.
			Integer paymentForm = saleDocument.getPaymentForm();
			if(paymentForm == null && AppSettings.getFiscalPrinter() != null)
				paymentForm = AppSettings.getFiscalPrinter().getDefaultPaymentForm();
			
			PrinterVatNumbers printer2VatNumbers = new PrinterVatNumbers();

			InvoicePdfJob jobBuilder = new InvoicePdfJob(
					saleDocument,
					file,
					kontrahentA,
					kontrahentB,
					printer2VatNumbers,
					selledB, 
					transIssuer,
					saleDocument.getDocNumber(),
					paymentForm,
					documentNumber,
					"",
					vatRecord,saleDate, packageDocInfo);

			// Print document
			if (printer.equalsIgnoreCase("MatrixPrinter")) {

				// The template depends on TxtTemplateSize: "A4" uses the base template,
				// "38characters" the _38 variant, and any other value the _40 variant.
				DocumentPrinterFactory printerFactory = AppContext2.getTextPrinters();

				String size = AppSettings.getSettings().getValue("DocumentPrinter", "TxtTemplateSize", "A4");

				Template tt = null; 

				if (size.equals("A4")) {
					tt = printerFactory.getTextTemplate("TxtFVAT");
				} else
				if (size.equals("38characters")) {
					tt = printerFactory.getTextTemplateVariant("TxtFVAT", "TxtFVAT_38");
				} else {
					tt = printerFactory.getTextTemplateVariant("TxtFVAT", "TxtFVAT_40");
				}

				// In this branch, a printer setting that is none of the three names prints
				// nothing.
				printerFactory.printText(tt, jobBuilder, conn);
			} else if (printer.equalsIgnoreCase("DocumentPrinter1")) {				
				AppContext2.getGraphicPrinters().printGraphic (saleDoc, jobBuilder, false, conn);
			} else if (printer.equalsIgnoreCase("DocumentPrinter2")) {			
				AppContext2.getSecondaryGraphicPrinters().printGraphic (saleDoc, jobBuilder, false, conn);
			}
		}

		// Runs after every invoice print that did not throw, and prints only when packageDocId is
		// set.
		printPackageRotation(selledB, conn);

		return au;
	}

	/**
	 * Loads the saved package rotation document and prints it, either through the document itself
	 * or through a text template when text printers are available. Errors are printed and logged,
	 * not rethrown.
	 */
	public void printPackageRotation(CompanyRecord seller , Callback conn) {
		if(seller == null)
			seller = getCompanyRecordForPrint();		
		PackageDocument wz = null;

		if (packageDocId != null) {
			// druk obrotu opakowań
			
				try {
					//Load package rotation document from database
					wz = PackageDocumentFactory.create(
							((StoreDatabase) AppSettings.getInstance()).getReceipt(packageDocId, (Callback) null),
							(StoreDatabase) AppSettings.getInstance(),
							AppSettings.getLogger(),
							AppSettings.getSystemParams(), DataRequest.INACTIVE_RECEIPT);

					// Create job builder
					DocumentDataSource jobBuilder = DocumentDataSources.of(new DataSourceSpec(DataSourceTypes.PACKAGE_ROTATION));

					// Msg console for printing tasks
					ProgressWindow messageConsole = ProgressDialogs.instance().open ("Wydruk dokumentu obrotu opakowaniami", 100, true,false,false,false);
					DocumentPrinterFactory printerFactory = AppContext2.getTextPrinters();

					if (!printerFactory.isAvailable()) 
						//Normal printing
						wz.printTo(jobBuilder, messageConsole, seller, true);
					else {
						//Pdf 2 txt printing
						String size = AppSettings.getSettings().getValue("DocumentPrinter", "TxtTemplateSize", "A4");

						Template tt = null; 

						// Same size choice as the invoice text template: A4, 38 characters,
						// otherwise the 40 variant.
						if (size.equals("A4")) {
							tt = printerFactory.getTextTemplate("TxtPackageRotation");
						} else
						if (size.equals("38characters")) {
							tt = printerFactory.getTextTemplateVariant("TxtPackageRotation", "TxtPackageRotation_38");
						} else {
							tt = printerFactory.getTextTemplateVariant("TxtPackageRotation", "TxtPackageRotation_40");
						}
						printerFactory.printText (tt, wz.createDocument(jobBuilder, seller, true), conn);
					}	        	
				} catch (Exception e) {
					e.printStackTrace();
					logger.log(Level.WARNING, e.getMessage(), e);
				}
			
		}
	}
	
	/**
	 * Overrides the bank data for printing and for the saved invoice record; empty strings leave
	 * the seller's own data in place.
	 */
	public void setBankData(String bankName, String bankAccount) {
		this.bankName = bankName;
		this.bankAccount = bankAccount;
	}
	
	public String getBankAccount() {
		return this.bankAccount;
	}


	/**
	 * The seller comes from central company data when that option is set, and otherwise from the
	 * local company. Non-empty bank fields set on this invoice replace the seller's.
	 */
	private CompanyRecord getCompanyRecordForPrint() {
		CompanyRecord seller = null;
		if (Settings.getInstance().useCentralCompanyData()) {
			try {
				seller = AppSettings.getInstance().getShopData().getCompanyRecord();
			} catch (StorageException asn) {
				asn.printStackTrace();
			}
		} else
			seller = company;
		
		if (!bankAccount.isEmpty())
			seller.setBankAccount(bankAccount);
		if (!bankName.isEmpty())
			seller.setBankName(bankName);

		return seller;
	}

	/**
	 * Uses the buyer record already stored, unless it is null or override is true; then it is
	 * built from the buyer party. If building fails, the earlier value is returned.
	 */
	public CustomerRecord getPrintCustomer(boolean override) {
		CustomerRecord csForPrintCustomer = saleDocument.getBuyerRecord();
		if (csForPrintCustomer == null || override) {
			try {
				csForPrintCustomer = CustomerRecordFactory.create(
						saleDocument.getBuyer(),
						(ItemContext)null);
			} catch (RecordException iue) {
				iue.printStackTrace();
			}
		} 
		return csForPrintCustomer;
	}

	/**
	 * Same rule as getPrintCustomer, but for the recipient.
	 */
	public CustomerRecord getPrintCompany(boolean override) {
		CustomerRecord csForPrintCompany = saleDocument.getRecipientRecord();
		if (csForPrintCompany == null || override) {
			try {
				csForPrintCompany = CustomerRecordFactory.create(
						saleDocument.getRecipient(),
						(ItemContext)null);
			} catch (RecordException iue) {
				iue.printStackTrace();
			}
		} 
		return csForPrintCompany;
	}
	
	@Override
	public SaleViewBase getSaleController() {
		return getSaleViewFactory();
	}

	/**
	 * Created once and reused; getPrintJobB does the same with the gastro controller.
	 */
	public SaleController getPrintJobA() {

		if(printJob_A == null)
			printJob_A = new NormalSaleController(this, this.context, CustomerRecordFactory.forContext(settingsData));
		return printJob_A;	
	}

	public SaleController getPrintJobB() {

		if(printJob_B == null)
			printJob_B = new GastroSaleController(this, this.context, CustomerRecordFactory.forContext(settingsData));
		return printJob_B;	
	}

	/**
	 * False unless the document date is in the current month and year. Then it is true when no
	 * closed period is set, or when the date is after it. Any error in that check becomes a
	 * LotServiceException.
	 */
	public boolean isDocumentFinalized () throws LotServiceException {
		if (!isTotalsMatching()) 
			return false;

		try {
			DatePeriod dpUdrCfg = AppSettings.getInstance().getInvoiceSettings().getClosedPeriod();
			if (dpUdrCfg == null || getDocumentDate().compareTo( dpUdrCfg ) > 0)
				return true;
			return false;

		} catch (Throwable ex) {
			throw new LotServiceException(ex.getMessage(), ex);
		}

	}

	/**
	 * True only when the document's month and year both equal the current ones. For example, month
	 * 5 with current month 6 gives false, and the same month in a different year also gives false.
	 */
	public boolean isTotalsMatching () {
		int company_month = getDocumentDate().getMonth();
		int now_month = DateUtils.now().getMonth();
		int company_year = getDocumentDate().getYear();
		int now_year = DateUtils.now().getYear();
		if ((company_month != now_month) && (company_year == now_year))		
			return false;
		if (company_year != now_year)
			return false;
		return true;
	}

	/**
	 * The threshold is the first day of the current month at 00:00:01, unless the session has a
	 * locked period for the default POS. An issue date before the threshold gives false, and any
	 * exception gives true.
	 */
	public boolean isDateValid () {

		DatePeriod dpLockedPeriod = DateUtils.now();
		DatePeriod lockedUdrPaMaintLockedPeriod = null;
		try {
			lockedUdrPaMaintLockedPeriod = DateUtils.of(dpLockedPeriod.getYear(), dpLockedPeriod.getMonth(), 1, 0,  0, 1);
			DatePeriod opDatePeriod = AppContext2.getInstance().getSession().getLockedPeriod(IdentifierFactories.create().getIntValue(AppSettings.getInstance().getDefaultPos()));

			if (opDatePeriod != null)
				lockedUdrPaMaintLockedPeriod = opDatePeriod;

		} catch (Exception e) {
			return true;
		}

		if (getIssueDate().compareTo(lockedUdrPaMaintLockedPeriod) < 0 )
			return false;
		return true;
	}

	/**
	 * True only when a settlement exists and is not settled.
	 */
	public boolean hasPendingBalance () {
		if (getSettlement() != null && !getSettlement().isSettled()) 
			return true;
		return false;
	}

	@Override
	public void finishDocument() throws DiscountException {
		super.finishDocument();
	}

	/**
	 * False only when invoices go to the fiscal printer and that printer's status says invoices
	 * are not supported.
	 */
	public boolean canPrintVatInvoice() throws PrinterException {
		final boolean A_invoiceWithoutReceipt = AppSettings.getSettings().getValue("Printers", "VATInvoiceWithoutReceipt", "DocumentPrinter1").equalsIgnoreCase("FiscalPrinter");
		if(A_invoiceWithoutReceipt && !AppSettings.getFiscalPrinter().getStatus().isInvoiceSupported())
			return false;
		return true;
	}

	public VatRecord getVatRecord() {
		return vatRecord;
	}

	/**
	 * Asks first when the confirm flag is set, and a non-YES answer returns false. It sends only
	 * for an order marked as a kitchen order, and any exception during sending gives false.
	 */
	private boolean sendOrder(boolean canShow, boolean skipRefreshOrdersList, boolean canSend, ProductRef2 vatDocId ) {
		if (canShow) { 
			if (skipRefreshOrdersList) {
				if (receiptOptions.ask (Messages.getBundle().getString("TVEReceipt.Pytanie"), 
						Messages.getBundle().getString("TVEReceipt.Czy_wyslac_zamowienie_do_kuchni"))
						!= Dbmode.YES)
					return false;
			}
			boolean showed = false;
			if (sourceOrder != null && sourceOrder.isKitchenOrder())
				try {
					showed = sourceOrder.sendToKitchen (true, canSend, false, vatDocId);
				} catch (Exception e) { }
			return showed;
		}
		return false;
	}

	public boolean isAlternateMode() {
		return alternateMode;
	}

	/**
	 * Set before adding payments or saving, since addPayment and buildReturnDocument read it.
	 */
	public void setAlternateMode(boolean is) {
		this.alternateMode = is;
	}
}
