/*
 * Runs one loyalty session against a LoyaltyService and turns each card, current-state or empty
 * request into a LoyaltyDiscountRule outcome. The constructor loads rule info, response messages
 * and balance in that order, each in its own try, so one failure does not stop the others. After a
 * card is processed, getFlags decides which of those three cached values to reload. The cached
 * loyaltyInfo is passed into each outcome built by processTransaction and processCurrent, and the
 * load methods and setFinished are synchronized on the instance.
 */
package unnamed;

import java.math.BigDecimal;

import pl.com.galnolix.pinpad.IPinpad;
import pl.com.galnolix.pinpad.IPinpad.IPinpadVerifyInfo;
import pl.com.galnolix.pinpad.TFactoryPinpad;

public  class LoyaltyTransaction implements LoyaltySystem {
	boolean processed = false;
	RuleSource loyaltyInfo = null;
	ResponseMessages messages = new ResponseMessages(this);
	BigDecimal balance = null;
    boolean online = true;
    Amount totalValue = AmountFactory.ZERO;
    Amount discountValue = AmountFactory.ZERO;
    boolean offline = false;
    private boolean finished = false;
    /**
     * The constructor replaces this with the service's card number, and WaiterResult shows it in a
     * dialog when there is neither a response nor an error.
     */
    String statusMessage = "Transakcja lojalnościowa zostanie przeprocesowana później";
    private LoyaltyService service = null;
	/**
	 * Created once per transaction from the pinpad factory; getPinpad returns this same object.
	 */
	private final IPinpad pinpad = TFactoryPinpad.createPinpadSpoof();
	
	public LoyaltyTransaction(LoyaltyService newService,boolean isOnline,Amount total,Amount discount,boolean iOffline){
		online = isOnline;
        totalValue = total;
		discountValue = discount;
        offline = iOffline;
        // newService must be non-null, because its card number is read here before any load.
        statusMessage = new String(newService.getCardNumber());
		service = newService;
        // A request exception is only printed and a service exception goes to handleError; in both
        // cases the field keeps its prior value (null info, the empty message list, null balance).
        try{
            loadInfo();
        }catch(LoyaltyRequestException e){
			e.printStackTrace();
		}catch(LoyaltyServiceException e){
			handleError(e);
		}
        try{
            loadMessages();
        }catch(LoyaltyRequestException e){
			e.printStackTrace();
		}catch(LoyaltyServiceException e){
			handleError(e);
		}
        try{
            loadBalance();
        }catch(LoyaltyRequestException e){
			e.printStackTrace();
		}catch(LoyaltyServiceException e){
			handleError(e);
		}
	}

    private synchronized void handleError(LoyaltyServiceException e){

    }

    /**
     * Synchronized like the other loaders, so only one of them runs at a time on this transaction.
     */
    synchronized void loadInfo() throws LoyaltyServiceException,LoyaltyRequestException{
		loyaltyInfo = service.getLoyaltyInfo();
	}

    synchronized void loadBalance() throws LoyaltyServiceException,LoyaltyRequestException{
		balance = service.getBalance();
	}

    synchronized void loadMessages() throws LoyaltyServiceException,LoyaltyRequestException{
		// Builds a new message list from the service's response record and replaces the previous
		// list entirely.
		messages = new ResponseMessages(this,service.getResponse());
	}

    @Override
    public LoyaltyOutcome processTransaction(String number,boolean iOffline){
        // Starts as an empty result, so an outcome is still built if processCard throws.
        LoyaltyResult source = new EmptyLoyaltyResult(this);
        String c = "";
        RefreshFlags flags;
        try{
            source = service.processCard(number, iOffline);
            // Failures while refreshing are ignored: the card result is kept and c stays empty.
            try{
                flags = service.getFlags();
                if (flags.isInfoChanged())
                    loadInfo();
                if (flags.areMessagesChanged())
                    loadMessages();
                if (flags.isBalanceChanged())
                    loadBalance();
            }catch(LoyaltyRequestException e){

            }catch(LoyaltyServiceException e){

            }
        }catch(LoyaltyRequestException e){
            // When the card call fails, the outcome carries an empty result and the exception
            // message as c.
            source = new EmptyLoyaltyResult(this);
            c = e.getMessage();
        }catch(LoyaltyServiceException e){
            source = new EmptyLoyaltyResult(this);
            handleError(e);
            c = e.getMessage();
        }
        // Uses the constructor variant that also takes the card number.
        return new LoyaltyDiscountRule(this,number,loyaltyInfo,source,service,c);
    }

    @Override
    public LoyaltyOutcome processCard(IPinpadVerifyInfo card,boolean iOffline){
        // Uses the card PAN read by the pinpad as the loyalty number.
        return processTransaction(card.getCardPAN(),iOffline);
    }

    @Override
    public LoyaltyOutcome processCurrent(){
        // Refreshes cached data without processing a card. A refresh failure puts its message in
        // c; the source is an empty result either way.
        LoyaltyResult source = new EmptyLoyaltyResult(this);
        String c = "";
        try{
            RefreshFlags flags = service.getFlags();
            if (flags.isInfoChanged())
                loadInfo();
            if (flags.areMessagesChanged())
                loadMessages();
            if (flags.isBalanceChanged())
                loadBalance();
        }catch(LoyaltyRequestException e){
            source = new EmptyLoyaltyResult(this);
            c = e.getMessage();
        }catch(LoyaltyServiceException e){
            source = new EmptyLoyaltyResult(this);
            handleError(e);
            c = e.getMessage();
        }
        // Uses the constructor variant without a card number, passing the current cached
        // loyaltyInfo.
        return new LoyaltyDiscountRule(this,loyaltyInfo,source,service,c);
    }

    @Override
    public LoyaltyOutcome processEmpty(InvoiceParty customer){
        // The customer argument is not used. The outcome gets an empty number, an empty result, no
        // cached info and an empty message.
        return new LoyaltyDiscountRule(this,"",new EmptyLoyaltyResult(this),service,"");
    }

    synchronized void setFinished(boolean value){
        finished = value;
    }

    @Override
    public void cancel(){
        // Marks the transaction finished before resetting the service; with no service, only the
        // flag changes.
        setFinished(true);
        if (service!=null)
            service.reset();
    }

    @Override
    public String getSystemCode(){
        return "ComarchLoyalty";
    }

    @Override
    public void handleEvent(PosEvent event){
    }

    @Override
    public RewardResult createRewards(ProductRef2 product,ReceiptLines allPositions){
        return new EmptyRewardResult(this);
    }

	@Override
	public IPinpad getPinpad() {
		return pinpad;
	}

	@Override
	public boolean acceptsCard(String cardNumber) {
		// Every card number is accepted.
		return true;
	}

	@Override
	public String getName() {
		return "System lojalnościowy Comarch";
	}

	@Override
	public void onItemsChanged(ExtraLine[] items, int idx, int count) {
	}

	@Override
	public void onStateChanged(SaleState state) {
	}

	@Override
	public void onItemsAdded(ExtraLine[] items, int idx) {
	}
}
