/*
 * A read-only description of where a loyalty rule comes from, with optional rule definition
 * records.
 */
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

    // The definition records of the loyalty rules it carries (LoyaltyRule); none by default.
    default DataRecord[] getRules() {
        // A fresh empty array on each call, never null.
        return new DataRecord[0];
    }
}
