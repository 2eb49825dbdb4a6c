/*
 * Holds a rate identifier together with an Amount; the constructor sets both, so the
 * AmountFactory.DEFAULT initialiser is always replaced.
 */
package pl.com.galnolix.pos72db;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.ProductRef2;

public class VatRateKey {

    private ProductRef2 vatRateId = null;
    private Amount decimalHelper = AmountFactory.DEFAULT;

    public VatRateKey(ProductRef2 vid, Amount dh) {

        this.vatRateId = vid;
        this.decimalHelper = dh;
    }
       
    public ProductRef2 getVatRateId() {
        return vatRateId;
    }

    public Amount getDecimalHelper() {
        return decimalHelper;
    }
}
