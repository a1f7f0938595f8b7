/*
 * Checks game 2's rules on GameplayScreen objects that the tests build and call directly, never
 * shown on the canvas, while the MIDlet started in start() supplies resources and record stores.
 * Board tests set pieceActive or faces, call updateFree, matchPair, undo or shuffle, and read the
 * arrays back. Saving tests write through saveGame or finishLevel and read the result as a
 * restored game or a fresh FlagTable would. Sound, font and tutorial restore are checked the same
 * way on their own objects.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.audio.SoundPlayer;
import app.game2.GameMidlet;
import app.game2.LookupTables;
import app.game2.MusicConfig;
import app.game2.Resources;
import app.state.FlagTable;
import app.storage2.RecordStorage;
import gfx.BitmapFont;
import host.Host;

/** Game 2's rules of play, on games the tests hold beside the running bundle. */
public class GameplayRulesTest {

    @BeforeClass
    public static void start() {
        Host.start("app.game2.GameMidlet");
        Host.tap(Host.FIRE);
        assertTrue(Host.await(() -> Host.field(GameplayJobsTest.screen(), "state").equals(1)));
        Host.tap(Host.FIRE);
        assertTrue(Host.await(() -> GameplayJobsTest.menuId() == 0));
    }

    /**
     * init() completes the setup; with fromMenu false the game takes its board from the mode's
     * save, which the shuffle and tutorial tests read back this way.
     */
    static GameplayScreen game(int mode, int level, boolean fromMenu) {
        GameplayScreen game = new GameplayScreen(GameMidlet.canvas, mode, level, fromMenu);
        game.init();
        return game;
    }

