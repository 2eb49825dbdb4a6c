/*
 * Per-VAT-rate totals, summed while a correction is saved and then written as breakdown rows.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.Amount;
import unnamed.ProductRef2;

class VatSummary {

    ProductRef2 vatRateId;
    Amount netto;
    Amount podatek;
    Amount nettoDet;
    Amount podatekDet;
}
