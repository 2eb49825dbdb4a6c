/*
 * Sets up a one-column copier for the stored Withdrawal decimal; there are no identifier columns,
 * so no identifier factory is passed.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps the stored Withdrawal amount of a clearing payment (CCPayment).
 */
class WithdrawalMapper extends RowCopyMapper {

    WithdrawalMapper() {
        super(null, new String[] {"Withdrawal"}, new ValueType[] {ValueType.BIGDECIMAL});
    }
}
