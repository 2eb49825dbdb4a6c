/*
 * Holds one PosContext, fixed at construction, and returns it unchanged through getContext. It
 * keeps no other state and copies nothing.
 */
package unnamed;

/**
 * The sale context as seen by loyalty responses and cashier events: attached to a loyalty response
 * it is told of its changes; in an event it names the context the event came from.
 */
public class PosContextSnapshot {

    private final PosContext context;

    public PosContextSnapshot(PosContext context) {
        this.context = context;
    }

    public PosContext getContext() {
        return context;
    }
}
