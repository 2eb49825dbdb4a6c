/*
 * Registered as a listener for category results: each result cursor it receives is handed whole to
 * the database's category cache, which does the updating.
 */
package unnamed;

// Keeps the category cache of a back-office database current as categories are saved or deleted.
public class ExtraListenerAdapter implements ResultListener {
    private final MiniMarketDatabase database;

    public ExtraListenerAdapter(MiniMarketDatabase database) {
        this.database = database;
    }

    @Override
    public DataType getType() {
        return DataType.CATEGORY;
    }

    @Override
    public void onResult(RecordCursor records) {
        database.categoryCache.update(records);
    }
}
