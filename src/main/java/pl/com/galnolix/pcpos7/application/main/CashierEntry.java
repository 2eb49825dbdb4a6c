/*
 * Mutable record of one cashier's name, code, shift status and shift totals, read through
 * CashierInfo and filled by setters in CashierShiftsState.mergeOperators. copy gives the snapshot
 * that NotifierThread sends to listeners.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.CashierProfile;
import unnamed.ShiftData;

/** <b>Wpis</b> o kasjerze
 * 
 */
public class CashierEntry implements CashierInfo {

	private String name = null;
	private String code = null;
	private CashierProfile status = null;
	private ShiftData totals = null;

	@Override
	public CashierProfile getStatus() {
		return status;
	}

	public void setStatus(CashierProfile c) {
		status = c;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String a) {
		name = a;
	}

	@Override
	public String getCode() {
		return code;
	}

	public void setCode(String b) {
		code = b;
	}

	@Override
	public ShiftData getTotals() {
		return totals;
	}

	public void setTotals(ShiftData d) {
		totals = d;
	}

	/**
	 * name and code are copied into new String instances, status is shared, and totals is copied
	 * through ShiftData.copy. The String constructor throws NullPointerException on null, so name
	 * and code must be set before copying.
	 */
	public CashierInfo copy() {
		CashierEntry entry = new CashierEntry();
		entry.name = new String(name);
		entry.code = new String(code);
		entry.status = status;
		entry.totals = getTotals().copy();
		return entry;
	}

	@Override
	public Object clone() {
		return copy();
	}
}
