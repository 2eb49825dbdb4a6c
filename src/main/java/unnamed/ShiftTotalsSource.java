/*
 * Two constants, declared in this order, so Database has ordinal 0.
 */
package unnamed;

// Where the shift totals of a logout come from: the database or the amounts of the shift close.
public enum ShiftTotalsSource {
    Database, AmountFromShiftClose
}
