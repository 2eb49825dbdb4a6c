/*
 * Keeps the connection from construction; service stays null until init is called with the built
 * service.
 */
package unnamed;

// The shifts store of a CashDeskService, bound to the service once it is built.
class ShiftDao implements ShiftRepository {

    private final ConnectionSource connection;
    private DataService service;

    ShiftDao(ConnectionSource connection) {
        this.connection = connection;
    }

    void init(DataService service) {
        this.service = service;
    }
}
