/*
 * Has a single constant, which is passed as the Object kind of ProgressListener.onProgress.
 */
package unnamed;

/** What a progress report counts. */
public enum ProgressType {
    COUNT
}
