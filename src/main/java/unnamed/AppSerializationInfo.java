package unnamed;

// Serialization state of the application saved in the database (not supported on the PC-Market database).
public class AppSerializationInfo {
}
