/*
 * Sets up a row copier for plain Ingredient rows with eight columns. The first two are read as
 * identifiers through the given factory. Names and types are paired by position, so both arrays
 * must stay the same length.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.IdentifierFactory;
import unnamed.ValueType;

/**
 * Maps a row of Ingredient; the product ids (PacketId, IngredientId) become identifiers.
 */
class TransferPatternMapper extends RowCopyMapper {

    TransferPatternMapper(IdentifierFactory ids) {
        super(ids, new String[] {"PacketId", "IngredientId", "Type", "Quantity", "Value", "Name", "IsAuto", "Param1"}, new ValueType[] {ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.INTEGER, ValueType.BIGDECIMAL, ValueType.BIGDECIMAL, ValueType.STRING, ValueType.INTEGER, ValueType.INTEGER});
    }
}
