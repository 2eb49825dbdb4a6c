/*
 * Only the code can change after creation; shop and workstation are fixed. The package-private
 * constructor leaves outside code to use CustomerQueryFactory.
 */
package unnamed;

// Search for a customer by code, made in a shop at a workstation.
public class CustomerQuery {

    private String code;
    private final String shop;
    private final String workstation;

    CustomerQuery(String code, String shop, String workstation) {
        this.code = code;
        this.shop = shop;
        this.workstation = workstation;
    }

    public String getCode() {
        return code;
    }

    /**
     * Replaces the code in place, so any holder of this query sees the new value.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getShop() {
        return shop;
    }

    public String getWorkstation() {
        return workstation;
    }
}
