package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of Currency rows: CurrencyId as identifier.
 */
class CurrencyRowReader extends PassThroughMapper {

    CurrencyRowReader(IdentifierFactory ids) {
        super(ids, "CurrencyId");
    }
}
