/*
 * Presents assortment barcodes from a DataService as an AssortmentSource. The barcode cache and
 * the assortment-link lookup are fetched once in the constructor and reused. Count, ids, codes,
 * refresh and listeners go to the cache, linked ids go to the lookup, and assortment reads and
 * writes go straight to the service. Service errors become AssortmentException, lookup errors
 * become AssortmentLookupException, and each keeps the original message and cause.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

class ProductQueryAdapter implements AssortmentSource {

    public ProductQueryAdapter(DataService service) {
        this.service = service;
        this.cache = this.service.getBarcodeCache();
        this.lookup = this.service.getAssortmentLinks();
    }

    @Override
    public void deleteAssortment(final ProductRef2 prodId) throws AssortmentException {
        try {
            service.deleteAssortment(prodId);
        } catch (ServiceException ex) {
            throw new AssortmentException(ex.getMessage(), ex);
        }
    }

    @Override
    public void refresh() {
        cache.refresh();
    }

    @Override
    public int getCount() {
        return cache.getCount();
    }

    @Override
    public ProductRef2 getId(final int recNo) throws AssortmentLookupException {
        return cache.getId(recNo);
    }

    @Override
    public String getCode(final int recNo) throws AssortmentLookupException {
        return cache.getCode(recNo);
    }

    @Override
    public boolean isEditLocked() {
        return service.isAssortmentEditLocked();
    }

    /**
     * Uses only the application-wide setting; isEditLocked asks the service instead, and the two
     * are not combined here.
     */
    @Override
    public boolean isEditLockedGlobally() {
        return AppSettings.getInstance().isAssortmentEditLocked();
    }

    /**
     * Any exception from the lookup, checked or unchecked, is rewrapped as
     * AssortmentLookupException.
     */
    @Override
    public ProductRef2[] getLinkedIds(final ProductRef2 prodId) throws AssortmentLookupException {
        try {

            return lookup.getLinkedIds(prodId);

        } catch (Exception ex) {
            throw new AssortmentLookupException(ex.getMessage(), ex);
        }
    }

    @Override
    public ProductRef2 getLinkedId(ProductRef2 prodId) throws AssortmentLookupException {
        try {

            return lookup.getLinkedId(prodId);

        } catch (Exception ex) {
            throw new AssortmentLookupException(ex.getMessage(), ex);
        }
    }

    /**
     * Scans every cached row in order and returns true at the first row with the same code under a
     * different id. For example, with rows (A1,"590") and (A2,"590"), asking about "590" except A1
     * hits A2 and returns true. With only (A1,"590") the result is false.
     */
    @Override
    public boolean isCodeUsedElsewhere(String btCode, ProductRef2 exceptProdId) {
        try {
            for (int i = 0; i < cache.getCount(); i++) {
                final String code = cache.getCode(i);
                final ProductRef2 _prodId = cache.getId(i);
                // kod kreskowy ten sam
                if (code.compareTo(btCode) == 0) {
                    // ale został skojarzony z inną pozycją
                    if (_prodId.compareTo(exceptProdId) != 0) {
                        return true;
                    }
                }
            }

        } catch (RecordException ex) {
            ex.printStackTrace();

        } catch (AssortmentLookupException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    public Assortment getAssortment(final ProductRef2 prodId) throws AssortmentException {
        try {
            return service.getAssortment(prodId);
        } catch (ServiceException ex) {
            throw new AssortmentException(ex.getMessage(), ex);

        } catch (ProductLookupException ex) {
            throw new AssortmentException(ex.getMessage(), ex);

        }
    }

    @Override
    public Assortment[] getAssortments() throws AssortmentException {
        try {
            return service.getAssortments();
        } catch (ServiceException ex) {
            throw new AssortmentException(ex.getMessage(), ex);

        } catch (ProductLookupException ex) {
            throw new AssortmentException(ex.getMessage(), ex);

        }
    }

    /**
     * A null listener clears the cache's listener. Otherwise, the caller's listener is wrapped in
     * an AssortmentListenerAdapter that also receives this source.
     */
    @Override
    public void setListener(AssortmentListener previewData) {
        if (previewData == null) {
            cache.setListener((RecordSetListener) null);

        } else {
            cache.setListener(new AssortmentListenerAdapter(this, previewData));
        }
    }

    @Override
    public void saveAssortment(Assortment product) throws AssortmentException {
        try {
            service.saveAssortment(product);
        } catch (ServiceException ex) {
            throw new AssortmentException(ex.getMessage(), ex);
        }
    }

    private BarcodeCache cache = null;
    private DataService service = null;
    private AssortmentLinks lookup = null;

}
