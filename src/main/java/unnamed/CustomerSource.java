/*
 * Exposes a buyer's address both whole and split into street, house number, postal code, city and
 * country.
 */
package unnamed;

/** A customer's name, codes and address as a document's buyer data. */
public interface CustomerSource {

    String getName();

    String getAddress();

    String getTaxId();

    String getComment();

    String getCode();

    String getVatId();

    String getCity();

    String getCountry();

    String getPostalCode();

    String getStreet();

    String getHouseNumber();
}
