/*
 * Keeps an in-memory list of categories in step with saved and deleted rows. update drains the
 * cursor on the caller's thread, then applies the rows on the executor. There, each row replaces
 * any category with the same id, or only removes it when the row is flagged deleted. The list is
 * read and written under the instance lock.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

// The categories saved or deleted through a back-office database, kept up to date on its executor.
public class CategoryCache implements CategoryView {
    private final Logger logger;
    private final ExecutorService executor;
    private final List<Category> categories = new ArrayList<Category>();

    CategoryCache(Logger logger, ExecutorService executor) {
        this.logger = logger;
        this.executor = executor;
    }

    // Takes over the saved (or deleted, IsDeleted) category records; the cursor is read at once.
    void update(RecordCursor records) {
        // Rows are copied out first, so the cursor is closed before the executor task runs.
        final List<DataRecord> rows = new ArrayList<DataRecord>();
        while (records.next()) {
            rows.add(records.getRecord());
        }
        records.close();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    for (DataRecord row : rows) {
                        // A row without IsDeleted counts as not deleted; a row for id 5 with
                        // IsDeleted true removes category 5 and adds nothing.
                        put(new Category(row), row.hasValue("IsDeleted") && row.getBoolean("IsDeleted").booleanValue());
                    }
                } catch (RecordException e) {
                    logger.log(Level.SEVERE, "Błąd aktualizacji kategorii", e);
                }
            }
        });
    }

    private synchronized void put(Category category, boolean deleted) {
        for (int i = 0; i < categories.size(); i++) {
            // Ids are compared with compareTo, and only the first match is removed.
            if (categories.get(i).getId().compareTo(category.getId()) == 0) {
                categories.remove(i);
                break;
            }
        }
        if (!deleted) {
            // Appended at the end, so an updated category moves to the end of the order.
            categories.add(category);
        }
    }

    public synchronized int getCount() {
        return categories.size();
    }

    public synchronized Category get(int index) {
        return categories.get(index);
    }
}
