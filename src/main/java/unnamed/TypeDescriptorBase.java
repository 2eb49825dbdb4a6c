/*
 * Keeps the id and kind shared by all monitoring type descriptors and gives an empty version by
 * default. Subclasses build their records on newRecord, so every record they produce starts with
 * TypeId.
 */
package unnamed;

// Shared part of the monitoring type descriptors: the id, the kind and a record that starts with the id.
public abstract class TypeDescriptorBase implements TypeDescriptor {

    private final int typeId;
    private final TypeKind kind;

    protected TypeDescriptorBase(int typeId, TypeKind kind) {
        this.typeId = typeId;
        this.kind = kind;
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    // A new record holding the TypeId field.
    protected DataMap newRecord() {
        // Each call makes a new map, so a subclass can add fields to it without touching records
        // it built before.
        DataMap record = new DataMap();
        record.put("TypeId", Integer.valueOf(typeId));
        return record;
    }

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public TypeKind getKind() {
        return kind;
    }
}
