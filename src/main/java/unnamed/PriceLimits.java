package unnamed;

/**
 * Upper bounds: quantity with four decimals, unit price and gross total with two.
 */
public class PriceLimits {

    public static Amount maxAmount = AmountFactory.parse("9999999999.9999"); // maksymalna ilosc
    public static Amount maxUnitPrice = AmountFactory.parse("999999.99"); // maksymalna cena jednostkowa
    public static Amount maxTotal = AmountFactory.parse("999999999999.99"); // maksymalna wartosc brutto
}
