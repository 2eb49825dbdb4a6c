/*
 * Turns a TaxRates value into the letter printed beside an amount.
 */
package unnamed;

// The letters the printer marks VAT rates with on a printout (A = 23%, B = 8%, C = 5%, D = 0%, E = exempt).
public class PrinterVatNumbers {

    public String getSymbol(TaxRates rates) {
        // A null rate gives an empty symbol. Tax-free is tested before the rate, so it yields E
        // whatever the rate is.
        if (rates == null) {
            return "";
        }
        if (rates.isTaxFree()) {
            return "E";
        }
        switch (rates.getRate().intValue()) {
            case 23:
                return "A";
            case 8:
                return "B";
            case 5:
                return "C";
            case 0:
                return "D";
            // Any other rate prints its own description instead of a letter.
            default:
                return rates.getDescription();
        }
    }
}
