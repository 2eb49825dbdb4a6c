/*
 * Index-based access to the station's operators. getRef and getName may fail per row with
 * DataException, and close is called once use ends.
 */
package unnamed;

// The operators of the station, read one by one; closed after use.
public interface CashierCollection {

    int size();

    ProductRef2 getRef(int i) throws DataException;

    String getName(int i) throws DataException;

    // The cashier with that id; null when there is none.
    Cashier find(ProductRef2 id);

    void close();
}
