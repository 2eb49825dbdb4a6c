package unnamed;

// A recipe formula (FormulaDao records).
public interface FormulaDefinition {

    // The formula row (Ingredient: PacketId, IngredientId, Name, Quantity, Type, IsAuto).
    DataRecord getRecord();
}
