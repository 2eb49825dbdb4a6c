/*
 * Maps ItemType to and from its stored integer code by enum ordinal, with no lookup table.
 */
package unnamed;

// Stored ProductType codes of the item kinds: 0 article, 1 package, 2 service, 3 prepaid (the group
// codes of ServiceCode), then the group-0 kinds fuel 4, vignette 5, gastro set 6.
public final class ItemTypeCodes {

    private ItemTypeCodes() {
    }

    public static int codeOf(ItemType type) {
        // The code is the ordinal, so the enum order must match the stored codes listed above.
        return type.ordinal();
    }

    // An unknown code is a plain article.
    public static ItemType typeOf(int code) {
        ItemType[] types = ItemType.values();
        // For example, code 7 or -1 is out of range and gives ARTICLE.
        return code >= 0 && code < types.length ? types[code] : ItemType.ARTICLE;
    }
}
