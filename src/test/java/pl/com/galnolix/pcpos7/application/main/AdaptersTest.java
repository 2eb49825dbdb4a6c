/*
 * Checks four adapters against hand-written or dynamic-proxy fakes of their services:
 * RepositoryAdapter, ModelAdapter, SessionAdapter and OperatorTableAdapter. Calls must pass
 * through to the service, and service exceptions must come back wrapped in each adapter's own
 * exception type, with the original kept as the cause. isReadOnly must also turn true when the
 * matching switch in the shared AppSettings instance is on, even while the service says false.
 * Each switch is turned on inside try and off again in finally, so the shared setting does not
 * leak into other tests.
 */
package pl.com.galnolix.pcpos7.application.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.DbEntry;
import unnamed.CacheListener;
import unnamed.CashierRepository;
import unnamed.CategoryException;
import unnamed.CategoryListener;
import unnamed.CategoryService;
import unnamed.CategoryTable;
import unnamed.Config;
import unnamed.ModelSource;
import unnamed.NotFoundException;
import unnamed.ProductRef2;
import unnamed.RepositoryEntry;
import unnamed.ReceiptException2;
import unnamed.RepositoryException;
import unnamed.SaleSetting;
import unnamed.SessionService;
import unnamed.StorageException;

// The service adapters and the application-wide read-only switch.
class AdaptersTest {

    /**
     * The one entry that find("a") and getEntries return; the test compares it by identity.
     */
    private final RepositoryEntry entry = new RepositoryEntry() {
    };

    /**
     * Each failing method throws a different exception type, so the test can see how the adapter
     * wraps each one.
     */
    private final CashierRepository repository = new CashierRepository() {
        public void remove(ProductRef2 id) throws StorageException {
            throw new StorageException("locked");
        }
        public RepositoryEntry[] getEntries() {
            return new RepositoryEntry[] { entry };
        }
        public boolean isReadOnly() {
            return false;
        }
        public void save(RepositoryEntry e) {
        }
        public RepositoryEntry find(String name) throws NotFoundException {
            if (!name.equals("a")) {
                throw new NotFoundException("no " + name);
            }
            return entry;
        }
        // Throws an unchecked exception, so the adapter has to wrap runtime failures as well as
        // checked ones.
        public DbEntry findRecord(String page) {
            throw new IllegalStateException("page " + page);
        }
    };

    @Test
    void repositoryAdapterWrapsErrorsAndReadOnlySwitch() throws Exception {
        RepositoryAdapter adapter = new RepositoryAdapter(repository);
        assertSame(entry, adapter.find("a"));
        assertEquals(1, adapter.getEntries().length);
        RepositoryException ex = assertThrows(RepositoryException.class, () -> adapter.find("b"));
        // The NotFoundException from the repository stays reachable as the cause.
        assertTrue(ex.getCause() instanceof NotFoundException);
        assertThrows(RepositoryException.class, () -> adapter.remove(null));
        assertThrows(RepositoryException.class, () -> adapter.findRecord("1"));
        // The service says false and the switch is off; the switch alone then flips the answer to
        // true.
        assertFalse(adapter.isReadOnly());
        AppSettings.getInstance().setRepositoryReadOnly(true);
        try {
            assertTrue(adapter.isReadOnly());
        } finally {
            AppSettings.getInstance().setRepositoryReadOnly(false);
        }
    }

    @Test
    void modelAdapterRefreshesTheModel() {
        // A one-element array lets the anonymous class count calls through a captured final
        // variable.
        int[] refreshed = new int[1];
        ModelSource model = new ModelSource() {
            public void refresh() {
                refreshed[0]++;
            }
            public int getRowCount() {
                return 1;
            }
            public int getColumnCount() {
                return 1;
            }
            public Object getValueAt(int row, int column) {
                return "x";
            }
        };
        new ModelAdapter(new CacheListener() {
            public ModelSource getModel() {
                return model;
            }
            public Config getSettings() {
                return null;
            }
        }).refresh();
        // One refresh on the adapter reaches the model returned by getModel exactly once.
        assertEquals(1, refreshed[0]);
    }

