/*
 * Keeps a per-product discount table loaded from the data store and applies it to the lines of the
 * owner's sale. setQuery or setPeriod store a filter and call reload, which rebuilds the table
 * keyed by each product reference's string form; when two records list the same product, the
 * higher Priority wins. The lookup methods and applyDiscounts read that table. A line's product is
 * either rate-discounted, held at a fixed listed price, or absent from the table. getItems turns
 * the table into listing items using the owner's product store.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

class ProductDiscounts
    implements DiscountSource {
    private DatePeriod period;
    private ProductRef2 query;
    /**
     * Keyed by ProductRef2.toString(), so two references with the same string form share one
     * entry.
     */
    private HashMap<String, DiscountEntry> entries;
    final SaleContext owner;
    /**
     * The period starts as the current moment, so reload only waits on a query being set.
     */
    private DataAccess dataStore;

    ProductDiscounts(SaleContext context, DataAccess dataAccess) {
        owner = context;
        dataStore = dataAccess;
        entries = new HashMap();
        period = DateUtils.now();
    }

    @Override
    public boolean containsProduct(ProductRef2 pid) {
        // Every lookup below goes through this string key; a product missing from the table counts
        // as not listed.
        return entries.containsKey(pid.toString());
    }

    @Override
    public boolean isDiscounted(ProductRef2 pref) {
        if (this.containsProduct(pref)) {
            return entries.get(pref.toString()).discounted;
        } else {
            return false;
        }
    }

    @Override
    public Amount getDiscountRate(ProductRef2 pid) {
        if (this.containsProduct(pid)) {
            return entries.get(pid.toString()).percent;
        } else {
            // Unlisted products report a zero rate rather than null.
            return AmountFactory.ZERO;
        }
    }

    @Override
    public Amount getPrice(ProductRef2 pid) {
        if (this.containsProduct(pid)) {
            return entries.get(pid.toString()).price;
        } else {
            // Rate-discounted entries also land here with zero, since reload clears their price.
            return AmountFactory.ZERO;
        }
    }

    @Override
    public int applyDiscount(ProductRef2 pref, Amount price, boolean percent) {
        if (percent) {
            Amount pcount = AmountFactory.of(entries.get(pref.toString()).percent.toBigDecimal());
            Amount pamount = price.applyRate(pcount).setScale(2);
            return price.compareTo(pamount);
        } else {
            return price.compareTo(this.entries.get(pref.toString()).price);
        }
    }

    /**
     * Walks every sale line and returns true if any line was repriced or removed. Lines with a
     * rate get the item price with the rate applied; lines with a fixed entry get the listed
     * price; lines already matching are left alone, so a second call changes nothing.
     */
    public boolean applyDiscounts(boolean removeUnlisted)
        throws ProcessException, DiscountException {
        boolean modified = false;
        for (int i = 0; i < owner.getSale().getLineCount(); i++) {
            ProductRef2 pid = owner.getSale().getItem(i).getProductId();

            if (containsProduct(pid)) {
                if (isDiscounted(pid)) {
                    //found pid in hashmap with percent discount set
                    Amount diff = owner.getSale().getItem(i).getPrice().applyRate(AmountFactory.of(
                        this.getDiscountRate(pid).toBigDecimal())).setScale(2);
                    // Both sides are compared at scale 2, so a difference only beyond two decimals
                    // does not trigger a change.
                    if (0 != owner.getSale().getLinePrice(i).setScale(2)
                                    .compareTo(diff)) {
                        //adjust price if different
                        modified = true;
                        SaleLine sl = owner.getSale().getSaleLine(i);
                        sl.setPrice(diff);
                        sl.setChanged(true);
                    }
                } else if (0 != getPrice(pid)
                                   .compareTo(owner.getSale().getLinePrice(i))) {
                    modified = true;
                    SaleLine sl = owner.getSale().getSaleLine(i);
                    sl.setPrice(getPrice(pid));
                    sl.setChanged(true);
                }
            } else {
                if (removeUnlisted) {
                    //product not listed - remove
                    owner.getSale().removeLine(i--, true);
                    modified = true;
                }
            }
        }
        return modified;
    }

    public void reload()
        throws DiscountException {
        if (this.query != null && this.period != null) {
            this.entries.clear();
            try {
                RecordCursor rc = dataStore.findDiscounts(this.query, this.period);
                while (rc.hasNext()) {
                    DataRecord rec = rc.nextRecord();
                    RecordList items = rec.getList("Products");
                    for (int i = 0; i < items.size(); i++) {
                        DataRecord prec = (DataRecord) items.get(i);
                        if (this.entries.containsKey(prec.getRef("ProductId").
                                toString())) {
                            // Replace only on a strictly higher priority: an entry at 2 is
                            // replaced by a record at 5 but kept against another at 2, so among
                            // equals the first record read wins.
                            if (this.entries.get(prec.getRef("ProductId").
                                    toString()).priority < rec.getInteger("Priority").
                                intValue()) {
                                DiscountEntry lent = new DiscountEntry(this);
                                lent.priority = rec.getInteger("Priority");
                                lent.price = AmountFactory.of(prec.getValue("Price"));
                                lent.productId = prec.getRef("ProductId");
                                lent.discounted = false;
                                lent.percent = AmountFactory.of(prec.getValue(
                                        "PercentDiscount"));
                                // A non-zero percentage makes the entry rate-based, so its fixed
                                // price is zeroed and the discount flag is set.
                                if (lent.percent.isNonZero()) {
                                    lent.price = AmountFactory.ZERO;
                                    lent.discounted = true;
                                }
                                this.entries.put(prec.getRef("ProductId").toString(),
                                                 lent);
                            }
                        } else {
                            DiscountEntry lent = new DiscountEntry(this);
                            lent.priority = rec.getInteger("Priority");
                            lent.price = AmountFactory.of(prec.getValue("Price"));
                            lent.productId = prec.getRef("ProductId");
                            lent.discounted = false;
                            lent.percent = AmountFactory.of(prec.getValue(
                                    "PercentDiscount"));
                            if (lent.percent.isNonZero()) {
                                lent.price = AmountFactory.ZERO;
                                lent.discounted = true;
                            }
                            this.entries.put(prec.getRef("ProductId").toString(),
                                             lent);
                        }

                    }
                }
                rc.close();
            } catch (Exception ex) {
                throw new DiscountException(ex.getLocalizedMessage(), ex);
            }

        }
    }

    @Override
    public void setQuery(ProductRef2 q)
        throws DiscountException {
        this.query = q;
        // Setting the query refetches the table at once.
        reload();
    }

    public void setPeriod(DatePeriod p)
        throws DiscountException {
        try {
            // Only the year, month and day of p are used to build the stored period.
            this.period = DateUtils.of(p.getYear(), p.getMonth(), p.getDay(), 0, 1);
        } catch (ConfigException3 ex) {
            ex.printStackTrace();
            throw new DiscountException(ex.getMessage(), ex);
        }
        this.reload();
    }

    @Override
    public DiscountItem[] getItems()
        throws DiscountException {
        ArrayList<ProductListItem> list = new ArrayList();
        for (String key : this.entries.keySet()) {
            ProductRef2 pref = this.entries.get(key).productId;
            try {
                DataRecord pdr = owner.productStore.getProduct(pref);
                String name = pdr.getString("Name");
                // Stays empty when the product has no barcodes.
                String barcode = "";
                RecordList barlist = pdr.getList("Barcodes");
                if (barlist.size() > 0) {
                    barcode = ((DataRecord) barlist.get(0)).getString("Code");
                }
                list.add(new ProductListItem(this, barcode, pref, name));
            } catch (StorageException ex) {
                ex.printStackTrace();
                throw new DiscountException(ex.getMessage(), ex);
            } catch (ProductLookupException ex) {
                ex.printStackTrace();
                throw new DiscountException(ex.getMessage(), ex);
            } catch (RecordException ex) {
                ex.printStackTrace();
                throw new DiscountException(ex.getMessage(), ex);
            }
        }

        return list.toArray(new DiscountItem[list.size()]);
    }

}
