/*
 * Drives RemoteLoyaltyConnection first against a LoyaltySocketPeer on a free port and then against
 * port 1, where nothing listens. One connection sends an AddPoints record and two GetBalance
 * records in turn. The final balance of 25 relies on the add being handled before the plain
 * GetBalance. The peer is closed by try-with-resources after the connection has been closed.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.LoyaltySocketPeer;

// Records exchanged with the loyalty socket peer; no server: not connected and sendAndReceive fails.
class RemoteLoyaltyConnectionTest {

    @Test
    void exchangesRecordsAndReportsNoServer() throws Exception {
        // Port 0 lets the peer bind any free port, which getPort reports for the client.
        try (LoyaltySocketPeer peer = new LoyaltySocketPeer(0)) {
            RemoteLoyaltyConnection c = new RemoteLoyaltyConnection("127.0.0.1", peer.getPort(), new MessageProtocol(),
                    new ConnectionSettings(5000));
            assertTrue(c.isConnected());
            DataMap add = new DataMap();
            add.put("Command", "AddPoints");
            add.put("CardNumber", "C1");
            add.put("Points", Integer.valueOf(25));
            c.sendAndReceive(add);
            DataMap get = new DataMap();
            get.put("Command", "GetBalance");
            // The card number with a tab in it is not the card credited above, so its balance
            // reads 0. The same map is then reused with the plain number.
            get.put("CardNumber", "C1\tx");
            assertEquals(0, c.sendAndReceive(get).getInteger("Balance").intValue());
            get.put("CardNumber", "C1");
            DataRecord answer = c.sendAndReceive(get);
            assertEquals(0, answer.getInteger("Status").intValue());
            assertEquals(25, answer.getInteger("Balance").intValue());
            c.close();
            // port 1: nothing listens there (a freed ephemeral port could be taken by the client itself)
            RemoteLoyaltyConnection none = new RemoteLoyaltyConnection("127.0.0.1", 1, new MessageProtocol(),
                    new ConnectionSettings(1000));
            assertFalse(none.isConnected());
            // The failed connect surfaces on send as LoyaltyConnectionException.
            assertThrows(LoyaltyConnectionException.class, () -> none.sendAndReceive(get));
        }
    }
}
