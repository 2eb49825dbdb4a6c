/*
 * Lets the child lists of RecipeTemplateNode hold any entry that can name its product.
 */
package unnamed;

// A recipe template entry: the product it stands for (ingredients and template nodes implement it).
public interface RecipeTemplateList {

    RecipeProduct getTemplate();
}
