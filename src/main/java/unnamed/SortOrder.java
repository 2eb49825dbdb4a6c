package unnamed;

// Sort order of a receipt list (not supported on the pcm72 database).
public class SortOrder {
}
