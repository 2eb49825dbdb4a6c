/*
 * Three getters describe a product, and the default toXml builds its XML from them, so an
 * implementer supplies only code, name and price.
 */
package unnamed;

// A product as offered for sale: code, name and price.
public interface ProductItem {

    String getCode();

    String getName();

    Amount getPrice();

    // One <product> element for the loyalty server's product list.
    default XmlNode toXml() {
        MultipartMessage node = new MultipartMessage("product", "");
        node.addElement("code", getCode() == null ? "" : getCode());
        node.addElement("name", getName() == null ? "" : getName());
        // A null value becomes empty text. toPlainString never uses exponent notation, so a price
        // of 12.50 is written as 12.50.
        node.addElement("price", getPrice() == null ? "" : getPrice().toBigDecimal().toPlainString());
        return node;
    }
}
