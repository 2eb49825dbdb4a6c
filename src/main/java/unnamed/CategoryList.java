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
}
