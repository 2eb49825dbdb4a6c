/*
 * Drives single passes of OfflineBufferThread over an OfflineBuffer kept under a temp directory,
 * with a sender whose outcome depends on the transaction id. Sale is a minimal transaction holding
 * an id, its message and an attempt count, and SaleBuffer rebuilds one from the Sale child of a
 * saved file. After a pass, sent transactions have their files removed, retried ones stay, failed
 * and unreadable ones move under errors, and an aborting sender leaves the rest pending.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfflineBufferThreadTest {

    static class Sale implements OfflineTransaction {
        final String id;
        final MultipartMessage xml;
        int attempts;

        Sale(String id, MultipartMessage xml) {
            this.id = id;
            this.xml = xml;
        }

        public String getId() { return id; }
        public MultipartMessage getXml() { return xml; }
        public void incrementAttempts() { attempts++; }
        public int getAttempts() { return attempts; }
    }

    static class SaleBuffer extends OfflineBuffer {
        SaleBuffer(String parent, Logger log) {
            // Files go into an offline folder under the given parent, where the test looks for
            // tr_<id>.xml.
            super(parent, "offline", log);
        }

        /**
         * The x file's message is Other, with no Sale child, so no transaction comes from it and
         * the file ends up under errors.
         */
        protected OfflineTransaction createTransaction(String id, XmlNode xml) throws NoSuchFieldException {
            // the transaction element holds the sale
            return new Sale(id, (MultipartMessage) xml.getChild("Sale"));
        }
    }

    private static Sale sale(String id) {
        MultipartMessage m = new MultipartMessage("Sale", "");
        // The ampersand checks that the text survives the save and reload as written.
        m.addElement("Total", "12.50 & more");
        return new Sale(id, m);
    }

    @Test
    void resendsRetriesAndRejectsBufferedTransactions(@TempDir Path dir) throws Exception {
        Logger log = new Logger(java.util.logging.Logger.getLogger("offline"));
        SaleBuffer buffer = new SaleBuffer(dir.toString(), log);
        File data = new File(dir.toFile(), "offline");
        buffer.save(sale("a"));
        buffer.save(sale("b"));
        buffer.save(sale("c"));
        buffer.save(new Sale("x", new MultipartMessage("Other", "")));

        final List<String> sent = new ArrayList<String>();
        // Every call records id=Total first, so b and c count as sent too; then b asks for a retry
        // and c fails.
        TransactionSender sender = (tr, saveOnError) -> {
            try {
                sent.add(tr.getId() + "=" + tr.getXml().getChildText("Total"));
            } catch (NoSuchFieldException e) {
                throw new ExportException(ExportErrorType.ueFail, e);
            }
            if (tr.getId().equals("b")) {
                throw new ExportException(ExportErrorType.ueRetry);
            }
            if (tr.getId().equals("c")) {
                throw new ExportException(ExportErrorType.ueFail);
            }
        };
        OfflineBufferThread thread = new OfflineBufferThread(1, 3, buffer, sender, log);
        thread.run();

        assertTrue(sent.contains("a=12.50 & more") && sent.contains("b=12.50 & more") && sent.contains("c=12.50 & more"));
        assertFalse(new File(data, "tr_a.xml").exists());
        assertTrue(new File(data, "tr_b.xml").exists());
        assertTrue(new File(data, "errors/tr_c.xml").exists());
        // a file that gives no transaction is set aside
        assertTrue(new File(data, "errors/tr_x.xml").exists());

        // ABORT leaves the rest for the next pass
        OfflineBufferThread abort = new OfflineBufferThread(2, 3, buffer,
                (tr, s) -> { throw new ExportException(ExportErrorType.ueAbort); }, log);
        abort.run();
        assertEquals(1, buffer.getPending().size());
    }
}
