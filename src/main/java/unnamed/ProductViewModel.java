package unnamed;

// The product list model shown by the product browsing and document forms.
public interface ProductViewModel {

    // Reloads the product list.
    void refresh();
}
