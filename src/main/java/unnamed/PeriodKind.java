/*
 * Each constant tells which PeriodParam fields apply: a day count, a start day, or both begin and
 * end dates.
 */
package unnamed;

/**
 * How a period filter picks its dates.
 */
public enum PeriodKind {
    ALL, TODAY, DAYS_BACK, START_DAY, BEGIN_AND_END
}
