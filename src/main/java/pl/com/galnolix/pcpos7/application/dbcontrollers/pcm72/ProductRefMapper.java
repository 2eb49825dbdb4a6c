/*
 * Forwards a product lookup to DbQueries.lookupRef with the same arguments, including close, and
 * returns its result as it is.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.List;
import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.IdentifierFactory;
import unnamed.ProductLookupException;
import unnamed.ProductRef2;

// The id of the product the query finds.
class ProductRefMapper {

    private ProductRefMapper() {
    }

    static ProductRef2 select(DbConnection3 c, String sql, List<?> params, Boolean close, IdentifierFactory ids)
            throws DatabaseException, ProductLookupException {
        return DbQueries.lookupRef(c, sql, params, close, ids);
    }
}
