/*
 * Declares getters for the seller's name, address fields, Nip, BDO and shop number, and setters
 * that change only the bank account and the bank name.
 */
package unnamed;

// The seller (company or shop) data printed on documents, with the bank account chosen for a document.
public interface CompanyRecord {

    String getName();

    String getUlicaDomLokal();

    String getMiastoPoczta();

    String getZIPCode();

    String getCity();

    String getNip();

    String getBDO();

    String getShopNumber();

    String getBankAccount();

    void setBankAccount(String account);

    void setBankName(String name);
}
