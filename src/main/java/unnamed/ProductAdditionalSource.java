/*
 * Most reads take a product id and return a DataRecord; findProducts returns every match for a
 * code. getZeroVatRate takes no argument, and checkCode returns a list of results for a QR code.
 * All reads fail with ProductAdditionalException.
 */
package unnamed;

import java.util.List;

// Product, assortment, unit, category and VAT-rate reads for the product windows (ProductAdditionalDsAdapter).
public interface ProductAdditionalSource {

    DataRecord getProduct(ProductRef2 prodId) throws ProductAdditionalException;

    DataRecord[] findProducts(String code) throws ProductAdditionalException;

    DataRecord getAssortment(ProductRef2 prodId) throws ProductAdditionalException;

    DataRecord getUnit(ProductRef2 prodId) throws ProductAdditionalException;

    DataRecord getCategory(ProductRef2 prodId) throws ProductAdditionalException;

    TaxRates getZeroVatRate() throws ProductAdditionalException;

    List<CodeCheckResult> checkCode(String qrCode) throws ProductAdditionalException;
}
