/*
 * Writes the refund in three steps that must keep this order. The Dok header goes first, because
 * its generated id is needed by the link row and by every line; then the link; then one PozDok row
 * per item. Returns a map of the receipt with DocId and DocNumber replaced.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.sql.Timestamp;
import java.util.ArrayList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataRequest;
import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.IdentifierFactory;
import unnamed.RecordList;
import unnamed.RecordUtils;

// Writes a refund receipt: a Dok of the refund kind with number and day counter, its link to the receipt and its lines.
class RefundReceiptWriter {

    private RefundReceiptWriter() {
    }

    // The receipt with the new DocId and DocNumber.
    static DataRecord write(DataRecord receipt, int count, String number, Integer register, Integer dailyCounter,
            DbConnection3 conn, IdentifierFactory ids, String configId, String keyQuery, boolean close, String schema)
            throws DatabaseException {
        ArrayList<Object> p = new ArrayList<Object>();
        // Parameters follow the column order of the INSERT, and Brutto and Razem both take the
        // receipt's TotalBrutto.
        p.add(Integer.valueOf(DocumentQueries.typeCode(DataRequest.RECEIPT_REFUND)));
        p.add(number);
        // Data is this machine's clock at the time of writing, not the receipt's date.
        p.add(new Timestamp(System.currentTimeMillis()));
        p.add(dailyCounter);
        p.add(Integer.valueOf(ids.getIntValue(receipt.getRef("OperatorId"))));
        p.add(receipt.getValue("TotalBrutto"));
        p.add(receipt.getValue("TotalNetto"));
        p.add(receipt.getValue("TotalBrutto"));
        int docId = DbQueries.exec(conn, "INSERT INTO Dok (TypDok, NrDok, Data, KolejnyWDniu, UzId, Brutto, Netto, Razem,"
                + " Aktywny) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)", p, keyQuery, null);
        // the link to the receipt returned (OriginalReceiptId)
        DbQueries.execAll(conn, DocumentQueries.linkStatement(), DocumentQueries.linkParams(receipt, ids), Integer.valueOf(docId));
        RecordList items = receipt.getList("DocItems");
        for (int i = 0; i < items.size(); i++) {
            DataRecord item = (DataRecord) items.get(i);
            ArrayList<Object> ip = new ArrayList<Object>();
            ip.add(Integer.valueOf(docId));
            ip.add(Integer.valueOf(ids.getIntValue(item.getRef("ProductId"))));
            // Kolejnosc counts the lines from 1. The item quantity goes to IloscMinus, and the
            // item's TotalBrutto goes to Wartosc.
            ip.add(Integer.valueOf(i + 1));
            ip.add(item.getValue("Quantity"));
            ip.add(item.getValue("TotalBrutto"));
            DbQueries.exec(conn, "INSERT INTO PozDok (DokId, TowId, Kolejnosc, IloscMinus, Wartosc) VALUES (?, ?, ?, ?, ?)", ip);
        }
        // All other fields, including DocItems, come from the receipt as converted by
        // RecordUtils.toMap.
        DataMap out = RecordUtils.toMap(receipt);
        out.put("DocId", ids.createIntIdentifier(docId));
        out.put("DocNumber", number);
        return out;
    }
}
