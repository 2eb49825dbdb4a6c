/*
 * The constants are declared in the order shown, so their ordinals run from 0 for All to 4 for
 * Beetwen.
 */
package pl.com.galnolix.pos72db;

/**
 * How an operator's date-range setting selects days: all, today, the last N days, from a date,
 * or between two dates (the name is stored as it is spelled).
 */
public enum DateRangeMode {
    All, Today, LastDay, FromDate, Beetwen
}
