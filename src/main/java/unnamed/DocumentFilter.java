package unnamed;

// Which documents the cashier cursors of a DataService list; the code names no constant of it.
public enum DocumentFilter {
}
