/*
 * Plays one board of matching tiles: a level loaded by mode and index, or the fixed tutorial
 * board. init loads resources, restores a save or deals anew, lays the tiles out and works out
 * which are free; update then runs the clock, the tutorial's steps or the results count each
 * frame, and handleKey turns key state into picks, undos, shuffles and pauses. Every rule reads
 * the shared tile arrays, and free must be recomputed by updateFree whenever a tile comes or goes.
 * Screen changes wait in nextScreen and happen at the start of the next update.
 */
package game;

import app.DisplayProfile;
import app.game2.LevelLoader;
import app.game2.LookupTables;
import app.game2.MainCanvas;
import app.game2.MusicConfig;
import app.game2.Resources;
import app.game2.StorageManager;
import app.game2.TableConstants;
import app.state.ConfigRecord;
import app.state.FlagTable;
import app.state.LevelRecord;
import app.state.LevelState;

import gfx.BitmapFont;

import input.KeyInput;

import text.TextWrapper;

import util.Rect;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * the game itself: a level of one difficulty (mode 0-2) or the tutorial (mode 3).
 * Rules and flow are game 1's app.game.GameScreen.
 */
public class GameplayScreen implements GameScreen {
    /**
     * NONE marks an empty slot in selected and hintPieces; the other codes are what handleKey and
     * moveCursor pass to KeyInput.
     */
    static final int NONE = -1;
    static final int UP = 1;
    static final int DOWN = 2;
    static final int LEFT = 3;
    static final int RIGHT = 4;
    static final int FIRE = 5;
    static final int SOFT_LEFT = -21;
    static final int SOFT_RIGHT = -22;
    static final int STAR = 42;
    // first face of each of the 7 groups LookupTables deals; groups 5 and 6 match any two of their 4 faces
    static final int[] GROUP_FACES = new int[]{0, 16, 25, 9, 13, 38, 34};
    // the tutorial's text for each stage and step, and the tiles matched that end a step (0: the player reads on)
    static final int[][] TUTORIAL_TEXTS = new int[][]{{86, 87, 88, 89, 91}, {92, 94, 95}, {97}, {98, 99, 101}, {102, 103}};
    /**
     * Goals count tiles, not pairs: stage 0's last step (goal 6) ends when the third pair goes, as
     * matchedCount rises by two a pair.
     */
    static final int[][] TUTORIAL_GOALS = new int[][]{{0, 0, 0, 2, 6}, {0, 12, 0}, {16}, {18, 0, 20}, {26, 0}};
    /**
     * Static, so one generator serves every instance for deals, shuffles and picking among message
     * texts.
     */
    static Random random = new Random();

    MainCanvas canvas;
    /**
     * Set to leave this screen; update hands it to the canvas next frame, handleKey then ignores
     * keys and onPause no longer saves.
     */
    GameScreen nextScreen;
    /**
     * 0 to 2 are level difficulties (2 gets no undos and no hints), 3 the tutorial; it also picks
     * the storage slots.
     */
    int mode;
    int levelIndex;
    /**
     * True skips restoreGame in init, so the level starts on a fresh deal.
     */
    boolean fromMenu;

    // the board: tile i lies on layer pieceLayer[i] at (pieceGridX[i], pieceGridY[i]) half tiles and shows face pieceType[i]
    int pieceCount;
    /**
     * pieceCount is set by loadBoard, and every per-tile array here is that long.
     */
    byte[] pieceLayer;
    byte[] pieceGridX;
    byte[] pieceGridY;
    byte[] pieceType;
    /**
     * 1 while the tile is on the board, 0 once matched; undo sets it back to 1.
     */
    byte[] pieceActive;
    boolean[] free;
    /**
     * Tile indices in match order, two per pair; only the first matchedCount entries are live, and
     * undo pops from the end.
     */
    int[] matchHistory;
    int[] hintPieces = new int[]{NONE, NONE};
    /**
     * The one picked tile waiting for a partner, or NONE.
     */
    int selected = NONE;

    // the rules' counters, named as in LevelRecord / ConfigRecord
    int gameState;
    /**
     * Counts tiles, not pairs: it steps by two and equals pieceCount once the board is cleared.
     * gameState above is 1 on the results screen, 0 in play.
     */
    int matchedCount;
    int pairsMatched;
    int score;
    int elapsedMs;
    int timeLimit;
    /**
     * streakStep counts matches inside a streak; streakTimeMs the milliseconds since the last
     * match, where 8000 ends the streak.
     */
    int streakStep;
    int streakTimeMs;
    int multiplier = 1;
    int bestStreak;
    int undosUsed;
    /**
     * Worked out in init from tile count and mode.
     */
    int undoLimit;
    /**
     * Milliseconds of idle play before a hint; each pick and resetHints put it back to 15000.
     */
    int hintTimeMs = 15000;
    int shuffleCount;
    int stage;
    int subStage;
    /**
     * Frames before a tutorial step without a tile goal moves on by itself.
     */
    int stageTimer = 240;
    /**
     * Frames between clearing the board and leaving it for the results or the menu.
     */
    int delayTicks = 240;
    boolean streakActive;
    boolean noFreePair;
    boolean noMovesLeft;
    boolean hintActive;
    boolean messageShown;
    boolean levelFinished;

    // the results
    int resultStep;
    /**
     * resultStep above runs 0 to 8: 1 counts pairs, 3 undos, 5 time, 6 stars, 7 marks a new best
     * score, 8 waits for fire; 2 and 4 are pauses. levelScore is the score frozen at step 0, less
     * 200 per undo at step 3.
     */
    int levelScore;
    int starsEarned;
    int bestLevelScore;
    int bestStars;
    /**
     * Idle frames, once a count has finished, before the next results step.
     */
    int messageTimer = 20;
    /**
     * Frames before the next star appears in step 6.
     */
    int starDelay;
    /**
     * Shown on the results screen and counted up toward pairsMatched, undosUsed, elapsedMs and
     * starsEarned.
     */
    int displayedPairs;
    int displayedUndos;
    int displayedTime;
    int displayedTotal;
    int displayedStars;
    boolean countingUp;
    boolean newBestScore;
    boolean newBestStars;

