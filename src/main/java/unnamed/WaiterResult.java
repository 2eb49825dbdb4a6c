/*
 * Answers result queries from a ResponseWaiter's response, error and rewards, and returns zero or
 * empty defaults when no response has arrived.
 */
package unnamed;

class WaiterResult implements RequestResult {
    final ResponseWaiter owner;

    WaiterResult(ResponseWaiter newOwner){
        owner = newOwner;
    }

    @Override
    public Amount getPoints(){
        // Points are converted to an Amount through longValue; a missing response or missing
        // points gives zero.
        if ((owner.response != null) && owner.response.hasPoints())
            return AmountFactory.of(owner.response.getPoints().longValue());
        return AmountFactory.ZERO;
    }

    @Override
    public DisplayMessage[] getRewards(){
        if (owner.response != null){
            if (owner.response.hasRewards()){
                // Reward messages are built once from the response's reward data and the
                // transaction's messages, then stored on the waiter.
                if (owner.rewards == null){
                    owner.rewards = new DiscountSettings(owner.owner,owner.response.getRewardData(),owner.owner.messages);
                }
                return owner.rewards.getMessages();
            }else
                return new DisplayMessage[0];
        }
        // Without a response, a single dialog line shows the error message if there is one,
        // otherwise the transaction's status message.
        DisplayMessage m = null;
        String[] ms = null;
        if (owner.error != null){
            ms = new String[1];
            ms[0] = owner.error.getMessage();
        }else{
            ms = new String[1];
            ms[0] = owner.owner.statusMessage;
        }
        m = new MessageResult(owner.owner,ms,'d');
        return new DisplayMessage[]{m};
    }

    @Override
    public Amount getDiscount(){
        if ((owner.response != null) && owner.response.hasDiscount())
            return AmountFactory.of(owner.response.getDiscount().longValue());
        return AmountFactory.ZERO;
    }

    @Override
    public DataRecord getResponse(){
        // Returns a new empty DataMap on each call, not the worker's response.
        return new DataMap();
    }

    @Override
    public boolean hasFailed(){
        return false;
    }

    @Override
    public Amount getBalance(){
        return AmountFactory.ZERO;
    }

    @Override
    public Amount getTotal(){
        return AmountFactory.ZERO;
    }

    @Override
    public Amount getChange(){
        return AmountFactory.ZERO;
    }
}
