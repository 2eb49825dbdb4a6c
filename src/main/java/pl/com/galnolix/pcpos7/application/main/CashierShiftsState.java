/*
 * Holds the cashier shifts shown in the admin view as parallel arrays: entries, per-entry
 * visibility and change flags, with count giving their length. It also holds per-column visibility
 * and the merged totals. The constructor loads settings, starts a ShiftUpdater and creates a
 * NotifierThread. When that thread runs, it reads these arrays and flags every 15 s and pushes
 * changes to the visible, selected and operator listeners. mergeOperators appends shifts of newly
 * active cashiers and rebuilds the arrays. setRunning sums visible totals and marks them pending
 * for the notifier. Removing the last of the two shift listeners tells both threads to stop.
 */
package pl.com.galnolix.pcpos7.application.main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import unnamed.LoggerFactory;
import unnamed.Logger;
import unnamed.OperatorListener;
import unnamed.StorageException;
import unnamed.CashierProfile;
import unnamed.ShiftService;
import unnamed.ShiftData;
import unnamed.ConfigException2;
import unnamed.Settings;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.DatePeriod;
import unnamed.Amount;
import unnamed.AmountFactory;

/** <b>CashierShiftsState</b> przechowuje aktualny stan systemu.
 * 
 */
public class CashierShiftsState implements CashierShiftsView, OperatorsState {

	/**
	 * Length of entries, visible and entryChanged after mergeOperators. The copy loop there reads
	 * all three arrays up to this bound.
	 */
	int count = 0;
	CashierEntry[] entries = new CashierEntry[0];
	boolean dirty = false;
	/**
	 * Per-entry visibility, indexed like entries. It stays null until the first mergeOperators
	 * call, which copies nothing while count is 0.
	 */
	Boolean[] visible = null;
	/**
	 * Merged totals of visible entries, built by setRunning(true) and set to null by
	 * setRunning(false).
	 */
	ShiftData totals = null;
	boolean running = false;
	private CashierProfile shiftStatus = null;
	private CashierProfile[] statuses = { CashierProfile.SHIFT_STATUS_OPEN, CashierProfile.SHIFT_STATUS_LOCK,
			CashierProfile.SHIFT_STATUS_CLOSED, CashierProfile.SHIFT_STATUS_CLEARED, CashierProfile.SHIFT_STATUS_ERROR };
	/**
	 * Set by setRunning(true). NotifierThread clears it after sending totalsChanged.
	 */
	boolean totalsPending = false;
	/**
	 * Per-entry flag. It is true for entries added by mergeOperators, and NotifierThread resets it
	 * after sending that entry's copy.
	 */
	Boolean[] entryChanged = new Boolean[0];
	/**
	 * Volatile because NotifierThread reads and resets it. Its start value of true makes the first
	 * pass send the full lists.
	 */
	volatile boolean refreshNeeded = true;
	/**
	 * Gates the operatorsUpdated call in NotifierThread. NotifierThread does not clear it.
	 */
	volatile boolean operatorsChanged = true;
	/**
	 * Defaults to 60 s. loadSettings and setRefreshInterval keep it in step with the
	 * CashierShiftRefreshTime setting in milliseconds.
	 */
	volatile RefreshInterval refreshInterval = RefreshInterval.SEC_60;

