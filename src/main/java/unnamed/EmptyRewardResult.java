/*
 * Supplies a RewardResult with no messages, zero value, count 0 and not applied.
 * LoyaltyTransaction.createRewards returns it for every product.
 */
package unnamed;

class EmptyRewardResult implements RewardResult {
    final LoyaltyTransaction owner;
    EmptyRewardResult(LoyaltyTransaction newOwner){
        owner = newOwner;
    }

    @Override
    public DisplayMessage[] getMessages(){
        // Returns a fresh zero-length array, so callers can iterate without a null check.
        return new DisplayMessage[0];
    }

    @Override
    public boolean isApplied(){
        return false;
    }

    @Override
    public Amount getValue(){
        return AmountFactory.ZERO;
    }

    @Override
    public int getCount(){
        return 0;
    }
}
