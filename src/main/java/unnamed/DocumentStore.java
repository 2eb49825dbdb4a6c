/*
 * Reads and writes print templates as JavaBeans XML, and turns every read or write failure into a
 * PrintException that names the path. The interface declares no instance members of its own.
 */
package unnamed;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The name has two uses: a document database (MarketPremiumDbController.createStore,
 * VatInvoiceDocument), whose members its implementations add here, and the template file store
 * of FilePrinter: the static load/save, which read and write graphic print templates as XML files.
 */
public interface DocumentStore {

    /**
     * Returns the first object in the file, cast to Document. A file holding another type fails
     * the cast, and an empty file makes readObject throw ArrayIndexOutOfBoundsException; both
     * arrive as PrintException.
     */
    static Document load(String path) throws PrintException {
        try (XMLDecoder in = new XMLDecoder(new BufferedInputStream(new FileInputStream(path)))) {
            return (Document) in.readObject();
        } catch (IOException | RuntimeException e) {
            throw new PrintException("Błąd odczytu szablonu " + path, e);
        }
    }

    /**
     * Overwrites any file at path. Closing the encoder through try-with-resources is what flushes
     * the XML to disk.
     */
    static void save(Document document, String path) throws PrintException {
        try (XMLEncoder out = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(path)))) {
            out.writeObject(document);
        } catch (IOException | RuntimeException e) {
            throw new PrintException("Błąd zapisu szablonu " + path, e);
        }
    }
}
