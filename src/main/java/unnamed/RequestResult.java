/*
 * Besides the derived amounts, getResponse exposes the raw response record, and hasFailed marks a
 * failed request.
 */
package unnamed;

// The loyalty server's answer for one line: points, rewards, discount and totals.
public interface RequestResult {

    Amount getPoints();

    DisplayMessage[] getRewards();

    Amount getDiscount();

    DataRecord getResponse();

    boolean hasFailed();

    Amount getBalance();

    Amount getTotal();

    Amount getChange();
}
