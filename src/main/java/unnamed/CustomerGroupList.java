package unnamed;

// The customer groups (DataService.getCustomerGroups).
public interface CustomerGroupList {
}
