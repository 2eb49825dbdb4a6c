/*
 * Each call to add turns one record into one PatternGroup and appends it, so groups keep the order
 * in which records arrive. A record whose item list is empty still yields an empty group.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

import unnamed.AmountFactory;
import unnamed.DataRecord;
import unnamed.RecordException;
import unnamed.RecordList;

/**
 * Groups the transfer patterns received from the exchange engine. A record has the form of a
 * recipe record: PacketExtId (the income product), IngredientName (the pattern name) and
 * IngredientItems, each with IngredientExtId (an outcome product), Quantity and value.
 */
class PatternIndex {
    final ArrayList<PatternGroup> groups = new ArrayList<PatternGroup>();

    void add(DataRecord record) throws RecordException {
        Integer income = record.getInteger("PacketExtId");
        PatternGroup group = new PatternGroup(income);
        RecordList items = record.getList("IngredientItems");
        for (int i = 0; i < items.size(); i++) {
            DataRecord item = (DataRecord) items.get(i);
            TransferPattern p = new TransferPattern();
            // Every pattern of a record gets the same name, the record's IngredientName.
            p.name = record.getString("IngredientName");
            p.income = new PatternSide(income);
            // The item's quantity and value go to the income side. The outcome side gets only the
            // item's external id, and both sides start without a local product.
            p.income.quantity = AmountFactory.of(item.getDecimal("Quantity"));
            p.income.value = AmountFactory.of(item.getDecimal("value"));
            p.outcome = new PatternSide(item.getInteger("IngredientExtId"));
            group.patterns.add(p);
        }
        groups.add(group);
    }
}
