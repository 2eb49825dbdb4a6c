/*
 * Holds two constants, the VAT total and the gross total.
 */
package unnamed;

/**
 * Summed fields of the fiscal document list.
 */
enum FiscalFields {
    TotalVat, TotalBrutto
}
