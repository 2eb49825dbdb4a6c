/*
 * Supplies the shift lookup SQL together with its single bound operator id, so the parameter
 * matches the query's one placeholder.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import unnamed.DbConnectionFactory;
import unnamed.QueryParam2;

// Query and parameters that find the current (newest) shift document of an operator.
class QueryParams {

    private QueryParams() {
    }

    // Pay-ins are of the same type, without a shift status (Opcja2); the shift document of a new shift is
    // written with Aktywny 0 (saveOpenShift). Data is a day, DokId orders within it.
    static String shiftQuery() {
        // Sorting newest first makes the first row the current shift; the one ? is the operator
        // id.
        return "select DokId from Dok where TypDok = " + DocumentQueries.SHIFT_DOC_TYPE
                + " and Opcja2 is not null and UzId = ? order by Data desc, DokId desc";
    }

    // The operator id bound at the given position.
    static ArrayList<QueryParam2> shiftParams(int operatorId, int index) {
        ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
        // index must be the placeholder's position, which is 1 for shiftQuery.
        params.add(DbConnectionFactory.param(index, Integer.valueOf(operatorId)));
        return params;
    }
}
