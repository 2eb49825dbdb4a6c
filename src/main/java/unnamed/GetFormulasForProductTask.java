package unnamed;

import java.util.ArrayList;
import java.util.List;

// Reads the recipe formulas of a product. Runs on its own thread and always signals the callback.
class GetFormulasForProductTask implements Runnable {
    final MarketPremiumDbController owner;
    private final ProductRef2 ref;
    private final Callback callback;
    List<FormulaItem> result;
    ServiceException error;

    GetFormulasForProductTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        this.owner = owner;
        this.ref = ref;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = toList(owner.loadFormulaList(2, ref));
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }

    private static List<FormulaItem> toList(RecordCursor rows) {
        List<FormulaItem> list = new ArrayList<FormulaItem>();
        while (rows.next()) {
            final DataRecord row = rows.getRecord();
            list.add(() -> row);
        }
        rows.close();
        return list;
    }
}
