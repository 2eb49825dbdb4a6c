/*
 * Adapts a SessionService to SaleSettings. Each call is passed to the service, and
 * StorageException or NotFoundException is rethrown as ReceiptException2 with the original as
 * cause. It is read-only when the service or the application setting says so.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.StorageException;
import unnamed.NotFoundException;
import unnamed.SessionService;
import unnamed.ReceiptException2;
import unnamed.SaleSetting;
import unnamed.SaleSettings;
import unnamed.ProductRef2;
import unnamed.DatePeriod;

/** <b>SessionAdapter</b> to warstwa między interfejsem a API produktu. 
 * 
 */
public class SessionAdapter implements SaleSettings {

	private SessionService service = null;

	public SessionAdapter(SessionService sessionService) {
		service = sessionService;
	}

	@Override
	public void remove(ProductRef2 id) throws ReceiptException2 {
		try {
			service.remove(id);
		} catch (StorageException ex) {
			throw new ReceiptException2(ex.getMessage(), ex);
		}
	}

	@Override
	public SaleSetting[] getSettings() {
		return service.getSettings();
	}

	@Override
	public boolean isReadOnly() {
		boolean readOnly = service.isReadOnly();
		// The application setting can only add the read-only state.
		if (AppSettings.getInstance().isSessionReadOnly()) {
			readOnly = true;
		}
		return readOnly;
	}

	@Override
	public void save(SaleSetting setting) throws ReceiptException2 {
		try {
			service.save(setting);
		} catch (StorageException ex) {
			throw new ReceiptException2(ex.getMessage(), ex);
		}
	}

	@Override
	public SaleSetting find(String s) throws ReceiptException2 {
		try {
			return service.find(s);
		} catch (NotFoundException ex) {
			// A missing setting surfaces as ReceiptException2, not as a null return.
			throw new ReceiptException2(ex.getMessage(), ex);
		}
	}

	@Override
	public DatePeriod getPeriod() {
		return service.getPeriod();
	}
}
