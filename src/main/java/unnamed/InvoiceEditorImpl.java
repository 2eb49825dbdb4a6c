/*
 * Builds and prints a VAT invoice from one or more sales receipts. The editor owns an
 * InvoiceDocument and passes most getters and setters straight to it. setItemDiscount copies
 * receipt lines into invoice lines, applyDiscount carries receipt discounts over, and
 * getPaymentSummary with redistributeDiscounts turns receipt payments into invoice payments.
 * printInvoice runs checkInvoiceReady, saves the invoice through the shop's ReceiptProcessor,
 * takes the number and any packaging-rotation data from the saved record, prints through
 * printDocument, and then finishes the print context. receiptIdMap links scaled amounts to
 * identifiers for updateReceiptDiscount, getRecordFor and hasReceipt.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import pl.com.galnolix.cashierevents.CashierEventListener;
import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pos72db.DataSourceTypes;
import pl.com.galnolix.pos72db.SystemOption;

class InvoiceEditorImpl implements InvoiceEditor {

	/**
	 * Package-private because the helpers, adapters and document model are all built with this
	 * editor and work on the same document.
	 */
	InvoiceDocument invoice;
	
	private InvoiceConfig config = null;
	
	/**
	 * Set from the constructors' fullInvoice argument and only reported back through isCopy.
	 */
	private boolean copyMode = false;
	
	private ItemLine customerRepository = null;

	/**
	 * Session context created by every constructor. The items and VAT adapters build their record
	 * factories from it, and finishOperation ends it once printing is done.
	 */
	private ItemContext printJob = null;

	/**
	 * When true, checkInvoiceReady accepts an invoice with no receipts, and printInvoice reports
	 * an empty first receipt as a print error rather than RECEIPT_EMPTY.
	 */
	private boolean reprint = false;

	/**
	 * When non-null, printDocument also prints a packaging-rotation document, and InvoicePrintData
	 * is told that there is one. printInvoice fills it from the saved record, or setPackagingDocId
	 * sets it.
	 */
	private ProductRef2 packagingDocId = null;

	private DataMap packagingInfo = null;

	private boolean autoFill = false;

	/**
	 * Keys are amounts multiplied by AmountFactory.SCALE and truncated to int, so lookups must
	 * scale the same way.
	 */
	private Map<Integer, ProductRef2> receiptIdMap;

	private Cashier operator = null;

	private CompanyRecord paymentDetails = null;

	private String series = "";

	/**
	 * When true, printInvoice stores the invoice customer as the session's last customer before
	 * saving.
	 */
	boolean reissued = false;

	private ReceiptProcessor shopSettings = null;

	private TableAdapter itemsAdapter = null;
	private TableAdapter vatAdapter = null;

	SaleSettings payerDetails = null;

	private DocumentView documentView = null;

	private String externalReceiptId = "";
	
	/**
	 * Set only by the constructor that takes an existing invoice. While it is set, setSaleDate
	 * leaves the sale date unchanged.
	 */
	private boolean fixedPayer = false;

	private TaxRate[] taxRates = null;

	private CashierEventListener eventLog = null;

	/**
	 * The fiscal printer receives this flag directly. The other printers get a duplicate line with
	 * today's date instead.
	 */
	private boolean copyPrinted = false;

	ItemsHelper itemsHelper = null;

	PricingHelper pricingHelper = null;

	private StockHelper stockHelper = null;

	/**
	 * Starts an invoice from a single receipt. The receipt's customer becomes the payer, the
	 * cashier is recorded, and the receipt's discount is carried onto receipt 0.
	 */
	public InvoiceEditorImpl(ItemLine customerRepository, ShopContext shop,
	                         String seriesName, Cashier cashier,
	                         ReceiptRecord receipt,
	                         CashierEventListener eventLog, boolean autoFill,
	                         Map<String, String> receiptIdMap, String[] vni,
	                         boolean fullInvoice) {
		
		config = new InvoiceHelper(this, vni);
		
		this.copyMode = fullInvoice;
		
		shopSettings = shop.getReceiptProcessor();

		this.series = Integer.toString(receipt.getNumber().intValue());

		operator = cashier;
		invoice = new InvoiceDocument();
		// A receipt without a customer leaves the payer unset, so checkInvoiceReady will refuse to
		// print until one is chosen.
		if (receipt.getCustomer() != null)
			invoice.setPayer(receipt.getCustomer());
		
		invoice.validateReceipt(receipt);

		invoice.addReceipt(receipt);
		((DocumentBase) invoice).setCashier(cashier);
		this.series = seriesName;

		// This document model is given the receipt, while the payer-only constructor passes the
		// editor itself.
		this.documentView = new DocumentModel(this, shop, receipt);

		taxRates = shopSettings.getTaxRates();
		this.eventLog = eventLog;
		this.autoFill = autoFill;

		loadReceiptIdMap(receiptIdMap);

		// Method 2 moves the whole receipt discount onto receipt 0. Failures are only printed, so
		// construction still completes without the discount.
		if (receipt.getDiscount() != AmountFactory.ZERO) {
			try {
				applyDiscount(0, 2);
			} catch (InvoiceException e) {
				e.printStackTrace();
			} catch (ArithmeticException e) {
				e.printStackTrace();
			} catch (ReceiptAccessException e) {
				e.printStackTrace();
			}
		}
		
		this.customerRepository = customerRepository;

		// Done last, after the document and settings are in place. The adapters created later
		// depend on this context.
		this.printJob = AppContext2.getInstance().getSession().createContext();
	}

	/**
	 * Starts an empty invoice with no receipt. Receipts are added later through addReceipt, and
	 * the payer details come from the caller.
	 */
	public InvoiceEditorImpl(ItemLine customerRepository, ShopContext shop,
	                         String seriesName, Cashier cashier,
	                         CashierEventListener eventLog,
	                         SaleSettings payerDetails,
	                         boolean autoFill,
	                         Map<String, String> receiptIdMap, String[] vni,
	                         boolean fullInvoice) {

		config = new InvoiceHelper(this, vni);
		
		this.copyMode = fullInvoice;
		
		this.payerDetails = payerDetails;

		shopSettings = shop.getReceiptProcessor();

		this.series = seriesName;

		operator = cashier;
		invoice = new InvoiceDocument();
		((DocumentBase) invoice).setCashier(cashier);

		this.documentView = new DocumentModel(this, shop, this);

		taxRates = shopSettings.getTaxRates();
		this.eventLog = eventLog;
		this.autoFill = autoFill;

		loadReceiptIdMap(receiptIdMap);
		
		this.customerRepository = customerRepository;

		this.printJob = AppContext2.getInstance().getSession().createContext();
	}

	/**
	 * Wraps an invoice that already exists and fixes its payer, sale date and due date. The
	 * receipt-id map, the document view and autoFill are not set up here.
	 */
	public InvoiceEditorImpl(InvoiceDocument invoice, ShopContext shop,
	                         ItemLine customerRepository,
	                         InvoiceParty payer,
	                         String seriesName, Cashier cashier,
	                         String externalId, DatePeriod saleDate,
	                         CompanyRecord paymentDetails,
	                         DatePeriod dueDate,
	                         CashierEventListener eventLog,
	                         SaleSettings payerDetails,
	                         String[] vni,
	                         boolean fullInvoice) {

		config = new InvoiceHelper(this, vni);
		
		this.copyMode = fullInvoice;
		
		shopSettings = shop.getReceiptProcessor();

		fixedPayer = true;
		
		this.payerDetails = payerDetails;

		this.invoice = invoice;
		this.series = seriesName;

		invoice.setPayer(payer);

		invoice.setSaleDate(saleDate);
		invoice.setDueDate(dueDate);

		((DocumentBase) invoice).setCashier(cashier);
		this.operator = cashier;

		this.externalReceiptId = externalId;

		taxRates = shopSettings.getTaxRates();
		this.paymentDetails = paymentDetails;
		this.eventLog = eventLog;
		
		this.customerRepository = customerRepository;

		this.printJob = AppContext2.getInstance().getSession().createContext();
	}

	@Override
	public DocumentView getDocumentView() {
		return this.documentView;
	}

	// the buyer is the invoice's customer (applyPayer sets it)
	@Override
	public InvoiceParty getBuyer() {
		return invoice.getCustomer();
	}

	/**
	 * The order is: validate, load shop data, save, keep packaging data, log, print, finish. A
	 * save failure throws before anything is printed.
	 */
	@Override
	public void printInvoice(Callback poolDBConnection)
			throws InvoiceException {
		checkInvoiceReady();

		try {
			// Refreshed on every print because getCompany falls back to it when central company
			// data is off.
			paymentDetails = shopSettings.getShopRecord();
		} catch (StorageException exc) {
			throw new InvoiceException(InvoiceErrorCode.INVOICE_NO_SHOPINFO, exc);
		}

		try {
			// Only the first receipt's line count is checked. A later receipt may still be empty.
			if (invoice.getReceiptCount() <= 0
					|| invoice.getReceipt(0).getLineCount() <= 0) {
				if (reprint)
					throw new InvoiceException(InvoiceErrorCode.INVOICE_PRINT_ERROR,
							"Ponowny wydruk faktury nie jest mo\u017cliwy");
				else
					throw new InvoiceException(InvoiceErrorCode.RECEIPT_EMPTY);
			}

			if (reissued) {
				AppContext2.getInstance().getSession()
						.setLastCustomer(invoice.getCustomer());
			}

			// Saving returns the stored record, which carries the assigned invoice number and any
			// packaging-rotation section.
			DataRecord invoiceData = shopSettings.saveInvoice(getInvoiceData());

			try {
				// Packaging data is optional. Any failure while reading it is only printed, and
				// the invoice still prints without it.
				if (invoiceData.hasField("obrotOpakowaniami")
						&& invoiceData.getRecord("obrotOpakowaniami")
								.hasField("ooID")) {
					packagingInfo = new DataMap();
					packagingDocId = invoiceData
							.getRecord("obrotOpakowaniami").getRef(
									"ooId");
					packagingInfo.put("OOid", packagingDocId);
					packagingInfo.put("OONumber", invoiceData.getRecord(
							"obrotOpakowaniami").getString("OONumber"));
					packagingInfo.put("OOTotalBrutto", invoiceData.getRecord(
							"obrotOpakowaniami").getAmount("OOTotalBrutto"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			String invoiceNumber = invoiceData.getString("InvoiceNumber");
			// Writes the saved values back into the document, so the print that follows shows what
			// was stored.
			invoice.applySavedData(invoiceData);
			// One event per receipt with its gross value. A listener failure is ignored so that it
			// cannot stop the print.
			if (eventLog != null) {
				try {
					for (int i = 0; i < invoice.getReceiptCount(); i++)
						eventLog.invoiceCreated(operator.getId(),
								invoice.getReceipt(i).getReceiptId(), invoiceNumber, invoice
										.getReceipt(i).getGrossValue());
				} catch (Exception exc) {
				}
			}

			poolDBConnection.setMessage(Messages.getBundle().getString(
					"TReceiptInvoiceEditor.Wydruk_faktury")
					+ invoiceNumber);

			// printFirst is true, so both party records are rebuilt from the current parties
			// rather than taken from the stored ones.
			printDocument(poolDBConnection, invoiceNumber, true);
			finishOperation();
		} catch (StorageException exc) {
			throw new InvoiceException(InvoiceErrorCode.INVOICE_DB_SAVE_ERROR, exc);
		} catch (RecordException exc) {
			throw new InvoiceException(InvoiceErrorCode.INVOICE_DATA_ERROR, exc);
		} catch (PrintException exc) {
			throw new InvoiceException(InvoiceErrorCode.INVOICE_PRINT_ERROR, exc);
		} catch (ReceiptAccessException exc) {
			throw new InvoiceException(InvoiceErrorCode.INVOICE_DB_SAVE_ERROR, exc);
		}
	}

	/**
	 * Picks the output from the Printers/VATInvoice setting, which defaults to DocumentPrinter1.
	 * The options are FiscalPrinter, MatrixPrinter, DocumentPrinter1 and DocumentPrinter2, matched
	 * ignoring case. Any other value prints no invoice but can still print the packaging document.
	 */
	@Override
	public void printDocument(Callback poolDBConnection,
	                          String invoiceNumber, boolean printFirst)
			throws PrintException {
		String primaryPrinter = AppSettings.getSettings().getValue("Printers",
				"VATInvoice", "DocumentPrinter1");

		boolean drukujNarzut = AppSettings
				.getSettings()
				.getBoolean("PrimaryFiscalPrinterParams", "DrukujNarzut", true);

		CustomerRecord customerRecord = getCustomerRecord(printFirst);
		CustomerRecord sellerRecord = getSellerRecord(printFirst);
		CompanyRecord shopRecord = getCompany();


		if (primaryPrinter.equalsIgnoreCase("FiscalPrinter")) {
			// A PrintVATMode equal to FISCAL, which is also the default, marks the print as a
			// sales transaction for the fiscal printer.
			boolean isSalesTransaction = AppSettings
					.getSettings()
					.getValue("PrimaryFiscalPrinterParams", "PrintVATMode",
							"FISCAL").equalsIgnoreCase("FISCAL");
			AppSettings.getFiscalPrinter().printInvoice(this.invoice, customerRecord,
					sellerRecord, invoiceNumber, shopRecord,
					isSalesTransaction, this.copyPrinted);
		} else {

			String copyDate = null;

			if (this.copyPrinted) {
				DateUtils dateUtils = DateUtils.getInstance();
				copyDate = Messages.getBundle().getString(
						"TReceiptInvoiceEditor.Duplikat_z_dnia")
						+ dateUtils.format("dd.MM.yyyy");
			}

			InvoicePrintData data = new InvoicePrintData(invoice, customerRecord,
					sellerRecord, shopRecord, invoiceNumber, series, operator
							.getName(), copyDate, drukujNarzut,
					packagingDocId == null, packagingInfo);

			if (primaryPrinter.equalsIgnoreCase("MatrixPrinter")) {
				DocumentPrinterFactory factory = AppContext2.getTextPrinters();
				Template template = null;
				String templateSize = AppSettings.getSettings().getValue(
						"DocumentPrinter", "TxtTemplateSize", "A4");
				// A4 selects the base text template and "38characters" selects the 38-column
				// variant. Any other size falls to the 40-column variant.
				if (templateSize.equals("A4"))
					template = factory.getTextTemplate("TxtFOdb");
				else if (templateSize.equals("38characters"))
					template = factory.getTextTemplateVariant("TxtFOdb", "TxtFOdb_38");
				else
					template = factory.getTextTemplateVariant("TxtFOdb", "TxtFOdb_40");
				factory.printText(template, data,
						poolDBConnection);
			} else if (primaryPrinter.equalsIgnoreCase("DocumentPrinter1")) {
				DocumentPrinterFactory factory = AppContext2.getGraphicPrinters();
				Document document = null;
				String templateSize = AppSettings.getSettings().getValue(
						"DocumentPrinter", "GraphicTemplateSize", "A4");
				// A4 and 80mm map to their own paper sizes. Any other value gets the narrow size.
				if (templateSize.equals("A4"))
					document = factory.getGraphicTemplate("FOdb",
							PaperSize.a4());
				else if (templateSize.equals("80mm"))
					document = factory.getGraphicTemplate("FOdb",
							PaperSize.roll80mm());
				else
					document = factory.getGraphicTemplate("FOdb",
							PaperSize.narrow());
				factory.printGraphic(document, data, false,
						poolDBConnection);
			} else if (primaryPrinter.equalsIgnoreCase("DocumentPrinter2")) {
				DocumentPrinterFactory factory = AppContext2.getSecondaryGraphicPrinters();
				Document document = null;
				String templateSize = AppSettings.getSettings().getValue(
						"DocumentPrinter", "GraphicTemplateSize", "A4");
				// The secondary printer knows only A4. Every other size, 80mm included, prints on
				// narrow paper.
				if (templateSize.equals("A4"))
					document = factory.getGraphicTemplate("FOdb",
							PaperSize.a4());
				else
					document = factory.getGraphicTemplate("FOdb",
							PaperSize.narrow());
				factory.printGraphic(document, data, false,
						poolDBConnection);
			}
		}

		// The packaging document is read back from the store by its id.
		if (packagingDocId != null) {
			try {
				PackageDocument pdf = PackageDocumentFactory
						.create(((StoreDatabase) AppSettings
								.getStore()).getReceipt(packagingDocId, (Callback) null),
								(StoreDatabase) AppSettings
										.getStore(),
								AppSettings.getSessionData(), AppSettings
										.getSystemParams(),
								DataRequest.INACTIVE_RECEIPT);

				DocumentDataSource source = DocumentDataSources
						.of(new DataSourceSpec(
								DataSourceTypes.PACKAGE_ROTATION));

				ProgressWindow progress = ProgressDialogs.instance()
						.open("Wydruk dokumentu obrotu opakowaniami", 100,
								true, false, false, false);

				DocumentPrinterFactory factory = AppContext2.getTextPrinters();

				// Without a text printer, the packaging document prints through its own printTo
				// path. Errors anywhere in this block are only printed, so the invoice print still
				// counts as successful.
				if (!factory.isAvailable()) {
					pdf.printTo(source, progress, shopRecord, true);
				} else {
					Template template = null;
					String templateSize = AppSettings.getSettings().getValue(
							"DocumentPrinter", "TxtTemplateSize", "A4");
					if (templateSize.equals("A4"))
						template = factory.getTextTemplate("TxtPackageRotation");
					else if (templateSize.equals("38characters"))
						template = factory.getTextTemplateVariant("TxtPackageRotation",
								"TxtPackageRotation_38");
					else
						template = factory.getTextTemplateVariant("TxtPackageRotation",
								"TxtPackageRotation_40");

					factory.printText(template, pdf.createDocument(source, shopRecord,
							true), poolDBConnection);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Company data comes from central shop data or from the shop record loaded in printInvoice. A
	 * bank account or bank name set on the invoice overrides the stored value when it is not
	 * empty.
	 */
	private CompanyRecord getCompany() {
		CompanyRecord company = null;
		
		if (SettingsSource.getSettings().useCentralCompanyData())
			try {
				company = AppSettings.getStore().getShopData().getCompanyRecord();
			} catch (StorageException e) {
				e.printStackTrace();
			}
		else
			company = paymentDetails;

		if (!invoice.getBankAccount().isEmpty())
			company.setBankAccount(invoice.getBankAccount());
		if (!invoice.getBankName().isEmpty())
			company.setBankName(invoice.getBankName());

		return company;
	}

	/**
	 * Starts from the invoice's stored payer record. When printFirst is true, it builds a fresh
	 * record from the payer party, keeping the stored one if that fails.
	 */
	private CustomerRecord getSellerRecord(boolean printFirst) {
		CustomerRecord sellerRecord;

		{
			sellerRecord = invoice.getPayerRecord();
			if (printFirst)
				try {
					sellerRecord = CustomerRecordFactory.create(invoice.getPayer(),
							null);
				} catch (RecordException exc) {
					exc.printStackTrace();
				}
		}
		return sellerRecord;
	}

	/**
	 * Works the same way as getSellerRecord, but for the customer.
	 */
	private CustomerRecord getCustomerRecord(boolean printFirst) {

		CustomerRecord customerRecord = invoice.getCustomerRecord();
		if (printFirst) {
			try {
				customerRecord = CustomerRecordFactory.create(invoice.getCustomer(), null);
			} catch (RecordException exc) {
				exc.printStackTrace();
			}
		}
		return customerRecord;
	}

	/**
	 * Checks run in this order: receipts (skipped on reprint), customer, payer, products, then
	 * document-type rules. For rrkDlaOsobyFizycznej the payer must have isPerson() true, and null
	 * counts as not a person. For rrkFakturaDoParagonuZNIP the payer's NIP must validate against
	 * the invoice.
	 */
	private void checkInvoiceReady() throws InvoiceException {
		if (!reprint && invoice.getReceiptCount() == 0)
			throw new InvoiceException(InvoiceErrorCode.INVOICE_RECEIPT_MUST_BE_SET);

		if (invoice.getCustomer() == null)
			throw new InvoiceException(InvoiceErrorCode.INVOICE_CUSTOMER_MUST_BE_SET);
		if (invoice.getPayer() == null)
			throw new InvoiceException(InvoiceErrorCode.INVOICE_PAYER_MUST_BE_SET);

		if (!invoice.hasProducts())
			throw new InvoiceException(InvoiceErrorCode.NO_PRODUCT_ON_INVOICE);

		if (getPayerType() == DocumentTypeCode.rrkDlaOsobyFizycznej
				&& (invoice.getPayer().isPerson() == null
						|| !invoice.getPayer().isPerson()))
			throw new InvoiceException(InvoiceErrorCode.CUSTOMER_IS_NOT_PERSON);
		else if (getPayerType() == DocumentTypeCode.rrkFakturaDoParagonuZNIP
				&& invoice.checkPayerNip(invoice.getPayer()) != ValidationResult.Ok) {
			throw new InvoiceException(InvoiceErrorCode.PAYER_NIP_NOT_COMPATIBLE);
		} else if (getPayerType() == DocumentTypeCode.rrkDlaOsobyFizycznej) {
			boolean isOk = true;

			if ((invoice.getPayerNip() == null || invoice.getPayerNip()
					.length() == 0)
					&& invoice.getPayer().getNip() != null
					&& invoice.getPayer().getNip()
							.length() > 0) {
				isOk = hasCompatibleNip();
			}

			if (!isOk)
				throw new InvoiceException(InvoiceErrorCode.PAYER_NIP_NOT_COMPATIBLE);
		}
	}

	/**
	 * True when the store parameter for this option under "_pcm" differs from "0", ignoring case.
	 * Any failure while reading it gives false.
	 */
	public boolean hasCompatibleNip() {
		boolean isOk = false;

		try {
			if (0 != AppSettings
					.getStore()
					.getParameters()
					.getValue(
							"_pcm",
							SystemOption.SprzedazFaktDoParCzynnyPodatnikOsobaFiz
									.toString()).compareToIgnoreCase("0"))
				isOk = true;
		} catch (Throwable t) {

		}
		return isOk;
	}

	private DataRecord getInvoiceData() {
		return invoice.toDataRecord();
	}

	@Override
	public void completeOperation() {
		finishOperation();
	}

	/**
	 * Ends the print context. This runs after a successful print and again whenever
	 * completeOperation is called.
	 */
	private void finishOperation() {
		if (printJob != null) {
			printJob.finish();
		}
	}

	@Override
	public DatePeriod getSaleDate() {
		return invoice.getSaleDate();
	}

	@Override
	public TableAdapter getItemsAdapter() {
		// Created on first use and reused after that, so it keeps the print context that exists at
		// that moment.
		if (itemsAdapter == null) {
			itemsAdapter = new ItemsAdapter(this, customerRepository, CustomerRecordFactory.forContext(printJob));
		}

		return itemsAdapter;
	}

	@Override
	public TableAdapter getVatAdapter() {
		if (vatAdapter == null) {
				vatAdapter = new VatAdapter(this, customerRepository, CustomerRecordFactory.forContext(printJob));
		}

		return vatAdapter;
	}

	@Override
	public void setSaleDate(DatePeriod theDate) {
		// Ignored for an invoice whose payer is fixed, so its sale date stays as the constructor
		// set it.
		if (!fixedPayer)
			invoice.setSaleDate(DateUtils.fromDate(theDate));
	}

	@Override
	public void setPackagingDocId(ProductRef2 packagingDocId) {
		this.packagingDocId = packagingDocId;
	}

	@Override
	public void setPackagingInfo(DataMap packagingInfo) {
		this.packagingInfo = packagingInfo;
	}

	/**
	 * The helper is created lazily and kept, so every caller shares one helper bound to this
	 * editor.
	 */
	final ItemsHelper getItemsHelper() {
		if (itemsHelper == null)
			itemsHelper = new ItemsHelper(this);
		return itemsHelper;
	}

	final PricingHelper getPricingHelper() {
		if (pricingHelper == null)
			pricingHelper = new PricingHelper(this);
		return pricingHelper;
	}

	@Override
	public TaxRate[] getTaxRates() {
		return taxRates;
	}

	public void applyDiscounts(DiscountRule[] discountRules) {
		invoice.setPayments(discountRules);
	}

	@Override
	public void setDueDate(DatePeriod theDate) {
		invoice.setDueDate(theDate);
	}

	@Override
	public DatePeriod getDueDate() {
		return invoice.getDueDate();
	}

	/**
	 * Only upper bounds are checked here. A negative index reaches the document, and every access
	 * failure, at either level, becomes NO_SUCH_ITEM.
	 */
	@Override
	public ReceiptLine getItemAt(int receiptIndex, int itemIndex)
			throws InvoiceException {
		try {
			if (receiptIndex >= invoice.getReceiptCount()
					|| itemIndex >= invoice.getReceipt(receiptIndex).getLineCount())
				throw new InvoiceException(InvoiceErrorCode.NO_SUCH_ITEM);
			else {
				try {
					return invoice.getReceipt(receiptIndex).getLine(
							itemIndex);
				} catch (ReceiptAccessException e) {
					throw new InvoiceException(InvoiceErrorCode.NO_SUCH_ITEM);
				}
			}
		} catch (ReceiptAccessException e) {
			throw new InvoiceException(InvoiceErrorCode.NO_SUCH_ITEM);
		}
	}

	@Override
	public int getItemQuantity(int receiptIndex) throws InvoiceException {
		// Gives the number of lines on one receipt, not a quantity of goods.
		try {
			return invoice.getReceipt(receiptIndex).getLineCount();
		} catch (ReceiptAccessException e) {
			e.printStackTrace();
			throw new InvoiceException(InvoiceErrorCode.NO_SUCH_ITEM);
		}
	}

	@Override
	public void clearItems() {
		while (invoice.getLineCount() > 0)
			invoice.removeLine(0);
	}

	/**
	 * Copies one receipt line into a new invoice line whose value is theDiscount. Deposit and
	 * package-return lines are skipped. The line is added only as the last step, so any failure
	 * leaves the invoice unchanged and throws INVOICE_DATA_ERROR.
	 */
	@Override
	public void setItemDiscount(int receiptIndex, int itemIndex,
	                            Amount theDiscount) throws InvoiceException {

		InvoiceLine item = this.invoice.createLine(receiptIndex);

		try {
			ReceiptRecord receipt = this.getReceiptRecord(receiptIndex);
			ReceiptLine line = this.getItemAt(receiptIndex, itemIndex);

			if (line.isDeposit() || line.isPackageReturn())
				return;

			item.setProduct(line.getProduct());
			item.setRebate(AmountFactory.ZERO);

			item.setTaxRate(line.getTaxRate());
			item.setPriceLocked(line.isPriceLocked());
			item.setUnitPrice(line.getUnitPrice());
			item.setBasePrice(line.getBasePrice());
			item.setValue(theDiscount);
			// A quantity problem with the final price or quantity is ignored, and the line keeps
			// whatever was set before.
			try {
				item.setFinalPrice(line.getFinalPrice());
			} catch (QuantityException exc) {
			}
			try {
				item.setQuantity(line.getQuantity().getValue(), line
						.getQuantity().getUnit());
			} catch (QuantityException exc) {
			}

			// For a native receipt, the line is linked to the fiscal number, falling back to the
			// number in the fiscal data. The link also needs the line position (not -1) and a
			// non-empty document id. If any is missing, the line is still added, and only a log
			// entry records the gap.
			Integer opNumber = receipt.getFiscalNumber();
			if (!receipt.isImported()) {

				int itemIndex1 = line.getPosition();
				ProductRef2 docRef = receipt.getDocumentId();

				if (opNumber == null && receipt.getFiscalData() != null)
					opNumber = receipt.getFiscalData().getReceiptNumber();

				if (opNumber == null || itemIndex1 == -1 || docRef == null
						|| docRef.isEmpty()) {

					logOriginalReceiptError(opNumber, itemIndex1, docRef);
				} else {
					new ItemIndexFactory();
					item.setReceiptIndex(ItemIndexFactory
							.createReceiptIndex(
									receipt.getDocumentId(),
									itemIndex1,
									receipt.getTerminalCode(),
									receipt
											.getPrinterNumber(), opNumber));
				}
			} else {
				// For an imported receipt, the link needs both the receipt's and the line's
				// external ids to be non-empty. Otherwise the missing ones are logged.
				String extRecId = receipt
						.getExternalId();
				String receiptReference = line.getExternalId();

				if (extRecId.length() > 0 && receiptReference.length() > 0) {
					item.setExternalIndex(new ItemIndexFactory()
							.createExternalIndex(Integer.valueOf(receipt.getReceiptId()),
									receipt.getNumber(),
									receipt.getTerminalCode(),
									receipt.getPrinterNumber(), opNumber,
									extRecId, receiptReference));
				} else {
					logOriginalItemError(extRecId, receiptReference);
				}
			}

			this.invoice.addLine(item);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new InvoiceException(InvoiceErrorCode.INVOICE_DATA_ERROR, e);
		}
	}

	/**
	 * Lists each empty identifier in the message and logs it at INFO level. The invoice line is
	 * still added.
	 */
	private void logOriginalItemError(String extRecId, String receiptReference) {
		String message = "";
		if (extRecId.length() == 0)
			message += " Brak identyfikatora zewnętrznego paragonu. ";

		if (receiptReference.length() == 0)
			message += " Brak identyfikatora zewnętrznego pozycji paragonu.";

		AppContext2
				.getLogger()
				.log(
						Level.INFO,
						"Zapis informacji o oryginalnej pozycji "
								+ "zaimportowanego paragonu id zewn=["
								+ extRecId
								+ "] na pozycji dokumentu faktury jest niemożliwy."
								+ message);
	}

	private void logOriginalReceiptError(
	                                     Integer opNumber,
	                                     int itemIndex1, ProductRef2 docRef) {
		String sRecRef = "";

		try {
			if (docRef != null && !docRef.isEmpty()) {
				// The second element of the identifier's int array is shown in the log. A failure
				// leaves it empty and is only printed.
				sRecRef = String.valueOf(IdentifierFactories.create().getIntArrayValue(docRef)[1]);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String message = "";
		if (opNumber == null)
			message += " Brak numeru fiskalnego paragonu.";

		if (itemIndex1 == -1)
			message += " Brak identyfikatora pozycji dokumentu.";

		if (docRef == null || docRef.isEmpty())
			message += " Brak identyfikatora dokumentu.";

		AppContext2
				.getLogger()
				.log(
						Level.INFO,
						"Zapis informacji o oryginalnej pozycji paragonu "
								+ "id=[" + sRecRef
								+ "] na pozycji dokumentu faktury jest niemożliwy."
								+ message);
	}

	/**
	 * Method 0 resets the receipt part of the discount to zero. Method 1 takes a proportional
	 * share of the receipt discount. Method 2 takes the whole receipt discount. Each adds the
	 * invoice's base discount to form the total. Any other method leaves the discount as it is,
	 * and the document is recalculated in every case.
	 */
	@Override
	public void applyDiscount(int repositoryIndex, int method)
			throws ReceiptAccessException, InvoiceException {
		if (invoice == null) {
			throw new InvoiceException(InvoiceErrorCode.NONE,
					Messages.getBundle().getString(
							"TReceiptInvoiceEditor.Nie_ma_ustawionego_paragonu"));
		}
		switch (method) {
		case 0:
			invoice
					.setDiscount(invoice.getBaseDiscount(),
							AmountFactory.ZERO,
							DiscountType3.DISCOUNT_IN_VALUE_1,
							repositoryIndex);
			break;
		case 1:
			// the receipt discount split in proportion to this invoice's share of the receipt
			Amount discount = invoice.getReceiptValue(repositoryIndex)
					.multiply(invoice.getReceipt(repositoryIndex).getDiscount()).divide(
							invoice.getReceipt(repositoryIndex).getTotalValue(), 2);
			// For example, an invoice share of 50.00 from a 200.00 receipt with a 10.00 discount
			// gives 50.00 × 10.00 / 200.00 = 2.50. The total becomes 2.50 plus the base discount.
			invoice.setDiscount(discount.add(invoice.getBaseDiscount()), discount,
					DiscountType3.DISCOUNT_IN_VALUE_1, repositoryIndex);
			break;
		case 2:
			invoice.setDiscount(invoice.getReceipt(repositoryIndex).getDiscount().add(
					invoice.getBaseDiscount()), invoice
					.getReceipt(repositoryIndex).getDiscount(),
					DiscountType3.DISCOUNT_IN_VALUE_1,
					repositoryIndex);
			break;
		default:
			break;
		}
		invoice.recalculate();
	}

	@Override
	public void updateReceiptDiscount(Amount oldDiscount,
	                                  final Amount newDiscount)
			throws ReceiptAccessException {
		// oldDiscount is used as a key. It is scaled like the keys in loadReceiptIdMap, and an
		// amount with no entry leaves the invoice unchanged.
		int index = oldDiscount.multiply(AmountFactory.SCALE).intValue();

		if (!receiptIdMap.containsKey(index))
			return;

		ProductRef2 ref = receiptIdMap.get(index);
		// Adds a line to receipt 0 for the mapped product, with unit, base and final price all
		// equal to newDiscount and value ONE. Its tax rate is taken from the product.
		ReceiptItem item = this.invoice.createLine(0);
		item.setProduct(AppContext2.toProductInfo(AppContext2
				.getInstance().getProductCatalog().findProduct(ref)));
		try {
			item.setPriceLocked(false);
		} catch (DiscountException e) {
			e.printStackTrace();
		}
		item.setUnitPrice(newDiscount);
		item.setBasePrice(newDiscount);
		try {
			item.setFinalPrice(newDiscount);
		} catch (QuantityException e) {
		}
		item.setValue(AmountFactory.ONE);
		item.setTaxRate(item.getProduct().getTaxRate());

		this.invoice.addLine(item);
	}

	@Override
	public boolean hasProducts() {
		return invoice.hasProducts();
	}

	/** Keys are amounts scaled to whole numbers, values are identifiers of the receipts. */
	void loadReceiptIdMap(Map<String, String> receiptIdMap) {
		// Builds a new map each time, replacing any earlier one.
		this.receiptIdMap = new HashMap<Integer, ProductRef2>();

		IdentifierFactory identifierFactory = IdentifierFactories.create();

		for (String key : receiptIdMap.keySet()) {
			String value = receiptIdMap.get(key);

			// A value that parses to zero is skipped, so no entry ever maps to a zero identifier.
			int vcc = AmountFactory.parse(value).intValue();
			if (vcc == 0)
				continue;

			ProductRef2 pid = identifierFactory
					.createIntIdentifier(vcc);

			// Keys are scaled and truncated. Two keys that meet after scaling leave only one
			// entry, and which one survives depends on the HashMap's iteration order.
			int kcc = AmountFactory.parse(key).multiply(
					AmountFactory.SCALE).intValue();

			this.receiptIdMap.put(kcc, pid);
		}
	}

	@Override
	public ProductInfo getRecordFor(Amount repositoryIndex) {

		int cent = repositoryIndex.multiply(AmountFactory.SCALE)
				.intValue();

		if (receiptIdMap.containsKey(cent)) {
			ProductRef2 prid = receiptIdMap
					.get(cent);

			if (prid == null)
				return null;

			return AppContext2.toProductInfo(AppContext2
					.getInstance().getProductCatalog().findProduct(prid));
		}

		return null;
	}

	@Override
	public boolean hasReceipt(Amount repositoryIndex) {

		int cent = repositoryIndex.multiply(AmountFactory.SCALE)
				.intValue();

		if (!receiptIdMap.containsKey(cent))
			return false;

		return true;
	}

	@Override
	public StockAccess getStockAccess() {
		if (stockHelper == null)
			stockHelper = new StockHelper(this);

		return stockHelper;
	}

	@Override
	public int getReceiptCount() {
		return invoice.getReceiptCount();
	}

	/**
	 * The receipt is added only when validation returns Ok. Any other result is returned to the
	 * caller with the invoice unchanged.
	 */
	@Override
	public ValidationResult addReceipt(ReceiptRecord newReceipt) {
		ValidationResult validationResult = ValidationResult.Ok;

		validationResult = invoice.validateReceipt(newReceipt);

		if (validationResult == ValidationResult.Ok)
			invoice.addReceipt(newReceipt);

		return validationResult;
	}

	@Override
	public String getNote() {
		return invoice.getNote();
	}

	@Override
	public void setNote(String note) {
		invoice.setNote(note);
	}

	@Override
	public void setPaidAmount(Amount paidAmount) {
		invoice.setPaidAmount(paidAmount);
	}

	@Override
	public Amount getPaidAmount() {
		return invoice.getPaidAmount();
	}

	@Override
	public Printer getPaymentType() {
		return invoice.getPaymentType();
	}

	@Override
	public void setPaymentType(Printer printer) {
		invoice.setPaymentType(printer);
	}

	/**
	 * Combines every receipt's payment entries, one per payment form, keyed by the lower-cased
	 * form id, with amount and maximum both set to the sum. Result order follows the HashMap and
	 * is not fixed. A receipt that fails to read contributes only the entries read before the
	 * failure.
	 */
	@Override
	public DiscountRule[] getPaymentSummary() {

		HashMap<String, DiscountRule> paymentsMap = new HashMap<String, DiscountRule>();

		for (int i = 0; i < invoice.getReceiptCount(); ++i) {
			try {
				ReceiptPayment[] payments = invoice.getReceipt(i)
						.getPayments();

				// Reset for each receipt, so the change is taken off just one cash entry per
				// receipt. Entries are walked from last to first, so that entry is the last cash
				// one in its payment.
				boolean change = false;
				for (int j = 0; j < payments.length; ++j) {
					PaymentEntry[] entries = payments[j]
							.getEntries();
					for (int k = entries.length - 1; k >= 0; --k) {
						PaymentEntry entry = entries[k];
						String key = entry.getForm()
								.getId().toString().toLowerCase();
						Amount entryValue = entry.getAmount();

						// the change is taken off the first cash entry only
						if (change == false
								&& entry.getForm().getType() == Printer.CASH) {
							change = true;
							// For example, a cash entry of 100.00 on a payment with change 20.00
							// contributes 80.00.
							entryValue = entryValue.subtract(payments[j]
									.getChange());
						}

						DiscountRule discountRule = new DiscountRuleImpl(
								entry.getForm(), entryValue, entryValue);

						DiscountRule existingRule = paymentsMap
								.get(key);
						if (existingRule != null)
							discountRule = new DiscountRuleImpl(
									existingRule.getForm(),
									existingRule.getAmount().add(entryValue),
									existingRule.getAmount().add(entryValue));
						paymentsMap.put(key, discountRule);
					}
				}

			} catch (ReceiptAccessException e) {
				e.printStackTrace();
			} catch (DiscountException e) {
				e.printStackTrace();
			}

		}
		paymentsMap.values();
		DiscountRule[] discount = new DiscountRule[paymentsMap.size()];
		return paymentsMap.values().toArray(discount);
	}

	@Override
	public boolean isFullyPaid() {
		// Returns false as soon as any receipt's getDiscount() is non-zero. A receipt that cannot
		// be read is skipped.
		for (int i = 0; i < invoice.getReceiptCount(); i++) {
			try {
				if (invoice.getReceipt(i).getDiscount().isNonZero()) {
					return false;
				}
			} catch (ReceiptAccessException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public TaxRate getTaxRatesRef() {
		return invoice.getTaxRate();
	}

	@Override
	public String getPayerAddress() {
		return invoice.getCustomerRecord().getAddress();
	}

	@Override
	public String getSellerAddress() {
		return invoice.getPayerRecord().getAddress();
	}

	/**
	 * Returns the customer's id, or a null identifier when no customer is set, so callers never
	 * get null.
	 */
	@Override
	public ProductRef2 getPayerTariff() {
		if (invoice.getCustomer() != null)
			return invoice.getCustomer().getId();
		else
			return IdentifierFactories.create().createNullIdentifier();
	}

	@Override
	public ProductRef2 getSellerTariff() {
		if (invoice.getPayer() != null)
			return invoice.getPayer().getId();
		else
			return IdentifierFactories.create().createNullIdentifier();
	}

	@Override
	public void setPayer(InvoiceParty payer) {
		invoice.setPayer(payer);
	}

	/**
	 * Makes the party the invoice customer. The true flag differs from the false used by
	 * refreshPayer.
	 */
	public void applyPayer(InvoiceParty payer) throws InvoiceException {
		invoice.setCustomer(payer, true);
	}

	@Override
	public void refreshPayer() throws InvoiceException {
		InvoiceParty payer = null;
		payer = invoice.getCustomer();

		ProductRef2 id = payer.getSourceId();
		if (id != null) {
			try {
				InvoiceParty freshPayer = AppSettings.getStore()
						.getCustomers().findById(id);

				if (freshPayer != null && !freshPayer.isDeleted())
					payer = freshPayer;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		invoice.setCustomer(payer, false);
	}

	@Override
	public ReceiptRecord getReceiptRecord(int index)
			throws ReceiptAccessException {
		return invoice.getReceipt(index);
	}

	@Override
	public void setCopyPrinted(boolean isCopyPrinted) {
		this.copyPrinted = isCopyPrinted;
	}

	@Override
	public Amount getTotalNet() {
		return invoice != null ? invoice.getTotalNet() : AmountFactory.ZERO;
	}

	@Override
	public Amount getTotalTax() {
		return invoice != null ? invoice.getTotalTax() : AmountFactory.ZERO;
	}

	@Override
	public String getCustomerNip() {
		return invoice.getCustomerNip();
	}

	@Override
	public InvoiceConfig getConfig() {
		return config;
	}

	@Override
	public boolean isCopy() {
		return copyMode;
	}

	@Override
	public String getExternalId() {
		return externalReceiptId;
	}

	@Override
	public boolean isCopyPrinted() {
		return copyPrinted;
	}

	/** Compares the per-product values of the receipt lines with the values of the invoice items. */
	public boolean hasEqualTotals() {
		HashMap<String, Amount> vatInReceipts = new HashMap<String, Amount>();

		for (int i = 0; i < getReceiptCount(); i++) {
			try {
				for (int j = 0; j < getItemQuantity(i); j++) {
					if (!this.getItemAt(i, j).isVoided()) {
						ReceiptLine item = this.getItemAt(i, j);
						String hash = item.getProduct().getId()
								.toString();
						Amount value = item.getValue();

						if (vatInReceipts.containsKey(hash))
							vatInReceipts.put(hash, value
									.add(vatInReceipts.get(hash)));
						else
							vatInReceipts.put(hash, value);
					}
				}
			} catch (InvoiceException e) {
				e.printStackTrace();
			} catch (ReceiptAccessException e) {
				e.printStackTrace();
			}
		}

		HashMap<String, Amount> vatInInvoice = new HashMap<String, Amount>();

		for (int i = 0; i < invoice.getItemCount(); i++) {
			try {
				String hash = invoice.getItemKey(i).toString();
				Amount value = invoice.getItemValue(i);

				if (vatInInvoice.containsKey(hash))
					vatInInvoice.put(hash, value
							.add(vatInInvoice.get(hash)));
				else
					vatInInvoice.put(hash, value);
			} catch (ReceiptAccessException e) {
				e.printStackTrace();
			}
		}

		if (vatInReceipts.size() != vatInInvoice.size())
			return false;

		for (Map.Entry<String, Amount> pair : vatInReceipts.entrySet()) {
			if (vatInInvoice.get(pair.getKey()) == null)
				return false;

			if (vatInInvoice.get(pair.getKey())
					.compareTo(pair.getValue()) != 0)
				return false;
		}
		return true;
	}

	@Override
	public void redistributeDiscounts() {
		DiscountRule[] discounts = getPaymentSummary();
		for (DiscountRule discount : discounts) {
			discount.setAmount(discount.getMaxAmount());
		}

		DiscountRule[] truncatedDiscounts = null;
		if (hasEqualTotals())
			truncatedDiscounts = discounts;
		else {
			// When the items do not match the receipts, the total to spread over the payments is
			// the invoice gross total, net plus tax.
			Amount toCover = AmountFactory.of(getTotalNet().add(getTotalTax()));

			// A single payment takes the whole gross total, even when that exceeds its maximum.
			if (discounts.length == 1) {
				discounts[0].setAmount(toCover);
				truncatedDiscounts = discounts;
			} else {
				ArrayList<DiscountRule> discountList = new ArrayList<DiscountRule>(
						Arrays.asList(discounts));
				// The comparator decides which payments are filled first. All of them are zeroed,
				// and then each one is filled up to its maximum until the total runs out.
				Collections.sort(discountList, new InvoiceLineComparator(this));

				for (DiscountRule r : discountList)
					r.setAmount(AmountFactory.ZERO);

				// fill the payments in sorted order until the total is covered
				for (DiscountRule r : discountList) {
					if (toCover.isZero())
						break;

					// For example, a gross total of 80.00 with sorted maximums 50.00 and 60.00
					// gives 50.00 to the first and 30.00 to the second. Any later payments stay at
					// zero.
					if (toCover.compareTo(r.getMaxAmount()) >= 0) {
						toCover = toCover.subtract(r.getMaxAmount());
						r.setAmount(r.getMaxAmount());
					} else {
						r.setAmount(toCover);
						toCover = AmountFactory.ZERO;
					}
				}

				truncatedDiscounts = new DiscountRule[discountList.size()];
				discountList.toArray(truncatedDiscounts);
			}
		}

		applyDiscounts(truncatedDiscounts);
		// An empty summary leaves the payment type as it was.
		if (truncatedDiscounts.length > 0)
			setPaymentType(truncatedDiscounts[0].getForm()
					.getType());
	}

	@Override
	public void reapplyItemPrices() {
		boolean allowToEditValue = AppSettings.getAppSettings()
				.isItemValueEditAllowed();

		for (int i = 0; i < getReceiptCount(); i++) {
			try {
				for (int j = 0; j < getItemQuantity(i); j++) {
					try {
						if (this.getItemAt(i, j).isVoided())
							continue;

						if (allowToEditValue
								|| !this.getItemAt(i, j).isPriceLocked())
							setItemDiscount(i, j, this.getItemAt(i, j).getValue());
					} catch (InvoiceException e) {
						e.printStackTrace();
					}
				}

			} catch (InvoiceException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public DocumentTypeCode getPayerType() {
		return invoice.getDocumentType();
	}

	@Override
	public String getPayerNip() {
		return invoice.getPayerNip();
	}

	@Override
	public void setBankData(String bankAccount, String bankName) {
		invoice.setBankData(bankAccount, bankName);
	}

	@Override
	public String getBankAccount() {
		return invoice.getBankAccount();
	}

	/**
	 * Returns null when the lookup fails, which callers treat the same as finding nothing.
	 */
	public InvoiceParty[] findByNip(String nip) {
		try {
			return customerRepository.findByNip(nip);
		} catch (LookupException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void selectPayerByNip(PartySelector selector) {
		if (getPayerNip().length() > 0) {
			String nip = getPayerNip();
			InvoiceParty found = null;
			InvoiceParty[] parties = findByNip(nip);
			if (parties != null && parties.length == 1) {
				found = parties[0];
			} else if (parties != null && parties.length > 1) {
				// several parties share the NIP, let the user pick one
				SelectionResult result = selector.selectParty(SearchField.NIP, parties, nip, false);
				if (result != null) {
					for (InvoiceParty party : parties) {
						try {
							if (party.getId().compareTo(result.getPartyId()) == 0) {
								found = party;
								break;
							}
						} catch (RecordException e) {
							e.printStackTrace();
						}
					}
				}
			}
			try {
				if (found != null) {
					setPayer(found);
					applyPayer(found);
				}
			} catch (InvoiceException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setRoundTotals(boolean roundTotals) {
		this.invoice.setRoundTotals(roundTotals);
	}

	@Override
	public boolean hasPackagingItems() {
		for (int i = 0; i < this.invoice.getItemCount(); i++) {
			try {
				if (this.invoice.getItem(i).getProduct().getProductType() == ProductType.PACKAGE) {
					if (this.invoice.getItem(i).getQuantity().isPositive())
						return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}
}
