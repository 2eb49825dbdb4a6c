/*
 * Callbacks that report a category load from its start to its finish, with messages, statuses and
 * events in between; categoriesChanged turns a later change into one more onFinish call.
 */
package unnamed;

/**
 * Progress of loading the categories, and their later changes.
 */
public interface CategoryListener {

    void onStart();

    void onMessage(String text);

    void onStatus(String text);

    void onEvent(String text, CategoryEvent event);

    void onFinish();

    // The categories changed after loading; a listener that only follows loading sees a new finish.
    default void categoriesChanged() {
        onFinish();
    }
}
