/*
 * Gives the one string that a customer look-up is made by.
 */
package unnamed;

// What a customer is looked up by: a card or customer code.
public interface CustomerSearch {

    String getCode();
}
