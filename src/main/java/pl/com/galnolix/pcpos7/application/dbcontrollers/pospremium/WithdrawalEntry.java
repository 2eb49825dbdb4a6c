/*
 * Carries one withdrawal to apply to a clearing payment row. The key ids, currency and payment
 * form are fixed at creation, and the amount is wrapped in an Operation. withdrawal stays null
 * until the stored value is read and set.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.Amount;

/**
 * A withdrawal to add to the CCPayment row of a cashier clearing (PosPremiumReceiptReader
 * .updateWithdrawals): the clearing key (CCId, OperatorId, ShiftId), currency and payment form,
 * the operation whose amount is added, and the stored withdrawal once read.
 */
class WithdrawalEntry {

    final int[] ids;
    final Integer currencyId;
    final Integer paymentFormId;
    final Operation operation;
    Amount withdrawal;

    WithdrawalEntry(int[] ids, Integer currencyId, Integer paymentFormId, Amount amount) {
        this.ids = ids;
        this.currencyId = currencyId;
        this.paymentFormId = paymentFormId;
        this.operation = new Operation(amount);
    }

    static class Operation {
        private final Amount amount;

        Operation(Amount amount) {
            this.amount = amount;
        }

        Amount getAmount() {
            return amount;
        }
    }
}
