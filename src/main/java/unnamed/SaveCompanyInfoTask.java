package unnamed;

// Single-use worker of ReceiptDbProxy.saveCompanyInfo; it runs on its own thread and always signals the callback.
class SaveCompanyInfoTask implements Runnable {

    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final CompanyRecord company;

    SaveCompanyInfoTask(ReceiptDbProxy proxy, CompanyRecord company, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.company = company;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            dataAccess.shopInfoWrite(CompanyRecords.toData(company));
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
