/*
 * Runs the MIDlet lifecycle around one shared MainCanvas held in static fields. startApp builds
 * the canvas on first start, calls showNotify on later starts, and sets it current only when it
 * isn't already; pauseApp calls hideNotify. exitGame and openUrl stop all sound, then run
 * destroyApp, which clears the canvas and game thread.
 */
package app.game2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance = null;
    public static MainCanvas canvas = null;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
        } else {
            canvas.showNotify();
        }

        if (Display.getDisplay(this).getCurrent() != canvas) {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }

    }

    public void destroyApp(boolean unconditional) {
        // the game loop ends with the MIDlet; a new start makes a new canvas
        MainCanvas.gameThread = null;
        canvas = null;
    }

    public void openUrl(String url) {
        MainCanvas.soundManager.stopAll();
        instance.destroyApp(true);

        // A failed platform request is ignored and the MIDlet ends either way.
        try {
            this.platformRequest(url);
        } catch (Exception e) {
        }

        instance.notifyDestroyed();
    }

    public static void exitGame() {
        MainCanvas.soundManager.stopAll();
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
