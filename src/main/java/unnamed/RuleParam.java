/*
 * An immutable holder of one stored rule parameter; Param1 may be null, and Param2 is left as
 * unparsed text for callers to split.
 */
package unnamed;

/**
 * A rule parameter kept as it was stored: its type, Param1 and the text Param2 (for price-range
 * types 1000-2000 "min|max").
 */
public class RuleParam {

    private final int type;
    private final Integer param;
    private final String value;

    public RuleParam(int type, Integer param, String value) {
        this.type = type;
        this.param = param;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public Integer getParam() {
        return param;
    }

    public String getValue() {
        return value;
    }
}
