/*
 * Looks up a product by its external id through ProductRecord.readByExternalId and keeps only its
 * ProductId.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.DbException;

/** The product found by its central-database id (ExternalId). */
public class ContractorEntity {

    private final Integer id;

    private ContractorEntity(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    /** Null when no product has the external id. */
    public static ContractorEntity findByNumber(DbConnection3 conn, String externalId, boolean activeOnly,
            boolean close) throws DbException {
        // activeOnly and close are passed on unchanged.
        ProductRecord product = ProductRecord.readByExternalId(conn, externalId, activeOnly, close);
        // A missing product gives null, not an instance with a null id.
        return product == null ? null : new ContractorEntity(product.getProductId());
    }
}
