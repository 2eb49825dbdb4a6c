/*
 * Eight constants; the tests' DataList constructor takes one of them to fix its element kind.
 */
package unnamed;

/**
 * Kind of value held by a record field, a list element or a result column.
 */
public enum ValueType {
    STRUCT, STRING, INTEGER, IDENTIFIER, BOOLEAN, DATE, BIGDECIMAL, TABLE
}
