/*
 * Wraps one PosAdminDataSource and hands out three kinds of ReceiptEditor made by it. A
 * process-wide Opener, set at start-up, turns a config section into such a source.
 */
package unnamed;

// The database of a CashDeskService: the PosAdmin data source its tasks use and the editors it hands out.
public class ConnectionSource {

    // Opens the PosAdmin data source of a config section; registered at start-up by the layer that has one.
    public interface Opener {
        PosAdminDataSource open(IdentifierFactory dialect, Config config, String section) throws StorageException;
    }

    /**
     * Shared by all instances. setOpener and open both lock on the class, so a replaced opener is
     * seen by later opens.
     */
    private static Opener opener;

    private final PosAdminDataSource data;

    public static synchronized void setOpener(Opener value) {
        opener = value;
    }

    // The data source of the section through the registered opener; StorageException when none is registered.
    public static synchronized ConnectionSource open(IdentifierFactory dialect, Config config, String section)
            throws StorageException {
        // open fails until setOpener has been called with a non-null value.
        if (opener == null) {
            throw new StorageException("Brak \u017ar\u00f3d\u0142a danych PosAdmin dla sekcji " + section);
        }
        return new ConnectionSource(opener.open(dialect, config, section));
    }

    public ConnectionSource(PosAdminDataSource data) {
        this.data = data;
    }

    public PosAdminDataSource getData() {
        return data;
    }

    /**
     * Closes the wrapped data source; the instance keeps its reference to it.
     */
    public void close() {
        data.close();
    }

    public ReceiptEditor getReceiptEditor() {
        return data.createControllerAction();
    }

    public ReceiptEditor getInvoiceEditor() {
        return data.createControllerTask();
    }

    public ReceiptEditor getOrderEditor() {
        return data.createAdaptedAction();
    }
}
