package pl.com.galnolix.pcpos7.application.main;

import unnamed.ShiftData;

/** <b>ShiftsListener</b> podłącza się do <code>CashierShiftsState</code>
 * służy do śledzenia zmian w stanie systemu. 
 * 
 */
public interface ShiftsListener {

	/** Odbierz informację o zmianach */
	void shiftsChanged(CashierInfo[] cashiers, ShiftData totals);

	/** Odbierz informację o zmiane danych dla pojedynczych kasjerów */
	void cashiersChanged(CashierInfo[] cashiers);

	/** Odbierz informację o zmiane danych dla sumaryczmych wpłat i wypłat */
	void totalsChanged(ShiftData totals);
}
