/*
 * Holds one warranty option: its identifier, name and price, plus the WarrantyList that created
 * it. The getters return the values passed to the constructor.
 */
package unnamed;

class WarrantyOption implements WarrantyOptionItem {
    private ProductRef2 id;
    private Amount price;
    private String name;
    final WarrantyList owner;

    @Override
    public ProductRef2 getId() {
        return this.id;
    }

    @Override
    public Amount getPrice() {
        return this.price;
    }

    @Override
    public String getName() {
        return this.name;
    }

    WarrantyOption(WarrantyList owner, ProductRef2 id, String name, Amount price) {
        this.owner = owner;
        this.id = id;
        this.name = name;
        this.price = price;
    }
}
