/*
 * Adapts a LoyaltyClient to the record-based LoyaltyConnection. sendAndReceive reads Command from
 * the request and calls the matching client method with the terminal id fixed at construction. It
 * then copies the typed result into a new DataMap and returns that. Closing only flips a flag:
 * every later send fails, while the client object itself is kept. Client errors never leave
 * sendAndReceive raw; they surface as LoyaltyConnectionException. The constructor reports a
 * failure to build the client as a RuleException instead.
 */
package unnamed;

/**
 * A loyalty connection to the Polskie ePłatności SOAP server for one terminal (tid). A request record
 * names its Command: AwardPoints (CardNb, Amount, ManualPoints, CashierId, ReceiptNb), CorrectPoints
 * (Amount, CashierId, ReceiptNb) or GetCardDetails (CardNb); the answer record carries the server's
 * fields.
 */
class LoyaltyConnectionImpl implements LoyaltyConnection {

    private final LoyaltyClient client;
    private final String tid;
    /**
     * Starts true and only close sets it false, so isConnected reports whether close was called,
     * not the server's state.
     */
    private boolean open = true;

    LoyaltyConnectionImpl(String baseUrl, Logger logger, ConnectionParams params, String tid) throws RuleException {
        this.tid = tid;
        try {
            // Timeouts, certificate path, password and keystore type all come from params; a
            // LoyaltyException while building the client becomes a RuleException with the same
            // message.
            client = new LoyaltyClient(baseUrl, params.connectTimeout, params.readTimeout, params.certificatePath,
                    params.certificatePass, params.keyStoreType, logger);
        } catch (LoyaltyException e) {
            throw new RuleException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isConnected() {
        return open;
    }

    @Override
    public DataRecord sendAndReceive(DataRecord record) throws LoyaltyConnectionException {
        // After close, every request fails at once with a fixed message and nothing reaches the
        // server.
        if (!open) {
            throw new LoyaltyConnectionException("Po\u0142\u0105czenie lojalno\u015bciowe jest zamkni\u0119te");
        }
        String command = record.getString("Command");
        DataMap answer = new DataMap();
        try {
            if (command.equals("GetCardDetails")) {
                CardDetails card = client.getCardDetails(tid, record.getString("CardNb"));
                answer.put("CardNb", card.cardNumber);
                // Numeric card fields are boxed as Integer and the blocked flag as Boolean, so the
                // answer holds only plain record values.
                answer.put("Balance", Integer.valueOf(card.balance));
                answer.put("InitialBalance", Integer.valueOf(card.initialBalance));
                answer.put("Group", Integer.valueOf(card.group));
                answer.put("ClientName", card.clientName);
                answer.put("Blocked", Boolean.valueOf(card.blocked));
            } else if (command.equals("AwardPoints")) {
                // ManualPoints is optional and defaults to 0; CardNb, Amount, CashierId and
                // ReceiptNb are read without a presence check.
                int manual = record.hasValue("ManualPoints") ? record.getInteger("ManualPoints").intValue() : 0;
                // The current time, a zero amount ahead of the request's Amount, and an empty
                // product array go with every award, so no line items are sent.
                AwardPointsResult r = client.awardPoints(tid, record.getString("CardNb"), DateUtils.now(),
                        AmountFactory.ZERO, record.getAmount("Amount"), manual, record.getInteger("CashierId").intValue(),
                        record.getString("ReceiptNb"), new ProductItem[0]);
                answer.put("CardNb", r.cardNumber);
                answer.put("PointsBefore", Integer.valueOf(r.pointsBefore));
                answer.put("PointsAwarded", Integer.valueOf(r.pointsAwarded));
            } else if (command.equals("CorrectPoints")) {
                // A correction sends no card number, only the current time, amount, cashier and
                // receipt number.
                CorrectPointsResult r = client.correctPoints(tid, DateUtils.now(), record.getAmount("Amount"),
                        record.getInteger("CashierId").intValue(), record.getString("ReceiptNb"));
                // Unlike the other two commands, this answer carries no CardNb.
                answer.put("PointsBefore", Integer.valueOf(r.pointsBefore));
                answer.put("PointsCorrected", Integer.valueOf(r.pointsCorrected));
            } else {
                // Thrown inside the try but not caught there, because only LoyaltyException is
                // caught.
                throw new LoyaltyConnectionException("Nieznane polecenie lojalno\u015bciowe: " + command);
            }
        } catch (LoyaltyException e) {
            // A client failure keeps its message and cause in the LoyaltyConnectionException.
            throw new LoyaltyConnectionException(e.getMessage(), e);
        }
        return answer;
    }
}
