/*
 * Static factory for Header values; the private constructor prevents instances.
 */
package unnamed;

import java.util.Date;

// Makes loyalty card headers.
public final class Headers {

    private Headers() {
    }

    // The card's header; customerCode is not kept by a header, expiryDate may be null.
    public static Header create(final String cardNumber, String customerCode, final Date expiryDate) {
        // The anonymous Header captures the card number and the date; hasExpiryDate is true
        // exactly when the date passed was non-null, so null gives false and getExpiryDate returns
        // null.
        return new Header() {
            @Override
            public String getCardNumber() {
                return cardNumber;
            }

            @Override
            public boolean hasExpiryDate() {
                return expiryDate != null;
            }

            @Override
            public Date getExpiryDate() {
                return expiryDate;
            }
        };
    }
}
