package unnamed;

// The database of a CashDeskService: the PosAdmin data source its tasks use and the editors it hands out.
public class ConnectionSource {

    private final PosAdminDataSource data;

    public ConnectionSource(PosAdminDataSource data) {
        this.data = data;
    }

    public PosAdminDataSource getData() {
        return data;
    }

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
