/*
 * Describes an application type by numeric id, name and version, and exposes the name and version
 * as a two-field data record. Equality and hashing use the name alone, so two instances with the
 * same name but different ids or versions are equal.
 */
package unnamed;

public class ApplicationType implements TypeDescriptor {

    private int getTypeId = -1;
    private String name;
    private String getVersion;

    ApplicationType(int typeId, String name, String version) {
        this.getTypeId = typeId;
        this.name = name;
        this.getVersion = version;
    }

    @Override
    public int getTypeId() {
        return this.getTypeId;
    }

    @Override
    public DataRecord toDataRecord() {
        DataMap descingRecord = new DataMap();
        descingRecord.put("AppName", name);
        descingRecord.put("AppVersion", getVersion);
        return descingRecord;
    }

    @Override
    public String getVersion() {
        return this.getVersion;
    }

    @Override
    public TypeKind getKind() {
        return TypeKind.ApplType;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Returns true for a String equal to this name, or for an ApplicationType whose record's
     * "AppName" matches this name; the id and version are never compared. Matching a String works
     * one way only, since String.equals(this) is false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof String) {
            if (name.equals(obj)) {
                return true;
            }
        } else if (obj instanceof ApplicationType) {
            ApplicationType other = (ApplicationType) obj;
            try {
                // Reads the other name through its record rather than its field; a RecordException
                // from that read makes the result false.
                String nameOfArgument = other.toDataRecord().getString("AppName");
                if(!nameOfArgument.equals(this.name)) {
                    return false;
                }
            } catch (RecordException ex) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only the name, so it agrees with equals, which also ignores the id and version.
        return this.name.hashCode();
    }

    @Override
    public String describe(DescribeContext context) {
        return "";
    }
}
