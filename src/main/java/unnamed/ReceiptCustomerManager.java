/*
 * Keeps track of the customer assigned to a receipt and the loyalty state that comes with it.
 * Customers arrive by NIP, licence plate, plate index, receipt reference, card number or pinpad
 * card. These paths lead into assignCard or assignFromDocument, directly or through applyCustomer.
 * Those two methods verify through a card service from the CardServiceRegistry, set the receipt's
 * invoice party, and copy code, points and discounts from the returned LoyaltyRuleSet into the
 * fields the getters read. The same rule is stored in the PosContext as its loyalty response, and
 * cashier events are fired. clearCustomer undoes this and falls back to the registry's default
 * response; construction either loads that default or reassigns the receipt's existing party.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.cashierevents.CashierEventData;
import pl.com.galnolix.cashierevents.CashierEvents;
import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pinpad.IPinpad.IPinpadVerifyInfo;
import pl.com.galnolix.pos72db.CustomerCard;

class ReceiptCustomerManager implements CustomerHandler {

    /**
     * Customer code of the last accepted rule; empty while no customer is set, and customerCode()
     * hands it out only when customerSet is true.
     */
    private String customerCode;
    /**
     * Points read from the rule reader; addPoints adds onto this total, and each assignment or
     * clearCustomer overwrites it.
     */
    private Amount bonusPoints;
    /**
     * Points reported by the accepted rule itself; pendingPoints() hands out only copies.
     */
    private Amount pendingPoints;
    /**
     * Discounts from the rule reader; kept as an empty array, never null, while there is no
     * customer or no rule reader.
     */
    private LoyaltyDiscount[] discounts;
    private CashierEvents cashierEvents = null;
    private CustomerListEditor customerEditor = null;
    private SaleSettings saleSettings = null;
    private ItemLine itemLine = null;
    Receipt receipt = null;
    PosContext posContext = null;
    private ItemContext itemContext = null;
    /**
     * True from a successful assignCard or assignFromDocument until clearCustomer; it drives
     * isCustomerAbsent, customerCode and customerId.
     */
    private boolean customerSet;
    /**
     * When true, assignFromDocument may replace a set customer, subject to the regular-customer
     * and recipient-discount checks, and leaves the PosContext loyalty response untouched.
     */
    private boolean overrideSet;
    /**
     * When true, a set customer can be replaced without the once-set error, and assignFromDocument
     * shows a rejected rule as a message instead of throwing it.
     */
    private boolean suppressPrompts;
    private CardServiceRegistry cardServices = null;
    /**
     * Rule reader of the current rule; while it is null, loyaltyTransactions() throws.
     */
    private RuleReader loyaltyTransaction = null;
    /**
     * Taken from the constructor's clear argument; only isEnabled reads it.
     */
    private boolean enabled;
    /**
     * One of the conditions checked by isInvoiceCustomerMode.
     */
    private boolean customerCardEnabled;

    /**
     * Card number stored only by assignCardByNumber after a successful assignCard; displayNumber
     * prefers it over the document number.
     */
    private String cardNumber;
    /**
     * Both panels are created lazily by their getters and dropped by resetPanels, so the next call
     * builds new ones.
     */
    private DiscountPanel discountPanel;
    private PointsPanel pointsPanel;

    @Override
    public CustomerListEditor customerEditor() {
        // The editor is created once and cached. If creation fails, the error is logged, null is
        // returned, and the next call tries again.
        try {
            if (this.customerEditor == null) {
                this.customerEditor = CustomerFactory.createEditor(this.itemLine, this.itemContext, this.saleSettings);
            }
        } catch (CustomerListException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas utworzenia edytora listy klientów", ex);
        }
        return this.customerEditor;
    }

    @Override
    public String customerCode() {
        // Returns a new String rather than the field itself; empty while no customer is set.
        if (this.customerSet) {
            return new String(this.customerCode);
        }
        return "";
    }

    @Override
    public ProductRef2 customerRef() {
        return null;
    }

    @Override
    public InvoiceParty invoiceParty() {
        return this.receipt.getInvoiceParty();
    }

    @Override
    public CustomerRecord customerRecord() {
        return this.receipt.getCustomerRecord();
    }

    @Override
    public int customerId() {
        // Returns 0 both when no customer is set and when the receipt has no invoice party.
        if ((this.customerSet) && (this.receipt.getInvoiceParty() != null)) {
            return this.receipt.getInvoiceParty().getNumericId();
        }
        return 0;
    }

    @Override
    public Amount bonusPoints() {
        return this.bonusPoints;
    }

    @Override
    public RecordCursor loyaltyTransactions() throws Exception {
        // Without a rule reader the caller gets a checked exception, never null.
        if (this.loyaltyTransaction != null) {
            return this.loyaltyTransaction.getTransactions();
        }
        throw new Exception("Informacja o transakcjach lojalnościowych nie jest dostępna");
    }

    void addPoints(Amount points) {
        // Replaces the total with the result of add.
        this.bonusPoints = this.bonusPoints.add(points);
    }

    @Override
    public LoyaltyDiscount[] discountList() {
        // Wraps each stored discount in a CustomerCardCopy, so callers get copied codes and flags
        // instead of the stored objects; an empty list gives an empty array.
        LoyaltyDiscount[] tl = new LoyaltyDiscount[this.discounts.length];
        for (int i = 0; i < this.discounts.length; i++) {
            tl[i] = new CustomerCardCopy(this, this.discounts[i]);
        }
        return tl;
    }

    @Override
    public Amount pendingPoints() {
        // Hands out a copy so callers cannot alter the stored amount.
        return AmountFactory.copyOf(this.pendingPoints);
    }

    @Override
    public boolean isCustomerAbsent() {
        if (this.customerSet) {
            return false;
        }
        return true;
    }

    @Override
    public void resetCustomer(boolean allowChangeReceiptCustomer, boolean wipeCustomers) throws ReceiptEditingException {
        clearCustomer(allowChangeReceiptCustomer, wipeCustomers);
    }

    private void clearCustomer(boolean allowChangeReceiptCustomer, boolean wipeCustomers) throws ReceiptEditingException {
        // With no customer set there is nothing to undo, so the permission check, the events and
        // the default-response fallback are all skipped.
        if (isCustomerAbsent()) {
            return;
        }

        // Clearing is refused only when neither the caller nor the PosContext permits a customer
        // change; either permission is enough.
        if (!allowChangeReceiptCustomer && (!this.posContext.isCustomerChangeAllowed())) {
            String errorMessage = "Przypisanie klienta do paragonu nie może być usunięte ani zmienione.\r\n";

            errorMessage =
                    errorMessage + "Obecny klient=" + describeCurrentCustomer();

            throw new ReceiptEditingException(ReceiptEditingError.CUSTOMER_ONCE_SET_CANOT_BE_CHANGED, errorMessage);
        }

        // The receipt and the fields are cleared only after the permission check, so a refused
        // call leaves everything as it was.
        receipt.clearCustomer();

        this.customerSet = false;
        this.loyaltyTransaction = null;
        this.customerCode = "";
        this.cardNumber = "";
        this.pendingPoints = AmountFactory.ZERO;
        // The old response is dropped before the default is requested below; if the default is
        // missing or rejected, the context is left with null.
        posContext.setLoyaltyResponse((LoyaltyRuleSet) null);
        this.bonusPoints = AmountFactory.ZERO;
        this.discounts = new LoyaltyDiscount[0];

        if (wipeCustomers) {
            // Only ever sets the flag; passing false leaves the context's current value in place.
            this.posContext.setWipeCustomers(true);
        }

        if (this.cashierEvents != null) {
            // Listeners get zero points together with the receipt total.
            this.cashierEvents.pointsChanged(this.receipt.getInfo().getId(), AmountFactory.ZERO, this.receipt.getTotal(), new CashierEventData(new PosContextSnapshot(this.posContext)));
        }
        try {
            LoyaltyRuleSet dummyRule = null;
            // Same default response the constructor loads for a receipt without a party; only an
            // accepted one is installed, and a service failure is printed, not thrown.
            dummyRule = this.cardServices.getDefaultResponse();
            if ((dummyRule != null) && (dummyRule.isAccepted())) {
                this.posContext.setLoyaltyResponse(dummyRule);
            }
        } catch (LoyaltyServiceException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void assignByNip(String NIP, ReceiptSaleData saleData, boolean createCustomer) throws ReceiptException2 {
        try {
            // An empty result makes parties[0] below throw ArrayIndexOutOfBoundsException, which
            // the generic catch turns into a ReceiptException2 carrying its message.
            InvoiceParty[] parties = this.itemLine.findByNip(NIP);
            boolean multiple = false;
            // With several matches the cashier picks one. With a single match, multiple is reused
            // below to mean that an eligible card was found.
            if (parties.length > 1) {
                multiple = true;
            }
            InvoiceParty foundParty = null;
            ProductRef2 itemRef = null;
            if (multiple) {
                // Card choice in the dialog is offered only when card selection is enabled and
                // createCustomer is set.
                CustomerSelection product = saleData.selectCustomer(CustomerSearchType.NIP, parties, NIP,
                        (this.itemLine.isCardSelectionEnabled()) && (createCustomer));
                // A null selection or one with an empty party id aborts with
                // ReceiptException2(ReceiptError.NONE).
                if ((product != null) && (!product.getPartyId().isEmpty())) {
                    InvoiceParty[] candidates = parties;
                    int count = candidates.length;
                    for (int index = 0; index < count; index++) {
                        InvoiceParty party = candidates[index];
                        // Matches on the party id; if no party matches, foundParty stays null and
                        // is passed on as null.
                        if (party.getId().compareTo(product.getPartyId()) == 0) {
                            foundParty = party;
                            itemRef = product.getCardRef();
                            break;
                        }
                    }
                } else {
                    throw new ReceiptException2(ReceiptError.NONE);
                }
            } else {
                foundParty = parties[0];
                // When validation is skipped, isEligibleItem ignores expiry and pending state.
                boolean allElements = AppSettings.getInstance().getCardSettings().isCardValidationSkipped();
                for (int i = 0; i < foundParty.getCardCount(); i++) {
                    CustomerCard x = foundParty.getCard(i);
                    // The first eligible card becomes itemRef, and multiple is set so
                    // applyCustomer takes its card-selection branch when selection is enabled.
                    if (isEligibleItem(x, allElements, this.itemLine.isCardSelectionEnabled())) {
                        itemRef = x.getRef();
                        multiple = true;
                        break;
                    }
                }
            }
            // NIP lookups pass an empty plate, so applyCustomer also resets the discount panel
            // selection.
            applyCustomer("", createCustomer, multiple, itemRef, foundParty);
        } catch (ReceiptException2 e) {
            // ReceiptException2 passes through unchanged; any other failure is rewrapped with only
            // its message.
            throw e;
        } catch (Exception e) {
            throw new ReceiptException2(e.getMessage());
        }
    }

    @Override
    public void assignByLicensePlate(String plate, ReceiptSaleData saleData, boolean sweepCustomers) throws ReceiptEditingException, ReceiptException2, LoyaltyServiceException {

        // Without sale data of the caller (assignByIndex) the cashier chooses through the sale data of the context.
        if (saleData == null) {
            saleData = this.posContext.getSaleData();
        }
        InvoiceParty[] parties = this.itemLine.findByLicensePlate(plate);
        boolean multiple = false;
        // A single party that has cards also goes through the dialog when card selection is
        // enabled, so the cashier can pick the card.
        if (parties.length > 1) {
            multiple = true;
        } else if ((this.itemLine.isCardSelectionEnabled()) && (parties.length == 1) && (parties[0].getCardCount() > 0)) {
            multiple = true;
        }
        InvoiceParty foundParty = null;
        ProductRef2 itemRef = null;
        if (multiple) {
            // The dialog offers card choice only when selection is enabled and sweepCustomers is
            // set; a null or empty selection aborts with ReceiptError.NONE.
            CustomerSelection product = saleData.selectCustomer(CustomerSearchType.LICENSE_PLATE, parties, plate,
                    (this.itemLine.isCardSelectionEnabled()) && (sweepCustomers));
            if ((product != null) && (!product.getPartyId().isEmpty())) {
                for (InvoiceParty i : parties) {
                    if (i.getId().compareTo(product.getPartyId()) == 0) {
                        foundParty = i;
                        itemRef = product.getCardRef();
                        break;
                    }
                }
            } else {
                throw new ReceiptException2(ReceiptError.NONE);
            }
        } else {
            // No dialog for a single match; an empty result throws ArrayIndexOutOfBoundsException
            // here, which this method does not catch.
            foundParty = parties[0];
        }
        applyCustomer(plate, sweepCustomers, multiple,
                itemRef, foundParty);
    }

    /**
     * With sweepCustomers set, picks a card of the party and assigns it through its card service.
     * When no card is chosen, or the service rejects the card code, the party is assigned directly
     * by assignFromDocument. Panel selections are reset in every case that returns normally.
     */
    private void applyCustomer(String plate, boolean sweepCustomers, boolean multiple, ProductRef2 itemRef, InvoiceParty foundParty)
            throws ReceiptEditingException, ReceiptException2, LoyaltyServiceException {
        // Ends true only when a card was chosen and not rejected; it then keeps assignFromDocument
        // from running.
        boolean denyNoCard = false;
        if (sweepCustomers) {
            denyNoCard = true;
            CustomerCard userId = null;
            // With selection on, only the card the cashier picked (itemRef) is used, and only if
            // it still passes isEligibleItem.
            if ((this.itemLine.isCardSelectionEnabled()) && (multiple)) {
                if (itemRef != null) {
                    for (int i = 0; i < foundParty.getCardCount(); i++) {
                        CustomerCard x = foundParty.getCard(i);
                        if ((x.getRef().compareTo(itemRef) == 0) && (isEligibleItem(x, AppSettings.getInstance().getCardSettings().isCardValidationSkipped(), true))) {
                            userId = x;
                            break;
                        }
                    }
                }
            } else if (foundParty.getCardCount() > 0) {
                List<CustomerCard> elements = new ArrayList();
                for (int i = 0; i < foundParty.getCardCount(); i++) {
                    CustomerCard x = foundParty.getCard(i);
                    if ((x.getNumber().length() > 0) && (x.hasExpiryDate()) && (x.getExpiryDate().compareTo(DateUtils.now()) > 0)) {
                        elements.add(x);
                    }
                }
                if (elements.size() > 0) {
                    IdentifierFactory composite = IdentifierFactories.create();
                    userId = (CustomerCard) elements.get(0);
                    for (int i = 0; i < elements.size(); i++) {
                        // Keeps the card whose ref has the lowest integer value, e.g. refs 7, 3
                        // and 5 give the card with ref 3.
                        if (composite.getIntValue(((CustomerCard) elements.get(i)).getRef()) < composite.getIntValue(userId.getRef())) {
                            userId = (CustomerCard) elements.get(i);
                        }
                    }
                }
            }
            if (userId != null) {
                try {
                    // If no service handles the number, nothing is assigned but denyNoCard stays
                    // true, so assignFromDocument does not run either.
                    CardService cardService = this.cardServices.findService(userId.getNumber(), true);
                    if (cardService != null) {
                        LoyaltyRuleSet rule = cardService.verifyCard(userId.getNumber(), false);
                        assignCard(userId.getNumber(), rule, false);
                    }
                } catch (ReceiptEditingException e) {
                    // Only a rejected card code falls back to assigning the party; other editing
                    // errors propagate.
                    if (e.getError() == ReceiptEditingError.CUSTOMER_CARD_CODE_NOT_ACCEPTED) {
                        denyNoCard = false;
                    } else {
                        throw e;
                    }
                }
            } else {
                denyNoCard = false;
            }
        }
        if (denyNoCard == false) {
            assignFromDocument(foundParty);
        }
        // Shows the plate, empty for NIP, in the discount panel; without a plate its selection
        // returns to the first entry.
        discountPanel().setText(plate);
        if ((plate == null) || (plate.length() == 0)) {
            if (discountPanel().getSelection().getIndex() > 0) {
                discountPanel().select(0);
            }
        }

        // The points panel always returns to its first entry.
        if (pointsPanel().getSelection().getIndex() > 0) {
            pointsPanel().select(0);
        }
    }

    @Override
    public void assignByIndex(int index) throws ReceiptEditingException, ReceiptStateException, ReceiptException2, LoyaltyServiceException {
        try {
            // Takes the plate stored at index in the item context and assigns by it with
            // sweepCustomers on and null sale data, so the context's sale data runs any dialog.
            assignByLicensePlate(this.itemContext.getLicensePlate(index), null, true);
        } catch (ReceiptException2 e) {
            // Both exception types are logged at INFO and rethrown unchanged; the other declared
            // exceptions pass through without logging.
            AppContext.getLogger().log(Level.INFO, "", e);
            throw e;
        } catch (ReceiptStateException e) {
            AppContext.getLogger().log(Level.INFO, "", e);
            throw e;
        }
    }

    @Override
    public void assignFromReceipt(ProductRef2 ref, ProductRef2 itemRef, boolean isMPK) throws ReceiptEditingException, ReceiptException2, LoyaltyServiceException {
        InvoiceParty newCustomer = this.itemLine.findByRef(ref);
        Header userCard = null;
        // With isMPK, the first card with a number and an expiry later than now is used, checking
        // only these two. Otherwise only the card matching itemRef that passes isEligibleItem is
        // used.
        if (isMPK) {
            for (int i = 0; i < newCustomer.getCardCount(); i++) {
                CustomerCard x = newCustomer.getCard(i);
                if ((x.getNumber().length() > 0) && (x.hasExpiryDate()) && (x.getExpiryDate().compareTo(DateUtils.now()) > 0)) {
                    userCard = CustomerFactory.createHeader(x.getNumber(),
                            this.saleSettings,
                            this.itemLine,
                            x.getExpiryDate(), null, null);
                    break;
                }
            }
        } else if (itemRef != null) {
            for (int i = 0; i < newCustomer.getCardCount(); i++) {
                CustomerCard x = newCustomer.getCard(i);
                if ((x.getRef().compareTo(itemRef) == 0) && (isEligibleItem(x, AppSettings.getInstance().getCardSettings().isCardValidationSkipped(), true))) {
                    userCard = CustomerFactory.createHeader(x.getNumber(),
                            this.saleSettings,
                            this.itemLine,
                            x.getExpiryDate(), null, null);
                    break;
                }
            }
        }
        try {
            CardService[] cardServiceList = this.cardServices.getServices();
            // Any LoyaltyProgramService among the registered services rules out card-based
            // assignment, and the party is assigned directly instead.
            boolean cardAssignmentAllowed = true;
            CardService[] services = cardServiceList;
            int count = services.length;
            for (int index = 0; index < count; index++) {
                CardService x = services[index];
                if ((x instanceof LoyaltyProgramService)) {
                    cardAssignmentAllowed = false;
                }
            }
            if ((userCard != null) && (cardAssignmentAllowed)) {
                // With prompts suppressed and outside invoice-customer mode, the current customer
                // is cleared first, allowing the change and setting the wipe flag.
                if ((this.suppressPrompts) && (!isInvoiceCustomerMode())) {
                    resetCustomer(true, true);
                }
                // Passes false for changing the receipt customer. Any checked exception comes back
                // through sneakyThrow and reaches the catch below.
                assignCardByNumber(userCard.getCardNumber(), null, false);
            } else {
                assignFromDocument(newCustomer);
            }
        } catch (Exception e) {
            AppContext.getLogger().log(Level.INFO, "", e);
            throw e;
        }
        if (discountPanel().getSelection().getIndex() > 0) {
            discountPanel().select(0);
        }
        if (pointsPanel().getSelection().getIndex() > 0) {
            pointsPanel().select(0);
        }
    }

    @Override
    public String documentNumber() {
        try {
            // A ReceiptAccessException is swallowed and yields an empty string.
            return this.receipt.getDocumentNumber();
        } catch (ReceiptAccessException e) {
        }
        return "";
    }

    @Override
    public String displayNumber() {
        // Falls back to the document number, which may itself be empty.
        if ((this.cardNumber != null) && (this.cardNumber.length() > 0)) {
            return this.cardNumber;
        }
        return documentNumber();
    }

    /**
     * Applies a card's rule. It checks acceptance and expiry, sets the invoice party, copies the
     * rule's data into the fields, installs the rule in the PosContext and fires events. Loyalty
     * service failures clear the customer, with change allowed, and are rethrown as
     * ReceiptEditingException.
     */
    private void assignCard(String cardNumber, LoyaltyRuleSet rule, boolean allowChangeReceiptCustomer) throws ReceiptEditingException {
        try {
            // A rejected rule throws CUSTOMER_CARD_CODE_NOT_ACCEPTED, with the rule's message when
            // it is non-empty; applyCustomer uses this code to decide whether to fall back.
            if (!rule.isAccepted()) {
                String errorMessage = rule.getMessage();
                if (errorMessage.length() > 0) {
                    throw new ReceiptEditingException(ReceiptEditingError.CUSTOMER_CARD_CODE_NOT_ACCEPTED, errorMessage);
                }

                throw new ReceiptEditingException(ReceiptEditingError.CUSTOMER_CARD_CODE_NOT_ACCEPTED);
            }
            Header customerCard = rule.getCustomerCard();
            if (customerCard.hasExpiryDate()) {
                DatePeriod nowPeriod = DateUtils.now();
                DatePeriod boundDate = DateUtils.fromDate(customerCard.getExpiryDate());
                // One day is added so the card stays usable through its expiry day: with expiry
                // day D it is refused only once now compares later than D plus one day.
                boundDate.addDays(1);

                if (nowPeriod.compareTo(boundDate) > 0) {
                    throw new ReceiptEditingException(ReceiptEditingError.CUSTOMER_CARD_EXPIRED);
                }
            }
            boolean invoiceSet = false;
            try {
                boolean invoiceByCard = false;
                boolean invoiceNeedDate = false;

                // A LinkedCustomerRuleSet marks the invoice as set from the card. When it is
                // linked and has a non-empty key, the party found by that key is assigned and the
                // lookup below is skipped.
                if ((rule instanceof LinkedCustomerRuleSet)) {
                    invoiceSet = true;
                    invoiceByCard = ((LinkedCustomerRuleSet) rule).isCustomerLinked();
                    String invoiceNumber = ((LinkedCustomerRuleSet) rule).getCustomerKey();
                    if (!invoiceNumber.equals("")) {
                        if (invoiceByCard) {
                            InvoiceParty newCustomer = this.itemLine.findByKey(invoiceNumber);
                            this.receipt.setInvoiceParty(newCustomer, allowChangeReceiptCustomer);
                            invoiceNeedDate = true;
                        }
                    }
                }

                // Otherwise the party is looked up through a card object built from the number.
                if (!invoiceNeedDate) {
                    CustomerCard user = null;
                    user = CustomerFactory.createCard(cardNumber,
                            this.saleSettings,
                            this.itemLine);
                    InvoiceParty newCustomer = this.itemLine.findByCard(user);
                    this.receipt.setInvoiceParty(newCustomer, allowChangeReceiptCustomer);
                }

                if (invoiceSet) {
                    this.receipt.setPartyFromCard(true);
                }
            } catch (ReceiptException2 e) {
            }
            // A ReceiptException2 while setting the party is ignored above, so the loyalty data
            // here is applied even if the party could not be set.
            this.loyaltyTransaction = rule.getRuleReader();
            this.customerSet = true;
            this.receipt.setCustomerCard(customerCard);
            this.customerCode = new String(rule.getCustomerCode());
            this.pendingPoints = AmountFactory.copyOf(rule.getPoints());
            this.posContext.setLoyaltyResponse(rule);
            this.bonusPoints = this.loyaltyTransaction.getPoints();
            this.discounts = this.loyaltyTransaction.getDiscounts();

            // The adapter is detached while the response gets the context's sale data, then
            // attached again.
            PosContextSnapshot eventAdapter = new PosContextSnapshot(this.posContext);

            if (this.posContext.getLoyaltyResponse() != null) {
                this.posContext.getLoyaltyResponse().detach(eventAdapter);
                this.posContext.getLoyaltyResponse().setSaleData(this.posContext.getSaleData());
                this.posContext.getLoyaltyResponse().attach(eventAdapter);
            }

            // Listeners get the card number first, then the rule's points with the receipt total.
            if (this.cashierEvents != null) {
                this.cashierEvents.customerCardChanged(this.receipt.getInfo().getId(),
                        customerCard.getCardNumber(),
                        new CashierEventData(new PosContextSnapshot(this.posContext)));

                this.cashierEvents.pointsChanged(this.receipt.getInfo().getId(),
                        rule.getPoints(),
                        this.receipt.getTotal(),
                        new CashierEventData(new PosContextSnapshot(this.posContext)));
            }
            // Panel selections return to the first entry only when the rule was not a
            // LinkedCustomerRuleSet.
            if (!invoiceSet) {
                if (discountPanel().getSelection().getIndex() > 0) {
                    discountPanel().select(0);
                }
                if (pointsPanel().getSelection().getIndex() > 0) {
                    pointsPanel().select(0);
                }
            }
        } catch (LoyaltyServiceMessageException e) {
            // A message exception surfaces only its text, under error NONE; other loyalty service
            // failures are wrapped as CUSTOMER_NOT_SET_ERROR.
            clearCustomer(true, true);
            throw new ReceiptEditingException(ReceiptEditingError.NONE, e.getMessage());
        } catch (LoyaltyServiceException e) {
            clearCustomer(true, true);
            throw new ReceiptEditingException(ReceiptEditingError.CUSTOMER_NOT_SET_ERROR, e);
        }
    }

    /**
     * Gives the party name when a party is set, else the document number; a failure reading it
     * leaves an empty string.
     */
    private String describeCurrentCustomer() {
        String needsChange = "";

        InvoiceParty party = this.receipt.getInvoiceParty();
        if (party != null) {
            needsChange = party.getName();
        } else {
            try {
                needsChange = this.receipt.getDocumentNumber();
            } catch (Throwable empty) {
            }
        }
        return needsChange;
    }

    @Override
    public void assignCardByNumber(String cardNumber, CardService extraService) {
        // The short form always allows changing the receipt customer.
        assignCardByNumber(cardNumber, extraService, true);
    }

    @Override
    public void assignCardByNumber(String cardNumber, CardService extraService, boolean allowChangeReceiptCustomer) {
        try {
            // Proceeds only when prompts are suppressed or no customer is set; otherwise a
            // once-set error with the localized text, the card number and the current customer is
            // raised.
            if ((this.suppressPrompts) || (isCustomerAbsent())) {
                // A card discount already on the receipt blocks any card assignment.
                if (this.receipt.hasCardDiscount()) {
                    throw new ReceiptEditingException(ReceiptEditingError.DISCOUNT_ALREADY_SET_FOR_CUSTOMERCARD);
                }
                CardService service = null;

                // A service passed in takes precedence over the registry lookup.
                service = extraService != null ? extraService : this.cardServices.findService(cardNumber, true);

                if (service != null) {
                    LoyaltyRuleSet rule = null;
                    // In invoice-customer mode an accepted context response is reused instead of
                    // verifying the card again.
                    if ((isInvoiceCustomerMode()) && (this.posContext.getLoyaltyResponse().isAccepted())) {
                        rule = this.posContext.getLoyaltyResponse();
                    } else {
                        rule = service.verifyCard(cardNumber, false);
                    }
                    assignCard(cardNumber, rule, allowChangeReceiptCustomer);
                    // Stored only after assignCard returns, so displayNumber does not show a card
                    // that was rejected.
                    this.cardNumber = cardNumber;
                } else {
                    throw new ReceiptEditingException(ReceiptEditingError.CUSTOMER_CARD_SERVICE_NOT_FOUND);
                }
            } else {
                String errorMessage = Messages.getBundle().getString("EReceiptEditingException.Przypisanie_klienta_do_paragonu_nie_moze_byc_usuniete_ani_zmienione");
                errorMessage = errorMessage + "\r\n" + "Nr karty: " + cardNumber + "\r\n" + "Obecny klient: " + describeCurrentCustomer();

                throw new ReceiptEditingException(ReceiptEditingError.CUSTOMER_ONCE_SET_CANOT_BE_CHANGED, errorMessage);
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions leave this method even though it declares none.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void assignPinpadCard(IPinpadVerifyInfo cardInfo, CardService extraService) throws ReceiptEditingException, LoyaltyServiceException {
        // Unlike assignCardByNumber, suppressPrompts does not allow replacing a customer here.
        if (!isCustomerAbsent()) {
            String errorMessage = "Przypisanie klienta do paragonu nie może być usunięte ani zmienione.\r\n";

            errorMessage =
                    errorMessage + "pan: " + cardInfo.getCardPAN() + "\r\n" + "Obecny klient: " + describeCurrentCustomer();

            throw new ReceiptEditingException(ReceiptEditingError.CUSTOMER_ONCE_SET_CANOT_BE_CHANGED, errorMessage);
        }

        if (this.receipt.hasCardDiscount()) {
            throw new ReceiptEditingException(ReceiptEditingError.DISCOUNT_ALREADY_SET_FOR_CUSTOMERCARD);
        }
        // The given service verifies the pinpad data directly, with no registry lookup. The PAN
        // serves as the card number, and the cardNumber field read by displayNumber is left
        // unchanged.
        LoyaltyRuleSet rule = extraService.verifyCard(cardInfo, false);
        assignCard(cardInfo.getCardPAN(), rule, true);
    }

    /**
     * Assigns a party without a chosen card. It checks the change permission and the override
     * rules, then verifies the party, or one of its cards, with the first registered service, and
     * copies the resulting rule into the fields.
     */
    private void assignFromDocument(InvoiceParty newCustomer)
            throws ReceiptEditingException, ReceiptException2, LoyaltyServiceException {
        // A set customer can be replaced only when overrideSet or suppressPrompts is on.
        if ((!this.overrideSet) && (!this.suppressPrompts) && (!isCustomerAbsent())) {
            String errorMessage = "Przypisanie klienta do paragonu nie może być usunięte ani zmienione.\r\n";
            errorMessage =
                    errorMessage
                    + "ID: " + newCustomer.getId().toString() + "\r\n" + "Obecny klient: "
                    + describeCurrentCustomer();

            throw new ReceiptEditingException(ReceiptEditingError.CUSTOMER_ONCE_SET_CANOT_BE_CHANGED,
                    errorMessage);
        }
        if (this.receipt.hasCardDiscount()) {
            throw new ReceiptEditingException(ReceiptEditingError.DISCOUNT_ALREADY_SET_FOR_CUSTOMERCARD);
        }
        // With override on, replacing a non-empty party id with a different one is refused when
        // either party is a regular customer or a recipient with a non-zero discount.
        if ((this.overrideSet) && (this.receipt.getInvoiceParty() != null) && (newCustomer != null) && (this.receipt.getInvoiceParty().getId().isEmpty() == false) && (newCustomer.getId().isEmpty() == false) && (this.receipt.getInvoiceParty().getId().compareTo(newCustomer.getId()) != 0)) {
            if (this.receipt.getInvoiceParty().isRegularCustomer()) {
                throw new ReceiptEditingException(ReceiptEditingError.CUSTOMER_ONCE_SET_CANOT_BE_CHANGED,
                        "Do dokumentu WZ przypisany jest stały klient. Przypisanie innego klienta do tego dokumentu nie jest możliwe.");
            }
            if (newCustomer.isRegularCustomer()) {
                throw new ReceiptEditingException(ReceiptEditingError.CUSTOMER_ONCE_SET_CANOT_BE_CHANGED,
                        "Wybrany klient jest stałym klientem. Przypisanie tego klienta do tego dokumentu nie jest możliwe.");
            }

            if ((this.receipt.getInvoiceParty().isRecipient()) && (this.receipt.getInvoiceParty().getDiscount().isNonZero())) {
                throw new ReceiptEditingException(ReceiptEditingError.CUSTOMER_ONCE_SET_CANOT_BE_CHANGED,
                        "Do dokumentu WZ przypisany jest odbiorca, który posiada rabat. Przypisanie innego klienta do tego dokumentu nie jest możliwe.");
            }
            if ((newCustomer.isRecipient()) && (newCustomer.getDiscount().isNonZero())) {
                throw new ReceiptEditingException(ReceiptEditingError.CUSTOMER_ONCE_SET_CANOT_BE_CHANGED,
                        "Wybrany klient jest odbiorcą, który posiada rabat. Przypisanie tego klienta do tego dokumentu nie jest możliwe.");
            }
        }

        // A receipt with a source document only gets its party set: no loyalty verification, no
        // field changes and no events.
        if (this.receipt.getSourceDocument() != null) {
            this.receipt.setInvoiceParty(newCustomer, false);
            return;
        }
        LoyaltyRuleSet dummyRule = null;
        boolean fromNip = false;
        // Invoice-customer mode reuses the context's rule. Otherwise, when the first service is a
        // CardNumberService and the party has cards, the first card that is not cancelled, blocked
        // or suspended, and that has no expiry or expires today or later, is verified by number.
        // Without such a card, the party itself is verified.
        if (isInvoiceCustomerMode()) {
            dummyRule = this.posContext.getLoyaltyResponse();
        } else if (((this.cardServices.getServices()[0] instanceof CardNumberService)) && (newCustomer.getCardCount() > 0)) {
            String invoiceNumber = "";
            for (int i = 0; i < newCustomer.getCardCount(); i++) {
                if ((!newCustomer.getCard(i).isCancelled()) && (!newCustomer.getCard(i).isBlocked()) && (!newCustomer.getCard(i).isSuspended())) {
                    if ((!newCustomer.getCard(i).hasExpiryDate()) || (newCustomer.getCard(i).getExpiryDate().compareTo(startOfToday()) >= 0)) {
                        invoiceNumber = newCustomer.getCard(i).getNumber();
                        break;
                    }
                }
            }
            if (invoiceNumber.length() > 0) {
                fromNip = true;
                // fromNip later becomes the allow-change argument of setInvoiceParty, so only this
                // card-number path passes true.
                dummyRule = this.cardServices.getServices()[0].verifyCard(invoiceNumber, true);
            } else {
                dummyRule = this.cardServices.getServices()[0].verifyCustomer(newCustomer);
            }
        } else {
            dummyRule = this.cardServices.getServices()[0].verifyCustomer(newCustomer);
        }
        try {
            boolean nipAccepted = dummyRule.isAccepted();
            // With prompts suppressed, a rejection only shows a message, with the rule's text and
            // a period appended when there is text, and the assignment goes on.
            if ((!nipAccepted) && (this.suppressPrompts)) {
                String errorMessage = dummyRule.getMessage();
                if (errorMessage.length() > 0) {
                    errorMessage = errorMessage + ".";
                }
                AppSettings.showMessage("Karta klienta nie została zaakceptowana przez serwis lojalnościowy", "Karta klienta nie została zaakceptowana przez serwis lojalnościowy. " + errorMessage);

                nipAccepted = true;
            }
            if (!nipAccepted) {
                String errorMessage = dummyRule.getMessage();
                if (errorMessage.length() > 0) {
                    throw new ReceiptEditingException(ReceiptEditingError.CUSTOMER_CARD_CODE_NOT_ACCEPTED,
                            errorMessage);
                }

                throw new ReceiptEditingException(ReceiptEditingError.CUSTOMER_CARD_CODE_NOT_ACCEPTED);
            }

            this.receipt.setInvoiceParty(newCustomer, fromNip);
            this.loyaltyTransaction = dummyRule.getRuleReader();
            this.customerSet = true;
            this.customerCode = new String(dummyRule.getCustomerCode());
            this.pendingPoints = AmountFactory.copyOf(dummyRule.getPoints());
            // With override on, the context keeps its previous loyalty response.
            if (!this.overrideSet) {
                this.posContext.setLoyaltyResponse(dummyRule);
            }

            // A missing rule reader gives zero points and no discounts, not a failure.
            if (this.loyaltyTransaction != null) {
                this.bonusPoints = this.loyaltyTransaction.getPoints();
                this.discounts = this.loyaltyTransaction.getDiscounts();
            } else {
                this.bonusPoints = AmountFactory.ZERO;
                this.discounts = new LoyaltyDiscount[0];
            }

            PosContextSnapshot eventAdapter = new PosContextSnapshot(this.posContext);

            // Skipped for document type 14. Unlike assignCard, this path calls refresh with the
            // adapter rather than detaching and reattaching it.
            if ((this.posContext.getLoyaltyResponse() != null) && (this.receipt.getDocumentType() != 14)) {
                this.posContext.getLoyaltyResponse().setSaleData(this.posContext.getSaleData());
                this.posContext.getLoyaltyResponse().refresh(eventAdapter);
            }
            if (this.cashierEvents != null) {
                // An empty card number is reported, because the party was assigned without a card.
                this.cashierEvents.customerCardChanged(this.receipt.getInfo().getId(),
                        "",
                        new CashierEventData(new PosContextSnapshot(this.posContext)));

                this.cashierEvents.pointsChanged(this.receipt.getInfo().getId(),
                        dummyRule.getPoints(),
                        this.receipt.getTotal(),
                        new CashierEventData(new PosContextSnapshot(this.posContext)));
            }
        } catch (LoyaltyServiceException e) {
            // Clears with change allowed, so the failed assignment leaves no customer behind.
            clearCustomer(true, true);
            throw new ReceiptEditingException(ReceiptEditingError.CUSTOMER_NOT_SET_ERROR, e);
        }
    }

    @Override
    public void assignDigits(String digits) {
        String foundDigits = "";
        // Keeps only digit characters, e.g. "AB-12 3" becomes "123"; Character.isDigit also
        // accepts non-ASCII digits.
        for (int i = 0; i < digits.length(); i++) {
            if (Character.isDigit(digits.charAt(i))) {
                foundDigits = foundDigits + digits.charAt(i);
            }
        }
        this.receipt.setCustomerDigits(foundDigits);
    }

    @Override
    public String receiptDate() {
        return this.receipt.getReceiptDate();
    }

    @Override
    public void setReceiptNumber(String receiptNumber) {
        this.receipt.setReceiptNumber(receiptNumber);
    }

    @Override
    public RuleReader ruleReader() {
        return this.loyaltyTransaction;
    }

    @Override
    public SelectionPanel discountPanel() {
        if (this.discountPanel == null) {
            this.discountPanel = new DiscountPanel(this);
        }
        return this.discountPanel;
    }

    @Override
    public SelectionPanel pointsPanel() {
        if (this.pointsPanel == null) {
            this.pointsPanel = new PointsPanel(this);
        }
        return this.pointsPanel;
    }

    /**
     * The constructor is private, so this factory is the only way to build an instance.
     */
    static ReceiptCustomerManager create(Receipt receipt,
            PosContext posContext, ItemContext itemContext, ItemLine itemLine,
            CardServiceRegistry cardServices, CashierEvents cashierEvents, SaleSettings saleSettings,
            boolean clear, boolean customerCardEnabled, boolean resetOnLoad) {
        return new ReceiptCustomerManager(receipt, posContext, itemContext,
                itemLine, cardServices, cashierEvents, saleSettings, clear,
                customerCardEnabled, resetOnLoad);
    }

    /**
     * Resets all state, then takes one of two paths. For a receipt without a party, it loads the
     * registry's default response. Otherwise it runs assignFromDocument again for the receipt's
     * existing party.
     */
    private ReceiptCustomerManager(Receipt receipt,
            PosContext posContext, ItemContext itemContext, ItemLine itemLine,
            CardServiceRegistry cardServices, CashierEvents cashierEvents, SaleSettings saleSettings,
            boolean clear, boolean customerCardEnabled, boolean resetOnLoad) {
        this.customerCode = "";
        this.pendingPoints = AmountFactory.ZERO;

        this.customerSet = false;
        this.overrideSet = false;
        this.suppressPrompts = false;

        this.loyaltyTransaction = null;
        this.enabled = true;
        this.cardNumber = "";
        this.discountPanel = null;
        this.pointsPanel = null;

        this.bonusPoints = AmountFactory.ZERO;
        this.discounts = new LoyaltyDiscount[0];

        this.receipt = receipt;
        this.posContext = posContext;
        this.itemContext = itemContext;
        this.itemLine = itemLine;
        this.saleSettings = saleSettings;
        this.cardServices = cardServices;
        this.cashierEvents = cashierEvents;
        this.enabled = clear;
        this.customerCardEnabled = customerCardEnabled;
        if (this.receipt.getInvoiceParty() == null) {
            try {
                LoyaltyRuleSet dummyRule = null;
                try {
                    // A failing default lookup is ignored and leaves no default rule.
                    dummyRule = this.cardServices.getDefaultResponse();
                } catch (LoyaltyServiceException ex) {
                }
                // The default supplies a rule reader, points and discounts, but customerSet stays
                // false, so isCustomerAbsent still reports no customer.
                if ((dummyRule != null) && (dummyRule.isAccepted())) {
                    this.loyaltyTransaction = dummyRule.getRuleReader();
                    this.pendingPoints = AmountFactory.copyOf(dummyRule.getPoints());
                    posContext.setLoyaltyResponse(dummyRule);
                    this.bonusPoints = this.loyaltyTransaction.getPoints();
                    this.discounts = this.loyaltyTransaction.getDiscounts();

                    PosContextSnapshot eventAdapter = new PosContextSnapshot(this.posContext);

                    // The snapshot adapter is attached only when resetOnLoad is off.
                    if ((this.posContext.getLoyaltyResponse() != null) && (!resetOnLoad)) {
                        this.posContext.getLoyaltyResponse().attach(eventAdapter);
                    }
                }
            } catch (LoyaltyServiceException ex) {
                ex.printStackTrace();
            } catch (ReceiptEditingException ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                // Any failure while reassigning the existing party is printed, and construction
                // completes.
                assignFromDocument(this.receipt.getInvoiceParty());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void setCustomerNote(String note) {
        this.receipt.setCustomerNote(note);
    }

    @Override
    public void setOverrideSet(boolean overrideSet) {
        this.overrideSet = overrideSet;
    }

    public boolean isOverrideSet() {
        return this.overrideSet;
    }

    @Override
    public void setSuppressPrompts(boolean suppressPrompts) {
        this.suppressPrompts = suppressPrompts;
    }

    @Override
    public boolean isSuppressPrompts() {
        return this.suppressPrompts;
    }

    @Override
    public void resetPanels() {
        this.discountPanel = null;
        this.pointsPanel = null;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * A card qualifies when it has a number and is not blocked, cancelled or suspended. Unless
     * modeC is set, its expiry must not fall before the start of tomorrow, so a card expiring
     * today is rejected, and with onlyPendings it must not be pending.
     */
    private boolean isEligibleItem(CustomerCard x, boolean modeC, boolean onlyPendings) {
        if (x.getNumber().length() == 0) {
            return false;
        }
        if ((x.isBlocked()) || (x.isCancelled())) {
            return false;
        }
        if (x.isSuspended()) {
            return false;
        }
        if (!modeC) {
            try {
                DatePeriod nowPeriod = DateUtils.now().dateOnly();
                nowPeriod.addDays(1);
                if ((x.hasExpiryDate()) && (x.getExpiryDate().compareTo(nowPeriod) < 0)) {
                    return false;
                }
                if ((onlyPendings) && (x.isPending())) {
                    return false;
                }
            } catch (ConfigException3 e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the card feature is on, the document mode is JakFakturaVAT, the context
     * response is an InvoiceRuleSet, and the invoice has a buyer.
     */
    private boolean isInvoiceCustomerMode() {
        return (this.customerCardEnabled) && (this.posContext.getDocumentMode() == DocumentMode.JakFakturaVAT) && (this.posContext.getLoyaltyResponse() != null) && ((this.posContext.getLoyaltyResponse() instanceof InvoiceRuleSet)) && (this.posContext.getInvoice().getBuyer() != null);
    }

    // Midnight today (dateOnly declares DateException but cannot fail on the current time).
    private static DatePeriod startOfToday() {
        try {
            return DateUtils.now().dateOnly();
        } catch (DateException e) {
            throw new IllegalStateException(e);
        }
    }

    // Rethrows checked exceptions from a method whose signature declares none.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is unchecked, so the
        // original exception is thrown as it is. The return type exists only so callers can write
        // throw.
        throw (T) thrown;
    }
}
