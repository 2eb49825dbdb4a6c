/*
 * Holds one connection from construction and closes it on every call to connectionLost, keeping no
 * other state.
 */
package unnamed;

// Closes a loyalty connection whose socket has failed.
public class ConnectionStateListener {

    private final LoyaltyConnection owner;

    public ConnectionStateListener(LoyaltyConnection owner) {
        this.owner = owner;
    }

    public void connectionLost() {
        owner.close();
    }
}
