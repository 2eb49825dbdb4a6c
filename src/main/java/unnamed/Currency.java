/*
 * Immutable currency value. fromRecord builds one from a database row and tolerates missing
 * optional columns.
 */
package unnamed;

// A currency of the cash desk (Currency row): its key, name and whether it is the default one.
public class Currency {

    private final ProductRef2 key;
    private final String name;
    private final boolean defaultCurrency;

    public Currency(ProductRef2 key, String name, boolean defaultCurrency) {
        this.key = key;
        this.name = name;
        this.defaultCurrency = defaultCurrency;
    }

    // From a Currency row (CurrencyId, Name, IsDefault).
    public static Currency fromRecord(DataRecord rec) {
        // A missing IsDefault column counts as false.
        Object isDefault = rec.hasValue("IsDefault") ? rec.getValue("IsDefault") : null;
        // Accepts a Boolean or any Number, where 0 is false and 1 or -1 is true; a string such as
        // "1" gives false.
        boolean def = isDefault instanceof Boolean ? (Boolean) isDefault
            : isDefault instanceof Number && ((Number) isDefault).intValue() != 0;
        // CurrencyId is read without a check; a missing Name gives "".
        return new Currency(rec.getRef("CurrencyId"), rec.hasValue("Name") ? rec.getString("Name") : "", def);
    }

    public ProductRef2 getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return defaultCurrency;
    }
}
