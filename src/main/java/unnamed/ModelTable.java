/*
 * One no-argument reload operation, exposing nothing about rows.
 */
package unnamed;

/**
 * A table view over a model that can be reloaded.
 */
public interface ModelTable {

    void refresh();
}
