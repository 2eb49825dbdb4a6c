/*
 * Uses the caller's identifier factory and appends IsDeleted as the last field, true unless
 * IsActive is 1.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of PaymentForm rows: PaymentFormId as identifier, and IsActive read inverted as
 * IsDeleted (the form readers test IsDeleted).
 */
class PaymentFormRecordMapper extends PassThroughMapper {

    PaymentFormRecordMapper(IdentifierFactory ids) {
        super(ids, "PaymentFormId");
        deletedFlag();
    }
}
