/*
 * Describes a sale line as the line sorters and the document reload use it: its VAT rate, recipe
 * templates, active flag, item view, and setters for quantities, retail gross price and value.
 */
package unnamed;

// A line of the sale document an editor works on, as the line sorters see it: its VAT rate.
public interface SaleItem {

    TaxRates getTaxRates();

    // the recipe of a gastro line, read again when the document is reloaded
    void setRecipeTemplates(RecipeTemplateList recipeTemplates);

    // a printed line (VAT invoice printout: gastro lines merged per rate)
    boolean isActive();

    void setActive(boolean active);

    ItemView getItemView();

    void setItemView(ItemView itemView);

    void setQuantity(Amount quantity);

    void setCorrectedQuantity(Amount correctedQuantity);

    void setRetailPriceGross(Amount retailPriceGross);

    void setValue(Amount value);
}
