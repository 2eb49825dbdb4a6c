/*
 * Base listener whose onItemChanged ignores every change, for subclasses to inherit.
 */
package unnamed;

abstract class NoOpListener implements ItemChangeListener {

    @Override 
    public void onItemChanged(ProductRef2 id) {

    }
}
