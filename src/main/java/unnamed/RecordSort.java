package unnamed;

// Sort order of a sales point list (not supported on the PC-Market database).
public class RecordSort {
}
