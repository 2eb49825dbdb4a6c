package pl.com.galnolix.pos72db;

// The kind of a print template.
public enum TemplateKind {
    PACKAGE_ROTATION
}
