// Stand-in for the Comarch loyalty server reached by unnamed.RemoteLoyaltyConnection, which can't be
// had here. It listens on this machine (127.0.0.1, the port given; 0 = any free port), reads records
// in unnamed.MessageProtocol's framing and answers each: Command "AddPoints" (CardNumber, Points)
// books points, "GetBalance" (CardNumber) reads them; the answer carries Status (0 ok, 1 unknown
// command) and Balance.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.MessageProtocol;

public class LoyaltySocketPeer implements Closeable {

    private final ServerSocket server;
    private final MessageProtocol protocol = new MessageProtocol();
    private final Map<String, Integer> balances = new HashMap<String, Integer>();

    public LoyaltySocketPeer(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "LoyaltySocketPeer");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                OutputStream out = s.getOutputStream();
                while (true) {
                    DataRecord request = protocol.decode(s.getInputStream());
                    out.write(protocol.encode(answer(request)));
                    out.flush();
                }
            } catch (IOException e) {
                // the client closed the connection or the server closed
            }
        }
    }

    private synchronized DataRecord answer(DataRecord request) {
        DataMap answer = new DataMap();
        String card = request.hasValue("CardNumber") ? request.getString("CardNumber") : "";
        int balance = balances.getOrDefault(card, 0);
        String command = request.hasValue("Command") ? request.getString("Command") : "";
        if (command.equals("AddPoints")) {
            balance += request.getInteger("Points").intValue();
            balances.put(card, balance);
        } else if (!command.equals("GetBalance")) {
            answer.put("Status", Integer.valueOf(1));
            return answer;
        }
        answer.put("Status", Integer.valueOf(0));
        answer.put("Balance", Integer.valueOf(balance));
        return answer;
    }
}
