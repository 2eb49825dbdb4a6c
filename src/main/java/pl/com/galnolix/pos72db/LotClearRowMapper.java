/*
 * Passes LotClear rows through unchanged except LotId, which the given factory turns into an
 * identifier.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of LotClear rows with their lot: LotId as identifier.
 */
class LotClearRowMapper extends PassThroughMapper {

    LotClearRowMapper(IdentifierFactory ids) {
        super(ids, "LotId");
    }
}
