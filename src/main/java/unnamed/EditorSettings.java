package unnamed;

// Settings an editor takes over from the editor that opened it.
public interface EditorSettings {
}
