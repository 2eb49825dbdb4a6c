package unnamed;

// What a sale update brings along (loyalty rule updates, the invoice's receipt options).
public interface UpdateInfo {
}