    // the view
    int[] tileX;
    int[] tileY;
    /**
     * Tile indices sorted by drawKey ascending: render paints in this order and selectTile tests
     * from the end, so the topmost tile wins.
     */
    int[] order;
    /**
     * The hand's point in screen pixels, moved by moveCursor and tested by selectTile.
     */
    int cursorX;
    int cursorY;
    /**
     * 1 after a successful pick, back to 0 on any key release.
     */
    int handFrame;
    int frameCounter;
    /**
     * Pixels each layer is shifted up and left, a fifteenth of the stone height.
     */
    int layerOffset;
    int headerHeight;
    BitmapFont font;
    BitmapFont fontSmall;
    BitmapFont fontText;
    Image imgBackground;
    Sprite spriteHand;
    Sprite spriteIcons;
    Sprite spriteMedal;
    Sprite spriteSelector;
    Sprite spriteStone;
    Sprite spriteFaces;
    Sprite spriteButton;
    Sprite spriteDialog;
    TextWrapper messageText;
    Rect messageRect;
    /**
     * Left, middle and right buttons, set by layoutBoard; the left one's top also bounds the
     * cursor.
     */
    Rect[] buttonRects = new Rect[3];

    /**
     * Only stores its arguments; nothing is loaded until init.
     */
    public GameplayScreen(MainCanvas mainCanvas, int mode, int levelIndex, boolean fromMenu) {
        System.out.println("\n \nSCREEN GAME");
        this.canvas = mainCanvas;
        this.mode = mode;
        this.levelIndex = levelIndex;
        this.fromMenu = fromMenu;
    }

    /**
     * Order matters: restoreGame fills the tile state, loadBoard then sets pieceCount and the
     * layout that resetLevel, free and layoutBoard are sized by. timeLimit and undoLimit come from
     * the board, not the save: a 72-tile easy level gets 72 × 6000 + 12000 = 444000 ms and max(3,
     * min(9, 72 / 16)) + 2 = 6 undos; medium gets 6 s less and 4 undos, hard 6000 ms a tile and
     * none.
     */
    public void init() {
        Resources.loadResourceFile(Resources.RESOURCE_FILE_MAIN);
        Resources.loadFonts(new int[]{Resources.FONT_WHITE, Resources.FONT_WHITE_SMALL, Resources.FONT_WHITE_DARK});
        font = Resources.fonts[Resources.FONT_WHITE];
        fontSmall = Resources.fonts[Resources.FONT_WHITE_SMALL];
        fontText = Resources.fonts[Resources.FONT_WHITE_DARK];
        Resources.loadImageSlot(Resources.IMAGE_GAME_BG);
        imgBackground = Resources.images[Resources.IMAGE_GAME_BG];
        Resources.loadSprites(new int[]{Resources.SPRITE_HAND, Resources.SPRITE_ICONS, Resources.SPRITE_MEDAL, Resources.SPRITE_SELECTOR, Resources.SPRITE_STONES_TILES, Resources.SPRITE_TILES, Resources.SPRITE_BUTTON_ICONS, Resources.SPRITE_DIALOG});
        spriteHand = Resources.sprites[Resources.SPRITE_HAND];
        spriteIcons = Resources.sprites[Resources.SPRITE_ICONS];
        spriteMedal = Resources.sprites[Resources.SPRITE_MEDAL];
        spriteSelector = Resources.sprites[Resources.SPRITE_SELECTOR];
        spriteStone = Resources.sprites[Resources.SPRITE_STONES_TILES];
        spriteFaces = Resources.sprites[Resources.SPRITE_TILES];
        spriteButton = Resources.sprites[Resources.SPRITE_BUTTON_ICONS];
        spriteDialog = Resources.sprites[Resources.SPRITE_DIALOG];
        // Short-circuit: coming from the menu never reads the save.
        boolean restored = !fromMenu && restoreGame();
        loadBoard();
        if (!restored) {
            resetLevel();
        }
        free = new boolean[pieceCount];
        timeLimit = pieceCount * 6000 + (mode == 0 ? 12000 : mode == 1 ? 6000 : 0);
        undoLimit = mode == 2 ? 0 : Math.max(3, Math.min(9, pieceCount / 16)) + (mode == 0 ? 2 : 0);
        loadBestScores();
        layoutBoard();
        updateFree();
        // Neither flag is saved, so both are rebuilt from multiplier and gameState.
        streakActive = multiplier > 1;
        countingUp = gameState == 1;
        // The tutorial reopens its current step's text; a level in play is rechecked for a cleared
        // or stuck board, which also sets noFreePair and its message.
        if (mode == 3) {
            showMessage(tutorialText());
        } else if (gameState == 0) {
            checkForStuck();
        }
        playMusic();
    }

    public void release() {
        Resources.unloadAll();
        MainCanvas.soundManager.stopAll();
    }

    /**
     * Leaving mid-play saves and queues the pause menu; if a screen change is already queued,
     * nothing is saved.
     */
    public void onPause() {
        MainCanvas.soundManager.stopAll();
        if (nextScreen == null) {
            pauseGame();
        }
    }

    public void onResume() {
        playMusic();
    }

    /**
     * One frame: a queued screen change first, then the results, the delay after clearing, or
     * play.
     */
    public void update(long deltaMs) {
        if (nextScreen != null) {
            canvas.setScreen(nextScreen);
            return;
        }
        ++frameCounter;
        if (gameState == 1) {
            updateResults();
        } else if (levelFinished) {
            // delayTicks drops every frame whatever the mode; when it runs out the tutorial drops
            // its save and goes to the difficulty menu, while a level switches to the results and
            // their music.
            if (--delayTicks <= 0 && mode == 3) {
                deleteSave();
                nextScreen = new MenuScreen(canvas, MenuScreen.SCREEN_DIFFICULTY, 0, 0);
            } else if (delayTicks <= 0) {
                gameState = 1;
                messageShown = false;
                playMusic();
            }
        } else {
            moveCursor();
            // Levels run their timers only while no message is up; the tutorial runs them only at
            // stage 1 step 1, and in stages 0 to 2 lets a step without a tile goal move on after
            // stageTimer frames.
            if (mode != 3 ? !messageShown : stage == 1 && subStage == 1) {
                updateTimers(deltaMs);
            } else if (mode == 3 && stage < 3 && TUTORIAL_GOALS[stage][subStage] == 0 && --stageTimer <= 0) {
                advanceTutorial();
            }
        }
        canvas.repaint();
    }

