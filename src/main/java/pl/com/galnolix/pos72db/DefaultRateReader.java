/*
 * Only CurrencyId becomes an identifier, and no factory is passed.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of the default currency and its rate: CurrencyId as identifier.
 */
class DefaultRateReader extends PassThroughMapper {

    DefaultRateReader() {
        super(null, "CurrencyId");
    }
}
