package unnamed;

// Totals of one lot (LotService.findLotSummaries).
public interface LotSummary {
}
