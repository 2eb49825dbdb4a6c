package unnamed;

// Settings of a monitor, handed to MonitoringFactory.createMonitor.
public interface MonitorConfig {
}
