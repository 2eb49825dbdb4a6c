/*
 * Wraps a CacheListener's model. The constructor takes the model from the listener and builds a
 * ModelBuilder table model over it, and refresh is passed straight to the model.
 */
package pl.com.galnolix.pcpos7.application.main;

import javax.swing.table.TableModel;

import unnamed.CacheListener;
import unnamed.ModelSource;
import unnamed.ModelTable;
import unnamed.ModelBuilder;

class ModelAdapter implements ModelTable {

	private ModelSource model = null;
	private CacheListener source = null;
	private TableModel tableModel = null;

	@Override
	public void refresh() {
		model.refresh();
	}

	public ModelAdapter(CacheListener listener) {
		source = listener;
		model = listener.getModel();
		tableModel = new ModelBuilder(model);
	}
}
