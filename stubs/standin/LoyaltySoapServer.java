// Stand-in for the "Polskie ePlatnosci" loyalty SOAP server (http://lojalnosc.pep.pl/), which
// can't be had here. It answers AwardPoints, CorrectPoints and GetCardDetails in the reply layout
// that unnamed.LoyaltyClient reads (Body/<Cmd>Response/<Cmd>Result/root/{status,data}) and keeps
// the card points in memory. It listens on this machine at the port given (0 = any free port).
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LoyaltySoapServer {

    static final class Card {
        String clientName;
        int balance;
        int initialBalance;
        boolean blocked;
    }

    private final HttpServer server;
    private final Map<String, Card> cards = new HashMap<String, Card>();
    // receipt number -> card and points awarded for it
    private final Map<String, Object[]> awards = new HashMap<String, Object[]>();
    private volatile String lastSoapAction;

    public LoyaltySoapServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void addCard(String cardNb, String clientName, int balance, boolean blocked) {
        Card c = new Card();
        c.clientName = clientName;
        c.balance = balance;
        c.initialBalance = balance;
        c.blocked = blocked;
        cards.put(cardNb, c);
    }

    public synchronized int getBalance(String cardNb) {
        return cards.get(cardNb).balance;
    }

    public String getLastSoapAction() {
        return lastSoapAction;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        lastSoapAction = ex.getRequestHeaders().getFirst("SOAPAction");
        String reply;
        int status = 200;
        try (InputStream in = ex.getRequestBody()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes()));
            Element body = (Element) doc.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
            Element call = firstElement(body);
            // Any failure, including a missing field, comes back as HTTP 500 with a plain-text
            // body rather than a SOAP Fault envelope.
            reply = envelope(call.getLocalName(), answer(call));
        } catch (Exception e) {
            status = 500;
            reply = "blad: " + e;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(Element call) {
        String cmd = call.getLocalName();
        if (cmd.equals("AwardPoints")) {
            Card c = cards.get(text(call, "strCardNb"));
            if (c == null || c.blocked) {
                return error(2, c == null ? "Nieznana karta" : "Karta zablokowana");
            }
            // one point for each full zloty, plus the manual points
            int points = new BigDecimal(text(call, "decAmount")).intValue() + Integer.parseInt(text(call, "iManualPoints"));
            // intValue drops the fraction: decAmount 12.99 with iManualPoints 5 awards 12 + 5 = 17
            // points. Negative values are not rejected.
            int before = c.balance;
            c.balance += points;
            // A second award on the same receipt number replaces the first entry, so a later
            // correction finds only the latest card.
            awards.put(text(call, "strReceiptNb"), new Object[] {text(call, "strCardNb"), Integer.valueOf(points)});
            return ok("<points><card_nb>" + text(call, "strCardNb") + "</card_nb><points_before_trx>" + before
                    + "</points_before_trx><points_awarded>" + points + "</points_awarded></points>");
        }
        if (cmd.equals("CorrectPoints")) {
            Object[] award = awards.get(text(call, "strReceiptNb"));
            if (award == null) {
                return error(3, "Nieznany paragon");
            }
            // Corrections are never limited. The same receipt can be corrected again and again,
            // blocked cards included, and points are not capped at what was awarded: returning
            // 30.00 on a 17-point award takes away 30.
            Card c = cards.get((String) award[0]);
            // the returned amount takes back its points
            int points = -new BigDecimal(text(call, "decAmount")).intValue();
            int before = c.balance;
            c.balance += points;
            return ok("<points><card_nb>" + award[0] + "</card_nb><points_before_trx>" + before
                    + "</points_before_trx><points_corrected>" + points + "</points_corrected></points>");
        }
        if (cmd.equals("GetCardDetails")) {
            String nb = text(call, "strCardNb");
            Card c = cards.get(nb);
            if (c == null) {
                return error(2, "Nieznana karta");
            }
            // Validity date and group are the same fixed values for every card.
            return ok("<card_details><card_nb>" + nb + "</card_nb><balance>" + c.balance + "</balance><initial_balance>"
                    + c.initialBalance + "</initial_balance><validity_date>2030-12-31</validity_date><group>1</group>"
                    + "<client_name>" + c.clientName + "</client_name><blocked>" + (c.blocked ? "Y" : "N") + "</blocked></card_details>");
        }
        return error(1, "Nieznane polecenie " + cmd);
    }

    private static String ok(String data) {
        return "<root><status><error>false</error><error_code>0</error_code><error_message></error_message></status><data>"
                + data + "</data></root>";
    }

    private static String error(int code, String message) {
        return "<root><status><error>true</error><error_code>" + code + "</error_code><error_message>" + message
                + "</error_message></status><data></data></root>";
    }

    private static String envelope(String cmd, String root) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + cmd + "Response xmlns=\"http://lojalnosc.pep.pl/\"><" + cmd + "Result>" + root + "</" + cmd
                + "Result></" + cmd + "Response></soap:Body></soap:Envelope>";
    }

    private static Element firstElement(Element parent) {
        NodeList l = parent.getChildNodes();
        for (int i = 0; i < l.getLength(); i++) {
            if (l.item(i) instanceof Element) {
                return (Element) l.item(i);
            }
        }
        throw new IllegalArgumentException("pusty Body");
    }

    private static String text(Element call, String name) {
        NodeList l = call.getElementsByTagNameNS("*", name);
        if (l.getLength() == 0) {
            throw new IllegalArgumentException("brak pola " + name);
        }
        return l.item(0).getTextContent();
    }
}
