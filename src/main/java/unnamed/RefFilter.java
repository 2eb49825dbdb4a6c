/*
 * A plain holder whose three values are set together by setRefs; until then, refs and caption are
 * null and exclude is false.
 */
package unnamed;

/**
 * The filter of a document list by chosen ids (e.g. customers or products): no ids means no
 * filter; exclude turns it into "all but these".
 */
public class RefFilter {

    private ProductRef2[] refs;
    private String caption;
    private boolean exclude;

    public void setRefs(ProductRef2[] refs, String caption, boolean exclude) {
        // The array is stored as it was given, without a copy.
        this.refs = refs;
        this.caption = caption;
        this.exclude = exclude;
    }

    public ProductRef2[] getRefs() {
        return refs;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isExclude() {
        return exclude;
    }
}
