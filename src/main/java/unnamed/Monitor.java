package unnamed;

// A monitor of one application (MonitoringFactory.createMonitor).
public interface Monitor {
}
