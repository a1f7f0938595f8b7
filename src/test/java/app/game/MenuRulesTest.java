/*
 * Reuses MenuJobsTest's helpers to cover the menu paths that class does not take. It starts one
 * MIDlet for the class and runs its tests in name order, each continuing from the state the last
 * one left. The paths are: the splash ending on its own, English picked from flag 0, sound turned
 * on, and a level select where only level 0 is open and the cursor is held at both ends. A
 * standalone SoundPlayer check follows, and the run ends by answering yes to quit.
 */
package app.game;

import static app.game.MenuJobsTest.awaitMenu;
import static app.game.MenuJobsTest.label;
import static app.game.MenuJobsTest.num;
import static app.game.MenuJobsTest.text;
import static app.game.MenuJobsTest.top;
import static host.Host.field;
import static host.Host.tapAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import app.AssetLoader;
import app.GameConfig;
import app.GameMidlet;
import app.GameView;
import app.Settings;
import audio.SoundPlayer;
import host.Host;

/** The other paths of the menu jobs, from a second start of game 1 on a fresh store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRulesTest {

    @BeforeClass
    public static void start() {
        Host.start("app.GameMidlet");
    }

    @Test
    public void a_splashEndsByItselfAndFireOnTheFirstFlagPicksEnglish() throws Exception {
        // No key is pressed, so reaching state 1 shows the splash timed out. The cursor starts on
        // flag 0.
        assertTrue(Host.await(() -> top() instanceof LanguageScreen && num("state") == 1));
        Host.tap(Host.FIRE);
        assertTrue(Host.await(() -> num("state") == 2));
        assertEquals("en", AssetLoader.language);
    }

    @Test
    public void b_leftSoftOnTheSoundQuestionTurnsSoundOn() throws Exception {
        // The left soft key answers yes, and the options label then shows text 18.
        Host.tap(Host.SOFT_LEFT);
        awaitMenu(0);
        assertTrue(Settings.soundEnabled);
        assertTrue(GameView.audioManager.isEnabled());
        tapAll(Host.DOWN, Host.FIRE);
        awaitMenu(2);
        assertEquals(text("en", 11) + " " + text("en", 18), label(0));
        Host.tap(Host.SOFT_RIGHT);
        awaitMenu(0);
    }

    @Test
    public void c_freshStoreOpensLevelOneOnlyCursorStepsOneAndFiveWithinFiftyAndPages() throws Exception {
        // The main menu cursor returns to 0 from options. FIRE then takes the first difficulty.
        tapAll(Host.UP, Host.FIRE);
        awaitMenu(1);
        Host.tap(Host.FIRE);
        awaitMenu(7);
        boolean[] locked = field(top(), "levelLocked");
        for (int i = 0; i < 50; i++) {
            // In a fresh store, only level 0 is unlocked.
            assertEquals("level " + i, i > 0, locked[i]);
        }
        assertEquals(0, num("levelIndex"));
        tapAll(Host.UP, Host.LEFT);
        assertEquals("stays on the first", 0, num("levelIndex"));
        // RIGHT steps one level and DOWN steps five, so 0 becomes 1 and then 6.
        tapAll(Host.RIGHT, Host.DOWN);
        assertEquals(6, num("levelIndex"));
        tapAll(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN);
        assertEquals(26, num("levelIndex"));
        assertEquals(1, num("pageIndex"));
        // Tracing the moves gives 26, 31, 36, 41, 46, then 49, where DOWN is clamped. RIGHT stays
        // on 49.
        tapAll(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.RIGHT);
        assertEquals("stays on the last", 49, num("levelIndex"));
        Object select = top();
        Host.tap(Host.FIRE);
        Host.frames(6);
        assertSame(select, top());
        // FIRE on locked level 49 changes nothing.
        assertEquals(7, num("state"));
        tapAll(Host.SOFT_RIGHT, Host.SOFT_RIGHT);
        awaitMenu(0);
    }

    @Test
    public void d_theMenuMusicIsNotPlayingWhileTheGamesPlays() {
        // A separate player is used, not the running game's, so nothing on screen changes.
        SoundPlayer sound = new SoundPlayer(2);
        sound.load(GameConfig.musicTracks, GameConfig.soundTypes, GameConfig.soundFlags);
        assertTrue(sound.play(GameConfig.trackGame, -1));
        assertTrue(sound.isPlaying(GameConfig.trackGame));
        // Track 0 must be silent while the game track plays.
        assertFalse(sound.isPlaying(0));
        sound.stopAll();
        assertFalse(sound.isPlaying(GameConfig.trackGame));
    }

    @Test
    public void z_yesOnTheQuitQuestionEndsTheMidlet() throws Exception {
        // State 5 is the quit question, and its left soft key ends the MIDlet.
        Host.tap(Host.SOFT_RIGHT);
        awaitMenu(5);
        Host.press(Host.SOFT_LEFT);
        // after notifyDestroyed MicroEmulator starts its launcher, which Host.destroyed() takes for a MIDlet
        assertTrue(Host.await(() -> Host.destroyed() || MIDletBridge.getCurrentMIDlet() != GameMidlet.instance));
    }
}
