/*
 * Reuses DocumentRowMapper's mapping unchanged and passes it no connection.
 */
package unnamed;

/** Receipt rows found by number or external id, as document records with DocId. */
class ExternalIdRowMapper extends DocumentRowMapper {

    ExternalIdRowMapper(IdentifierFactory ids) {
        super(ids, null);
    }
}
