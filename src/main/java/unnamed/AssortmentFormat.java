package unnamed;

// Display format of the assortment list.
public interface AssortmentFormat {
}
