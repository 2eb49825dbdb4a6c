package unnamed;

// Module type with a three-letter short name (MonitoringFactory.createModuleType).
public class ShortTypeImpl implements TypeDescriptor {

    private final int typeId;
    private final String shortName;
    private final String code;
    private final String description;

    public ShortTypeImpl(int typeId, String shortName, String code, String description) {
        this.typeId = typeId;
        this.shortName = shortName;
        this.code = code;
        this.description = description;
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public DataRecord toDataRecord() {
        DataMap record = new DataMap();
        record.put("TypeId", Integer.valueOf(typeId));
        record.put("ShortName", shortName);
        record.put("Code", code);
        record.put("Description", description);
        return record;
    }

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public TypeKind getKind() {
        return TypeKind.ModuleType;
    }

    @Override
    public String describe(DescribeContext context) {
        return description;
    }

    @Override
    public String toString() {
        return shortName;
    }
}
