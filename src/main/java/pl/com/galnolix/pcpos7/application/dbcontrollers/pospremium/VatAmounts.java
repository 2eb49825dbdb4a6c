/*
 * Plain holder of one VAT rate's gross and net totals, the rate itself and its external id; no
 * rule ties the fields together.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.math.BigDecimal;

/**
 * Gross and net totals of one VAT rate of a receipt, keyed by the rate's external id.
 */
class VatAmounts {

    BigDecimal brutto;
    BigDecimal netto;
    BigDecimal vatRate;
    String vatRateExtId;
}
