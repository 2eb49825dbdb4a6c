/*
 * Splits the joined names into numbered CustomerDescription rows, first deleting the old rows when
 * asked, and closes the connection afterwards when close is set.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * Writes a customer's list of names (1: registration numbers, 2: car drivers), joined by ';', as
 * the customer's description of that type, split into rows of at most 4000 characters.
 */
final class CarNameWriter {
    private static final int PART = 4000;

    private CarNameWriter() {
    }

    /** With replace the stored names of the type are removed first. */
    static void write(DbConnection3 conn, int customerId, int descType, String names, boolean replace, boolean close)
            throws DbException {
        try {
            if (replace) {
                CustomerDescription.delete(conn, customerId, descType);
            }
            String text = names == null ? "" : names;
            // ordinal == 0 forces one row even for null or empty names. For example, 9000
            // characters give rows 0 to 2 holding 4000, 4000 and 1000 characters.
            for (int i = 0, ordinal = 0; i < text.length() || ordinal == 0; i += PART, ordinal++) {
                CustomerDescription d = new CustomerDescription();
                d.setCustomerId(Integer.valueOf(customerId));
                d.setDescType(Integer.valueOf(descType));
                d.setOrdinal(Integer.valueOf(ordinal));
                d.setDescription(text.substring(i, Math.min(text.length(), i + PART)));
                d.insert(conn);
            }
        } finally {
            // Closing sits in finally, so a failed delete or insert still closes the connection
            // when close is set.
            if (close) {
                conn.close();
            }
        }
    }
}
