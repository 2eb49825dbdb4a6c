/*
 * Holds a monitor's configuration and type sources; build registers them and returns the same
 * instance. Only appTypeHolder and opTypeHolder are written to; the other fields are only stored.
 */
package unnamed;

import java.util.Arrays;

// Monitor of one application: build() registers the application and operation types in their holders.
public class MonitorImpl implements Monitor {

    private final MonitorConfig config;
    private final ApplicationType appType;
    private final ApplicationTypeHolder appTypeHolder;
    private final OperationTypeHolder opTypeHolder;
    private final TypeDescriptor[] operationTypes;
    private final TypeProvider typeProvider;
    private final ModuleTypeHolder modTypeHolder;
    private final Logger logger;

    public MonitorImpl(MonitorConfig config, ApplicationType appType, ApplicationTypeHolder appTypeHolder,
            OperationTypeHolder opTypeHolder, TypeDescriptor[] operationTypes, TypeProvider typeProvider,
            ModuleTypeHolder modTypeHolder, Logger logger) {
        this.config = config;
        this.appType = appType;
        this.appTypeHolder = appTypeHolder;
        this.opTypeHolder = opTypeHolder;
        this.operationTypes = operationTypes;
        this.typeProvider = typeProvider;
        this.modTypeHolder = modTypeHolder;
        this.logger = logger;
    }

    public Monitor build() {
        if (appTypeHolder != null) {
            TypeDescriptor[] known = appTypeHolder.getApplTypes();
            // contains uses equals, so an application type already registered is not added again;
            // a null array counts as empty.
            if (known == null || !Arrays.asList(known).contains(appType)) {
                // Builds an array one slot longer, for example 2 known types give a 3-slot array
                // whose last slot takes appType; the holder's old array is left unchanged.
                TypeDescriptor[] types = known == null ? new TypeDescriptor[1] : Arrays.copyOf(known, known.length + 1);
                types[types.length - 1] = appType;
                appTypeHolder.setApplTypes(types);
            }
        }
        if (opTypeHolder != null && operationTypes != null) {
            // Operation types are added on every build, with no check here against types already
            // held.
            opTypeHolder.addOperationTypes(operationTypes);
        }
        return this;
    }
}
