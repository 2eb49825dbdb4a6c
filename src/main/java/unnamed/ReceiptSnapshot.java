/*
 * Captures the stored state of a receipt from the record built for it: document type, operation
 * date, customer and payer with their local and external ids, the extension's issue date and due
 * value, the pay-in flag and the description texts. ReceiptChanges compares it with ReceiptValues.
 */
package unnamed;

import java.util.HashMap;

class ReceiptSnapshot {
    int documentType;
    DatePeriod operationDate;
    String customerExternalId;
    String payerExternalId;
    Integer customerId;
    Integer payerId;
    DatePeriod issueDate;
    Integer dueDateValue;
    boolean payInExists;
    HashMap<Integer, String> descriptions = new HashMap();

    ReceiptSnapshot(DataRecord record) {
        this.documentType = record.getInteger("Type");
        this.operationDate = DateUtils.fromDate(record.getDate("OperationDate"));
        this.customerId = record.getInteger("CustomerId");
        this.customerExternalId = record.getString("CustomerExternalid");
        this.payerId = record.getInteger("TaxPayerId");
        this.payerExternalId = record.getString("TaxPayerExternalid");
        // Left null when the extension has no issue date, which makes ReceiptChanges skip the
        // issue-date comparison.
        if (record.getDate("DocExtIssueDateTime") != null) {
            this.issueDate = DateUtils.fromDate(record.getDate("DocExtIssueDateTime"));
        }

        this.dueDateValue = record.getInteger("DocExtValue1");
        this.payInExists = record.getBoolean("ExistPayIn");
        this.descriptions = this.readDescriptions(record.getList("ReceiptDescriptionTable"));
    }

    private HashMap<Integer, String> readDescriptions(RecordList table) {
        HashMap result = new HashMap();

        // Only rows whose type is in descriptionTypesFor for this document are kept. If two rows
        // share a type, the later one wins. documentType must already be set when this runs, and
        // the constructor sets it first.
        for (int i = 0; i < table.size(); ++i) {
            DataRecord row = (DataRecord) table.get(i);
            Integer descType = row.getInteger("desctype");
            if (ReceiptHeaderUpdater.descriptionTypesFor(this.documentType).contains(descType)) {
                result.put(descType, row.getString("description"));
            }
        }

        return result;
    }
}
