/*
 * Sets up the single shared canvas, loads stored data once during construction to decide whether
 * saved progress exists, and then shows the canvas. The lifecycle callbacks call the canvas's show
 * and hide hooks depending on TextUtil.screenCode, and quit shuts the MIDlet down through the
 * static instance.
 */
package app.inventory;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Storage;

public class MainMIDlet extends MIDlet {
    /**
     * Set in the constructor and cleared by quit, so static callers must not use it after quit.
     */
    public static MainMIDlet instance;
    private static TextUtil canvas = new TextUtil();
    public static boolean hasSaveData;

    public MainMIDlet() {
        if (MainMIDlet.canvas == null) {
            MainMIDlet.canvas = new TextUtil();
        }
        MainMIDlet.instance = this;
        Storage.load();
        if (Storage.saveData.length() == 0) {
            hasSaveData = false;
        } else {
            hasSaveData = true;
        }
        MainMIDlet.canvas.ready = true;
        Display.getDisplay(this).setCurrent(MainMIDlet.canvas);
    }

    public void startApp() {
        if (MainMIDlet.canvas != null && TextUtil.screenCode == 102) {
            MainMIDlet.canvas.showNotify();
        }
    }

    public void pauseApp() {
        if (MainMIDlet.canvas != null && TextUtil.screenCode != 102) {
            MainMIDlet.canvas.hideNotify();
        }
    }

    public void destroyApp(final boolean unconditional) {
    }

    public static void quit() {
        MainMIDlet.instance.destroyApp(true);
        MainMIDlet.instance.notifyDestroyed();
        MainMIDlet.instance = null;
    }
}
