/*
 * Presents a LoyaltyDiscountRule's state as TransactionDetails by reading its code, source,
 * settings and context fields directly. Only the status message, the items and the discount depend
 * on that state. Every other getter returns a fixed empty, zero, false or constant value, and
 * applyDiscount throws on each call.
 */
package unnamed;

class TransactionInfo implements TransactionDetails {
    final LoyaltyDiscountRule info;

    TransactionInfo(LoyaltyDiscountRule newInfo){
        info = newInfo;
    }

    @Override
    public String getStatusMessage(){
        return info.code;
    }

    @Override
    public String getSubtitle(){
        return "";
    }

    @Override
    public DisplayMessage[] getItems(){
        // Messages appear only for a retryable source. DiscountSettings is built from the source
        // message and the context's messages on first use, then stored on the rule so later calls
        // reuse it.
        if (info.source != null){
            if (info.source.isRetryable()){
                if (info.settings == null)
                    info.settings = new DiscountSettings(info.context,info.source.getMessage(),info.context.messages);
                return info.settings.getMessages();
            }
        }
        return new DisplayMessage[0];
    }

    @Override
    public Amount getDiscount(){
        if (info.source != null){
            // For a final source, the transaction id is converted to an Amount; otherwise, or with
            // no source, the result is zero.
            if (info.source.isFinal()){
                return AmountFactory.of(info.source.getTransactionId().longValue());
            }
        }
        return AmountFactory.ZERO;
    }

    @Override
    public RecordCursor getResponses(){
        // Returns an empty cursor on every call.
        return RecordUtils.toCursor(new DataRecord[0]);
    }

    @Override
    public String getTitle(){
        return "";
    }

    @Override
    public String getDescription(){
        return "";
    }

    @Override
    public String getCode(){
        return "";
    }

    @Override
    public String getLabel(){
        return "";
    }

    @Override
    public String getHint(){
        return "";
    }

    @Override
    public Amount getTotal(){
        return AmountFactory.ZERO;
    }

    @Override
    public boolean isDiscounted(){
        return false;
    }

    @Override
    public boolean isCancelable(){
        return false;
    }

    @Override
    public boolean isAvailable(){
        return false;
    }

    @Override
    public boolean isPrinted(){
        return false;
    }

    @Override
    public boolean isExpired(){
        return false;
    }

    @Override
    public boolean isRequired(){
        return false;
    }

    @Override
    public boolean isVisible(){
        return false;
    }

    @Override
    public boolean isEnabled(){
        return false;
    }

    @Override
    public boolean isLocked(){
        return false;
    }

    @Override
    public boolean isOnline(){
        return true;
    }

    @Override
    public String getVendor(){
        return "Comarch";
    }

    @Override
    public AppliedDiscount applyDiscount(Callback connection) throws RuleException{
        // Throws on every call, so no discount can be applied through this object.
        throw new RuleException();
    }

    @Override
    public boolean isOffline(){
        return false;
    }

    @Override
    public PaymentEntry getPayment(){
        return null;
    }

    @Override
    public boolean isClosed(){
        return false;
    }

    @Override
    public LoyaltySystemType getType(){
        return LoyaltySystemType.Comarch;
    }
}
