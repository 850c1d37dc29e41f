/*
 * Callback told when a LoadEvent's POST has finished.
 */
package b3;

public interface LoadListener {
    void onPostCompleted(LoadEvent event);
}
