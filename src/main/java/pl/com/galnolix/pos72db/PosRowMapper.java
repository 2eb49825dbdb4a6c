/*
 * Configures a pass-through mapper for Pos rows: two identifier columns plus three alternate
 * names, registered by chained calls in the constructor.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.IdentifierFactory;

/**
 * Row mapper of Pos rows: PosId and PosGroupId as identifiers; the readers' names PrinterId (PosId),
 * PosPremiumType (Type) and IsDeleted (IsActive inverted).
 */
class PosRowMapper extends PassThroughMapper {

    PosRowMapper(IdentifierFactory ids, DbConnection3 session) {
        super(ids, "PosId", "PosGroupId");
        alias("PrinterId", "PosId").alias("PosPremiumType", "Type").deletedFlag();
    }
}