	/**
	 * Column descriptors in display order. Position i pairs with savedVisible[i] and the setting
	 * CashierShiftState_i, so reordering this array changes which stored flag applies to which
	 * column. The last five labels are literals, not bundle lookups.
	 */
	private StateDescriptor[] columns = { new StateDescriptor(ShiftColumn.Stan_Kasetki,
			Messages.getBundle().getString("TCashiersShiftsState.Stan_Kasetki")),
			new StateDescriptor(ShiftColumn.Wplaty, Messages.getBundle().getString("TCashiersShiftsState.Wplaty")),
			new StateDescriptor(ShiftColumn.Wyplaty, Messages.getBundle().getString("TCashiersShiftsState.Wyplaty")),
			new StateDescriptor(ShiftColumn.Odbiory_Czesciowe,
					Messages.getBundle().getString("TCashiersShiftsState.Odbiory_Czesciowe")),
			new StateDescriptor(ShiftColumn.Utarg_stan_kasetki_wplaty_wyplaty,
					Messages.getBundle().getString("TCashiersShiftsState.Utarg_stan_kasetki_wplaty_wyplaty")),
			new StateDescriptor(ShiftColumn.Przychod_gotowka_wplaty,
					Messages.getBundle().getString("TCashiersShiftsState.Przychod_gotowka_wplaty")),
			new StateDescriptor(ShiftColumn.Rozchod_wyplaty_za_opakowania,
					Messages.getBundle().getString("TCashiersShiftsState.Rozchod_wyplaty_za_opakowania")),
			new StateDescriptor(ShiftColumn.Wartosc_anulowanych_paragonow,
					Messages.getBundle().getString("TCashiersShiftsState.Wartosc_anulowanych_paragonow")),
			new StateDescriptor(ShiftColumn.Ilosc_anulowanych_paragonow,
					Messages.getBundle().getString("TCashiersShiftsState.Ilosc_anulowanych_paragonow")),
			new StateDescriptor(ShiftColumn.Wartosc_zwroconych_opakowan,
					Messages.getBundle().getString("TCashiersShiftsState.Wartosc_zwroconych_opakowan")),
			new StateDescriptor(ShiftColumn.Wartosc_sprzedanych_opakowan,
					Messages.getBundle().getString("TCashiersShiftsState.Wartosc_sprzedanych_opakowan")),
			new StateDescriptor(ShiftColumn.Wartosc_rabatow,
					Messages.getBundle().getString("TCashiersShiftsState.Wartosc_rabatow")),
			new StateDescriptor(ShiftColumn.Wartosc_stornowanych_pozycji,
					Messages.getBundle().getString("TCashiersShiftsState.Wartosc_stornowanych_pozycji")),
			new StateDescriptor(ShiftColumn.Ilosc_stornowanych_pozycji,
					Messages.getBundle().getString("TCashiersShiftsState.Ilosc_stornowanych_pozycji")),
			new StateDescriptor(ShiftColumn.Ilosc_paragonow, Messages.getBundle()
					.getString("TCashiersShiftsState.Ilosc_paragonow")),
			new StateDescriptor(ShiftColumn.Wartosc_sprzedanych_prepaid, Messages.getBundle()
					.getString("TCashiersShiftsState.Wartosc_sprzedanych_prepaid")),
			new StateDescriptor(ShiftColumn.Ilosc_sprzedanych_prepaid, Messages.getBundle()
					.getString("TCashiersShiftsState.Ilosc_sprzedanych_prepaid")),
			new StateDescriptor(ShiftColumn.Wartosc_wplat_za_rachunki, Messages.getBundle()
					.getString("TCashiersShiftsState.Wartosc_wplat_za_rachunki")),
			new StateDescriptor(ShiftColumn.Ilosc_wplat_za_rachunki, Messages.getBundle()
					.getString("TCashiersShiftsState.Ilosc_wplat_za_rachunki")),
			new StateDescriptor(ShiftColumn.Ilosc_otwartych_rachunkow, Messages.getBundle()
					.getString("TCashiersShiftsState.Ilosc_otwartych_rachunkow")),
			new StateDescriptor(ShiftColumn.Wartosc_otwartych_rachunkow, Messages.getBundle()
					.getString("TCashiersShiftsState.Wartosc_otwartych_rachunkow")),
			new StateDescriptor(ShiftColumn.Ilosc_faktur_VAT, "Ilość faktur VAT"),
			new StateDescriptor(ShiftColumn.Wartosc_faktur_VAT, "Wartość faktur VAT"),
			new StateDescriptor(ShiftColumn.Wartosc_faktur_VAT_gotowka, " - zapłaconych gotówką"),
			new StateDescriptor(ShiftColumn.Wartosc_faktur_VAT_karta, " - zapłaconych kartą"),
			new StateDescriptor(ShiftColumn.Wartosc_faktur_VAT_przelewy, " - płatnych przelewem") };

