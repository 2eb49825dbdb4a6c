/*
 * Turns the totalizer lists of a record into one text and back. The two format methods read an
 * optional list field and hand it to format. The two parse methods both call the same parse, so
 * tank and hose entries share one layout. The round trip loses detail: barcode and name are
 * dropped on writing, and on reading every value except ProductId comes back as a String, with any
 * ';' and '|' in a value already turned into ',' and '/'.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DocumentField;
import unnamed.IdentifierFactories;
import unnamed.ProductRef2;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.ValueType;

/**
 * The tank and hose totalizers of a station-state document as the text kept in its description:
 * one entry per totalizer, entries joined by '|', each entry its fields as name=value joined by
 * ';' (ProductId as its number). Reading the text back adds the product's barcode and name.
 */
final class TotalizerBuilder {

    private TotalizerBuilder() {
    }

    static String formatTankTotalizers(DataRecord source) throws RecordException {
        return format(source.hasValue("TankTotalizers") ? source.getList("TankTotalizers") : null);
    }

    static String formatHoseTotalizers(DataRecord source) throws RecordException {
        return format(source.hasValue("HoseTotalizers") ? source.getList("HoseTotalizers") : null);
    }

    static RecordList parseTankTotalizers(String text, ArrayList<ProductEntry> products) {
        return parse(text, products);
    }

    static RecordList parseHoseTotalizers(String text, ArrayList<ProductEntry> products) {
        return parse(text, products);
    }

    private static String format(RecordList entries) {
        StringBuilder sb = new StringBuilder();
        // A null list, as when the field is absent, gives an empty string, the same as an empty
        // list.
        for (int i = 0; entries != null && i < entries.size(); i++) {
            if (i > 0) {
                sb.append('|');
            }
            boolean first = true;
            for (Iterator<DocumentField> it = ((DataRecord) entries.get(i)).fieldIterator(); it.hasNext();) {
                DocumentField f = it.next();
                // Barcode and name are skipped because parse restores them from the product list.
                // Null values are left out so no "null" text is written.
                if (f.getName().equals("ProductBarcode") || f.getName().equals("ProductName") || f.getValue() == null) {
                    continue;
                }
                // A product reference is stored as its integer id, e.g. ProductId=7.
                Object v = f.getValue() instanceof ProductRef2 ? Integer.valueOf(IdentifierFactories.create().getIntValue((ProductRef2) f.getValue()))
                        : f.getValue();
                // Separator characters inside a value are replaced so the text still splits
                // correctly; parse does not undo the change.
                sb.append(first ? "" : ";").append(f.getName()).append('=').append(v.toString().replace(';', ',').replace('|', '/'));
                first = false;
            }
        }
        return sb.toString();
    }

    private static RecordList parse(String text, ArrayList<ProductEntry> products) {
        DataList list = new DataList(ValueType.STRUCT);
        // Without this check, "".split would give one empty entry and so one empty map; here an
        // empty format result reads back as no totalizers.
        if (text == null || text.isEmpty()) {
            return list;
        }
        for (String entry : text.split("\\|")) {
            DataMap m = new DataMap();
            for (String field : entry.split(";")) {
                int eq = field.indexOf('=');
                // Fields without '=' or with an empty name are dropped. A value may itself contain
                // '=', because only the first one splits the field.
                if (eq <= 0) {
                    continue;
                }
                String name = field.substring(0, eq);
                String value = field.substring(eq + 1);
                if (name.equals("ProductId")) {
                    // A non-numeric ProductId throws NumberFormatException out of parse.
                    int id = Integer.parseInt(value.trim());
                    m.put(name, IdentifierFactories.create().createIntIdentifier(id));
                    // Every matching product is applied, so with duplicate ids the last one's
                    // barcode and name win; with no match both fields stay absent.
                    for (ProductEntry p : products) {
                        if (p.getProductId() == id) {
                            m.put("ProductBarcode", p.getBarcode());
                            m.put("ProductName", p.getName());
                        }
                    }
                } else {
                    m.put(name, value);
                }
            }
            list.add(m);
        }
        return list;
    }
}
