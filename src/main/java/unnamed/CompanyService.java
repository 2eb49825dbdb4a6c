/*
 * Declares one read of the central company record, which fails with StorageException.
 */
package unnamed;

// The central company (seller) data, read when invoices use central company data.
public interface CompanyService {

    CompanyRecord getCompany() throws StorageException;
}
