/*
 * Callback a JsonRequestTask reports completion to, with one string.
 */
package b3;

public interface ResponseListener {
    void onTaskCompleted(String path);
}
