/*
 * Serves a fixed, in-memory catalogue of three tariffs and the phones offered with each. The
 * constructor fills both lists once. getTariffs walks the tariffs, and getProducts picks the
 * phones tied to one tariff id. Each phone entry therefore exists once per tariff, with that
 * tariff's own price.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public class TariffCatalog implements TariffSource {
    private ArrayList<TariffItem> tariffs;
    private ArrayList<PhoneProduct> phones;

    @Override
    public Iterator<TariffItem> getTariffs() {
        return this.tariffs.iterator();
    }

    @Override
    public Iterator<ProductItem> getProducts(ProductRef2 tariffId) {
        // A new list is built on each call, so later calls do not affect an iterator already
        // returned. For example, tariff id 2 yields four phones, codes 100000 to 100003, priced
        // 1.00, 1.00, 199.99 and 399.99.
        ArrayList result = new ArrayList();

        for (int i = 0; i < this.phones.size(); ++i) {
            try {
                if (((PhoneProduct) this.phones.get(i)).getTariffId().compareTo(tariffId) == 0) {
                    result.add(this.phones.get(i));
                }
            } catch (RecordException e) {
                e.printStackTrace();
            }
        }

        return result.iterator();
    }

    public TariffCatalog() {
        this.tariffs = new ArrayList();
        this.phones = new ArrayList();
        IdentifierFactory idFactory = IdentifierFactories.create();
        // Tariff ids 1, 2 and 3 are the values the phone entries below point to.
        this.tariffs.add(new Tariff(this, idFactory.createIntIdentifier(1), "Taryfa brązowa", AmountFactory.parse("40.0")));
        this.tariffs.add(new Tariff(this, idFactory.createIntIdentifier(2), "Taryfa złota", AmountFactory.parse("90.0")));
        this.tariffs.add(new Tariff(this, idFactory.createIntIdentifier(3), "Taryfa platynowa", AmountFactory.parse("150.0")));
        // The same product code appears under several tariffs at different prices. Code 100002
        // costs 399.99 under tariff 1, 199.99 under tariff 2 and 1.00 under tariff 3. Tariff 1
        // gets three phones, tariff 2 four and tariff 3 five.
        this.phones.add(new PhoneProduct(this, "Telefon zwykły", "100000", AmountFactory.parse("1.00"), idFactory.createIntIdentifier(1)));
        this.phones.add(new PhoneProduct(this, "Telefon lepszy", "100001", AmountFactory.parse("99.99"), idFactory.createIntIdentifier(1)));
        this.phones.add(new PhoneProduct(this, "Telefon nadzwyczajny", "100002", AmountFactory.parse("399.99"), idFactory.createIntIdentifier(1)));
        this.phones.add(new PhoneProduct(this, "Telefon zwykły", "100000", AmountFactory.parse("1.00"), idFactory.createIntIdentifier(2)));
        this.phones.add(new PhoneProduct(this, "Telefon lepszy", "100001", AmountFactory.parse("1.00"), idFactory.createIntIdentifier(2)));
        this.phones.add(new PhoneProduct(this, "Telefon nadzwyczajny", "100002", AmountFactory.parse("199.99"), idFactory.createIntIdentifier(2)));
        this.phones.add(new PhoneProduct(this, "Telefon bajkowy", "100003", AmountFactory.parse("399.99"), idFactory.createIntIdentifier(2)));
        this.phones.add(new PhoneProduct(this, "Telefon zwykły", "100000", AmountFactory.parse("1.00"), idFactory.createIntIdentifier(3)));
        this.phones.add(new PhoneProduct(this, "Telefon lepszy", "100001", AmountFactory.parse("1.00"), idFactory.createIntIdentifier(3)));
        this.phones.add(new PhoneProduct(this, "Telefon nadzwyczajny", "100002", AmountFactory.parse("1.00"), idFactory.createIntIdentifier(3)));
        this.phones.add(new PhoneProduct(this, "Telefon bajkowy", "100003", AmountFactory.parse("100.00"), idFactory.createIntIdentifier(3)));
        this.phones.add(new PhoneProduct(this, "Telefon VIP", "100004", AmountFactory.parse("300.00"), idFactory.createIntIdentifier(3)));
    }
}
