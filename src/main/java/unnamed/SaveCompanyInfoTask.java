/*
 * Receipt database task that turns a company record into data with CompanyRecords.toData, writes
 * it through shopInfoWrite and returns nothing.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.saveCompanyInfo.
class SaveCompanyInfoTask extends ReceiptDbTask<Void> {

    private final CompanyRecord company;

    SaveCompanyInfoTask(ReceiptDbProxy proxy, CompanyRecord company, Callback callback) {
        super(proxy, callback);
        this.company = company;
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.shopInfoWrite(CompanyRecords.toData(company));
        return null;
    }
}
