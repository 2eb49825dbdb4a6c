package unnamed;

// How the final (counted) quantity of an automatically filled inventory line is set.
public enum EndStockMode {
    // a positive initial stock is kept, zero or negative stock becomes 0
    StanKoncowyZerujeTylkoUjemne,
    // every line ends at 0
    StanKoncowyZerowy
}
