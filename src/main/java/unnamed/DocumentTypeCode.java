/*
 * Maps each payer kind to a fixed numeric sub-type code. No constant uses 0, which is left to mean
 * none.
 */
package unnamed;

// Invoice payer kind; the code is the document sub-type stored beside the document type (0 = none).
public enum DocumentTypeCode {
    rrkDlaOsobyFizycznej(1), rrkFakturaDoParagonuZNIP(2);

    private final int code;

    DocumentTypeCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
