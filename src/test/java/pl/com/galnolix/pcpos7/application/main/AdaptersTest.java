package pl.com.galnolix.pcpos7.application.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.DbEntry;
import unnamed.CashierRepository;
import unnamed.ModelSource;
import unnamed.NotFoundException;
import unnamed.ProductRef2;
import unnamed.RepositoryEntry;
import unnamed.RepositoryException;
import unnamed.StorageException;

// The service adapters and the application-wide read-only switch.
class AdaptersTest {

    private final RepositoryEntry entry = new RepositoryEntry() {
    };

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
        assertTrue(ex.getCause() instanceof NotFoundException);
        assertThrows(RepositoryException.class, () -> adapter.remove(null));
        assertThrows(RepositoryException.class, () -> adapter.findRecord("1"));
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
        new ModelAdapter(() -> model).refresh();
        assertEquals(1, refreshed[0]);
    }
}
