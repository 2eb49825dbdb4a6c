package unnamed;

// A customer group (DataService.getCustomerGroup).
public interface CustomerGroup {
}
