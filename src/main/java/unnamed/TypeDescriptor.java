/*
 * A monitoring type that reports its id, kind, version, data record and text description.
 */
package unnamed;

// A monitoring type: application, module, operation or table type.
public interface TypeDescriptor {

    int getTypeId();

    DataRecord toDataRecord();

    String getVersion();

    TypeKind getKind();

    String describe(DescribeContext context);
}
