/*
 * Describes a recipe (Ingredient) row read for a product update through RowCopyMapper, with the
 * product's LastUpdate as the ninth field.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.IdentifierFactory;
import unnamed.ValueType;

/**
 * Maps a recipe row of Ingredient changed since a date, with the LastUpdate of its product; the
 * product ids become identifiers.
 */
class ProductUpdateMapper extends RowCopyMapper {

    ProductUpdateMapper(IdentifierFactory ids) {
        // The factory is passed on here, unlike the mappers that give null, because PacketId and
        // IngredientId are read as identifiers. The nine names and types are matched by position.
        super(ids, new String[] {"PacketId", "IngredientId", "Type", "Quantity", "Value", "Name", "IsAuto", "Param1", "LastUpdate"}, new ValueType[] {ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.INTEGER, ValueType.BIGDECIMAL, ValueType.BIGDECIMAL, ValueType.STRING, ValueType.INTEGER, ValueType.INTEGER, ValueType.DATE});
    }
}
