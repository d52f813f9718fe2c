/*
 * Gets ApiPostTask's body on the main thread, or "" on failure.
 */
package util;

public interface ResponseCallback {
    void onResponse(String response);
}
