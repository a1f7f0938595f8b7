/*
 * Checks game 1's rules by playing levels through the same driver as GameplayJobsTest, with the
 * deals fixed by a seed. The tests run in name order and share one running app and its record
 * stores. Test a writes medium level 0's first score and star, b and c replay that level, and c
 * reads what a and b stored. A separate rules model (freeByRule, kind, plan) supplies the moves,
 * and each test compares the game's own fields and stored tables against it.
 */
package app.game;

import static app.game.GameplayJobsTest.active;
import static app.game.GameplayJobsTest.advanceClock;
import static app.game.GameplayJobsTest.awaitMenu;
import static app.game.GameplayJobsTest.board;
import static app.game.GameplayJobsTest.finishPlay;
import static app.game.GameplayJobsTest.flag;
import static host.Host.field;
import static app.game.GameplayJobsTest.free;
import static app.game.GameplayJobsTest.freeByRule;
import static app.game.GameplayJobsTest.kind;
import static app.game.GameplayJobsTest.menu;
import static app.game.GameplayJobsTest.n;
import static app.game.GameplayJobsTest.openLevel;
import static app.game.GameplayJobsTest.pick;
import static app.game.GameplayJobsTest.plan;
import static app.game.GameplayJobsTest.play;
import static app.game.GameplayJobsTest.resumed;
import static app.game.GameplayJobsTest.scores;
import static app.game.GameplayJobsTest.seed;
import static app.game.GameplayJobsTest.select;
import static app.game.GameplayJobsTest.stuck;
import static app.game.GameplayJobsTest.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.LevelLoader;
import app.RecordStores;
import app.state.FlagTable;
import app.state.LevelRecord;
import app.state.LevelState;
import app.storage.RecordSaver;
import host.Host;

