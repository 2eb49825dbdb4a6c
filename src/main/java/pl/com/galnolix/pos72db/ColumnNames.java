package pl.com.galnolix.pos72db;

// Keys of the stored list-column settings.
public class ColumnNames {

    // the columns of the order editor
    public static final String ORDER_COLUMNS = "OrderColumns";
}
