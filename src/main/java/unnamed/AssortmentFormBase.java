/*
 * Index-based list: getAssortmentCount gives how many items getAssortment(index) reaches.
 */
package unnamed;

// The assortments an assortment form lists (MiniMarketDatabase's data cache).
public interface AssortmentFormBase extends AssortmentViewModel {

    int getAssortmentCount();

    AssortmentItem getAssortment(int index);
}
