/*
 * call loads the product's formula rows, passing 2 and ref, and turns the cursor into a list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

// Reads the recipe formulas of a product.
class GetFormulasForProductTask extends MarketDbTask<List<FormulaItem>> {
    private final ProductRef2 ref;

    GetFormulasForProductTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    List<FormulaItem> call() throws ServiceException {
        return toList(owner.loadFormulaList(2, ref));
    }

    /**
     * Reads rows until next returns false, wrapping each record in a lambda FormulaItem, then
     * closes the cursor; an empty cursor gives an empty list.
     */
    private static List<FormulaItem> toList(RecordCursor rows) {
        List<FormulaItem> list = new ArrayList<FormulaItem>();
        while (rows.next()) {
            // A fresh final local per row, so each item keeps its own record.
            final DataRecord row = rows.getRecord();
            list.add(() -> row);
        }
        rows.close();
        return list;
    }
}
