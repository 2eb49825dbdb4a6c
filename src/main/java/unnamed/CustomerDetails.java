/*
 * Mutable bean of five address strings. Each starts as "", so an unfilled field reads as empty
 * rather than null; setters store any value given, null included.
 */
package unnamed;

/** The address parts of a customer (filled by the invoice editor). */
public class CustomerDetails {

    /**
     * Plain fields; the setters do no validation or trimming.
     */
    private String city = "";
    private String country = "";
    private String postalCode = "";
    private String street = "";
    private String houseNumber = "";

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }
}
