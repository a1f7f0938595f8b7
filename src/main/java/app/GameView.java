/*
 * Runs the game: a loop thread updates a stack of screens about every 40 ms, while the canvas
 * paints them bottom to top and sends key input only to the top screen. The first paint in the
 * design orientation puts a language screen at the bottom, and changeScreen later replaces the top
 * screen, using the switching and painting flags to keep paint off a half-changed stack. When the
 * display's orientation differs from the 240x300 design, a rotate image is shown and input is
 * ignored. Pausing stops all audio and pauses the top screen; resuming resumes it and repaints.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import app.game.LanguageScreen;
import app.game.Screen;
import audio.SoundPlayer;
import input.KeyInput;

public final class GameView extends GameCanvas implements Runnable {

    private boolean rotating;
    private boolean painting;
    private boolean switching;
    private boolean started;
    
    private boolean paused;
    private long lastFrameTime;

    /**
     * Set from the design size at class load, then rewritten from the clip on every paint; while
     * rotated they hold the swapped, design-oriented sides.
     */
    public static int screenWidth = 0, screenHeight = 0;
    private static int designWidth = 0, designHeight = 0;

    // design resolution; a screen of the other orientation is treated as rotated
    static {
        String resolution = "240x300";
        try {
            // Width is the digits before 'x' and height the digits after, so 240 and 300. A
            // malformed string leaves both at 0 through the empty catch.
            screenWidth = designWidth = Integer.valueOf(resolution.substring(0, resolution.indexOf("x"))).intValue();
            screenHeight = designHeight = Integer.valueOf(resolution.substring(resolution.indexOf("x") + 1)).intValue();
        } catch (Exception e) {
        }
    }

    /**
     * The loop runs only while this field names its own thread, so setting it to null or starting
     * a new GameView ends the older loop.
     */
    static Thread loopThread;

    /**
     * Used as a stack: the last element is the top screen that gets input, pause and resume.
     */
    private Vector screens = new Vector();

    /**
     * Replaces the top screen by unloading and removing it, then loading and pushing the new one.
     * A null screen or an empty stack leaves everything unchanged.
     */
    public void changeScreen(Screen screen){
        if(screen == null || screens.size() == 0){return;}
        KeyInput.reset();
        switching = true;
        // Busy-waits until an in-progress paint clears painting, so the old screen is never
        // unloaded while it is being drawn.
        while(painting){
            System.out.println("wait> changeLastActiveScreen()");
        }
        ((Screen)screens.lastElement()).unload();
        screens.removeElement(screens.lastElement());
        // Collects the old screen's memory before the new screen loads.
        System.gc();

        screen.load();
        screens.addElement(screen);
        // Restarting the clock keeps load time out of the next update's delta and out of the 2 s
        // stall check.
        lastFrameTime = System.currentTimeMillis();
        switching = false;
    }

    public void hideNotify(){
        // Guarded so repeated hide calls stop audio and pause the screen only once.
        if(paused == true){return;}
        paused = true;
        audioManager.stopAll();
        if(screens.size() > 0){
            ((Screen)screens.lastElement()).pause();
        }
    }

    public void showNotify(){
        if(paused == false){return;}
        paused = false;
        if(screens.size() > 0){
            ((Screen)screens.lastElement()).resume();
        }
        repaint();
    }

    public boolean isPaused(){
        return paused;
    }

    public GameView(){
        super(false);
        super.setFullScreenMode(true);

        loopThread = new Thread(this);
        loopThread.start();

        paused = false;
        painting = false;
        switching = false;

        started = false;
        lastFrameTime = 0;

        KeyInput.view = this;
        rotating = false;

        // Static so that GameMidlet can stop all audio without holding a view reference.
        audioManager = new SoundPlayer(2);
        audioManager.load(GameConfig.musicTracks, GameConfig.soundTypes, GameConfig.soundFlags);
    }

    public void run() {
        Thread currentThread = Thread.currentThread();
        lastFrameTime = System.currentTimeMillis();

        while (currentThread == GameView.loopThread) {

            Thread.yield();

            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - this.lastFrameTime;

            // Frames run at most once per 40 ms, about 25 per second; between frames the loop
            // yields instead of sleeping.
            if (elapsed >= 40) {
                // draw language select first
                if (!started) {
                    // Until the first paint has created a screen, each frame only repaints and
                    // advances the clock.
                    repaint();
                    lastFrameTime = currentTime;
                    continue;
                }
                // keep repainting while rotated
                if (rotating) {this.repaint();continue;}

                // prevent stall
                elapsed = currentTime - lastFrameTime;
                // A gap of more than 2000 ms since the last frame triggers a hide/show pair, which
                // stops audio and runs the top screen's pause and resume; it is skipped
                // mid-switch.
                if (!switching && (elapsed > 2000)) {
                    hideNotify();
                    showNotify();
                }

                // Every screen gets the same delta in ms, because lastFrameTime advances only
                // after all updates.
                int len = screens.size();
                // updates list from bottom to top
                for(int i = 0; i < len; i++){
                    ((Screen)screens.elementAt(i)).update(currentTime - lastFrameTime);
                }
                // The clock only moves forward, so a backward step in system time never lowers
                // lastFrameTime.
                if(currentTime > lastFrameTime){
                    lastFrameTime = currentTime;
                }
            }
        }
    }

    public void paint(Graphics g) {

        // While a switch is in progress nothing is drawn, so paint never walks a stack that is
        // being changed.
        if(switching == true){
            return;
        }

        // The clip size of each paint is taken as the screen size.
        screenHeight = g.getClipHeight();
        screenWidth = g.getClipWidth();

        // check if rotating
        if ((designWidth < designHeight && screenWidth > screenHeight)
                || (designWidth > designHeight && screenWidth < screenHeight)) {

            // rotating screen
            rotating = true;
            // Rotated: the whole screen is cleared to black and image 0 is centred at half width
            // and height. If that image slot is empty, it is requested from AssetLoader instead of
            // drawn.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (AssetLoader.images[0] == null) {
                AssetLoader.loadUiImage(0);
            } else {
                g.drawImage(AssetLoader.images[0], (screenWidth >> 1),
                        (screenHeight >> 1), Graphics.HCENTER
                        | Graphics.VCENTER);
            }
            // An XOR swap of the two sides. A 320x240 device gives screenHeight 240^320, then
            // screenWidth 240, then screenHeight 320, so other code sees the design orientation.
            screenHeight = screenHeight ^ screenWidth;
            screenWidth = screenHeight ^ screenWidth;
            screenHeight = screenHeight ^ screenWidth;
            return;
        }

        rotating = false;
        // The first paint in the right orientation creates the language screen as the only, bottom
        // element; changeScreen needs a non-empty stack, so it can act only after this.
        if(started == false){
            started = true;
            Screen newScreen = new LanguageScreen(this);
            KeyInput.reset();
            newScreen.load();
            screens.addElement(newScreen);
        }

        if(screens.size() > 0){
            // Raised for the whole draw so changeScreen waits for it to finish.
            painting = true;
            g.setColor(0);
            // Clears to black over the screen size, then leaves white as the drawing colour for
            // the screens.
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.setClip(0, 0, screenWidth, screenHeight);

            int len = screens.size();
            // paints list from bottom to top (if exists)
            for(int i = 0; i < len; i++){
                ((Screen)screens.elementAt(i)).paint(g);
            }
            painting = false;
        }
    }

    public static SoundPlayer audioManager;

    public void keyPressed(int key) {
        // While rotated, presses are dropped and never reach KeyInput or the screens.
        if(rotating){return;}
        KeyInput.press(key);
        if(screens.size() > 0){
            ((Screen)screens.lastElement()).handleInput();
        }
    }

    public void keyReleased(int key) {
        // a key let go while rotated is still let go
        if(rotating){KeyInput.release(key);return;}
        // The top screen's confirmSelection runs before KeyInput.release, so it sees the key state
        // from before the release.
        if(screens.size() > 0){
            ((Screen)screens.lastElement()).confirmSelection();
        }
        KeyInput.release(key);
    }

    // pointer events are not passed on to the screens
    public void pointerPressed(int x, int y) {
        if(rotating){return;}
        if(screens.size() > 0){
            screens.lastElement();
        }
    }

    public void pointerDragged(int x, int y) {
        if(rotating){return;}
        if(screens.size() > 0){
            screens.lastElement();
        }
    }

    public void pointerReleased(int x, int y) {
        if(rotating){return;}
        if(screens.size() > 0){
            screens.lastElement();
        }
    }
}
