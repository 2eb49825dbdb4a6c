/*
 * Holds one tariff: an identifier, a display name and a price. TariffCatalog creates three of
 * these, and PhoneProduct tariff ids are compared against their identifiers.
 */
package unnamed;

class Tariff implements TariffItem {
    private ProductRef2 id;
    private Amount price;
    private String name;
    final TariffCatalog owner;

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

    Tariff(TariffCatalog owner, ProductRef2 id, String name, Amount price) {
        this.owner = owner;
        this.id = id;
        this.name = name;
        this.price = price;
    }
}
