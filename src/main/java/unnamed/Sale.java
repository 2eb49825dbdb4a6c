/*
 * A read-only view of a sale document for printing: its number, both directly and through a header
 * that also gives the cashier, its net, gross, VAT, discount, item, paid, change, rounding and
 * deposit totals, the discount value and type, the tax rates and the note.
 */
package unnamed;

// The document of a sale editor as its printouts read it: number, header, totals, discount and note.
public interface Sale {

    // The sale's header: its number and cashier.
    interface Header {

        String getNumber();

        Cashier getCashier();
    }

    Header getHeader();

    String getNumber();

    Amount getNetTotal();

    Amount getGrossTotal();

    Amount getVatTotal();

    Amount getDiscountTotal();

    Amount getItemsTotal();

    Amount getPaidTotal();

    Amount getChange();

    Amount getRoundingAmount();

    Amount getDepositTotal();

    Amount getDiscountValue();

    DiscountType2 getDiscountType();

    TaxRates getTaxRates() throws Exception;

    String getNote();
}
