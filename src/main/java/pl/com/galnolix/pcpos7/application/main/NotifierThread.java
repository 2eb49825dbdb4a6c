/*
 * Background loop that pushes shift changes from CashierShiftsState to its listeners about every
 * 15 seconds. On each pass with a visible listener set, it holds locks on the entryChanged and
 * entries arrays. It sends copies of changed visible entries, full lists when refreshNeeded is
 * set, and pending totals. It also sends all entries to the selected listener and distinct
 * operator ids to the operator listener. shutdown only clears a flag, which the loop checks
 * between steps and while waiting.
 */
package pl.com.galnolix.pcpos7.application.main;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import unnamed.ProductRef2;

class NotifierThread extends Thread {

	/**
	 * Volatile so a shutdown call from another thread is seen by the loop.
	 */
	private volatile boolean running = true;
	final CashierShiftsState owner;

	NotifierThread(CashierShiftsState state) {
		super();
		owner = state;
		this.setName("TCashierShiftState.TListenersThread");
	}

	void shutdown() {
		running = false;
	}

	@Override
	public void run() {
		CashierInfo[] changed = null;
		int changedCount = 0;

		try {
			do {
				if (owner.visibleListener != null && running) {

					// Locks entryChanged before entries. Other code taking both locks should use
					// the same order.
					synchronized (owner.entryChanged) {
						synchronized (owner.entries) {
							changed = new CashierInfo[owner.entries.length];
							changedCount = 0;
							for (int i = 0; i < owner.entries.length && running; i++) {
								// Example: with three entries where only index 1 is visible and
								// changed, changed becomes [null, copy, null], changedCount is 1
								// and that flag is reset.
								if (owner.visible[i] && owner.entryChanged[i]) {
									changed[i] = owner.entries[i].copy();
									owner.entryChanged[i] = false;
									++changedCount;
								}
							}

							// The flag is reset before notifying, so a refresh requested during
							// the calls triggers another pass.
							if (owner.refreshNeeded && running) {
								owner.refreshNeeded = false;
								owner.notifyVisibleListener();
								owner.notifySelectedListener();
							}

							if (changedCount > 0 && changed != null && running) {
								owner.visibleListener.cashiersChanged(changed);
							}

							// Pending totals are consumed only while the state is running.
							if (owner.isRunning() && owner.totalsPending && running) {
								owner.totalsPending = false;
								owner.visibleListener.totalsChanged(owner.totals);
							}

							if (owner.selectedListener != null && owner.entries != null && running) {
								owner.selectedListener.cashiersChanged(owner.entries);
							}

							// Keying the map by asString drops duplicates when one operator has
							// several shifts. The order of ids follows the map's iteration, not
							// entries.
							if (owner.operatorListener != null && owner.operatorsChanged && running) {
								HashMap operators = new HashMap();

								for (int i = 0; i < owner.entries.length; i++) {
									ProductRef2 operatorId = owner.entries[i].getTotals().getShift().getOperatorId();
									operators.put(operatorId.asString(), operatorId);
								}

								Collection values = operators.values();
								ProductRef2[] operatorIds = new ProductRef2[values.size()];
								Iterator iterator = values.iterator();
								int index = 0;

								while (iterator.hasNext()) {
									operatorIds[index++] = (ProductRef2) iterator.next();
								}

								owner.operatorListener.operatorsUpdated(operatorIds);
							}
						}
					}
				}

				// czeka 15 s, co 50 ms sprawdzając, czy wątek nie został zatrzymany
				long start = CashierShiftsState.currentTime();
				// Waits in 50 ms steps so shutdown takes effect within about 50 ms instead of 15
				// s.
				while (CashierShiftsState.currentTime() < start + 15000L && running) {
					sleep(50L);
				}
			} while (running);
		} catch (InterruptedException ex) {
			// An interrupt ends the thread after logging.
			owner.logger.log(Level.SEVERE,
					Messages.getBundle()
							.getString("TCashiersShiftsState.Blad_wysylania_informacji_o_zmianach_kasjerow_w_posadminie"),
					ex);
		}
	}
}
