package pl.com.galnolix.pcpos7.application.main;

// What a data controller tells about its database connection (toString gives the text).
public interface DbInfo {
}
