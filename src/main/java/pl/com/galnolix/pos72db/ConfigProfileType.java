package pl.com.galnolix.pos72db;

// Group of an operator's configuration profile (not supported on the PC-Market database).
public class ConfigProfileType {
}
