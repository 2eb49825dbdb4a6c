package unnamed;

// The state of a remote service's process.
public interface Status {
}
