/*
 * Maps each parameter kind to its java.sql.Types code, which getJdbcType hands out when a null
 * must be bound with an explicit type.
 */
package unnamed;

import java.sql.Types;

// Column type of a query parameter, used to bind a null value.
public enum SqlType {
    INTEGER(Types.INTEGER), STRING(Types.VARCHAR), NUMBER(Types.NUMERIC), TIMESTAMP(Types.TIMESTAMP);

    private final int jdbcType;

    SqlType(int jdbcType) {
        this.jdbcType = jdbcType;
    }

    int getJdbcType() {
        return jdbcType;
    }
}
