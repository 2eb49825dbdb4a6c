package unnamed;

/** The editor of the customer list opened from a sale or delivery window. */
public interface CustomerListEditor {
}
