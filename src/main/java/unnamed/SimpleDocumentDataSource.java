/*
 * Four read-only values: the document number and the net, gross and change amounts.
 */
package unnamed;

// The few values of a sale a short printout needs.
public interface SimpleDocumentDataSource {

    String getDocumentNumber();

    Amount getNetTotal();

    Amount getGrossTotal();

    Amount getChange();
}
