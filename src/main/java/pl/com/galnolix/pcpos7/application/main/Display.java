package pl.com.galnolix.pcpos7.application.main;

// A customer display configured in the database (not supported on the pcm72 database).
public interface Display {
}
