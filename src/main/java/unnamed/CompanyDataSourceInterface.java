/*
 * Declares read-only access to the seller's name, address fields, nip, bank account and bdo
 * values.
 */
package unnamed;

// The seller's header data printed on documents.
public interface CompanyDataSourceInterface {

    String name();

    String street();

    String postCity();

    String zipCode();

    String city();

    String nip();

    String bankAccount();

    String bdo();
}
