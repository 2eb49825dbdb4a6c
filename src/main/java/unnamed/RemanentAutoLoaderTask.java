/*
 * Adds stock lines for selected products to an inventory document that is already open. First it
 * reads the product ids and codes already on the document and refreshes those lines' initial
 * quantities from stock. Then it reads the product records, merges duplicate records per product
 * and appends one line per product not yet present, setting the final quantity according to
 * endStockMode. Lots are handled only when both lot flags are set. The document's loading flag and
 * automatic recalculation are switched back, and waiters on the failed-barcode list are notified,
 * in a finally block whatever happens.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

class RemanentAutoLoaderTask implements Runnable {

	final InventoryDocumentEditor owner;
	/**
	 * The argument names map onto the fields crosswise: usePriceFromLot sets fillWithLots,
	 * useLotNumber sets useStockLots, insertLots sets includeLots and _zerowanie sets
	 * endStockMode.
	 */
	RemanentAutoLoaderTask(InventoryDocumentEditor owner, ProductRef2[] products, ProgressReporter progress, EndStockMode _zerowanie, boolean usePriceFromLot, boolean useLotNumber, boolean insertLots, Logger _log, List _failedBarcodes, boolean excludeZeroStock, boolean excludeInactive) {
		this.owner = owner;

		this.fillWithLots = false;
		this.endStockMode = null;
		this.useStockLots = false;
		this.log = null;
		this.failedBarcodes = null;
		this.excludeZeroStock = false;
		this.excludeInactive=false;
		this.includeLots=false;

		this.products = products;
		this.progress = progress;
		this.endStockMode = _zerowanie;
		this.fillWithLots = usePriceFromLot;
		this.useStockLots = useLotNumber;
		this.log = _log;
		this.failedBarcodes = _failedBarcodes;
		this.excludeZeroStock = excludeZeroStock;
		this.includeLots=insertLots;
		this.excludeInactive=excludeInactive;


		this.includeLots=false;
		this.useStockLots=false;
	}
	private boolean fillWithLots = false;
	private EndStockMode endStockMode = null;
	private boolean useStockLots = false;
	private Logger log = null;
	/**
	 * Filled during run with the default barcodes of products whose lines failed, and with bare
	 * product ids when a lot lookup fails; the same list is also the monitor that run locks and
	 * notifies.
	 */
	private List<String> failedBarcodes = null;
	private boolean excludeZeroStock = false;
	private boolean includeLots = false;
	private boolean excludeInactive=false;
	ProductRef2[] products;
	ProgressReporter progress;

	@Override
	public void run() {

		// The whole run holds the monitor of the failed-barcode list and ends with notifyAll on it
		// in the finally block, so a thread waiting on that list is woken when loading ends,
		// whether it succeeded or failed.
		synchronized (this.failedBarcodes) {
			ArrayList<DataRecord> productsRecords = new ArrayList<DataRecord>();

			try {
				// Stays true until the outer finally block, which is the only place it is reset.
				this.owner.loading = true;
				HashMap<?, RecordList> lotsList = null;
				// productRefs holds ids already on the document plus ids added by this run, and is
				// used to skip products; wholeProductRefs keeps only the ids present at the start
				// and drives the lot pass at the end.
				java.util.Set<Integer> productRefs = new HashSet<Integer>();
				java.util.Set<String> barcodes = new HashSet<String>();
				java.util.Set<Integer> wholeProductRefs = new HashSet<Integer>();
				int lotsCounter = 0;
				IdentifierFactory identifierFactory = IdentifierFactories.create();

				try {
					int counter = 0;
					// Recalculation is off while lines are read and added, and it is switched back
					// on and run once in the outer finally block.
					this.owner.document.setAutoRecalculate(false);

					for (counter = 0; counter < this.owner.document.getLineCount(); counter++) {
						Integer productId = identifierFactory.toId(this.owner.document.getLine(counter).getProduct().getRef());

						productRefs.add(productId);
						barcodes.add(this.owner.document.getLine(counter).getCode());
						wholeProductRefs.add(productId);
						this.progress.log(Level.INFO, " " + productRefs.size());
						this.progress.setStatus(" " + productRefs.size());
					}

					
					String logMessage = "";
					// When the selection has as many entries as the owner's product count, every
					// product is read by passing null instead of a ref array; otherwise only the
					// selected refs are fetched. Both flags are inverted: excluding zero stock or
					// inactive products means not asking for them.
					if (this.products.length == this.owner.productCount().size()) {
						logMessage += " Odczyt asortymentów " + this.products.length;
						this.progress.log(Level.INFO, logMessage);
						productsRecords.addAll(this.owner.productService.getProducts(null, !excludeZeroStock, !excludeInactive));
					} else {
						ArrayList<ProductRef2> sourceproductRefs = new ArrayList<ProductRef2>();
						for (int index = 0; index < this.products.length; index++) {
							sourceproductRefs.add(this.products[index]);
						}
						logMessage += " Odczyt asortymentów " + this.products.length;
						this.progress.log(Level.INFO, logMessage);
						this.progress.setStatus(Messages.getBundle().getString("TInventoryDocumentEditor.Odczyt_asortymentow") + " " + this.products.length);
						productsRecords.addAll(this.owner.productService.getProducts(sourceproductRefs.toArray(new ProductRef2[sourceproductRefs.size()]), !excludeZeroStock, !excludeInactive));
					}				
					
					// The sort fixes the order in which new lines are appended, and it also
					// decides which of several records of one product supplies the initial
					// quantity, because later records of an already added product are skipped.
					Collections.sort(productsRecords, new ProductComparator());

					if (this.useStockLots && this.includeLots) {
						lotsList = this.owner.productService.getLots((ProductRef2[]) null);
					}
					

					String[] barcodesArray = new String[barcodes.size()];
					// Quantities are looked up by line code for the lines that were on the
					// document at the start; a line whose code is missing from the result keeps
					// its current initial quantity.
					HashMap<String, Amount> initAmounts = this.owner.productService.getStockQuantities(barcodes.toArray(barcodesArray));

					for (int i = 0; i < this.owner.document.getLineCount(); i++) {
						if (initAmounts.containsKey(this.owner.document.getLine(i).getCode())) {
							this.owner.document.getLine(i).setInitialQuantity(initAmounts.get(this.owner.document.getLine(i).getCode()));
						}
					}
					this.owner.document.recalculate();
				} catch (RecordException e) {
					e.printStackTrace();
					this.progress.fail("Błąd odczytu towarów");
					AppSettings.showError("Błąd", "Błąd odczytu towarów");
					log.log(Level.SEVERE, "Remament|Automat|Błąd odczytu towarów  " + e.toString());
					// Returning here skips the merge and add steps, but the finally block still
					// resets the loading flag, recalculates and notifies waiters.
					return;
				} catch (Exception e) {
					e.printStackTrace();
					this.progress.fail("Błąd odczytu towarów");
					AppSettings.showError("Błąd", "Błąd odczytu towarów");
					log.log(Level.SEVERE, "Remament|Automat|Błąd odczytu towarów  " + e.toString());
					return;
				}

				//scalanie rekordow tego samego towaru, z zachowaniem kodu kreskowego
				HashMap<Integer, DataRecord> initProducts = new HashMap<Integer, DataRecord>();
				// A later record replaces an earlier one with the same product id, but an empty
				// barcode in the later record is filled from the earlier one: records with
				// barcodes "A" and then "" leave an entry carrying "A". A record whose id cannot
				// be read is logged and left out of the map.
				for (DataRecord record : productsRecords) {
					Integer productId = null;

					try {
						productId = identifierFactory.toId(record.getRef("productid"));

						if (initProducts.containsKey(productId)) {
							DataRecord existingRecord = initProducts.get(productId);
							String existingBarcode = "";
							String newBarcode = "";
							if (existingRecord.has("defaultbarcode") && existingRecord.getString("defaultbarcode") != null) {
								existingBarcode = existingRecord.getString("defaultbarcode");
							}
							if (record.has("defaultbarcode") && record.getString("defaultbarcode") != null) {
								newBarcode = record.getString("defaultbarcode");
							}
							DataMap mergedRecord = RecordUtils.toMap(record);
							if (newBarcode.length() == 0 && existingBarcode.length() > 0) {
								mergedRecord.put("defaultbarcode", existingRecord.getString("defaultbarcode"));
							}

							initProducts.put(productId, mergedRecord);
							continue;
						}
						initProducts.put(productId, record);
					} catch (Exception ex) {
						this.log.log(Level.SEVERE, "Remament|Automat|Błąd przygotowania pozycji o identyfikatorze: " + productId + " " + ex.toString());
					}
				}

				boolean documented = false;
				//sprawdzamy czy doucumentowane czy nie
				if (this.owner.document.getDocumentType() != null && this.owner.document.getDocumentType().intValue() != 1) {
					documented = true;
				}
				this.progress.setStatus("wprowadzanie towarów na dokument ");

				// productsRecords may still hold several records per product. The first one to
				// reach this loop adds the line and puts its id into productRefs, so the others
				// are skipped. The line's data comes from the merged record in initProducts, while
				// its initial quantity comes from the record being iterated.
				for (int i = 0; i < productsRecords.size(); i++) {
					DataRecord product = productsRecords.get(i);
					try {
						ProductRef2 productId = null;
						productId = product.getRef("productid");
						ProductType productType = ProductViewFactories.getProductType(product.getInteger("producttype").intValue());

						// Services and prepaid products never get a line here.
						if (productType != ProductType.SERVICE && productType != ProductType.PREPAID) {

							Integer productIdentifier = identifierFactory.toId(productId);
							if (!productRefs.contains(productIdentifier)) {

								if (this.useStockLots && this.includeLots) {

									RecordList lotRecords = null;

									// Lots are keyed by the ref's string form; a product with no
									// entry gets an empty list and is treated as a product without
									// lots.
									if (lotsList.containsKey(productId.asString())) {
										lotRecords = lotsList.get(productId.asString());
									} else {
										lotRecords = new DataList(ValueType.STRUCT);
									}

									// With fillWithLots off, no line is written for the product,
									// yet its id is still marked as handled after this block.
									if (this.fillWithLots) {
										if (lotRecords.size() == 0) {
											//stock bez partii
											DocumentLineEditor line = this.owner.document.newLine();
											StockLineWriter lineWriter = new StockLineWriter(this.owner, this.owner.settings, line);

											//poczatkowa ilosc
											Amount _quantity = AmountFactory.ZERO;
											try {
												// A missing Quantity value surfaces as a
												// NullPointerException and is treated as zero stock.
												_quantity = AmountFactory.of(product.getValue("Quantity"));
											} catch (NullPointerException ex) {
												this.log.log(Level.SEVERE, "Remament|Automat|Nie znaleziono wpisu w tabeli stock  dla productid=" + productIdentifier + ", przyjęto ilość 0 ");
											}
											//obliczanie danych na pozycji dokumentu

											lineWriter.init(new DataRecordLineSource(initProducts.get(productIdentifier), this.owner.context), _quantity);
											//koncowa ilosc
											Amount _quantityFinal = AmountFactory.ZERO;
											switch (this.endStockMode) {
												case StanKoncowyZerujeTylkoUjemne:
													if (lineWriter.getInitialQuantity().isPositive() == false) {
														_quantityFinal = AmountFactory.ZERO;
													} else {
														_quantityFinal = lineWriter.getInitialQuantity();
													}
													break;
												case StanKoncowyZerowy:
													_quantityFinal = AmountFactory.ZERO;
													break;
												default:
													break;
											}

											lineWriter.setFinalQuantity(_quantityFinal);
											lineWriter.setCode(lineWriter.getSource().getCode());

											if (documented) {
												lineWriter.setPurchasePrice(lineWriter.getSource().getPurchasePrice()); // wartosci poczatkowe
												lineWriter.setPurchasePriceGross(lineWriter.getSource().getPurchasePriceGross());
											}
											lineWriter.store(false);
											this.log.log(Level.INFO, "Remament|Automat|Dodanie pozycji: kod: " + lineWriter.getSource().getCode() + ", ilość początkowa: " + lineWriter.getInitialQuantity() + ", ilość końcowa: " + _quantityFinal);

											barcodes.add(lineWriter.getSource().getCode());
										} else {
											//stock z partiami
											for (int i2 = 0; i2 < lotRecords.size(); i2++) {
												DataRecord lotRecord = (DataRecord) lotRecords.get(i2);
												//czy partia juz dodana
												boolean find = false;

												// A lot number already among the document's codes is
												// not added a second time.
												if (barcodes.contains(lotRecord.getString("LotNR"))) {
													find = true;
												}
												if (!find) {
													Amount _quantity = AmountFactory.of(lotRecord.getValue("AvailableQuantity"));

													DocumentLineEditor line = this.owner.document.newLine();
													StockLineWriter lineWriter = new StockLineWriter(this.owner, this.owner.settings, line);

													//poczatkowa ilosc
													Amount _quantityBefore = AmountFactory.ZERO;
													try {
														_quantityBefore = AmountFactory.of(product.getValue("Quantity"));
													} catch (NullPointerException ex) {
														this.log.log(Level.SEVERE, "Remament|Automat|Nie znaleziono wpisu w tabeli stock  dla productid=" + productIdentifier + ", przyjęto ilość 0 ");
													}

													// init first computes the line from the product's
													// total quantity; the initial quantity is then
													// overwritten with the lot's available quantity,
													// which also drives the final quantity below.
													lineWriter.init(new DataRecordLineSource(initProducts.get(productIdentifier), this.owner.context), _quantityBefore);
													lineWriter.setCode(lotRecord.getString("LotNr"));
													lineWriter.setInitialQuantity(_quantity);

													//koncowa ilosc
													Amount _quantityFinal = AmountFactory.ZERO;
													switch (this.endStockMode) {
														case StanKoncowyZerujeTylkoUjemne:
															if (_quantity.isPositive() == false) {
																_quantityFinal = AmountFactory.ZERO;
															} else {
																_quantityFinal = _quantity;
															}
															break;
														case StanKoncowyZerowy:
															_quantityFinal = AmountFactory.ZERO;
															break;
														default:
															break;
													}

													if (documented) {
														lineWriter.setPurchasePriceGross(lineWriter.getSource().getPurchasePriceGross());
														lineWriter.setPurchasePrice(lineWriter.getSource().getPurchasePrice());
													}
													lineWriter.setFinalQuantity(_quantityFinal);
													barcodes.add(lotRecord.getString("LotNr"));
													lineWriter.store(false);
													this.log.log(Level.INFO, "Remament|Automat|Dodanie pozycji: kod: " + lotRecord.getString("LotNr") + ", ilość początkowa: " + _quantity + ", ilość końcowa: " + _quantityFinal);
												}
											}
										}
									}

									productRefs.add(productIdentifier);
								} else {
									//stock bez partii
									DocumentLineEditor line = this.owner.document.newLine();
									StockLineWriter lineWriter = new StockLineWriter(this.owner, this.owner.settings, line);
									// Batch mode is on while the line is filled and is switched
									// off just before storing. This path stores with true, while
									// the lot paths store with false.
									lineWriter.setBatchMode(true);

									//poczatkowa ilosc
									Amount _quantity = AmountFactory.ZERO;
									try {
										_quantity = AmountFactory.of(product.getValue("Quantity"));
									} catch (NullPointerException ex) {
										this.log.log(Level.SEVERE, "Remament|Automat|Nie znaleziono wpisu w tabeli stock  dla productid=" + productIdentifier + ", przyjęto ilość 0 ");
									}
									//obliczanie danych na pozycji dokumentu

									lineWriter.init(new DataRecordLineSource(initProducts.get(productIdentifier), this.owner.context), _quantity);
									//koncowa ilosc
									Amount _quantityFinal = AmountFactory.ZERO;
									// Under StanKoncowyZerujeTylkoUjemne an initial 5 gives a
									// final 5, while -3 or 0 gives 0. StanKoncowyZerowy always
									// gives 0, and any other mode also leaves the final quantity
									// at zero.
									switch (this.endStockMode) {
										case StanKoncowyZerujeTylkoUjemne:
											if (lineWriter.getInitialQuantity().isPositive() == false) {
												_quantityFinal = AmountFactory.ZERO;
											} else {
												_quantityFinal = lineWriter.getInitialQuantity();
											}
											break;
										case StanKoncowyZerowy:
											_quantityFinal = AmountFactory.ZERO;
											break;
										default:
											break;
									}

									lineWriter.setFinalQuantity(_quantityFinal);
									lineWriter.setCode(lineWriter.getSource().getCode());

									if (documented) {
										lineWriter.setPurchasePriceGross(lineWriter.getSource().getPurchasePriceGross());
										lineWriter.setPurchasePrice(lineWriter.getSource().getPurchasePrice()); // wartosci poczatkowe
									}
									lineWriter.setBatchMode(false);
									lineWriter.store(true);
									this.log.log(Level.INFO, "Remament|Automat|Dodanie pozycji: kod: " + lineWriter.getSource().getCode() + ", ilość początkowa: " + lineWriter.getInitialQuantity() + ", ilość końcowa: " + _quantityFinal);
									// Recording both the code and the id stops later duplicate
									// records and the lot pass from adding this product again.
									barcodes.add(lineWriter.getSource().getCode());
									productRefs.add(productIdentifier);
								}

							}

						}
					} catch (Exception ex) {
						// A failing product does not stop the run. Its default barcode is handed
						// back through failedBarcodes, and only a failure to read that barcode is
						// logged separately.
						ex.printStackTrace();
						try {
							this.failedBarcodes.add(product.getString("defaultbarcode"));
							this.log.log(Level.SEVERE, "Remament|Automat|Błąd dodawania pozycji o id: " + identifierFactory.toId(product.getRef("productid")) + "  " + ex.toString());
						} catch (RecordException exr) {
							this.log.log(Level.SEVERE, "Remament|Automat|Błąd dodawania pozycji do towarów nie dodanych+ " + exr.toString());
							exr.printStackTrace();
						}

					} 
					// Progress is reported at i = 0, 100, 200 and so on, counting every record,
					// including skipped ones.
					if (i % 100 == 0) {
						this.progress.update(ProgressEvent.COUNT, i);
					}
				}
				

				//dodanie partii bez towarów
				if (this.useStockLots && this.includeLots) {
					// This pass covers only products that were on the document before the run and
					// adds their lots that are not yet among the codes.
					for (java.util.Iterator it = wholeProductRefs.iterator(); it.hasNext();) {
						int i3 = (Integer) it.next();
						try {
							if (lotsList.containsKey(identifierFactory.createIntIdentifier(i3).asString())) {
								RecordList lotRecord = lotsList.get(identifierFactory.createIntIdentifier(i3).asString());
								for (int iii = 0; iii < lotRecord.size(); iii++){
								DataRecord lot = (DataRecord) lotRecord.get(iii);
								//czy partia juz dodana
								boolean find = false;

								if (barcodes.contains(lot.getString("LotNr"))) {
									find = true;
								}
								if (!find) {
									DocumentLineEditor line = this.owner.document.newLine();
									StockLineWriter lineWriter = new StockLineWriter(this.owner, this.owner.settings, line);
									// The product record is fetched again for each lot. The line
									// starts from zero and takes the lot's available quantity as
									// its initial quantity, and no end-stock rule is applied, so
									// the final quantity is whatever init left.
									lineWriter.init(new DataRecordLineSource(this.owner.productService.getProduct(identifierFactory.createIntIdentifier((int) i3)), this.owner.context), AmountFactory.ZERO);
									lineWriter.setCode(lot.getString("LotNr"));
									barcodes.add(lot.getString("LotNr"));
									lineWriter.setInitialQuantity(AmountFactory.of(lot.getValue("AvailableQuantity")));
									lineWriter.store(false);
									this.log.log(Level.INFO, "Remament|Automat|Dodanie pozycji: kod: " + lot.getString("LotNr") + ", ilość początkowa: " + lineWriter.getInitialQuantity()  + ", ilość końcowa: " + lineWriter.getFinalQuantity());
									lotsCounter++;
									// Status is refreshed every 30 added lot lines, for example at
									// 30, 60 and 90.
									if (lotsCounter % 30 == 0) {
										this.progress.log(Level.INFO, " " + lotsCounter);
										this.progress.setStatus(" " + lotsCounter);
									}
								}
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							this.log.log(Level.SEVERE, "Remament|Automat|Błąd dodawania pozycji o identyfikatorze: " + i3 + "  " + ex.toString());
							// Here the product id is recorded, not a barcode, because no product
							// record is at hand.
							this.failedBarcodes.add(i3 + "");
						}
					}
				}
				// Reached only on the success path; the early returns above report failure
				// instead.
				this.progress.finish();
			} finally {
				// zakoncz wczytywanie pozycji
				this.owner.loading = false;
				// Errors while recalculating are passed to the progress reporter, but they do not
				// prevent the notifyAll below.
				try {
					this.owner.document.setAutoRecalculate(true);
					this.owner.document.recalculate();
				} catch (Exception ex) {
					ex.printStackTrace();
					this.progress.fail(ex.getMessage());
				}

				failedBarcodes.notifyAll();
			}

		}
	}
}
