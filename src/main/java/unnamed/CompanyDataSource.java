/*
 * Exposes one company record through CompanyDataSourceInterface by handing each accessor to the
 * matching getter of the record given to the constructor. Nothing is cached or converted, so every
 * call reads the record's current value.
 */
package unnamed;

public class CompanyDataSource implements CompanyDataSourceInterface {

    /**
     * Held by reference and never null-checked here, so the constructor needs a non-null record or
     * every accessor throws NullPointerException.
     */
    CompanyRecord company;

    CompanyDataSource (SaleModule saleModule, CompanyRecord company) {
        this.saleModule = saleModule;
        this.company = company;
    }
    
    @Override
    public String name() {
        return company.getName();
    }

    @Override
    public String street() {
        return company.getUlicaDomLokal();
    }

    @Override
    public String postCity() {
        return company.getMiastoPoczta();
    }

    @Override
    public String zipCode() {
        return company.getZIPCode();
    }

    @Override
    public String city() {
        return company.getCity();
    }

    @Override
    public String nip() {
        return company.getNip();
    }
    
    @Override
    public String bankAccount() {
        return company.getBankAccount();
    }
    
    @Override
    public String bdo() {
        return company.getBDO();
    }
    final SaleModule saleModule;
}
