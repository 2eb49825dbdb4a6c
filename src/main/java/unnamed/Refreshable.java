/*
 * A package-private, single-method interface; refresh takes no arguments and returns nothing.
 */
package unnamed;

// Something that shows data which may have changed and can be told to refresh.
interface Refreshable {

    void refresh();
}
