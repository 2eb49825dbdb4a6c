/*
 * Carries one print job's data in package-private final fields, set once by the constructor; the
 * line list is untyped and kept as passed.
 */
package unnamed;

import java.util.List;

// One VAT invoice print job: the sale, its printed lines, seller, buyer, company, printer and the
// duplicate flag; the print data sources (CompanyDataSource, CustomerInfo, DocumentSource) hang on it.
public class SaleModule {

    final SaleDocument sale;
    final List<?> lines;
    final CustomerRecord seller;
    final CustomerRecord buyer;
    final CompanyRecord company;
    final String printerName;
    final boolean duplicate;

    public SaleModule(SaleDocument sale, List<?> lines, CustomerRecord seller, CustomerRecord buyer, CompanyRecord company,
            String printerName, boolean duplicate) {
        this.sale = sale;
        this.lines = lines;
        this.seller = seller;
        this.buyer = buyer;
        this.company = company;
        this.printerName = printerName;
        this.duplicate = duplicate;
    }
}
