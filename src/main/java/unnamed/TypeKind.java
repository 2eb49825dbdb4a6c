/*
 * The four kinds a monitoring type descriptor can report through getKind.
 */
package unnamed;

// What a TypeDescriptor describes.
public enum TypeKind {
    ApplType, ModuleType, OperationType, TableType
}
