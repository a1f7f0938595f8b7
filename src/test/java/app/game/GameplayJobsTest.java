/*
 * Starts the bundle's MIDlet in a host emulator and drives game 1 with key taps, reading and
 * writing private screen fields by reflection. The tests run in name order on one running app
 * whose record stores carry over between them. Navigation helpers (openLevel, restartFromMenu,
 * stuck, resumed, finishPlay) walk the screens by menu state number. An independent rules model
 * (kind, matches, freeByRule, search) plans move sequences from the board arrays the game exposes,
 * and the tests check the game against it. Tiles are taken either through the game's selectPiece
 * on the event thread or by moving the cursor and tapping fire. GameRulesTest reuses start and
 * these helpers.
 */
package app.game;

import static host.Host.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import app.AssetLoader;
import app.FrameTable;
import app.GameMidlet;
import app.GameView;
import app.LookupTables;
import app.RecordStores;
import app.state.ConfigState;
import app.state.FlagTable;
import app.state.LevelState;
import app.storage.RecordSaver;
import app.storage2.Persistable;
import engine.Randomizer;
import host.Host;
import input.KeyInput;
import text.TextWrapper;

/** Game 1's levels, results, in-game menu and tutorial, from the bundle's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        // The MIDlet starts on the language screen. Fire passes the splash (state 1), fire takes
        // the first language (state 2), and the right soft key turns sound off before the main
        // menu (state 0).
        Host.start("app.GameMidlet");
        assertTrue(Host.await(() -> top() instanceof LanguageScreen));
        Host.tap(Host.FIRE); // past the splash
        assertTrue(Host.await(() -> (Integer) field(top(), "state") == 1));
        Host.tap(Host.FIRE); // the first language
        assertTrue(Host.await(() -> (Integer) field(top(), "state") == 2));
        Host.tap(Host.SOFT_RIGHT); // no sound
        awaitMenu(0);
    }

    @Test
    public void a_levelDealsMatchesUndoesHintsAndGetsStuck() throws Exception {
        // Seed 8 fixes this test's deal, so the later counts hold for it.
        seed(8);
        GameScreen g = openLevel(1, 0);
        String[] file = Files.readAllLines(Paths.get("src/main/resources/g1/levelsMedium.txt")).toArray(new String[0]);
        assertEquals(Integer.parseInt(file[1]), n(g, "pieceCount"));
        assertEquals(file[2] + file[3] + file[4], csv(field(g, "pieceLayer")) + csv(field(g, "pieceGridX")) + csv(field(g, "pieceGridY")));
        // Tiles are counted per kind and compared against FrameTable.getFrame(1, 0) entry by
        // entry.
        int[] perKind = new int[7];
        for (byte face : (byte[]) field(g, "pieceType")) {
            perKind[kind(face)]++;
        }
        for (int k = 0; k < 7; k++) {
            assertEquals(FrameTable.getFrame(1, 0)[k], perKind[k]);
        }
        // Tiles 0-1, 2-3 and so on must match each other, so the deal lays faces out in matching
        // pairs.
        for (int i = 0; i < n(g, "pieceCount"); i += 2) {
            assertTrue(matches(g, i, i + 1));
        }

        int blocked = 0;
        // This finds the first tile that isn't free, which assumes some tile is blocked. Picking
        // it must leave the selection empty (-128).
        while (free(g, blocked)) {
            blocked++;
        }
        pick(g, blocked);
        assertEquals(-128, ((int[]) field(g, "selectedPieces"))[0]);
        List<int[]> clear = plan(g, false);
        for (int m = 0; m < 3; m++) {
            pick(g, clear.get(m)[0]);
            assertEquals(clear.get(m)[0], ((int[]) field(g, "selectedPieces"))[0]);
            pick(g, clear.get(m)[1]);
            assertFalse(active(g, clear.get(m)[0]) || active(g, clear.get(m)[1]));
        }
        // The first two matches score 100 each and the third 200, with the multiplier at 2 after
        // three matches.
        assertEquals(100 + 100 + 200, n(g, "score"));
        assertEquals(2, n(g, "multiplier"));

        // Undo puts back the last pair and takes off its 200 points. Two more undos return to 0
        // matched; after one new match, the fourth undo does nothing, because three is the limit.
        Host.tap(Host.STAR);
        assertEquals(4, n(g, "matchedCount"));
        assertTrue(active(g, clear.get(2)[0]) && active(g, clear.get(2)[1]));
        assertEquals(200, n(g, "score"));
        Host.tap(Host.STAR);
        Host.tap(Host.STAR);
        assertEquals(0, n(g, "matchedCount"));
        play(g, clear.subList(0, 1));
        Host.tap(Host.STAR); // three undos were all
        assertEquals(2, n(g, "matchedCount"));

        int clock = n(g, "elapsedMs");
        // After 325 frames no hint is shown yet. Once one appears, at least 14000 ms have passed,
        // and it names a free matching pair.
        Host.frames(325);
        assertFalse(flag(g, "hintActive"));
        assertTrue(Host.await(() -> flag(g, "hintActive")));
        assertTrue(n(g, "elapsedMs") - clock >= 14000);
        int[] hint = field(g, "hintPieces");
        assertTrue(free(g, hint[0]) && free(g, hint[1]) && matches(g, hint[0], hint[1]));

        // A dead board shows a message without noMovesLeft. The shuffle keeps the same set of
        // active tiles and leaves at least one free pair.
        GameScreen s = stuck(g);
        assertTrue(flag(s, "messageShown") && !flag(s, "noMovesLeft"));
        byte[] before = ((byte[]) field(s, "pieceActive")).clone();
        Host.tap(Host.STAR); // shuffle
        assertFalse(flag(s, "noFreePair"));
        assertArrayEquals(before, field(s, "pieceActive"));
        assertNotNull(findPair(s));

        // Restarting from a dead board resets matches, score and clock and brings every tile back.
        GameScreen r = stuck(s);
        Host.tap(Host.SOFT_LEFT); // restart
        assertEquals(0, n(r, "matchedCount"));
        assertEquals(0, n(r, "score"));
        assertTrue(n(r, "elapsedMs") < 1000);
        for (int i = 0; i < n(r, "pieceCount"); i++) {
            assertTrue(active(r, i));
        }
        Host.tap(Host.FIRE); // past the deal

        // From a dead board the right soft key leaves to level select (state 7).
        stuck(r);
        Host.tap(Host.SOFT_RIGHT); // leave
        awaitMenu(7);
    }

    @Test
    public void b_clearedLevelCountsUpSavesAndUnlocks() throws Exception {
        // Easy level 0 is cleared with no clock advance, so three stars are expected.
        GameScreen g = openLevel(0, 0);
        finishPlay(g, plan(g, false), 0);
        List<Integer> steps = new ArrayList<Integer>();
        // Each new resultStep value is recorded as it appears, for up to 500 frames until step 8,
        // so a skipped or repeated step shows in the list.
        for (int i = 0; n(g, "resultStep") < 8 && i < 500; i++) {
            if (steps.isEmpty() || steps.get(steps.size() - 1) != n(g, "resultStep")) {
                steps.add(n(g, "resultStep"));
            }
            Host.frames(1);
        }
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7]", steps.toString());
        // The result counters must end on the live values: six pairs, no undos, the elapsed time
        // and the score.
        assertEquals(6, n(g, "displayedPairs"));
        assertEquals(0, n(g, "displayedUndos"));
        assertEquals(n(g, "elapsedMs"), n(g, "displayedTime"));
        assertEquals(n(g, "score"), n(g, "displayedTotal"));
        assertEquals(3, n(g, "displayedStars"));
        Host.tap(Host.FIRE);
        awaitMenu(7);
        assertEquals(1, menu("levelIndex"));
        // Slot 5 is the easy table: level 0 holds this score and 3 stars, level 1 is open and
        // level 2 is locked. A cleared level leaves no save.
        FlagTable scores = scores(5, RecordStores.scoresEasy);
        assertEquals(n(g, "score"), scores.getScore(0));
        assertEquals(3, scores.getStars(0));
        assertFalse(scores.isLocked(1));
        assertTrue(scores.isLocked(2));
        assertFalse(saved("savedEasy.conf", new LevelState()));
    }

    @Test
    public void c_tutorialTeachesInStagesAndEndsAtTheDifficultyMenu() throws Exception {
        // Mode 3 is the tutorial; it deals the fixed 26-tile layout from LookupTables.
        GameScreen g = openLevel(3, 0);
        assertEquals(26, n(g, "pieceCount"));
        assertArrayEquals(LookupTables.types, field(g, "pieceType"));
        assertArrayEquals(LookupTables.layers, field(g, "pieceLayer"));
        assertArrayEquals(LookupTables.gridX, field(g, "pieceGridX"));
        assertArrayEquals(LookupTables.gridY, field(g, "pieceGridY"));
        // This holds one script id for each new stage.subStage, in order; the slot for id 95 also
        // accepts id 96's text.
        int[] texts = {86, 87, 88, 89, 91, 92, 94, 95, 97, 98, 99, 101, 102, 103};
        List<String> stages = new ArrayList<String>();
        for (int i = 0; top() == g && i < 80; i++) {
            int stage = n(g, "stage");
            int sub = n(g, "subStage");
            String at = stage + "." + sub;
            if (!stages.contains(at)) {
                stages.add(at);
                // bannerText is a static field of GameScreen; its first trimmed line must begin
                // the expected script text.
                String shown = ((TextWrapper) field(GameScreen.class, "bannerText")).getLine(0).trim();
                int id = texts[stages.size() - 1];
                assertTrue(at, shown.length() > 2 && (script(id).startsWith(shown) || id == 95 && script(96).startsWith(shown)));
            }
            // Fire reads on while the level is finished, in stages 0.0-0.2, and in stage 1 outside
            // sub-stage 1. Stage 3.1 asks for an undo. Every other step matches a free pair.
            if (flag(g, "levelFinished") || stage == 0 && sub < 3 || stage == 1 && sub != 1) {
                Host.tap(Host.FIRE); // read on
            } else if (stage == 3 && sub == 1) {
                Host.tap(Host.STAR); // undo as told
                assertEquals(16, n(g, "matchedCount"));
            } else {
                int[] pair = findPair(g);
                pick(g, pair[0]);
                pick(g, pair[1]);
            }
        }
        // Every stage is reached in this order and none is skipped.
        assertEquals("[0.0, 0.1, 0.2, 0.3, 0.4, 1.0, 1.1, 1.2, 2.0, 3.0, 3.1, 3.2, 4.0, 4.1]", stages.toString());
        // The tutorial ends at the difficulty menu (state 1) and leaves no saved tutorial.
        awaitMenu(1);
        assertFalse(saved("savedTutorial.conf", new ConfigState()));
    }

    @Test
    public void d_inGameMenuResumesRestartsAndLeaves() throws Exception {
        // On easy level 1 one pair is matched, and one tile of a second pair is left selected
        // before the in-game menu saves the game.
        GameScreen g = openLevel(0, 1);
        int[] pair = findPair(g);
        select(g, pair[0]);
        select(g, pair[1]);
        int chosen = findPair(g)[0];
        pick(g, chosen);
        Host.tap(Host.SOFT_RIGHT);
        awaitMenu(8);
        assertTrue(saved("savedEasy.conf", new LevelState()));
        g = resumed(g);
        assertEquals(chosen, ((int[]) field(g, "selectedPieces"))[0]);

        // Pausing the MIDlet brings up the in-game menu. After startApp the view's isPaused
        // returns false, and the saved game still resumes whole.
        MIDletBridge.getMIDletAccess().pauseApp();
        awaitMenu(8);
        MIDletBridge.getMIDletAccess().startApp();
        Host.frames(5);
        assertFalse("started again, the game stays paused", ((GameView) KeyInput.view).isPaused());
        g = resumed(g);

        // A restart from the menu deals the same level again with nothing matched.
        GameScreen fresh = restartFromMenu(g);
        assertEquals(1, n(fresh, "levelIndex"));
        assertEquals(0, n(fresh, "matchedCount"));

        Host.tap(Host.SOFT_RIGHT);
        awaitMenu(8);
        // The in-game menu items, top to bottom, are restart, sound, help and main menu. Fire on
        // sound toggles soundEnabled, and each toggle waits for the menu transition to end.
        Host.tap(Host.DOWN);
        Host.tap(Host.FIRE); // sound
        assertTrue(Host.await(() -> app.Settings.soundEnabled && menu("transitionTimer") == 0));
        Host.tap(Host.FIRE);
        assertTrue(Host.await(() -> !app.Settings.soundEnabled && menu("transitionTimer") == 0));
        Host.tap(Host.DOWN);
        Host.tap(Host.FIRE); // help
        awaitMenu(3);
        Host.tap(Host.SOFT_RIGHT);
        awaitMenu(8);
        Host.tap(Host.DOWN);
        Host.tap(Host.FIRE); // main menu
        // Main menu first goes to state 10; the left soft key there reaches the main menu, and the
        // easy save is gone.
        awaitMenu(10);
        Host.tap(Host.SOFT_LEFT);
        awaitMenu(0);
        assertFalse(saved("savedEasy.conf", new LevelState()));
    }

    // ---- a user's ways through the screens ----

    /** From the main menu or a level select to a level (mode 3: the tutorial), its tiles in place. */
    static GameScreen openLevel(int mode, int level) throws Exception {
        // From level select, the right soft key goes back to the difficulty menu (state 1). From
        // the main menu, the cursor goes to the top item and play is chosen.
        if (menu("state") == 7) {
            Host.tap(Host.SOFT_RIGHT);
        } else if (menu("state") == 0) {
            for (int i = 0; menu("selected") > 0 && i < 5; i++) {
                Host.tap(Host.UP);
            }
            Host.tap(Host.FIRE); // play
        }
        awaitMenu(1);
        // Every tap loop is bounded, so a menu that doesn't move fails the awaits instead of
        // spinning forever.
        for (int i = 0; menu("selected") != mode && i < 4; i++) {
            Host.tap(menu("selected") < mode ? Host.DOWN : Host.UP);
        }
        Host.tap(Host.FIRE);
        // Only modes 0-2 pass through level select; the tutorial opens directly.
        if (mode < 3) {
            awaitMenu(7);
            for (int i = 0; menu("levelIndex") != level && i < 50; i++) {
                Host.tap(menu("levelIndex") < level ? Host.RIGHT : Host.LEFT);
            }
            Host.tap(Host.FIRE);
        }
        assertTrue(Host.await(() -> top() instanceof GameScreen));
        GameScreen g = (GameScreen) top();
        assertTrue(Host.await(() -> !flag(g, "loading")));
        // The first fire ends the deal, and the level is ready once the animation stops.
        Host.tap(Host.FIRE); // past the deal
        assertTrue(Host.await(() -> !flag(g, "animating")));
        return g;
    }

    /** The in-game menu's restart: a fresh deal of the same level. */
    static GameScreen restartFromMenu(GameScreen g) throws Exception {
        // The path is in-game menu (8), restart, confirm (11), then yes on the left soft key. The
        // new GameScreen is told apart by identity from the old one.
        Host.tap(Host.SOFT_RIGHT);
        awaitMenu(8);
        Host.tap(Host.FIRE); // restart
        awaitMenu(11);
        Host.tap(Host.SOFT_LEFT); // yes
        assertTrue(Host.await(() -> top() instanceof GameScreen && top() != g));
        GameScreen fresh = (GameScreen) top();
        assertTrue(Host.await(() -> !flag(fresh, "loading")));
        Host.tap(Host.FIRE); // past the deal
        assertTrue(Host.await(() -> !flag(fresh, "animating")));
        return fresh;
    }

    /** Plays into a board with tiles left and no free pair; deals again while this deal can't get there. */
    static GameScreen stuck(GameScreen g) throws Exception {
        // Up to 10 deals are tried: a deal with a sequence ending in a dead board is played, and
        // otherwise the level is restarted.
        for (int deal = 0; deal < 10; deal++) {
            List<int[]> path = plan(g, true);
            if (path != null) {
                play(g, path);
                assertTrue(flag(g, "noFreePair"));
                return g;
            }
            g = restartFromMenu(g);
        }
        throw new AssertionError("no deal gets stuck");
    }

    /** From the in-game menu, right soft key back into the saved game: it is as it was. */
    static GameScreen resumed(GameScreen g) throws Exception {
        // Arrays are compared as text, byte arrays through csv and int arrays through
        // Arrays.toString, because assertEquals would compare array objects by identity.
        String[] names = {"pieceType", "pieceActive", "matchHistory", "selectedPieces"};
        String[] ints = {"levelIndex", "score", "matchedCount", "pairsMatched", "multiplier", "undosUsed", "shuffleCount"};
        Host.tap(Host.SOFT_RIGHT);
        assertTrue(Host.await(() -> top() instanceof GameScreen && top() != g));
        GameScreen again = (GameScreen) top();
        assertTrue(Host.await(() -> !flag(again, "loading")));
        for (String name : names) {
            Object was = field(g, name);
            Object now = field(again, name);
            assertEquals(name, was instanceof byte[] ? csv(was) : toString((int[]) was),
                    now instanceof byte[] ? csv(now) : toString((int[]) now));
        }
        for (String name : ints) {
            assertEquals(name, n(g, name), n(again, name));
        }
        // The clock may have run on across the save, but it never goes back.
        assertTrue(n(again, "elapsedMs") >= n(g, "elapsedMs"));
        Host.tap(Host.FIRE); // past the deal
        return again;
    }

    /** Every pair but the last picked at once, the clock on by some ms, the last pair by hand, fire past the message. */
    static void finishPlay(GameScreen g, List<int[]> pairs, int clockMs) throws Exception {
        // pairs must hold at least one pair. All but the last pair go through select without the
        // clock, and the last pair is picked by hand after the clock advance so the finish time
        // includes it.
        play(g, pairs.subList(0, pairs.size() - 1));
        if (clockMs > 0) {
            advanceClock(g, clockMs);
        }
        pick(g, pairs.get(pairs.size() - 1)[0]);
        pick(g, pairs.get(pairs.size() - 1)[1]);
        assertTrue(flag(g, "levelFinished"));
        Host.tap(Host.FIRE);
        // gameState 1 is taken as the results phase that throughResults and the result-step test
        // then follow.
        assertTrue(Host.await(() -> n(g, "gameState") == 1));
    }

    /** The hand moved onto a tile, and fire. */
    static void pick(GameScreen g, int tile) throws Exception {
        set(g, "cursorX", ((int[]) field(g, "pieceHomeX"))[tile] + tileWidth(g, "X") / 2);
        set(g, "cursorY", ((int[]) field(g, "pieceHomeY"))[tile] + tileWidth(g, "Y") / 2);
        // The cursor has just been put on the tile's centre, so fire acts on that tile.
        Host.tap(Host.FIRE);
    }

    /** The game's own select, as fire on the tile does, on the event thread. */
    static void select(GameScreen g, int tile) throws Exception {
        int x = ((int[]) field(g, "pieceHomeX"))[tile] + tileWidth(g, "X") / 2;
        int y = ((int[]) field(g, "pieceHomeY"))[tile] + tileWidth(g, "Y") / 2;
        // selectPiece is called by reflection on the event thread, and onUi waits for it, so the
        // fields read right after already show its effect.
        onUi(() -> call(g, "selectPiece", x, y));
    }

    static void play(GameScreen g, List<int[]> pairs) throws Exception {
        // A null plan (no sequence found) fails here instead of throwing a NullPointerException.
        assertNotNull(pairs);
        for (int[] pair : pairs) {
            select(g, pair[0]);
            select(g, pair[1]);
            assertFalse(active(g, pair[0]) || active(g, pair[1]));
        }
    }

    static int tileWidth(GameScreen g, String axis) throws Exception {
        Sprite tile = field(g, "pieceSprite");
        // The tile step is the sprite size minus the layer offset; a 20-pixel sprite with offset 4
        // gives 16, so the centre lies 8 past the home position.
        return (axis.equals("X") ? tile.getWidth() : tile.getHeight()) - n(g, "layerOffset" + axis);
    }

    // ---- the rules, as a player reads them ----

    /** Its face's group: 0-2 suits, 3 winds, 4 dragons, 5 and 6 the two groups whose tiles all match. */
    static int kind(byte face) {
        // Faces up to 8 give kind 0, 9-12 give 3, 13-15 give 4, 16-24 give 1, 25-33 give 2, 34-37
        // give 6, and anything higher gives 5. For example, face 20 gives 1 and face 36 gives 6.
        return face <= 8 ? 0 : face <= 12 ? 3 : face <= 15 ? 4 : face <= 24 ? 1 : face <= 33 ? 2 : face <= 37 ? 6 : 5;
    }

    static boolean matches(GameScreen g, int a, int b) throws Exception {
        return matches((byte[]) field(g, "pieceType"), a, b);
    }

    static boolean matches(byte[] faces, int a, int b) {
        // In kinds 5 and 6 any two faces match; in other kinds only equal faces do, so faces 34
        // and 37 match but 9 and 10 don't.
        return kind(faces[a]) == kind(faces[b]) && (kind(faces[a]) >= 5 || faces[a] == faces[b]);
    }

    static boolean active(GameScreen g, int i) throws Exception {
        // -128 marks a removed tile.
        return ((byte[]) field(g, "pieceActive"))[i] != -128;
    }

    /** What the game shows as free. */
    static boolean free(GameScreen g, int i) throws Exception {
        // Free means still on the board, with the game's pieceUncovered entry not -128.
        return active(g, i) && ((byte[]) field(g, "pieceUncovered"))[i] != -128;
    }

    /** The board as the rules read it: each tile's layer, x, y (half tiles) and face. */
    static byte[][] board(GameScreen g) throws Exception {
        return new byte[][]{field(g, "pieceLayer"), field(g, "pieceGridX"), field(g, "pieceGridY"), field(g, "pieceType")};
    }

    /** Free by the rule: nothing on it, and its left or its right side open. */
    static boolean freeByRule(byte[][] board, int i, boolean[] on) {
        byte[] layer = board[0];
        byte[] x = board[1];
        byte[] y = board[2];
        boolean left = false;
        boolean right = false;
        for (int j = 0; j < on.length; j++) {
            // Only tiles within one half-tile of y count. A tile one layer up within one half-tile
            // of x covers this one. Same-layer tiles exactly two half-tiles away close its left or
            // right side.
            if (on[j] && Math.abs(y[j] - y[i]) <= 1) {
                if (layer[j] == layer[i] + 1 && Math.abs(x[j] - x[i]) <= 1) {
                    return false;
                }
                left |= layer[j] == layer[i] && x[j] == x[i] - 2;
                right |= layer[j] == layer[i] && x[j] == x[i] + 2;
            }
        }
        // For example, a tile at x 4 with same-layer neighbours at x 2 and 6 is blocked; with only
        // one of them it is free.
        return !(left && right);
    }

    /**
     * This returns the first free matching pair in index order by the game's own free flags, or
     * null when there is none.
     */
    static int[] findPair(GameScreen g) throws Exception {
        int count = n(g, "pieceCount");
        for (int a = 0; a < count; a++) {
            for (int b = a + 1; b < count; b++) {
                if (free(g, a) && free(g, b) && matches(g, a, b)) {
                    return new int[]{a, b};
                }
            }
        }
        return null;
    }

    /** Free matching pairs, by the rules, that clear the board (or leave it stuck) from here; null if none do. */
    static List<int[]> plan(GameScreen g, boolean stuck) throws Exception {
        boolean[] on = new boolean[n(g, "pieceCount")];
        for (int i = 0; i < on.length; i++) {
            on[i] = active(g, i);
        }
        // The search starts from the tiles the game still shows as active; seen is new for each
        // plan call.
        return search(board(g), on, stuck, new HashSet<BitSet>());
    }

    /**
     * Depth-first search over sets of tiles still on. Each call lists every free matching pair and
     * tries them in order. It restores `on` after each branch and prepends the move to the first
     * sequence that succeeds. The list is built back to front, so the first move ends up at index
     * 0.
     */
    private static List<int[]> search(byte[][] board, boolean[] on, boolean stuck, Set<BitSet> seen) {
        List<int[]> moves = new ArrayList<int[]>();
        BitSet key = new BitSet();
        boolean[] free = new boolean[on.length];
        for (int a = 0; a < on.length; a++) {
            key.set(a, on[a]);
            free[a] = on[a] && freeByRule(board, a, on);
        }
        for (int a = 0; a < on.length; a++) {
            for (int b = a + 1; b < on.length; b++) {
                if (free[a] && free[b] && matches(board[3], a, b)) {
                    moves.add(new int[]{a, b});
                }
            }
        }
        if (moves.isEmpty()) {
            // With no moves left, the search succeeds (empty list) only when stuck and tiles
            // remain, or when not stuck and the board is empty.
            return stuck == !key.isEmpty() ? new ArrayList<int[]>() : null;
        }
        // A board already in seen has already failed, because success returns at once. Beyond
        // 20000 distinct boards the search gives up with null.
        if (!seen.add(key) || seen.size() > 20000) {
            return null;
        }
        for (int[] move : moves) {
            on[move[0]] = on[move[1]] = false;
            List<int[]> rest = search(board, on, stuck, seen);
            on[move[0]] = on[move[1]] = true;
            if (rest != null) {
                rest.add(0, move);
                return rest;
            }
        }
        return null;
    }

    // ---- what the bundle keeps ----

    static FlagTable scores(int slot, FlagTable table) {
        // The slot's record is opened, loaded and closed; the given table is returned for reading
        // after the load.
        RecordStores.openRecord(slot);
        assertTrue(RecordStores.records[slot].load());
        RecordStores.closeRecord(slot);
        return table;
    }

    static boolean saved(String store, Persistable state) {
        // This is true only when the store loads and holds at least one record; any Persistable
        // other than LevelState is cast to ConfigState.
        return new RecordSaver(store, state).load()
                && (state instanceof LevelState ? ((LevelState) state).hasRecord() : ((ConfigState) state).records.size() > 0);
    }

    /** Deals from here on follow this seed. */
    static void seed(long seed) throws Exception {
        ((Random) field(Randomizer.class, "random")).setSeed(seed);
    }

    static String script(int id) {
        // Script 0 is taken as game 1's text table.
        return AssetLoader.scripts[0].getString(id);
    }

    // ---- the screens' own fields ----

    static Object top() throws Exception {
        // The top screen is the last element of the view's screens Vector, or null when the Vector
        // is empty.
        Vector screens = field(KeyInput.view, "screens");
        return screens.isEmpty() ? null : screens.lastElement();
    }

    static void awaitMenu(int state) {
        // menu returns -1 unless a MainMenuScreen is on top, so this waits until that menu shows
        // the state, has no transition running and isn't loading.
        assertTrue("menu " + state, Host.await(() -> menu("state") == state && menu("transitionTimer") == 0
                && !flag(top(), "loading")));
    }

    static int menu(String name) throws Exception {
        Object screen = top();
        return screen instanceof MainMenuScreen ? n(screen, name) : -1;
    }

    /**
     * Unboxing casts, so a field of another type throws ClassCastException.
     */
    static int n(Object owner, String name) throws Exception {
        return (Integer) field(owner, name);
    }

    static boolean flag(Object owner, String name) throws Exception {
        return (Boolean) field(owner, name);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field that class inherits
        // is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** Moves the game's clock (it counts from lastTickTime to now) on by some ms, as if they had passed. */
    static void advanceClock(GameScreen g, int ms) throws Exception {
        // The clock counts from lastTickTime, so moving that value back by ms and running frames
        // adds ms. This is tried up to 5 times before the assertion.
        int was = n(g, "elapsedMs");
        for (int i = 0; i < 5 && n(g, "elapsedMs") < was + ms; i++) {
            set(g, "lastTickTime", (Long) field(g, "lastTickTime") - ms);
            Host.frames(3);
        }
        assertTrue(n(g, "elapsedMs") >= was + ms);
    }

    static Object call(Object owner, String name, Object... args) {
        try {
            // The first declared method with this name and argument count is invoked. Every
            // failure, including an exception thrown inside the method, is rethrown as
            // RuntimeException.
            for (Method method : owner.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(owner, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void onUi(Runnable job) throws InterruptedException {
        // The latch is counted down in finally, so the test thread is released even if the job
        // throws on the event thread.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameMidlet.instance).callSerially(() -> {
            try {
                job.run();
            } finally {
                done.countDown();
            }
        });
        done.await();
    }

    static String csv(Object bytes) {
        // Values are joined with commas and no spaces, so {1,-2,3} becomes "1,-2,3", the same
        // layout as the level file's lines.
        StringBuilder out = new StringBuilder();
        for (byte b : (byte[]) bytes) {
            out.append(out.length() == 0 ? "" : ",").append(b);
        }
        return out.toString();
    }

    static String toString(int[] values) {
        return java.util.Arrays.toString(values);
    }
}
