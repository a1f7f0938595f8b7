/*
 * Runs the game on a full-screen canvas with a stack of screens. A background thread ticks at most
 * every 40 ms and updates every stacked screen with the elapsed time, while paint() draws them
 * from bottom to top; input goes only to the top screen. paint() compares the clip size with the
 * preferred layout. If the orientation is wrong it sets rotating, which stops updates and input
 * and shows a splash image. The first paint in the right orientation pushes the initial GameScene.
 * The paused and painting flags let removal of a screen wait until rendering has finished.
 */
package app.game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import app.audio.SoundPlayer;
import input.KeyInput;
import game.GameScene;
import game.GameScreen;

public class MainCanvas extends GameCanvas implements Runnable {
    /**
     * Minimum milliseconds between update ticks; run() yields in a loop until this much time has
     * passed since lastFrameTime.
     */
    public static final int FRAME_INTERVAL = 40;
    /**
     * Last pressed pointer position, written only by pointerPressed.
     */
    public static int pointerX = 0;
    public static int pointerY = 0;

    // Current screen dimensions (updated from the clip in paint()) and the
    // dimensions of the supported layout.
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int preferredWidth = 0;
    public static int preferredHeight = 0;

    /**
     * run() keeps looping only while this refers to the running thread, so assigning a new Thread
     * ends the earlier loop.
     */
    static Thread gameThread = null;
    /**
     * GameScreen stack: index 0 is updated and drawn first, and the last element receives all
     * input.
     */
    private Vector screens = new Vector();
    /**
     * Time of the last processed tick in milliseconds; setScreen resets it so the new screen's
     * first delta excludes the time spent in init.
     */
    public long lastFrameTime;

    // True between hideNotify() and showNotify().
    private boolean hidden;

    // Set when the device layout does not match the supported orientation.
    // All input is ignored until the layout matches again; a key let go
    // meanwhile is still let go.
    private boolean rotating;

    /**
     * True while paint() renders the stack; setScreen and popScreen wait for it to clear after
     * setting paused.
     */
    private boolean painting;
    public boolean paused;
    private boolean started;
    public static SoundPlayer soundManager;

    static {

        // Split at the 'x' into width 240 and height 300, which sets both the current and the
        // preferred size, so portrait is the supported layout; a parse failure leaves all four at
        // zero.
        String wRes = "240x300";
        try {
            screenWidth = preferredWidth = Integer.valueOf(wRes.substring(0, wRes.indexOf("x")));
            screenHeight = preferredHeight = Integer.valueOf(wRes.substring(wRes.indexOf("x") + 1));
        } catch (Exception e) {

        }

    }


    public MainCanvas() {
        super(false);

        this.initCanvas();
        KeyInput.view = this;

        rotating = false;
        soundManager = new SoundPlayer(2);

        soundManager.load(
                MusicConfig.musicFiles,
                MusicConfig.soundTypes,
                MusicConfig.soundFlags
        );
    }

