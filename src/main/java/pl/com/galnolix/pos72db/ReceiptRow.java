/*
 * Adds PosId and ReceiptId accessors to RowEntity for subclasses. The setters accept null, and the
 * getters convert the stored value through getInt, giving null when the column is unset.
 */
package pl.com.galnolix.pos72db;

/** A row of a receipt's table: one with the PosId and ReceiptId of its receipt. */
public abstract class ReceiptRow extends RowEntity {

    ReceiptRow(String table, String identity, String... keys) {
        super(table, identity, keys);
    }

    public void setPosId(Integer value) {
        set("PosId", value);
    }

    public Integer getPosId() {
        return getInt("PosId");
    }

    public void setReceiptId(Integer value) {
        set("ReceiptId", value);
    }

    public Integer getReceiptId() {
        return getInt("ReceiptId");
    }
}
