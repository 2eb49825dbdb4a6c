/*
 * Builds a TransferDocument from a returned DataRecord by reading MpId and MpDocNumber. It then
 * indexes each ItemIdTab row by the string form of that row's MwItemId, storing the row's
 * MpItemId. getSourceItemId looks an id up through the same string form and returns the stored
 * MpItemId, or null when no row matched.
 */
package unnamed;

import java.util.HashMap;

class ItemMappingReceipt implements TransferDocument {

    public ItemMappingReceipt(ProductStockAdapter outer, DataRecord rec) {
        this.outer = outer;
        this.mpId = null;
        this.mpDocNumber = "";
        this.itemMappings = new HashMap<String, ItemMapping>();

        mpId = rec.getRef("MpId");
        mpDocNumber = rec.getString("MpDocNumber");

        RecordList itemIdTab = rec.getList("ItemIdTab");
        for (int i = 0;
            i < itemIdTab.size();
            i++) {
            DataRecord itemIdRec = (DataRecord) itemIdTab.get(i);
            final ProductRef2 mpItemId = itemIdRec.getRef("MpItemId");
            final ProductRef2 mwItemId = itemIdRec.getRef("MwItemId");
            // A repeated MwItemId string overwrites the earlier entry, so the last such row wins.
            itemMappings.put(mwItemId.asString(), new ItemMapping(this, mpItemId));
        }
    }

    @Override
    public ProductRef2 getDocumentId() {
        return this.mpId;
    }

    @Override
    public ProductRef2 getSourceItemId(ProductRef2 mwItemId) {
        final ItemMapping mp = itemMappings.get(mwItemId.asString());
        if (mp == null) {
            return null;
        } else {
            return mp.mwItemId;
        }
    }

    @Override
    public String getDocumentNumber() {
        return mpDocNumber;
    }

    private ProductRef2 mpId;
    private String mpDocNumber;
    private HashMap<String, ItemMapping> itemMappings;
    final ProductStockAdapter outer;
}
