package unnamed;

// A recipe formula (FormulaDao records).
public interface FormulaDefinition {
}