    /**
     * keyCode is not read; state comes from KeyInput. Fire is a held FIRE or a pressed left soft
     * key. Branches are tried in order, so the results and a cleared board take every key before
     * play sees it.
     */
    public void handleKey(int keyCode) {
        if (nextScreen != null) {
            return;
        }
        boolean fire = KeyInput.held(FIRE) || KeyInput.pressed(SOFT_LEFT);
        boolean star = KeyInput.pressed(STAR);
        if (gameState == 1) {
            // Fire during a count runs it to the end at once; at step 8 it ends the level;
            // otherwise it skips the wait to the next step.
            if (fire && countingUp) {
                while (countingUp) {
                    updateResults();
                }
            } else if (fire && resultStep == 8) {
                finishLevel();
            } else if (fire) {
                advanceResultState();
            }
        } else if (levelFinished) {
            if (fire) {
                // One frame left, so the next update's decrement ends the delay.
                delayTicks = 1;
            }
        } else if (KeyInput.pressed(SOFT_RIGHT)) {
            if (noFreePair) {
                deleteSave();
                nextScreen = new MenuScreen(canvas, MenuScreen.SCREEN_LEVELS, mode, levelIndex);
            } else {
                pauseGame();
            }
        } else if (noFreePair) {
            // Stuck: the left soft key deals the level anew; '*' shuffles only if a pair remains
            // somewhere, which on hard is never, as noMovesLeft is always set there.
            if (KeyInput.pressed(SOFT_LEFT)) {
                resetLevel();
                updateFree();
                checkForStuck();
            } else if (star && !noMovesLeft) {
                shuffle();
            }
        } else if (mode == 3 && stage == 3 && subStage == 1) {
            // Stage 3 step 1 teaches undo: only '*' acts, and it moves the step on.
            if (star) {
                undo();
                advanceTutorial();
            }
        } else if (mode == 3 && fire && TUTORIAL_GOALS[stage][subStage] == 0) {
            advanceTutorial();
        } else if (fire) {
            selectTile();
        } else if (star && mode != 3) {
            undo();
        }
    }

