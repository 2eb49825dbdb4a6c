package unnamed;

// An editor of a warehouse (stock) document.
public interface WarehouseEditor extends DocumentEditor {
}
