/*
 * Static helpers that build DatePeriod values from the clock, from a Date, a Calendar or epoch
 * millis, from calendar fields, or from text read by a pattern, and turn them into JDBC date
 * types. Each builder wraps its source in a new DatePeriod. The shared instance serves the two
 * instance methods that format the current time. createPeriod bundles a period kind, a day count
 * and optional begin and end dates into a PeriodParam for list filters.
 */
package unnamed;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;

/** Creates and converts DatePeriod values. */
public final class DateUtils {

    /**
     * Built eagerly and returned by getInstance; the class has no instance fields, so sharing it
     * between threads needs no locking.
     */
    private static final DateUtils INSTANCE = new DateUtils();

    private DateUtils() {
    }

    public static DateUtils getInstance() {
        return INSTANCE;
    }

    public static Stopwatch createStopwatch() {
        return new Stopwatch();
    }

    public static DatePeriod now() {
        return new DatePeriod(LocalDateTime.now());
    }

    // null gives null.
    public static DatePeriod fromDate(Date date) {
        return date == null ? null : new DatePeriod(date);
    }

    // Accepts a DatePeriod (copied), a java.util.Date or a Calendar; null gives null.
    public static DatePeriod fromDate(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof DatePeriod) {
            return ((DatePeriod) value).copy();
        } else if (value instanceof Date) {
            return new DatePeriod((Date) value);
        } else if (value instanceof Calendar) {
            return new DatePeriod(((Calendar) value).getTime());
        }
        throw new IllegalArgumentException("Nieprawid\u0142owa warto\u015b\u0107 daty: " + value.getClass());
    }

    /** The date as a DatePeriod (null stays null). */
    public static DatePeriod parse(Date date) {
        return fromDate(date);
    }

    public static DatePeriod fromMillis(long millis) {
        return new DatePeriod(new Date(millis));
    }

    // year, month (1 = January), day, then optional hour, minute and second (0 when left out).
    // Fields may carry over (day 32 of January is 1 February).
    public static DatePeriod of(int year, int month, int day, int... time) throws DateException {
        // Time values past the third are ignored, and the millisecond part passed to build is
        // always 0; for example of(y, 3, 5, 14) gives 14:00:00.
        int hour = time.length > 0 ? time[0] : 0;
        int minute = time.length > 1 ? time[1] : 0;
        int second = time.length > 2 ? time[2] : 0;
        return new DatePeriod(DatePeriod.build(year, month, day, hour, minute, second, 0));
    }

    // Reads text by a java.text.SimpleDateFormat pattern, strictly (no field roll-over).
    public static DatePeriod parse(String pattern, String text) throws DateException {
        // A new formatter is made on every call because SimpleDateFormat keeps parse state and
        // must not be shared between threads.
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        try {
            return new DatePeriod(f.parse(text));
        } catch (ParseException | NullPointerException e) {
            throw new DateException("Nieprawid\u0142owy format daty: " + text + " (" + pattern + ")", e);
        }
    }

    public static java.sql.Date toSqlDate(DatePeriod date) {
        return date.toSqlDate();
    }

    // null gives null.
    public static Timestamp toTimestamp(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    // The current time as text in the DatePeriod.format() form.
    public String currentTimestamp() {
        return now().format();
    }

    // The current time formatted by a java.text.SimpleDateFormat pattern.
    public String format(String pattern) {
        return now().format(pattern);
    }

    // A period choice of a list filter: the days back, and the begin (and end) date where the kind uses them.
    public static PeriodParam createPeriod(int days, PeriodKind kind, DatePeriod... dates) {
        // Missing dates become null and dates past the second are ignored; for example
        // createPeriod(7, kind) gives a PeriodParam with 7 days back and neither begin nor end.
        return new PeriodParam(kind, days, dates.length > 0 ? dates[0] : null, dates.length > 1 ? dates[1] : null);
    }
}
