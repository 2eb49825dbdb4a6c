package unnamed;

// Text search of the sale screens: does a product text match what the cashier typed.
public class TextMatcher {

    private TextMatcher() {
    }

    // predicate "=" equal, "<>" different, "^" starts with, anything else contains.
    public static boolean matches(String predicate, String text, String query, boolean caseSensitive) {
        if (text == null || query == null) {
            return false;
        }
        String t = caseSensitive ? text : text.toLowerCase();
        String q = caseSensitive ? query : query.toLowerCase();
        if ("=".equals(predicate)) {
            return t.equals(q);
        } else if ("<>".equals(predicate)) {
            return !t.equals(q);
        } else if ("^".equals(predicate)) {
            return t.startsWith(q);
        }
        return t.contains(q);
    }

    // The text as stored: the source text, or the target when no source is given.
    public static String convert(String source, String target) {
        return source != null ? source : target;
    }
}
