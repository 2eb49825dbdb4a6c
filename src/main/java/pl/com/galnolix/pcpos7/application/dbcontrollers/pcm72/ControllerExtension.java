package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

// An optional extension a controller carries (none on this database).
interface ControllerExtension {
}
