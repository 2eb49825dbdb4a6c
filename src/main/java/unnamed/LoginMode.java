package unnamed;

// How a cashier logs in (CashierService.logIn); the code names no constant of it.
public enum LoginMode {
}
