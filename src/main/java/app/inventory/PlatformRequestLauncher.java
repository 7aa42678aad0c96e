/*
 * Runnable that asks the running MIDlet to handle a platform request and discards any exception
 * the request throws.
 */
package app.inventory;

final class PlatformRequestLauncher
        implements Runnable {

    PlatformRequestLauncher(final TextUtil canvas) {
    }

    public final void run() {
        try {
            MainMIDlet.instance.platformRequest(null);
        } catch (Exception e) {
        }
    }
}
