/*
 * Holds one transfer pattern as two sides, income and outcome, along with its name and external
 * id. Patterns can be ordered two ways: compareKey orders by the product pair, and compareValues
 * orders by the income side's quantity, then its value, then the name.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.Amount;
import unnamed.ProductRef2;

/**
 * A transfer pattern of a marked-down product (Ingredient row of Type 2): the income product is
 * made from the outcome product.
 */
class TransferPattern {
    String name;
    String externalId;
    PatternSide income;
    PatternSide outcome;

    /**
     * True only when both sides are present and neither side reports isMissing.
     */
    boolean isResolved() {
        return income != null && outcome != null && !income.isMissing() && !outcome.isMissing();
    }

    /** Compares the product pair, income first. */
    int compareKey(TransferPattern other) {
        // Needs both sides to be non-null, or this throws NullPointerException; only the product
        // refs inside them may be null. In both helpers a null sorts first: null against non-null
        // gives -1, and two nulls give 0.
        int c = compareRef(income.productRef, other.income.productRef);
        return c != 0 ? c : compareRef(outcome.productRef, other.outcome.productRef);
    }

    /** Compares the stored values: quantity, value and name. */
    int compareValues(TransferPattern other) {
        int c = compareAmount(income.quantity, other.income.quantity);
        if (c == 0) {
            c = compareAmount(income.value, other.income.value);
        }
        if (c == 0) {
            // A null name compares as empty, so null and an empty name tie.
            String a = name == null ? "" : name;
            String b = other.name == null ? "" : other.name;
            c = a.compareTo(b);
        }
        return c;
    }

    private static int compareRef(ProductRef2 a, ProductRef2 b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }

    private static int compareAmount(Amount a, Amount b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }
}