	/**
	 * One visibility flag per column, sized from columns. They default to true when no setting is
	 * stored.
	 */
	private Boolean[] savedVisible = new Boolean[columns.length];
	NotifierThread notifier = null;
	ShiftUpdater updater = null;
	ShiftsListener visibleListener = null;
	ShiftsListener selectedListener = null;
	OperatorListener operatorListener = null;
	ShiftService service;
	private Settings settings;
	Logger logger = null;
	/**
	 * Default used when TimeChechShiftDataValid is absent.
	 */
	int validityCheckTime = 120;
	/**
	 * Remembers visible shifts by name and is persisted as CashierVisibility.
	 */
	VisibilityMap visibilityMap = new VisibilityMap();

	/**
	 * settings must be assigned before loadSettings, which reads from it.
	 */
	public CashierShiftsState(ShiftService shiftService, Settings appSettings, Logger parentLogger) {
		settings = appSettings;
		logger = LoggerFactory.create("PAD", parentLogger);
		loadSettings();

		service = shiftService;
		updater = new ShiftUpdater(this);
		updater.start();
		notifier = new NotifierThread(this);
	}

	/**
	 * The refresh interval stored in milliseconds is mapped back through
	 * RefreshInterval.fromMillis. Each name restored from CashierVisibility is registered visible
	 * with index 0. mergeOperators later re-registers a shift under its real index. If the array
	 * cannot be read, allVisible makes every name count as visible.
	 */
	private void loadSettings() {
		for (int i = 0; i < savedVisible.length; i++) {
			savedVisible[i] = settings.get("CashierShiftState_" + i, true);
		}

		validityCheckTime = settings.get("TimeChechShiftDataValid", validityCheckTime);

		refreshInterval = RefreshInterval.fromMillis(settings.get("CashierShiftRefreshTime", refreshInterval.getMillis()));

		try {
			for (String name : settings.getArray("CashierVisibility")) {
				visibilityMap.register(name, 0, true);
			}
			visibilityMap.allVisible = false;
		} catch (ConfigException2 ex) {
			ex.printStackTrace();
			visibilityMap.allVisible = true;
		}

	}

	/**
	 * The loop runs inside one try, so a ConfigException2 stops at the failing key. Keys written
	 * before it keep their new values, and the error is logged as SEVERE.
	 */
	private void saveSettings() {
		try {
			for (int i = 0; i < savedVisible.length; i++) {
				settings.set("CashierShiftState_" + i, savedVisible[i]);
			}
		} catch (ConfigException2 ex) {
			logger.log(Level.SEVERE, Messages.getBundle().getString("TCashiersShiftsState.Blad_odczytu_parametru"));
		}
	}

