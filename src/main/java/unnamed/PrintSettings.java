/*
 * Package-private interface. Its three defaults let an implementation answer only isOriginal,
 * isCopy and getCopies.
 */
package unnamed;

/**
 * Options of one print: original/copy marks, number of copies and, for templates with sections,
 * how often each section is repeated and which columns are shown.
 */
interface PrintSettings {

    boolean isOriginal();

    boolean isCopy();

    int getCopies();

    // number of times a section (by key) is printed; a section without data is printed once
    default int getCount(String key) {
        return 1;
    }

    // number of data rows of a table section (by key)
    default int getRowCount(String key) {
        // Defaults to getCount, so an implementation that overrides only getCount changes both.
        return getCount(key);
    }

    /**
     * Every column is shown unless an implementation overrides this method.
     */
    default boolean isVisible(String key) {
        return true;
    }
}
