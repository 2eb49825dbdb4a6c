/*
 * Stores one LocalDateTime and converts it to Date, Timestamp, java.sql.Date and text through the
 * system default time zone. Every mutator replaces the field with a new LocalDateTime, so copies
 * never share changes. build normalises overflowing fields, and setDate and setTime go through it.
 * Text round-trips via toString and parse in DEFAULT_PATTERN.
 */
package unnamed;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * A date and time of day (millisecond precision, local time zone). Unlike Amount it is mutable:
 * setDate, setTime, addDays ... change this object. Instances come from DateUtils.
 */
public class DatePeriod implements Comparable<DatePeriod> {

    static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private LocalDateTime value;

    DatePeriod(LocalDateTime value) {
        this.value = value;
    }

    DatePeriod(Date date) {
        // via the millisecond value: java.sql.Date does not support toInstant()
        this(LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault()));
    }

    // Date and time fields may run over and carry into the next unit, e.g. day 32 of January gives
    // 1 February; a result outside the years 1-9999 throws DateException.
    static LocalDateTime build(int year, int month, int day, int hour, int minute, int second, int nanos)
            throws DateException {
        // Months are added before days from the 1st, so no day-of-month clamping occurs. For
        // example, build(2023, 2, 30, ...) goes Jan 1 → Feb 1 → plus 29 days → 2023-03-02, and
        // month 0 gives December of the year before.
        LocalDateTime t = LocalDateTime.of(year, 1, 1, 0, 0).plusMonths(month - 1L).plusDays(day - 1L)
                .plusHours(hour).plusMinutes(minute).plusSeconds(second).plusNanos(nanos);
        if (t.getYear() < 1 || t.getYear() > 9999) {
            // The message shows the arguments as given, not the normalised result.
            throw new DateException("Nieprawid\u0142owa data: " + year + "-" + month + "-" + day);
        }
        return t;
    }

    public String format(String pattern) {
        // Creates a new SimpleDateFormat on each call, since that class is not thread-safe.
        return new SimpleDateFormat(pattern).format(toDate());
    }

    // The text that parse(String) reads back.
    public String format() {
        return toString();
    }

    // Sets this value from text in the form written by format().
    public void parse(String text) throws DateException {
        // Milliseconds and nanoseconds are lost on a format/parse round trip, because the pattern
        // stops at seconds.
        this.value = DateUtils.parse(DEFAULT_PATTERN, text).value;
    }

    public Date toDate() {
        // A local time that falls in a daylight-saving gap is moved forward by the gap's length
        // when placed in the zone.
        return Date.from(value.atZone(ZoneId.systemDefault()).toInstant());
    }

    public Timestamp toTimestamp() {
        // Keeps the full nanosecond part, unlike toString.
        return Timestamp.valueOf(value);
    }

    public java.sql.Date toSqlDate() {
        // Drops the time of day.
        return java.sql.Date.valueOf(value.toLocalDate());
    }

    // Milliseconds since 1970-01-01 UTC.
    public long getTime() {
        return toDate().getTime();
    }

    public int getYear() {
        return value.getYear();
    }

    // 1 = January.
    public int getMonth() {
        return value.getMonthValue();
    }

    public int getDay() {
        return value.getDayOfMonth();
    }

    public int getHour() {
        return value.getHour();
    }

    public int getMinute() {
        return value.getMinute();
    }

    public int getSecond() {
        return value.getSecond();
    }

    // 1 = Monday ... 7 = Sunday.
    public int getDayOfWeek() {
        DayOfWeek d = value.getDayOfWeek();
        return d.getValue();
    }

    @Override
    public int compareTo(DatePeriod other) {
        // Compares local values with no zone involved, matching equals; other must not be null.
        return value.compareTo(other.value);
    }

    public boolean after(DatePeriod other) {
        return value.isAfter(other.value);
    }

    public void addDays(int days) {
        value = value.plusDays(days);
    }

    public void subtractDays(int days) {
        value = value.minusDays(days);
    }

    // Whole days from other to this date-time, e.g. from 1 March 10:00 to 15 March 09:00 gives 13.
    public int daysAfter(DatePeriod other) {
        // The result is negative when other is later; partial days are dropped, not rounded.
        return (int) ChronoUnit.DAYS.between(other.value, value);
    }

    // Midnight of this day, as a new value.
    public DatePeriod dateOnly() throws DateException {
        return new DatePeriod(value.toLocalDate().atStartOfDay());
    }

    public DatePeriod copy() {
        // LocalDateTime is immutable, so sharing it between the copy and this object is sound.
        return new DatePeriod(value);
    }

    // Sets the date and keeps the time of day; month 1 = January.
    public void setDate(int year, int month, int day) throws DateException {
        // Example: with value 2024-01-31 14:30, setDate(2024, 2, 30) builds 2024-03-01 00:00 (a
        // leap year, so Feb 1 plus 29 days) and then restores 14:30, including any nanoseconds.
        value = build(year, month, day, 0, 0, 0, 0).with(value.toLocalTime());
    }

    // Sets the time of day and keeps the date; the fraction of the second becomes 0.
    public void setTime(int hour, int minute, int second) throws DateException {
        // Overflow carries into the date: setTime(25, 0, 0) gives 01:00:00 on the following day.
        value = build(getYear(), getMonth(), getDay(), hour, minute, second, 0);
    }

    // Sets the time of day to the given minute after midnight, e.g. 90 gives 01:30:00.
    public void setMinuteOfDay(int minutes) {
        // There is no range check: 1500 gives 01:00 on the next day, and a negative value moves
        // into the previous day.
        value = value.toLocalDate().atStartOfDay().plusMinutes(minutes);
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the nanoseconds also match, so two values that print the same text can
        // differ.
        return o instanceof DatePeriod && value.equals(((DatePeriod) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    // The form yyyy-MM-dd HH:mm:ss.
    @Override
    public String toString() {
        return format(DEFAULT_PATTERN);
    }
}
