/*
 * A buffered transaction: its id names its file, and attempts count sends.
 */
package unnamed;

public interface OfflineTransaction {
    
    String getId();
    
    MultipartMessage getXml();
    
    void incrementAttempts();
    
    int getAttempts();
}
