package pl.com.galnolix.pos72db;

/**
 * Row mapper of a daily report: VatRateId, ProductId, OperatorId and PosId as identifiers.
 */
class DailySummaryMapper extends PassThroughMapper {

    /**
     * Passes PassThroughMapper no factory and the same four id columns, and adds nothing of its
     * own.
     */
    DailySummaryMapper() {
        super(null, "VatRateId", "ProductId", "OperatorId", "PosId");
    }
}
