/*
 * Contract for one request-and-answer exchange per call, with an explicit close and a connected
 * check.
 */
package unnamed;

// A connection to the loyalty system that exchanges one record for its answer.
public interface LoyaltyConnection {

    void close();

    DataRecord sendAndReceive(DataRecord record) throws LoyaltyConnectionException;

    boolean isConnected();
}
