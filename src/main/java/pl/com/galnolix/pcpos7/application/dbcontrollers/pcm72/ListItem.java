/*
 * A small value holder: the id and the column are fixed when it is created, and only the value can
 * be replaced later through setValue.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

// One numbered field of a document: field id, its Dok column and its value.
class ListItem {

    private final int id;
    private final String column;
    /**
     * The only mutable field; it may hold null.
     */
    private Object value;

    ListItem(int id, String column, Object value) {
        this.id = id;
        this.column = column;
        this.value = value;
    }

    int getId() {
        return id;
    }

    String getColumn() {
        return column;
    }

    Object getValue() {
        return value;
    }

    void setValue(Object value) {
        this.value = value;
    }
}
