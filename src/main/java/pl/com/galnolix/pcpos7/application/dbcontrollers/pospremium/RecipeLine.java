/*
 * An immutable pair of an ingredient quantity and its recipe's IsAuto value, with package-visible
 * fields; isAuto may be null.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.Amount;

/**
 * One line of a received recipe: the ingredient quantity and the IsAuto flag of its recipe.
 */
class RecipeLine {
    final Amount quantity;
    final Integer isAuto;

    RecipeLine(Amount quantity, Integer isAuto) {
        this.quantity = quantity;
        this.isAuto = isAuto;
    }
}