    static int tileAt(GameplayScreen game, int layer, int x, int y) {
        // The loop has no end test, so a position with no tile runs off the arrays into an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0;; i++) {
            if (game.pieceLayer[i] == layer && game.pieceGridX[i] == x && game.pieceGridY[i] == y) {
                return i;
            }
        }
    }

    @Test
    public void aTileIsFreeUnlessCoveredOrBlockedOnBothSides() {
        GameplayScreen game = game(0, 1, true); // a row of four under two tiles, and a row of four each side
        int top = tileAt(game, 1, 2, 2), under = tileAt(game, 0, 2, 2), end = tileAt(game, 0, 0, 2);
        assertTrue(game.free[top] && game.free[end]);
        assertFalse(game.free[under] || game.free[tileAt(game, 0, 2, 0)]);
        game.pieceActive[top] = 0;
        // free changes only through updateFree; with the top tile gone the lower tile is still
        // shut in on both sides, and once the row end is gone one open side frees it.
        game.updateFree();
        assertFalse(game.free[under]);
        game.pieceActive[end] = 0;
        game.updateFree();
        assertTrue(game.free[under]);
    }

    @Test
    public void equalFacesMatchAndAnyTwoOfAFourFaceGroup() {
        assertTrue(GameplayScreen.facesMatch(7, 7));
        assertFalse(GameplayScreen.facesMatch(7, 8));
        // Faces 34 to 41 form two groups of four, 34 to 37 and 38 to 41: a pair matches exactly
        // when both faces lie on the same side of 38, e.g. 35 with 37 but not 37 with 38.
        for (int a = 34; a < 42; a++) {
            for (int b = 34; b < 42; b++) {
                assertEquals(a < 38 == b < 38, GameplayScreen.facesMatch(a, b));
            }
        }
        assertFalse(GameplayScreen.facesMatch(33, 34));
    }

    @Test
    public void everyLevelIsDealtItsPairCountsAndClearsPairByPair() throws Exception {
        for (int mode = 0; mode < 3; mode++) {
            for (int level = 0; level < 48; level++) {
                GameplayScreen game = new GameplayScreen(null, mode, level, true);
                game.loadBoard();
                game.resetLevel();
                int[] dealt = new int[7];
                for (int i = 0; i < game.pieceCount; i++) {
                    int face = game.pieceType[i];
                    for (int group = 0; group < 7; group++) {
                        int first = GameplayScreen.GROUP_FACES[group];
                        // A group with first face f and width w covers f to f+w-1, or f to f+2w-1
                        // for groups 5 and 6.
                        if (face >= first && face < first + LookupTables.getWidth(group) * (group < 5 ? 1 : 2)) {
                            dealt[group]++;
                        }
                    }
                }
                byte[] counts = LookupTables.getEntry(mode, level);
                for (int group = 0; group < 7; group++) {
                    assertEquals(mode + "/" + level, counts[group], dealt[group]);
                }
                // the level lists its tiles as pairs that come free in turn, and a pair is dealt to each
                game.free = new boolean[game.pieceCount];
                for (int i = 0; i < game.pieceCount; i += 2) {
                    game.updateFree();
                    assertTrue(mode + "/" + level + "/" + i, game.free[i] && game.free[i + 1]);
                    assertTrue(GameplayScreen.facesMatch(game.pieceType[i], game.pieceType[i + 1]));
                    game.pieceActive[i] = game.pieceActive[i + 1] = 0;
                }
            }
        }
    }

    @Test
    public void undoBringsTheLastPairBackAFewTimesAndNeverOnHard() {
        GameplayScreen game = game(0, 1, true);
        // Easy allows undoLimit undos, five here, and each one brings the pair back and counts
        // once; the sixth undo leaves the pair matched, and on hard even the first one does.
        for (int undos = 0; undos < game.undoLimit; undos++) {
            game.matchPair(0, 1);
            game.undo();
            assertEquals(0, game.matchedCount);
            assertEquals(1, game.pieceActive[0] & game.pieceActive[1]);
            assertEquals(undos + 1, game.undosUsed);
        }
        assertEquals(5, game.undoLimit);
        game.matchPair(0, 1);
        game.undo();
        assertEquals(2, game.matchedCount);
        GameplayScreen hard = game(2, 0, true);
        hard.matchPair(0, 1);
        hard.undo();
        assertEquals(2, hard.matchedCount);
    }

    @Test
    public void shuffleKeepsTheFacesAndLeavesAFreePair() {
        GameplayScreen game = game(0, 0, true); // three rows of four: the row ends are free
        game.pieceType = new byte[]{0, 1, 0, 1, 16, 17, 16, 17, 25, 26, 25, 26};
        // Each face appears twice, so moves remain, while checkForStuck must find no two free
        // tiles that match.
        game.checkForStuck();
        assertTrue(game.noFreePair && !game.noMovesLeft);
        byte[] faces = game.pieceType.clone();
        // A random that always returns bound - 1 leaves the faces in place, so a free pair can
        // come only from the shuffle's own repair; random is static, so this one stays for later
        // tests that set no seed of their own.
        GameplayScreen.random = new Random() {
            public int nextInt(int bound) {
                return bound - 1; // the faces stay where they are: the shuffle must mend it
            }
        };
        game.shuffle();
        assertFalse(game.noFreePair);
        assertNotNull(game.findPair(true));
        assertEquals(1, game.shuffleCount);
        Arrays.sort(faces);
        byte[] after = game.pieceType.clone();
        Arrays.sort(after);
        assertArrayEquals(faces, after);
        // The save is read back by a game built with fromMenu false, and deleteSave then empties
        // easy's slot again.
        game.saveGame();
        assertEquals("a paused game keeps what its shuffle costs", 1, game(0, 0, false).shuffleCount);
        game.deleteSave();
    }

    @Test
    public void eachTrackPlaysOnTheOneChannel() {
        SoundPlayer sound = new SoundPlayer(2);
        // A copy of soundFlags is passed, so the player is not handed MusicConfig's own array.
        sound.load(MusicConfig.musicFiles, MusicConfig.soundTypes, MusicConfig.soundFlags.clone());
        assertTrue(sound.play(MusicConfig.trackGame1, -1));
        assertTrue(sound.isPlaying(MusicConfig.trackGame1));
        sound.replayIfAtStart(MusicConfig.trackGame1);
        // The result track gets a MIDI source before it plays; starting it while the game track
        // plays must succeed, and stopAll must stop it.
        sound.assignSource(MusicConfig.trackResult, "/result.mid", (byte) 0, SoundPlayer.FLAG_MIDI);
        assertTrue(sound.play(MusicConfig.trackResult, 1));
        assertTrue(sound.isPlaying(MusicConfig.trackResult));
        sound.stopAll();
        assertFalse(sound.isPlaying(MusicConfig.trackResult));
    }

    @Test
    public void aFontOfAHeightWithNoWidthTableHasEvenCells() throws Exception {
        // buildFontData is private, so it is reached by reflection and invoked as a static method
        // on a blank image 600 pixels wide and 9 high.
        Method build = Resources.class.getDeclaredMethod("buildFontData", Image.class);
        build.setAccessible(true);
        BitmapFont font = (BitmapFont) build.invoke(null, Image.createImage(100 * 6, 9));
        assertEquals(9, font.getHeight());
        // Height 9 has no width table, so the width is split into even cells, 6 pixels each here,
        // and "AB" measures 12.
        assertEquals(12, font.charsWidth("AB".toCharArray()));
    }

    @Test
    public void aSavedTutorialIsRestoredWhereItWas() {
        GameplayScreen tutorial = game(3, -1, true);
        tutorial.advanceTutorial();
        tutorial.advanceTutorial();
        tutorial.advanceTutorial();
        int[] pair = tutorial.findPair(true);
        tutorial.matchPair(pair[0], pair[1]);
        tutorial.selected = tutorial.findPair(true)[0];
        tutorial.saveGame();
        GameplayScreen restored = game(3, -1, false);
        // Restored from the save, the tutorial is back at stage 0, sub-stage 4, with its one
        // matched pair, the selection, the active tiles and the free flags.
        assertEquals(0, restored.stage);
        assertEquals(4, restored.subStage);
        assertEquals(2, restored.matchedCount);
        assertEquals(tutorial.selected, restored.selected);
        assertArrayEquals(tutorial.pieceActive, restored.pieceActive);
        assertArrayEquals(tutorial.free, restored.free);
    }

    @Test
    public void aClearedLevelKeepsTheBestScoreAndMedalAndUnlocksTheNext() {
        // Three finishes of easy level 5: 900 with medal 2 is kept over the later 500 with medal
        // 1, and 1200 with medal 3 replaces it. Each run reads a fresh FlagTable from
        // scoresEasyMM2.conf and finds level 6 unlocked and level 7 still locked.
        int[][] results = {{900, 2}, {500, 1}, {1200, 3}};
        int[][] best = {{900, 2}, {900, 2}, {1200, 3}};
        for (int run = 0; run < 3; run++) {
            GameplayScreen game = game(0, 5, true);
            game.levelScore = results[run][0];
            game.starsEarned = results[run][1];
            game.finishLevel();
            FlagTable scores = new FlagTable();
            new RecordStorage("scoresEasyMM2.conf", scores).load();
            assertEquals(best[run][0], scores.getScore(5));
            assertEquals(best[run][1], scores.getStars(5));
            assertFalse(scores.isLocked(6));
            assertTrue(scores.isLocked(7));
        }
    }
}
