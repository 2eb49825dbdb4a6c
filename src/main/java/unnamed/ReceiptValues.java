/*
 * Reads the incoming header values from a source record: operation date, customer and payer
 * external ids, the due term, and description texts keyed by description type. Its field names
 * differ from the snapshot's, and each row's meaning is turned into a description type through
 * DescriptionMapper.
 */
package unnamed;

import java.util.HashMap;

class ReceiptValues {
    DatePeriod operationDate;
    String customerExternalId;
    String payerExternalId;
    int dueDateTerm;
    HashMap<Integer, String> descriptions = new HashMap();

    ReceiptValues(DataRecord record, int documentType) {
        this.operationDate = DateUtils.fromDate(record.getDate("Data"));
        this.customerExternalId = record.getString("KontrExternalId");
        this.payerExternalId = record.getString("PlatnikExternalId");
        // The due term is unboxed into an int, so the source record must carry it.
        this.dueDateTerm = record.getInteger("TerminPlat");
        this.descriptions = this.readDescriptions(record.getList("TekstDokTable"), documentType);
    }

    private HashMap<Integer, String> readDescriptions(RecordList table, int documentType) {
        HashMap result = new HashMap();

        for (int i = 0; i < table.size(); ++i) {
            DataRecord row = (DataRecord) table.get(i);
            row.getString("tekst");
            int descType = DescriptionMapper.toDescType(row.getInteger("znaczenie").intValue());
            // on type 31 documents an unmapped meaning 17 is stored as description type 0
            if (descType == -1 && documentType == 31 && row.getInteger("znaczenie").intValue() == 17) {
                descType = 0;
            }

            // A meaning that maps to -1 and was not turned into 0 above is dropped here, like any
            // other type outside the set.
            if (ReceiptHeaderUpdater.descriptionTypesFor(documentType).contains(descType)) {
                result.put(descType, row.getString("tekst"));
            }
        }

        return result;
    }
}
