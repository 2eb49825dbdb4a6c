package pl.com.galnolix.pos72db;

/**
 * Row mapper of the operator shift lists of ReceiptDao (one row per session of a shift): every
 * column as it is, OperatorId and PosGroupId as identifiers.
 */
class OperatorShiftMapper extends PassThroughMapper {

    OperatorShiftMapper() {
        super(null, "OperatorId", "PosGroupId");
    }
}
