/*
 * Writes the easy and medium score stores as played games would leave them, then opens each
 * difficulty's level select and checks its locks, scores, medals and pages and the place where its
 * cursor opens. The tests run in name order along one screen path: a_ opens easy's select, b_
 * moves its cursor, and c_ backs out to medium and then to hard.
 */
package game;

import static game.MenuJobsTest.awaitScreen;
import static host.Host.field;
import static host.Host.tapAll;
import static game.MenuJobsTest.menuInt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game2.GameMidlet;
import app.game2.StorageManager;
import app.state.FlagTable;
import host.Host;

/** The level select's rules: what it reads from the score stores, its pages and where its cursor opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelSelectRulesTest {

    /** Writes a score store (slot 5 + mode) as a played game leaves it. */
    static void played(int slot, FlagTable table, int unlockedUpTo, int level, int score, int medal) {
        // The slot is loaded first so the writes add to what the menu stored; the table passed is
        // the one StorageManager holds for that slot, easyScores for 5 and mediumScores for 6, so
        // files[slot].save() writes these changes.
        StorageManager.open(slot);
        StorageManager.files[slot].load();
        for (int i = 1; i <= unlockedUpTo; i++) {
            table.unlock(i);
        }
        table.saveScore(level, score);
        table.setStars(level, medal);
        StorageManager.files[slot].save();
        StorageManager.close(slot);
    }

    @BeforeClass
    public static void start() {
        Host.start("app.game2.GameMidlet");
        assertTrue(Host.await(() -> GameMidlet.canvas != null && MenuJobsTest.top() instanceof GameScene));
        Host.tap(Host.FIRE);
        Host.frames(2);
        Host.tap(Host.FIRE);
        awaitScreen(0);
        // the menu made the three score stores; now easy and medium have been played
        played(5, StorageManager.easyScores, 20, 3, 1234, 2);
        played(6, StorageManager.mediumScores, 5, 5, 777, 0);
        // Fire on play opens the difficulty menu (id 1), the place where each test starts.
        tapAll(Host.FIRE);
        awaitScreen(1);
    }

    @Test
    public void a_locksScoresAndMedalsComeFromTheDifficultysStoreAndTheCursorOpensOnTheHighestUnlocked() throws Exception {
        Host.tap(Host.FIRE);
        awaitScreen(6);
        boolean[] locked = field(MenuJobsTest.top(), "levelLocked");
        for (int i = 0; i < 48; i++) {
            // Levels 0 to 20 are open: the 20 unlocked by played() plus the first.
            assertEquals("level " + (i + 1), i > 20, locked[i]);
        }
        assertEquals(1234, ((int[]) field(MenuJobsTest.top(), "levelScores"))[3]);
        assertEquals(2, ((int[]) field(MenuJobsTest.top(), "levelRanks"))[3]);
        // Rank -1 marks a level with no medal; 0 is a medal value, as medium's level 5 shows in
        // c_.
        assertEquals(-1, ((int[]) field(MenuJobsTest.top(), "levelRanks"))[4]);
        // The cursor opens on 20, the highest unlocked level, on page 20 / 16 = 1.
        assertEquals(20, menuInt("levelIndex"));
        assertEquals(1, menuInt("pageIndex"));
    }

    @Test
    public void b_fortyEightLevelsOnThreePagesOfSixteen() throws Exception {
        // DOWN moves one row of four: 20 + 3 × 4 = 32, on page 2.
        tapAll(Host.DOWN, Host.DOWN, Host.DOWN);
        assertEquals(32, menuInt("levelIndex"));
        assertEquals(2, menuInt("pageIndex"));
        // The cursor goes no further than level 47.
        tapAll(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.RIGHT);
        assertEquals("the last level", 47, menuInt("levelIndex"));
        assertEquals(2, menuInt("pageIndex"));
        // From 47, eight UPs give 47 - 32 = 15, and LEFT gives 14, on page 0.
        tapAll(Host.UP, Host.UP, Host.UP, Host.UP, Host.UP, Host.UP, Host.UP, Host.UP, Host.LEFT);
        assertEquals(14, menuInt("levelIndex"));
        assertEquals(0, menuInt("pageIndex"));
    }

    @Test
    public void c_anotherDifficultyReadsItsOwnStore() throws Exception {
        Host.tap(Host.SOFT_RIGHT);
        awaitScreen(1);
        // The difficulty cursor is still on easy, so one DOWN picks medium.
        tapAll(Host.DOWN, Host.FIRE);
        awaitScreen(6);
        boolean[] locked = field(MenuJobsTest.top(), "levelLocked");
        assertEquals(false, locked[5]);
        assertEquals(true, locked[6]);
        assertEquals(777, ((int[]) field(MenuJobsTest.top(), "levelScores"))[5]);
        assertEquals(0, ((int[]) field(MenuJobsTest.top(), "levelRanks"))[5]);
        // Medium's store has no medal for level 3, though easy's does, and its cursor opens on 5,
        // its highest unlocked level.
        assertEquals(-1, ((int[]) field(MenuJobsTest.top(), "levelRanks"))[3]);
        assertEquals(5, menuInt("levelIndex"));

        Host.tap(Host.SOFT_RIGHT);
        awaitScreen(1);
        // One more DOWN from medium picks hard, whose store nothing has written to.
        tapAll(Host.DOWN, Host.FIRE);
        awaitScreen(6);
        assertEquals("hard, never played: only its first level", 0, menuInt("levelIndex"));
        assertEquals(true, ((boolean[]) field(MenuJobsTest.top(), "levelLocked"))[1]);
    }
}
