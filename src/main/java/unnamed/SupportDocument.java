/*
 * Per-order record of one issued document. The order and kind are fixed at construction, while the
 * number, id, card code and VAT totals start as null until their setters are called.
 */
package unnamed;

import java.util.UUID;

import pl.com.galnolix.pos72db.VatRecord;

// The support document an order keeps for a document issued from it (a VAT invoice): its own UUID, the
// kind, number and id of the issued document and the loyalty card used. The order fills in the VAT
// totals (setVatRecord) when the document is registered with it.
public class SupportDocument {

    /**
     * A fresh random UUID for each instance, fixed for its lifetime, so two support documents for
     * the same order and kind can still be told apart.
     */
    private final UUID uuid = UUID.randomUUID();
    private final EditorSettings order;
    private final DocumentKind kind;
    private String docNumber;
    /**
     * An Integer rather than an int, so null can mean no id has been set yet.
     */
    private Integer documentId;
    private String cardCode;
    private VatRecord vatRecord;

    public SupportDocument(EditorSettings order, DocumentKind kind) {
        this.order = order;
        this.kind = kind;
    }

    public UUID getUuid() {
        return uuid;
    }

    public EditorSettings getOrder() {
        return order;
    }

    public DocumentKind getKind() {
        return kind;
    }

    public String getDocNumber() {
        return docNumber;
    }

    public void setDocNumber(String docNumber) {
        this.docNumber = docNumber;
    }

    public Integer getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Integer documentId) {
        this.documentId = documentId;
    }

    public String getCardCode() {
        return cardCode;
    }

    public void setCardCode(String cardCode) {
        this.cardCode = cardCode;
    }

    public VatRecord getVatRecord() {
        return vatRecord;
    }

    public void setVatRecord(VatRecord vatRecord) {
        this.vatRecord = vatRecord;
    }
}
