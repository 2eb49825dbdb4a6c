/*
 * Immutable triple of BigDecimal values, stored as given and returned by plain getters; the
 * constructor neither checks nor rounds them, so nothing here makes the VAT agree with the gross
 * at the rate.
 */
package unnamed;

import java.math.BigDecimal;

// One line of a fiscal report computed from the database: the gross and VAT totals of one VAT rate
// (not supported on the pcm72 database).
public class FiscalReportLine {

    private final BigDecimal vatRate;
    private final BigDecimal gross;
    private final BigDecimal vat;

    public FiscalReportLine(BigDecimal vatRate, BigDecimal gross, BigDecimal vat) {
        this.vatRate = vatRate;
        this.gross = gross;
        this.vat = vat;
    }

    public BigDecimal getVatRate() {
        return vatRate;
    }

    public BigDecimal getGross() {
        return gross;
    }

    public BigDecimal getVat() {
        return vat;
    }
}
