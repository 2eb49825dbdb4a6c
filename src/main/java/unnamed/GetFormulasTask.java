/*
 * The same loader as the per-product task, called with 1 and no product; the rows are copied into
 * a list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

// Reads all recipe formulas.
class GetFormulasTask extends MarketDbTask<List<FormulaDefinition>> {

    GetFormulasTask(MarketPremiumDbController owner, Callback callback) {
        super(owner, callback);
    }

    @Override
    List<FormulaDefinition> call() throws ServiceException {
        return toList(owner.loadFormulaList(1, null));
    }

    /**
     * Each record becomes a FormulaDefinition lambda; the cursor is closed once the rows are used
     * up.
     */
    private static List<FormulaDefinition> toList(RecordCursor rows) {
        List<FormulaDefinition> list = new ArrayList<FormulaDefinition>();
        while (rows.next()) {
            final DataRecord row = rows.getRecord();
            list.add(() -> row);
        }
        rows.close();
        return list;
    }
}
