/*
 * Exercises CashierShiftsState against in-memory ShiftService fakes and checks the
 * refresh-interval choices. Each state test builds the state, waits for its background work by
 * polling or by a latch, then checks the merged cashier array, the summed totals or a listener
 * callback. The fakes tie each shift id to its operator id by an offset of 100, so shift data can
 * name its owner without a lookup table.
 */
package pl.com.galnolix.pcpos7.application.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import unnamed.AmountFactory;
import unnamed.CashierProfile;
import unnamed.ChoiceList;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DatePeriod;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordList;
import unnamed.Settings;
import unnamed.ShiftData;
import unnamed.ShiftService;
import unnamed.ValueType;

// The live cashier-shift monitor with a service of two active cashiers and one inactive.
class CashierShiftsStateTest {

    /**
     * A single factory supplies every identifier, so ids built by the fakes and by the tests
     * compare equal.
     */
    private final IdentifierFactory ids = IdentifierFactories.create();

    /**
     * Builds one operator row whose shift id is 100 plus the operator id, so operator 2 works
     * shift 102.
     */
    private DataMap operator(int id, int type, boolean active) {
        DataMap m = new DataMap();
        m.put("OperatorId", ids.createIntIdentifier(id));
        m.put("ShiftId", ids.createIntIdentifier(100 + id));
        m.put("OperatorType", type);
        m.put("OperatorActive", active);
        m.put("PosName", "K" + id);
        return m;
    }

    /**
     * Lists operators 1 and 2 as active (types 0 and 2) and operator 3 as inactive; every shift
     * reports open.
     */
    private final ShiftService service = new ShiftService() {
        public RecordList getOperatorShifts() {
            DataList list = new DataList(ValueType.STRUCT);
            list.add(operator(1, 0, true));
            list.add(operator(2, 2, true));
            list.add(operator(3, 0, false));
            return list;
        }
        public Operator getOperator(ProductRef2 operatorId) {
            // Names each operator "Cashier " plus its id string, which lets the tests check
            // cashier order by name.
            return () -> "Cashier " + operatorId.asString();
        }
        public CashierProfile getShiftStatus(ProductRef2 shiftId) {
            return CashierProfile.SHIFT_STATUS_OPEN;
        }
        public ShiftData getShiftData(ProductRef2 shiftId, DatePeriod period) {
            // Recovers the operator from the shift id by subtracting 100, so shift 102 belongs to
            // operator 2.
            ShiftData d = new ShiftData(new ShiftData.Shift(shiftId, ids.createIntIdentifier(Integer.parseInt(shiftId.asString()) - 100)));
            // Each shift reports a count of 2 and an amount of 10.50, so totals over n cashiers
            // are easy to predict.
            d.setSummary(2, AmountFactory.parse("10.50"));
            return d;
        }
    };

    @Test
    void mergesCashiersAndNotifiesListeners() throws Exception {
        CashierShiftsState state = new CashierShiftsState(service, Settings.getInstance(), null);
        CountDownLatch shifts = new CountDownLatch(1);
        // One-slot array so the anonymous listener can hand its argument back to the test method.
        CashierInfo[][] seen = new CashierInfo[1][];
        ShiftsListener listener = new ShiftsListener() {
            public void shiftsChanged(CashierInfo[] cashiers, ShiftData totals) {
                seen[0] = cashiers;
                shifts.countDown();
            }
            public void cashiersChanged(CashierInfo[] cashiers) {
            }
            public void totalsChanged(ShiftData totals) {
            }
        };
        state.setVisibleListener(listener);
        // Polls for up to five seconds, every 20 ms, until the background load has merged the two
        // active cashiers.
        long end = System.currentTimeMillis() + 5000;
        while (state.getCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, state.getCount());
        // Index 1 holds operator 2, so the merged array keeps the service's order and leaves out
        // inactive operator 3.
        assertEquals("Cashier 2", state.getCashiers()[1].getName());
        state.setRunning(true);
        // Two active cashiers with a count of 2 each give 4, and 2 × 10.50 gives 21.00, checked
        // right after setRunning.
        assertEquals(4, state.totals.getCount());
        // compareTo ignores scale, so 21.0 and 21.00 both pass.
        assertEquals(0, new BigDecimal("21.00").compareTo(state.totals.getAmount().toBigDecimal()));
        state.notifier.start();
        assertTrue(shifts.await(5, TimeUnit.SECONDS));
        assertNotNull(seen[0][0]);
        state.removeVisibleListener(listener);
    }

