/*
 * Holds the values that TextFormatter substitutes for its backslash tokens. A null field marks a
 * value as unset, and the matching token is then left in the text or removed, depending on the
 * token. Every numeric field has an int setter except limit, whose Integer setter accepts null,
 * and lineWidth, which has no setter here.
 */
package unnamed;

/**
 * Ustawienia formatujące wydruku
 *
 */
class FormatSettingsImpl implements FormatSettings {

    // napis z prefixem
    private String prefix = null;
    /**
     * These stay null until their setter is called. lineWidth cannot be set from this class, so \C
     * falls back to width.
     */
    private Integer width = null;
    private Integer lineWidth = null;
    private Integer count = null;
    // data do formatowania tekstu
    private DatePeriod source = null;
    private Integer limit = null;
    private Integer spacing = null;
    private Integer offset = null;
    // tekst zastępujący napis przy znaczniku \Z
    private String suffix = "";
    // etykieta
    private String label;

    /**
     * Ustawia tekst zastępujący napis przy znaczniku \Z.
     */
    @Override
    public void setSuffix(String suffix) {
        // Both an empty string (the default) and null make \Z only remove its marker instead of
        // replacing the whole text.
        this.suffix = suffix;
    }

    @Override
    public String getSuffix() {
        return suffix;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Integer getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        // Once width is set it can never go back to null, because the int is boxed on every call.
        this.width = new Integer(width);
    }

    @Override
    public Integer getLineWidth() {
        return lineWidth;
    }

    @Override
    public Integer getCount() {
        return count;
    }

    @Override
    public void setCount(int count) {
        this.count = new Integer(count);
    }

    @Override
    public DatePeriod getSource() {
        return source;
    }

    @Override
    public void setSource(DatePeriod source) {
        // Calling copy() on the argument means a null source throws NullPointerException here.
        this.source = source.copy();
    }

    @Override
    public Integer getLimit() {
        return limit;
    }

    @Override
    public void setLimit(Integer limit) {
        // Passing null clears limit, so a case-sensitive \k is then removed from the text instead
        // of being replaced by a number.
        this.limit = limit;
    }

    @Override
    public Integer getSpacing() {
        return spacing;
    }

    @Override
    public void setSpacing(int padding) {
        this.spacing = new Integer(padding);
    }

    @Override
    public Integer getOffset() {
        return offset;
    }

    @Override
    public void setOffset(int offset) {
        this.offset = new Integer(offset);
    }

    /**
     * Ustawia wartość etykiety drukowanego napisu.
     */
    @Override
    public void setLabel(String key) {
        this.label = key;
    }

    /**
     * Etykieta drukowanego napisu.
     */
    @Override
    public String getLabel() {
        return label;
    }
}
