/*
 * Presents categories as a CategorySource by splitting work between the two collaborators given to
 * the constructor. Row-wise reads (count, id, name, depth, children), refresh and listeners go to
 * the CategorySelection. Single-category reads, saves, deletes and the lock and hierarchy flags go
 * to the DataService. Service and lookup failures become CategoryDataException with the original
 * message and cause, and row methods pass their index through as is.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

class ReceiptSessionAdapter implements CategorySource {

    private DataService service = null;
    private CategorySelection sessionState = null;

    @Override
    public void deleteCategory(final ProductRef2 productRef) throws CategoryDataException {
        try {
            service.deleteCategory(productRef);
        } catch (ServiceException ex) {
            throw new CategoryDataException(ex.getMessage(), ex);
        }
    }

    @Override
    public void refresh() {
        sessionState.refresh();
    }

    @Override
    public int getCount() {
        return sessionState.getCount();
    }

    @Override
    public ProductRef2 getId(final int recNo) throws CategoryDataException {
        return sessionState.getId(recNo);
    }

    @Override
    public String getName(final int recNo) {
        return sessionState.getName(recNo);
    }

    @Override
    public int getDepth(final int recNo) {
        return sessionState.getDepth(recNo);
    }

    /**
     * True if the service or the application setting locks category editing; for example, service
     * unlocked and setting locked gives locked.
     */
    @Override
    public boolean isEditLocked() {
        boolean res = service.isCategoryEditLocked();
        if (AppSettings.getInstance().isCategoryEditLocked()) {
            res = true;
        }

        return res;
    }

    @Override
    public boolean isHierarchyEnabled() {
        return service.isCategoryHierarchyEnabled();
    }

    @Override
    public boolean hasChildren(final int recNo) {
        return sessionState.hasChildren(recNo);
    }

    @Override
    public CategoryList getCategory(final ProductRef2 prodId) throws CategoryDataException {
        try {
            return service.getCategory(prodId);
        } catch (ServiceException ex) {
            throw new CategoryDataException(ex.getMessage(), ex);
        } catch (ProductLookupException ex) {
            throw new CategoryDataException(ex.getMessage(), ex);
        }
    }

    /**
     * A null listener detaches through the selection's null listener. Otherwise, events reach the
     * caller's listener through ReceiptListenerAdapter, which turns each one into
     * categoriesChanged.
     */
    @Override
    public void setListener(CategoryListener listener) {
        if (listener == null) {
            sessionState.setListener((RecordSetListener) null);
        } else {
            sessionState.setListener(new ReceiptListenerAdapter(this, listener));
        }
    }

    @Override
    public void saveCategory(CategoryList categoryList) throws CategoryDataException {
        try {
            service.saveCategory(categoryList);
        } catch (ServiceException ex) {
            throw new CategoryDataException(ex.getMessage(), ex);
        }
    }

    public ReceiptSessionAdapter(DataService service, CategorySelection sessionState) {
        this.service = service;
        this.sessionState = sessionState;
    }

}
