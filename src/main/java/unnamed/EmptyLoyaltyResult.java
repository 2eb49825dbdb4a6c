/*
 * Supplies a placeholder LoyaltyResult with a zero amount, an empty message, transaction id 0 and
 * false for every status flag. LoyaltyTransaction uses it when no card answer exists or a request
 * fails.
 */
package unnamed;

class EmptyLoyaltyResult implements LoyaltyResult {
    final LoyaltyTransaction owner;
    EmptyLoyaltyResult(LoyaltyTransaction newOwner){
        owner = newOwner;
    }

    @Override
    public Amount getAmount(){
        return AmountFactory.ZERO;
    }

    @Override
    public String getMessage(){
        return new String("");
    }

    @Override
    public boolean isSuccess(){
        // Because this is false, the interface's default isValid also reports false.
        return false;
    }

    @Override
    public boolean isRetryable(){
        return false;
    }

    @Override
    public Long getTransactionId(){
        return new Long(0L);
    }

    @Override
    public boolean isFinal(){
        return false;
    }

}
