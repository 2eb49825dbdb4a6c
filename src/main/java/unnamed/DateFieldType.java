/*
 * Each constant carries a SimpleDateFormat pattern that DateField hands to its spinner's date
 * editor.
 */
package unnamed;

/**
 * What a DateField edits.
 */
public enum DateFieldType {
    Date("yyyy-MM-dd"), DateTime("yyyy-MM-dd HH:mm");

    final String pattern;

    DateFieldType(String pattern) {
        this.pattern = pattern;
    }
}
