/*
 * Enum with a single station type constant, DF_PC_POS_7.
 */
package unnamed;

/**
 * POS station type, stored by name in Kasa.Typ.
 */
public enum PosType {
    DF_PC_POS_7
}
