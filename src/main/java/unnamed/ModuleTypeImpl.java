package unnamed;

// Module type below a parent type (MonitoringFactory.createChildType).
public class ModuleTypeImpl implements TypeDescriptor {

    private final int typeId;
    private final String name;
    private final String code;
    private final String description;
    private final String localizedName;
    private final TypeDescriptor parentType;

    public ModuleTypeImpl(int typeId, String name, String code, String description, String localizedName, TypeDescriptor parentType) {
        this.typeId = typeId;
        this.name = name;
        this.code = code;
        this.description = description;
        this.localizedName = localizedName;
        this.parentType = parentType;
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
        record.put("Description", description);
        if (parentType != null) {
            record.put("ParentTypeId", Integer.valueOf(parentType.getTypeId()));
        }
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
        return localizedName != null ? localizedName : name;
    }

    @Override
    public String toString() {
        return name;
    }
}
