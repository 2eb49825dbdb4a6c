/*
 * Copies one INTEGER column under the same name, with no IdentifierFactory, for reads that need
 * only the status.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps the shiftstatus column of a shift to the field ShiftStatus.
 */
class ShiftStatusMapper extends RowCopyMapper {

    ShiftStatusMapper() {
        super(null, new String[] {
                "ShiftStatus"}, new ValueType[] {
                ValueType.INTEGER});
    }
}