    @Test
    void mergesACashierWhoTakesOverFromOneWhoLoggedOut() throws Exception {
        CashierShiftsState state = new CashierShiftsState(service, Settings.getInstance(), null);
        long end = System.currentTimeMillis() + 5000;
        // Waits until the first background load has marked the state dirty.
        while (!state.dirty && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Stops the updater so no later refresh changes the cashiers while mergeOperators is
        // called directly.
        state.updater.shutdown();
        DataList list = new DataList(ValueType.STRUCT);
        list.add(operator(1, 0, false));
        list.add(operator(2, 2, true));
        list.add(operator(4, 0, true));
        // Shift ids 101 and 102 are the shifts of the two cashiers loaded earlier.
        ProductRef2[] known = { ids.createIntIdentifier(101), ids.createIntIdentifier(102) };
        // Operator 1 is now inactive and operator 4 is new; the expected three entries mean the
        // known shifts are kept and operator 4 is added.
        assertEquals(3, state.mergeOperators(list, known).length);
        assertEquals("Cashier 4", state.getCashiers()[2].getName());
    }

    @Test
    void notifiesAListenerBeforeAnyCashierIsOnShift() throws Exception {
        ShiftService none = new ShiftService() {
            public RecordList getOperatorShifts() {
                return new DataList(ValueType.STRUCT);
            }
            public Operator getOperator(ProductRef2 operatorId) {
                return null;
            }
            public CashierProfile getShiftStatus(ProductRef2 shiftId) {
                return null;
            }
            public ShiftData getShiftData(ProductRef2 shiftId, DatePeriod period) {
                return null;
            }
        };
        // Every lookup returns null and the operator list is empty, so only an empty merge can
        // reach the listener.
        CashierShiftsState state = new CashierShiftsState(none, Settings.getInstance(), null);
        CountDownLatch shifts = new CountDownLatch(1);
        ShiftsListener listener = new ShiftsListener() {
            public void shiftsChanged(CashierInfo[] cashiers, ShiftData totals) {
                shifts.countDown();
            }
            public void cashiersChanged(CashierInfo[] cashiers) {
            }
            public void totalsChanged(ShiftData totals) {
            }
        };
        state.setVisibleListener(listener);
        state.notifier.start();
        assertTrue(shifts.await(5, TimeUnit.SECONDS));
        state.removeVisibleListener(listener);
    }

    @Test
    void refreshIntervalChoices() {
        // 7000 ms lies 2000 from 5 s and 3000 from 10 s, while 8000 ms lies 2000 from 10 s, so
        // nearest-value mapping is expected.
        assertEquals(RefreshInterval.SEC_5, RefreshInterval.fromMillis(7000));
        assertEquals(RefreshInterval.SEC_10, RefreshInterval.fromMillis(8000));
        // Values above the largest choice map to 1800 s.
        assertEquals(RefreshInterval.SEC_1800, RefreshInterval.fromMillis(5000000));
        ChoiceList<RefreshInterval> choices = RefreshInterval.createChoices();
        assertEquals(8, choices.getSize());
        assertEquals(RefreshInterval.SEC_60, choices.getValue(3));
        // The label for index 3 comes from the message bundle, not from the enum constant.
        assertEquals(Messages.getBundle().getString("TPosAdminTimeRefresh.1_minuta"), choices.getElementAt(3));
    }
}
