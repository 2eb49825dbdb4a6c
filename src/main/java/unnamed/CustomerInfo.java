/*
 * Adapts a customer record plus an optional details object to the CustomerSource interface. Name,
 * address, code and both tax identifiers come from the record, which must be non-null. City,
 * country, postal code, street and house number come from the details object, and each of them
 * falls back to an empty string when no details were given.
 */
package unnamed;

public class CustomerInfo implements CustomerSource {

    private CustomerRecord customerRecord = null;
    /**
     * May be null; every address getter below checks it before use.
     */
    private CustomerDetails customerDetails = null;

    CustomerInfo(SaleModule saleModule, CustomerRecord customerRecord, CustomerDetails customerDetails) {
        this.saleModule = saleModule;
        this.customerRecord = customerRecord;
        this.customerDetails = customerDetails;
    }

    @Override
    public String getName() {
        return customerRecord.getName();
    }

    @Override
    public String getAddress() {
        return customerRecord.getAddress();
    }

    @Override
    public String getTaxId() {
        return customerRecord.getTaxId();
    }

    /**
     * Always empty: no comment is taken from either the record or the details.
     */
    @Override
    public String getComment() {
        return "";
    }

    @Override
    public String getCode() {
        return customerRecord.getCode();
    }

    /**
     * Reads the same record field as getTaxId, so both methods give identical results.
     */
    @Override
    public String getVatId() {
        return customerRecord.getTaxId();
    }

    @Override
    public String getCity() {
        if (customerDetails != null) {
            return customerDetails.getCity();
        }
        return "";
    }

    @Override
    public String getCountry() {
        if (customerDetails != null) {
            return customerDetails.getCountry();
        }
        return "";
    }

    @Override
    public String getPostalCode() {
        if (customerDetails != null) {
            return customerDetails.getPostalCode();
        }
        return "";
    }

    @Override
    public String getStreet() {
        if (customerDetails != null) {
            return customerDetails.getStreet();
        }
        return "";
    }

    @Override
    public String getHouseNumber() {
        if (customerDetails != null) {
            return customerDetails.getHouseNumber();
        }
        return "";
    }
    final SaleModule saleModule;
}
