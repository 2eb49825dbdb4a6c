package unnamed;

// The monitor in use before an application monitor is created: it records nothing.
public class DefaultMonitorImpl implements Monitor {
}
