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
}
