/*
 * Getters for one stored receipt header, covering every Receipt table column named in ReceiptField
 * plus the document type. Amounts come as Amount, ids as ProductRef2 and times as DatePeriod.
 */
package unnamed;

/** Read-only view of a stored receipt header. */
public interface ReceiptInfo {

    int getDocCounter();

    ProductRef2 getCustomerId();

    int getPrinterNumber();

    Amount getDepositReturned();

    Amount getDepositSold();

    ProductRef2 getPosId();

    String getDocNr();

    ProductRef2 getOperatorId();

    ProductRef2 getReceiptId();

    Amount getTotalBrutto();

    Amount getTotalNetto();

    Amount getTotalToPay();

    int getType();

    DatePeriod getCreation();

    DatePeriod getLastUpdate();

    boolean isActive();

    DataRequest getDocType();

    String getRefundInterpretation();
}
