/*
 * Plays game 2 through the running MIDlet with key taps: each difficulty's first level cleared to
 * its results, a paused game resumed, a stuck hard board restarted and left, and the tutorial
 * finished. The tests run in name order on one MIDlet started once, so each begins on the screen
 * the last one left: a_ and d_ end on the level select, and b_ and c_ end inside a game that the
 * next test quits through toMainMenu. Helpers read the canvas's screen stack by reflection through
 * Host.field. Board changes made without taps run on the display thread through onUi.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.junit.runners.MethodSorters;

import app.game2.GameMidlet;
import app.state.ConfigState;
import app.state.LevelState;
import app.storage2.Persistable;
import app.storage2.RecordStorage;
import host.Host;

/** Game 2 played from the bundle's start through its menus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayJobsTest {

    @BeforeClass
    public static void start() {
        Host.start("app.game2.GameMidlet");
        Host.tap(Host.FIRE); // past the title
        // The second tap must wait for state 1, where fire picks a language instead of ending the
        // title.
        assertTrue(Host.await(() -> Host.field(screen(), "state").equals(1)));
        Host.tap(Host.FIRE); // the first language
        assertTrue(Host.await(() -> menuId() == 0));
    }

    @Test
    public void a_eachDifficultyPlayedToItsEndShowsScoreMedalAndUnlock() throws Exception {
        for (int mode = 0; mode < 3; mode++) {
            // A fixed seed, set before openLevel makes the game, gives the same deal and so the
            // same path through this loop on every run.
            GameplayScreen.random = new Random(1);
            GameplayScreen game = openLevel(mode, 0);
            while (!game.levelFinished) {
                int[] pair = game.findPair(true);
                if (pair == null) {
                    // stuck: shuffle, or on hard deal again
                    Host.tap(game.noMovesLeft ? Host.SOFT_LEFT : Host.STAR);
                } else if (game.pieceCount - game.matchedCount > 2) {
                    // While more than two tiles are unmatched, pairs are matched directly to save
                    // taps; the last pair is tapped, so the level ends through the key handling.
                    onUi(() -> game.matchPair(pair[0], pair[1]));
                } else {
                    tapTile(game, pair[0]);
                    tapTile(game, pair[1]);
                }
            }
            Host.tap(Host.FIRE); // past the message
            while (screen() == game) {
                Host.tap(Host.FIRE); // through the results
            }
            // The results lead to the level select (id 6), where level 0 shows this game's score
            // and medal, level 1 is unlocked with the cursor on it, level 2 stays locked, and the
            // mode's save slot is empty.
            assertTrue(Host.await(() -> menuId() == 6));
            assertEquals(game.levelScore, ((int[]) menu("levelScores"))[0]);
            assertTrue(game.levelScore > 0);
            assertEquals(game.starsEarned, ((int[]) menu("levelRanks"))[0]);
            assertFalse(((boolean[]) menu("levelLocked"))[1]);
            assertTrue(((boolean[]) menu("levelLocked"))[2]);
            assertEquals(1, menu("levelIndex"));
            assertFalse(saved(new LevelState(), mode));
        }
    }

    @Test
    public void b_pausedGameContinuesAsItWas() throws Exception {
        GameplayScreen game = openLevel(0, 1);
        int[] pair = game.findPair(true);
        // One tapped match and one selected tile give the snapshot a match, a score and a
        // selection to carry through the pause.
        tapTile(game, pair[0]);
        tapTile(game, pair[1]);
        tapTile(game, game.findPair(true)[0]);
        byte[] faces = game.pieceType.clone();
        byte[] active = game.pieceActive.clone();
        int score = game.score;
        int selected = game.selected;
        Host.tap(Host.SOFT_RIGHT);
        assertTrue(Host.await(() -> menuId() == 7));
        assertTrue(saved(new LevelState(), 0));
        // Continue builds a new GameplayScreen from the save, so its fields are compared with the
        // snapshot taken from the old object.
        Host.tap(Host.FIRE); // continue
        assertTrue(Host.await(() -> screen() instanceof GameplayScreen));
        GameplayScreen again = (GameplayScreen) screen();
        assertArrayEquals(faces, again.pieceType);
        assertArrayEquals(active, again.pieceActive);
        assertEquals(2, again.matchedCount);
        assertEquals(score, again.score);
        assertEquals(selected, again.selected);
        assertTrue(again.elapsedMs >= game.elapsedMs);

        // A pause from the platform must also open the pause menu (id 7), and after startApp,
        // continue must restore the board again.
        MIDletBridge.getMIDletAccess().pauseApp(); // the MIDlet paused saves and opens the pause menu too
        assertTrue(Host.await(() -> menuId() == 7));
        MIDletBridge.getMIDletAccess().startApp();
        Host.frames(5);
        assertFalse("started again, the game stays hidden", GameMidlet.canvas.isHidden());
        Host.tap(Host.FIRE); // continue
        assertTrue(Host.await(() -> screen() instanceof GameplayScreen));
        assertArrayEquals(active, ((GameplayScreen) screen()).pieceActive);
    }

    @Test
    public void c_stuckBoardRestartsWithAFreshDeal() throws Exception {
        toMainMenu();
        GameplayScreen game = stuckHardLevel();
        // Restart resets the same game object in place, so the old reference shows no matches, no
        // score, no stuck flags and every tile active.
        Host.tap(Host.SOFT_LEFT); // restart
        assertEquals(0, game.matchedCount);
        assertEquals(0, game.score);
        assertFalse(game.noFreePair || game.messageShown);
        for (int i = 0; i < game.pieceCount; i++) {
            assertEquals(1, game.pieceActive[i]);
        }
    }

    @Test
    public void d_stuckBoardIsLeftForTheLevelSelect() throws Exception {
        toMainMenu();
        stuckHardLevel();
        Host.tap(Host.SOFT_RIGHT); // leave
        assertTrue(Host.await(() -> menuId() == 6));
        assertEquals(2, menu("difficulty"));
        assertFalse(saved(new LevelState(), 2));
    }

    @Test
    public void e_tutorialPlayedToItsEnd() throws Exception {
        GameplayScreen game = openLevel(3, -1);
        while (screen() == game) {
            // && binds tighter than ||, and stage < 3 is tested first, so TUTORIAL_GOALS is read
            // only for stages 0 to 2; a goal of 0 marks a step that fire reads past.
            if (game.levelFinished || game.stage < 3 && GameplayScreen.TUTORIAL_GOALS[game.stage][game.subStage] == 0) {
                Host.tap(Host.FIRE); // read on
            } else if (game.stage == 3 && game.subStage == 1) {
                Host.tap(Host.STAR); // undo as told
            } else {
                int[] pair = game.findPair(true);
                tapTile(game, pair[0]);
                tapTile(game, pair[1]);
            }
        }
        // The tutorial returns to the difficulty menu (id 1) with all 26 tiles, 13 pairs, matched.
        assertTrue(Host.await(() -> menuId() == 1));
        assertEquals(26, game.matchedCount);
        assertFalse(saved(new ConfigState(), 3));
    }

    // ---- a user's ways through the menus ----

    /** From the main menu or the level select to a level of a difficulty (3: the tutorial). */
    static GameplayScreen openLevel(int mode, int level) throws Exception {
        // Anywhere but the level select, fire is taken as play, so the caller must be on the main
        // menu with its cursor on the first item.
        if (menuId() == 6) {
            Host.tap(Host.SOFT_RIGHT);
        } else {
            Host.tap(Host.FIRE); // play
        }
        assertTrue(Host.await(() -> menuId() == 1));
        // The cursor moves one item per tap, e.g. from 0 to mode 2 by two DOWNs.
        while ((Integer) menu("selectedIndex") != mode) {
            Host.tap((Integer) menu("selectedIndex") < mode ? Host.DOWN : Host.UP);
        }
        Host.tap(Host.FIRE);
        if (mode < 3) {
            assertTrue(Host.await(() -> menuId() == 6));
            // Only LEFT is tapped, so level must not lie after the place where the select opens
            // its cursor.
            while ((Integer) menu("levelIndex") > level) {
                Host.tap(Host.LEFT);
            }
            Host.tap(Host.FIRE);
        }
        assertTrue(Host.await(() -> screen() instanceof GameplayScreen));
        GameplayScreen game = (GameplayScreen) screen();
        // tapTile reads tileX, so the game is returned only once its tile positions exist.
        assertTrue(Host.await(() -> game.tileX != null));
        return game;
    }

    /** The first hard level played carelessly until no free pair is left. */
    static GameplayScreen stuckHardLevel() throws Exception {
        GameplayScreen.random = new Random(14);
        GameplayScreen game = openLevel(2, 0);
        while (!game.noFreePair) {
            // two matching free tiles of different dealt pairs where there are any
            int[] pair = game.findPair(true);
            // Tiles are dealt in pairs at indices 2k and 2k+1, so i >> 1 != j >> 1 matches free
            // tiles across dealt pairs, which can strand the rest. Both loops run downward, so the
            // pair kept has the lowest i and then the lowest j, e.g. {2,5} over {3,4}; with no
            // such pair, the pair from findPair stays.
            for (int i = game.pieceCount - 1; i >= 0; i--) {
                for (int j = game.pieceCount - 1; j > i; j--) {
                    if (game.free[i] && game.free[j] && i >> 1 != j >> 1
                            && GameplayScreen.facesMatch(game.pieceType[i], game.pieceType[j])) {
                        pair = new int[]{i, j};
                    }
                }
            }
            // The lambda needs an effectively final copy of the reassigned pair.
            int[] chosen = pair;
            onUi(() -> game.matchPair(chosen[0], chosen[1]));
        }
        // On hard a stuck board gets no shuffle, so it must end with no moves left and the message
        // showing, with part of the board still in play.
        assertTrue(game.noMovesLeft && game.messageShown);
        assertTrue(game.matchedCount > 0 && game.matchedCount < game.pieceCount);
        return game;
    }

    /** From a game through the pause menu's quit. */
    static void toMainMenu() throws Exception {
        // Quit is the pause menu's third item, and its question (id 9) takes the left soft key as
        // yes.
        Host.tap(Host.SOFT_RIGHT);
        assertTrue(Host.await(() -> menuId() == 7));
        Host.tap(Host.DOWN);
        Host.tap(Host.DOWN);
        Host.tap(Host.FIRE);
        assertTrue(Host.await(() -> menuId() == 9));
        Host.tap(Host.SOFT_LEFT);
        assertTrue(Host.await(() -> menuId() == 0));
    }

    /** The hand moved onto a tile, and fire. */
    static void tapTile(GameplayScreen game, int tile) {
        // Aims inside the tile: a stone 30 pixels wide with offset 4 puts the cursor 13 pixels
        // right of tileX.
        game.cursorX = game.tileX[tile] + (game.spriteStone.getWidth() - game.layerOffset) / 2;
        game.cursorY = game.tileY[tile] + (game.spriteStone.getHeight() - game.layerOffset) / 2;
        Host.tap(Host.FIRE);
    }

    /** Whether the game's save slot for this mode holds a game, read from the record store. */
    static boolean saved(Persistable state, int mode) {
        // The names follow the mode order, 0 easy to 3 tutorial; the result is true only when the
        // store loads and the state read into it reports a record.
        String[] names = {"savedEasyMM2.conf", "savedMediumMM2.conf", "savedHardMM2.conf", "savedTutorialMM2.conf"};
        return new RecordStorage(names[mode], state).load()
                && (state instanceof LevelState ? ((LevelState) state).hasRecord() : ((ConfigState) state).hasRecord());
    }

    static void onUi(Runnable job) throws InterruptedException {
        // The test thread blocks until the job has run on the display thread, so the next line
        // sees its result.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameMidlet.instance).callSerially(() -> {
            job.run();
            done.countDown();
        });
        done.await();
    }

    static Object screen() throws Exception {
        Vector screens = (Vector) Host.field(GameMidlet.canvas, "screens");
        return screens.isEmpty() ? null : screens.lastElement();
    }

    static int menuId() throws Exception {
        Object screen = screen();
        // Any screen that is not a MenuScreen gives -1, so a wait on a menu id holds only while a
        // menu is on top.
        return screen instanceof MenuScreen ? (Integer) Host.field(screen, "screenId") : -1;
    }

    static Object menu(String name) throws Exception {
        return Host.field(screen(), name);
    }
}
