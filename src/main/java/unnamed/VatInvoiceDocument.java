package unnamed;

import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pos72db.InventoryCheckMode;
import pl.com.galnolix.pos72db.SystemOption;
import pl.com.galnolix.pos72db.TemplateKind;

public class VatInvoiceDocument extends SaleContext {

	boolean pendingSync = false;
	private SaleOrder sourceOrder = null;
	private ActionListener completionListener = null;
	private SettingsAdapter settingsAdapter = null;
	ItemNameList dokument;
	ItemNameListLearning platnosc = null;

	private SaleController printJob_A = null;
	private SaleController printJob_B = null;
	private Payment mainPayment = null;
	private String bankName = "";
	private String bankAccount = ""; 
	private UpdateInfo receiptOptions;
	private UUID invoiceUuid;
	private VatRecord vatRecord = null;
	private LotEntry[] savedLots = null;
	private LotEntry[] savedLotsAlt = null;
	private int savedIndex = -1;
	private TaxEntry[] savedTaxes = null;
	private PaymentBlock advancePayment = null;
	private ProductRef2 packageDocId = null; // id dokumentu rotacji opakowań
	private DataMap packageDocInfo = null;
	private boolean alternateMode = false;
	private Receipt lastReceipt = null;
	private boolean reprint = false;

	VatInvoiceDocument(ProductRef2 docId, ProductSource productSource, ProductViewModel cache, BarcodeDecoder barcodeDecoder, PricingService pricingService, Logger log, 
	NumberService number, DeviceRegistry devices, RuleSet rules, Device device, boolean requiresCustomerData, DataAccess dataPort, ItemContext context,
	ItemLine items, SaleSettings settingsStorage, PosSettings settings, SettingsExtension settingsA2, boolean fullSettingsMode,
	boolean isAdmin, boolean allowNonZeroVal, int maxDocumentItems, CompanyRecord sellerProfile, boolean orderMode,
	Calculator calc, String[] buyerIds, NotificationService notificationService, boolean isOfflineDoc, SaleOrder orderObject, ActionListener onSave) {
		super(docId, productSource, cache, barcodeDecoder, pricingService, log, number, devices, rules, device, null, requiresCustomerData, dataPort, context, items,
		settingsStorage, settings, settingsA2, fullSettingsMode, isAdmin, allowNonZeroVal, maxDocumentItems, sellerProfile, calc, 
		buyerIds, false, notificationService, isOfflineDoc, true, null, false);
		try {
			int non = dataPort.a(31, DateUtils.a());
			String lastNumber = dataPort.a(31);
			
			// The new number is the last number counted for document type 31 today, plus one. Any
			// failure is only printed and the constructor still continues.
			non++;
			DocNumberInfo dni = null;
			dni = DocNumberFactory.a();
			dni.a(non);
			dni.a(DateUtils.a());
			dni.a(Integer.valueOf(AppSettings.aA().Y()));
			dni.d(sellerProfile.getShopNumber());
			dni.c(0);
			dni.b(getNumberingKey());
			dni.b(non);
			sale.b(DocNumberFactory.a(lastNumber, dni));

			setPrintingMode(Printer.CASH);
			
		} catch (Exception e) {

			e.printStackTrace();
		}		

		this.sourceOrder = orderObject;
		this.completionListener = onSave;
		if(orderObject != null)
			sale.a (Integer.valueOf(orderObject.F()));

		sale.a(new CustomerDetails());
		if (this.sourceOrder != null) {
			loadDocumentItems(true);
		}
		mainPayment = buildMainPayment();
	}

