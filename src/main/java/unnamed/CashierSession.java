package unnamed;

// The session a cashier's login opens (CashierService.logIn); its callers read no member of it.
public interface CashierSession {
}
