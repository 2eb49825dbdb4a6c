package unnamed;

// A party known to an external system.
public interface ExternalParty {
}
