/*
 * Exercises LoyaltyClient and a factory-made LoyaltyConnection against a local SOAP server. Before
 * each test the server is seeded with card 1234 (100 points, not blocked) and card 9999 (5 points,
 * blocked), and it is stopped after each test. Points carry across calls on one server: an award
 * on 25.50 reports 27 points over 100, a correction of 10 starts from 127, and the card then shows
 * 117. Error cases are told apart by LoyaltyErrorKind.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.LoyaltySoapServer;

class LoyaltyClientTest {

    private LoyaltySoapServer server;
    private LoyaltyClient client;

    @BeforeEach
    void start() throws Exception {
        // the stand-in listens on this machine; its port comes from the setting (0 = any free one)
        server = new LoyaltySoapServer(Integer.getInteger("loyalty.soap.port", 0));
        server.addCard("1234", "Jan Kowalski", 100, false);
        server.addCard("9999", "Anna Nowak", 5, true);
        // Both timeouts are 5000, and the last three string parameters are empty.
        client = new LoyaltyClient(server.getUrl(), 5000, 5000, "", "", "", new Logger(java.util.logging.Logger.getLogger("pep")));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void awardsCorrectsAndReadsCardPoints() throws Exception {
        DatePeriod now = DateUtils.now();
        AwardPointsResult award = client.awardPoints("TID00001", "1234", now, AmountFactory.ZERO,
                AmountFactory.of(new java.math.BigDecimal("25.50")), 2, 7, "R/1", new ProductItem[0]);
        // The recorded SOAPAction keeps its surrounding quotes, the quoted form SOAP 1.1 uses for
        // that header.
        assertEquals("\"http://lojalnosc.pep.pl/AwardPoints\"", server.getLastSoapAction());
        assertEquals("1234", award.cardNumber);
        assertEquals(100, award.pointsBefore);
        assertEquals(27, award.pointsAwarded);

        // The correction starts from the 127 the award left, and the 10 is reported as -10.
        CorrectPointsResult correct = client.correctPoints("TID00001", now, AmountFactory.of(10), 7, "R/1");
        assertEquals(127, correct.pointsBefore);
        assertEquals(-10, correct.pointsCorrected);

        CardDetails card = client.getCardDetails("TID00001", "1234");
        assertEquals(117, card.balance);
        assertEquals(100, card.initialBalance);
        assertEquals("Jan Kowalski", card.clientName);
        assertFalse(card.blocked);
        // compareTo is used so that only the date value counts, not the object's identity.
        assertEquals(0, DateUtils.of(2030, 12, 31).compareTo(card.validityDate));
    }

    @Test
    void factoryConnectionSendsCommandRecords() throws Exception {
        // The connection carries the terminal id itself, so the request map holds only the command
        // and the card number.
        LoyaltyConnection connection = LoyaltyObjectFactory.createLoyaltyConnection(server.getUrl(),
                new Logger(java.util.logging.Logger.getLogger("pep")), new ConnectionParams(5000, 5000, "", "", ""), "TID00001");
        DataMap request = new DataMap();
        request.put("Command", "GetCardDetails");
        request.put("CardNb", "9999");
        DataRecord card = connection.sendAndReceive(request);
        assertEquals("Anna Nowak", card.getString("ClientName"));
        assertEquals(Boolean.TRUE, card.getBoolean("Blocked"));
        connection.close();
        // After close, any further send fails with LoyaltyConnectionException.
        assertThrows(LoyaltyConnectionException.class, () -> connection.sendAndReceive(request));
    }

    @Test
    void rejectsBadInputAndReportsServerErrors() throws Exception {
        DatePeriod now = DateUtils.now();
        // "TID1" has four characters against the eight of "TID00001" and is refused with kind
        // Unknown.
        LoyaltyException shortTid = assertThrows(LoyaltyException.class,
                () -> client.correctPoints("TID1", now, AmountFactory.ZERO, 7, "R/1"));
        assertEquals(LoyaltyErrorKind.Unknown, shortTid.getKind());
        // Passing 10000 where the other calls pass 7 is refused as well.
        assertThrows(LoyaltyException.class,
                () -> client.correctPoints("TID00001", now, AmountFactory.ZERO, 10000, "R/1"));
        // The blocked card fails with kind Native, and its balance stays at 5.
        LoyaltyException blocked = assertThrows(LoyaltyException.class, () -> client.awardPoints("TID00001", "9999", now,
                AmountFactory.ZERO, AmountFactory.of(10), 0, 7, "R/2", new ProductItem[0]));
        assertEquals(LoyaltyErrorKind.Native, blocked.getKind());
        assertEquals(5, server.getBalance("9999"));
        // With the server stopped, the call fails with kind XML.
        server.stop();
        LoyaltyException down = assertThrows(LoyaltyException.class, () -> client.getCardDetails("TID00001", "1234"));
        assertEquals(LoyaltyErrorKind.XML, down.getKind());
        // A fresh server is made so that the after-each stop has a running server to stop.
        server = new LoyaltySoapServer(0);
    }
}
