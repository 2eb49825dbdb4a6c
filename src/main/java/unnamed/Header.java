/*
 * getExpiryDate is meaningful only when hasExpiryDate returns true.
 */
package unnamed;

import java.util.Date;

/** The loyalty card of a response: its number and, when it has one, its expiry date. */
public interface Header {

    String getCardNumber();

    boolean hasExpiryDate();

    Date getExpiryDate();
}
