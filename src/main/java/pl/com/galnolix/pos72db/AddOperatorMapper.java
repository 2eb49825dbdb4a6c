/*
 * Maps operator rows with OperatorId turned into an identifier, using no IdentifierFactory.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of operator rows: OperatorId as identifier.
 */
class AddOperatorMapper extends PassThroughMapper {

    AddOperatorMapper() {
        super(null, "OperatorId");
    }
}
