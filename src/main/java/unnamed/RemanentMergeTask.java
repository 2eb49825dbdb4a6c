/*
 * Merges enabled document lines that refer to the same product. The first such line keeps the
 * summed quantity, and later ones are disabled and then removed. The document is then renumbered,
 * recalculated and its view refreshed, and any exception is reported as a failure to the progress
 * reporter.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

class RemanentMergeTask implements Runnable {

	final InventoryDocumentEditor owner;

	RemanentMergeTask(InventoryDocumentEditor owner, ProgressReporter progress) {
		this.owner = owner;
		this.progress = progress;
	}

	ProgressReporter progress;

	@Override
	public void run() {
		try {
	HashMap<String, SaleLine> rowMap = new HashMap<String, SaleLine>();
			ArrayList<Integer> linesToDelete = new ArrayList<>();
			int counter = 0;

			for (int i = 0; i < this.owner.document.getLineCount(); i++) {
				if (this.owner.document.isEnabled(i)) {
					this.progress.log(Level.INFO, " " + i);
					this.progress.setStatus(" " + i);

					SaleLine saleLine = this.owner.lineModel().getSaleLine(i);
					String barcode = saleLine.getItem().getProduct().getRef().asString();
			if (rowMap.containsKey(barcode)) {
						rowMap.get(barcode).setQuantity(rowMap.get(barcode).getQuantity().add(this.owner.lineModel().getQuantity(i)));
						rowMap.get(barcode).setChanged(false);
						this.owner.lineModel().setEnabled(i, false);
						linesToDelete.add(i);
					} else {
						rowMap.put(barcode, saleLine);
					}
				}
			}

			// kazde usuniecie przesuwa indeksy kolejnych pozycji
			for (Integer i : linesToDelete) {
				// Queued indices 3 and 7 are removed as 3 and then 6.
				this.owner.document.removeLine(i - counter, true);
				counter++;
			}

			if (counter > 0) {
				this.owner.document.renumber();
			}

			this.owner.document.recalculate();
			this.owner.refreshView();

			this.progress.finish();

		} catch (Exception ex) {
			ex.printStackTrace();
			this.progress.fail(ex.getMessage());
		}
	}
}
