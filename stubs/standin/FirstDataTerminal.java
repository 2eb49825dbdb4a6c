// Stand-in for a FirstData card terminal (VeriFone Vx820/Vx520, Ingenico iPP350/iCT220), which
// can't be had here. It listens on this machine (127.0.0.1, the port given; 0 = any free port) and
// speaks the framing of unnamed.TerminalConnection: a 4-byte big-endian length, the text fields
// (message id first) separated by FS 0x1C, then optionally GS 0x1D and TLV records (2-byte length
// each). It answers init (2841111/2841011), sale/cashback/refund and its cancel (2811011), last
// transaction (2811211) and day report (2881111); a sale above the set limit is refused (1000).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FirstDataTerminal implements Closeable {

    // One approved transaction: type 0 sale, 9 sale with cashback, 20 refund; amounts in grosz.
    static final class Tx {
        int type;
        int amount;
        int cashback;
        int number;
        /**
         * Every transaction carries this same fixed date, not the day it ran. Its time comes from
         * its number rather than a clock, so the first transaction gets 120001.
         */
        int date = 261214;
        int time;
    }

    private final ServerSocket server;
    private final List<Tx> transactions = new ArrayList<Tx>();
    private volatile int limit = Integer.MAX_VALUE;
    private int nextNumber = 1;

    public FirstDataTerminal(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "FirstDataTerminal");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    // Sales above this amount (grosz) are refused.
    public void setLimit(int grosz) {
        limit = grosz;
    }

    public synchronized int getTransactionCount() {
        return transactions.size();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                while (true) {
                    byte[] head = new byte[4];
                    in.readFully(head);
                    int len = ((head[0] & 0xFF) << 24) | ((head[1] & 0xFF) << 16) | ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
                    byte[] body = new byte[len];
                    in.readFully(body);
                    int end = body.length;
                    for (int i = 0; i < body.length; i++) {
                        if (body[i] == 0x1D) {
                            end = i;
                            break;
                        }
                    }
                    handle(new String(body, 0, end, StandardCharsets.UTF_8).split("\u001C", -1), out);
                }
            } catch (IOException e) {
                // connection ended (the POS closes it after each operation) or the server closed
            }
        }
    }

    private synchronized void handle(String[] f, OutputStream out) throws IOException {
        switch (f[0]) {
        case "2841111":
        case "2841011":
            send(out, new String[] {"2840000", "", "0"}, null);
            break;
        case "2811011": {
            int type = Integer.parseInt(f[1]);
            int amount = Integer.parseInt(f[2]);
            int cashback = f[3].isEmpty() ? 0 : Integer.parseInt(f[3]);
            // The cancel removes the latest stored transaction without looking at which one it
            // names. It is answered as approved even when no transaction is stored.
            if ("1".equals(f[10])) {
                // cancel of the last transaction
                if (!transactions.isEmpty()) {
                    transactions.remove(transactions.size() - 1);
                }
                send(out, new String[] {"2810000", "", "", "", "0000"}, null);
                break;
            }
            send(out, new String[] {"2820110"}, null);
            // Refunds (type 20) skip the limit, and sales count amount plus cashback. With a limit
            // of 10000, a 9000 sale with 2000 cashback totals 11000 and is refused; it is neither
            // stored nor numbered.
            if (type != 20 && amount + cashback > limit) {
                Tx refused = new Tx();
                refused.amount = amount;
                send(out, new String[] {"2810000", "", "", "", "1000"}, List.of(receiptTlvs(refused, "Odmowa - brak srodkow")));
                break;
            }
            Tx tx = new Tx();
            tx.type = type;
            tx.amount = amount;
            tx.cashback = cashback;
            tx.number = nextNumber++;
            tx.time = 120000 + tx.number;
            transactions.add(tx);
            send(out, new String[] {"2810000", "", "", "", "0000"}, List.of(receiptTlvs(tx, null)));
            break;
        }
        case "2811211":
            if (transactions.isEmpty()) {
                send(out, new String[] {"2810200", "", "", "", "4400"}, List.of(receiptTlvs(new Tx(), null)));
            } else {
                send(out, new String[] {"2810200", "", "", "", "0000"},
                        List.of(receiptTlvs(transactions.get(transactions.size() - 1), null)));
            }
            break;
        case "2881111": {
            List<byte[]> records = new ArrayList<byte[]>();
            for (int i = 0; i < transactions.size(); i++) {
                Tx tx = transactions.get(i);
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                tlv(r, 0x9F21, intBytes(tx.time));
                tlv(r, 0x9A, intBytes(tx.date));
                tlv(r, 0x9C, intBytes(tx.type));
                tlv(r, 0x9F02, intBytes(tx.amount));
                tlv(r, 0x9F03, intBytes(tx.cashback));
                tlv(r, 0x1A04, text("VISA"));
                tlv(r, 0x1B01, text(String.valueOf(tx.number)));
                // Merchant and terminal ids travel only in the first record, so a report with no
                // transactions carries neither.
                if (i == 0) {
                    tlv(r, 0x1A1F, text("MID0001"));
                    tlv(r, 0x1A20, text("TID00001"));
                }
                records.add(r.toByteArray());
            }
            send(out, new String[] {"2880300", "", "", "1", String.valueOf(transactions.size())}, records);
            break;
        }
        default:
            send(out, new String[] {"2830010"}, null);
        }
    }

    private static byte[] receiptTlvs(Tx tx, String message) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        // Card name and masked card number are the same in every reply.
        tlv(r, 0x1A04, text("VISA"));
        tlv(r, 0x1A05, text("************1234"));
        tlv(r, 0x9F02, intBytes(tx.amount));
        tlv(r, 0x9A, intBytes(tx.date));
        tlv(r, 0x9F21, intBytes(tx.time));
        if (tx.number > 0) {
            tlv(r, 0x1B01, text(String.valueOf(tx.number)));
            tlv(r, 0x1A08, text("A" + tx.number));
        }
        if (tx.cashback > 0) {
            tlv(r, 0x9F03, intBytes(tx.cashback));
        }
        if (message != null) {
            tlv(r, 0x1B03, text(message));
        }
        return r.toByteArray();
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] intBytes(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static void tlv(ByteArrayOutputStream r, int tag, byte[] value) {
        if (tag > 0xFF) {
            r.write(tag >> 8);
        }
        r.write(tag);
        r.write(value.length >> 8);
        r.write(value.length);
        r.write(value, 0, value.length);
    }

    private static void send(OutputStream out, String[] fields, List<byte[]> records) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] t = String.join("\u001C", fields).getBytes(StandardCharsets.UTF_8);
        body.write(t, 0, t.length);
        if (records != null) {
            body.write(0x1D);
            for (byte[] rec : records) {
                body.write(rec.length >> 8);
                body.write(rec.length);
                body.write(rec, 0, rec.length);
            }
        }
        int n = body.size();
        out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        body.writeTo(out);
        out.flush();
    }
}
