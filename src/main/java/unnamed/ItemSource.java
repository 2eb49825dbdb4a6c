package unnamed;

// Where a document editor takes extra lines from.
public interface ItemSource {
}
