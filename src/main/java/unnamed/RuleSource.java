package unnamed;

/**
 * The origin of a loyalty rule: its id, code, kind, name and description.
 */
public interface RuleSource {

    ProductRef2 getId();

    String getCode();

    RuleSourceKind getKind();

    String getName();

    String getDescription();
}
