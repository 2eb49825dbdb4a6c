package unnamed;

// The identifier translator handed to the back-office database (MiniMarketDatabase.create).
public class DatePeriodHolder extends DefaultIdentifierFactory {
}
