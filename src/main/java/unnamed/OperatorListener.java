/*
 * A single callback receiving the current array of operator ids.
 */
package unnamed;

/**
 * Told which operators have shifts in the cashier-shift monitor.
 */
public interface OperatorListener {

    void operatorsUpdated(ProductRef2[] operatorIds);
}
