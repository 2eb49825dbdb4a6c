package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of ProductGroup rows: GroupId (also as ProductGroupId, the id field that writeProductGroup
 * takes), its parent and its VAT rate as identifiers.
 */
class ProductGroupRowMapper extends PassThroughMapper {

    ProductGroupRowMapper(IdentifierFactory ids) {
        super(ids, "GroupId", "ParentId", "ParentGroupId", "VatRateId");
        alias("ProductGroupId", "GroupId");
    }
}
