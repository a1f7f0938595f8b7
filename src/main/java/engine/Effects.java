/*
 * Keeps up to 128 particles in parallel static arrays, the live ones packed at indices 0 to count
 * - 1. spawn appends one, update ages each by one call and removes expired ones, and paint derives
 * every position from the age alone, so nothing but the age changes after spawning.
 */
package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Particles: each one flies from its start point by (dx, dy) over its life
 * (in frames), falling by gravity, drawn as one frame of its sprite.
 */
public final class Effects {

    /**
     * Once full, spawn drops new particles instead of replacing old ones.
     */
    private static final int MAX = 128;

    private static int[] startX = new int[MAX];
    private static int[] startY = new int[MAX];
    private static int[] moveX = new int[MAX];
    private static int[] moveY = new int[MAX];
    private static int[] gravity = new int[MAX];
    private static Sprite[] sprites = new Sprite[MAX];
    private static int[] frames = new int[MAX];
    private static int[] lives = new int[MAX];
    private static int[] ages = new int[MAX];
    private static int count = 0;

    /**
     * Nulls the sprite references so cleared slots hold none.
     */
    public static void clear() {
        for (int i = 0; i < count; i++) {
            sprites[i] = null;
        }
        count = 0;
    }

    public static void spawn(int x, int y, int dx, int dy, int g, Sprite sprite, int frame, int life) {
        if (count == MAX) {
            return;
        }
        startX[count] = x;
        startY[count] = y;
        moveX[count] = dx;
        moveY[count] = dy;
        gravity[count] = g;
        sprites[count] = sprite;
        frames[count] = frame;
        lives[count] = life;
        ages[count] = 0;
        count++;
    }

    // once a frame: ages every particle and drops the ones whose life is over
    public static void update() {
        for (int i = 0; i < count; i++) {
            ages[i]++;
            // The last particle moves into the expired slot and i steps back, so the moved one is
            // aged in this same pass; order is not kept.
            if (ages[i] >= lives[i]) {
                count--;
                startX[i] = startX[count];
                startY[i] = startY[count];
                moveX[i] = moveX[count];
                moveY[i] = moveY[count];
                gravity[i] = gravity[count];
                sprites[i] = sprites[count];
                frames[i] = frames[count];
                lives[i] = lives[count];
                ages[i] = ages[count];
                sprites[count] = null;
                i--;
            }
        }
    }

    public static void paint(Graphics g) {
        for (int i = 0; i < count; i++) {
            Sprite sprite = sprites[i];
            // Travel is linear in age / life: dx 40, life 20, age 10 gives 40 × 10 / 20 = 20
            // pixels. Gravity adds g × age² / 2, 50 pixels at age 10 with g 1.
            int x = startX[i] + moveX[i] * ages[i] / lives[i];
            int y = startY[i] + moveY[i] * ages[i] / lives[i] + ((gravity[i] * ages[i] * ages[i]) >> 1);
            sprite.setFrame(frames[i]);
            // Sprites may be shared, so frame and position are set afresh for each particle before
            // painting.
            sprite.setPosition(x - (sprite.getWidth() >> 1), y - (sprite.getHeight() >> 1));
            sprite.paint(g);
        }
    }
}
