/*
 * Reads categories through CategoryDbFactory, using the database's id mapper and a session from
 * openSession. getCategoryList copies all rows at once and wraps them in an anonymous CategoryList
 * whose values read a row's fields only when asked. getCategory reads one record and turns a
 * database error or a missing record into StorageException.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.CategoryDbFactory;

// The product categories of a back-office database (MiniMarketDatabase.getCategoryList, getCategory).
public class ShiftController {
    private final BaseDatabase database;

    ShiftController(BaseDatabase database) {
        this.database = database;
    }

    // All categories, read now; empty (and logged) when the database cannot be read.
    public CategoryList getCategoryList() {
        final List<DataRecord> rows = new ArrayList<DataRecord>();
        try {
            // Rows read before a DbException stay in the list, so a failure partway through gives
            // the rows read so far.
            RecordCursor cursor = CategoryDbFactory.readAllCategories(database.getIdMapper(), database.openSession());
            while (cursor.next()) {
                rows.add(cursor.getRecord());
            }
            cursor.close();
        } catch (DbException e) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd odczytu kategorii", e);
        }
        return new CategoryList() {
            @Override
            public String getName() {
                return "Kategorie";
            }

            @Override
            public int size() {
                return rows.size();
            }

            @Override
            public Value get(final int index) {
                // The index is not checked here; an out-of-range index fails from List.get only
                // when getRef or getName is called.
                return new Value() {
                    @Override
                    public ProductRef2 getRef() {
                        return rows.get(index).getRef("CategoryId");
                    }

                    @Override
                    public String getName() {
                        return rows.get(index).getString("Name");
                    }
                };
            }
        };
    }

    public Category getCategory(ProductRef2 ref) throws StorageException {
        DataRecord record;
        try {
            record = CategoryDbFactory.readCategoryById(ref, database.openSession(), database.getIdMapper(), true);
        } catch (DbException e) {
            throw new StorageException(e.getMessage(), e);
        }
        // The ref goes into the message so the caller can see which category is missing.
        if (record == null) {
            throw new StorageException("Brak kategorii " + ref);
        }
        return new Category(record);
    }
}
