/*
 * Contract for reporting shift-holding operators to one listener, which the caller sets and
 * removes.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.OperatorListener;

/**
 * Reports the operators that have shifts to one listener.
 */
public interface OperatorsState {

    void setOperatorListener(OperatorListener listener);

    void removeOperatorListener(OperatorListener listener);
}
