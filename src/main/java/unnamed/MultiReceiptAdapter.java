/*
 * Concrete item change listener that inherits the no-op handler unchanged.
 */
package unnamed;

class MultiReceiptAdapter extends NoOpListener {

}
