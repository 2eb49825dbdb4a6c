/*
 * Pairs a ShiftColumn key with the text shown as that column's label.
 */
package pl.com.galnolix.pcpos7.application.main;

/**
 * A column of the cashier-shift monitor: its key and shown label.
 */
public interface StateColumn {

    ShiftColumn getKey();

    String getLabel();
}
