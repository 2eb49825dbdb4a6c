package unnamed;

// A message sent to a remote service.
public interface Request {
}
