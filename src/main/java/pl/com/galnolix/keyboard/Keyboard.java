/*
 * Sends key presses to at most one listener: setListener replaces the current one, clearListener
 * drops it, and press forwards to whichever is set.
 */
package pl.com.galnolix.keyboard;

/**
 * A keyboard (computer or POS panel) that passes its keys to one listener at a time.
 */
public class Keyboard {

    private KeyboardListener listener;

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    public KeyboardListener getListener() {
        return listener;
    }

    // passes a key to the current listener, if any
    public void press(int keyCode, int modifiers) {
        // With no listener the key is dropped silently, so keys pressed between clearListener and
        // the next setListener are lost.
        if (listener != null) {
            listener.keyPressed(keyCode, modifiers);
        }
    }
}
