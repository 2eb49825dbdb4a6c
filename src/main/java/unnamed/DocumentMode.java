/*
 * Lists the counter-source choices as plain constants with no behaviour of their own, so the
 * choice is acted on only by the code that reads it.
 */
package unnamed;

/**
 * Where document counters come from when a remote stock manager is attached: NORMALNA, the local
 * database; PELNA, the stock manager for all documents; BEZ_PARAGONOW, the stock manager except
 * for receipts and shift documents. JakFakturaVAT is the mode of a receipt handled like a VAT
 * invoice.
 */
public enum DocumentMode {
    NORMALNA, PELNA, BEZ_PARAGONOW, JakFakturaVAT
}
