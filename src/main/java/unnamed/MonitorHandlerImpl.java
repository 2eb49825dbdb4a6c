/*
 * Extends the default handler's lookup with three fallback sources tried in a fixed order: module
 * types, operation types, then provider types; the first match wins.
 */
package unnamed;

// Resolves type ids over the application types and the types of the given holders.
public class MonitorHandlerImpl extends DefaultMonitorHandler {

    private final OperationTypeHolder opTypeHolder;
    private final TypeProvider typeProvider;
    private final ModuleTypeHolder modTypeHolder;

    public MonitorHandlerImpl(OperationTypeHolder opTypeHolder, TypeProvider typeProvider, ModuleTypeHolder modTypeHolder) {
        this.opTypeHolder = opTypeHolder;
        this.typeProvider = typeProvider;
        this.modTypeHolder = modTypeHolder;
    }

    @Override
    public TypeDescriptor resolve(int typeId) {
        // Types known to the default handler win over any holder entry with the same id.
        TypeDescriptor found = super.resolve(typeId);
        // Each holder may be null and is then skipped; its array is fetched on every call, so
        // types added later are found.
        if (found == null && modTypeHolder != null) {
            found = find(modTypeHolder.getModuleTypes(), typeId);
        }
        if (found == null && opTypeHolder != null) {
            found = find(opTypeHolder.getOperationTypes(), typeId);
        }
        if (found == null && typeProvider != null) {
            found = find(typeProvider.getTypes(), typeId);
        }
        return found;
    }

    /**
     * Linear scan: a null array or null entries are skipped, and the first type with the id is
     * returned, else null.
     */
    static TypeDescriptor find(TypeDescriptor[] types, int typeId) {
        if (types != null) {
            for (TypeDescriptor type : types) {
                if (type != null && type.getTypeId() == typeId) {
                    return type;
                }
            }
        }
        return null;
    }
}