    /**
     * Builds a dynamic proxy whose calls all go to body; a method the handler doesn't match
     * returns null, which fails on unboxing if that method's return type is primitive.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler body) {
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, body);
    }

    @Test
    void sessionAdapterWrapsErrorsAndReadOnlySwitch() throws Exception {
        SaleSetting setting = new SaleSetting() {
        };
        // Dispatches on the method name; a holds the call's arguments.
        SessionService service = proxy(SessionService.class, (p, m, a) -> {
            switch (m.getName()) {
                case "find":
                    if (a[0].equals("a")) {
                        return setting;
                    }
                    throw new NotFoundException("no " + a[0]);
                case "save":
                    throw new StorageException("locked");
                case "isReadOnly":
                    return false;
                default:
                    return null;
            }
        });
        SessionAdapter adapter = new SessionAdapter(service);
        assertSame(setting, adapter.find("a"));
        // Both the find failure and the save failure come back as ReceiptException2, with the
        // service's exception as the cause.
        assertTrue(assertThrows(ReceiptException2.class, () -> adapter.find("b")).getCause() instanceof NotFoundException);
        assertTrue(assertThrows(ReceiptException2.class, () -> adapter.save(setting)).getCause() instanceof StorageException);
        assertFalse(adapter.isReadOnly());
        AppSettings.getInstance().setSessionReadOnly(true);
        try {
            assertTrue(adapter.isReadOnly());
        } finally {
            AppSettings.getInstance().setSessionReadOnly(false);
        }
    }

    @Test
    void operatorTableAdapterReadsRowsAndForwardsOnlyFinish() throws Exception {
        CategoryListener[] attached = new CategoryListener[1];
        // Two rows named row0 and row1, value "5" for row 0 and "x" for any other; setListener
        // records whatever listener the adapter passes down.
        CategoryTable table = proxy(CategoryTable.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getRowCount":
                    return 2;
                case "getName":
                    return "row" + a[0];
                case "getValue":
                    // The row index arrives boxed, so it is cast to Integer before the comparison.
                    return (Integer) a[0] == 0 ? "5" : "x";
                case "setListener":
                    attached[0] = (CategoryListener) a[0];
                    return null;
                default:
                    return null;
            }
        });
        CategoryService service = proxy(CategoryService.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getTable":
                    return table;
                case "remove":
                    throw new StorageException("locked");
                case "isReadOnly":
                    return false;
                default:
                    return null;
            }
        });
        OperatorTableAdapter adapter = new OperatorTableAdapter(service);
        assertEquals(2, adapter.getRowCount());
        assertEquals("row1", adapter.getRowName(1));
        assertEquals(5, adapter.getRowValue(0));
        // Row 1's non-numeric "x" reads as 0, while row 0's "5" reads as 5.
        assertEquals(0, adapter.getRowValue(1));
        // The rethrown CategoryException keeps the StorageException's message.
        assertEquals("locked", assertThrows(CategoryException.class, () -> adapter.remove(null)).getMessage());
        int[] finished = new int[1];
        // Start, message and finish are fired on the listener the adapter installed, and only
        // finish reaches this one, so the count is 1.
        adapter.setListener(() -> finished[0]++);
        attached[0].onStart();
        attached[0].onMessage("m");
        attached[0].onFinish();
        assertEquals(1, finished[0]);
        // Clearing the adapter's listener also sets the table's listener to null.
        adapter.setListener(null);
        assertEquals(null, attached[0]);
        AppSettings.getInstance().setCategoryReadOnly(true);
        try {
            assertTrue(adapter.isReadOnly());
        } finally {
            AppSettings.getInstance().setCategoryReadOnly(false);
        }
    }
}
