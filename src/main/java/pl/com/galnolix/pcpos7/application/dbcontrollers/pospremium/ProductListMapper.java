/*
 * Maps short product list rows through DetailSetMapper. ProductId, UnitNameId and VatRateId are
 * turned into identifiers with the registered dialect. Key columns and sub-tables are set
 * afterwards; each sub-table is attached to a row as the list of its rows whose keys match.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.DetailSetMapper;
import unnamed.RecordCursor;

/**
 * Maps the short product list rows (ProductId, UnitNameId and VatRateId as identifiers) and attaches
 * each sub-table added (e.g. the barcodes) as a list of the rows whose key columns match.
 */
class ProductListMapper extends DetailSetMapper {

    ProductListMapper(StockCache stockCache, boolean withStock) {
        // The stock cache and the withStock flag are not passed to the superclass.
        super(PremiumRegistry.getDialect(), "ProductId", "UnitNameId", "VatRateId");
    }

    void setKeyColumns(String[] keyColumns) {
        // The key columns must be set before sub-tables are matched to the rows.
        setKeys(keyColumns);
    }

    /**
     * Each call adds one more sub-table under its own name.
     */
    void addSubTable(String name, RecordCursor rows) {
        add(name, rows);
    }
}
