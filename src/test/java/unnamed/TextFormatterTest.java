/*
 * Checks TextFormatter's token expansion: padded numbers, date parts from a DatePeriod source,
 * prefix and count, the suffix override, and the rewrite of L tokens to N tokens.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextFormatterTest {

    @Test
    void fillsNumberAndDateTokens() throws Exception {
        FormatSettings options = TextFormatter.createOptions();
        DatePeriod date = new DatePeriod(java.time.LocalDateTime.of(2026, 3, 7, 10, 0));
        options.setSource(date);
        options.setWidth(42);
        options.setCount(7);
        options.setPrefix("FV");
        // Traced: \B gives prefix FV, \5N pads 42 to five digits as 00042, \D, \M and \R give 07,
        // 03 and the source's year, and \L gives the count 7.
        assertEquals("FV00042/07/03/2026/7", TextFormatter.format("\\B\\5N/\\D/\\M/\\R/\\L", options));
        // without a date source the date tokens stay; a non-empty suffix replaces everything
        assertEquals("\\R-", TextFormatter.format("\\R-\\Z", TextFormatter.createOptions()));
        options.setSuffix("RĘCZNY");
        assertEquals("RĘCZNY", TextFormatter.format("\\N\\Z", options));
        // The rewrite keeps a width digit, so \3L becomes \3N.
        assertEquals("a/\\N", TextFormatter.normalizeLetterTokens("a/\\L"));
        assertEquals("a/\\3N", TextFormatter.normalizeLetterTokens("a/\\3L"));
    }
}
