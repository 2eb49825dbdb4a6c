/*
 * Checks product stock through the application's ProductSource singleton and turns storage
 * failures into a false result.
 */
package unnamed;

import java.util.logging.Level;
import pl.com.galnolix.pcpos7.application.main.AppSettings;

public class StockChecker {

    /**
     * Only the six listed source type codes are checked; any other sourceType returns true without
     * reading stock.
     */
    public static boolean checkStockForSale(ProductRef2 productRef, Amount forAmount, int sourceType, MessageDialog messageDialog) {
        ProductSource productSource = AppSettings.getInstance().getProductSource();
        switch (sourceType) {
            case 10:
            case 1007:
            case 1009:
            case 1010:
            case 1013:
            case 1015:
                try {
                    if (forAmount == null) {
                        forAmount = AmountFactory.ZERO;
                        Amount productStock = productSource.getStock(productRef);
                        if (forAmount.compareTo(productStock) > 0 && productStock.isPositive()) {
                            forAmount = productStock;
                        }
                    }

                    // When stock is short, the user sees a dialog with the current stock appended
                    // to its text, and the check fails.
                    if (!productSource.hasStock(productRef, forAmount)) {
                        messageDialog.show("Brak wystarczającej ilości towaru na stanie",
                            "Brak wystarczajacej ilości towaru na stanie. Dostępny stan: " + productSource.getStock(productRef));

                        return false;
                    }
                } catch (StorageException ex) {
                    // A StorageException is logged and printed, and is treated as insufficient
                    // stock.
                    AppSettings.getLogger().log(Level.SEVERE, Messages.getBundle().getString("Błąd podczas wczytywaniu stanu towaru"));
                    ex.printStackTrace();
                    return false;
                }
        }

        return true;
    }

    public static boolean isStockAvailable(ProductRef2 productRef, Amount forAmount) {
        ProductSource productSource = AppSettings.getInstance().getProductSource();

        try {
            // Unlike checkStockForSale, this shows no dialog and ignores source type. Storage
            // errors also give false.
            return productSource.hasStock(productRef, forAmount);
        } catch (StorageException e) {
            e.printStackTrace();
            return false;
        }
    }
}
