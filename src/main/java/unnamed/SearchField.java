/*
 * Enum of search fields; NIP is its only constant.
 */
package unnamed;

// The field a party was searched by.
public enum SearchField {
    NIP
}
