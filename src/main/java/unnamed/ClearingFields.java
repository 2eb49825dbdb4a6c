/*
 * Names the two cash totals of a clearing, money in and money out.
 */
package unnamed;

// Summary fields of a cashier clearing shown in the clearing dialog.
public enum ClearingFields {
    TotalCashIn, TotalCashOut
}
