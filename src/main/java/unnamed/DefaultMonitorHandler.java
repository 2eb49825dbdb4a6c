/*
 * Resolves a type id by scanning ApplicationTypes.values in order. The first match wins, and an
 * unknown id gives null.
 */
package unnamed;

// Handler used until MonitoringFactory.initTypes: knows the application types only.
public class DefaultMonitorHandler implements MonitorHandler {

    @Override
    public TypeDescriptor resolve(int typeId) {
        for (ApplicationType type : ApplicationTypes.values) {
            if (type.getTypeId() == typeId) {
                return type;
            }
        }
        return null;
    }
}
