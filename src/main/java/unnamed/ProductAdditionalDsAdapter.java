/*
 * Supplies product-side lookups from a DataService behind the ProductAdditionalSource interface:
 * products, assortment, unit, category, the zero VAT rate and code checks. Failures become
 * ProductAdditionalException with a localized message chosen by what was being read, keeping the
 * original as the cause. findProducts resolves a code to ids, then loads each product in turn.
 * getZeroVatRate scans the service's VAT rates, and checkCode hands the code and shop id to
 * CodeChecker.
 */
package unnamed;

import java.util.List;

import pl.com.galnolix.pcpos7.application.main.CodeChecker;

class ProductAdditionalDsAdapter implements ProductAdditionalSource {

    private DataService service = null;

    ProductAdditionalDsAdapter(DataService service) {
        this.service = service;
    }

    /**
     * Service and lookup failures map to the same product-read message; only the wrapped cause
     * tells them apart.
     */
    @Override
    public DataRecord getProduct(final ProductRef2 prodId) throws ProductAdditionalException {
        try {
            return service.getProduct(prodId);
        } catch (ServiceException ex) {
            throw new ProductAdditionalException(Messages.getBundle().getString("TProductAdditionalDsAdapter.Blad_odczytu_towaru"), ex);
        } catch (ProductLookupException ex) {
            throw new ProductAdditionalException(Messages.getBundle().getString("TProductAdditionalDsAdapter.Blad_odczytu_towaru"), ex);
        }
    }

    @Override
    public DataRecord[] findProducts(String code) throws ProductAdditionalException {
        try {
            // If any single getProduct throws, the whole call fails and no partial array is
            // returned; an empty id array gives an empty record array.
            final ProductRef2[] ids = service.findProductIds(code);
            final DataRecord[] recs = new DataRecord[ids.length];
            for (int i = 0; i < ids.length; i++) {
                recs[i] = service.getProduct(ids[i]);
            }

            return recs;
        } catch (ServiceException ex) {
            throw new ProductAdditionalException(Messages.getBundle().getString("TProductAdditionalDsAdapter.Blad_odczytu_towaru"), ex);
        } catch (ProductLookupException ex) {
            throw new ProductAdditionalException(Messages.getBundle().getString("TProductAdditionalDsAdapter.Blad_odczytu_towaru"), ex);
        }
    }

    @Override
    public DataRecord getAssortment(ProductRef2 prodId) throws ProductAdditionalException {
        try {
            return service.getAssortment(prodId).toRecord();
        } catch (ServiceException ex) {
            throw new ProductAdditionalException(Messages.getBundle().getString("TProductAdditionalDsAdapter.Blad_odczytu_asortymentu"), ex);
        } catch (ProductLookupException ex) {
            throw new ProductAdditionalException(Messages.getBundle().getString("TProductAdditionalDsAdapter.Blad_odczytu_asortymentu"), ex);
        }
    }

    @Override
    public DataRecord getUnit(ProductRef2 prodId) throws ProductAdditionalException {
        try {
            return service.getUnit(prodId).toRecord();
        } catch (ServiceException ex) {
            throw new ProductAdditionalException(Messages.getBundle().getString("TProductAdditionalDsAdapter.Blad_odczytu_jednostki_miary"), ex);
        }
    }

    @Override
    public DataRecord getCategory(ProductRef2 prodId) throws ProductAdditionalException {
        try {
            return service.getCategory(prodId).toRecord();
        } catch (ServiceException ex) {
            throw new ProductAdditionalException(Messages.getBundle().getString("TProductAdditionalDsAdapter.Blad_odczytu_kategorii"), ex);
        } catch (ProductLookupException ex) {
            throw new ProductAdditionalException(Messages.getBundle().getString("TProductAdditionalDsAdapter.Blad_odczytu_kategorii"), ex);
        }
    }

    @Override
    public TaxRates getZeroVatRate() throws ProductAdditionalException {
        TaxRates foundVatRate = null;

        final CashierChangeListener cursor = service.getVatRates().iterator();
        while (cursor.hasNext()) {
            DataRecord rate = (DataRecord) cursor.next();
            if (rate == null) {
                // koniec kursora
                break;
            }
            TaxRates vatRate = TaxRatesFactory.create(rate);

            // Inactive rates are skipped even at zero. For example, an inactive 0 rate followed by
            // an active 0 rate returns the second one.
            if (!vatRate.isInactive() && vatRate.getRate().compareTo(AmountFactory.ZERO) == 0) {
                foundVatRate = vatRate;
                break;
            }
        }

        // Reached when no active zero rate exists, which includes an empty rate list.
        if (foundVatRate == null) {
            throw new ProductAdditionalException("Brak stawki vat o wartości 0");
        }

        return foundVatRate;
    }

    @Override
    public List<CodeCheckResult> checkCode(String qrCode) throws ProductAdditionalException {
        // A fresh Callback goes to each check. Any exception from reading the shop id or from
        // CodeChecker, checked or runtime, becomes ProductAdditionalException.
        Callback printOptions = new Callback();

        try {

            return CodeChecker.check(qrCode, service.getShopId(), printOptions);

        } catch (Exception ex) {
            throw new ProductAdditionalException("Bład kontrroli kodu", ex);
        }
    }

}
