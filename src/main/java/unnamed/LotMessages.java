/*
 * Tags set on a LotSource through setMessage; a null message there means no tag.
 */
package unnamed;

/** Tags a lot entry of a document carries when its original lot is missing. */
public enum LotMessages {
    INCOME_ORIGINAL_LOT_NOT_EXISTS, OUTCOME_ORIGINAL_LOT_NOT_EXISTS
}
