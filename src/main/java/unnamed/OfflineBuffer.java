/*
 * Keeps unsent transactions as XML files named tr_<id>.xml in a data directory, with an errors
 * subdirectory for rejected ones. save, remove and moveToErrors write or delete one file;
 * getPending parses every matching file and has the subclass rebuild each transaction through
 * createTransaction. These methods are synchronized on the buffer, so within one instance their
 * file work does not interleave.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public abstract class OfflineBuffer {
    private File dataDir;
    private File errorDir;
    private Logger logger;
    
    
    /**
     * Subclasses rebuild a transaction from its id and the Transaction XML element; any exception
     * here sends that file to quarantine instead of failing the read.
     */
    protected abstract OfflineTransaction createTransaction(String transactionId, XmlNode xml) throws NoSuchFieldException;
    
    
    protected OfflineBuffer(String ParentDir, String dir, Logger log){
        this.logger = log;
        
        dataDir = new File(Paths.getDirectory(ParentDir), dir);
        // Rejected files go into errors inside the data directory; the file filter keeps this
        // folder out of getPending.
        errorDir = new File(dataDir, "errors");
        
 
        // utworzenie katalogów bufora i transakcji odrzuconych
        
        if (!(dataDir.exists())) {
            // mkdirs also creates any missing parent directories.
            dataDir.mkdirs();
        }
        
        if (!(errorDir.exists())) {            
            errorDir.mkdirs();
        }
    }
    
    
    public synchronized String save(OfflineTransaction tr) throws Exception {
        // nazwa pliku; usunięcie poprzedniej wersji
        String sFName= String.format("%s%s.xml", "tr_", tr.getId());
        // For id "42" the file is dataDir/tr_42.xml; remove and moveToErrors build the same name,
        // so all three act on the same file.
        File trFile= new File(dataDir, sFName);
        // The old copy is deleted before writing, so if writing then fails no file remains for
        // this id.
        if (trFile.exists())
            trFile.delete();

        // zapisanie transakcji do pliku
        writeTransaction(tr, trFile);
        return sFName;
    }
    
    
    synchronized List<OfflineTransaction> getPending() throws Exception{
        return readPending();
    }
    
    
    /**
     * A missing file is skipped, so a second remove for the same id does nothing.
     */
    synchronized void remove(OfflineTransaction tr){
        String sFName= String.format("%s%s.xml", "tr_", tr.getId());
        File trFile= new File(dataDir, sFName);
        if (trFile.exists())
            trFile.delete();
    }
    
    
    /**
     * The error copy is written first and the original is deleted afterwards. A failed write is
     * logged, and the original is then kept.
     */
    synchronized void moveToErrors(OfflineTransaction tr) {
        String sFName= String.format("%s%s.xml", "tr_", tr.getId());

        File trOFile= new File(dataDir, sFName);
        File trNFile= new File(errorDir, sFName);

        try {
            writeTransaction(tr, trNFile);
        }catch (Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
            return;
        }

        if (trOFile.exists())
            trOFile.delete();

    }
    
    
    private void writeTransaction(OfflineTransaction transaction, File target) throws Exception{
        logger.log(Level.FINEST, String.format("Zapis niewys\u0142anej transakcji do bufora offline: %s", transaction.getId() ));

        // The written layout is an UnsentTransaction root with FileVersion "1", TransactionId and
        // a Transaction element wrapping the transaction's own XML; readPending reads
        // TransactionId and Transaction back by these names.
        MultipartMessage mlRoot= new MultipartMessage("UnsentTransaction", "");
        mlRoot.addChild(new MultipartMessage("FileVersion", "1"));
        mlRoot.addElement("TransactionId", transaction.getId());
        mlRoot.addElement("Transaction", "").addChild(transaction.getXml());

        XmlDocument xmlDoc= new XmlDocument();

        try {
            FileOutputStream fOut= new FileOutputStream(target);    
            xmlDoc.write(mlRoot, fOut, "UTF-8");
            fOut.close();
        } catch (Exception ex) {
            // Any failure while opening or writing is rethrown with the target's absolute path.
            throw new Exception("B\u0142\u0105d zapisu transakcji w buforze offline: " + target.getAbsolutePath(), ex);
        }
    }


    private List<OfflineTransaction> readPending() throws Exception{
        List<OfflineTransaction> oPending= new ArrayList<OfflineTransaction>();

        if (dataDir.exists()) {
            // Files come in the order listFiles gives, which is not sorted.
            for (File oF: dataDir.listFiles(new TransactionFileFilter(this, "tr_"))) {

                try {
                    XmlDocument xmlDoc= new XmlDocument();
                    XMLReader oReader= XMLReaderFactory.createXMLReader();
                    // bez rozwijania encji zewnętrznych
                    oReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    oReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    // XmlDocument serves as both content and error handler, so parse events and
                    // errors for this file go to it.
                    oReader.setContentHandler(xmlDoc);
                    oReader.setErrorHandler(xmlDoc);

                    InputStream fOut= new FileInputStream(oF);
                    oReader.parse(new InputSource(fOut));
                    
                    XmlNode mlRoot= xmlDoc.getRoot();
                    XmlNode mlTransaction= mlRoot.getChild("Transaction");
                    String sTransactionId= mlRoot.getChildText("TransactionId");

                    OfflineTransaction transaction = null;
                    try {                      
                        // Only a failure inside createTransaction is contained: the file is
                        // quarantined and the loop moves on to the next file.
                        transaction = createTransaction(sTransactionId, mlTransaction);
                        oPending.add(transaction);
                    }catch (Exception ex){                       
                        quarantineFile(oF);                        
                    }

                    fOut.close();
                } catch (Exception ex) {
                    // A parse or read error stops the whole scan, so getPending returns no list at
                    // all when one file cannot be read.
                    throw new Exception("B\u0142\u0105d odczytu pliku transakcji: " + oF, ex);
                }
            }
        }

        return oPending;
    }
                         
    
    private void quarantineFile(File original){
        File errorFile = new File(errorDir, original.getName());
                                                    
        // Quarantined files keep their name, so a later file with the same name replaces the
        // earlier one in errors.
        if (errorFile.exists()) errorFile.delete();                                                    
        original.renameTo(errorFile);   
    }
    
    
}
