/*
 * The base of recipe tree entries that carry a child list; subclasses supply getTemplate.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

// A recipe template entry with the entries of its own template under it (a recipe tree).
public abstract class RecipeTemplateNode implements RecipeTemplateList {

    private List<RecipeTemplateList> children = new ArrayList<RecipeTemplateList>();

    public void setChildren(List<RecipeTemplateList> children) {
        // A null argument is replaced by a new empty list, so children is never null.
        this.children = children != null ? children : new ArrayList<RecipeTemplateList>();
    }
}
