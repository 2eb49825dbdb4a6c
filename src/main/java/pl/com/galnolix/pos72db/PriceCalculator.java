package pl.com.galnolix.pos72db;

import unnamed.Amount;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.ProductRef2;

/**
 * The receipt activation amount of PosPremiumController.calculateAmount; its rules are not known
 * (see PriceDao), so it fails with DbException instead of guessing.
 */
public class PriceCalculator {

    public static Amount calculate(ProductRef2 order, Amount amount, ProductRef2 receipt, DbConnection3 conn, boolean close)
            throws DbException {
        throw PriceDao.unknown(conn, close, "calculateAmount");
    }
}