	VatInvoiceDocument(DataRecord record, ProductRef2 docId, ProductSource productSource, ProductViewModel cache, BarcodeDecoder barcodeDecoder, PricingService pricingService, Logger log, 
	NumberService number, DeviceRegistry devices, RuleSet rules, Device device, DataAccess dataPort, ItemContext context, ItemLine items,
	SaleSettings settingsStorage, CompanyRecord sellerProfile, boolean requiresCustomerData, String[] buyerIds, NotificationService notificationService, boolean isOfflineDoc) throws DiscountException {

		super(record, docId, productSource, cache, barcodeDecoder, pricingService, log, number, devices, rules, device, null, false, dataPort,
		context, items, settingsStorage, sellerProfile, buyerIds, null, notificationService, isOfflineDoc);

		try {

			// set currency info
			if (record.k("CurrencyInfo") && record.i("CurrencyInfo").b() > 0) {
				DataRecord currencyRecord = (DataRecord) record.i("CurrencyInfo").a(0);
				sale.a (new PaymentBlock(currencyRecord));
			}

			if (record.k("Value1") && record.a("Value1") != null) {
				sale.aq (record.a("Value1").intValue());
			}
			
			// Kind 22 marks a document imported from another one, as set by loadFromDocument. Kind
			// 25 is the package rotation document. Its info map uses the same keys save() fills
			// in, so printing works after a reload.
			for (LinkedDocument rdok : getDocumentItems()) {
				if (rdok.b() == 22)
					importedFromDocument = true;
				else if (rdok.b() == 25) {
					packageDocId = rdok.a();
					packageDocInfo = new DataMap();
					packageDocInfo.a ("OOid", packageDocId);
					packageDocInfo.a ("OONumber", rdok.c());
					packageDocInfo.a ("OOTotalBrutto", record.a("OOTotalBrutto"));
					packageDocInfo.a ("OOTotalToPay", record.a("OOTotalToPay"));
				}
			}

			sale.V();
			mainPayment = buildMainPayment();
			
			if (record.k("SklepBankNazwa"))
				bankName = record.g("SklepBankNazwa");
			if (record.k("SklepKontoBankowe"))
				bankAccount = record.g("SklepKontoBankowe");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public boolean isPartialSalesEnabled() {
		try{
			// Reads the option under "_pcm". Any value other than "0" enables partial sales, and
			// any failure disables them.
			return !AppSettings.aA().V().e("_pcm",
					SystemOption.SprzedazFOdbMPPTylkoGdySpelniaWarunki.toString()).
					equalsIgnoreCase("0");			
		} catch(Throwable e){
			return false;
		}

	}
	
	public void loadDocumentItems(boolean isPcmModeOn) {
		try {
			sale.e (true);
			
			int plu = sourceOrder.h();
			int wlasciciel = IdentifierFactories.create().a(AppSettings.aA().Z());
			setDocId(IdentifierFactories.create().a(wlasciciel, plu));
			
			InvoiceParty customer = sourceOrder.aT().E();
			if (customer != null) {
				boolean load = true;
				sale.a (customer);

				// jeśli contractorId ustawiony to sprawdź kontrahenta w BD
				ProductRef2 id = customer.Q();
				if (id != null) {
					try {
						InvoiceParty rcontr = AppSettings.aA().N().a(id);
						// The stored contractor replaces the order's copy only when it exists and
						// its b() is false.
						if (rcontr != null && !rcontr.b())
							customer = rcontr;
					} catch (Exception e) { e.printStackTrace(); }
				}

				// check VAT Payer Status
				VatPayerStatus status = customer.V();
				// A buyer that is neither an active nor an exempt VAT payer is rejected without
				// asking when the mode is YES. When the mode is WARNING the operator is asked
				// first.
				if (status != VatPayerStatus.ZarejestrowanyJakoCzynny && status != VatPayerStatus.ZarejestrowanyJakoZwolniony) {
					WarningMode mode = AppSettings.aA().V().q();
					if (mode == WarningMode.YES)
						load = false;
					else if (mode == WarningMode.WARNING && Settings.c().d("Pytanie", "Wybrany kontrahent nie jest czynnym podatnikiem VAT. Czy chcesz wybrać tego kontrahenta ?") == Dbmode.NO)
						load = false;
				}
				
				// sale.a always receives the order's customer. Only sale.b depends on the checks
				// above.
				if(!customer.P())
					load=false;
				
				if (load) {
					sale.b (customer);
				}
			}

			//Load all items from source document
			OrderItems items = sourceOrder.l();
			int itemsCount = 0; 

			for (int i = 0; i < items.a(); i++) {

				if (!items.q(i)) {

					OrderItem item = items.c(i);

					// Gastro sets are taken when U().b() holds. Other items are taken only when
					// items.i(i) is false.
					if (!(item.B() == ProductType.GASTROSET ? item.U().b() : !items.i(i)))
						continue;

					ItemView itemKey = new ItemView(productSource.g(item.a()), viewContext);
					SaleView row = null;

					// In PCM mode every item gets a new row. Otherwise existing rows are reused by
					// position until the factory runs out of them.
					if (isPcmModeOn || itemsCount+1 > getSaleViewFactory().a())
						row = getSaleViewFactory().d();
					else {												
						row = getSaleViewFactory().aq (itemsCount);
					}

					// Paired with row.c(false) below. Keep all field updates between the two
					// calls.
					row.c (true);
					row.a(item.l());								
					row.a(itemKey);
					row.a (AmountFactory.a);
					String code = items.A(i);
					row.a(code);
					row.a(items.k(i).b());	
					row.x(items.k(i).a());
					row.w(items.j(i));	
					row.g(items.h(i));
					row.n (item.a (1));
					row.b(items.f(i));

					Amount rabat = items.g(i);
					row.y (rabat);
					// The first discount entry whose code matches this line supplies the value
					// passed to row.u.
					if (rabat.k()) {
						for (Object entry : item.z()) {
							ItemDiscount znizka = (ItemDiscount) entry;
							if (znizka.a().c().compareTo(code) == 0) {
								row.u (znizka.a().b());
								break;
							}
						}
					}

					row.h(item.V());
					row.a (items.z (i));
					row.a (items.v (i));
					
					if(AppSettings.aA().V().d()) {
						ItemLots ikField = items.b(i, false);
						row.b().f();

						// Lot sources are copied only in PCM mode. A lot whose e().a() holds is
						// flagged as no longer existing.
						if(isPcmModeOn && ikField.m() != null) {
							LotSource[] sources = new LotSource[ikField.m().length];
							for(int j = 0; j < ikField.m().length; j++) {
								LotSource sourceSufficientLot = new LotSource(ikField.m()[j], ikField.m()[j].m());								
								if (sourceSufficientLot.e().a()) {
									sourceSufficientLot.a(LotMessages.OUTCOME_ORIGINAL_LOT_NOT_EXISTS);
								}
								sources[j] = sourceSufficientLot;
							}
							row.a(sources);
						}
					}
					
					row.c(false);
					row.a(false);					

					itemsCount++;
				}
			}

			sale.V();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void loadFromDocument(StoredDocument rdok, InventoryCheckMode inventoryCheckMode) throws Exception {
		
		importedFromDocument = true;
		
		orderNumber = rdok.n();
		
		notChangeStock = (rdok.f(15) != null);
		sale.e (true);
		sale.a (rdok.L());
		
		if(rdok.L() != null && rdok.L().P())
			sale.b(rdok.L());
		
		sale.a(rdok.aB());

		saleDate = rdok.k();
		
		String platca = rdok.m();

		for(int cnt = 0; cnt < rdok.g().a(); cnt++) {

			SaleLine rdi = rdok.g().K(cnt);

			Amount ilosc = rdi.i();

			// With decreaseQuantityItem a short line is cut to the stock when quantity.k() holds,
			// otherwise to AmountFactory.a. With onlyAvailableItems a short line always gets
			// AmountFactory.a.
			if(inventoryCheckMode == InventoryCheckMode.decreaseQuantityItem || inventoryCheckMode == InventoryCheckMode.onlyAvailableItems ) {

				// sprawdż ilosc i towar
				Amount quantity = AppSettings.aA().F().a(rdi.c().a());

				// stan mniejszy niż ilość z dokumentu
				if (quantity.b(ilosc) < 0) {
					// jeśli ma wybrać ilość ze stanu
					if (inventoryCheckMode == InventoryCheckMode.decreaseQuantityItem)
						ilosc = quantity.k() ? quantity : AmountFactory.a;
					else if (inventoryCheckMode == InventoryCheckMode.onlyAvailableItems)
						ilosc = AmountFactory.a;
				}
			}

			// Only lines for which ilosc.j() is false become rows, so the adjustment above decides
			// whether a short line is kept.
			if(!ilosc.j()) {
				SaleView row = getSaleViewFactory().d();
				row.a(rdi.z());
				row.a(rdi.c());
				row.a (AmountFactory.a);
				row.a(rdi.x());
				row.a(rdi.K().b());	
				row.x(rdi.K().a());
				row.g(rdi.o());	
				// The row tag has the form payer;line, joined with a semicolon.
				row.f(platca + ";" + rdi.L()); 
				row.b(ilosc);
				row.a(false);
			}
		}

		// Links the source as kind 22, which the second constructor uses to restore
		// importedFromDocument.
		sale.a(rdok.n(), 22, rdok.k());
		
		sale.V();
	}

	@Override
	public void reloadFromDocument(StoredDocument rdok) throws Exception {

		restoredFromDocument = true;
		
        orderNumber = rdok.n();

		notChangeStock = (rdok.f(15) != null);
		sale.e (true);
		sale.a (rdok.L());
		saleDate = rdok.k();
		
		if(rdok.L() != null && rdok.L().P())
			sale.b(rdok.L());
		
		sale.a(rdok.aB());
		
		String payer = rdok.m();
		sale.d (rdok.n());
		for(int cnt = 0; cnt < rdok.g().a(); cnt++) {
			SaleLine rdi = rdok.g().K(cnt);

			Amount ilosc = rdi.i();

			SaleView row = getSaleViewFactory().d();
			row.a(rdi.z());
			row.a(rdi.c());
			row.a (AmountFactory.a);
			row.a(rdi.x());
			row.a(rdi.K().b());	
			row.x(rdi.K().a());
			row.g(rdi.o());	
			row.f(payer + ";" + rdi.L());
			row.b(ilosc);
			row.a(false);
		}
		
		for (int i = 0; i < sale.p(); i++) {
			SaleItem item = sale.i(i);
			StockKey key = new StockKey(sale.t(i).a(), AmountFactory.a);

			item.a (AppContext2.a().F().a(key, true));
		}
		sale.V();
	}

	/**
	 * Created on first use and kept for the life of the document.
	 */
	final ItemNameList getDocumentBuilder() {
		if (dokument == null) 										
			dokument = new ItemNameList(this);
		return dokument;
	}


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
	
	@Override
	public void addPayment(Payment card, Tender paid, Amount total, Amount balance ) {
		try {
			
			// Two cases split the payment. In alternate mode, any tender other than a money
			// transfer is split. Otherwise the split needs all of these: package items are
			// present, the warning option is NO, package mode is YES (or ASK with sale.g()), and
			// the invoice scope for the tender's kind is ALWAYS or ONLY_OWN_INVOICE.
			if ((alternateMode && card.e() != Printer.MONEY_TRANSFER) || (hasPackageItems() && AppSettings.aA().V().y() == WarningMode.NO && 
					(AppSettings.aA().V().t() == PackageMode.YES || (AppSettings.aA().V().t() == PackageMode.ASK && sale.g())) &&
					((card.e() == Printer.CASH && (AppSettings.aA().V().z() == InvoiceScope.ALWAYS || AppSettings.aA().V().z() == InvoiceScope.ONLY_OWN_INVOICE)) ||
							((card.e() == Printer.CARD || card.e() == Printer.CREDIT) && 
									(AppSettings.aA().V().A() == InvoiceScope.ALWAYS || AppSettings.aA().V().A() == InvoiceScope.ONLY_OWN_INVOICE))))) {

				PaymentBlock pb = new PaymentBlock (paid, AmountFactory.a, balance);
				// The package total is taken out of the main block. The block is added to the sale
				// only if its c().b(2) value passes k(), so a sale made up only of packages adds
				// no main block here.
				pb.a (card, "", total.d(sumPackageAmount()));

				if (pb.c().b(2).k())
					sale.a (pb);

				// przygotowanie zaliczki
				advancePayment = new PaymentBlock (paid, AmountFactory.a, AmountFactory.a);								
				advancePayment.a (card, "", sumPackageAmount());
			} 
			else {
				PaymentBlock pb = new PaymentBlock (paid, AmountFactory.a, balance);
				pb.a (card, "", total);
				sale.a (pb);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public DataMap buildCashDocument() throws Exception {
		
		DataMap rdok = super.buildDocument(false);

		rdok.a("ExtType", Integer.valueOf(0));

		rdok.n("CurrencyInfo");
		rdok.a("TotalToPay", AmountFactory.a.f());

		rdok.a("WarehouseId", warehouseId);
		rdok.n("ConnectedDocumentTable");
		rdok.a("ZapisWZIRecepturyWJednejTransakcji", Boolean.valueOf(true));

		rdok.n("Value4");		
		rdok.n("Value5");
		if(notChangeStock) {
			rdok.a("isNotChangeStockOnPcmSynchronization", Boolean.valueOf(notChangeStock));	
		}

		// WYŁĄCZENIE AMOUNTÓW Z SUMY NETTI I BRUTTO W PRZYPADKU TRANSAKCJI OBROTU OPAKOWAŃMI
		if (AppSettings.aA().V().y() == WarningMode.NO && rdok.m("DocPackageItems")) {
			RecordList pit = rdok.i("DocPackageItems");
			Amount pa = AmountFactory.a(0);
			for (int i = 0; i < pit.b(); i++)
				pa = pa.a(AmountFactory.a(((DataRecord)pit.a(i)).a("RetailPriceNetto")));
			Amount sumBrutto = AmountFactory.a(rdok.a("TotalRetailBrutto"));
			Amount sumNetto = AmountFactory.a(rdok.a("TotalRetailNetto"));
			rdok.a("TotalRetailBrutto", sumBrutto.d(pa).f());
			rdok.a("TotalRetailNetto", sumNetto.d(pa).f());
		}

		if (sourceOrder != null) {
			rdok.a("ChangeDocumentTypeForThisId", Boolean.valueOf(true));
			rdok.n("DocNumber");			
			ArrayList prules = sourceOrder.ah();
			if (prules.size() > 0) {
				DataList pdef = new DataList (ValueType.STRUCT);
				for(int i = 0; i < prules.size(); i++) {
					LoyaltyRule prule = (LoyaltyRule)prules.get(i);
					// A rule whose a() is listed in the order's ai() is marked NOTIFY_READ before
					// conversion. Rules that convert to null are dropped.
					if(sourceOrder.ai().contains(prule.a()))
						prule.a(LoyaltyRuleState.NOTIFY_READ);
					DataMap def = LoyaltyRuleConverter.a(prule);
					if (def != null)
						pdef.a (def);
				}
				rdok.a("LoyaltyWebRules", pdef);
			}
		} else if (isStoredInvoice()) {
			ProductRef2 pzId = null;		
			String pzNum = null;
			for (DocumentEntry entry : sale.al())
				if (entry.b() == 17) {
					pzId = entry.a();
					pzNum = entry.c();
					break;
				}
			if (pzId != null) {
				rdok.a("DocumentType", Integer.valueOf(1015));
				rdok.a("DocId", pzId);
				rdok.a("DocNumber", pzNum);
				rdok.a("DisableWriteDocItems", Boolean.valueOf(true));
			}
			return rdok;
		}
		return rdok;
	}

	public DataMap buildReturnDocument() throws Exception {

		DataMap rdok = super.buildDocument(false);

		rdok.a("ExtType", Integer.valueOf(0));
		
		rdok.n("CurrencyInfo");
		if (hasPackageItems() && AppSettings.aA().V().y() == WarningMode.NO && (AppSettings.aA().V().t() == PackageMode.YES || (AppSettings.aA().V().t() == PackageMode.ASK && sale.g())))
			rdok.a("TotalToPay", sumPackageAmount().f());
		else
			rdok.a("TotalToPay", AmountFactory.a.f());
		rdok.a("WarehouseId", warehouseId);
		rdok.n("ConnectedDocumentTable");

		rdok.n("Value4");		
		rdok.n("Value5");
		
		rdok.a("DocItems", rdok.i("DocPackageItems"));
		rdok.n("DocPackageItems");


		// OBLICZ WARTOŚĆ SUM DLA ROTACJI OPAKOWAŃ
		RecordList items = rdok.i("DocItems");
		Amount total = AmountFactory.a(0);
		for (int i = 0; i < items.b(); i++) {
			DataMap item = RecordUtils.c((DataRecord)items.a(i));
			Amount brutto = AmountFactory.a(item.a("RetailPriceNetto"));
			if (item.m("isReturn") && item.e("isReturn").intValue() == 1)
				total = total.d(brutto.c(AmountFactory.a(item.a("CORRECTEDDELIVERYQUANTITY"))));
			else {
				item.a("Outflow", item.a("CORRECTEDDELIVERYQUANTITY"));
				total = total.a(brutto.c(AmountFactory.a(item.a("CORRECTEDDELIVERYQUANTITY"))));
				item.a("CORRECTEDDELIVERYQUANTITY", AmountFactory.a.f());
			}
		}

		// Netto and brutto carry the same total and VAT is zero.
		rdok.a("TotalRetailBrutto", total.f());
		rdok.a("TotalRetailNetto", total.f());
		rdok.a("TotalRetailVat", AmountFactory.a.f());

		if(notChangeStock) {
			rdok.a("isNotChangeStockOnPcmSynchronization", Boolean.valueOf(notChangeStock));	
		}

		rdok.a("DocumentType", Integer.valueOf(1026));

		if (sourceOrder != null) {
			// Only in alternate mode does the return document keep the DocId from the base
			// document.
			if (!alternateMode)
				rdok.n("DocId");
			rdok.a("ChangeDocumentTypeForThisId", Boolean.valueOf(true));
			rdok.n("DocNumber");
		} else if (isStoredInvoice()) {
			ProductRef2 pzId = null;		
			String pzNum = null;
			for (DocumentEntry entry : sale.al())
				if (entry.b() == 25) {
					pzId = entry.a();
					pzNum = entry.c();
					break;
				}
			if (pzId != null) {
				rdok.a("DocId", pzId);
				rdok.a("DocNumber", pzNum);
				rdok.a("DisableWriteDocItems", Boolean.valueOf(true));
			}
			return rdok;
		}
		return rdok;
	}

	public DataMap buildInvoiceDocument() throws Exception {
		DataMap rdok = super.buildDocument(false);
		
		if (rdok.m("docItems") && rdok.i("docItems").b() == 0) {
			rdok.a("OnlyPackageRotation", Boolean.valueOf(true));
		}

		// Dodatkowy operator
		if (sourceOrder != null && !sourceOrder.k().c())
			rdok.a("ExtOperatorId", sourceOrder.k().b().a().b());

		rdok.a("DocumentType", Integer.valueOf(31));
		rdok.a("TaxPayerId", sale.Y().a());
		rdok.a("PlatnikPodmiotPowiazany", sale.Y().af() ? "1" : "0");

		rdok.a("TaxPayerPrintData", TaxPayerData.a (getCompanyRecord()));
		rdok.a("CurrencyInfo", buildCurrencyInfo());
		// Value1 is read back by the second constructor into sale.aq, so the saved and reloaded
		// document carry the same number.
		rdok.a ("Value1", new BigDecimal (sale.az()));
		
		// The card code is sent only if it is not among the codes already held by the source
		// order.
		if (AppSettings.aa().aO() && cardCode != null && cardCode.length() > 0 && getSourceOrder().x().e() != null) {
			boolean prevCardCodeFound = false;
			for (int i = 0; i < getSourceOrder().x().e().q(); i++) {
				if (getSourceOrder().x().e().a(i).d().equals (cardCode)) {
					prevCardCodeFound = true;
					break;
				}
			}
			if (!prevCardCodeFound) 
				rdok.a ("PreviousCardCodePCLForPointsInvoiceVat", cardCode);
		}

		if (sourceOrder != null) {
			rdok.n("DocId");			
			rdok.n("DocNumber");			
			rdok.a("Status", Integer.valueOf(1));
		} 

		// WYŁĄCZENIE AMOUNTÓW Z SUMY NETTI I BRUTTO W PRZYPADKU TRANSAKCJI OBROTU OPAKOWAŃMI
		if (AppSettings.aA().V().y() == WarningMode.NO && rdok.m("DocPackageItems")) {
			RecordList pit = rdok.i("DocPackageItems");
			Amount pa = AmountFactory.a(0);
			for (int i = 0; i < pit.b(); i++)
				pa = pa.a(AmountFactory.a(((DataRecord)pit.a(i)).a("RetailPriceNetto")));
			Amount sumBrutto = AmountFactory.a(rdok.a("TotalRetailBrutto"));
			Amount sumNetto = AmountFactory.a(rdok.a("TotalRetailNetto"));
			rdok.a("TotalRetailBrutto", sumBrutto.d(pa).f());
			rdok.a("TotalRetailNetto", sumNetto.d(pa).f());
		}


		DocumentEntry[] cheaInDoc = sale.am();
		DataList idt = new DataList(ValueType.STRUCT);
		for(DocumentEntry iDoc : cheaInDoc) {
			DataMap connectedDocRow = new DataMap();
			connectedDocRow.a("DocId", iDoc.a() );
			connectedDocRow.a("Type", Integer.valueOf(iDoc.b()) );
			idt.a(connectedDocRow);
		}
		rdok.a("ConnectedInDocumentTable", idt);
		rdok.a("OrderFromCustomerDocumentId", orderNumber);

		rdok.a("TotalToPay", AmountFactory.a.f());
		rdok.a("WarehouseId", warehouseId);

		rdok.a("SklepBankNazwa", bankName);
		rdok.a("SklepKontoBankowe", bankAccount);


		return rdok;
	}

	public void setReprint(boolean reprint) {
		this.reprint = reprint;
	}
	
	public void registerExternalInvoice(ProductRef2 fvOrderDocId, String externalFaktureId) {
		try {
			syncRunnable.a (fvOrderDocId, externalFaktureId);
		} catch (SyncException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void refresh(boolean offline) {
		super.refresh(offline);
		try {
			sale.V();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An item that throws is logged and counted as not a package. sumPackageAmount and
	 * sumNonPackageAmount use the same test, so each item lands in exactly one of the two sums.
	 */
	public boolean hasPackageItems() {
		for (int i = 0; i < sale.p(); i++) {
			try {
				if (sale.i(i).j().k() == ProductType.PACKAGE && sale.i(i).j().i().e())
					return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public Amount sumPackageAmount() {
		Amount sum = AmountFactory.a(0);
		for (int i = 0; i < sale.p(); i++) {
			try {
				if (sale.i(i).j().k() == ProductType.PACKAGE && sale.i(i).j().i().e())
					sum = sum.a(sale.i(i).j().e().c(sale.i(i).l()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sum;
	}

	public Amount sumNonPackageAmount() {
		Amount sum = AmountFactory.a(0);
		for (int i = 0; i < sale.p(); i++) {
			try {
				if (sale.i(i).j().k() != ProductType.PACKAGE || !sale.i(i).j().i().e())
					sum = sum.a(sale.i(i).i());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sum;
	}
	
	@Override
	public void save() throws DiscountException {
		super.prepareSave();

		try {

			// build cash doc
			DataMap cashDocument = buildCashDocument();

			// build invoice doc
			DataMap invoiceDocument = buildInvoiceDocument();

			// The external receipt id is copied to the invoice and then cleared on the sale, so a
			// later save does not send it again.
			if (sale.R() != null) {
				invoiceDocument.a ("IdExternalReceiptIssue", sale.R());
				sale.d((ProductRef2)null);
			}

			cashDocument.a("PonownyWydruk", Boolean.valueOf(reprint));
			invoiceDocument.a("PonownyWydruk", Boolean.valueOf(reprint));

			// Marketing documents
			if (pendingSync)
				AppContext2.a().N().a(sale.W());

			DataRecord odp = null;
			if (sourceOrder != null) 
				odp = sourceOrder.bc();

			if (hasPackageItems() && (AppSettings.aA().V().t() == PackageMode.YES ||
					(AppSettings.aA().V().t() == PackageMode.ASK && sale.g())))
				invoiceDocument.a ("udrObrotOpakowaniami", buildReturnDocument());

			// PayIn document
			ProductRef2 udrPaMaintDocId = null; // external pay in (not in the same transation)
			DataRecord udrPayIn = null; //payIn in the same transation

			Printer totalPayment = buildMainPayment().e();
			// The pay-in depends on mainPayment as it was built before this save. If it was cash,
			// card or credit and the sale now settles by money transfer, the existing pay-in
			// linked as kind 18 is only referenced. If the sale now settles by cash, card or
			// credit, a pay-in of kind 19 is built instead. With a money transfer both ways, no
			// pay-in is sent.
			if (mainPayment != null 
					&& (mainPayment.e() == Printer.CASH || mainPayment.e() == Printer.CARD || mainPayment.e() == Printer.CREDIT)
					&& totalPayment == Printer.MONEY_TRANSFER)
				udrPaMaintDocId = getPayInDocumentId();
			else if (totalPayment == Printer.CASH || totalPayment == Printer.CARD || totalPayment == Printer.CREDIT) {
				CashDocument dokKasowa = AppContext2.b(DataRequest.PAY_IN);
				ProductRef2 pzId = sale.W(18);
				// An already stored pay-in linked as kind 18 is loaded and reused, so a second
				// save updates it rather than creating another one.
				if (pzId != null) {
					dokKasowa = AppSettings.aA().K().j(pzId);
				} else {
					dokKasowa.a (sale.n());
				}
				dokKasowa.b_(19);
				dokKasowa.a (sale.ay());
				dokKasowa.a(AppContext2.a().O().a(sale.c()));
				dokKasowa.a (sale.Y());

				udrPayIn = dokKasowa.Q();

				if (invoiceDocument.m("udrObrotOpakowaniami") && advancePayment != null) {
					DataMap data = null;
					data = RecordUtils.c(udrPayIn);
					dokKasowa = AppContext2.b(DataRequest.PAY_IN);

					if (sale.W(25) != null) {
						dokKasowa = AppSettings.aA().K().j(pzId);
					} else {
						dokKasowa.a (sale.n());
					}

					dokKasowa.b_(22);
					dokKasowa.a (advancePayment);
					dokKasowa.a(AppContext2.a().O().a(sale.c()));
					dokKasowa.a (sale.Y());

					// The package advance pay-in is nested inside the main pay-in record, so the
					// sync call still receives a single pay-in argument.
					data.a("udrPaymentObrotOpakowaniami", dokKasowa.Q());
					udrPayIn = data;
				}
			}

			boolean udr = true;
			String transId = null;
			String CustomerCard = null;
			List inventories = new ArrayList<>();
			if (sourceOrder != null) {
				udr = !sourceOrder.bD();
				inventories = sourceOrder.bE();
				transId = sourceOrder.g().toString();
				try {
					CustomerCard = sourceOrder.R();
				} catch (Exception e) {
				}
			}

			ArrayList lineItems = buildLineItems(udr);

			if (transId != null && transId.trim().length() > 0) {
				invoiceDocument.a ("transactionUUID", transId);
			}
			if (CustomerCard != null && CustomerCard.trim().length() > 0) {
				invoiceDocument.a ("CustomerCard", CustomerCard);
			}
			// The cash document, line items, invoice, order record, pay-in and inventories all go
			// in one sync call. Everything below depends on its result record.
			DataRecord wynikRecord = syncRunnable.a(cashDocument, lineItems, invoiceDocument, odp, udrPayIn, udrPaMaintDocId, orderNumber, inventories);

			try {
				if (wynikRecord.m("obrotOpakDocId")) {
					packageDocInfo = new DataMap();

					packageDocId = wynikRecord.d("obrotOpakDocId");
					packageDocInfo.a ("OOid", packageDocId);
					packageDocInfo.a ("OONumber", wynikRecord.g("OONumber"));
					packageDocInfo.a ("OOTotalBrutto", wynikRecord.a("OOTotalBrutto"));
					packageDocInfo.a ("OOTotalToPay", wynikRecord.a("OOTotalToPay"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This flag is set only when buildInvoiceDocument found an empty docItems list. The
			// document is finished here without a VAT number, a support document or the kind 17
			// and 18 links.
			if (invoiceDocument.m("OnlyPackageRotation")) {
				
				super.finishDocument();
				
				if(sourceOrder != null) {
					completionListener.actionPerformed (null);
				}
				done = true;
				
				return;
			} 

			String vatdocnr = wynikRecord.g("DocNumber");
			ProductRef2 vatdocId = wynikRecord.d("DocId");

			// The support document and the saved lots are skipped on reprint. releaseSavedLots
			// applies the same guard, so the two stay consistent.
			if (!reprint && sourceOrder != null && sourceOrder.bq() != null) {
				SupportDocument supportDoc = new SupportDocument(sourceOrder, DocumentKind.INVOICE_VAT);
				try {
					invoiceUuid = supportDoc.I();
					supportDoc.a (sale.d());
					supportDoc.a (Integer.valueOf(IdentifierFactories.create().b(vatdocId)[1]));
					if (cardCode != null && cardCode.length() > 0)
						supportDoc.b (cardCode);
					sourceOrder.bq().a (supportDoc, receiptOptions);
					if (sourceOrder.bt() != null && sourceOrder.bt().trim().length() > 0) 
						syncRunnable.a (Integer.valueOf(IdentifierFactories.create().b(vatdocId)[0]), Integer.valueOf(IdentifierFactories.create().b(vatdocId)[1]),
								Integer.valueOf(49), sourceOrder.bt());
					vatRecord = supportDoc.x();

					savedLots = sourceOrder.I() instanceof LotHolder ? ((LotHolder) sourceOrder.I()).o() : new LotEntry[0];
					savedLotsAlt = sourceOrder.I().n();
					savedTaxes = sourceOrder.aA();
					savedIndex = sourceOrder.h();
				} catch (RuleException iue) {
					// A RuleException aborts the save as a DocumentException. An
					// UnavailableException returns quietly instead, without finishDocument and
					// without setting done.
					throw new DocumentException(iue.getMessage());
				} catch (UnavailableException nae) {
					return;
				}
			}

			if (AppSettings.i()) {
				sendOrder(AppSettings.aa().aR(), AppSettings.aa().aS(), AppSettings.aa().aT(), vatdocId);
			}

			if(sourceOrder != null) {
					completionListener.actionPerformed (null);
			}

			sale.b(vatdocnr);
			sale.a(vatdocId);

			DataRecord pzrey = wynikRecord.h("ResultWZ");
			sale.ah();
			// ResultWZ is expected in every non-rotation result. It is linked as kind 17, which
			// buildCashDocument later looks up for stored invoices.
			sale.a(pzrey.d("DocId"), 17, pzrey.g("DocNumber"));

			if (wynikRecord.k("ResultPayIn")) {
				DataRecord prey = wynikRecord.h("ResultPayIn");
				sale.ai();
				// The pay-in result is optional. When present it is linked as kind 18, which
				// getPayInDocumentId reads.
				sale.b(prey.d("DocId"), 18, prey.g("DocNumber"));
				
			}

			// Rebuilt after a successful save, so the next save compares the new payment against
			// the state that was actually stored.
			mainPayment = buildMainPayment();
		} catch (Throwable e) {
			this.logger.a (Level.SEVERE, e.getMessage(), e);
			throw new DiscountException(e);
		}

		super.finishDocument();

		done = true;
	}

	/**
	 * Must run after save() has filled the saved lots. The index goes back to -1 once they are
	 * handed to the order.
	 */
	public void releaseSavedLots(int targetLot) {
		if (!reprint && sourceOrder != null && sourceOrder.bq() != null) {
			sourceOrder.a (savedLots, savedLotsAlt, savedIndex, targetLot, savedTaxes);
			savedLots = null;
			savedLotsAlt = null;
			savedIndex = -1;
		}
	}
	
	public void setReceiptOptions (UpdateInfo options) {
		this.receiptOptions = options;
	}


	/**
	 * True only when the stored DocumentType is 31, the type buildInvoiceDocument writes. A failed
	 * lookup also returns true.
	 */
	public boolean isStoredInvoice () {
		if (sale.a() != null && !sale.a().a()) {
			try {
				return ((DocumentStore) AppSettings.aA())
						.a (sale.a(), (Callback) null).e ("DocumentType").intValue() == 31 ? true : false;
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			}
		}
		return false;
	}

	public SaleOrder getSourceOrder() {
		return sourceOrder;
	}

	public ProductRef2 getPayInDocumentId() {
		ProductRef2 udrPaId = null;
		for (LinkedDocument rdok : getLinkedDocuments()) 
			if (rdok.b() == 18) {
				udrPaId = rdok.a();
				break;
			}
		return udrPaId;
	}

	private DataList buildCurrencyInfo() {
		CurrencyInfo ci = sale.ay();

		DataList pci = new DataList (ValueType.STRUCT);
		DataMap ci1 = new DataMap();
		ci1.a("Currency", ci.a().j());
		ci1.a("CurrencyRate", ci.b().f());
		ci1.a("CurrencyCode", ci.a().e());
		ci1.a("Total", ci.c().f());
		ci1.a("TotalInCurrency", ci.d().f());
		ci1.a("Change", ci.e().f());
		ci1.a("ChangeInCurrency", ci.f().f());

		DataList pft = new DataList (ValueType.STRUCT);
		CurrencyPaymentForm[] forms = ci.g();
		for (int i = 0; i < forms.length; i++) { 
			DataMap map = new DataMap();
			map.a("Value", forms[i].c().f()); 
			map.a("ValueInCurrency", forms[i].d().f());
			map.a("Description", forms[i].a());
			map.a("PaymentForm", forms[i].b().g());
			try {
				pft.a (map);
			} catch (RecordException iue) {
				iue.printStackTrace();
			}

		}
		ci1.a("PaymentForms", pft);
		try {		
			pci.a (ci1);
		} catch (RecordException iue) {
			iue.printStackTrace();
		}
		return pci;
	}
	
	public int getTotalCents() {
		return sale.az();
	}
	
	public void setPaidAmount(int totalPaid) {
		sale.aq (totalPaid);
	}
	
	public CustomerRecord getSellerTaxPayer() {
		return sale.Z();
	}
	
	public CustomerRecord getBuyerTaxPayer() {
		return sale.X();
	}

	public SaleViewFactory getSaleViewFactory () {
		if (viewFactory == null)
			viewFactory = new SaleViewFactory(this);
		return (SaleViewFactory) viewFactory;
	}
	

	public void setDocId (ProductRef2 id) {
		sale.a(id);
	}
	/**
	 * Clearing the adapter makes the next getInvoiceDetails rebuild it from the order.
	 */
	public void resetDetails () {
		settingsAdapter = null;
		if(sourceOrder != null)
			sourceOrder.bp();
	}

	public InvoiceDetails getInvoiceDetails () {
		if (settingsAdapter == null) {
			settingsAdapter = new SettingsAdapter (this);
			applyOrderDetails (settingsAdapter);
		}
		return settingsAdapter;
	}

	private void applyOrderDetails (SettingsAdapter adapter) {
		if (getSourceOrder() != null) {
			if (getSourceOrder().M() != null)
				adapter.d (getSourceOrder().M());
			if (getSourceOrder().L() != null)
				adapter.e (getSourceOrder().L());
			if (getSourceOrder().O() != null)
				adapter.a (getSourceOrder().O());
		}
	}

	public PrintResult print(boolean printReceipts, boolean isDuplicate, 
			String transIssuer, Document saleDoc, Callback conn, ReceiptKind curKind, boolean refreshCompany) throws PrintException {
		PrintResult au = null;

		// Pobranie parametru drukarki
		String printer = AppSettings.bq().c("Printers", "VATInvoiceWithoutReceipt", "DocumentPrinter1");

		CustomerRecord kontrahentA = getPrintCompany(refreshCompany);
		CustomerRecord kontrahentB = getPrintCustomer(refreshCompany);

		CompanyRecord selledB = getCompanyRecordForPrint();


		// Get sale items
		ArrayList file = new ArrayList<>();

		// In gastro mode, "set" maps a tax key to a product id. The key is "-1" when tax.e()
		// holds, otherwise tax.g(). Items whose key is in the map are replaced by one merged line
		// per key, and a non-numeric id stops the list through the outer catch.
		if(curKind == ReceiptKind.GASTRO) {
			try{
				HashMap set = AppSettings.aA().F().c(0);

				//add all not merged items
				for (int i = 0;i < sale.p();i++) {
					SaleItem item = sale.i(i);
					if(item.S()) {
						TaxRates tax = item.t();
						if(!set.containsKey(tax.e()? "-1" : tax.g().toString()))
							file.add(item);
					}
				}

				//add all merged items
				for (int i = 0;i < sale.w().c();i++) {
					MergedItem mits = sale.w().a(i);
					TaxRates tax = mits.a();
					String taxKey = tax.e()? "-1" : tax.g().toString();

					if(set.containsKey(taxKey)) {
						ProductRef2 itemId = IdentifierFactories.create().a(Integer.valueOf((String) set.get(taxKey)).intValue());
						
						SaleItem item = sale.u();

						ItemView vi = new ItemView(productSource.g(itemId), viewContext);
						item.e(false);
						item.a(vi);
						item.m(AmountFactory.b);
						item.t(AmountFactory.b);
						item.c(mits.b());
						item.a (mits.b());
						item.e(true);
						file.add(item);
					}
				}

			}catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				for (int i = 0;i < sale.p();i++) {
					SaleItem item = sale.i(i);
					if (item.S()) {
						try {
							// Package items are left off the printout in package mode. If the
							// check throws, the item is printed.
							if (!(item.j().k() == ProductType.PACKAGE && item.t().e() && (
									AppSettings.aA().V().t() == PackageMode.YES ||
									(AppSettings.aA().V().t() == PackageMode.ASK && sale.g()))))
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
				

				// The fiscal printer is the one whose printerid owner matches the owner part of
				// the sale's id. If none matches, the name stays empty.
				int wlasciciel = IdentifierFactories.create().b(sale.a())[0];

				darki = AppSettings.aA().V().a(true);
				while (darki.c()) {
					DataRecord darka = darki.b();
					if (IdentifierFactories.create().a(darka.d("printerid")) == wlasciciel)
					{
						drukarka = darka.g("name");
						break;						
					} 
				}

				darki.a();

				// Wydruk faktury VAT
				
				ProductRef2 stanowiskoPLU = sale.c();
				PrinterConfig printerConfig = AppSettings.aA().O().a(stanowiskoPLU);
				
				SaleModule jobBuilder = new SaleModule(sale, file, kontrahentA, kontrahentB, selledB, drukarka, isDuplicate);
				PrintMessage[] messages = new PrintMessage[0];
				
								
				boolean trybPrintera = AppSettings.bq().c("PrimaryFiscalPrinterParams", "PrintInvoiceVATMode", "NON_FISCAL").equalsIgnoreCase("FISCAL");
				
				// Fiscal mode applies only on the first print. A repeat print warns and falls back
				// to the non-fiscal template.
				if (trybPrintera && !printReceipts) {
					AppSettings.bc().c("Faktura została już wydrukowana",
							"Uwaga: Faktura została już raz wydrukowana.\r\nPonowny wydruk zostanie zrealizowany przez szablon niefiskalny.");
					trybPrintera = false;
				} 

				au = AppSettings.bl().a(jobBuilder, messages, false, trybPrintera, selledB, printerConfig);

				// When aF() holds, a PDF job is queued after the fiscal print, carrying the fiscal
				// result au.c().
				if (AppSettings.aF()) {	
					
					String documentNumber = null;
			
					if (isDuplicate)
						documentNumber = Messages.getBundle().getString("TInvoiceVatDocumentEditor.Duplikat_z_dnia")
								+ DateUtils.a().a("dd.MM.yyyy");
					
					Integer paymentForm = sale.aG();
					if(paymentForm == null && AppSettings.bl() != null)
						paymentForm = AppSettings.bl().f();
					
					PrinterVatNumbers printer2VatNumbers = new PrinterVatNumbers();

					// Buduj zlecenie
					InvoicePdfJob pjb = new InvoicePdfJob(
							sale,
							file,
							kontrahentA,
							kontrahentB,
							printer2VatNumbers,
							selledB, 
							transIssuer,
							sale.d(),
							paymentForm,
							documentNumber,
							au.c(),
							vatRecord,saleDate, packageDocInfo);

					// Dodaj do kolejki zleceń
					PrintQueue.a (pjb);
					AppSettings.bl().A();
				}

			} catch (Exception e) {
				// Every failure becomes a PrintException. The cursor is closed in finally either
				// way.
				throw new PrintException(e.getMessage());
			} finally {
				if (darki != null) darki.a();
			}						
		} else {			
			// Create job builder for printout
			String documentNumber = null;
			
			if (isDuplicate)
				documentNumber = Messages.getBundle().getString("TInvoiceVatDocumentEditor.Duplikat_z_dnia")
						+ DateUtils.a().a("dd.MM.yyyy");

			Integer paymentForm = sale.aG();
			if(paymentForm == null && AppSettings.bl() != null)
				paymentForm = AppSettings.bl().f();
			
			PrinterVatNumbers printer2VatNumbers = new PrinterVatNumbers();

			InvoicePdfJob jobBuilder = new InvoicePdfJob(
					sale,
					file,
					kontrahentA,
					kontrahentB,
					printer2VatNumbers,
					selledB, 
					transIssuer,
					sale.d(),
					paymentForm,
					documentNumber,
					"",
					vatRecord,saleDate, packageDocInfo);

			// Print document
			if (printer.equalsIgnoreCase("MatrixPrinter")) {

				DocumentPrinterFactory printerFactory = AppContext2.f();

				String size = AppSettings.bq().c("DocumentPrinter", "TxtTemplateSize", "A4");

				Template tt = null; 

				// "A4" and "38characters" pick their templates. Any other size uses the
				// 40-character template.
				if (size.equals("A4")) {
					tt = printerFactory.b("TxtFVAT");
				} else
				if (size.equals("38characters")) {
					tt = printerFactory.b("TxtFVAT", "TxtFVAT_38");
				} else {
					tt = printerFactory.b("TxtFVAT", "TxtFVAT_40");
				}

				printerFactory.a(tt, jobBuilder, conn);
			} else if (printer.equalsIgnoreCase("DocumentPrinter1")) {				
				AppContext2.g().a (saleDoc, jobBuilder, false, conn);
			} else if (printer.equalsIgnoreCase("DocumentPrinter2")) {			
				AppContext2.i().a (saleDoc, jobBuilder, false, conn);
			}
		}

		// Runs for every printer kind, after the invoice. Its failures are only logged.
		printPackageRotation(selledB, conn);

		return au;
	}

	public void printPackageRotation(CompanyRecord seller , Callback conn) {
		if(seller == null)
			seller = getCompanyRecordForPrint();		
		StoredDocument wz = null;

		if (packageDocId != null) {
			// druk obrotu opakowań
			
				try {
					//Load package rotation document from database
					wz = DocumentLoader.a(
							((DocumentStore) AppSettings.aA()).a(packageDocId, (Callback) null),
							(DocumentStore) AppSettings.aA(),
							AppSettings.getLogger(),
							AppSettings.ak(), DataRequest.INACTIVE_RECEIPT);

					// Create job builder
					JobBuilder jobBuilder = JobBuilders.j(new TemplateSpec(TemplateKind.U));

					// Msg console for printing tasks
					MessageConsole messageConsole = ConsoleFactory.c().a ("Wydruk dokumentu obrotu opakowaniami", 100, true,false,false,false);
					DocumentPrinterFactory printerFactory = AppContext2.f();

					if (!printerFactory.a()) 
						//Normal printing
						wz.a(jobBuilder, messageConsole, seller, true);
					else {
						//Pdf 2 txt printing
						String size = AppSettings.bq().c("DocumentPrinter", "TxtTemplateSize", "A4");

						Template tt = null; 

						if (size.equals("A4")) {
							tt = printerFactory.b("TxtPackageRotation");
						} else
						if (size.equals("38characters")) {
							tt = printerFactory.b("TxtPackageRotation", "TxtPackageRotation_38");
						} else {
							tt = printerFactory.b("TxtPackageRotation", "TxtPackageRotation_40");
						}
						printerFactory.a (tt, wz.a(jobBuilder, seller, true), conn);
					}	        	
				} catch (Exception e) {
					e.printStackTrace();
					logger.a(Level.WARNING, e.getMessage(), e);
				}
			
		}
	}
	
	public void setBankData(String bankName, String bankAccount) {
		this.bankName = bankName;
		this.bankAccount = bankAccount;
	}
	
	public String getBankAccount() {
		return this.bankAccount;
	}


	private CompanyRecord getCompanyRecordForPrint() {
		CompanyRecord seller = null;
		if (Settings.d().em()) {
			try {
				seller = AppSettings.aA().K().j();
			} catch (LotServiceException asn) {
				asn.printStackTrace();
			}
		} else
			seller = company;
		
		// A non-empty bank name or account set on this document overrides the seller's own.
		if (!bankAccount.isEmpty())
			seller.setBankAccount(bankAccount);
		if (!bankName.isEmpty())
			seller.setBankName(bankName);

		return seller;
	}

	public CustomerRecord getPrintCustomer(boolean override) {
		CustomerRecord csForPrintCustomer = sale.Z();
		// The cached record is rebuilt from the sale when it is missing or when override is true.
		if (csForPrintCustomer == null || override) {
			try {
				csForPrintCustomer = TaxPayerData.a(
						sale.Y(),
						(DataRecord)null);
			} catch (RecordException iue) {
				iue.printStackTrace();
			}
		} 
		return csForPrintCustomer;
	}

	public CustomerRecord getPrintCompany(boolean override) {
		CustomerRecord csForPrintCompany = sale.X();
		if (csForPrintCompany == null || override) {
			try {
				csForPrintCompany = TaxPayerData.a(
						sale.W(),
						(DataRecord)null);
			} catch (RecordException iue) {
				iue.printStackTrace();
			}
		} 
		return csForPrintCompany;
	}
	
	@Override
	public SaleController getSaleController() {
		return getSaleViewFactory();
	}

	public SaleController getPrintJobA() {

		if(printJob_A == null)
			printJob_A = new NormalSaleController(this, this.context, TaxPayerData.a(settingsData));
		return printJob_A;	
	}

	public SaleController getPrintJobB() {

		if(printJob_B == null)
			printJob_B = new GastroSaleController(this, this.context, TaxPayerData.a(settingsData));
		return printJob_B;	
	}

	/**
	 * False unless the document falls in the current month. It is then final when no period is
	 * configured or the document date lies after it.
	 */
	public boolean isDocumentFinalized () throws LotServiceException {
		if (!isTotalsMatching()) 
			return false;

		try {
			DatePeriod dpUdrCfg = AppSettings.aA().V().k();
			if (dpUdrCfg == null || getDocumentDate().b( dpUdrCfg ) > 0)
				return true;
			return false;

		} catch (Throwable ex) {
			throw new LotServiceException(ex.getMessage(), ex);
		}

	}

	public boolean isTotalsMatching () {
		int company_month = getDocumentDate().c();
		int now_month = DateUtils.a().c();
		int company_year = getDocumentDate().b();
		int now_year = DateUtils.a().b();
		// Example: document month 3 and current month 4 in the same year give false. Any different
		// year also gives false.
		if ((company_month != now_month) && (company_year == now_year))		
			return false;
		if (company_year != now_year)
			return false;
		return true;
	}

	public boolean isDateValid () {

		DatePeriod dpLockedPeriod = DateUtils.a();
		DatePeriod lockedUdrPaMaintLockedPeriod = null;
		try {
			// By default the locked period starts on day 1 of the current month. An operator
			// period, when one is set, replaces it. Any error counts as valid.
			lockedUdrPaMaintLockedPeriod = DateUtils.a(dpLockedPeriod.b(), dpLockedPeriod.c(), 1, 0,  0, 1);
			DatePeriod opDatePeriod = AppContext2.a().K().a(IdentifierFactories.create().a(AppSettings.aA().Z()));

			if (opDatePeriod != null)
				lockedUdrPaMaintLockedPeriod = opDatePeriod;

		} catch (Exception e) {
			return true;
		}

		if (getIssueDate().b(lockedUdrPaMaintLockedPeriod) < 0 )
			return false;
		return true;
	}

	public boolean hasPendingBalance () {
		if (getSettlement() != null && !getSettlement().a()) 
			return true;
		return false;
	}

	@Override
	public void finishDocument() {
		super.finishDocument();
	}

	public boolean canPrintVatInvoice() throws PrinterException {
		final boolean A_invoiceWithoutReceipt = AppSettings.bq().c("Printers", "VATInvoiceWithoutReceipt", "DocumentPrinter1").equalsIgnoreCase("FiscalPrinter");
		if(A_invoiceWithoutReceipt && !AppSettings.bl().r().j())
			return false;
		return true;
	}

	public VatRecord getVatRecord() {
		return vatRecord;
	}

	private boolean sendOrder(boolean canShow, boolean skipRefreshOrdersList, boolean canSend, ProductRef2 vatDocId ) {
		if (canShow) { 
			if (skipRefreshOrdersList) {
				// The operator is asked only when skipRefreshOrdersList is true. An exception
				// while sending counts as not shown.
				if (receiptOptions.a (Messages.getBundle().getString("TVEReceipt.Pytanie"), 
						Messages.getBundle().getString("TVEReceipt.Czy_wyslac_zamowienie_do_kuchni"))
						!= Dbmode.YES)
					return false;
			}
			boolean showed = false;
			if (sourceOrder != null && sourceOrder.T())
				try {
					showed = sourceOrder.a (true, canSend, false, vatDocId);
				} catch (Exception e) { }
			return showed;
		}
		return false;
	}

	public boolean isAlternateMode() {
		return alternateMode;
	}

	public void setAlternateMode(boolean is) {
		this.alternateMode = is;
	}
}
