/*
 * call only boxes the number the controller returns and, unlike the other controller tasks,
 * declares no checked exception.
 */
package unnamed;

// The last document number the controller read at start. Runs on its own thread and always signals the callback.
class GetLastDocNumberTask extends MarketDbTask<Integer> {

    GetLastDocNumberTask(MarketPremiumDbController owner, Callback callback) {
        super(owner, callback);
    }

    @Override
    Integer call() {
        return Integer.valueOf(owner.getLastDocNumber());
    }
}
