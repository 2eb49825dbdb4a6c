package unnamed;

// The categories as the category windows list them.
public interface CategoryView {
}
