package unnamed;

// A read-only view of a stored delivery document.
public interface DeliveryBrowser {
}
