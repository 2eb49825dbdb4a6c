/*
 * Sets up a row copier for transfer-pattern rows that also carry both product names. It reads ten
 * columns: the two product ids become identifiers through the given factory, and the rest are
 * copied as integers, decimals and strings, paired with the types by position.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.IdentifierFactory;
import unnamed.ValueType;

/**
 * Maps a transfer-pattern row of Ingredient with the names of its income and outcome products;
 * the product ids become identifiers.
 */
class TransferOutcomeMapper extends RowCopyMapper {

    TransferOutcomeMapper(IdentifierFactory ids) {
        super(ids, new String[] {"PacketId", "IngredientId", "Type", "Quantity", "Value", "Name", "IsAuto", "Param1", "ProductIncomeName", "ProductOutcomeName"},
                new ValueType[] {ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.INTEGER, ValueType.BIGDECIMAL, ValueType.BIGDECIMAL, ValueType.STRING, ValueType.INTEGER, ValueType.INTEGER, ValueType.STRING, ValueType.STRING});
    }
}
