/*
 * Reads every product-group row from the cursor, turns each into an assortment item and stores it
 * in the context's data cache together with its deleted flag, then closes the drained cursor.
 */
package unnamed;

// Keeps the assortments of a back-office database's data cache current as product groups are saved or deleted.
public class ListenerAdapter implements ResultListener {
    private final AppContext context;

    public ListenerAdapter(AppContext context) {
        this.context = context;
    }

    @Override
    public DataType getType() {
        return DataType.PRODUCT_GROUP;
    }

    @Override
    public void onResult(RecordCursor records) {
        while (records.next()) {
            DataRecord row = records.getRecord();
            // A row without an IsDeleted value counts as not deleted, so it is stored as a live
            // assortment.
            boolean deleted = row.hasValue("IsDeleted") && row.getBoolean("IsDeleted").booleanValue();
            context.dataCache.putAssortment(AssortmentViewFactory.createItem(row), deleted);
        }
        records.close();
    }
}
