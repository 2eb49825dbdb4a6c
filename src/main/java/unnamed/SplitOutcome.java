/*
 * SplitStatus carries one of these two constants, used by name as they stand.
 */
package unnamed;

// Result of applying a split: price the basket again, or the lines could not be split.
public enum SplitOutcome {
    PRZELICZ_JESZCZE_RAZ,
    NIE_UDALO_ROZBIC_SIE_POZYCJI
}
