/*
 * Two constants only, so WINDOWS has ordinal 0 and UTF8 has ordinal 1.
 */
package unnamed;

// Text encodings of terminal data: Windows-1250 and UTF-8.
public enum Encoding {
    WINDOWS, UTF8
}
