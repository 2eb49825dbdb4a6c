package unnamed;

// One line of a SalesDocument (a PozDok row).
public class DocumentLine {

    int lineType;
    int productId;
    int vatRate;
    Amount quantity = AmountFactory.ZERO;
    Amount discount = AmountFactory.ZERO;
    Amount value = AmountFactory.ZERO;

    public void setLineType(int lineType) {
        this.lineType = lineType;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setVatRate(int vatRate) {
        this.vatRate = vatRate;
    }

    public void setQuantity(Amount quantity) {
        this.quantity = quantity;
    }

    public void setDiscount(Amount discount) {
        this.discount = discount;
    }

    public void setValue(Amount value) {
        this.value = value;
    }
}
