/*
 * Configures PassThroughMapper for ProductGroup rows, so that the columns come out as identifiers
 * and under the names writeProductGroup expects.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of ProductGroup rows: GroupId, its parent and its VAT rate as identifiers; the record's
 * names ProductGroupId (GroupId) and IsDeleted (IsActive inverted), as writeProductGroup takes them.
 */
class ProductGroupRowMapper extends PassThroughMapper {

    ProductGroupRowMapper(IdentifierFactory ids) {
        super(ids, "GroupId", "ParentId", "ParentGroupId", "VatRateId");
        alias("ProductGroupId", "GroupId").deletedFlag();
    }
}
