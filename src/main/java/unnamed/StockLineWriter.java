/*
 * Wraps a DocumentLineEditor to fill one inventory line and then add it to the owning editor's
 * document. The setters pass straight through to the line, except the initial quantity, which is
 * rescaled. A usual sequence is init, then any price or quantity setters, then store, which adds
 * the line as it stands at that moment.
 */
package unnamed;

/**
 * Fills a new inventory line from a product source and stores it on the editor's document. The
 * initial quantity is rounded to the settings' quantity scale; the final quantity starts equal to it.
 */
public class StockLineWriter {

    private final InventoryDocumentEditor owner;
    private final InventoryDocumentEditor.Settings settings;
    private final DocumentLineEditor line;

    public StockLineWriter(InventoryDocumentEditor owner, InventoryDocumentEditor.Settings settings, DocumentLineEditor line) {
        this.owner = owner;
        this.settings = settings;
        this.line = line;
    }

    public void setBatchMode(boolean batchMode) {
        line.setBatchMode(batchMode);
    }

    // the line takes the source's product, code and unit and the initial quantity given
    public void init(LineSource source, Amount initialQuantity) {
        line.setSource(source);
        line.setCode(source.getCode());
        line.setUnit(source.getUnit());
        setInitialQuantity(initialQuantity);
        // Reads the quantity back from the line rather than using the argument, so the final
        // quantity starts from the rescaled value; with quantity scale 3, an initial 2 makes both
        // 2.000.
        line.setFinalQuantity(line.getInitialQuantity());
    }

    public LineSource getSource() {
        return line.getProduct();
    }

    public Amount getInitialQuantity() {
        return line.getInitialQuantity();
    }

    public void setInitialQuantity(Amount quantity) {
        // Reads the scale from the settings on every call, so a changed scale applies to the next
        // quantity set.
        line.setInitialQuantity(quantity.setScale(settings.getQuantityScale()));
    }

    public Amount getFinalQuantity() {
        return line.getFinalQuantity();
    }

    public void setFinalQuantity(Amount quantity) {
        // No rescaling happens here, unlike setInitialQuantity; the amount goes to the line as
        // given.
        line.setFinalQuantity(quantity);
    }

    public void setCode(String code) {
        line.setCode(code);
    }

    public void setPurchasePrice(Amount price) {
        line.setPurchasePrice(price);
    }

    public void setPurchasePriceGross(Amount price) {
        line.setPurchasePriceGross(price);
    }

    // adds the line to the document; recalculate: the document's totals at once
    public void store(boolean recalculate) {
        owner.document.addLine(line, recalculate);
    }
}
