/*
 * Three independent flags, so any mix of changes can be reported in one answer.
 */
package unnamed;

// What changed on the loyalty server since the last call: customer info, messages, balance.
public interface RefreshFlags {

    boolean isInfoChanged();

    boolean areMessagesChanged();

    boolean isBalanceChanged();
}
