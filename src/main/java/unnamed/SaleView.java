/*
 * Lets an editor read and change one DocumentLine of a SaleDocument through the SaleLine
 * interface. Nearly every setter writes straight through to the wrapped line, so the document sees
 * each change at once. getPrice and setPrice both work on the line's retail gross price, and the
 * list price goes into the old retail gross price. The changed flag is kept in the view, not in
 * the line.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

// One line of the edited document as its editor sees it: a new line, or the document's line p.
public class SaleView implements SaleLine {

    final SaleContext editor;
    final SaleDocument document;
    final DocumentLine line;
    /**
     * Held by this view only; the wrapped line is not marked.
     */
    private boolean changed;

    public SaleView(SaleContext editor, SaleDocument document, DocumentLine line) {
        this.editor = editor;
        this.document = document;
        this.line = line;
    }

    // type and options: the editor's document kind and sale options (the line keeps its own)
    public SaleView(SaleContext editor, SaleDocument document, int p, DocumentType type, SaleOptions options) {
        // Wraps the document's line at index p among all lines, not among the active items.
        this(editor, document, document.getLine(p));
    }

    @Override
    public Amount getQuantity() {
        // Reads the line's quantity field directly rather than through a getter.
        return line.quantity;
    }

    @Override
    public void setQuantity(Amount quantity) {
        line.setQuantity(quantity);
    }

    @Override
    public void setPrice(Amount price) {
        // The same field that setRetailPriceGross writes and getPrice reads.
        line.setRetailPriceGross(price);
    }

    @Override
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    // true while the line's fields are being set (paired with setLoading(false))
    public void setLoading(boolean loading) {
        line.setLoading(loading);
    }

    public void setItemView(ItemView view) {
        line.setItemView(view);
        // The product is rebuilt from the view's product id; with a null view the line gets a
        // product with a null id.
        line.setProduct(new ProductEntry(view == null ? null : view.getProductId(), null, null));
    }

    @Override
    public ItemView getItemView() {
        return line.getItemView();
    }

    public void setReceiptItemId(ProductRef2 id) {
        line.setReceiptItemId(id);
    }

    @Override
    public ProductRef2 getReceiptItemId() {
        return line.getReceiptItemId();
    }

    public void setCode(String code) {
        line.setCode(code);
    }

    @Override
    public String getCode() {
        return line.getCode();
    }

    public void setUnitOfMeasure(UnitOfMeasure unit) {
        line.setUnitOfMeasure(unit);
    }

    public void setPackQuantity(Amount quantity) {
        line.setPackQuantity(quantity);
    }

    @Override
    public ItemQuantity getUnitQuantity() {
        // Builds a new ItemQuantity on each call from the pack quantity and the unit, so changing
        // it does not change the line.
        return new ItemQuantity(line.getPackQuantity(), line.getUnitOfMeasure());
    }

    public void setChangedRetailPrice(Amount price) {
        line.setChangedRetailPrice(price);
    }

    public void setRetailPriceNet(Amount price) {
        line.setRetailPriceNet(price);
    }

    public void setRetailPriceGross(Amount price) {
        line.setRetailPriceGross(price);
    }

    @Override
    public Amount getPrice() {
        return line.getRetailPriceGross();
    }

    // the product's list price is kept as the line's old retail price
    public void setListPrice(Amount price) {
        line.setOldRetailPriceGross(price);
    }

    public void setDiscount(Amount discount) {
        line.setDiscount(discount);
    }

    public void setDiscountName(String name) {
        line.setDiscountName(name);
    }

    public void setDescription(String description) {
        line.setDescription(description);
    }

    public void setTaxRates(TaxRates rates) {
        line.setTaxRates(rates);
    }

    public void setSourceOrdinal(Integer ordinal) {
        line.setSourceOrdinal(ordinal);
    }

    @Override
    public int getOrdinal() {
        return line.getOrdinal();
    }

    public List<LotSource> getLotSources() {
        return line.getLotSources();
    }

    public void setLotSources(LotSource[] sources) {
        // Replaces the contents of the line's own list in place; an empty array leaves the line
        // with no lot sources.
        line.getLotSources().clear();
        line.getLotSources().addAll(Arrays.asList(sources));
    }

    public void setTag(String tag) {
        line.setTag(tag);
    }
}
