/*
 * Adapts a CashierRepository to RepositoryPort by passing each call to the delegate.
 * StorageException, NotFoundException and, in findRecord, any Throwable are rethrown as
 * RepositoryException with the original as cause. The port is read-only when the repository or the
 * application setting says so.
 */
package pl.com.galnolix.pcpos7.application.main;

import pl.com.galnolix.pos72db.DbEntry;
import unnamed.NotFoundException;
import unnamed.StorageException;
import unnamed.CashierRepository;
import unnamed.RepositoryEntry;
import unnamed.RepositoryException;
import unnamed.RepositoryPort;
import unnamed.ProductRef2;

/** <b>RepositoryAdapter</b> to warstwa między interfejsem a API produktu. 
 * 
 */
class RepositoryAdapter implements RepositoryPort {

	/**
	 * Set by the constructor and used by every method.
	 */
	CashierRepository delegate = null;

	@Override
	public void remove(ProductRef2 id) throws RepositoryException {
		try {
			this.delegate.remove(id);
		} catch (StorageException ex) {
			throw new RepositoryException(ex.getMessage(), ex);
		}
	}

	@Override
	public RepositoryEntry[] getEntries() {
		return delegate.getEntries();
	}

	@Override
	public boolean isReadOnly() {
		boolean readOnly = delegate.isReadOnly();
		// The application setting can force read-only but never clears it.
		if (AppSettings.getInstance().isRepositoryReadOnly()) {
			readOnly = true;
		}
		return readOnly;
	}

	@Override
	public void save(RepositoryEntry entry) throws RepositoryException {
		try {
			delegate.save(entry);
		} catch (StorageException ex) {
			throw new RepositoryException(ex.getMessage(), ex);
		}
	}

	@Override
	public RepositoryEntry find(String s) throws RepositoryException {
		try {
			return delegate.find(s);
		} catch (NotFoundException ex) {
			throw new RepositoryException(ex.getMessage(), ex);
		}
	}

	@Override
	public DbEntry findRecord(String page) throws RepositoryException {
		try {
			return delegate.findRecord(page);
		} catch (Throwable ex) {
			throw new RepositoryException(ex.getMessage(), ex);
		}
	}

	RepositoryAdapter(CashierRepository repository) {
		delegate = repository;
	}
}
