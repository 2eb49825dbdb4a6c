/*
 * Static helpers wrap database records as cashiers and sessions. They also copy a CashierList into
 * a standalone CashierCollection whose lookups run over that copy.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

// Makes the cashier objects of the cash desk from their database records.
public class DeviceManager {

    // The session a login opened: the record the database returned.
    private static class LoginSession implements CashierSession {
        /**
         * The record is kept only to print the session. A null record prints as "null".
         */
        private final DataRecord record;

        LoginSession(DataRecord record) {
            this.record = record;
        }

        @Override
        public String toString() {
            return String.valueOf(record);
        }
    }

    static CashierList createCashierList(ExecutorService executor, Logger logger) {
        return new CashierList(executor, logger);
    }

    public static Cashier toCashier(DataRecord rec) {
        // A null record gives no cashier at all, rather than an account wrapping null.
        return rec == null ? null : new OperatorAccount(rec);
    }

    public static Cashier createCashier(DataRecord rec) {
        return toCashier(rec);
    }

    public static CashierSession toCashierSession(DataRecord rec) {
        // Unlike toCashier, this still builds a session when the record is null.
        return new LoginSession(rec);
    }

    // A snapshot of the list's cashiers.
    static CashierCollection toCashierCollection(CashierList list) {
        // The copy is taken once, so later changes to the list are not seen, and close empties
        // only the copy.
        final ArrayList<Cashier> items = new ArrayList<Cashier>();
        for (int i = 0; i < list.size(); i++) {
            items.add(list.get(i));
        }
        return new CashierCollection() {
            @Override
            public int size() {
                return items.size();
            }

            @Override
            public ProductRef2 getRef(int i) {
                return items.get(i).getId();
            }

            @Override
            public String getName(int i) {
                return items.get(i).getName();
            }

            @Override
            public Cashier find(ProductRef2 id) {
                for (Cashier c : items) {
                    // Ids are compared with compareTo, so a null id never matches and find(null)
                    // returns null. Among duplicate ids the first one wins.
                    if (id != null && c.getId().compareTo(id) == 0) {
                        return c;
                    }
                }
                return null;
            }

            @Override
            public void close() {
                // After close, size is zero and find returns null.
                items.clear();
            }
        };
    }
}
