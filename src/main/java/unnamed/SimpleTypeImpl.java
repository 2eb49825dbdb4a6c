/*
 * Registers with the base as a TypeKind.OperationType under typeId. toDataRecord adds Name and
 * Code to the base's newRecord, and both describe (which ignores its context) and toString return
 * the name.
 */
package unnamed;

// Operation type with a name and a code (MonitoringFactory.createSimpleType).
public class SimpleTypeImpl extends TypeDescriptorBase {

    private final String name;
    private final String code;

    public SimpleTypeImpl(int typeId, String name, String code) {
        super(typeId, TypeKind.OperationType);
        this.name = name;
        this.code = code;
    }

    @Override
    public DataRecord toDataRecord() {
        DataMap record = newRecord();
        record.put("Name", name);
        record.put("Code", code);
        return record;
    }

    @Override
    public String describe(DescribeContext context) {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
