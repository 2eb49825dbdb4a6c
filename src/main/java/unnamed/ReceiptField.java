/*
 * The constant names are spelled exactly as the columns, because they double as record field
 * names.
 */
package unnamed;

/** Column names of the Receipt table, as field names of a Receipt record. */
public enum ReceiptField {
    PosId, ReceiptId, Type, OperatorId, CustomerId, DocNr, DocCounter, PrinterNumber, DepositReturned,
    DepositSold, TotalBrutto, TotalNetto, TotalToPay, Creation, LastUpdate, IsActive, RefundInterpretation
}
