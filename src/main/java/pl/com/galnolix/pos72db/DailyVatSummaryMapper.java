package pl.com.galnolix.pos72db;

/**
 * Row mapper of a daily report: VatRateId, ProductId, OperatorId and PosId as identifiers.
 */
class DailyVatSummaryMapper extends PassThroughMapper {

    /**
     * Only configures the superclass, with the same four id columns and no identifier factory.
     */
    DailyVatSummaryMapper() {
        super(null, "VatRateId", "ProductId", "OperatorId", "PosId");
    }
}
