/*
 * Describes a five-column recipe-line copy, pairing each column with a value type.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps a recipe line read for receipts: the product (PacketId) and its name, the ingredient and
 * its quantity and name.
 */
class ShiftMapper extends RowCopyMapper {

    ShiftMapper() {
        // Quantity is read as BIGDECIMAL, and no IdentifierFactory is given.
        super(null, new String[] {"PacketId", "IngredientId", "Quantity", "IngredientName", "Name"},
                new ValueType[] {ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.BIGDECIMAL, ValueType.STRING, ValueType.STRING});
    }
}
