/*
 * Walks game 2's menus in name order from the splash screen: language choice, main menu, help,
 * about, difficulty and level select, a game's pause menu, the landscape notice and, last,
 * quitting, so each test starts on the screen the last one left. Helpers read the canvas's top
 * screen by reflection. awaitScreen also waits for the menu's initializing flag to clear, so the
 * menu's fields are filled. text() reads strings from the language files, so labels are checked
 * against the resources and not against fixed words.
 */
package game;

import static host.Host.field;
import static host.Host.tapAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import app.audio.SoundPlayer;
import app.game2.GameMidlet;
import app.game2.MainCanvas;
import app.game2.Resources;
import app.game2.StorageManager;
import host.Host;
import input.KeyInput;
import text.ResourceFile;

/** Game 2's menus, one after another from its start as a user plays them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    /** The screen on top of the canvas's stack. */
    static Object top() throws Exception {
        // The last element of the canvas's screens Vector is the screen shown; an empty stack
        // gives null.
        Vector<?> screens = field(GameMidlet.canvas, "screens");
        return screens.isEmpty() ? null : screens.lastElement();
    }

    static int screenId() throws Exception {
        Object t = top();
        return t instanceof MenuScreen ? ((Integer) field(t, "screenId")).intValue() : -1;
    }

    static int menuInt(String name) throws Exception {
        return ((Integer) field(top(), name)).intValue();
    }

    static void awaitScreen(final int id) {
        assertTrue("menu screen " + id, Host.await(() -> screenId() == id && !(Boolean) field(top(), "initializing")));
    }

    static GameplayScreen awaitGameplay() throws Exception {
        assertTrue("gameplay", Host.await(() -> top() instanceof GameplayScreen));
        return (GameplayScreen) top();
    }

    static String text(String lang, int id) {
        // Each call reads string id from /g2/lang/<lang>/m.csr through a new ResourceFile.
        return new ResourceFile(GameMidlet.instance, "/g2/lang/" + lang + "/m.csr").getString(id);
    }

    @BeforeClass
    public static void start() {
        Host.start("app.game2.GameMidlet");
    }

    @Test
    public void a_splashShortenedThenLanguageOfSixFlagsThenMenuInThatLanguage() throws Exception {
        assertTrue(Host.await(() -> top() instanceof GameScene));
        GameScene scene = (GameScene) top();
        assertEquals(0, ((Integer) field(scene, "state")).intValue());
        // The timer shows that the splash had more than a second left when fire cut it short.
        assertTrue("splash still has over a second to run", ((Long) field(scene, "timer")).longValue() > 1000);
        Host.tap(Host.FIRE);
        Host.frames(2);
        assertEquals("fire cut the splash short", 1, ((Integer) field(scene, "state")).intValue());
        util.Rect[] flags = field(scene, "slots");
        assertEquals(6, flags.length);
        // RIGHT and then three DOWNs would pass the sixth flag, so the cursor must stop at slot 5.
        tapAll(Host.RIGHT, Host.DOWN, Host.DOWN, Host.DOWN);
        assertEquals("the cursor stays on the 6 flags", 5, ((Integer) field(scene, "selectedSlot")).intValue());
        Host.tap(Host.FIRE);
        awaitScreen(0);
        assertEquals("pt", Resources.language);
        String[] labels = field(top(), "labels");
        assertEquals(text("pt", 6), labels[0]);
        // The Portuguese label differs from the English one, so the check above would catch the
        // wrong language.
        assertFalse(text("pt", 6).equals(text("en", 6)));
    }

    @Test
    public void b_mainMenuPlayHelpAboutAndRightSoftAsksToQuit() throws Exception {
        String[] labels = field(top(), "labels");
        assertEquals(text("pt", 8), labels[1]);
        assertEquals(text("pt", 9), labels[2]);
        Host.tap(Host.UP);
        assertEquals("the cursor wraps round the 3 items", 2, menuInt("selectedIndex"));
        Host.tap(Host.DOWN);
        assertEquals(0, menuInt("selectedIndex"));
        // Right soft asks to quit (id 5); right soft there declines and returns to the main menu
        // with the MIDlet still running.
        Host.tap(Host.SOFT_RIGHT);
        awaitScreen(5);
        assertEquals(text("pt", 2), ((String[]) field(top(), "labels"))[0]);
        Host.tap(Host.SOFT_RIGHT);
        awaitScreen(0);
        assertFalse(Host.destroyed());
    }

    @Test
    public void c_helpScrollsWhileUpOrDownIsHeld() throws Exception {
        tapAll(Host.DOWN, Host.FIRE);
        awaitScreen(3);
        text.TextWrapper help = field(top(), "textBlock");
        assertEquals(0, help.getScrollOffset());
        // DOWN is held for 8 frames; five idle frames afterwards must leave the offset where it
        // was, and 4 frames of UP scroll back part of the way.
        Host.hold(Host.DOWN, 8);
        int down = help.getScrollOffset();
        assertTrue("scrolled down", down > 0);
        Host.frames(5);
        assertEquals("stops when let go", down, help.getScrollOffset());
        Host.hold(Host.UP, 4);
        assertTrue("scrolled up", help.getScrollOffset() < down);
        Host.tap(Host.SOFT_RIGHT);
        awaitScreen(0);
    }

    @Test
    public void d_aboutShowsTheNameAndVersionFromTheDescriptor() throws Exception {
        // c_ left the cursor on help, so one DOWN reaches about.
        tapAll(Host.DOWN, Host.FIRE);
        awaitScreen(4);
        assertEquals("MAHJONG 2\n" + text("pt", 20) + " 1.0.0", ((String[]) field(top(), "labels"))[0]);
        Host.tap(Host.SOFT_RIGHT);
        awaitScreen(0);
    }

    @Test
    public void e_playDifficultyLevelSelectLockedRefusesUnlockedStartsAndTutorial() throws Exception {
        // Two UPs from about reach play; the difficulty menu's fourth label is string 33.
        tapAll(Host.UP, Host.UP, Host.FIRE);
        awaitScreen(1);
        assertEquals(text("pt", 33), ((String[]) field(top(), "labels"))[3]);
        Host.tap(Host.FIRE);
        awaitScreen(6);
        assertEquals(48, ((boolean[]) field(top(), "levelLocked")).length);
        assertEquals(3, menuInt("pageCount"));
        // In a fresh easy store level 1 is locked, so fire there must leave the same select object
        // on top six frames later.
        Host.tap(Host.RIGHT);
        assertEquals(1, menuInt("levelIndex"));
        Object select = top();
        Host.tap(Host.FIRE);
        Host.frames(6);
        assertSame("a locked level does not start", select, top());
        assertEquals(6, screenId());
        tapAll(Host.LEFT, Host.FIRE);
        GameplayScreen game = awaitGameplay();
        assertEquals(0, game.mode);
        assertEquals(0, ((Integer) field(game, "levelIndex")).intValue());

        Host.tap(Host.SOFT_RIGHT); // a deal with no free pair leaves for the level select, any other pauses
        assertTrue(Host.await(() -> screenId() == 6 || screenId() == 7));
        // The pause branch quits through the question (id 9); the level select branch backs out
        // twice, through the difficulty menu.
        if (screenId() == 7) {
            tapAll(Host.DOWN, Host.DOWN, Host.FIRE);
            awaitScreen(9);
            Host.tap(Host.SOFT_LEFT);
        } else {
            Host.tap(Host.SOFT_RIGHT);
            awaitScreen(1);
            Host.tap(Host.SOFT_RIGHT);
        }
        awaitScreen(0);
        Host.tap(Host.FIRE);
        awaitScreen(1);
        tapAll(Host.UP, Host.FIRE);
        assertEquals(3, awaitGameplay().mode);
    }

    @Test
    public void f_pauseMenuContinueRestartQuit() throws Exception {
        GameplayScreen game = (GameplayScreen) top();
        Host.frames(5);
        Host.tap(Host.SOFT_RIGHT);
        awaitScreen(7);
        String[] labels = field(top(), "labels");
        assertEquals(text("pt", 132) + text("pt", 135) + text("pt", 15), labels[0] + labels[1] + labels[2]);
        Host.tap(Host.FIRE);
        GameplayScreen resumed = awaitGameplay();
        // Continue makes a new game object from the save, marked as not started from the menu.
        assertNotSame(game, resumed);
        assertFalse("continue restores the saved game", (Boolean) field(resumed, "fromMenu"));

        Host.tap(Host.SOFT_RIGHT);
        awaitScreen(7);
        // Restart is the second item and asks first (id 10); left soft confirms and starts a new
        // tutorial as if from the menu.
        tapAll(Host.DOWN, Host.FIRE);
        awaitScreen(10);
        assertEquals(text("pt", 136), ((String[]) field(top(), "labels"))[0]);
        Host.tap(Host.SOFT_LEFT);
        GameplayScreen restarted = awaitGameplay();
        assertTrue("restart starts anew", (Boolean) field(restarted, "fromMenu"));
        assertEquals(3, restarted.mode);

        Host.tap(Host.SOFT_RIGHT);
        awaitScreen(7);
        // Slot 4 holds the tutorial's save: it is present after pausing and gone after quitting.
        StorageManager.open(4);
        assertTrue("pausing saved the game", StorageManager.files[4].load());
        StorageManager.close(4);
        tapAll(Host.DOWN, Host.DOWN, Host.FIRE);
        awaitScreen(9);
        assertEquals(text("pt", 16), ((String[]) field(top(), "labels"))[0]);
        Host.tap(Host.SOFT_LEFT);
        awaitScreen(0);
        StorageManager.open(4);
        assertFalse("quitting dropped the save", StorageManager.files[4].load());
        StorageManager.close(4);
    }

    static void displaySize(int w, int h) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // Both the display rectangle and its paintable area change before sizeChanged tells the
        // MIDlet's display.
        display.setDisplayRectangle(new Rectangle(0, 0, w, h));
        display.setDisplayPaintable(new Rectangle(0, 0, w, h));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    @Test
    public void g_landscapeShowsTheRotationNoticeAndIgnoresKeys() throws Exception {
        displaySize(320, 240);
        try {
            // Compares the pixel at the middle of the screen, 160,120 on 320 by 240, with the
            // middle pixel of the notice image, polling until they agree.
            Image screen = (Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            Image notice = Image.createImage("/g2/rot.png");
            final int[] want = new int[1];
            final int[] got = new int[1];
            notice.getRGB(want, 0, 1, notice.getWidth() / 2, notice.getHeight() / 2, 1, 1);
            assertTrue("the notice is drawn in the middle", Host.await(() -> {
                screen.getRGB(got, 0, 1, 160, 120, 1, 1);
                return got[0] == want[0];
            }));
            tapAll(Host.DOWN, Host.FIRE);
            Host.frames(5);
            assertEquals(0, screenId());
            assertEquals("keys are ignored", 0, menuInt("selectedIndex"));

            // a canvas first shown on its side has no screen yet, and is paused and resumed all the same
            SoundPlayer sound = MainCanvas.soundManager;
            // A second canvas painted sideways before it has any screen must take hideNotify and
            // showNotify without failing.
            MainCanvas spare = new MainCanvas();
            spare.paint(Image.createImage(320, 240).getGraphics());
            try {
                spare.hideNotify();
                spare.showNotify();
            } finally {
                // Puts back the shared state the spare canvas may have taken over: the running
                // canvas is started again and made the key target, and the saved sound player is
                // restored.
                GameMidlet.canvas.start();
                KeyInput.view = GameMidlet.canvas;
                MainCanvas.soundManager = sound;
            }
        } finally {
            // Portrait is restored even when the test fails, so later tests run upright.
            displaySize(240, 320);
        }
        Host.frames(5);
        // DOWN reaching item 1 shows that keys work again; UP returns the cursor to item 0 for z_.
        Host.tap(Host.DOWN);
        assertEquals("back upright, keys work again", 1, menuInt("selectedIndex"));
        Host.tap(Host.UP);
    }

    @Test
    public void z_leftSoftOnTheQuitQuestionEndsTheMidlet() throws Exception {
        // Right soft opens the quit question (id 5), and left soft there ends the MIDlet.
        Host.tap(Host.SOFT_RIGHT);
        awaitScreen(5);
        Host.press(Host.SOFT_LEFT);
        // after notifyDestroyed MicroEmulator starts its launcher, which Host.destroyed() takes for a MIDlet
        assertTrue(Host.await(() -> Host.destroyed() || MIDletBridge.getCurrentMIDlet() != GameMidlet.instance));
    }
}