    public void handleKeyReleased(int keyCode) {
        handFrame = 0;
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    // ---- the rules ----

    public void loadBoard() {
        // The tutorial shares the fixed TableConstants arrays; a level takes them from
        // LevelLoader, whose IOException is only printed. Faces are not set here but by resetLevel
        // or restoreGame.
        if (mode == 3) {
            pieceCount = TableConstants.PIECE_COUNT;
            pieceLayer = TableConstants.LAYERS;
            pieceGridX = TableConstants.GRID_X;
            pieceGridY = TableConstants.GRID_Y;
            return;
        }
        LevelLoader loader = new LevelLoader();
        try {
            loader.load(mode, levelIndex);
        } catch (IOException e) {
            e.printStackTrace();
        }
        pieceCount = loader.pieceCount;
        pieceLayer = loader.layers;
        pieceGridX = loader.gridX;
        pieceGridY = loader.gridY;
    }

    // a new deal: pairs of faces per LookupTables, dealt to tiles 2k and 2k+1 in random order
    public void resetLevel() {
        // Also serves the restart of a stuck board, so every counter, flag, streak and hint goes
        // back to its start.
        gameState = matchedCount = pairsMatched = score = elapsedMs = bestStreak = undosUsed = shuffleCount = 0;
        resultStep = stage = subStage = 0;
        stageTimer = 240;
        noFreePair = noMovesLeft = messageShown = levelFinished = false;
        selected = NONE;
        resetMoveState();
        resetHints();
        pieceActive = new byte[pieceCount];
        matchHistory = new int[pieceCount];
        pieceType = new byte[pieceCount];
        for (int i = 0; i < pieceCount; ++i) {
            pieceActive[i] = 1;
        }
        if (mode == 3) {
            // The tutorial's faces are fixed, so nothing is dealt or shuffled.
            System.arraycopy(TableConstants.TYPES, 0, pieceType, 0, pieceCount);
            return;
        }
        // counts[group] is the tile count of each of the 7 groups; each pair takes the group's
        // next face from a random start, wrapping at its width.
        byte[] counts = LookupTables.getEntry(mode, levelIndex);
        int next = 0;
        for (int group = 0; group < 7; ++group) {
            int width = LookupTables.getWidth(group);
            int face = random.nextInt(width);
            for (int pair = 0; pair < counts[group] >> 1; ++pair) {
                // Groups 0 to 4 give both tiles one face; groups 5 and 6 give two faces of one
                // block of four: group 5 with face 1 gives 38 + 2 = 40 and 41, and (40 - 34) >> 2
                // = (41 - 34) >> 2 = 1.
                pieceType[next] = (byte) (GROUP_FACES[group] + (group < 5 ? face : face << 1));
                pieceType[next + 1] = (byte) (pieceType[next] + (group < 5 ? 0 : 1));
                next += 2;
                face = (face + 1) % width;
            }
        }
        // Fisher-Yates over whole pairs, so tiles 2k and 2k + 1 always hold a matching pair: with
        // 72 tiles, pair 35 (tiles 70, 71) trades with a random pair from 0 to 35.
        for (int pair = (pieceCount >> 1) - 1; pair > 0; --pair) {
            int other = random.nextInt(pair + 1) << 1;
            swapFaces(pair << 1, other);
            swapFaces((pair << 1) + 1, other + 1);
        }
    }

    /**
     * Equal faces match; from 34 up, any two in one block of four also do, so 35 and 37 match but
     * 37 and 38 do not.
     */
    static boolean facesMatch(int a, int b) {
        return a == b || a >= 34 && b >= 34 && (a - 34) >> 2 == (b - 34) >> 2;
    }

    void swapFaces(int a, int b) {
        byte face = pieceType[a];
        pieceType[a] = pieceType[b];
        pieceType[b] = face;
    }

    // a tile is free unless a tile lies on it or both its sides are blocked; the tutorial frees one layer a stage
    public void updateFree() {
        // Recompute after any change to pieceActive, stage or subStage.
        for (int i = 0; i < pieceCount; ++i) {
            boolean left = false;
            boolean right = false;
            boolean covered = false;
            for (int j = 0; j < pieceCount; ++j) {
                // Only tiles still on the board and within one half-tile row count as neighbours.
                if (pieceActive[j] == 0 || Math.abs(pieceGridY[j] - pieceGridY[i]) > 1) {
                    continue;
                }
                int dx = pieceGridX[j] - pieceGridX[i];
                // A same-layer tile two half tiles off blocks that side; one a layer up
                // overlapping by at most one half tile covers it.
                if (pieceLayer[j] == pieceLayer[i]) {
                    left |= dx == -2;
                    right |= dx == 2;
                }
                covered |= pieceLayer[j] == pieceLayer[i] + 1 && Math.abs(dx) <= 1;
            }
            // In the tutorial only layers from 4 - stage up can be free (stage 0: layer 4 up,
            // stage 2: layer 2 up), and none in step 0 of stages 0 and 1.
            free[i] = pieceActive[i] != 0 && !covered && !(left && right)
                    && (mode != 3 || pieceLayer[i] >= 4 - stage && !(subStage == 0 && stage < 2));
        }
    }

    // two matching tiles, both free (freeOnly) or both still on the board; null if none
    public int[] findPair(boolean freeOnly) {
        // The lowest-numbered pair comes back, so the hint is the same each time; freeOnly relies
        // on free being current.
        for (int i = 0; i < pieceCount; ++i) {
            for (int j = i + 1; j < pieceCount; ++j) {
                if ((freeOnly ? free[i] && free[j] : pieceActive[i] != 0 && pieceActive[j] != 0)
                        && facesMatch(pieceType[i], pieceType[j])) {
                    return new int[]{i, j};
                }
            }
        }
        return null;
    }

    // fire: the topmost tile under the hand, if free, is picked; a second matching one makes a pair
    public void selectTile() {
        // Tested from the top of the draw order against the stone box less layerOffset, with
        // strict bounds; the first hit ends the loop.
        int hit = NONE;
        for (int k = pieceCount - 1; k >= 0 && hit == NONE; --k) {
            int i = order[k];
            if (pieceActive[i] != 0 && cursorX > tileX[i] && cursorX < tileX[i] + spriteStone.getWidth() - layerOffset
                    && cursorY > tileY[i] && cursorY < tileY[i] + spriteStone.getHeight() - layerOffset) {
                hit = i;
            }
        }
        // Empty space or a covered or blocked tile does nothing.
        if (hit == NONE || !free[hit]) {
            return;
        }
        handFrame = 1;
        hintTimeMs = 15000;
        // Picking a hinted tile drops it from the hint, which stays on while its other tile is
        // unpicked.
        if (hit == hintPieces[0]) {
            hintPieces[0] = NONE;
        }
        if (hit == hintPieces[1]) {
            hintPieces[1] = NONE;
        }
        hintActive = hintPieces[0] != NONE || hintPieces[1] != NONE;
        // Picking the selected tile again drops it, a matching one scores, and any other free tile
        // becomes the pick.
        if (hit == selected) {
            selected = NONE;
        } else if (selected != NONE && facesMatch(pieceType[selected], pieceType[hit])) {
            matchPair(selected, hit);
        } else {
            selected = hit;
        }
    }

    /**
     * In levels the first match starts a streak and every second match after it, each within 8 s,
     * raises the multiplier: matches 1, 2, 3 score 100, 100, 200. The tutorial raises it once
     * instead, when the tenth tile (fifth pair) goes. Afterwards the board is checked, or the
     * tutorial step ends when its tile goal is met.
     */
    public void matchPair(int a, int b) {
        matchHistory[matchedCount++] = a;
        matchHistory[matchedCount++] = b;
        pieceActive[a] = 0;
        pieceActive[b] = 0;
        selected = NONE;
        resetHints();
        if (!streakActive) {
            streakActive = true;
            streakStep = 0;
        } else if (mode != 3 && ++streakStep == 2) {
            streakStep = 0;
            bestStreak = Math.max(bestStreak, ++multiplier);
        }
        streakTimeMs = 0;
        if (mode == 3 && matchedCount == 10) {
            ++multiplier;
        }
        ++pairsMatched;
        score += 100 * multiplier;
        updateFree();
        if (mode != 3) {
            checkForStuck();
        } else if (TUTORIAL_GOALS[stage][subStage] == matchedCount) {
            advanceTutorial();
        }
    }

    // '*': the last pair comes back, at a cost; undoLimit times a level (none on hard)
    public void undo() {
        // Needs a pair in the history; undoLimit is 0 on hard, so it never runs there.
        if (matchedCount < 2 || undosUsed >= undoLimit) {
            return;
        }
        ++undosUsed;
        selected = NONE;
        resetHints();
        resetMoveState();
        // Undoing ends the streak and costs 200 points, floored at 0; the last two history entries
        // are popped and their tiles return.
        score = Math.max(0, score - 200);
        pairsMatched = Math.max(0, pairsMatched - 1);
        pieceActive[matchHistory[--matchedCount]] = 1;
        pieceActive[matchHistory[--matchedCount]] = 1;
        updateFree();
        if (mode != 3) {
            checkForStuck();
        }
    }

    // the faces left are dealt again; a free tile's partner is put on another free tile
    public void shuffle() {
        // shuffleCount is kept for the results, where each shuffle takes a star.
        ++shuffleCount;
        int count = 0;
        int first = NONE;
        int second = NONE;
        int[] active = new int[pieceCount];
        // free still holds the pre-shuffle values, which remain right because freedom depends on
        // position, not faces; the first two free tiles are noted.
        for (int i = 0; i < pieceCount; ++i) {
            if (pieceActive[i] != 0) {
                active[count++] = i;
            }
            if (free[i] && first == NONE) {
                first = i;
            } else if (free[i] && second == NONE) {
                second = i;
            }
        }
        // Fisher-Yates over the faces of the tiles left, so the same faces stay in play.
        for (int k = count - 1; k > 0; --k) {
            swapFaces(active[k], active[random.nextInt(k + 1)]);
        }
        // With two free tiles but no free pair, the face matching the first free tile is swapped
        // onto the second, forcing one pair; with fewer than two free nothing is forced.
        boolean stuck = second != NONE && findPair(true) == null;
        for (int i = 0; stuck && i < pieceCount; ++i) {
            if (pieceActive[i] != 0 && i != first && facesMatch(pieceType[first], pieceType[i])) {
                swapFaces(second, i);
                stuck = false;
            }
        }
        selected = NONE;
        resetHints();
        resetMoveState();
        checkForStuck();
    }

    // the level is cleared, or stuck (noMovesLeft: no pair left at all, or hard), or goes on
    public void checkForStuck() {
        // Cleared: a 240-frame delay and a message picked at random from ten consecutive text ids.
        if (matchedCount == pieceCount) {
            levelFinished = true;
            delayTicks = 240;
            showMessage(117 + random.nextInt(10));
        } else if (findPair(true) == null) {
            noFreePair = true;
            noMovesLeft = mode == 2 || findPair(false) == null;
            resetHints();
            showMessage(noMovesLeft ? 113 : 111);
        } else {
            // A playable board clears both stuck flags and closes any message.
            noFreePair = noMovesLeft = messageShown = false;
        }
    }

    /**
     * Called on undo, shuffle, new deals, an 8 s lull and some tutorial steps.
     */
    void resetMoveState() {
        streakStep = 0;
        streakTimeMs = 0;
        multiplier = 1;
        streakActive = false;
    }

    /**
     * Also restarts the 15 s idle countdown.
     */
    void resetHints() {
        hintTimeMs = 15000;
        hintPieces[0] = NONE;
        hintPieces[1] = NONE;
        hintActive = false;
    }

    // the clock, the streak's 8 s and, on easy and medium, a hint after 15 s idle
    public void updateTimers(long deltaMs) {
        // Each match zeroes streakTimeMs, so the streak only ends after 8000 ms without one.
        if (streakActive && (streakTimeMs += (int) deltaMs) >= 8000) {
            resetMoveState();
        }
        // Counts down only while no hint is up; with no free pair it stays at or below 0 and
        // findPair is retried each frame.
        if (mode < 2 && !hintActive && (hintTimeMs -= (int) deltaMs) <= 0) {
            int[] pair = findPair(true);
            if (pair != null) {
                hintPieces[0] = pair[0];
                hintPieces[1] = pair[1];
                hintActive = true;
            }
        }
        elapsedMs += (int) deltaMs;
    }

    /**
     * A quarter stone width per frame per held direction (10 pixels for a 40-pixel stone), kept
     * within the screen's width and between the header and the top of the buttons.
     */
    void moveCursor() {
        int step = Math.max(1, spriteStone.getWidth() >> 2);
        if (KeyInput.held(LEFT)) {
            cursorX = Math.max(0, cursorX - step);
        }
        if (KeyInput.held(RIGHT)) {
            cursorX = Math.min(MainCanvas.screenWidth, cursorX + step);
        }
        if (KeyInput.held(UP)) {
            cursorY = Math.max(headerHeight, cursorY - step);
        }
        if (KeyInput.held(DOWN)) {
            cursorY = Math.min(buttonRects[0].y, cursorY + step);
        }
    }

    /**
     * Text 95 is shown as 95 or 96 at random.
     */
    int tutorialText() {
        int id = TUTORIAL_TEXTS[stage][subStage];
        return id == 95 ? id + random.nextInt(2) : id;
    }

    /**
     * After a stage's last text it moves to step 0 of the next stage. Reaching stage 1 step 1 or
     * stage 2 ends any streak; stage 4 step 1 marks the tutorial done, so update leaves after
     * delayTicks. free is recomputed as the tutorial's rule reads stage and subStage.
     */
    public void advanceTutorial() {
        if (subStage + 1 < TUTORIAL_TEXTS[stage].length) {
            ++subStage;
        } else {
            ++stage;
            subStage = 0;
        }
        stageTimer = 240;
        if (stage == 1 && subStage == 1 || stage == 2) {
            resetMoveState();
        }
        if (stage == 4 && subStage == 1) {
            levelFinished = true;
            delayTicks = 240;
        }
        updateFree();
        showMessage(tutorialText());
    }

    // ---- the results: pairs, undos, time counted up, then the total, the medal and the best score ----

    void updateResults() {
        // During a count, steps 1, 3 and 5 move a shown value toward its target and step 6 adds a
        // star every 15 frames; other steps stop counting. Once idle, 20 frames later the next
        // step follows, up to step 8, which waits for fire.
        if (countingUp) {
            switch (resultStep) {
                case 1: {
                    displayedPairs = countUp(displayedPairs, pairsMatched, 1);
                    countingUp = displayedPairs < pairsMatched;
                    break;
                }
                case 3: {
                    displayedUndos = countUp(displayedUndos, undosUsed, 1);
                    countingUp = displayedUndos < undosUsed;
                    break;
                }
                case 5: {
                    displayedTime = countUp(displayedTime, elapsedMs, 1000);
                    countingUp = displayedTime < elapsedMs;
                    break;
                }
                case 6: {
                    if (displayedStars < starsEarned && --starDelay <= 0) {
                        ++displayedStars;
                        starDelay = 15;
                    }
                    countingUp = displayedStars < starsEarned;
                    break;
                }
                default: {
                    countingUp = false;
                }
            }
            messageTimer = 20;
        } else if (resultStep < 8 && --messageTimer <= 0) {
            messageTimer = 20;
            advanceResultState();
        }
    }

    /**
     * A tenth of the target per call, at least minStep, never past it: 0 toward 45 goes 4, 8, …,
     * 44, 45; 65000 ms goes in ten steps of 6500.
     */
    static int countUp(int shown, int target, int minStep) {
        return Math.min(target, shown + Math.max(minStep, target / 10));
    }

    /**
     * Step 0 freezes the score and starts the pair count, showing stars from the best already
     * earned so only new ones count up. The default case starts the counts after the pauses at 2
     * and 4, and steps 7 to 8; hard skips from 1 to 4, having no undos.
     */
    public void advanceResultState() {
        switch (resultStep) {
            case 0: {
                levelScore = score;
                displayedPairs = displayedUndos = displayedTime = displayedTotal = 0;
                displayedStars = Math.max(0, bestStars);
                resultStep = 1;
                countingUp = true;
                break;
            }
            case 1: {
                displayedTotal = levelScore;
                resultStep = mode == 2 ? 4 : 2;
                break;
            }
            case 3: {
                // Each undo costs a further 200 here, floored at 0.
                levelScore = Math.max(0, levelScore - undosUsed * 200);
                displayedTotal = levelScore;
                resultStep = 4;
                break;
            }
            case 5: {
                // Against a 444000 ms limit: up to 148000 gives 3 stars, up to 296000 gives 2, up
                // to 399600 gives 1, else 0.
                int stars = elapsedMs <= timeLimit / 3 ? 3 : elapsedMs <= timeLimit - timeLimit / 3 ? 2 : elapsedMs <= timeLimit - timeLimit / 10 ? 1 : 0;
                // every shuffle costs a star
                starsEarned = Math.max(0, Math.min(stars, 3 - shuffleCount));
                // A new best star count shows first at step 6, which then checks the score;
                // otherwise the score alone picks step 7 or 8.
                newBestStars = starsEarned > bestStars;
                newBestScore = !newBestStars && levelScore > bestLevelScore;
                resultStep = newBestStars ? 6 : newBestScore ? 7 : 8;
                countingUp = newBestStars;
                starDelay = 1;
                break;
            }
            case 6: {
                newBestScore = levelScore > bestLevelScore;
                resultStep = newBestScore ? 7 : 8;
                break;
            }
            default: {
                countingUp = resultStep == 2 || resultStep == 4;
                ++resultStep;
            }
        }
    }

    // the best score and medal are kept, the next level unlocked, the save dropped
    public void finishLevel() {
        // Each best is written only when beaten; the next level is unlocked either way.
        FlagTable scores = scoreTable();
        StorageManager.open(5 + mode);
        StorageManager.files[5 + mode].load();
        if (levelScore > bestLevelScore) {
            scores.saveScore(levelIndex, levelScore);
        }
        if (starsEarned > bestStars) {
            scores.setStars(levelIndex, starsEarned);
        }
        scores.unlock(levelIndex + 1);
        StorageManager.files[5 + mode].save();
        StorageManager.close(5 + mode);
        deleteSave();
        nextScreen = new MenuScreen(canvas, MenuScreen.SCREEN_LEVELS, mode, levelIndex + 1);
    }

    // ---- storage: slot 1 + mode holds the game (4: the tutorial), slot 5 + mode the scores ----

    FlagTable scoreTable() {
        // Any mode other than 0 and 1 gets the hard table, as levelSave does below.
        return mode == 0 ? StorageManager.easyScores : mode == 1 ? StorageManager.mediumScores : StorageManager.hardScores;
    }

    LevelState levelSave() {
        return mode == 0 ? StorageManager.easySave : mode == 1 ? StorageManager.mediumSave : StorageManager.hardSave;
    }

    /**
     * The tutorial keeps no scores; if the file fails to load, both bests stay 0.
     */
    void loadBestScores() {
        if (mode == 3) {
            return;
        }
        StorageManager.open(5 + mode);
        if (StorageManager.files[5 + mode].load()) {
            bestLevelScore = scoreTable().getScore(levelIndex);
            bestStars = scoreTable().getStars(levelIndex);
        }
        StorageManager.close(5 + mode);
    }

    public void pauseGame() {
        saveGame();
        nextScreen = new MenuScreen(canvas, MenuScreen.SCREEN_PAUSE, mode, levelIndex);
    }

    /**
     * The record takes the live tile arrays by reference; only one picked tile is kept, NONE fills
     * the second slot and selectedTypes stays zero. The tutorial record leaves out score, undos
     * and results.
     */
    public void saveGame() {
        StorageManager.open(1 + mode);
        if (!StorageManager.files[1 + mode].exists()) {
            StorageManager.files[1 + mode].create();
        }
        if (mode == 3) {
            ConfigRecord r = new ConfigRecord();
            r.stage = stage;
            r.subStage = subStage;
            r.stageTimer = stageTimer;
            r.pairsMatched = pairsMatched;
            r.elapsedMs = elapsedMs;
            r.matchedCount = matchedCount;
            r.pieceCount = pieceCount;
            r.gameState = gameState;
            r.streakStep = streakStep;
            r.streakTimeMs = streakTimeMs;
            r.multiplier = multiplier;
            r.pieceType = pieceType;
            r.matchHistory = matchHistory;
            r.pieceActive = pieceActive;
            r.selectedPieces = new int[]{selected, NONE};
            r.selectedTypes = new byte[2];
            r.hintPieces = hintPieces;
            r.hintActive = hintActive;
            r.messageShown = messageShown;
            r.levelFinished = levelFinished;
            StorageManager.tutorialSave.setRecord(r);
        } else {
            LevelRecord r = new LevelRecord();
            r.levelIndex = levelIndex;
            r.pairsMatched = pairsMatched;
            r.score = score;
            r.elapsedMs = elapsedMs;
            r.timeLimit = timeLimit;
            r.matchedCount = matchedCount;
            r.pieceCount = pieceCount;
            r.gameState = gameState;
            r.streakStep = streakStep;
            r.streakTimeMs = streakTimeMs;
            r.multiplier = multiplier;
            r.resultStep = resultStep;
            r.levelScore = levelScore;
            r.undosUsed = undosUsed;
            r.bestStreak = bestStreak;
            r.starsEarned = starsEarned;
            r.displayedPairs = displayedPairs;
            r.displayedUndos = displayedUndos;
            r.displayedTime = displayedTime;
            r.displayedTotal = displayedTotal;
            r.displayedStars = displayedStars;
            r.shuffleCount = shuffleCount;
            r.pieceType = pieceType;
            r.matchHistory = matchHistory;
            r.pieceActive = pieceActive;
            r.selectedPieces = new int[]{selected, NONE};
            r.selectedTypes = new byte[2];
            r.hintPieces = hintPieces;
            r.noFreePair = noFreePair;
            r.noMovesLeft = noMovesLeft;
            r.hintActive = hintActive;
            r.messageShown = messageShown;
            r.levelFinished = levelFinished;
            r.newBestScore = newBestScore;
            r.newBestStars = newBestStars;
            levelSave().setRecord(r);
        }
        StorageManager.files[1 + mode].save();
        StorageManager.close(1 + mode);
        System.out.println("GAME SAVED");
    }

    /**
     * The file is closed right after loading and the record then read from StorageManager. On
     * failure nothing changes, so init deals afresh. pieceCount is not restored, so the saved
     * arrays must fit the board loadBoard loads next; levelIndex comes from the save.
     */
    public boolean restoreGame() {
        StorageManager.open(1 + mode);
        boolean loaded = StorageManager.files[1 + mode].load();
        StorageManager.close(1 + mode);
        if (mode == 3) {
            ConfigRecord r = StorageManager.tutorialSave.getRecord();
            if (!loaded || r == null) {
                return false;
            }
            stage = r.stage;
            subStage = r.subStage;
            stageTimer = r.stageTimer;
            pairsMatched = r.pairsMatched;
            elapsedMs = r.elapsedMs;
            matchedCount = r.matchedCount;
            gameState = r.gameState;
            streakStep = r.streakStep;
            streakTimeMs = r.streakTimeMs;
            multiplier = r.multiplier;
            pieceType = r.pieceType;
            matchHistory = r.matchHistory;
            pieceActive = r.pieceActive;
            selected = r.selectedPieces[0];
            hintPieces = r.hintPieces;
            hintActive = r.hintActive;
            messageShown = r.messageShown;
            levelFinished = r.levelFinished;
        } else {
            LevelRecord r = levelSave().getRecord();
            if (!loaded || r == null) {
                return false;
            }
            levelIndex = r.levelIndex;
            pairsMatched = r.pairsMatched;
            score = r.score;
            elapsedMs = r.elapsedMs;
            matchedCount = r.matchedCount;
            gameState = r.gameState;
            streakStep = r.streakStep;
            streakTimeMs = r.streakTimeMs;
            multiplier = r.multiplier;
            resultStep = r.resultStep;
            levelScore = r.levelScore;
            undosUsed = r.undosUsed;
            bestStreak = r.bestStreak;
            starsEarned = r.starsEarned;
            displayedPairs = r.displayedPairs;
            displayedUndos = r.displayedUndos;
            displayedTime = r.displayedTime;
            displayedTotal = r.displayedTotal;
            displayedStars = r.displayedStars;
            shuffleCount = r.shuffleCount;
            pieceType = r.pieceType;
            matchHistory = r.matchHistory;
            pieceActive = r.pieceActive;
            selected = r.selectedPieces[0];
            hintPieces = r.hintPieces;
            noFreePair = r.noFreePair;
            noMovesLeft = r.noMovesLeft;
            hintActive = r.hintActive;
            messageShown = r.messageShown;
            levelFinished = r.levelFinished;
            newBestScore = r.newBestScore;
            newBestStars = r.newBestStars;
        }
        System.out.println("GAME LOADED");
        return true;
    }

    public void deleteSave() {
        StorageManager.open(1 + mode);
        StorageManager.files[1 + mode].delete();
        StorageManager.close(1 + mode);
    }

    /**
     * Nothing plays while the canvas is hidden; the results get their own track and levels
     * alternate two by index parity.
     */
    void playMusic() {
        if (!canvas.isHidden()) {
            MainCanvas.soundManager.stopAll();
            MainCanvas.soundManager.play(gameState == 1 ? MusicConfig.trackResult : levelIndex % 2 == 0 ? MusicConfig.trackGame1 : MusicConfig.trackGame2, -1);
        }
    }

    // ---- the view ----

    static String text(int id) {
        // Reads the main resource file, which init loads first.
        return Resources.resourceFiles[Resources.RESOURCE_FILE_MAIN].getString(id);
    }

    /**
     * 65000 ms gives 01:05; past 99 minutes the minutes just widen.
     */
    static String clock(int ms) {
        int seconds = ms / 1000;
        int minutes = seconds / 60;
        seconds %= 60;
        return (minutes < 10 ? "0" : "") + minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }

    // tiles step half a stone a unit, higher layers shifted up and left; the board centred between header and buttons
    void layoutBoard() {
        // Buttons sit a quarter of their height above the bottom, the outer ones a quarter of
        // their width in from the sides.
        int width = spriteButton.getWidth();
        int height = spriteButton.getHeight();
        int buttonY = MainCanvas.screenHeight - height - (height >> 2);
        buttonRects[0] = new Rect(width >> 2, buttonY, width, height);
        buttonRects[1] = new Rect((MainCanvas.screenWidth - width) >> 1, buttonY, width, height);
        buttonRects[2] = new Rect(MainCanvas.screenWidth - width - (width >> 2), buttonY, width, height);
        headerHeight = font.getHeight() + (font.getHeight() >> 1);
        layerOffset = spriteStone.getHeight() / 15;
        // With a 30 × 30 stone, layerOffset is 2 and a grid unit 14 pixels, so gridX 4 on layer 1
        // lands at 56 - 2 = 54 before centring.
        int stepX = (spriteStone.getWidth() - layerOffset) >> 1;
        int stepY = (spriteStone.getHeight() - layerOffset) >> 1;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        tileX = new int[pieceCount];
        tileY = new int[pieceCount];
        order = new int[pieceCount];
        for (int i = 0; i < pieceCount; ++i) {
            tileX[i] = pieceGridX[i] * stepX - layerOffset * pieceLayer[i];
            tileY[i] = pieceGridY[i] * stepY - layerOffset * pieceLayer[i];
            minX = Math.min(minX, tileX[i]);
            minY = Math.min(minY, tileY[i]);
            maxX = Math.max(maxX, tileX[i]);
            maxY = Math.max(maxY, tileY[i]);
            // drawn layer by layer, back to front
            int k = i;
            // Insertion sort keeps order sorted by drawKey as each tile is added.
            for (; k > 0 && drawKey(order[k - 1]) > drawKey(i); --k) {
                order[k] = order[k - 1];
            }
            order[k] = i;
        }
        // The tutorial board starts a third of the way down, leaving room above for its text; dx
        // and dy centre the tiles' bounding box.
        int top = mode == 3 ? MainCanvas.screenHeight / 3 : headerHeight;
        int dx = (MainCanvas.screenWidth - maxX - spriteStone.getWidth() - minX) >> 1;
        int dy = top + ((buttonY - top - (maxY + spriteStone.getHeight() - minY)) >> 1) - minY;
        for (int i = 0; i < pieceCount; ++i) {
            tileX[i] += dx;
            tileY[i] += dy;
        }
        cursorX = MainCanvas.screenWidth >> 1;
        cursorY = (top + buttonY) >> 1;
    }

    /**
     * Layer first, then the diagonal gridX + gridY, then higher gridX earlier: layer 1 at (4, 2)
     * gives 65536 + 6 × 256 - 4 = 67068. The fields stay apart while gridX + gridY stays below
     * 256.
     */
    int drawKey(int i) {
        return (pieceLayer[i] << 16) + ((pieceGridX[i] + pieceGridY[i]) << 8) - pieceGridX[i];
    }

    // a dialog box at the top holding a text
    void showMessage(int textId) {
        // In levels this stops the timers until checkForStuck finds a playable board.
        messageShown = true;
        int cellWidth = spriteDialog.getWidth();
        int cellHeight = spriteDialog.getHeight();
        // The box is one cell narrower than the screen fits, the text wraps inside one border cell
        // each side, and rows round up plus a border row top and bottom: a 240-pixel screen with
        // 16-pixel cells gives 14 columns, text 192 wide, a box 224 wide at x 8.
        int columns = MainCanvas.screenWidth / cellWidth - 1;
        messageText = new TextWrapper(fontText);
        messageText.setText(text(textId), (columns - 2) * cellWidth);
        int rows = (messageText.getTotalHeight() + cellHeight - 1) / cellHeight + 2;
        messageRect = new Rect((MainCanvas.screenWidth - columns * cellWidth) >> 1, headerHeight, columns * cellWidth, rows * cellHeight);
    }

    /**
     * 20 is Graphics.TOP | LEFT. The results screen returns early; play draws header, tiles, hand,
     * message and buttons in that order, later ones on top.
     */
    public void render(Graphics g) {
        g.drawImage(imgBackground, 0, 0, 20);
        int x = MainCanvas.screenWidth >> 1;
        if (gameState == 1) {
            // Lines are two font heights apart and appear as resultStep reaches them; the undo
            // line is left out on hard.
            int line = font.getHeight() << 1;
            int y = headerHeight + line;
            font.drawChars(g, (text(42) + " " + displayedTotal).toCharArray(), x, y, 17);
            spriteMedal.setFrame(DisplayProfile.rankFrames[displayedStars]);
            spriteMedal.setPosition(x - (spriteMedal.getWidth() >> 1), y += line);
            spriteMedal.paint(g);
            y += spriteMedal.getHeight();
            if (resultStep >= 1) {
                font.drawChars(g, (text(39) + " " + displayedPairs).toCharArray(), x, y += line, 17);
            }
            if (resultStep >= 3 && mode != 2) {
                font.drawChars(g, (text(40) + " " + displayedUndos).toCharArray(), x, y += line, 17);
            }
            if (resultStep >= 5) {
                font.drawChars(g, (text(41) + " " + clock(displayedTime)).toCharArray(), x, y += line, 17);
            }
            // The last line shows the new-best text or the stored best score.
            font.drawChars(g, (newBestScore ? text(43) : text(44) + " " + bestLevelScore).toCharArray(), x, y + line + line, 17);
            if (resultStep == 8) {
                paintButton(g, 0, 6);
            }
            return;
        }
        int textY = (headerHeight - font.getHeight()) >> 1;
        fontSmall.drawChars(g, ("$ " + clock(elapsedMs)).toCharArray(), font.getCharWidth(), textY, 20);
        font.drawChars(g, String.valueOf(score).toCharArray(), x, textY, 17);
        if (multiplier > 1) {
            font.drawChars(g, (text(127) + " X" + multiplier).toCharArray(), MainCanvas.screenWidth - font.getCharWidth(), textY, 24);
        }
        for (int k = 0; k < pieceCount; ++k) {
            int i = order[k];
            // hinted tiles blink
            if (pieceActive[i] == 0 || (i == hintPieces[0] || i == hintPieces[1]) && frameCounter % 20 >= 10) {
                continue;
            }
            // Hard draws every stone with frame 1, the free tiles' frame, so it gives no cue to
            // which are free.
            spriteStone.setFrame(free[i] || mode == 2 ? 1 : 2);
            spriteStone.setPosition(tileX[i], tileY[i]);
            spriteStone.paint(g);
            spriteFaces.setFrame(pieceType[i]);
            spriteFaces.setPosition(tileX[i], tileY[i]);
            spriteFaces.paint(g);
            if (i == selected) {
                // Cycles frames 0 to 3, one step every two frames.
                spriteSelector.setFrame((frameCounter >> 1) & 3);
                spriteSelector.setPosition(tileX[i], tileY[i]);
                spriteSelector.paint(g);
            }
        }
        if (!levelFinished) {
            spriteHand.setFrame(handFrame);
            spriteHand.setPosition(cursorX - spriteHand.getWidth() + spriteHand.getWidth() / 3, cursorY - spriteHand.getHeight() / 5);
            spriteHand.paint(g);
        }
        if (messageShown) {
            paintDialog(g, messageRect);
            int textHeight = messageText.getTotalHeight();
            messageText.draw(g, new Rect(messageRect.x, messageRect.centerY() - (textHeight >> 1), messageRect.width, textHeight), 17);
        }
        // soft keys: select / restart, undo (with the undos left) / shuffle, pause / leave
        paintButton(g, 0, noFreePair ? 8 : 6);
        // Only where undo or shuffle can act: not after clearing, not on hard, not on a lost
        // board, and in the tutorial only in stage 3 after its first step; beside undo it shows
        // the undos left.
        if (!levelFinished && mode != 2 && !noMovesLeft && (mode != 3 || stage == 3 && subStage > 0)) {
            paintButton(g, 1, noFreePair ? 10 : 2);
            if (!noFreePair) {
                font.drawChars(g, ("X" + (undoLimit - undosUsed)).toCharArray(), buttonRects[1].right() + font.getCharWidth(), buttonRects[1].centerY(), 6);
            }
        }
        if (!levelFinished) {
            paintButton(g, 2, noFreePair ? 4 : 9);
        }
    }

    /**
     * Background frame 0 with the icon centred on it.
     */
    void paintButton(Graphics g, int index, int icon) {
        Rect rect = buttonRects[index];
        spriteButton.setFrame(0);
        spriteButton.setPosition(rect.x, rect.y);
        spriteButton.paint(g);
        spriteIcons.setFrame(icon);
        spriteIcons.setPosition(rect.centerX() - (spriteIcons.getWidth() >> 1), rect.centerY() - (spriteIcons.getHeight() >> 1));
        spriteIcons.paint(g);
    }

    // the 3x3 dialog sheet: corners, edges and the middle
    void paintDialog(Graphics g, Rect rect) {
        int cellWidth = spriteDialog.getWidth();
        int cellHeight = spriteDialog.getHeight();
        for (int y = rect.y; y < rect.bottom(); y += cellHeight) {
            for (int x = rect.x; x < rect.right(); x += cellWidth) {
                // Frame is row base (0 top, 3 middle, 6 bottom) plus column (0 left, 1 middle, 2
                // right): top-right is 2, bottom-left 6. showMessage sizes boxes in whole cells,
                // so the last cells meet the edges.
                int row = y == rect.y ? 0 : y + cellHeight >= rect.bottom() ? 6 : 3;
                spriteDialog.setFrame(row + (x == rect.x ? 0 : x + cellWidth >= rect.right() ? 2 : 1));
                spriteDialog.setPosition(x, y);
                spriteDialog.paint(g);
            }
        }
    }
}
