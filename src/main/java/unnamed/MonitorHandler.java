package unnamed;

// The process-wide monitoring handler; resolves type ids to the registered types.
public interface MonitorHandler extends TypeResolver {
}
