/*
 * No id column is converted; the only addition is Type, so callers may read either Type or
 * DescType.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of ReceiptDescription rows: the columns, with DescType also as Type.
 */
class DescriptionMapper extends PassThroughMapper {

    DescriptionMapper() {
        super(null);
        alias("Type", "DescType");
    }
}
