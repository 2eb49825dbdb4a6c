/*
 * A read-only view; the messages are display texts for the rewards.
 */
package unnamed;

// Rewards the loyalty server gave for a receipt: messages, applied flag, value and count.
public interface RewardResult {

    DisplayMessage[] getMessages();

    boolean isApplied();

    Amount getValue();

    int getCount();
}
