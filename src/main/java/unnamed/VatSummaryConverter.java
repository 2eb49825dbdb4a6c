/*
 * Static only: one call reads three decimals from the map and passes them to the line's
 * constructor in rate, brutto, Vat order.
 */
package unnamed;

// Builds a fiscal report line from its map (vatRateValue, brutto, Vat).
public final class VatSummaryConverter {

    private VatSummaryConverter() {
    }

    public static FiscalReportLine fromMap(DataMap map) throws RecordException {
        return new FiscalReportLine(map.getDecimal("vatRateValue"), map.getDecimal("brutto"), map.getDecimal("Vat"));
    }
}
