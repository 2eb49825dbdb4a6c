/*
 * Setter and getter pairs for the pattern values, plus default setters that give each caller's
 * token a named method but write into the same few slots.
 */
package unnamed;

/**
 * Values that TextFormatter puts in place of the tokens of a number or date pattern.
 */
public interface FormatSettings {

    void setSuffix(String suffix);

    String getSuffix();

    String getPrefix();

    void setPrefix(String prefix);

    Integer getWidth();

    void setWidth(int width);

    Integer getLineWidth();

    Integer getCount();

    void setCount(int count);

    DatePeriod getSource();

    void setSource(DatePeriod source);

    Integer getLimit();

    void setLimit(Integer limit);

    Integer getSpacing();

    void setSpacing(int padding);

    Integer getOffset();

    void setOffset(int offset);

    void setLabel(String key);

    String getLabel();

    // Setters of the pos72db document and lot numbers, by token: \N number, \L counter, \K POS number,
    // \P POS or receipt id, \k extra (cached) counter.
    default void setNumber(int number) {
        // setNumber, setDocCounter, setCopyNumber and setStartNumber all write the width slot, so
        // whichever is called last wins.
        setWidth(number);
    }

    default void setDocCounter(int counter) {
        setWidth(counter);
    }

    default void setCounter(int counter) {
        // setCounter, setSequence and setEndNumber share the count slot.
        setCount(counter);
    }

    default void setPosNumber(Integer posNumber) {
        // A null POS number clears the label; 7 sets it to "7".
        setLabel(posNumber == null ? null : posNumber.toString());
    }

    default void setPosId(int posId) {
        // posId, receiptId, buyerVatId and padding all land in the spacing slot.
        setSpacing(posId);
    }

    default void setReceiptId(int receiptId) {
        setSpacing(receiptId);
    }

    default void setId(int id) {
        // setId, setExtraCounter and setDocumentIndex write the limit; only setDocumentIndex can
        // pass null.
        setLimit(id);
    }

    // The document number (\\N) and the id of the buyer / register (\\P) of a fiscal document.
    default void setCopyNumber(int number) {
        setWidth(number);
    }

    default void setBuyerVatId(int id) {
        setSpacing(id);
    }

    default void setExtraCounter(int counter) {
        setLimit(counter);
    }

    // Setters of the receipt numbers (ReceiptQueries): \\k document index, \\Z the customer's own
    // document number in place of the whole number, \\L sequence, \\S mode, \\P padding.
    default void setDocumentIndex(Integer index) {
        setLimit(index);
    }

    default void setCustomerDocNumber(String number) {
        // The customer's number goes in the suffix, replacing any suffix set before.
        setSuffix(number);
    }

    default void setSequence(int sequence) {
        setCount(sequence);
    }

    default void setMode(int mode) {
        // The mode is kept in the offset slot.
        setOffset(mode);
    }

    default void setPadding(int padding) {
        setSpacing(padding);
    }

    // Setters of the document number preview of a number range (PosPremiumController): \\N the
    // start number, \\L the end number, the date tokens the date.
    default void setStartNumber(int number) {
        setWidth(number);
    }

    default void setEndNumber(int number) {
        setCount(number);
    }

    default void setDate(DatePeriod date) {
        // The date is stored as the source period.
        setSource(date);
    }
}
