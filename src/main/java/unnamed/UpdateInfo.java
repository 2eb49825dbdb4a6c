package unnamed;

// What a sale update brings along (loyalty rule updates, the invoice's receipt options).
public interface UpdateInfo {

    // asks the operator a yes/no question
    Dbmode ask(String title, String question);
}
