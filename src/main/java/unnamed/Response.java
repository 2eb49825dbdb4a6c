package unnamed;

// A remote service's answer to a request.
public interface Response {
}
