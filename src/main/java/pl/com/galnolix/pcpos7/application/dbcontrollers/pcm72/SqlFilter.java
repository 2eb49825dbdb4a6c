/*
 * Static helpers only; the private constructor blocks instances.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import unnamed.DbConnectionFactory;
import unnamed.QueryParam2;

// The product lookup by id: its query and parameter.
class SqlFilter {

    private SqlFilter() {
    }

    static String all() {
        return "SELECT TowId FROM Towar WHERE TowId = ?";
    }

    /**
     * all() has one placeholder, so index 1 matches it; the returned list holds only this
     * parameter.
     */
    static ArrayList<QueryParam2> of(Integer id, int index) {
        ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
        params.add(DbConnectionFactory.param(index, id));
        return params;
    }
}