/** The rules game 1's levels rest on: free tiles, matching faces, stars, unlocking, save and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        // This reuses the other class's launch past the splash, language and sound screens to the
        // main menu; seed 3 then fixes every later deal.
        GameplayJobsTest.start();
        seed(3);
    }

    @Test
    public void a_freeTilesAndMatchingFacesThenStarsFromTheClock() throws Exception {
        GameScreen g = openLevel(1, 0);
        byte[][] board = board(g);
        // Row 3 of the board holds each tile's face, and `on` tracks which tiles the rules model
        // still has on the board.
        byte[] faces = board[3];
        boolean[] on = new boolean[faces.length];
        java.util.Arrays.fill(on, true);
        // plan returns a full clearing sequence; the last pair is held back so finishPlay can set
        // the clock before the level ends.
        List<int[]> pairs = plan(g, false);
        boolean groupPair = false;
        int refusals = 0;
        for (int[] pair : pairs.subList(0, pairs.size() - 1)) {
            for (int i = 0; i < on.length; i++) {
                // Before each move, every tile's free flag in the game must equal the rule model's
                // verdict for the tiles still on.
                assertEquals("tile " + i, on[i] && freeByRule(board, i, on), free(g, i));
            }
            for (int a = 0; a < on.length; a++) {
                for (int b = 0; b < on.length; b++) {
                    // The first refusal tries two different faces of one suit, wind or dragon
                    // group (kind below 5). The second tries a kind 5 tile with a kind 6 tile.
                    // Because refusals changes the condition, each case is tried at most once.
                    // refused deselects afterwards, so the board is left unchanged.
                    if (free(g, a) && free(g, b) && (refusals == 0 && kind(faces[a]) == kind(faces[b])
                            && kind(faces[a]) < 5 && faces[a] != faces[b] || refusals == 1 && kind(faces[a]) == 5 && kind(faces[b]) == 6)) {
                        refused(g, a, b);
                        refusals++;
                    }
                }
            }
            // Different faces can only form a valid pair in kinds 5 and 6, so this shows that one
            // of those groups was matched.
            groupPair |= faces[pair[0]] != faces[pair[1]];
            select(g, pair[0]);
            select(g, pair[1]);
            on[pair[0]] = on[pair[1]] = false;
        }
        assertEquals("a suit's two faces and the two groups refused", 2, refusals);
        assertTrue("two different faces of one group matched", groupPair);
        // 200000 ms are added before the last pair, which the assertion below expects to push the
        // time past two thirds of the limit and leave one star.
        finishPlay(g, pairs.subList(pairs.size() - 1, pairs.size()), 200000);
        throughResults(g);
        assertEquals("over two thirds of the time limit", 1, n(g, "starsEarned"));
        // Slot 6 loads the medium table: level 0 has 1 star, level 1 is now open, level 2 is still
        // locked, and easy level 1 stays locked.
        FlagTable medium = scores(6, RecordStores.scoresMedium);
        assertEquals(1, medium.getStars(0));
        assertFalse(medium.isLocked(1));
        assertTrue(medium.isLocked(2));
        assertTrue(scores(5, RecordStores.scoresEasy).isLocked(1));
    }

    @Test
    public void b_everyShuffleCostsAStar() throws Exception {
        // stuck leaves the board with tiles on it and no free pair, so each STAR tap below is a
        // shuffle.
        GameScreen g = stuck(openLevel(1, 0));
        int shuffles = 0;
        List<int[]> pairs = null;
        while (pairs == null) {
            Host.tap(Host.STAR);
            // Only after the first shuffle does the test pause and resume, so resumed also checks
            // that shuffleCount survives the save.
            if (shuffles++ == 0) {
                Host.tap(Host.SOFT_RIGHT); // paused after a shuffle, the game comes back with its count
                awaitMenu(8);
                g = resumed(g);
            }
            // If this deal still can't be cleared, the test plays into a dead end again so that
            // the next STAR shuffles once more.
            pairs = plan(g, false);
            if (pairs == null) {
                play(g, plan(g, true));
            }
        }
        // With no clock advance the time stays under the three-star time, so only shuffles cost
        // stars: two shuffles leave 1, and three or more leave 0.
        finishPlay(g, pairs, 0);
        throughResults(g);
        assertTrue(n(g, "elapsedMs") < n(g, "threeStarTime"));
        assertEquals(Math.max(0, 3 - shuffles), n(g, "starsEarned"));
        assertEquals(n(g, "starsEarned"), scores(6, RecordStores.scoresMedium).getStars(0));
    }

    @Test
    public void c_aWorseReplayKeepsTheBestAndTheUnlock() throws Exception {
        FlagTable medium = scores(6, RecordStores.scoresMedium);
        // These are the best score and stars stored so far by a and b.
        int best = medium.getScore(0);
        int stars = medium.getStars(0);
        GameScreen g = openLevel(1, 0);
        List<int[]> pairs = plan(g, false);
        for (int[] pair : pairs.subList(0, pairs.size() - 1)) {
            // 9000 ms before every pair makes the play too slow for the bonus, so the score and
            // the stars come out lower than the best.
            advanceClock(g, 9000); // too slow for the bonus
            select(g, pair[0]);
            select(g, pair[1]);
        }
        finishPlay(g, pairs.subList(pairs.size() - 1, pairs.size()), 9000);
        throughResults(g);
        assertTrue(n(g, "levelScore") < best && n(g, "starsEarned") < stars);
        assertFalse(flag(g, "newBestScore") || flag(g, "newBestStars"));
        medium = scores(6, RecordStores.scoresMedium);
        assertEquals(best, medium.getScore(0));
        assertEquals(stars, medium.getStars(0));
        assertFalse(medium.isLocked(1));
        // Back at level select, the cursor stands on level index 1.
        assertEquals(1, menu("levelIndex"));
    }

    @Test
    public void d_aSavedHardGameComesBackWhole() throws Exception {
        // Mode 2 is hard; two pairs are cleared, then STAR is tried.
        GameScreen g = openLevel(2, 0);
        List<int[]> pairs = plan(g, false);
        play(g, pairs.subList(0, 2));
        // On hard, STAR does nothing, so the two pairs (four tiles) stay matched.
        Host.tap(Host.STAR); // no undo on hard
        assertEquals(4, n(g, "matchedCount"));
        // One tile of the third pair is left selected; opening the in-game menu (state 8) writes
        // savedHard.conf.
        pick(g, pairs.get(2)[0]);
        Host.tap(Host.SOFT_RIGHT);
        awaitMenu(8);
        LevelState state = new LevelState();
        assertTrue(new RecordSaver("savedHard.conf", state).load());
        LevelRecord saved = state.getRecord();
        // The stored record must hold the live score, clock, matched count and the face, active
        // and history arrays.
        assertEquals(n(g, "score"), saved.score);
        assertEquals(n(g, "elapsedMs"), saved.elapsedMs);
        assertEquals(4, saved.matchedCount);
        assertArrayEquals((byte[]) field(g, "pieceType"), saved.pieceType);
        assertArrayEquals((byte[]) field(g, "pieceActive"), saved.pieceActive);
        assertArrayEquals((int[]) field(g, "matchHistory"), saved.matchHistory);
        GameScreen again = resumed(g);
        // The half-made selection survives, and the clock has moved on by less than 3 s across the
        // save and resume.
        assertEquals(pairs.get(2)[0], ((int[]) field(again, "selectedPieces"))[0]);
        assertTrue(n(again, "elapsedMs") < saved.elapsedMs + 3000);
        select(again, pairs.get(2)[1]);
        // Completing the pair after the resume removes the tile, which shows the restored
        // selection is live.
        assertFalse(active(again, pairs.get(2)[0]));
    }

    /**
     * The timeout makes a loader that loops past the end fail the test instead of blocking the
     * suite.
     */
    @Test(timeout = 20000)
    public void e_aLevelPastTheFilesEndIsAnErrorNotAHang() throws Exception {
        try {
            // Mode 0 is easy, and index 50 is one past its last level.
            new LevelLoader().load(0, 50);
            fail("read past the end");
        } catch (EOFException expected) {
            // the 50 easy levels are 0-49
        }
    }

    /** Picks a, then b, two free tiles that don't match: b is selected instead, and let go again. */
    static void refused(GameScreen g, int a, int b) throws Exception {
        // Selecting a, then b (which doesn't match a), leaves both on the board. Only b stays
        // selected, and -128 marks the empty second slot. Selecting b again empties the selection.
        select(g, a);
        select(g, b);
        assertTrue(active(g, a) && active(g, b));
        assertArrayEquals(new int[]{b, -128}, (int[]) field(g, "selectedPieces"));
        select(g, b);
        assertEquals(-128, ((int[]) field(g, "selectedPieces"))[0]);
    }

    static void throughResults(GameScreen g) throws Exception {
        // Fire is tapped at most 40 times while the game screen is on top; the results end at
        // level select (menu state 7).
        for (int i = 0; top() == g && i < 40; i++) {
            Host.tap(Host.FIRE);
        }
        awaitMenu(7);
    }
}
