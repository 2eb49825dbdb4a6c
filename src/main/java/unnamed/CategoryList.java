/*
 * Read-only category contract with indexed values. toRecord rebuilds the record shape that
 * CategoryFactory.create reads, so a list can be turned into a record and back.
 */
package unnamed;

// A product category (e.g. colour, size) with its list of values.
public interface CategoryList {

    // One value of the category.
    interface Value {

        ProductRef2 getRef();

        String getName();
    }

    String getName();

    int size();

    Value get(int index);

    // the category as a record: Name and CategoryValues (CategoryValueId, Name)
    default DataRecord toRecord() {
        DataList values = new DataList(ValueType.STRUCT);
        // Values keep their index order, and an empty category gives an empty CategoryValues list.
        for (int i = 0; i < size(); i++) {
            DataMap value = new DataMap();
            value.put("CategoryValueId", get(i).getRef());
            value.put("Name", get(i).getName());
            values.add(value);
        }
        DataMap rec = new DataMap();
        rec.put("Name", getName());
        rec.put("CategoryValues", values);
        return rec;
    }
}
