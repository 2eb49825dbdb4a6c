/*
 * Hands the cashier list to PeriodTask as its key, along with the period bounds; call then reads
 * those operators' receipts between from and to as a cursor.
 */
package unnamed;

import java.util.List;

// The cashiers' receipts in a period (CashDeskService.getItemCursorForCashiers).
class ItemCursorTask extends PeriodTask<List<ProductRef2>, RecordCursor> {

    ItemCursorTask(CashDeskService service, Callback latch, List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) {
        super(service, latch, from, to, cashier);
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readReceiptsByOperators(key, from, to);
    }
}
