package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.ProductRef2;
import unnamed.RecordUtils;

// The retail price of a product as this register sells it.
class DataRecordQueries {

    private DataRecordQueries() {
    }

    static String stockQuery(ProductRef2 id, Integer cashRegisterId) {
        return "SELECT CenaDet FROM Towar WHERE TowId = " + RecordUtils.toInt(id.asString());
    }
}
