package unnamed;

// One monitored operation (MonitoringFactory.createOperation*, convertRecords).
public interface Operation {
}
