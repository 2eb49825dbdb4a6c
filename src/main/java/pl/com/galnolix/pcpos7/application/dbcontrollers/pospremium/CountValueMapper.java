/*
 * Declares a single integer field, CountValue, for queries that return one count.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps a count query to the one field CountValue.
 */
class CountValueMapper extends RowCopyMapper {

    /**
     * DateRange.isRefund reads this field with getInt("CountValue").
     */
    CountValueMapper() {
        super(null, new String[] {
                "CountValue"}, new ValueType[] {
                ValueType.INTEGER});
    }
}
