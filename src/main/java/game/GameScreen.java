/*
 * Contract each screen implements: set up and release, pause and resume, timed update and render,
 * key presses and releases, and pointer events.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * a screen on the MainCanvas stack.
 */
public interface GameScreen {
    void init();

    void release();

    void onPause();

    void onResume();

    void update(long deltaMs);

    void render(Graphics g);

    void handleKey(int keyCode);

    void handleKeyReleased(int keyCode);

    void pointerPressed(int x, int y);

    void pointerDragged(int x, int y);

    void pointerReleased(int x, int y);
}
