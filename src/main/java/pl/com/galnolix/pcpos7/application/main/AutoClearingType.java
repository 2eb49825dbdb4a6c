/*
 * Holds the four automatic logout-clearing choices as constants; N turns automatic clearing off.
 */
package pl.com.galnolix.pcpos7.application.main;

// How a shift is cleared automatically at logout: not at all, with zero, real or cashier-entered amounts.
public enum AutoClearingType {
    N, WITH_NULL_VALUES, WITH_REAL_VALUES, WITH_CASHIER_VALUES
}
