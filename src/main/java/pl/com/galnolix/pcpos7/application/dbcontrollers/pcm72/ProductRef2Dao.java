/*
 * Builds, but does not run, one UPDATE statement whose IN list holds the integer ids of the
 * products.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.DataRecord;
import unnamed.IdentifierFactory;
import unnamed.RecordList;

// The UPDATE that sets the product flag Towar.BlokCenSp for the products (ProductId) of the list.
class ProductRef2Dao {

    private ProductRef2Dao() {
    }

    static String flagQuery(RecordList products, Boolean on, IdentifierFactory ids) {
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < products.size(); i++) {
            in.append(i == 0 ? "" : ", ").append(ids.getIntValue(((DataRecord) products.get(i)).getRef("ProductId")));
        }
        // For ids 3 and 7 with on true, this gives SET BlokCenSp = 1 WHERE TowId IN (3, 7). An
        // empty list gives IN (NULL), which matches no row.
        return "UPDATE Towar SET BlokCenSp = " + (on.booleanValue() ? 1 : 0) + " WHERE TowId IN ("
                + (in.length() == 0 ? "NULL" : in.toString()) + ")";
    }
}
