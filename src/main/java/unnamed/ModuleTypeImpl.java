/*
 * Describes a module type by name, code, description, localized name and optional parent;
 * TypeDescriptorBase holds the id and the ModuleType kind.
 */
package unnamed;

// Module type below a parent type (MonitoringFactory.createChildType).
public class ModuleTypeImpl extends TypeDescriptorBase {

    private final String name;
    private final String code;
    private final String description;
    private final String localizedName;
    private final TypeDescriptor parentType;

    public ModuleTypeImpl(int typeId, String name, String code, String description, String localizedName, TypeDescriptor parentType) {
        super(typeId, TypeKind.ModuleType);
        this.name = name;
        this.code = code;
        this.description = description;
        this.localizedName = localizedName;
        this.parentType = parentType;
    }

    @Override
    public DataRecord toDataRecord() {
        DataMap record = newRecord();
        record.put("Name", name);
        record.put("Code", code);
        record.put("Description", description);
        // ParentTypeId is written only when a parent exists, as a boxed Integer of the parent's
        // id; localizedName is never put in the record.
        if (parentType != null) {
            record.put("ParentTypeId", Integer.valueOf(parentType.getTypeId()));
        }
        return record;
    }

    @Override
    public String describe(DescribeContext context) {
        // Falls back to the plain name when no localized name was given; the context is not used.
        return localizedName != null ? localizedName : name;
    }

    @Override
    public String toString() {
        // Gives the name, not the localized text.
        return name;
    }
}
