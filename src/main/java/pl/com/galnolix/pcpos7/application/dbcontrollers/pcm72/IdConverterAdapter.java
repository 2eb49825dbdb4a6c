/*
 * Adds nothing to CurrencyRowMapper; its constructor only passes the identifier factory to the
 * superclass.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.IdentifierFactory;

// Currencies (Waluta) with the controller's identifiers.
class IdConverterAdapter extends CurrencyRowMapper {

    IdConverterAdapter(IdentifierFactory ids) {
        super(ids);
    }
}
