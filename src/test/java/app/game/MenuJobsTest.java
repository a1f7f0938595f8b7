/*
 * Drives game 1 under the MicroEmulator host the way a user would, pressing keys and reading
 * private fields of the top screen through Host.field. One MIDlet is started for the whole class,
 * and the tests run in name order, so each test begins where the one before it left the menus. The
 * path goes from the language screen to the sound question, the main menu, options, help and
 * about, a turn to landscape, and the level select. It ends with the more-games exit, which ends
 * the MIDlet. seed and stored write and probe the record stores directly, without going through
 * the menus.
 */
package app.game;

import static host.Host.field;
import static host.Host.tapAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import app.AssetLoader;
import app.GameMidlet;
import app.GameView;
import app.RecordStores;
import app.Settings;
import app.state.LevelRecord;
import audio.SoundPlayer;
import host.Host;
import input.KeyInput;
import text.ResourceFile;
import text.TextWrapper;

/** Game 1's menus, one after another from its start, as a user runs them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    static int num(String name) throws Exception {
        // The named field must hold an Integer.
        return ((Integer) field(top(), name)).intValue();
    }

    static GameView view() {
        // Assumes the game's canvas is the displayable the host currently shows.
        return (GameView) Host.current();
    }

    /** The screen on top of the canvas's stack. */
    static Object top() throws Exception {
        Vector<?> screens = field(view(), "screens");
        // Returns null when no screen is pushed, so callers that test instanceof get false instead
        // of an exception.
        return screens.isEmpty() ? null : screens.lastElement();
    }

    static String label(int i) throws Exception {
        // Throws if i is past the end of the top screen's labels array.
        return ((String[]) field(top(), "labels"))[i];
    }

    /** Waits until the main menu screen has settled in this state. */
    static void awaitMenu(final int state) {
        // The state must match, and no transition or load may be pending, in the same poll. One
        // extra frame then lets the settled screen run before the test reads it or taps.
        assertTrue("menu state " + state, Host.await(() -> top() instanceof MainMenuScreen
                && num("state") == state && num("transitionTimer") == 0 && num("loadingDepth") == 0));
        Host.frames(1);
    }

    static String text(String lang, int id) {
        // Reads straight from the language's resource file, not from what the game loaded, so
        // labels are checked against the source text.
        return new ResourceFile(GameMidlet.instance, "/g1/lang/" + lang + "/m.csr").getString(id);
    }

    /** Unlocks levels 1..last and gives level 0 stars and a score, as cleared levels write them. */
    static void seed(int store, app.state.FlagTable scores, int last, int stars) {
        // The store is loaded before the table changes, and saved and closed after. The game then
        // reads these values from the store. With last set to 0, no level is unlocked.
        RecordStores.openRecord(store);
        RecordStores.records[store].load();
        for (int i = 1; i <= last; i++) {
            scores.unlock(i);
        }
        scores.setStars(0, stars);
        scores.saveScore(0, 900);
        RecordStores.records[store].save();
        RecordStores.closeRecord(store);
    }

    static boolean stored(int store) {
        RecordStores.openRecord(store);
        // The result of load is taken to mean the record exists. The store is closed again, so
        // nothing is left open.
        boolean found = RecordStores.records[store].load();
        RecordStores.closeRecord(store);
        return found;
    }

    @BeforeClass
    public static void start() {
        Host.start("app.GameMidlet");
    }

    @Test
    public void a_splashShortenedByFireThenFiveFlagsAndTheChosenLanguagesTexts() throws Exception {
        // State 0 is the splash. The check on timeLeft being over 1000 shows that the later FIRE,
        // not the timer, ended it.
        assertTrue(Host.await(() -> top() instanceof LanguageScreen));
        assertEquals(0, num("state"));
        assertTrue("splash still has over a second to run", ((Long) field(top(), "timeLeft")).longValue() > 1000);
        Host.tap(Host.FIRE);
        Host.frames(2);
        assertEquals("fire cut the splash short", 1, num("state"));
        assertEquals(5, ((util.Rect[]) field(top(), "tileRects")).length);
        // The cursor stops at the edges, so four moves end on index 4. The following UP and LEFT
        // bring it back to 1.
        tapAll(Host.DOWN, Host.RIGHT, Host.DOWN, Host.RIGHT);
        assertEquals("the cursor stays on the 5 flags", 4, num("selectedIndex"));
        tapAll(Host.UP, Host.LEFT);
        assertEquals(1, num("selectedIndex"));
        Host.tap(Host.FIRE);
        assertTrue(Host.await(() -> num("state") == 2));
        assertEquals("de", AssetLoader.language);
        // The game's first script must hold the German text. The next line proves German and
        // English differ at id 3, so a match cannot be a coincidence.
        assertEquals(text("de", 3), AssetLoader.scripts[0].getString(3));
        assertFalse(text("de", 3).equals(text("en", 3)));
    }

    @Test
    public void b_rightSoftOnTheSoundQuestionTurnsSoundOffThenMainMenu() throws Exception {
        // The right soft key answers no to the sound question.
        Host.tap(Host.SOFT_RIGHT);
        awaitMenu(0);
        assertFalse(Settings.soundEnabled);
        assertFalse(GameView.audioManager.isEnabled());
    }

    @Test
    public void c_mainMenuOfFiveAndRightSoftAsksToQuit() throws Exception {
        for (int i = 0; i < 5; i++) {
            // The five main items are text ids 6 to 10, in order.
            assertEquals(text("de", 6 + i), label(i));
        }
        assertEquals(5, num("mainItemCount"));
        Host.tap(Host.SOFT_RIGHT);
        // State 5 is the quit question. Its right soft key goes back without ending the MIDlet.
        awaitMenu(5);
        assertEquals(text("de", 2), label(0));
        Host.tap(Host.SOFT_RIGHT);
        awaitMenu(0);
        assertFalse(Host.destroyed());
    }

    @Test
    public void d_optionsSoundTogglesAndResetClearsEveryScoreAndSave() throws Exception {
        // The main menu keeps its cursor between visits. Here it moves from item 0 to item 1,
        // which opens options (state 2).
        tapAll(Host.DOWN, Host.FIRE);
        awaitMenu(2);
        assertEquals(text("de", 11) + " " + text("de", 19), label(0));
        Host.tap(Host.FIRE);
        // Sound starts off after the previous test. FIRE flips the label from text 19 to text 18
        // and turns sound on.
        assertTrue(Host.await(() -> label(0).equals(text("de", 11) + " " + text("de", 18))));
        assertTrue(Settings.soundEnabled);
        assertTrue(GameView.audioManager.isEnabled());

        // The easy store (5) gets level 1 unlocked and 2 stars. The hard store (7) gets 3 stars
        // only.
        seed(5, RecordStores.scoresEasy, 1, 2);
        seed(7, RecordStores.scoresHard, 0, 3);
        LevelRecord save = new LevelRecord();
        // The arrays are sized to match pieceCount of 2.
        save.pieceType = save.pieceActive = save.selectedTypes = new byte[2];
        save.matchHistory = save.selectedPieces = save.hintPieces = new int[2];
        save.pieceCount = 2;
        RecordStores.openRecord(1);
        RecordStores.records[1].create();
        RecordStores.savedEasy.setRecord(save);
        RecordStores.records[1].save();
        RecordStores.closeRecord(1);
        assertTrue(stored(1));

        tapAll(Host.DOWN, Host.FIRE);
        // State 9 is the reset question, and its left soft key confirms.
        awaitMenu(9);
        assertEquals(text("de", 133), label(0));
        Host.tap(Host.SOFT_LEFT);
        awaitMenu(2);
        // The score stores still exist, but they hold reset values: level 1 is locked again, stars
        // read -1 and the score reads 0. The save in store 1 is deleted outright.
        assertTrue(stored(5));
        assertTrue(RecordStores.scoresEasy.isLocked(1));
        assertEquals(-1, RecordStores.scoresEasy.getStars(0));
        assertEquals(0, RecordStores.scoresEasy.getScore(0));
        assertTrue(stored(7));
        assertEquals(-1, RecordStores.scoresHard.getStars(0));
        assertFalse("the save is gone", stored(1));
    }

    @Test
    public void e_helpScrollsWhileHeldAndAboutShowsNameAndVersion() throws Exception {
        Host.tap(Host.SOFT_RIGHT);
        awaitMenu(0);
        // The cursor goes from 1 to 2, which is help (state 3).
        tapAll(Host.DOWN, Host.FIRE);
        awaitMenu(3);
        TextWrapper help = field(top(), "textBox");
        assertEquals(0, help.getScrollOffset());
        // Holding DOWN for six frames scrolls the text. Four idle frames must leave the offset
        // unchanged.
        Host.hold(Host.DOWN, 6);
        int down = help.getScrollOffset();
        assertTrue("scrolled down", down > 0);
        Host.frames(4);
        assertEquals("stops when let go", down, help.getScrollOffset());
        Host.hold(Host.UP, 2);
        assertTrue("scrolled up", help.getScrollOffset() < down);
        Host.tap(Host.SOFT_RIGHT);
        awaitMenu(0);
        tapAll(Host.DOWN, Host.FIRE);
        awaitMenu(4);
        // About (state 4) shows the name, text 20 and the version on one label.
        assertEquals("MAHJONG\n" + text("de", 20) + " 1.0.0", label(0));
        Host.tap(Host.SOFT_RIGHT);
        awaitMenu(0);
    }

    static void displaySize(int w, int h) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, w, h));
        display.setDisplayPaintable(new Rectangle(0, 0, w, h));
        // Changes both the display and paint rectangles, then reports the size change so the
        // canvas sees new dimensions.
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so only RGB is compared.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void f_landscapeShowsTheRotationNoticeAndIgnoresKeysThenPortraitGoesOn() throws Exception {
        Object menu = top();
        // The cursor is on item 3, where the help and about test left it.
        assertEquals(3, num("selected"));
        Image notice = Image.createImage("/g1/rot.png");
        Image land = Image.createImage(320, 240);
        displaySize(320, 240);
        try {
            assertTrue("the notice is drawn in the middle", Host.await(() -> {
                view().paint(land.getGraphics());
                // The screen centre must match a pixel of the notice image, and a corner must be
                // black. The loop repaints until the notice appears.
                return pixel(land, 160, 120) == pixel(notice, 60, 30) && pixel(land, 2, 2) == 0;
            }));
            tapAll(Host.UP, Host.FIRE);
            assertSame(menu, top());
            assertEquals("keys are ignored", 3, num("selected"));

            // a view first shown on its side has no screen yet, and is paused and resumed all the same
            GameView view = view();
            SoundPlayer sound = GameView.audioManager;
            GameView spare = new GameView();
            spare.paint(land.getGraphics());
            try {
                spare.hideNotify();
                spare.showNotify();
            } finally {
                // loopThread, KeyInput.view and audioManager are statics shared by every GameView.
                // They are set back to the original view even if the spare view fails, so the rest
                // of the run still drives that view.
                Thread loop = new Thread(view);
                java.lang.reflect.Field loopThread = GameView.class.getDeclaredField("loopThread");
                loopThread.setAccessible(true);
                loopThread.set(null, loop);
                loop.start();
                KeyInput.view = view;
                GameView.audioManager = sound;
            }
        } finally {
            // Portrait is restored even when an assertion fails, so later tests do not run
            // sideways.
            displaySize(240, 320);
        }
        view().paint(Image.createImage(240, 320).getGraphics());
        // Keys count again only after rotating is cleared.
        assertTrue(Host.await(() -> !(Boolean) field(view(), "rotating")));
        Host.tap(Host.UP);
        assertEquals("upright again, keys work", 2, num("selected"));
    }

    @Test
    public void g_playDifficultyLevelSelectOfTwoPagesLockedRefusesStarsShownFireStarts() throws Exception {
        // The medium store (6) opens levels 1 to 26.
        seed(6, RecordStores.scoresMedium, 26, 3);
        // UP twice takes the cursor from 2 to 0, which is play. Difficulty is state 1, and its
        // items are text ids 30 to 33.
        tapAll(Host.UP, Host.UP, Host.FIRE);
        awaitMenu(1);
        for (int i = 0; i < 4; i++) {
            assertEquals(text("de", 30 + i), label(i));
        }
        tapAll(Host.DOWN, Host.FIRE);
        awaitMenu(7);
        // With 50 levels over 2 pages, level 26 lies on page 1.
        assertEquals(50, ((boolean[]) field(top(), "levelLocked")).length);
        assertEquals(2, num("pageCount"));
        assertEquals("opens on the last unlocked level", 26, num("levelIndex"));
        assertEquals(1, num("pageIndex"));
        // medalIndex is indexed by level: level 0 was seeded with 3 stars, and level 1 was never
        // played.
        assertEquals("played: its stars", 3, ((int[]) field(top(), "medalIndex"))[0]);
        assertEquals("not played: its number", -1, ((int[]) field(top(), "medalIndex"))[1]);
        Object select = top();
        Host.tap(Host.RIGHT);
        assertTrue(((boolean[]) field(top(), "levelLocked"))[27]);
        Host.tap(Host.FIRE);
        Host.frames(6);
        assertSame("a locked level does not start", select, top());
        // UP steps back five levels, so 27 becomes 22, which is on page 0.
        tapAll(Host.UP);
        assertEquals(22, num("levelIndex"));
        assertEquals(0, num("pageIndex"));
        Host.tap(Host.FIRE);
        assertTrue(Host.await(() -> top() instanceof GameScreen));
        // Game mode 1 matches the difficulty item chosen, which is index 1.
        assertEquals(1, num("gameMode"));
        assertEquals(22, num("levelIndex"));

        Host.frames(5);
        Host.tap(Host.SOFT_RIGHT); // no free pair leaves for the level select, else the in-game menu opens
        assertTrue(Host.await(() -> top() instanceof MainMenuScreen && (num("state") == 7 || num("state") == 8)));
        // State 8 is the in-game menu. Its fourth item opens state 10, whose left soft key leads
        // to the main menu. From the level select (state 7), two right soft presses go back
        // through difficulty.
        if (num("state") == 8) {
            tapAll(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
            awaitMenu(10);
            Host.tap(Host.SOFT_LEFT);
        } else {
            tapAll(Host.SOFT_RIGHT, Host.SOFT_RIGHT);
        }
        awaitMenu(0);
    }

    @Test
    public void z_moreGamesAsksThenRequestsTheLanguagesUrlAndCloses() throws Exception {
        // UP from item 0 wraps to the last item, 4.
        Host.tap(Host.UP);
        assertEquals(4, num("selected"));
        Host.tap(Host.FIRE);
        awaitMenu(6);
        assertEquals(text("de", 21), label(0));
        assertTrue(Host.requests.isEmpty());
        Host.press(Host.SOFT_LEFT);
        // Waits for the more-games request for de-DE, built from the chosen language.
        assertTrue(Host.await(() -> Host.requests.contains("http://localhost/more-games/de-DE")));
        // after notifyDestroyed MicroEmulator starts its launcher, which Host.destroyed() takes for a MIDlet
        assertTrue(Host.await(() -> Host.destroyed() || MIDletBridge.getCurrentMIDlet() != GameMidlet.instance));
    }
}
