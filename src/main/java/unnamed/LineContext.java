package unnamed;

// The sale a loyalty rule set is told about when a line is created or updated.
public interface LineContext {
}
