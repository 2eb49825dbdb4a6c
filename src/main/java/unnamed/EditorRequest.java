/*
 * A mutable holder of four optional criteria. Every field starts as null, and the boxed types let
 * null mean not set. DocumentWorker passes the same instance to its loader on each reload, so a
 * setter call affects the next reload.
 */
package unnamed;

// What a document list loads: document type, customer, document number or counter.
public class EditorRequest {

    private Integer type;
    private Integer customerId;
    private String docNr;
    private Integer docCounter;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public String getDocNr() {
        return docNr;
    }

    public void setDocNr(String docNr) {
        this.docNr = docNr;
    }

    public Integer getDocCounter() {
        return docCounter;
    }

    public void setDocCounter(Integer docCounter) {
        this.docCounter = docCounter;
    }
}
