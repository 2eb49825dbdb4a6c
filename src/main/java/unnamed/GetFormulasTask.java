package unnamed;

import java.util.ArrayList;
import java.util.List;

// Reads all recipe formulas. Runs on its own thread and always signals the callback.
class GetFormulasTask implements Runnable {
    final MarketPremiumDbController owner;
    private final Callback callback;
    List<FormulaDefinition> result;
    ServiceException error;

    GetFormulasTask(MarketPremiumDbController owner, Callback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = toList(owner.loadFormulaList(1, null));
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }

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
