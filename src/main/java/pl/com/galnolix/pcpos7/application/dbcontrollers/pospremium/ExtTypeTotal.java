/*
 * Accumulates amounts for one ExtType, starting from zero, and gives them back as a two-field
 * record with the total as a BigDecimal.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DataMap;

/**
 * The running total of the cash-in or cash-out documents of one ExtType in a shift clearing.
 */
class ExtTypeTotal {

    /**
     * Fixed at construction; it only labels the record.
     */
    private final int extType;
    private Amount total = AmountFactory.ZERO;

    ExtTypeTotal(int extType) {
        this.extType = extType;
    }

    /** Adds a value; null adds nothing. */
    void add(Amount value) {
        if (value != null) {
            total = total.add(value);
        }
    }

    /** The fields ExtType and Total. */
    DataMap toRecord() {
        DataMap r = new DataMap();
        r.put("ExtType", Integer.valueOf(extType));
        r.put("Total", total.toBigDecimal());
        return r;
    }
}
