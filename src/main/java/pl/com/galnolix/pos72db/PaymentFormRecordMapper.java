package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of PaymentForm rows: PaymentFormId as identifier.
 */
class PaymentFormRecordMapper extends PassThroughMapper {

    PaymentFormRecordMapper(IdentifierFactory ids) {
        super(ids, "PaymentFormId");
    }
}
