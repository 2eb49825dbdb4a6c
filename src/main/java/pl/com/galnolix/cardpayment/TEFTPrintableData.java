/*
 * Mutable holder that a terminal integration fills setter by setter and then passes on as
 * IEFTPrintableData to a printer or print container. Setters store values as given, with no checks
 * or conversion, so whatever the caller supplies, null included, is what readers get. Calls may
 * come in any order, and setting a field again replaces the earlier value. A field that is never
 * set keeps its Java default: 0 for ints and null for everything else.
 */
package pl.com.galnolix.cardpayment;

import java.util.Date;

import unnamed.Amount;

// The data of one card-payment confirmation as filled from the editor and the terminal's answer.
public class TEFTPrintableData implements ICardPaymentPrinter.IEFTPrintableData {

    /**
     * A plain int with no currency or scale attached; getAmountTransaction returns it unchanged.
     */
    private int amountTransaction;
    private String pOSCashierName;
    private int pOSNumber;
    private String pOSShopInfo;
    private int pOSTransactionNumber;
    private String transactionType;
    private String messageReceipt;
    /**
     * Money values other than the transaction amount are Amount objects and stay null until they
     * are set.
     */
    private Amount cashbackAmountAuthorized;
    private String authorizationText;
    private String authorizationSourceCode;
    private String primaryAccountNumber_Receipt;
    private String cardDataInputModeIndicator;
    private String cardName;
    private String approvalCode;
    private int transactionNumber;
    /**
     * Stays null until setAuthorizationMethod runs, so readers of getAuthorizationMethod must
     * allow for null.
     */
    private AUTORIZATION_METHOD authorizationMethod;
    private String cardAcceptorTerminalIdentification;
    private String cardAcceptorIdentificationCodeMID;
    private String eMV_TC;
    private String eMV_ATC;
    private String eMV_AID;
    private String dCC_CurrencyShortcut;
    private Amount dCC_ConversionRate;
    private String dCC_ConversionMarkUp;
    private Amount dCC_ConversionCommision;
    private String dCC_Statement;
    /**
     * The Date references are stored as passed, so later changes to the caller's Date objects show
     * through here.
     */
    private Date dateExpiration;
    private Date dateTimeTransaction;
    private Amount dCC_CurrencyAmount;
    private String marketingText;
    private String dCC_Service;
    /**
     * The int fields default to 0, so an unset batch or transaction number reads as 0, not as
     * absent.
     */
    private int batchNumber;
    private String commercialCode;
    private String responseCode;

    public void setAmountTransaction(int value) {
        amountTransaction = value;
    }

    public void setPOSCashierName(String value) {
        pOSCashierName = value;
    }

    public void setPOSNumber(int value) {
        pOSNumber = value;
    }

    public void setPOSShopInfo(String value) {
        pOSShopInfo = value;
    }

    public void setPOSTransactionNumber(int value) {
        pOSTransactionNumber = value;
    }

    public void setTransactionType(String value) {
        transactionType = value;
    }

    public void setMessageReceipt(String value) {
        messageReceipt = value;
    }

    public void setCashbackAmountAuthorized(Amount value) {
        cashbackAmountAuthorized = value;
    }

    public void setAuthorizationText(String value) {
        authorizationText = value;
    }

    public void setAuthorizationSourceCode(String value) {
        authorizationSourceCode = value;
    }

    public void setPrimaryAccountNumber_Receipt(String value) {
        primaryAccountNumber_Receipt = value;
    }

    public void setCardDataInputModeIndicator(String value) {
        cardDataInputModeIndicator = value;
    }

    public void setCardName(String value) {
        cardName = value;
    }

    public void setApprovalCode(String value) {
        approvalCode = value;
    }

    public void setTransactionNumber(int value) {
        transactionNumber = value;
    }

    public void setAuthorizationMethod(AUTORIZATION_METHOD value) {
        authorizationMethod = value;
    }

    public void setCardAcceptorTerminalIdentification(String value) {
        cardAcceptorTerminalIdentification = value;
    }

    public void setCardAcceptorIdentificationCodeMID(String value) {
        cardAcceptorIdentificationCodeMID = value;
    }

    public void setEMV_TC(String value) {
        eMV_TC = value;
    }

    public void setEMV_ATC(String value) {
        eMV_ATC = value;
    }

    public void setEMV_AID(String value) {
        eMV_AID = value;
    }

    public void setDCC_CurrencyShortcut(String value) {
        dCC_CurrencyShortcut = value;
    }

    public void setDCC_ConversionRate(Amount value) {
        dCC_ConversionRate = value;
    }

    public void setDCC_ConversionMarkUp(String value) {
        dCC_ConversionMarkUp = value;
    }

    public void setDCC_ConversionCommision(Amount value) {
        dCC_ConversionCommision = value;
    }

    public void setDCC_Statement(String value) {
        dCC_Statement = value;
    }

    public void setDateExpiration(Date value) {
        dateExpiration = value;
    }

    public void setDateTimeTransaction(Date value) {
        dateTimeTransaction = value;
    }

    public void setDCC_CurrencyAmount(Amount value) {
        dCC_CurrencyAmount = value;
    }

    public void setMarketingText(String value) {
        marketingText = value;
    }

    public void setDCC_Service(String value) {
        dCC_Service = value;
    }

    public void setBatchNumber(int value) {
        batchNumber = value;
    }

    public void setCommercialCode(String value) {
        commercialCode = value;
    }

    public void setResponseCode(String value) {
        responseCode = value;
    }

    /**
     * The getters below form the interface's view and return the stored values as they are, with
     * no formatting or fallback.
     */
    @Override
    public int getAmountTransaction() {
        return amountTransaction;
    }

    @Override
    public String getTransactionType() {
        return transactionType;
    }

    @Override
    public String getMessageReceipt() {
        return messageReceipt;
    }

    @Override
    public String getPrimaryAccountNumber_Receipt() {
        return primaryAccountNumber_Receipt;
    }

    @Override
    public String getCardName() {
        return cardName;
    }

    @Override
    public AUTORIZATION_METHOD getAuthorizationMethod() {
        return authorizationMethod;
    }
}
