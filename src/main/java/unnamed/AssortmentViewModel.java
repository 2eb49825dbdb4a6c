package unnamed;

// The assortment form model of the back office.
public interface AssortmentViewModel {
}
