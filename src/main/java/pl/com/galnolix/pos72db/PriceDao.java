/*
 * Reads product prices for receipt activation. calculatePrice picks the price column from the
 * document's PriceLevel, reads it together with the product's VAT rate, and can take the VAT out.
 * readAll always fails through unknown, which closes the connection when asked and builds the
 * exception for the caller to throw.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.RecordException;

/**
 * The price reads of PosPremiumController.getRecords and getPriceForRecord (the receipt activation
 * from a document).
 */
public class PriceDao {

    // readAll has no caller on a job's path; its rules are not known, so it fails instead of guessing.
    public static DataRecord[] readAll(DbConnection3 conn, boolean discount, boolean close) throws DbException {
        throw unknown(conn, close, "readAll");
    }

    /**
     * The product's price at the document's price level (Product.Price1 to Price4 by its PriceLevel, level 1
     * when it has none); with hidePriceOutVat (StationConfig: prices without VAT) the VAT of the product's
     * rate is taken out of it.
     */
    public static Amount calculatePrice(ProductRef2 product, DataRecord document, ProductRef2 order, DbConnection3 conn,
            boolean hidePriceOutVat, boolean close) throws DbException {
        try {
            // A missing document or PriceLevel means level 1.
            int level = document != null && document.hasValue("PriceLevel") ? document.getInteger("PriceLevel").intValue() : 1;
            // The clamp maps out-of-range levels into 1 to 4, so 0 becomes 1 and 7 becomes 4, and
            // the column pasted into the SQL is always Price1 to Price4.
            level = Math.min(4, Math.max(1, level));
            ArrayList<QueryParam2> p = NamedQueryParams.newParams();
            p.add(NamedQueryParams.param("dProductId", Integer.valueOf(IdentifierFactories.create().getIntValue(product))));
            DataRecord r = NamedQueryParams.querySingle(conn, "SELECT P.Price" + level + " AS Price, VR.[Value] AS VatRate FROM Product P"
                    + " LEFT JOIN VatRate VR ON (P.VatRateId = VR.VatRateId) WHERE P.ProductId = :dProductId", p, null,
                    "Brak towaru " + product, false);
            Amount price = r.getDecimal("Price") == null ? AmountFactory.ZERO : AmountFactory.of(r.getDecimal("Price"));
            // VAT is taken out only for a positive rate; a null or zero rate leaves the stored
            // price. Example: price 123.00 at rate 23 gives 123.00 × 100 / 123 = 100.00.
            if (hidePriceOutVat && r.getDecimal("VatRate") != null && r.getDecimal("VatRate").signum() > 0) {
                Amount gross = AmountFactory.of(100).add(AmountFactory.of(r.getDecimal("VatRate")));
                price = price.multiply(AmountFactory.of(100)).divide(gross, 2);
            }
            return price;
        } catch (RecordException e) {
            throw new DbException(e.getMessage(), e);
        } finally {
            if (close) {
                conn.close();
            }
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw unknown(...); when
     * close is set, the connection is closed first.
     */
    static DbException unknown(DbConnection3 conn, boolean close, String name) {
        if (close) {
            conn.close();
        }
        return new DbException("Nieobsługiwana operacja bazy POS: " + name);
    }
}
