/*
 * Holds one phone offer tied to a tariff: its name, product code, price and the identifier of its
 * tariff. TariffCatalog.getProducts compares that identifier to choose the phones for a tariff.
 */
package unnamed;

class PhoneProduct implements ProductItem {
    private String name;
    private String code;
    private Amount price;
    private ProductRef2 tariffId;
    final TariffCatalog owner;

    @Override
    public Amount getPrice() {
        return this.price;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getName() {
        return this.name;
    }

    ProductRef2 getTariffId() {
        return this.tariffId;
    }

    PhoneProduct(TariffCatalog owner, String name, String code, Amount price, ProductRef2 tariffId) {
        this.owner = owner;
        this.name = name;
        this.code = code;
        this.price = price;
        this.tariffId = tariffId;
    }
}
