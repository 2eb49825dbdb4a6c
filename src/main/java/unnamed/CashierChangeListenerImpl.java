/*
 * Index cursor over the service's cashiers list. It reads the list on every call, so cashiers
 * added while it walks are still reached.
 */
package unnamed;

// Walks the service's cashiers one by one (CashierService.newChangeListener).
class CashierChangeListenerImpl implements CashierChangeListener {

    private final CashierOperatorService service;
    /**
     * Starts at 0, and only next and reset change it.
     */
    private int position;

    CashierChangeListenerImpl(CashierOperatorService service) {
        this.service = service;
    }

    @Override
    public boolean hasNext() {
        return position < service.cashiers.size();
    }

    @Override
    public Object next() {
        // Past the end it returns null and does not advance.
        return hasNext() ? service.cashiers.get(position++) : null;
    }

    @Override
    public void reset() {
        position = 0;
    }
}