	@Override
	public CashierInfo[] getCashiers() {
		// Returns the live array. mergeOperators swaps in a new array instead of growing this one,
		// so a held reference keeps the old membership.
		return entries;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public int getCount() {
		return count;
	}

	public StateDescriptor[] getColumns() {
		return columns;
	}

	@Override
	public Boolean[] getColumnVisibility() {
		return savedVisible;
	}

	@Override
	public synchronized void setVisibleListener(ShiftsListener listener) {
		visibleListener = listener;
	}

	/**
	 * Only the currently registered listener is removed, and column visibility is saved first. The
	 * threads are told to stop only when no selected listener remains either.
	 */
	@Override
	public synchronized void removeVisibleListener(ShiftsListener listener) {
		if (visibleListener.equals(listener)) {
			saveSettings();
			visibleListener = null;

			if (selectedListener == null) {
				updater.shutdown();
				notifier.shutdown();
			}
		}
	}

	@Override
	public synchronized void setSelectedListener(ShiftsListener listener) {
		selectedListener = listener;
	}

	/**
	 * Mirrors removeVisibleListener but saves no settings.
	 */
	@Override
	public synchronized void removeSelectedListener(ShiftsListener listener) {
		if (selectedListener.equals(listener)) {
			selectedListener = null;

			if (visibleListener == null) {
				updater.shutdown();
				notifier.shutdown();
			}
		}
	}

	@Override
	public synchronized void setOperatorListener(OperatorListener listener) {
		operatorListener = listener;
	}

	@Override
	public synchronized void removeOperatorListener(OperatorListener listener) {
		if (operatorListener.equals(listener)) {
			operatorListener = null;
		}
	}

	/** Dopisuje zmiany aktywnych kasjerów (typ operatora 0 lub 2), których jeszcze nie ma na liście. */
	ProductRef2[] mergeOperators(RecordList operators, ProductRef2[] shiftIds) throws StorageException {
		// Only active operators of type 0 or 2 are counted. If the known shift list is already
		// that long, it is returned unchanged.
		// A list that long still misses an active shift when one cashier logged out and another in;
		// that shift is merged.
		int activeCount = 0;
		// Set when an active type 0 or 2 operator has a shift missing from shiftIds. A list of the
		// same length can still miss such a shift.
		boolean unknownShift = false;
		ArrayList knownIds = new ArrayList(Arrays.asList(shiftIds));
		DataRecord operator = null;
		for (int i = 0; i < operators.size(); i++) {
			operator = (DataRecord) operators.get(i);
			if (operator.getInteger("OperatorType") == 0 || operator.getInteger("OperatorType") == 2) {

				if (operator.getBoolean("OperatorActive")) {
					++activeCount;
					if (!containsShift(knownIds, operator.getRef("ShiftId"))) {
						unknownShift = true;
					}
				}
			}
		}

		// Example: two known shifts and two active operators on them returns shiftIds unchanged.
		// One known and one new shift forces the rebuild, giving three ids. Shifts of cashiers who
		// are no longer active are never removed here.
		if (!unknownShift)
			if (shiftIds.length >= activeCount) {
				return shiftIds;
			}

		ArrayList idList = new ArrayList();
		ArrayList entryList = new ArrayList();
		ArrayList visibleList = new ArrayList();
		ArrayList changedList = new ArrayList();

		// Existing entries keep their positions, so indexes held in visibilityMap and by views
		// stay valid. Precondition: shiftIds and the three arrays hold at least count elements.
		for (int i = 0; i < count; i++) {
			entryList.add(entries[i]);
			visibleList.add(visible[i]);
			changedList.add(entryChanged[i]);
			idList.add(shiftIds[i]);
		}

		for (int i = 0; i < operators.size(); i++) {
			operator = (DataRecord) operators.get(i);

			if (operator.getInteger("OperatorType") == 0 || operator.getInteger("OperatorType") == 2) {
				if (operator.getBoolean("OperatorActive")) {
					ProductRef2 operatorId = operator.getId("OperatorId");
					ProductRef2 shiftId = operator.getRef("ShiftId");

					// Checked against the growing idList, so two operators on one shift add only
					// one entry.
					if (!containsShift(idList, shiftId)) {
						CashierEntry entry = new CashierEntry();
						entry.setName(service.getOperator(operatorId).getName());
						entry.setCode(operator.getString("PosName"));
						entry.setStatus(service.getShiftStatus(shiftId));
						entry.setTotals(service.getShiftData(shiftId, (DatePeriod) null));

						System.out.println(Messages.getBundle().getString("TCashiersShiftsState.Nowy_kasjer_w_widoku_PosAdmina")
								+ entry.getName());

						entryList.add(entry);
						idList.add(shiftId);
						changedList.add(Boolean.valueOf(true));
						visibleList.add(Boolean.valueOf(true));
						// The new shift is registered visible at its array index, keyed by the
						// shift id's string. This replaces an entry of the same name restored from
						// settings.
						visibilityMap.register(shiftId.toString(), idList.size() - 1, true);
					}
				}
			}
		}

		// The arrays are replaced only after every service lookup succeeded. A StorageException
		// from the service therefore leaves entries, visible, entryChanged and count as they were.
		CashierEntry[] entryArray = new CashierEntry[entryList.size()];
		entryList.toArray(entryArray);
		entries = entryArray;
		Boolean[] visibleArray = new Boolean[visibleList.size()];
		visibleList.toArray(visibleArray);
		visible = visibleArray;
		Boolean[] changedArray = new Boolean[changedList.size()];
		changedList.toArray(changedArray);
		entryChanged = changedArray;
		ProductRef2[] idArray = new ProductRef2[idList.size()];
		idList.toArray(idArray);
		count = idArray.length;
		// Makes NotifierThread send the full lists on its next pass.
		refreshNeeded = true;
		return idArray;
	}

	/**
	 * Linear scan that matches by compareTo equal to 0, not by equals.
	 */
	private boolean containsShift(ArrayList<ProductRef2> list, ProductRef2 shiftId) {
		for (ProductRef2 item : list) {
			if (item.compareTo(shiftId) == 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Boolean isVisible(int index) {
		return visible[index];
	}

	/**
	 * Clearing allVisible makes visibilityMap report only registered visible names from now on.
	 * value is unboxed for the map entry, so it must not be null when an entry has this index.
	 */
	@Override
	public void setVisible(int index, Boolean value) {
		visible[index] = value;
		VisibilityEntry entry = visibilityMap.findByIndex(index);
		visibilityMap.allVisible = false;
		if (entry != null)
			entry.setVisible(value);
	}

	/**
	 * Hidden entries leave null slots, so array positions match entry indexes. totals is null
	 * unless setRunning(true) built it. The visible names are written to settings even when no
	 * listener is set.
	 */
	@Override
	public void notifyVisibleListener() {
		CashierInfo[] es = null;
		es = new CashierInfo[entries.length];
		for (int i = 0; i < entries.length; i++) {
			if (visible[i]) {
				es[i] = entries[i];
			}
		}

		if (visibleListener != null) {
			visibleListener.shiftsChanged(es, totals);
		}

		try {
			settings.set("CashierVisibility", visibilityMap.getVisibleNames());
		} catch (ConfigException2 ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sends every entry regardless of visibility, always with null totals.
	 */
	public void notifySelectedListener() {
		CashierInfo[] es = null;
		es = new CashierInfo[entries.length];

		for (int i = 0; i < entries.length; i++) {
			es[i] = entries[i];
		}

		if (selectedListener != null) {
			selectedListener.shiftsChanged(es, (ShiftData) null);
		}
	}

	@Override
	public CashierProfile[] getStatuses() {
		return statuses;
	}

	@Override
	public void setStatuses(CashierProfile[] newStatuses) {
		statuses = newStatuses;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	/**
	 * Example: with entries 0 and 2 visible, totals starts as a copy of entry 0's totals and then
	 * merges entry 2's. The summary gets their summed counts and amounts. added only tells the
	 * first visible entry from later ones. With no visible entry, totals keeps its previous value,
	 * and an exception from a null totals is caught and printed.
	 */
	@Override
	public void setRunning(boolean value) {
		running = value;

		if (value) {
			try {
				int added = -1;
				int totalCount = 0;
				Amount totalAmount = AmountFactory.ZERO;

				// sumuje dane zmian widocznych kasjerów
				for (int i = 0; i < entries.length; i++) {
					if (visible[i]) {
						if (added == -1) {
							totals = entries[i].getTotals().copy();
						} else {
							totals = totals.merge(entries[i].getTotals(), false);
						}

						++added;
						totalCount = totalCount + entries[i].getTotals().getCount();
						totalAmount = totalAmount.add(entries[i].getTotals().getAmount());
					}
				}

				if (!totalsPending)
					totalsPending = true;

				totals.setSummary(totalCount, totalAmount);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			totals = null;
		}
	}

	@Override
	public OperatorsState getOperatorsState() {
		return this;
	}

	@Override
	public RefreshInterval getRefreshInterval() {
		return refreshInterval;
	}

	@Override
	public synchronized void setRefreshInterval(RefreshInterval interval) {
		// The same interval returns without writing. The field changes only after the setting is
		// stored, so a failed write keeps the old interval.
		if (interval == refreshInterval) {
			return;
		}

		try {
			settings.set("CashierShiftRefreshTime", interval.getMillis());
			refreshInterval = interval;
		} catch (ConfigException2 ex) {
			logger.log(Level.SEVERE,
					Messages.getBundle()
							.getString("TCashiersShiftsState.Blad_zapisu_parametru_szybkosci_odswiezania_informacji_o_zmianach_kasjera_w_PosAdmin"));
		}
	}

	/**
	 * Clock used by NotifierThread's wait loop.
	 */
	static long currentTime() {
		return System.currentTimeMillis();
	}

	@Override
	public void setColumnVisible(int index, boolean value) {
		// Indexes at or beyond the column count are ignored. The change is only in memory until
		// removeVisibleListener calls saveSettings.
		if (index < savedVisible.length) {
			savedVisible[index] = new Boolean(value);
		}
	}

	@Override
	public StateColumn[] getStateColumns() {
		return getColumns();
	}

}
