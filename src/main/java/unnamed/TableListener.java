/*
 * Callback with no arguments, run when a table finishes loading.
 */
package unnamed;

/**
 * Told when a table has finished loading.
 */
public interface TableListener {

    void onFinish();
}