    public void start() {
        // Replaces the thread already started in initCanvas; the earlier thread's loop no longer
        // sees itself as gameThread and ends.
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void pause() {
        // paint() returns at once while paused, and run() skips its stall check, but updates keep
        // running.
        paused = true;
    }

    private void initCanvas() {
        super.setFullScreenMode(true);

        gameThread = new Thread(this);
        gameThread.start();

        hidden = false;
        painting = false;
        paused = false;
        started = false;

        lastFrameTime = 0;
    }

    public void setScreen(GameScreen screen) {
        // Needs an existing top screen to replace, so on an empty stack it does nothing and
        // pushScreen must be used.
        if (screen == null || screens.size() == 0) return;

        KeyInput.reset();
        // Setting paused keeps paint() from starting a new render, and waiting until painting
        // clears ensures the released screen is not being drawn.
        paused = true;
        while (painting) ;

        ((GameScreen) screens.lastElement()).release();
        screens.removeElement(screens.lastElement());
        System.gc();

        screen.init();
        screens.addElement(screen);

        lastFrameTime = System.currentTimeMillis();
        paused = false;
    }

    public void pushScreen(GameScreen screen) {
        if (screen == null) return;

        KeyInput.reset();

        // The screen is initialised before it is added, so update and render never see it
        // uninitialised; unlike setScreen, this does not pause rendering.
        screen.init();
        screens.addElement(screen);
    }

    public void popScreen() {
        if (screens.size() == 0) return;
        KeyInput.reset();

        paused = true;
        while (painting) ;

        ((GameScreen) screens.lastElement()).release();
        screens.removeElement(screens.lastElement());
        System.gc();
        paused = false;
    }

    public void hideNotify() {
        // The guard makes repeated hide notifications do nothing, so onPause runs once per hide.
        if (hidden) return;
        hidden = true;

        soundManager.stopAll();
        if (screens.size() > 0)
            ((GameScreen) screens.lastElement()).onPause();
    }

    public void showNotify() {
        if (!hidden) return;
        hidden = false;

        if (screens.size() > 0)
            ((GameScreen) screens.lastElement()).onResume();
        repaint();
    }

    public boolean isHidden() {
        return hidden;
    }

    public void run() {
        lastFrameTime = System.currentTimeMillis();
        while (Thread.currentThread() == gameThread) {
            Thread.yield();

            long now = System.currentTimeMillis();
            if (now - lastFrameTime < FRAME_INTERVAL) {
                continue;
            }

            // Render before the game has fully started. paint() kicks off the first
            // GameScene while repainting, so the loop must keep drawing even though
            // screens is still empty at this point.
            if (!started) {
                this.repaint();
                lastFrameTime = now;
                continue;
            }

            // While the orientation is wrong only the splash is repainted;
            // the screens are not updated.
            if (rotating) {
                this.repaint();
                continue;
            }

            // After a long stall, pause and resume the current screen.
            if (!paused && (now - lastFrameTime) > 2000) {
                // Forces a stop of all sounds and an onPause/onResume on the top screen; for
                // example, a 2500 ms gap between ticks exceeds 2000 and triggers this before the
                // update.
                this.hideNotify();
                this.showNotify();
            }

            int size = screens.size();
            for (int i = 0; i < size; i++)
                ((GameScreen) screens.elementAt(i)).update(now - lastFrameTime);

            // Only move the clock forward.
            if (now > lastFrameTime) {
                lastFrameTime = now;
            }
        }
    }

    public void paint(Graphics g) {
        if (paused) return;

        // The clip size is taken as the screen size.
        screenHeight = g.getClipHeight();
        screenWidth = g.getClipWidth();

        // With the preferred 240x300 (portrait), a 320x240 clip is landscape, so this branch runs.
        if ((preferredWidth < preferredHeight && screenWidth > screenHeight)
                || (preferredWidth > preferredHeight && screenWidth < screenHeight)) {
            rotating = true;

            drawSplash(g);
            // Swap the dimensions back to the supported orientation.
            int height = screenHeight;
            screenHeight = screenWidth;
            screenWidth = height;

            return;
        } else {
            rotating = false;
            if (!started) {
                started = true;
                // First frame in the supported orientation: show the initial scene.
                this.pushScreen(new GameScene(this));
            }

            if (screens.size() > 0) {
                painting = true;

                // Clears the whole area to black before the screens draw.
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);

                int size = screens.size();
                for (int i = 0; i < size; i++)
                    ((GameScreen) screens.elementAt(i)).render(g);

                painting = false;
            }
        }
    }

    private void drawSplash(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // The first call only loads the image; it is drawn on later repaints, which run() keeps
        // requesting while rotating.
        if (Resources.images[Resources.IMAGE_ROT] == null)
            Resources.loadImageSlot(Resources.IMAGE_ROT);
        else
            g.drawImage(Resources.images[Resources.IMAGE_ROT], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void keyPressed(int keyCode) {
        if (rotating) return;

        KeyInput.press(keyCode);
        if (screens.size() > 0)
            ((GameScreen) screens.lastElement()).handleKey(keyCode);
    }

    /**
     * The screen sees the release before KeyInput clears the key.
     */
    private void releaseKey(int keyCode) {
        if (screens.size() > 0)
            ((GameScreen) screens.lastElement()).handleKeyReleased(keyCode);

        KeyInput.release(keyCode);
    }

    public void keyReleased(int keyCode) {
        if (rotating) {
            // The key is still cleared from KeyInput so it does not stay held once the layout
            // matches again.
            KeyInput.release(keyCode);
            return;
        }
        releaseKey(keyCode);
    }

    public void pointerPressed(int x, int y) {
        if (rotating) return;

        pointerX = x;
        pointerY = y;

        if (screens.size() > 0)
            ((GameScreen) screens.lastElement()).pointerPressed(x, y);
    }

    public void pointerDragged(int x, int y) {
        if (rotating) return;

        if (screens.size() > 0)
            ((GameScreen) screens.lastElement()).pointerDragged(x, y);
    }

    public void pointerReleased(int x, int y) {
        if (rotating) return;

        if (screens.size() > 0)
            ((GameScreen) screens.lastElement()).pointerReleased(x, y);
    }
}
