/*
 * Builds SQL for two separate needs: the UPDATE that switches BlokCenyZak on or off for listed
 * products, and the prepaid-user select, which is OperatorSql's active-operator query.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.DataRecord;
import unnamed.IdentifierFactory;
import unnamed.RecordList;

// The UPDATE that sets the product flag Towar.BlokCenyZak for the products (ProductId) of the list.
class DatePeriodDao {

    private DatePeriodDao() {
    }

    static String flagQuery(RecordList products, Boolean on, IdentifierFactory ids) {
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < products.size(); i++) {
            in.append(i == 0 ? "" : ", ").append(ids.getIntValue(((DataRecord) products.get(i)).getRef("ProductId")));
        }
        // Ids are joined with ', '. An empty list gives 'IN (NULL)', which matches no row, so the
        // UPDATE changes nothing.
        return "UPDATE Towar SET BlokCenyZak = " + (on.booleanValue() ? 1 : 0) + " WHERE TowId IN ("
                + (in.length() == 0 ? "NULL" : in.toString()) + ")";
    }

    // The prepaid users: operators whose login and password stand in the two Konfig groups.
    static String prepaidUsersQuery(String userGroup, String passwordGroup) {
        return OperatorSql.selectActiveOperators(userGroup, passwordGroup);
    }
}
