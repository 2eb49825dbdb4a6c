/*
 * Builds stock-count lines from an imported file. Each file position is matched to a product by
 * its barcode, the stock records for all matched products are fetched in one call, and one line is
 * appended per matched position with the file's quantity as the final quantity. The initial
 * quantity comes either from the file or from the stock record, depending on asCountedData.
 * Positions that cannot be matched or written go to errorLines and the logger, and the document is
 * recalculated once at the end.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

class RemanentFileReaderTask implements Runnable {

	final InventoryDocumentEditor owner;

	RemanentFileReaderTask(InventoryDocumentEditor owner, ProgressReporter progress, RemanentFile fileItems, ArrayList errorLines, boolean asCountedData) {
		this.owner = owner;
		this.fileItems = null;
		this.errorLines = null;
		this.progress = null;
		this.asCountedData = false;

		this.fileItems = fileItems;
		this.errorLines = errorLines;
		this.progress = progress;
		this.asCountedData = asCountedData;
	}
	private RemanentFile fileItems;
	/**
	 * The caller's list, which receives one text per position that could not be matched or
	 * written.
	 */
	private ArrayList<String> errorLines = null;
	private ProgressReporter progress;
	/**
	 * When true, the initial quantity is taken from the file item's stock quantity instead of the
	 * stock record.
	 */
	private boolean asCountedData = false;

	@Override
	public void run() {

		progress.setStatus("Odczyt remanent z pliku");

		//sprawdzam czy doucumentowane czy nie
		boolean documented = false;

		if (this.owner.document.getDocumentType() != null && this.owner.document.getDocumentType().intValue() != 1) {
			documented = true;
		}

		IdentifierFactory identifierFactory = IdentifierFactories.create();

		// Maps each file position index to a product id. Insertion order keeps the lines in file
		// order, and two positions with the same product each keep their own entry and line.
		LinkedHashMap<Integer, Integer> fileContent = new LinkedHashMap<Integer, Integer>();

		//rozpoznawanie rekordow z pliku i identyfikatorem
		for (int i = 0; i < fileItems.getItemCount(); i++) {
			ProductRef2[] productRefs = null;

			try {
				String barcodeFromFile = fileItems.getItem(i).getBarcode();
				try {
					// If the ref lookup throws, the code falls back to full records and uses the
					// ProductId of the first one. Only if that also throws is the position
					// reported as missing.
					productRefs = owner.productService.findRefs(barcodeFromFile);
				} catch (Exception ex) {
					try {
						DataRecord[] productDefs = owner.productService.findRecords(barcodeFromFile);
						for (int y = 0; y < productDefs.length; y++) {
							if (productRefs == null) {
								productRefs = new ProductRef2[1];
								productRefs[0] = productDefs[y].getRef("ProductId");
							}
						}
					} catch (Exception ex2) {
						Amount qty = null;
						try {
							// The quantity is read only for the message and is left out if it
							// cannot be read.
							qty = fileItems.getItem(i).getQuantity();
						} catch (RemanentFileException ex3) {
						}

						errorLines.add("Kod: " + barcodeFromFile + ". numer pozycji: " + i + (qty != null ? ", ilość z pliku:" + qty.toString() : ""));
						this.owner.logger.log(Level.WARNING, "Brak towaru o kodzie: " + barcodeFromFile + (qty != null ? ", ilość z pliku:" + qty : "") + ". numer pozycji: " + i);
					}
				}
			} catch (Exception ex) {
				ex.toString();
			} finally {
				// Runs whether or not a lookup failed. When a barcode matches several products,
				// only the first ref is used.
				if (productRefs != null) {
					try {
						fileContent.put(i, identifierFactory.toId(productRefs[0]));
					} catch (RecordException ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		//pobieranie rekordow dla identyfikatorow
		ArrayList<ProductRef2> productRefs = new ArrayList<ProductRef2>();
		for (Map.Entry<Integer, Integer> mapEntry : fileContent.entrySet()) {
			productRefs.add(identifierFactory.createIntIdentifier(mapEntry.getValue()));
		}

		HashMap<Integer, DataRecord> stockRecords = null;
		try {
			// On failure an empty map is used, so every later lookup yields null stock.
			stockRecords = this.owner.productService.getStockRecords(productRefs.toArray(new ProductRef2[productRefs.size()]));
		} catch (Exception ex) {
			ex.printStackTrace();
			stockRecords = new HashMap<Integer, DataRecord>();
		}

		//dodawanie wierszy w oparciu o dane z rekordu z bazy
		int counter = 0;
		Amount totalQuantityFinal = AmountFactory.ZERO;
		Amount totalQuantity = AmountFactory.ZERO;
		int lineCount=0;
		for (Map.Entry<Integer, Integer> mapEntry : fileContent.entrySet()) {
			DataRecord stock = stockRecords.get(mapEntry.getValue());
			Integer positionNumber = mapEntry.getKey();

			try {
				DocumentLineEditor line = this.owner.document.newLine();
				LineSource lineSource = new DataRecordLineSource(stock, this.owner.context);
				line.setBatchMode(true);
				line.setSource(lineSource);
				RemanentFileItem item = fileItems.getItem(positionNumber);
				line.setFinalQuantity(item.getQuantity());
				line.setUnit(lineSource.getUnit());
				line.setBarcode(item.getBarcode());
				Amount _quantityFinal = AmountFactory.ZERO;
				Amount _quantity = null;
				// Without counted data, a null stock quantity counts as zero.
				if (asCountedData) {
					_quantity = fileItems.getItem(positionNumber).getStockQuantity();;
				} else {
					_quantity = stock.getValue("quantity") == null ? AmountFactory.ZERO : AmountFactory.of(stock.getValue("quantity"));
				}
				line.setInitialQuantity(_quantity);

				if (documented) {
					line.setPurchasePrice(lineSource.getPurchasePrice()); // wartosci poczatkowe
					line.setPurchasePriceGross(lineSource.getPurchasePriceGross());
				}
				line.setBatchMode(false);
				// Lines are added with false, leaving recalculation to the single call after the
				// loop.
				this.owner.document.addLine(line, false);

				lineCount++;
				
				
this.owner.logger.log(Level.INFO, "Remament|Odmrożenie|Dodanie pozycji - Kod: " + line.getCode() + ", ilość początkowa: " + _quantity + ", ilość końcowa: " + line.getFinalQuantity());
				
				// These totals feed only the summary log after the loop.
				totalQuantityFinal = totalQuantityFinal.add(item.getQuantity());
				totalQuantity = totalQuantity.add(_quantity);
			} catch (Exception ex) {
				// Barcode and quantity stay null if the item cannot be read again, and they are
				// printed that way.
				String barcode = null;
				Amount qty = null;

				try {
					barcode = fileItems.getItem(positionNumber).getBarcode();
					qty = fileItems.getItem(positionNumber).getQuantity();
				} catch (RemanentFileException ex2) {
					ex2.printStackTrace();
				}
				
				errorLines.add("Kod: " + barcode + ". numer pozycji: " + positionNumber + ", ilość z pliku:" + qty);
				this.owner.logger.log(Level.WARNING, "Brak towaru o kodzie: " + barcode + ", ilość z pliku:" + qty + ". numer pozycji: " + positionNumber);
			}
			// Progress is reported for positions 0, 100, 200 and so on.
			if (counter % 100 == 0) {
				progress.update(ProgressEvent.COUNT, counter);
			}
			counter++;
		}
this.owner.logger.log(Level.INFO, "Remament|Odmrożenie|Dodano: " + lineCount + " pozycji, łączna ilość początkowa: " + totalQuantity + ", łączna ilość: " + totalQuantityFinal);
        try {
            this.owner.document.recalculate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }      
		progress.finish();
	}
}
