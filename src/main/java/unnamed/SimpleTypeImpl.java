package unnamed;

// Operation type with a name and a code (MonitoringFactory.createSimpleType).
public class SimpleTypeImpl implements TypeDescriptor {

    private final int typeId;
    private final String name;
    private final String code;

    public SimpleTypeImpl(int typeId, String name, String code) {
        this.typeId = typeId;
        this.name = name;
        this.code = code;
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public DataRecord toDataRecord() {
        DataMap record = new DataMap();
        record.put("TypeId", Integer.valueOf(typeId));
        record.put("Name", name);
        record.put("Code", code);
        return record;
    }

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public TypeKind getKind() {
        return TypeKind.OperationType;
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
