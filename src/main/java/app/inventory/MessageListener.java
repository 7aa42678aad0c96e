/*
 * Callback contract for receiving one text message at a time.
 */
package app.inventory;

public interface MessageListener {
    void onMessage(String message);
}
