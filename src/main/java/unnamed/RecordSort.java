package unnamed;

// Sort order of a sales point list (not supported on the pcm72 database).
public class RecordSort {
}
