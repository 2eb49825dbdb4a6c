/*
 * Read-only lines and flags; MessageResult is the implementation that DiscountSettings builds.
 */
package unnamed;

// Lines of a loyalty message shown to the cashier: centred, as a dialog, or printable.
public interface DisplayMessage {

    String[] getLines();

    boolean isCentered();

    boolean isDialog();

    boolean isPrintable();
}
