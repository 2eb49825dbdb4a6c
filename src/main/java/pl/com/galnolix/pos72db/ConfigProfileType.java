package pl.com.galnolix.pos72db;

// Group of an operator's configuration profile (not supported on the pcm72 database).
public class ConfigProfileType {
}
