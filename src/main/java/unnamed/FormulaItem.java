package unnamed;

// A recipe formula line of a product.
public interface FormulaItem {

    // The formula row (Ingredient: PacketId, IngredientId, Name, Quantity, Type, IsAuto).
    DataRecord getRecord();
}
