/*
 * Static builders of assortment objects. createItem wraps a record in an AssortmentItem, and the
 * two view factories return their argument unchanged as its wider interface. createFilter builds a
 * ProductViewModel bound to a data cache.
 */
package unnamed;

// Builds the assortment items and the assortment views of a back-office database.
public final class AssortmentViewFactory {

    private AssortmentViewFactory() {
    }

    public static AssortmentItem createItem(DataRecord record) {
        return new AssortmentItem(record);
    }

    public static AssortmentViewModel createViewModel(AssortmentFormBase base) {
        return base;
    }

    public static AssortmentFormat createFormat(AssortmentFormatBase base) {
        return base;
    }

    // The product filter over the cache: refresh() reads the cache again from the database.
    public static ProductViewModel createFilter(final DataCache cache, Config storeSettings, Config terminalSettings,
            CategoryList categories, Config priceSettings, Logger logger, boolean multiSelect, boolean readOnly) {
        // Of all the parameters, only the cache is captured, which is why it is final. Each
        // refresh() is forwarded to cache.reload().
        return new ProductViewModel() {
            @Override
            public void refresh() {
                cache.reload();
            }
        };
    }
}
