/*
 * Sends and receives length-framed messages to a card terminal over a serial port or a TCP socket,
 * chosen once by connectionType. open must be called before send or receive; on TCP it creates the
 * socket and the streams that sendWithTlvs and readBytes use. sendWithTlvs builds the whole frame
 * in memory and writes it in one call. receive reads the length header and then the payload, and
 * hands the bytes to parse, which splits them into text fields and TLV records for a
 * TerminalResponse. The timeout, which setTimeout can change, applies to the TCP connect and to
 * every later read.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.serialport.ISerialPort;

/**
 * The link to a FirstData card terminal, over TCP or a serial port. A message is framed as a
 * 4-byte big-endian length and that many bytes: the text fields (message id first) separated by
 * FS (0x1C), then optionally GS (0x1D) and the TLV records, each as a 2-byte big-endian length
 * and its TLV bytes.
 */
public class TerminalConnection {

    static final int FS = 0x1C;
    static final int GS = 0x1D;

    private final ISerialPort serialPort;
    private final Logger logger;
    private final int connectionType;
    private final String rs232ConnectString;
    private final String ipAddress;
    private final int port;
    /**
     * Not final because setTimeout changes it between calls; readBytes reads it again on each
     * call, so a change takes effect on the next receive.
     */
    private int timeoutMillis;
    /**
     * Set only by open on TCP and cleared by close; in and out stay bound to the last opened
     * socket.
     */
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    // connectionType 0: the serial port with its connect string; otherwise TCP to ipAddress:port.
    public TerminalConnection(ISerialPort serialPort, Logger logger, int connectionType, String rs232ConnectString,
            int timeoutMillis, String ipAddress, int port) {
        this.serialPort = serialPort;
        this.logger = logger;
        this.connectionType = connectionType;
        this.rs232ConnectString = rs232ConnectString;
        this.timeoutMillis = timeoutMillis;
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public void open() throws ECardPaymentException {
        try {
            if (connectionType == 0) {
                // An already open serial port is reused, so calling open again does not reopen the
                // port.
                if (!serialPort.isOpen()) {
                    serialPort.open(rs232ConnectString);
                }
            } else {
                socket = new Socket();
                // The connect waits at most timeoutMillis; under the Socket API, a timeout of 0
                // means no limit.
                socket.connect(new InetSocketAddress(ipAddress, port), timeoutMillis);
                in = socket.getInputStream();
                out = socket.getOutputStream();
            }
        } catch (IOException e) {
            throw new ECardPaymentException("Brak połączenia z terminalem.", e);
        }
    }

    public void close() {
        if (connectionType == 0) {
            serialPort.close();
        } else if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                logger.log(Level.FINE, "Zamknięcie połączenia z terminalem: " + e.getMessage());
            }
            // Clearing socket makes a second close do nothing on TCP.
            socket = null;
        }
    }

    public int getTimeout() {
        return timeoutMillis;
    }

    public void setTimeout(int millis) {
        timeoutMillis = millis;
    }

    public void send(String messageId, String... fields) throws ECardPaymentException {
        // The same as sendWithTlvs with no TLV records, so the frame carries no GS byte.
        sendWithTlvs(null, messageId, fields);
    }

    public void sendWithTlvs(List<TlvEntry> tlvs, String messageId, String... fields) throws ECardPaymentException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] text = messageId.getBytes(StandardCharsets.UTF_8);
        body.write(text, 0, text.length);
        // Each field is preceded by FS, so the message id is field 0 with no separator before it.
        // A null field is sent as empty text, so the field count stays the same. For example, id
        // "100" with fields "A" and null gives "100" FS "A" FS.
        for (String f : fields) {
            body.write(FS);
            byte[] b = (f == null ? "" : f).getBytes(StandardCharsets.UTF_8);
            body.write(b, 0, b.length);
        }
        // A null or empty TLV list writes no GS, so the receiver sees a text-only message.
        if (tlvs != null && !tlvs.isEmpty()) {
            body.write(GS);
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            for (TlvEntry e : tlvs) {
                byte[] b = e.toBytes();
                record.write(b, 0, b.length);
            }
            // The record length goes out as two bytes, high byte first;
            // ByteArrayOutputStream.write keeps only the low 8 bits of each int, so a 300-byte
            // record writes 0x01 and then 0x2C.
            body.write(record.size() >> 8);
            body.write(record.size());
            byte[] r = record.toByteArray();
            body.write(r, 0, r.length);
        }
        byte[] payload = body.toByteArray();
        byte[] frame = new byte[payload.length + 4];
        // A big-endian 4-byte length of the payload alone, not counting these 4 header bytes: a
        // 300-byte payload gives 00 00 01 2C.
        frame[0] = (byte) (payload.length >> 24);
        frame[1] = (byte) (payload.length >> 16);
        frame[2] = (byte) (payload.length >> 8);
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        logger.log(Level.FINEST, "-> " + messageId);
        try {
            if (connectionType == 0) {
                serialPort.write(frame);
            } else {
                out.write(frame);
                // The flush pushes the frame out before the caller moves on to receive the reply.
                out.flush();
            }
        } catch (IOException e) {
            throw new ECardPaymentException("Błąd wysyłania danych do terminala.", e);
        }
    }

    /**
     * The next message, waiting at most the current timeout; logTimeout: a timeout is logged as a
     * warning (a short poll passes false).
     */
    public TerminalResponse receive(boolean logTimeout) throws ECardPaymentException {
        try {
            byte[] head = readBytes(4);
            int length = Paths.bytesToInt(head);
            // The 4 header bytes give the payload length, and then exactly that many bytes are
            // read before parsing.
            TerminalResponse response = parse(readBytes(length));
            logger.log(Level.FINEST, "<- " + response.getMessageType());
            return response;
        } catch (SocketTimeoutException e) {
            if (logTimeout) {
                logger.log(Level.WARNING, "Brak odpowiedzi terminala w ciągu " + timeoutMillis + " ms");
            }
            throw new ECardPaymentException("Brak odpowiedzi terminala.", e);
        } catch (IOException e) {
            // An EOFException from readFully, raised when the peer closes the connection
            // mid-message, is an IOException and is reported here as a read error.
            throw new ECardPaymentException("Błąd odczytu danych z terminala.", e);
        }
    }

    private byte[] readBytes(int n) throws IOException {
        byte[] b = new byte[n];
        if (connectionType == 0) {
            // Each serial byte gets its own full timeout, so reading n bytes can take up to n
            // times timeoutMillis in all.
            for (int i = 0; i < n; i++) {
                int c = serialPort.read(timeoutMillis);
                if (c < 0) {
                    throw new SocketTimeoutException("RS232");
                }
                b[i] = (byte) c;
            }
        } else {
            // Math.max keeps the read timeout at 1 ms or more, because a socket timeout of 0 would
            // make the read wait forever.
            socket.setSoTimeout(Math.max(1, timeoutMillis));
            new DataInputStream(in).readFully(b);
        }
        return b;
    }

    static TerminalResponse parse(byte[] payload) {
        // With no GS in the payload, textEnd stays at the end and the text covers everything. The
        // TLV loop below then never starts, because p lies past the payload's length.
        int textEnd = payload.length;
        for (int i = 0; i < payload.length; i++) {
            if (payload[i] == GS) {
                textEnd = i;
                break;
            }
        }
        String text = new String(payload, 0, textEnd, StandardCharsets.UTF_8);
        // The -1 limit keeps trailing empty fields, so "100" FS FS gives three fields: "100", ""
        // and "".
        String[] fields = text.split(String.valueOf((char) FS), -1);
        ArrayList<TlvEntry[]> records = new ArrayList<TlvEntry[]>();
        int p = textEnd + 1;
        // Each pass reads one record: a 2-byte big-endian length and then that many bytes, cut
        // short at the payload's end if the length claims more. For example, 00 05 followed by
        // five bytes gives one 5-byte record. The loop stops when fewer than 2 bytes remain.
        while (p + 2 <= payload.length) {
            int len = ((payload[p] & 0xFF) << 8) | (payload[p + 1] & 0xFF);
            p += 2;
            byte[] record = java.util.Arrays.copyOfRange(payload, p, Math.min(p + len, payload.length));
            p += len;
            ArrayList<TlvEntry> entries = new ArrayList<TlvEntry>();
            int q = 0;
            // Entries sit back to back inside a record; each TlvEntry reports its total length,
            // which moves q to the start of the next entry.
            while (q < record.length) {
                TlvEntry e = new TlvEntry();
                e.parseFrom(record, q);
                entries.add(e);
                q += e.getTotalLength();
            }
            records.add(entries.toArray(new TlvEntry[0]));
        }
        // The record list may be empty, and TerminalResponse.getTlvList then reports it as null.
        return new TerminalResponse(fields, records);
    }
}
