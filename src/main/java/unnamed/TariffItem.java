/*
 * A tariff as its id, price and name, all read-only.
 */
package unnamed;

/**
 * A tariff (phone plan) offered with phones.
 */
public interface TariffItem {

    ProductRef2 getId();

    Amount getPrice();

    String getName();
}
