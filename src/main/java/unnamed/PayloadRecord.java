/*
 * Mutable record bundling payload bytes and checksum with name, type, size, comment and path
 * metadata.
 */
package unnamed;

public class PayloadRecord {
    public String name = "";
    public int type = 0;
    public int size = 0;
    public byte[] content;
    public String comment = "";
    public byte[] checksum;
    public String path = "";

    /**
     * Empty arrays keep content and checksum non-null; size stays zero rather than tracking
     * content length.
     */
    public PayloadRecord(){
        this.content = new byte[]{};
        this.checksum = new byte[]{};
    }
}
