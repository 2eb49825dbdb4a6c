package unnamed;

// The operators of the station, read one by one; closed after use.
public interface CashierCollection {

    int size();

    ProductRef2 getRef(int i) throws DataException;

    String getName(int i) throws DataException;

    void close();
}
