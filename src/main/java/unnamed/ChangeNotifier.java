/*
 * Declares a single callback that tells listeners the data changed.
 */
package unnamed;

// Notified when buffered data changed (implemented by pcm72.BufferListenerNotifier).
public interface ChangeNotifier {

    void notifyListeners();
}
