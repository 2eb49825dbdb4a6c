/*
 * Fetches the price ChangeNotifier from the service once, at construction, and makes each refresh
 * notify that notifier's listeners.
 */
package unnamed;

class PriceListenerAdapter implements Refreshable {

    public PriceListenerAdapter(DataService service) {
        this.service = service;
        listener = this.service.getPriceNotifier();
    }

    @Override
    public void refresh() {
        listener.notifyListeners();
    }

    private ChangeNotifier listener = null;
    private DataService service = null;

}
