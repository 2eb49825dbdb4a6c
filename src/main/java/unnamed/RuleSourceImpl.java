/*
 * An immutable RuleSource that returns the five values given to its constructor unchanged; it
 * keeps the interface's default getRules, an empty array.
 */
package unnamed;

class RuleSourceImpl implements RuleSource {

    private final ProductRef2 id;
    private final String code;
    private final RuleSourceKind kind;
    private final String name;
    private final String description;

    RuleSourceImpl(ProductRef2 id, String code, RuleSourceKind kind, String name, String description) {
        this.id = id;
        this.code = code;
        this.kind = kind;
        this.name = name;
        this.description = description;
    }

    public ProductRef2 getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public RuleSourceKind getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
