/*
 * The names are persisted, so renaming a constant stops it matching rows saved under the old name.
 */
package pl.com.galnolix.pos72db;

// Parameter group of an operator setting; stored as its name in OperatorConfig.ParamGroup.
public enum OperatorConfigKey {
    selectDate, documentListColumn, documentColumn
}
