/*
 * Package-level contract for a document's customer. It covers selecting by name, code or id, and
 * replacing the customer together with an account. It also covers reading the name, codes, tax id,
 * discount, price data, contacts and tags.
 */
package unnamed;

import java.util.Set;

// The customer of a document editor: choosing it and reading its data.
interface CustomerProperty {

    boolean isDocumentMissing();

    CustomerListEditor getEditor();

    void selectByName(String pattern, ReceiptSaleData sale, boolean isReadOnly) throws DiscountException, ReceiptException2;

    void selectByCode(String code, ReceiptSaleData sale, boolean isReadOnly) throws ReceiptException2;

    void selectById(int id) throws DiscountException, ReceiptStateException, ReceiptException2;

    String getCustomerName();

    String getCustomerCode();

    String getTaxId();

    Amount getDiscount();

    int getPriceLevel();

    int getPriceGroup();

    /**
     * Tags come back as a Set of Printer values.
     */
    Set<Printer> getTags();

    String getPhone();

    String getEmail();

    void replaceCustomer(ProductRef2 customerId, ProductRef2 accountId, boolean checkOther) throws DiscountException, ReceiptException2;

    ProductRef2 getCustomerId();

    ProductRef2 getAccountId();

    boolean isReadOnly();

    String getCountry();

    boolean isActive();
}
