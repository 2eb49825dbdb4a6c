package unnamed;

// A line a loyalty system adds to the receipt (a reward or a message).
public interface ExtraLine {
}
