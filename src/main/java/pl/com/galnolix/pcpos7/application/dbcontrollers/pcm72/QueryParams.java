package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import unnamed.DbConnectionFactory;
import unnamed.QueryParam2;

// Query and parameters that find the current (newest active) shift document of an operator.
class QueryParams {

    private QueryParams() {
    }

    static String shiftQuery() {
        return "select DokId from Dok where TypDok = " + DocumentQueries.SHIFT_DOC_TYPE
                + " and Aktywny = 1 and UzId = ? order by Data desc, KolejnyWDniu desc";
    }

    // The operator id bound at the given position.
    static ArrayList<QueryParam2> shiftParams(int operatorId, int index) {
        ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
        params.add(DbConnectionFactory.param(index, Integer.valueOf(operatorId)));
        return params;
    }
}
