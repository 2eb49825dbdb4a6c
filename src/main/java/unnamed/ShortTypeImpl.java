/*
 * Registers with the base as a TypeKind.ModuleType under typeId. toDataRecord starts from the
 * base's newRecord and adds ShortName, Code and Description. describe ignores its context and
 * returns the description, while toString returns the short name.
 */
package unnamed;

// Module type with a three-letter short name (MonitoringFactory.createModuleType).
public class ShortTypeImpl extends TypeDescriptorBase {

    private final String shortName;
    private final String code;
    private final String description;

    public ShortTypeImpl(int typeId, String shortName, String code, String description) {
        super(typeId, TypeKind.ModuleType);
        this.shortName = shortName;
        this.code = code;
        this.description = description;
    }

    @Override
    public DataRecord toDataRecord() {
        DataMap record = newRecord();
        record.put("ShortName", shortName);
        record.put("Code", code);
        record.put("Description", description);
        return record;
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
