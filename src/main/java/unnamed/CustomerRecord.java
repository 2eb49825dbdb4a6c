/*
 * Read-only view built by CustomerRecordFactory.create from an invoice party.
 */
package unnamed;

// The customer data printed on a document: name, address, tax id, code.
public interface CustomerRecord {

    String getName();

    String getAddress();

    String getTaxId();

    String getCode();
}
