package unnamed;

import java.math.BigDecimal;
import java.util.HashMap;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PospremiumDbController;
import pl.com.galnolix.pos72db.DescriptionType;
import pl.com.galnolix.pos72db.ItemInfoWriter;
import pl.com.galnolix.pos72db.ItemPriceRecord;
import pl.com.galnolix.pos72db.LotQueries;
import pl.com.galnolix.pos72db.ReceiptItem;
import pl.com.galnolix.pos72db.ReceiptItem2;
import pl.com.galnolix.pos72db.StockMovement;

public class ReceiptQueries {
	
	private static PospremiumDbController premiumHandler = null;

	/**
	 * Builds one receipt item from rec and writes it, with its price row, info rows, movements and
	 * lots, through dbConn. The java map is shared across calls: each lot stores its number under
	 * "ItemId;lotIndex" so a later coupled item can reuse it. Lookup failures while linking items
	 * are printed and skipped; lot failures abort with DbException after the item and price rows
	 * are already saved.
	 */
	static ReceiptItem2 buildReceiptItem(DataRecord rec, ProductRef2 parentRef, int docType, DbConnection3 dbConn, String saleToken, IdentifierFactory ids, Integer lotDocType, Integer lotGroupId, HashMap<String, String> java, boolean countDocTotals, Integer receiptItemId) throws DbException, RecordException {
		ReceiptItem2 item = new ReceiptItem2();
		
		// Index 0 of the converted parent ref is the site id and index 1 is the receipt id. Every
		// row written below is keyed by this pair.
		int[] productId = ids.toIds(parentRef);
			
		item.setSiteId(productId[0]);
		item.setReceiptId(productId[1]);
		
		item.setState( 0 );
		
		// When no id is passed in, the item keeps whatever id it was constructed with.
		if(receiptItemId != null){
			item.setItemId(receiptItemId);
		}
		
		item.setProductId(ids.toId(rec.getRef("ProductId")));
		
		if(docType == 1015 && rec.hasKey("PriceLEvel") && rec.getInt("PriceLevel")!=null)
			item.setPriceLevel(rec.getInt("PriceLevel"));
		
		// znak pozycji
		if(rec.hasKey("ExternalId") && rec.getString("ExternalId")!=null){
			item.setExternalId(rec.getString("ExternalId"));
		} else if(rec.hasKey("externalpossition") && rec.getString("externalpossition")!=null){
			item.setExternalId(rec.getString("externalpossition"));
		}

		if (rec.getInt("Ordinal")!=null) {
			item.setOrdinal(rec.getInt("Ordinal"));			
		}
		
		if (rec.hasKey("ExtReceiptItemId")){
			if(rec.getValue("ExtReceiptItemId")!=null && !rec.getRef("ExtReceiptItemId").isSet()){
				item.setExtReceiptItemId(ids.toId(rec.getRef("ExtReceiptItemId")));
			}
		}
		
		// pobranie wartosci stawki
		Amount vatTax = AmountFactory.zero;
		// Tax-free items store -1 in place of a rate, so -1 must never be read as a real
		// percentage.
		if (rec.getInt("VatRateTaxFree") == 1) {
			vatTax = AmountFactory.create("-1");
		} else {
			vatTax = AmountFactory.create(rec.getDecimal("VatRateValue"));
		}
		// wprowadzenie do encji ustawienia z nagłówka (ze stawką)
		item.setVatRate( vatTax );
		
		item.setProductType( rec.getInt("ProductType"));
		
		// ustawienie ilosci
		if (docType == 1016 && rec.hasKey("Income")) {
			item.setQuantity(AmountFactory.create(rec.getDecimal("Income")));
		} else {
			item.setQuantity(AmountFactory.create(rec.getDecimal("CorrectedDeliveryQuantity")));
		}
		
		item.setBarcode(rec.getString("Barcode"));
		
		Amount discountPercent = AmountFactory.zero;
		
		// rabat przyznany na pozycji
		Amount discountValue   = AmountFactory.zero;
		
		int valueType = 0;
		if (rec.hasKey("PercentDiscount")) {
			AmountFactory.create(rec.getDecimal("PercentDiscount"));
			discountValue = AmountFactory.create(rec.getDecimal("PercentDiscount"));
			
			// A nonzero PercentDiscount marks the discount as type 1 (percent). A zero one leaves
			// the type at 0.
			if (discountValue.isNonZero())
				valueType = 1;

		}
		
		// pobranie wartości rabatu również z pola DiscountItemValue
		if (rec.hasKey("DiscountItemType") ){
			Amount dvk = AmountFactory.create(rec.getDecimal("DiscountItemValue"));
			// A nonzero DiscountItemValue replaces the PercentDiscount value only for types 1, 3
			// and 4. Any other type keeps the earlier value and type.
			if (dvk.isNonZero()) {
				int dit_valueType = rec.getInt("DiscountItemType");
				
				// pobranie tego, co ok
				if (dit_valueType == 1
						|| dit_valueType == 3
						|| dit_valueType == 4) {
					discountValue = dvk;
					valueType = dit_valueType;
				}

				if (dit_valueType == 1)
					discountPercent = dvk;
				
			}
		}
		
		// wrzucenie wartości rabatu do pozycji
		item.setDiscount(discountValue);
		
		
		// ustawienie informacji o tym, czy dana pozycja jest pozycją zwrotną
		if (rec.hasKey("IsReturn") && rec.getBool("IsReturn"))
			item.setReturn(1);
		else item.setReturn(0);
		
		// Pozostała ilość
		if (rec.hasKey("RemainingQuantity"))
			item.setRemainingQuantity(AmountFactory.create(rec.getDecimal("RemainingQuantity")));
		else item.setRemainingQuantity(AmountFactory.zero);			
		
		// Ustawienie ceny ( bez rabatu )
		if(rec.hasKey("SellPrice") && rec.getValue("SellPrice")!=null && rec.getDecimal("SellPrice").compareTo(BigDecimal.ZERO) != 0)
			item.setSellPrice(AmountFactory.create(rec.getDecimal("SellPrice")));
		else
			item.setSellPrice(AmountFactory.create(rec.getDecimal("OldRetailPriceBrutto")));

		item.setOldRetailPrice(AmountFactory.create(rec.getDecimal("OldRetailPriceBrutto")));
		item.setRetailPrice(AmountFactory.create(rec.getDecimal("RetailPriceBrutto")));		
		
		if (rec.hasKey("ExpireDate") && rec.getDate("ExpireDate")!=null) {
			item.setExpireDate( DateUtils.toPeriod(rec.getDate("ExpireDate")) );
		}
		
		// typ wyliczania, domyślnie 0
		if (rec.hasKey("CalcType"))
			item.setCalcType(rec.getInt("CalcType"));
		else item.setCalcType(0);

		// netto wyliczony dla ilości faktycznie wyliczonej
		item.setTotalNetto(AmountFactory.create(rec.getDecimal("CorrectedTotalRetailNetto")));
		item.setTotalBrutto(AmountFactory.create(rec.getDecimal("CorrectedTotalRetailBrutto")));
		
		// Type 33 records no difference. Otherwise it is original minus corrected, e.g. 120.00 -
		// 100.00 = 20.00.
		if (docType == 33) {
			item.setTotalDifference(AmountFactory.zero);
		}
		else {
			// różnica wartości oryginalnej i skorygowanej
			item.setTotalDifference(AmountFactory.create(rec.getDecimal("OriginalTotalRetailBrutto")).subtract(AmountFactory.create(rec.getDecimal("CorrectedTotalRetailBrutto"))));
		}
			
		// Wartość typu rabatu, aby móc wyliczyć zsumowane wartosci
		item.setDiscountType(valueType);
		
		if (rec.hasKey("PriceLevel")&&rec.getInt("PriceLEvel")!=null) {
			item.setPriceLevel(rec.getInt("PriceLEvel"));
		}
		
		// wartość ilości w paczce mnożnikowej
		Amount quantityInBullPack = AmountFactory.zero;
		String field = "QuantityInBullPack";
		if (rec.hasKey(field) && rec.getDecimal(field)!=null) {
			quantityInBullPack = AmountFactory.create(rec.getDecimal(field));
		}
		item.setQuantityInBulkPack(quantityInBullPack);
		
		// The id returned here keys the price record, the info rows and the lots. It must be saved
		// before any of them.
		int savedItemId = item.save(true, dbConn, false);
		
		ItemPriceRecord priceRec = new ItemPriceRecord();
		
		priceRec.setSiteId(productId[0]);
		priceRec.setReceiptId(productId[1]);
		priceRec.setItemId(savedItemId);
		
		priceRec.setOldRetailPriceBrutto(AmountFactory.create(rec.getDecimal("OldRetailPriceBrutto")));
		priceRec.setOldRetailPriceNetto(AmountFactory.create(rec.getDecimal("OldRetailPriceNetto")));
		
		priceRec.setRetailPriceBrutto(AmountFactory.create(rec.getDecimal("RetailPriceBrutto")));
		priceRec.setRetailPriceNetto(AmountFactory.create(rec.getDecimal("RetailPriceNetto")));
		
		priceRec.setCorrectedPurchasePriceBrutto(AmountFactory.create(rec.getDecimal("CorrectedPurchasePriceBrutto")));
		priceRec.setCorrectedPurchasePriceNetto(AmountFactory.create(rec.getDecimal("CorrectedPurchasePriceNetto")));
		
		priceRec.setDefaultPurchasePriceNetto(AmountFactory.create(rec.getDecimal("DefaultPurchasePriceNetto")));
		priceRec.setDefaultPurchasePriceBrutto(AmountFactory.create(rec.getDecimal("DefaultPurchasePriceBrutto")));
		priceRec.setPurchasePriceNetto(AmountFactory.create(rec.getDecimal("PurchasePriceNetto")));
		priceRec.setPurchasePriceBrutto(AmountFactory.create(rec.getDecimal("PurchasePriceBrutto")));		
		
		priceRec.setOriginalTotalRetailBrutto(AmountFactory.create(rec.getDecimal("OriginalTotalRetailBrutto")));
		priceRec.setOriginalTotalRetailNetto(AmountFactory.create(rec.getDecimal("OriginalTotalRetailNetto")));
		
		priceRec.setOriginalTotalPurchaseBrutto(AmountFactory.create(rec.getDecimal("OriginalTotalPurchaseBrutto")));
		priceRec.setOriginalTotalPurchaseNetto(AmountFactory.create(rec.getDecimal("OriginalTotalPurchaseNetto")));
		// For 1016 and 1026 the original quantity comes from Outflow when present.
		if ((docType == 1016 || docType == 1026) && rec.hasKey("Outflow"))
			priceRec.setOriginalQuantity(AmountFactory.create(rec.getDecimal("Outflow")));
		else priceRec.setOriginalQuantity(AmountFactory.create(rec.getDecimal("OriginalDeliveryQuantity")));
		
		priceRec.setCorrectedTotalRetailBrutto(AmountFactory.create(rec.getDecimal("CorrectedTotalRetailBrutto")));
		priceRec.setCorrectedTotalRetailNetto(AmountFactory.create(rec.getDecimal("CorrectedTotalRetailNetto")));
		
		priceRec.setCorrectedTotalPurchaseBrutto(AmountFactory.create(rec.getDecimal("CorrectedTotalPurchaseBrutto")));
		priceRec.setCorrectedTotalPurchaseNetto(AmountFactory.create(rec.getDecimal("CorrectedTotalPurchaseNetto")));		
		
		priceRec.setActive(rec.getInt("IsActive"));
		
		priceRec.setSourcePurchaseValueBrutto((rec.getBool("IsSourcePurchaseValueBrutto"))?(1):(0));
		
		// Mode encodes two flags: brutto source adds 1, VAT-from-value adds 2. Both set gives 3,
		// neither gives 0.
		if (rec.getBool("IsSourceRetailValueBrutto")) {
			if (rec.hasKey("isSourceRetailVatFromValue") && rec.getBool("isSourceRetailVatFromValue"))
				priceRec.setSourceRetailMode(3);
			else priceRec.setSourceRetailMode(1);
		} else {
			if (rec.hasKey("isSourceRetailVatFromValue") && rec.getBool("isSourceRetailVatFromValue"))
				priceRec.setSourceRetailMode(2);
			else priceRec.setSourceRetailMode(0);
		}
		priceRec.setSourcePriceValueQuantity(rec.getInt("IsSourcePriceValueQuantity"));
		priceRec.setPriceRetailPurchase(rec.getInt("IsPriceRetailPurchase"));
		
		priceRec.save(true,dbConn, false);
		
		// po wstawienu pozycji, kolejno wstawiam pomocnicze dane i czynności takie,
		// jak zapisanie ceny dla pozycji

		// dodanie opisu
		if (rec.hasKey("Description")) {
			String textDesc = rec.getString("Description");
			if (textDesc.length() > 0)
				ItemInfoWriter.addInfo(textDesc,
								 DescriptionType.DESCRIPTION,
								 parentRef,
								 ids.toRef(savedItemId),
								 dbConn,
								 ids,
								 false);
		}
		
		// dodanie przypisania numeru seryjnego
		if (rec.hasKey("SerialNumber")) {
			String serialNumber = rec.getString("SerialNumber");
			if (serialNumber!=null && serialNumber.length()>0)
				ItemInfoWriter.addInfo(serialNumber,
									 DescriptionType.SERIAL_NUMBER,
									 parentRef,
									 ids.toRef(savedItemId),
									 dbConn,
									 ids,
									 false);
		}
		
		// indeks pozycji bazowej
		if (rec.hasKey("BaseItemIndex")) {
			
			String value = Integer.toString(rec.getInt("BaseItemIndex"));
			if (value!=null && value.length()>0)
				ItemInfoWriter.addInfo(value,
									 DescriptionType.BASE_ITEM_INDEX,
									 parentRef,
									 ids.toRef(savedItemId),
									 dbConn,
									 ids,
									 false);
		}
		
		// przypisanie komentarza
		if (rec.hasKey("Comment1") && rec.getString("Comment1")!=null && rec.getString("Comment1").length() > 0)
			ItemInfoWriter.addInfo(rec.getString("Comment1"),
								 DescriptionType.COMMENT_1,
								 parentRef,
								 ids.toRef(savedItemId),
								 dbConn,
								 ids,
								 false);
		
		// przypisanie komentarza
		if (rec.hasKey("Comment2") && rec.getString("Comment2")!=null && rec.getString("Comment2").length() > 0)
			ItemInfoWriter.addInfo(rec.getString("Comment2"),
								 DescriptionType.COMMENT_2,
								 parentRef,
								 ids.toRef(savedItemId),
								 dbConn,
								 ids,
								 false);
		
		// powiązanie pozycji z zamówieniem od klienta
		if (docType == 31 && rec.hasKey("LinkItemToOrderFromCustomer") && rec.getString("LinkItemToOrderFromCustomer")!=null && rec.getString("LinkItemToOrderFromCustomer").length() > 0)
			ItemInfoWriter.addInfo(rec.getString("LinkItemToOrderFromCustomer"),
								 22,
								 parentRef,
								 ids.toRef(savedItemId),
								 dbConn,
								 ids,
								 false);
		
		// przypisanie informacji o zmienionej cenie
		if (rec.hasKey("ChangedPriceRetail") && rec.getString("ChangedPriceRetail")!=null)
			ItemInfoWriter.addInfo(rec.getString("ChangedPriceRetail"),
								 20,
								 parentRef,
								 ids.toRef(savedItemId),
								 dbConn,
								 ids,
								 false);
		
		// dodatkowa informacja powiązana z towarem	
		if (rec.hasKey("ItemRelatedInfo"))
			ItemInfoWriter.addInfo(rec.getString("ItemRelatedInfo"),
								 16,
								 parentRef,
								 ids.toRef(savedItemId),
								 dbConn,
								 ids,
								 false);
		
		// grupa GTU
		if(rec.isSet("GroupGTU"))
			ItemInfoWriter.addInfo(rec.getString("GroupGTU"),
					27,
					 parentRef,
					 ids.toRef(savedItemId),
					 dbConn,
					 ids,
					 false);
				
		// Stock quantity is recorded only for these four document types.
		if (rec.hasKey("StockQuantity") &&
				(docType == 1003 ||
				docType == 1012 ||
				docType == 1017 ||
				docType == 1018
				)) {
							
			Amount qty = AmountFactory.create(rec.getDecimal("StockQuantity"));
			// Always four decimals, e.g. 2.5 becomes "2.5000".
			String stockQty = qty.format("0.0000");
			StockMovement movement = new StockMovement();
			
			movement.setSiteId(item.getSiteId());
			movement.setReceiptId(item.getReceiptId());
			movement.setItemId(item.getItemId());
			movement.setIndex(0);
			movement.setType(23); // ilosc towaru na stanie
			movement.setValue(stockQty);
			movement.save(true, dbConn, false);
		}
		
		if(rec.hasKey("SplitPayment") && rec.getBool("SplitPayment") && docType == 31) {
			StockMovement movement = new StockMovement();
			
			movement.setSiteId(item.getSiteId());
			movement.setReceiptId(item.getReceiptId());
			movement.setItemId(item.getItemId());
			movement.setIndex(0);
			movement.setType(25);
			movement.setValue("1");
			movement.save(true, dbConn, false);
		}
		
		if(rec.hasKey("QuantityBulkPack")) {
			StockMovement movement = new StockMovement();
			
			movement.setSiteId(item.getSiteId());
			movement.setReceiptId(item.getReceiptId());
			movement.setItemId(item.getItemId());
			movement.setIndex(0);
			movement.setType(26);
			movement.setValue(AmountFactory.create(rec.getDecimal("QuantityBulkPack")).format(4));
			movement.save(true, dbConn, false);
		}
		
		//obsluga polaczenia pozycji
		if(rec.hasKey("connectedItemIndexExt") && rec.getString("connectedItemIndexExt")!=null &&
				(docType == 1010 || docType == 1008)){
			
			String readData = rec.getString("connectedItemIndexExt");
			
			// Expects exactly "receiptNr;externalId". Any other number of parts skips the link
			// silently.
			String [] splitted = readData.split(";");
			
			if(splitted.length == 2){
				
				String receiptNr = splitted[0];
				String externalId = splitted[1];
				 
				int sellerSiteId = productId[0];
				String refDocSymb = receiptNr;
				String refItemCode = externalId;
				int prodId = ids.toId(rec.getRef("ProductId"));
				
				try {
					boolean qryActualValues = false;
					
					RecordCursor rc = ReceiptItem.findItems(dbConn, sellerSiteId, refDocSymb, qryActualValues);
					
					// foundIndex is the zero-based position, in findItems order, of the first row
					// whose external id matches case-insensitively and whose product id matches.
					// This position is stored as BASE_ITEM_INDEX.
					int pos = -1;
					int foundIndex = -1;
					
					while(rc.hasNext()){
						pos++;
						
						DataRecord r = rc.nextRecord();
						
						String docExtPos = r.getString("receiptItemExternalId");
						BigDecimal pId = r.getDecimal("productid");
						
						 if(docExtPos.equalsIgnoreCase(refItemCode) && pId.toBigInteger().intValue() == prodId){
							 
							 foundIndex = pos;
							 break;
						 }
					}
				
					if(rc != null)
						rc.close();
					 
					if(foundIndex > -1){
						
						int itemId = -1;
						
						itemId = productId[1];
					
						ItemInfoWriter.addInfo(String.valueOf(foundIndex), DescriptionType.BASE_ITEM_INDEX, sellerSiteId, itemId, savedItemId, dbConn, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Lots are never processed for document type 31.
		if (docType != 31 &&
				rec.hasKey("LotTab")) {
			
			// dane pozycji
			int lotProductInfo[] = new int[] {productId[0], productId[1], savedItemId};
			
			boolean updLotQty = false;
			if (rec.hasKey("IsUpdateLotStore"))
				updLotQty = rec.getBool("IsUpdateLotStore");
			
			// refowanie do referencji pozycji
			ProductRef2 refToItem = ids.toRef(lotProductInfo);
			
			
			// pobranie listy lotów z rekordu
			RecordList list = rec.getList("LotTab");
			
			for (int i = 0; i < list.size(); i++) {
				DataRecord lotRec = (DataRecord)list.get(i);
				
				// pobranie wartości ref
				ProductRef2 lotRef 				 = lotRec.getRef("LotId");
				Amount lotQty 					 = AmountFactory.create(lotRec.getDecimal("Quantity"));
				String tag       				 = (lotRec.hasKey("Tag")&&lotRec.getString("Tag")!=null)?(lotRec.getString("Tag")):("");
				// The item type comes from the parent record's Tag as an int. tag above is the lot
				// record's Tag as a string.
				Integer itemTypet = (rec.hasKey("Tag"))?(rec.getInt("Tag")):(0);
				
				try {
									
					// When the lot ref is set, the lot is fetched or created. Otherwise a movement
					// is written directly against lotRef.
					if (lotRef.isSet()) {
						
						String saleRefSymbol = "";
						// DocNumber takes precedence over DocNr. With neither, the sale reference
						// is empty.
						if (rec.hasKey("DocNumber"))
							saleRefSymbol = rec.getString("DocNumber");
						else if (rec.hasKey("DocNr"))
							saleRefSymbol = rec.getString("DocNr");
						
						// set default purchase price.
						Amount purchasePrice = AmountFactory.create(rec.getDecimal("RetailPriceNetto"));
						
						// set default store
						ProductRef2 storeRef = ids.toRef(rec.getInt("StoreId"));
						
						// set default operation date.
						DatePeriod date      = DateUtils.today();
						
						// data ważności
						DatePeriod expDate = null;
						
						Amount lotQuantity 		  = AmountFactory.zero;
						String lotBarcode		  = "";
						
						boolean createLotNr  	  = true;
						boolean lotNrAutoGenerate = false;
						
						// dokument przychodowy
						if (docType == 1001 || 
							docType == 1002 || 
							tag.equalsIgnoreCase(LotMessages.INCOME_ORIGINAL_LOT_NOT_EXISTS.toString())) {
							
							lotQuantity = AmountFactory.create(lotQty);
							lotBarcode  = lotRec.getString("lotNr");
							
							
							// pobranie ceny kupna
							if (lotRec.hasKey("PurchasePrice") && 
								lotRec.getDecimal("PurchasePrice")!=null&&
								lotRec.getDecimal("PurchasePrice").signum()==1)
								purchasePrice = AmountFactory.create(lotRec.getDecimal("PurchasePrice"));
							
							// pobranie daty ważności, jeżeli jest
							if (lotRec.hasKey("ExpireDate") && lotRec.getDate("ExpireDate")!=null)
								expDate = DateUtils.toPeriod(lotRec.getDate("ExpireDate"));

							// An empty lot number asks getOrCreateLot to generate one.
							if (lotBarcode.length()==0) {
								
								// lotNr należy wygenerować, przypisanie wartości
								lotNrAutoGenerate = true;
							}
							
						} else if (docType == 1013) {
							lotQuantity = AmountFactory.create(lotQty);
							// Coupled items on 1013 always use a positive lot quantity, e.g. -4
							// becomes 4.
							if (itemTypet==ItemTypes.COUPLED && lotQuantity.isNegative())
								lotQuantity = lotQuantity.negate();
							lotBarcode = lotRec.getString("lotNr");
							
							// pobranie ceny kupna
							if (lotRec.hasKey("PurchasePrice") && 
								lotRec.getDecimal("PurchasePrice")!=null&&
								lotRec.getDecimal("PurchasePrice").signum()==1)
								purchasePrice = AmountFactory.create(lotRec.getDecimal("PurchasePrice"));
							
							// else pobranie defaultowej ceny
							else purchasePrice = AmountFactory.create(rec.getDecimal("DefaultPurchasePriceNetto"));
							
							// pobranie daty ważności, jeżeli jest
							if (lotRec.hasKey("ExpireDate") && lotRec.getDate("ExpireDate")!=null)
								expDate = DateUtils.toPeriod(lotRec.getDate("ExpireDate"));
							
							// Type 1013 never asks for a new lot number to be created.
							createLotNr = false;
							if (lotBarcode.length()==0) {
								// lotNr należy wygenerować, przypisanie wartości
								lotNrAutoGenerate = true;
								
								// dla lota wiązanego użycie numeru zapisanego dla pozycji powiązanej
								if (itemTypet == ItemTypes.COUPLED) {
									
									// Reuses the number saved by the coupled item for the same lot
									// index. That item must have been processed earlier with the
									// same map, or a number is generated.
									String _lotBarcode = java.get(rec.getInt("CoupledItemId") + ";" + String.valueOf(i));
									if (_lotBarcode!=null && _lotBarcode.length()>0) {
										lotBarcode = _lotBarcode;
										lotNrAutoGenerate = false;										
									}
								}
								
							}
						} else if (docType == 1010) {
							lotBarcode = rec.getString("Barcode");
							// Nonzero quantities are negated, e.g. 5 becomes -5. Zero stays zero.
							lotQuantity = AmountFactory.create((lotQty.isNonZero()?lotQty.negate():lotQty));	
							
						} else if ((docType == 1008 || docType == 1004) &&
								tag.equalsIgnoreCase(LotMessages.OUTCOME_ORIGINAL_LOT_NOT_EXISTS.toString())) {
							
							lotQuantity = AmountFactory.create(lotQty);
							
							// cena zakupu przekazana w locie
							purchasePrice = AmountFactory.create(lotRec.getDecimal("PurchasePrice"));
						} else {
							lotBarcode 	= rec.getString("Barcode");
							// Every other case books the lot quantity with its sign reversed.
							lotQuantity = AmountFactory.create(lotQty.negate());
						}
							
						// domyślny kod kreskowy lota, jeśli podany
						String defBcd = null;
						if (lotRec.hasKey("DefaultBarcode")) {
							defBcd = lotRec.getString("DefaultBarcode");
						}
						
						// pobranie daty dokumentu, jeżeli jest podana.
						if (rec.hasKey("OperationDate"))
							date = DateUtils.toPeriod(rec.getDate("OperationDate"));

						// get/create lot.
						DataRecord outLotRec = LotQueries.getOrCreateLot(dbConn, ids.toId(rec.getRef("ProductId")), defBcd, purchasePrice, AmountFactory.create(vatTax), date.toDate(), lotBarcode, lotQuantity, saleRefSymbol, refToItem, true, createLotNr, lotNrAutoGenerate, ids, storeRef, lotDocType, lotGroupId, expDate);
						
						// save coupled information
						java.put(rec.getInt("ItemId")+";"+ String.valueOf(i), outLotRec.getString("LotNr"));
						
						// id lota
						Integer lotId = outLotRec.getInt("LotId");
											
						// apply store parameters on lot.
						if (lotRec.hasKey("LotStoreParam") && lotId.intValue() > 0) {
							// pobranie parametrów z lota.
							RecordList lse = lotRec.getList("LotStoreParam");
							
							DataRecord lotParam = null;
							for (int idx = 0; idx < lse.size(); idx++) {
								lotParam = (DataRecord) lse.get(idx);
								
								// get param type.
								Integer lotParamType = lotParam.getInt("ParamType");
								String  lotParamValue= lotParam.getString("ParamValue");
								
								// update store parameters.
								LotQueries.setStoreParam(dbConn, ids.toRef(lotId), lotParamType, lotParamValue, ids, false);
							}
						}
						
						// aktualizacja ilości lota.
						if (lotId.intValue() > 0 &&
							(docType == 1001 || 
							docType == 1002 || 
							docType == 1013 ||
							docType == 1010 ||
							tag.equalsIgnoreCase(LotMessages.INCOME_ORIGINAL_LOT_NOT_EXISTS.toString())||
							tag.equalsIgnoreCase(LotMessages.OUTCOME_ORIGINAL_LOT_NOT_EXISTS.toString()))) {
							
							Object ret = null;
							
							// ilosc po kalkulacji.
							Amount _ivQ = lotQuantity.negate();
							// The movement is the negated lot quantity. Income lot 10 books -10;
							// on 1010 a lot of 3 becomes -3 above and books 3 here.
							LotQueries.saveLotMovement(dbConn, ids.toRef(lotId), refToItem, _ivQ, 
									DateUtils.today(), ids, true, false);
						}
						
					} else {
						
						// With IsUpdateLotStore the full lotQty is added, with no check for an
						// existing movement.
						if (updLotQty) {
							// zwiększenie ilości lota
							LotQueries.addLotQuantity(dbConn, lotRef, refToItem, lotQty, DateUtils.today(), ids, false);
						} else if (docType == 1013 && itemTypet==ItemTypes.COUPLED) {
							
							// zwiększenie ilości lota
							LotQueries.addLotQuantity(dbConn, lotRef, refToItem, lotQty, DateUtils.today(), ids, false);	
						} else {
							DataRecord outLotRec = LotQueries.findLotMovement(dbConn, lotRef, refToItem, lotQty,
								DateUtils.today(), ids, false);
							
							// With no movement for this item, the whole lotQty is written as a new
							// one.
							if (outLotRec == null) {
								
								// brak ruchu lota - zapis nowego
								LotQueries.saveLotMovement(dbConn, lotRef, refToItem, lotQty, 
										DateUtils.today(), ids, false, false);
							} else if (outLotRec.hasKey("Quantity")) {
								
								// aktualizacja o różnicę ilości
								LotQueries.saveLotMovement(dbConn, lotRef, refToItem, lotQty.subtract(AmountFactory.create(outLotRec.getDecimal("quantity"))),
										DateUtils.today(), ids, true, false);
							}
							
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					
					// Any lot failure is rethrown as DbException so the caller sees the whole save
					// fail.
					throw new DbException(e.getLocalizedMessage(),e);
				}
			}
		}
		
		return item;
	}
		
}
