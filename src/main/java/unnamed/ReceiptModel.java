package unnamed;

// A document read for viewing (a recipe, from the recipe list).
public interface ReceiptModel extends Receipt {
}
