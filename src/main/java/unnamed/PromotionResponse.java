/*
 * Pairs each value with a has-check that tells whether the server supplied that value.
 */
package unnamed;

import java.math.BigDecimal;

// The loyalty server's answer about one product: points, discount and reward data, each optional.
public interface PromotionResponse {

    boolean hasPoints();

    BigDecimal getPoints();

    boolean hasDiscount();

    BigDecimal getDiscount();

    boolean hasRewards();

    DataRecord getRewardData();
}
