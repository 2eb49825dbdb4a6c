/*
 * Wraps one connected socket and exchanges records with the server: each call encodes a record
 * through the protocol, writes it, and decodes the single answer from the input stream. An I/O
 * failure closes the socket, tells the optional listener the connection is lost and is rethrown as
 * ConnectionException, so the object cannot be used after it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;

// A socket to a server that answers each record sent with one record (ConnectionFactory.open).
public class ClientConnection {

    private final Socket socket;
    private final MessageProtocol protocol;
    private final String logName;
    private final boolean logData;
    private ConnectionStateListener listener;

    ClientConnection(Socket socket, MessageProtocol protocol, String logName, boolean logData) {
        this.socket = socket;
        this.protocol = protocol;
        this.logName = logName;
        this.logData = logData;
    }

    public void setListener(ConnectionStateListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized so one request and its answer finish before another thread writes; otherwise
     * one caller could read the answer meant for another.
     */
    public synchronized DataRecord sendAndReceive(DataRecord record) throws ConnectionException {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(protocol.encode(record));
            out.flush();
            InputStream in = socket.getInputStream();
            DataRecord answer = protocol.decode(in);
            if (logData) {
                AppContext.getLogger().log(Level.FINE, logName + " -> " + record + " <- " + answer);
            }
            return answer;
        } catch (IOException e) {
            // The socket is closed before the listener hears of the loss, so a listener that
            // checks the connection finds it already closed.
            close();
            if (listener != null) {
                listener.connectionLost();
            }
            throw new ConnectionException("Błąd komunikacji z serwerem " + logName, e);
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            AppContext.getLogger().log(Level.FINE, logName + ": " + e.getMessage());
        }
    }
}
