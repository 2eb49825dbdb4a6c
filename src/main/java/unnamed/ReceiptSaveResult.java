package unnamed;

// Result of recording an operator work-time (RCP) event (made as pospremium FlagPair: logged / refused).
public interface ReceiptSaveResult {
}
