package unnamed;

// The holder of a controller's connection settings, handed to it by the application.
public class ConnectionHolder {
}
