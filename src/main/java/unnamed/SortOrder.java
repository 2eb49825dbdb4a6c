package unnamed;

// Sort order of a receipt list (not supported on the PC-Market database).
public class SortOrder {
}
