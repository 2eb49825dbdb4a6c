/*
 * Builds the DbSupport mapper for the full product read, with one product card per product from
 * rows repeated per barcode. The stock, price and barcode flags come from the caller.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pcpos7.application.main.AppProperties;
import unnamed.DatePeriod;
import unnamed.DbConnection3;

/**
 * Maps the full product read (product with unit, VAT rate, group and barcode columns, one row per
 * barcode) to one product card each, as DbSupport does.
 */
class ProductFullMapper extends DbSupport {

    ProductFullMapper(boolean withStock, StockCache stockCache, DbConnection3 connection, boolean withPrices,
            boolean withBarcodes, AppProperties properties) {
        // No identifier factory is passed (null). The fourth-from-last flag is fixed to true.
        super(null, withStock, stockCache, connection, null, null, withPrices, true, withBarcodes, null);
    }

    ProductFullMapper(boolean withStock, StockCache stockCache, DbConnection3 connection, DatePeriod since,
            boolean withPrices, boolean withBarcodes, AppProperties properties) {
        // The since-date form builds the same mapper as the other constructor; since and
        // properties are not passed to DbSupport.
        this(withStock, stockCache, connection, withPrices, withBarcodes, properties);
    }
}
