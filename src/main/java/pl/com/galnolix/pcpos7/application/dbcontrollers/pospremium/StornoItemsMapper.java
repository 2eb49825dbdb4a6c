/*
 * Renames the two aggregate columns ilosc and total to TotalStornoCount (INTEGER) and
 * TotalStornoValue (BIGDECIMAL).
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps the count and brutto total of the cancelled (storno) receipt lines of a shift.
 */
class StornoItemsMapper extends RowCopyMapper {

    StornoItemsMapper() {
        super(null, new String[] {
                "TotalStornoCount=ilosc", "TotalStornoValue=total"}, new ValueType[] {
                ValueType.INTEGER, ValueType.BIGDECIMAL});
    }
}
