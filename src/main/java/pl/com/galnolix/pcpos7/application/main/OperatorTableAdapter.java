/*
 * Exposes a category service as a CategoryModel for a table view. Row count, names and values come
 * from a table model built over the service's table, while load, save and remove go to the
 * service. Errors are rethrown as CategoryException carrying only the message. Listeners are
 * wrapped in ActionForwarder, so only finish notifications reach them.
 */
package pl.com.galnolix.pcpos7.application.main;

import javax.swing.table.TableModel;

import unnamed.StorageException;
import unnamed.CategoryService;
import unnamed.CategoryList;
import unnamed.CategoryTable;
import unnamed.CategoryFactory;
import unnamed.CategoryModel;
import unnamed.CategoryException;
import unnamed.TableListener;
import unnamed.CategoryListener;
import unnamed.ProductRef2;

class OperatorTableAdapter implements CategoryModel {

	private CategoryService service = null;
	private CategoryTable table = null;
	private TableModel tableModel = null;

	public OperatorTableAdapter(CategoryService categoryService) {
		service = categoryService;
		table = categoryService.getTable();
		tableModel = CategoryFactory.createTableModel(table);
	}

	@Override
	public void remove(ProductRef2 id) throws CategoryException {
		try {
			service.remove(id);
		} catch (StorageException ex) {
			throw new CategoryException(ex.getMessage());
		}
	}

	@Override
	public int getRowCount() {
		return tableModel.getRowCount();
	}

	@Override
	public String getRowName(int row) {
		return (String) tableModel.getValueAt(row, 0);
	}

	@Override
	public int getRowValue(int row) {
		try {
			// Column 1 holds text parsed as an int: "12" gives 12, while "abc" or null gives 0
			// through the NumberFormatException branch.
			return new Integer((String) tableModel.getValueAt(row, 1));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	@Override
	public boolean isReadOnly() {
		// Read-only when either the service or the application setting says so.
		boolean readOnly = service.isReadOnly();
		if (AppSettings.getInstance().isCategoryReadOnly()) {
			readOnly = true;
		}
		return readOnly;
	}

	@Override
	public boolean isEnabled() {
		return service.isEnabled();
	}

	@Override
	public CategoryList load(ProductRef2 id) throws CategoryException {
		try {
			return service.load(id);
		} catch (Exception ex) {
			// Catches every Exception, not only storage errors, and keeps only the message.
			throw new CategoryException(ex.getMessage());
		}
	}

	@Override
	public void save(CategoryList list) throws CategoryException {
		try {
			service.save(list);
		} catch (StorageException ex) {
			throw new CategoryException(ex.getMessage());
		}
	}

	@Override
	public ProductRef2 getId(int row) throws CategoryException {
		try {
			return table.getId(row);
		} catch (CategoryException ex) {
			// Rethrows as the same type with the message only, dropping the original stack.
			throw new CategoryException(ex.getMessage());
		}
	}

	@Override
	public void refresh() {
		table.refresh();
	}

	@Override
	public boolean isRowEnabled(int row) {
		return table.isRowEnabled(row);
	}

	@Override
	public void setListener(TableListener listener) {
		// A null listener clears the table's listener instead of wrapping null.
		if (listener == null)
			table.setListener((CategoryListener) null);
		else
			table.setListener(new ActionForwarder(this, listener));
	}
}
