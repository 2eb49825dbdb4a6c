/*
 * Holds the assortments, units of measure and VAT rates in memory and serves them by index to the
 * assortment forms. The lists start empty. setContents swaps them whole, and putAssortment patches
 * one assortment at a time. Every read and write locks on the cache instance.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

// The assortments, units and VAT rates of the back-office database, read once by CacheFactory.
public class DataCache implements AssortmentFormBase, AssortmentFormatBase {
    /**
     * Fills the cache on reload and answers product-name searches, which are not cached here.
     */
    private final CacheFactory factory;
    private List<AssortmentItem> assortments = new ArrayList<AssortmentItem>();
    private List<UnitOfMeasure> units = new ArrayList<UnitOfMeasure>();
    private List<TaxRates> vatRates = new ArrayList<TaxRates>();

    DataCache(CacheFactory factory) {
        this.factory = factory;
    }

    // Reads everything again from the database.
    public void reload() {
        // The cache hands itself to the factory to be filled; nothing is cleared here first.
        factory.load(this);
    }

    synchronized void setContents(List<AssortmentItem> assortments, List<UnitOfMeasure> units, List<TaxRates> vatRates) {
        this.assortments = assortments;
        this.units = units;
        this.vatRates = vatRates;
    }

    // Replaces the assortment with the same id (or adds it); a deleted one is removed.
    synchronized void putAssortment(AssortmentItem item, boolean deleted) {
        // Changes a copy and then swaps the reference, so a list held before the call never
        // changes under its reader. Example: ids [1, 2, 3] with item 2 not deleted become [1, 3,
        // 2], because an updated assortment moves to the end.
        List<AssortmentItem> copy = new ArrayList<AssortmentItem>(assortments);
        for (int i = 0; i < copy.size(); i++) {
            if (copy.get(i).getId().compareTo(item.getId()) == 0) {
                copy.remove(i);
                break;
            }
        }
        if (!deleted) {
            copy.add(item);
        }
        assortments = copy;
    }

    @Override
    public synchronized int getAssortmentCount() {
        return assortments.size();
    }

    @Override
    public synchronized AssortmentItem getAssortment(int index) {
        return assortments.get(index);
    }

    public synchronized int getUnitCount() {
        return units.size();
    }

    public synchronized UnitOfMeasure getUnit(int index) {
        return units.get(index);
    }

    public synchronized int getVatRateCount() {
        return vatRates.size();
    }

    public synchronized TaxRates getVatRate(int index) {
        return vatRates.get(index);
    }

    // The ids of the products whose name contains the text (case-insensitive).
    public ProductRef2[] findIds(String name) {
        return factory.findProductIds(name);
    }
}
