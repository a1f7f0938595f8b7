/*
 * Runs one level of a pair-matching game played on stacked layers of pieces, plus its animated
 * results tally and a scripted tutorial selected by gameMode 3. load() reads assets, then either
 * restores a snapshot from the record store or deals a new board, computes screen positions and a
 * back-to-front draw order, and starts a slide-in animation. update() advances animation, timers
 * and tutorial steps once per frame, handleInput() turns keys into picks, undos, shuffles and
 * restarts, and paint() draws whichever gameState view is active. Per-piece data lives in parallel
 * arrays indexed by piece number, where -128 marks an empty or removed entry.
 */
package app.game;

import app.GameView;
import app.GameConfig;
import app.AssetLoader;
import app.DisplayProfile;
import app.FrameTable;
import app.LevelLoader;
import app.RecordStores;
import app.LookupTables;

import util.Rect;
import engine.Randomizer;
import text.TextWrapper;
import engine.Effects;
import gfx.BitmapFont;
import input.KeyInput;

import app.state.LevelRecord;
import app.state.ConfigRecord;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Expects load() before the first update(), paint() or handleInput(), because until then the
 * per-piece arrays, sprites and fonts are null. update and handleInput both return at once while
 * canvas.isPaused() is true, so nothing on the board changes while the view itself is paused.
 */
public final class GameScreen implements Screen {
    private GameView canvas;

    /**
     * Tutorial banner text, rebuilt by setupPanels and refilled by createMessageText on every
     * tutorial step. It is static, so one instance is shared by every GameScreen, and paint only
     * draws it in gameMode 3 and only when it is non-null.
     */
    private static TextWrapper bannerText;
    private Image background;
    private Image buttonImage;

    /**
     * Wrapped text of the pop-up message used outside the tutorial; createMessageBox makes it
     * empty and layoutMessage fills it with the finish or stuck text. Static like bannerText.
     */
    private static TextWrapper messageText;

    private Sprite pieceSprite;

    /**
     * Height of the soft-key bar taken from DisplayProfile. It serves as the margin at both the
     * top and the bottom of the screen: the clock row, the cursor limits, the tutorial box
     * position and the bottom button strip are all placed relative to it.
     */
    private int headerHeight;

    /**
     * Bounds of the framed pop-up box drawn by drawDialogFrame. setupPanels creates it for the
     * tutorial, createMessageText resizes and moves it for every tutorial text, and layoutMessage
     * replaces it with a new Rect for each finish or stuck message.
     */
    private Rect dialogRect;

    /**
     * Board column of each piece from the level data. Two columns equal one piece width, so
     * horizontal neighbours on the same layer differ by 2, which is the distance updateUncovered
     * tests for blocking.
     */
    private byte[] pieceGridX;

    /**
     * Board row of each piece. Two rows equal one piece height, so a piece one row higher or lower
     * still overlaps vertically and counts as touching in updateUncovered.
     */
    private byte[] pieceGridY;

    /**
     * Stack layer of each piece, 0 at the bottom. Higher layers are painted later and drawn
     * shifted up and left by the per-layer offsets.
     */
    private byte[] pieceLayer;

    private Sprite overlaySprite;

    private Sprite markerSprite;

    private Sprite particleSprite;

    /**
     * Face code of each piece, or -128 while undealt. pieceKind groups the codes into kinds 0 to
     * 6, and whether two pieces match depends on the kind: kinds 0 to 4 need equal codes, kinds 5
     * and 6 only an equal kind.
     */
    private byte[] pieceType;

    /**
     * Stack of matched piece indices. matchSelected pushes the two matched pieces at positions
     * matchedCount and matchedCount + 1, and undoLastMatch pops the top two to put that pair back
     * on the board.
     */
    private int[] matchHistory;

    /**
     * Frame of pieceSprite for each piece: 1 for a pickable piece, 2 for a blocked or covered one
     * when blocked pieces are marked, and -128 until lockAllPieces or updateUncovered first sets
     * it. The face overlay is skipped whenever the frame is 0.
     */
    private byte[] pieceFrame;

    /**
     * 1 when a piece can be picked, meaning not touched on both sides and nothing lying on top of
     * it; -128 when it is blocked, covered, locked or hidden by the tutorial.
     */
    private byte[] pieceUncovered;

    /**
     * Resting screen position of each piece, computed by computePieceScreenPositions from its grid
     * cell, its layer and the screen size, and used for drawing, picking and the slide-in target.
     */
    private int[] pieceHomeX;
    private int[] pieceHomeY;

    /**
     * Position where each piece is currently drawn. It equals the home position except while the
     * slide-in moves a piece, and drawPieces only draws pieces whose drawn position equals home.
     */
    private int[] pieceDrawX;
    private int[] pieceDrawY;

    /**
     * Indices of the pieces taking part in the slide-in, in ascending piece order; the first
     * movingCount entries are valid.
     */
    private int[] movingIndex;
    private int movingCount;
    /**
     * Speed exponent for the slide-in: each frame a moving piece travels roughly 2 to the power
     * animShift pixels toward its home.
     */
    private int animShift;
    /**
     * Number of movingIndex entries released so far. One more is released every third frame, so
     * the pieces leave the start point in a staggered stream rather than all at once.
     */
    private int slideProgress;
    private int slideTick;

    /**
     * 1 while a piece is on the board, -128 once it has been matched and removed; undo sets it
     * back to 1.
     */
    private byte[] pieceActive;

    private int pieceCount;

    /**
     * Piece indices in back-to-front paint order as built by buildDrawOrder; trailing -128 entries
     * fill unused slots and are skipped by both drawing passes.
     */
    private int[] drawOrder;

    private int minGridX;
    private int maxGridX;
    private int minGridY;
    private int maxGridY;
    /**
     * Smaller of minGridX and minGridY; buildDrawOrder begins its diagonal sweep at this sum of
     * column and row.
     */
    private int minGridCoord;
    /**
     * Highest layer that still holds an active piece, refreshed by computeMaxLayer so that
     * selectPiece can search from the top layer downward.
     */
    private int maxLayer;
    /**
     * Pixel shift applied per layer, chosen from the piece sprite height by computeLayerOffsets;
     * layerShiftY further trims the height used for row spacing.
     */
    private int layerOffsetX;
    private int layerOffsetY;
    private int layerShiftY;
    /**
     * Board origin before centring, computed in computePieceScreenPositions from an assumed board
     * size and later corrected by the centring shift.
     */
    private int boardOffsetX;
    private int boardOffsetY;

    /**
     * True while the slide-in runs. It blocks cursor movement and picking, switches update to the
     * animation branch, and a confirm key skips the rest of the animation.
     */
    private boolean animating;

    /**
     * Selection marker animation frame, cycling 0 to 3 and advanced every second frame.
     */
    private int animFrame;

    private Sprite levelIconSprite;
    private Rect bannerRect;

    private Rect pairsRect;
    private Rect undosRect;
    private Rect timeRect;
    private Rect titleRect;
    private Rect levelRect;
    private Rect iconRect;

    private Rect messageRect;

    /**
     * Three button slots along the bottom bar, at the left, centre and right; layoutSlots replaces
     * this array with freshly sized rectangles.
     */
    private Rect[] slotRects = new Rect[3];

    /**
     * True while the results screen is counting the current figure up. The count stops by itself
     * when the target is reached, or at once when a confirm key is pressed.
     */
    private boolean countingUp;

    private static final int FLOAT_TEXT_COUNT = 10;

    private int[] selectedPieces;

    /**
     * Kind of each selected piece as returned by pieceKind, not its face code; selectPiece
     * compares these kinds for pieces of kind 5 and 6.
     */
    private byte[] selectedTypes;

    private int[] hintPieces;

    /**
     * Set when no two free pieces match. It raises the stuck message, swaps the bottom buttons,
     * and makes SOFT_LEFT restart the level and the star key shuffle.
     */
    private boolean noFreePair;

    /**
     * Held true while selectPiece runs; handleInput ignores every key and the results count-up
     * pauses while it is set.
     */
    private boolean inputLocked;

    /**
     * Set together with noFreePair when shuffling cannot help: fewer than two pieces are free, no
     * matching pair remains among all active pieces, or the mode is 2.
     */
    private boolean noMovesLeft;

    /**
     * Shuffles used this level; advanceResultState lowers the star cap by one for each, and the
     * count is saved with the game.
     */
    private int shuffleCount = 0;
    private int undosUsed = 0;
    private int undoLimit = 0;

    /**
     * Countdown in milliseconds until updateTimers searches for a hint pair; it is set to 15000 by
     * resetHints, by each successful pick and at the end of the slide-in in modes 0 and 1.
     */
    private int hintTimeMs;

    private boolean hintActive;
    private boolean showHints = true;

    /**
     * Time thresholds in milliseconds set by setupTimers: a finish time at or below threeStarTime
     * earns three stars, at or below twoStarTime two, at or below oneStarTime one, otherwise none.
     */
    private int timeLimit = 0;
    private int elapsedMs = 0;
    private int oneStarTime = 0;
    private int twoStarTime = 0;
    private int threeStarTime = 0;
    private boolean levelFinished;
    private boolean messageShown;

    /**
     * Wall-clock time of the last timer update. Every delta for the clock, the combo and the hint
     * countdown is measured from here, so resetting it drops the time spent in messages or
     * animations from those timers.
     */
    private long lastTickTime;

    /**
     * True while matchSelected runs, so handleInput does not start a new pick in the middle of
     * applying a match.
     */
    private boolean matching;

    /**
     * Combo state: streakTimeMs grows while streakActive and the combo ends once it reaches 8000
     * ms, streakStep counts matches toward the next multiplier step, and bestStreak records the
     * highest multiplier reached this level.
     */
    private boolean streakActive;
    private int streakStep;
    private int streakTimeMs;
    private int multiplier;
    private int bestStreak;
    /**
     * Number of pieces removed, two per match. It is also the fill level of matchHistory and is
     * compared with pieceCount to detect a cleared board and with tutorial thresholds.
     */
    private int matchedCount;

    /**
     * Number of pairs matched, shown on the results screen; each undo lowers it by one.
     */
    private int pairsMatched;

    /**
     * Running score during play; levelScore is the final figure after the undo deduction on the
     * results screen, and bestLevelScore is the record read from the store.
     */
    private int score;
    private int levelIndex;
    private int levelScore;
    private int bestLevelScore;
    /**
     * 0, 1 and 2 pick the record stores and rules of three difficulty settings, where 2 has no
     * undo, no shuffle and no hints; 3 runs the tutorial with fixed pieces.
     */
    private int gameMode;
    /**
     * Tutorial position: stage 0 to 4 with subStage as the step inside it, while stageTimer counts
     * frames before a timed step advances by itself.
     */
    private int stage;
    private int subStage;
    private int stageTimer;

    /**
     * The two pieces just matched, drawn with frame 1 for highlightTimer frames even though they
     * have already been removed from the board.
     */
    private int[] highlightPieces = new int[2];

    private int highlightTimer = 0;
    /**
     * 0 while playing and 1 on the results screen; it is stored in the save and restored by
     * load().
     */
    private int gameState;

    /**
     * Raised while save, delete, record reading, shuffle, restart or undo work runs and lowered
     * afterwards; the restart, shuffle, pick and undo keys are only read while it is 0.
     */
    private int busyDepth = 0;

    /**
     * Maximum particle spread in pixels, a sixth of the screen width in portrait or of the height
     * in landscape.
     */
    private int particleRange;

    /**
     * Frames to wait between result steps once a count-up has finished; update counts it down
     * before calling advanceResultState.
     */
    private int messageTimer;

    /**
     * Progress of the results screen from 0 to 8: steps 1, 3 and 5 count up pairs, undos and time,
     * step 6 reveals stars, 4 and 7 show the total and the record, and 8 waits for the player to
     * leave.
     */
    private int resultStep = 0;

    private int starsEarned;
    /**
     * Frames until the next star appears during step 6 of the results screen.
     */
    private int starDelay = 0;

    /**
     * Stored star record for this level, read by loadBestScores; new stars are only revealed above
     * this value.
     */
    private int bestStars;
    private boolean newBestScore = false;
    private boolean newBestStars = false;

    /**
     * Values currently drawn on the results screen, counted up toward pairsMatched, undosUsed,
     * elapsedMs, levelScore and starsEarned as the steps advance.
     */
    private int displayedPairs = 0;
    private int displayedUndos = 0;
    private int displayedTime = 0;
    private int displayedTotal = 0;
    private int displayedStars = 0;

    /**
     * Floating score pop-ups: a slot is in use while its timer is above 0, and it is freed once
     * its text has risen past the top edge of the screen.
     */
    private int[] floatTimers = new int[FLOAT_TEXT_COUNT];

    private int[] floatValues = new int[FLOAT_TEXT_COUNT];

    private int[] floatXs = new int[FLOAT_TEXT_COUNT];
    private int[] floatYs = new int[FLOAT_TEXT_COUNT];

    private BitmapFont font;
    private BitmapFont smallFont;

    /**
     * Offset from the cursor hotspot (cursorX, cursorY) to the top-left corner of the cursor
     * sprite, set by centerCursor; picking uses the hotspot, drawing uses the corner.
     */
    private int spriteOffsetX;
    private int spriteOffsetY;

    private Sprite cursorSprite;

    private Sprite iconSprite;

    private int cursorX;
    private int cursorY;

    /**
     * Cursor sprite frame: set to 1 by a successful pick and back to 0 by confirmSelection or
     * centerCursor.
     */
    private int cursorFrame;
    /**
     * Cursor speed in pixels per frame, a quarter of the piece width and at least 1.
     */
    private int scrollStep;
    /**
     * Stops update from advancing the game; set when leaving to the menu or when the results
     * screen is paused, and cleared by resume or a restart.
     */
    private boolean paused;
    /**
     * True during load(); handleInput ignores every key while it is set.
     */
    private boolean loading;
    /**
     * Frames played while not paused; it drives the blinking tests frameCounter % 20 < 10 and the
     * marker animation rate.
     */
    private int frameCounter = 0;

    private Sprite frameSprite;

    /**
     * Frames to wait after the board is cleared before switching to the results screen or, in the
     * tutorial, to the menu; a confirm key cuts it to 1.
     */
    private int delayTicks;

    /**
     * Horizontal inset and vertical positions of the two separator lines on the results screen,
     * set by layoutResultPanels.
     */
    private int panelMarginX;
    private int separatorY1;
    private int separatorY2;

    /**
     * Direction and select codes as read through KeyInput.held and KeyInput.pressed.
     */
    private static final int LEFT = 3;
    private static final int RIGHT = 4;
    private static final int UP = 1;
    private static final int DOWN = 2;
    private static final int CENTER = 5;

    /**
     * Soft key codes: SOFT_LEFT confirms, skips and restarts, SOFT_RIGHT leaves the level.
     */
    private static final int SOFT_LEFT = -21;
    private static final int SOFT_RIGHT = -22;

    /**
     * Star key code, used for undo during play and for shuffle when the board is stuck.
     */
    private static final int KEY_STAR = 42;

    /**
     * Labels read from the script strings in load() and drawn on the header and the results
     * screen.
     */
    private String pairsLabel;
    private String undosLabel;
    private String timeLabel;
    private String titleText;
    private String bestLabel;
    private String newBestText;
    private String multiplierLabel;

    /**
     * Only stores the view, mode and level; assets, board and state are set up later by load(),
     * which may also replace the level index from a saved game.
     */
    public GameScreen(GameView gameView, int mode, int level) {
        System.out.println("\n \nSCREEN GAME");
        canvas = gameView;
        gameMode = mode;
        levelIndex = level;
        System.out.println("gameMode: " + mode + ", level: " + level);
    }

    /**
     * Advances one frame. In gameState 0 it moves the cursor, plays the slide-in, runs timers or
     * tutorial steps and ends the level; in gameState 1 it drives the results tally. Nothing moves
     * while the view or this screen is paused.
     */
    public final void update(long deltaTime) {
        if (canvas.isPaused())
            return;

        switch (gameState) {
            case 0:
                if (!paused) {
                    frameCounter++;
                    // The cursor moves only while the board is idle, the level is running and the
                    // stuck message is not up.
                    if (!animating && !levelFinished && !noFreePair) {
                        // Opposite keys held together cancel. Horizontally the cursor wraps: at or
                        // below the left limit it jumps to just beyond the right edge. With a
                        // 32-pixel cursor and a step of 8, any cursorX of 10 or less jumps to
                        // screenWidth + 16.
                        if (KeyInput.held(LEFT) && !KeyInput.held(RIGHT)) {
                            if (cursorX > (cursorSprite.getWidth() >> 4) + scrollStep) {
                                cursorX -= scrollStep;
                            } else {
                                cursorX = GameView.screenWidth + (cursorSprite.getWidth() >> 1);
                            }
                        } else if (KeyInput.held(RIGHT) && !KeyInput.held(LEFT)) {
                            // The right limit is screenWidth plus half and a sixteenth of the
                            // cursor width, minus one step; beyond it the cursor wraps to an
                            // eighth of its width.
                            if (cursorX < GameView.screenWidth + (cursorSprite.getWidth() >> 1) + (cursorSprite.getWidth() >> 4) - scrollStep) {
                                cursorX += scrollStep;
                            } else {
                                cursorX = cursorSprite.getWidth() >> 3;
                            }
                        }

                        // Vertically the cursor is clamped, not wrapped. The top limit is the
                        // header bottom plus half a cursor, or in the tutorial the bottom of the
                        // banner box plus a quarter cursor, so the cursor stays below the text.
                        if (KeyInput.held(UP) && !KeyInput.held(DOWN)) {
                            if (gameMode == 3) {
                                if (cursorY > dialogRect.y + dialogRect.height + (cursorSprite.getHeight() >> 2) + scrollStep) {
                                    cursorY -= scrollStep;
                                } else {
                                    cursorY = dialogRect.y + dialogRect.height + (cursorSprite.getHeight() >> 2);
                                }
                            } else if (cursorY > headerHeight + (cursorSprite.getHeight() >> 1) + scrollStep) {
                                cursorY -= scrollStep;
                            } else {
                                cursorY = headerHeight + (cursorSprite.getHeight() >> 1);
                            }
                        } else if (KeyInput.held(DOWN) && !KeyInput.held(UP)) {
                            // The bottom limit mirrors the top one and keeps the hotspot above the
                            // bottom button bar.
                            if (cursorY < GameView.screenHeight - (headerHeight + (cursorSprite.getHeight() >> 1) + scrollStep)) {
                                cursorY += scrollStep;
                            } else {
                                cursorY = GameView.screenHeight - (headerHeight + (cursorSprite.getHeight() >> 1));
                            }
                        }
                    }

                    // Slide-in: pieces in movingIndex[0..slideProgress) step toward home each
                    // frame, while the rest still wait at the start point.
                    if (animating) {
                        int i;
                        if (movingCount > 0) {
                            for (i = 0; i < slideProgress; ++i) {
                                // Pieces already home are skipped, which also keeps distance above
                                // 0 in the divisions below.
                                if (pieceDrawX[movingIndex[i]] != pieceHomeX[movingIndex[i]] || pieceDrawY[movingIndex[i]] != pieceHomeY[movingIndex[i]]) {
                                    int piece = movingIndex[i];
                                    int dx = pieceHomeX[piece] - pieceDrawX[piece];
                                    int dy = pieceHomeY[piece] - pieceDrawY[piece];
                                    int stepX = 0;
                                    int stepY = 0;
                                    // approximate distance: max + min / 2
                                    int distance;
                                    // Approximates the length as the larger offset plus half the
                                    // smaller one, written as sum minus half the smaller; for dx =
                                    // 30, dy = 40 it gives 55 against a true length of 50.
                                    distance = Math.abs(dx) + Math.abs(dy) - (Math.abs(dx) > Math.abs(dy) ? Math.abs(dy) >> 1 : Math.abs(dx) >> 1);
                                    if (pieceDrawX[piece] != pieceHomeX[piece] || pieceDrawY[piece] != pieceHomeY[piece]) {
                                        // Scales the direction to a length of about 2^animShift.
                                        // With animShift 4, dx 30, dy 40 and distance 55: stepX =
                                        // 480 / 55 = 8 and stepY = 640 / 55 = 11.
                                        stepX = (dx << animShift) / distance;
                                        stepY = (dy << animShift) / distance;
                                    }

                                    pieceDrawX[piece] += stepX;
                                    pieceDrawY[piece] += stepY;
                                    // Snaps home once the remaining gap in both axes is no larger
                                    // than one step, so a piece never overshoots or oscillates
                                    // around its target.
                                    if (Math.abs(dx) <= Math.abs(stepX) && Math.abs(dy) <= Math.abs(stepY)) {
                                        pieceDrawX[piece] = pieceHomeX[piece];
                                        pieceDrawY[piece] = pieceHomeY[piece];
                                    }
                                }
                            }
                        }

                        // Once every piece has been released, the slide ends only when all of them
                        // are exactly at home.
                        if (slideProgress >= movingCount) {
                            boolean arrived = true;
                            for (i = 0; i < movingCount; ++i) {
                                if (pieceDrawX[movingIndex[i]] != pieceHomeX[movingIndex[i]] || pieceDrawY[movingIndex[i]] != pieceHomeY[movingIndex[i]]) {
                                    arrived = false;
                                    break;
                                }
                            }

                            if (arrived) {
                                // End of the slide: compute which pieces are free, restart the
                                // clock base so slide time is not counted, reset the hint
                                // countdown and test whether the board is stuck. handleInput runs
                                // the same steps when the player skips the slide.
                                updateUncovered();
                                // Tutorial stage 1 step 0 keeps every piece locked while its
                                // introduction text is shown.
                                if (stage == 1 && subStage == 0) {
                                    lockAllPieces();
                                }

                                lastTickTime = System.currentTimeMillis();
                                // The hint countdown only runs in modes 0 and 1.
                                if (gameMode != 3 && gameMode != 2) {
                                    hintTimeMs = 15000;
                                }

                                if (gameMode != 3) {
                                    checkForStuck();
                                }

                                animating = false;
                            }
                        } else {
                            ++slideTick;
                            // Releases one more piece every third frame; for 144 pieces the last
                            // one starts moving after 432 frames.
                            if (slideTick % 3 == 0) {
                                ++slideProgress;
                            }
                        }
                    } else {
                        // Tutorial: timed steps advance through tickTutorialWait, while steps that
                        // wait for the player advance from matchSelected or handleInput instead.
                        if (gameMode == 3) {
                            switch (stage) {
                                case 0:
                                    switch (subStage) {
                                        // Steps 3 and 4 of stage 0 wait for the player's matches,
                                        // so no timer runs.
                                        case 3:
                                        case 4:
                                            break;
                                        default:
                                            tickTutorialWait();
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (subStage) {
                                        case 0:
                                            tickTutorialWait();
                                            break;
                                        // The clock and combo run only in this step; once 12
                                        // pieces are removed the step times out through the stage
                                        // timer.
                                        case 1:
                                            updateTimers();
                                            if (matchedCount == 12) {
                                                tickTutorialWait();
                                            }
                                            break;
                                        case 2:
                                            if (matchedCount == 12) {
                                                tickTutorialWait();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                // Final stage: step 0 waits for the last matches; afterwards the
                                // finished tutorial waits delayTicks frames, deletes its save and
                                // returns to the menu.
                                case 4:
                                    switch (subStage) {
                                        case 0:
                                            break;
                                        default:
                                            if (levelFinished) {
                                                if (delayTicks > 0) {
                                                    --delayTicks;
                                                } else {
                                                    deleteSavedGame();
                                                    canvas.changeScreen(new MainMenuScreen(canvas, 1, 0, 0));
                                                    canvas.repaint();
                                                }
                                            }
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (!levelFinished) {
                            if (!paused && !noFreePair && !messageShown && matchedCount < pieceCount) {
                                updateTimers();
                            }

                            // Board cleared: mark the level finished with a 240-frame delay, lay
                            // out a random closing message and burst particles at the centre of
                            // its box.
                            if (matchedCount == pieceCount) {
                                finishLevel();
                                layoutMessage();
                                messageShown = true;
                                spawnParticles(GameView.screenWidth >> 1, dialogRect.centerY(), 5, 25, 40);
                            }
                        } else if (delayTicks > 0) {
                            --delayTicks;
                        } else {
                            // Entering the results screen: close the message, clear particles,
                            // reset the tallies, save the finished game, lay out the result rows
                            // and switch to the result music unless the view is paused.
                            closeMessage();
                            Effects.clear();
                            displayedPairs = 0;
                            displayedUndos = 0;
                            displayedTime = 0;
                            displayedTotal = 0;
                            displayedStars = bestStars > 0 ? bestStars : 0;
                            saveGame();
                            layoutResultPanels();
                            gameState = 1;
                            switch (gameState) {
                                case 1:
                                    if (!canvas.isPaused()) {
                                        GameView.audioManager.stopAll();
                                        GameView.audioManager.play(GameConfig.trackResult, -1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The selection marker advances every second frame, so its four frames
                        // take eight frames in all.
                        if (frameCounter % 2 == 0) {
                            animFrame = (animFrame + 1) % 4;
                        }
                    }

                    Effects.update();
                    if (highlightTimer > 0) {
                        --highlightTimer;
                    }

                    // Pop-ups rise a quarter of the font height per frame and free their slot once
                    // fully above the top edge. With a 16-pixel font starting at y = 160 that
                    // takes (160 + 16) / 4 = 44 frames.
                    for (int i = 0; i < floatTimers.length; ++i) {
                        if (floatTimers[i] > 0) {
                            floatYs[i] -= font.getHeight() >> 2;
                            if (floatYs[i] <= -font.getHeight()) {
                                floatTimers[i] = 0;
                                floatValues[i] = 0;
                                floatXs[i] = 0;
                                floatYs[i] = 0;
                            }
                        }
                    }

                    canvas.repaint();
                }
                break;
            // Results screen: count the current figure up, then wait messageTimer frames and
            // advance to the next step; step 8 waits for input.
            case 1:
                if (!paused) {
                    frameCounter++;
                    if (countingUp && !inputLocked) {
                        int step;
                        switch (resultStep) {
                            case 1:
                                if (displayedPairs < pairsMatched) {
                                    // Counts up in about ten frames, the step being a tenth of the
                                    // target and at least 1. For 72 pairs the step is 7, so the
                                    // count reaches 70 and is clamped to 72 on the eleventh frame.
                                    step = pairsMatched / 10;
                                    if (step < 1) {
                                        step = 1;
                                    }
                                    displayedPairs += step;
                                }
                                if (displayedPairs >= pairsMatched) {
                                    displayedPairs = pairsMatched;
                                    messageTimer = 20;
                                    countingUp = false;
                                }
                                break;
                            case 3:
                                if (displayedUndos < undosUsed) {
                                    step = undosUsed / 10;
                                    if (step < 1) {
                                        step = 1;
                                    }
                                    displayedUndos += step;
                                }
                                if (displayedUndos >= undosUsed) {
                                    displayedUndos = undosUsed;
                                    messageTimer = 20;
                                    countingUp = false;
                                }
                                break;
                            case 5:
                                if (displayedTime < elapsedMs) {
                                    // Time counts at least one second per frame; for 290000 ms the
                                    // step is 29000.
                                    step = elapsedMs / 10;
                                    if (step < 1000) {
                                        step = 1000;
                                    }
                                    displayedTime += step;
                                }
                                if (displayedTime >= elapsedMs) {
                                    displayedTime = elapsedMs;
                                    messageTimer = 20;
                                    countingUp = false;
                                }
                                break;
                            // Stars appear one at a time, 15 frames apart, each with a particle
                            // burst; displayedStars starts at the stored record, so only newly
                            // earned stars are revealed.
                            case 6:
                                if (displayedStars < starsEarned) {
                                    if (starDelay > 0) {
                                        starDelay--;
                                        if (starDelay <= 0) {
                                            displayedStars++;
                                            burstAtStars();
                                            if (displayedStars < starsEarned) {
                                                starDelay = 15;
                                            } else {
                                                displayedStars = starsEarned;
                                                messageTimer = 20;
                                                countingUp = false;
                                            }
                                        }
                                    }
                                } else {
                                    displayedStars = starsEarned;
                                    messageTimer = 20;
                                    countingUp = false;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (resultStep != 8) {
                        if (messageTimer > 0) {
                            messageTimer--;
                        } else {
                            messageTimer = 20;
                            advanceResultState();
                        }
                    }

                    Effects.update();
                    canvas.repaint();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the board view in gameState 0 or the results view in gameState 1. The board order
     * matters: background and header, buttons, resting pieces, sliding pieces over them, the
     * cursor, particles, pop-ups, then any message box on top.
     */
    public final void paint(Graphics g) {
        switch (gameState) {
            case 0:
                drawBackground(g);

                int x;
                // Formats elapsedMs as [h:]mm:ss: 3725000 ms gives h = 1, m = 2, s = 5 and the
                // text 1:02:05, while 125000 ms gives 02:05.
                x = elapsedMs / 1000;
                int h = x / 3600;
                x -= h * 3600;
                int m = x / 60;
                x -= m * 60;
                int s = x;
                String hours = h + "";
                String minutes = (m < 10 ? "0" : "") + m;
                String seconds = (s < 10 ? "0" : "") + s;
                String clock = (h > 0 ? hours + ":" : "") + minutes + ":" + seconds;
                // Left margin for the clock is one character width, doubled in landscape.
                x = font.getCharWidth();
                if (GameView.screenWidth >= GameView.screenHeight) {
                    x = x << 1;
                }

                // The clock is drawn with the small font, vertically centred in the header bar.
                smallFont.drawChars(g, new StringBuffer().append("$ ").append(clock).toString().toCharArray(), x,
                        (headerHeight >> 1) - 1 - (smallFont.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

                // Combo label, 'X' and multiplier are right-aligned so the right margin equals the
                // clock's left margin x; the gaps between the three parts are one character width,
                // halved on screens under 320 pixels tall.
                if (multiplier > 1) {
                    int unit = font.getCharWidth();
                    if (GameView.screenHeight < 320) {
                        unit = font.getCharWidth() >> 1;
                    }
                    // Width of the joined text plus two gaps plus the margin, taken from the
                    // screen width, gives the start of the label.
                    x = GameView.screenWidth - (font.charsWidth((multiplierLabel + "X" + multiplier).toCharArray()) + (unit << 1) + x);
                    font.drawChars(g, multiplierLabel.toCharArray(), x, (headerHeight >> 1) - 1 - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    x += font.charsWidth(multiplierLabel.toCharArray()) + unit;
                    font.drawChars(g, "X".toCharArray(), x, (headerHeight >> 1) - 1 - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    x += font.charsWidth("X".toCharArray()) + unit;
                    font.drawChars(g, new StringBuffer().append(multiplier).append("").toString().toCharArray(), x,
                            (headerHeight >> 1) - 1 - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                }

                drawPanelButtons(g);
                drawPieces(g);
                drawMovingPieces(g);
                // The cursor is hidden once the level is finished.
                if (!levelFinished) {
                    cursorSprite.setFrame(cursorFrame);
                    cursorSprite.setPosition(cursorX - spriteOffsetX, cursorY - spriteOffsetY);
                    cursorSprite.paint(g);
                }

                Effects.paint(g);
                drawFloatingTexts(g);
                // The tutorial shows its banner inside the dialog frame; the other modes show the
                // pop-up message there.
                if (messageShown) {
                    drawDialogFrame(g);
                    if (gameMode == 3) {
                        if (bannerText != null) {
                            // The scroll offset is minus half the spare height of the banner box;
                            // for a 100-pixel box holding 60 pixels of text it is -20.
                            bannerText.setScrollOffset(-(bannerRect.height - bannerText.getTotalHeight() >> 1));
                            bannerText.draw(g, bannerRect, Graphics.HCENTER | Graphics.TOP);
                        }
                    } else if (messageText != null) {
                        messageText.draw(g, messageRect, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                break;
            case 1:
                drawBackground(g);
                // Results view: two separator lines, the total beside the star icon, the record
                // line, and the rows revealed so far by resultStep.
                g.setColor(14970667);
                g.drawLine(panelMarginX, separatorY1, GameView.screenWidth - panelMarginX, separatorY1);
                g.drawLine(panelMarginX, separatorY2, GameView.screenWidth - panelMarginX, separatorY2);
                drawPanelButtons(g);
                Effects.paint(g);
                font.drawChars(g, titleText.toCharArray(), titleRect.centerX(), titleRect.centerY() - font.getHeight(), Graphics.HCENTER | Graphics.TOP);
                font.drawChars(g, new StringBuffer().append(displayedTotal).append("").toString().toCharArray(), titleRect.centerX(), titleRect.centerY(), Graphics.HCENTER | Graphics.TOP);
                // displayedStars selects the rank frame through DisplayProfile.rankFrames, and the
                // icon is centred in iconRect.
                levelIconSprite.setFrame(DisplayProfile.rankFrames[displayedStars]);
                levelIconSprite.setPosition(iconRect.centerX() - (levelIconSprite.getWidth() >> 1)
                                , iconRect.centerY() - (levelIconSprite.getHeight() >> 1));
                levelIconSprite.paint(g);
                // Shows the new-record text instead of the stored best once advanceResultState has
                // set newBestScore.
                if (newBestScore) {
                    font.drawChars(g, newBestText.toCharArray(), levelRect.centerX(), levelRect.y, Graphics.HCENTER | Graphics.TOP);
                } else {
                    font.drawChars(g, (bestLabel + " " + bestLevelScore).toCharArray(), levelRect.centerX(), levelRect.y, Graphics.HCENTER | Graphics.TOP);
                }
                if (resultStep >= 1) {
                    font.drawChars(g, (pairsLabel + " " + displayedPairs).toCharArray(), pairsRect.centerX(), pairsRect.y, Graphics.HCENTER | Graphics.TOP);
                }
                // The undo row is left out in mode 2, which has no undo.
                if (gameMode != 2 && resultStep >= 3) {
                    font.drawChars(g, (undosLabel + " " + displayedUndos).toCharArray(), undosRect.centerX(), undosRect.y, Graphics.HCENTER | Graphics.TOP);
                }
                // Same [h:]mm:ss formatting as the board clock, applied to the counted-up time.
                if (resultStep >= 5) {
                    x = displayedTime / 1000;
                    h = x / 3600;
                    x -= h * 3600;
                    m = x / 60;
                    x -= m * 60;
                    s = x;
                    hours = h + "";
                    minutes = (m < 10 ? "0" : "") + m;
                    seconds = (s < 10 ? "0" : "") + s;
                    clock = (h > 0 ? hours + ":" : "") + minutes + ":" + seconds;
                    font.drawChars(g, (timeLabel + " " + clock).toCharArray(), timeRect.centerX(), timeRect.y, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Resets the clip to the full screen before drawing the background, so clipping left by
     * earlier drawing cannot cut it.
     */
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the bottom button bar for the current state. In play slot 0 is always shown, slot 1
     * carries the star-key action with a '*' mark left of it, and slot 2 the right-hand action;
     * icon frames depend on the tutorial step, the stuck flags and the mode. Nothing is drawn
     * before load() sets iconSprite.
     */
    private void drawPanelButtons(Graphics g) {
        if (iconSprite != null) {
            switch (gameState) {
                case 0:
                    if (!levelFinished) {
                        if (gameMode == 3) {
                            g.drawImage(buttonImage, slotRects[0].x, slotRects[0].y, Graphics.TOP | Graphics.LEFT);
                            iconSprite.setFrame(6);
                            iconSprite.setPosition(slotRects[0].centerX() - (iconSprite.getWidth() >> 1)
                                    , slotRects[0].centerY() - (iconSprite.getHeight() >> 1));
                            iconSprite.paint(g);
                            switch (stage) {
                                case 3:
                                    switch (subStage) {
                                        case 1:
                                            // At tutorial stage 3 step 1 the undo button blinks,
                                            // visible 10 of every 20 frames, while the star key is
                                            // awaited; in step 2 it stays visible.
                                            if (frameCounter % 20 < 10) {
                                                font.drawChars(g, "*".toCharArray(), slotRects[1].x, slotRects[1].y, Graphics.RIGHT | Graphics.TOP);
                                                g.drawImage(buttonImage, slotRects[1].x, slotRects[1].y, Graphics.TOP | Graphics.LEFT);
                                                iconSprite.setFrame(2);
                                                iconSprite.setPosition(slotRects[1].centerX() - (iconSprite.getWidth() >> 1)
                                                        , slotRects[1].centerY() - (iconSprite.getHeight() >> 1));
                                                iconSprite.paint(g);
                                            }
                                            break;
                                        case 2:
                                            font.drawChars(g, "*".toCharArray(), slotRects[1].x, slotRects[1].y, Graphics.RIGHT | Graphics.TOP);
                                            g.drawImage(buttonImage, slotRects[1].x, slotRects[1].y, Graphics.TOP | Graphics.LEFT);
                                            iconSprite.setFrame(2);
                                            iconSprite.setPosition(slotRects[1].centerX() - (iconSprite.getWidth() >> 1)
                                                    , slotRects[1].centerY() - (iconSprite.getHeight() >> 1));
                                            iconSprite.paint(g);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (!noFreePair) {
                            g.drawImage(buttonImage, slotRects[0].x, slotRects[0].y, Graphics.TOP | Graphics.LEFT);
                            iconSprite.setFrame(6);
                            iconSprite.setPosition(slotRects[0].centerX() - (iconSprite.getWidth() >> 1)
                                    , slotRects[0].centerY() - (iconSprite.getHeight() >> 1));
                            iconSprite.paint(g);
                            if (gameMode != 2) {
                                font.drawChars(g, "*".toCharArray(), slotRects[1].x, slotRects[1].y, Graphics.RIGHT | Graphics.TOP);
                                g.drawImage(buttonImage, slotRects[1].x, slotRects[1].y, Graphics.TOP | Graphics.LEFT);
                                iconSprite.setFrame(2);
                                iconSprite.setPosition(slotRects[1].centerX() - (iconSprite.getWidth() >> 1)
                                        , slotRects[1].centerY() - (iconSprite.getHeight() >> 1));
                                iconSprite.paint(g);
                                int unit = font.getCharWidth();
                                font.drawChars(g, "X".toCharArray()
                                        , slotRects[1].right() + unit
                                        , slotRects[1].centerY() - (font.getHeight() >> 1)
                                        , Graphics.TOP | Graphics.LEFT);
                                // The count starts one character width after the 'X', which itself
                                // starts one width after the slot's right edge.
                                int offset = unit + (unit + font.charsWidth("X".toCharArray()));
                                font.drawChars(g, new StringBuffer().append(undoLimit - undosUsed).append("").toString().toCharArray()
                                        , slotRects[1].right() + offset
                                        , slotRects[1].centerY() - (font.getHeight() >> 1)
                                        , Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            g.drawImage(buttonImage, slotRects[0].x, slotRects[0].y, Graphics.TOP | Graphics.LEFT);
                            iconSprite.setFrame(8);
                            iconSprite.setPosition(slotRects[0].centerX() - (iconSprite.getWidth() >> 1)
                                    , slotRects[0].centerY() - (iconSprite.getHeight() >> 1));
                            iconSprite.paint(g);
                            if (gameMode != 2 && !noMovesLeft) {
                                font.drawChars(g, "*".toCharArray(), slotRects[1].x, slotRects[1].y, Graphics.RIGHT | Graphics.TOP);
                                g.drawImage(buttonImage, slotRects[1].x, slotRects[1].y, Graphics.TOP | Graphics.LEFT);
                                iconSprite.setFrame(10);
                                iconSprite.setPosition(slotRects[1].centerX() - (iconSprite.getWidth() >> 1)
                                        , slotRects[1].centerY() - (iconSprite.getHeight() >> 1));
                                iconSprite.paint(g);
                            }
                        }

                        g.drawImage(buttonImage, slotRects[2].x, slotRects[2].y, Graphics.TOP | Graphics.LEFT);
                        // Slot 2 uses one icon while the game can go on and another once the board
                        // is stuck outside the tutorial; SOFT_RIGHT then leaves without saving
                        // instead of going through exitToMenu.
                        if (gameMode == 3 || !noFreePair && !noMovesLeft) {
                            iconSprite.setFrame(9);
                        } else {
                            iconSprite.setFrame(4);
                        }

                        iconSprite.setPosition(slotRects[2].centerX() - (iconSprite.getWidth() >> 1)
                                , slotRects[2].centerY() - (iconSprite.getHeight() >> 1));
                        iconSprite.paint(g);
                    } else {
                        g.drawImage(buttonImage, slotRects[0].x, slotRects[0].y, Graphics.TOP | Graphics.LEFT);
                        iconSprite.setFrame(6);
                        iconSprite.setPosition(slotRects[0].centerX() - (iconSprite.getWidth() >> 1)
                                , slotRects[0].centerY() - (iconSprite.getHeight() >> 1));
                        iconSprite.paint(g);
                    }
                    break;
                case 1:
                    // Results: slot 0 appears once the tally reaches step 8, when a confirm key
                    // leaves the screen.
                    if (resultStep == 8) {
                        g.drawImage(buttonImage, slotRects[0].x, slotRects[0].y, Graphics.TOP | Graphics.LEFT);
                        iconSprite.setFrame(6);
                        iconSprite.setPosition(slotRects[0].centerX() - (iconSprite.getWidth() >> 1)
                                , slotRects[0].centerY() - (iconSprite.getHeight() >> 1));
                        iconSprite.paint(g);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the paint order: layer by layer from the bottom, and within a layer along diagonals
     * of increasing column + row, each walked from the largest column down. Pieces at (0,0), (0,1)
     * and (2,0) on one layer come out in that order. Only the first piece found at each layer and
     * cell is used; unfilled tail slots get -128.
     */
    private void buildDrawOrder() {
        drawOrder = new int[pieceCount];
        int outIndex = 0;

        // Counts every piece, active or not, so pieces brought back by undo keep a place in the
        // order.
        byte maxLayer = 0;
        for (int i = 0; i < pieceCount; ++i) {
            if (pieceLayer[i] > maxLayer) {
                maxLayer = pieceLayer[i];
            }
        }

        // layer by layer, walk the grid diagonals back to front
        for (int layer = 0; layer <= maxLayer; ++layer) {
            // Diagonals run up to maxGridX + maxGridY, which reaches the bottom-right cell; each
            // diagonal starts at column diag, row 0.
            for (int diag = minGridCoord; diag <= maxGridX + maxGridY; ++diag) {
                int x = diag;
                int y = 0;

                // Walks down-left along the diagonal until the column passes 0, testing every
                // piece at each cell.
                while (x >= 0) {
                    for (int p = 0; p < pieceCount; ++p) {
                        if (pieceLayer[p] == layer && pieceGridX[p] == x && pieceGridY[p] == y) {
                            drawOrder[outIndex] = p;
                            ++outIndex;
                            break;
                        }
                    }

                    --x;
                    ++y;
                }
            }
        }

        for (int i = outIndex; i < pieceCount; ++i) {
            drawOrder[i] = -128;
        }
    }

    /**
     * Draws resting pieces in drawOrder. A just-matched piece is drawn with frame 1 during
     * highlightTimer though already inactive; hint pieces blink 10 of every 20 frames except
     * during the slide; pieces still away from home are left to drawMovingPieces.
     */
    private void drawPieces(Graphics g) {
        for (int i = 0; i < pieceCount; ++i) {
            if (drawOrder[i] != -128) {
                int x = pieceDrawX[drawOrder[i]];
                int y = pieceDrawY[drawOrder[i]];
                boolean highlighted = false;

                if (highlightTimer > 0) {
                    for (int j = 0; j < 2; ++j) {
                        if (highlightPieces[j] == drawOrder[i]) {
                            highlighted = true;
                        }
                    }
                }

                if (highlighted) {
                    pieceSprite.setFrame(1);
                    pieceSprite.setPosition(x, y);
                    pieceSprite.paint(g);
                } else if (pieceActive[drawOrder[i]] != -128 && (animating || (drawOrder[i] != hintPieces[0] && drawOrder[i] != hintPieces[1]) || (drawOrder[i] == hintPieces[0] || drawOrder[i] == hintPieces[1]) && frameCounter % 20 < 10)) {
                    if (x == pieceHomeX[drawOrder[i]] && y == pieceHomeY[drawOrder[i]]) {
                        pieceSprite.setFrame(pieceFrame[drawOrder[i]]);
                        pieceSprite.setPosition(x, y);
                        pieceSprite.paint(g);
                        // The face overlay is drawn only on frames other than 0 and only once a
                        // face code has been dealt.
                        if (pieceFrame[drawOrder[i]] != 0 && pieceType[drawOrder[i]] != -128) {
                            overlaySprite.setFrame(pieceType[drawOrder[i]]);
                            overlaySprite.setPosition(x, y);
                            overlaySprite.paint(g);
                        }

                        // The selection marker is drawn only when the slide-in is over, on either
                        // selected piece.
                        if (!animating && (selectedPieces[0] != -128 && drawOrder[i] == selectedPieces[0] || selectedPieces[1] != -128 && drawOrder[i] == selectedPieces[1])) {
                            markerSprite.setFrame(animFrame);
                            markerSprite.setPosition(x, y);
                            markerSprite.paint(g);
                        }
                    }
                }
            }
        }

    }

    /**
     * Second pass during the slide-in: draws the pieces that are away from home after all resting
     * ones, so moving pieces appear on top of the board.
     */
    private void drawMovingPieces(Graphics g) {
        if (animating) {
            for (int i = 0; i < pieceCount; ++i) {
                if (drawOrder[i] != -128 && pieceActive[drawOrder[i]] != -128) {
                    int x = pieceDrawX[drawOrder[i]];
                    int y = pieceDrawY[drawOrder[i]];
                    if (x != pieceHomeX[drawOrder[i]] || y != pieceHomeY[drawOrder[i]]) {
                        pieceSprite.setFrame(pieceFrame[drawOrder[i]]);
                        pieceSprite.setPosition(x, y);
                        pieceSprite.paint(g);
                        if (pieceFrame[drawOrder[i]] != 0 && pieceType[drawOrder[i]] != -128) {
                            overlaySprite.setFrame(pieceType[drawOrder[i]]);
                            overlaySprite.setPosition(x, y);
                            overlaySprite.paint(g);
                        }
                    }
                }
            }
        }

    }

    /**
     * Draws each live pop-up's value centred on its current position.
     */
    private void drawFloatingTexts(Graphics g) {
        for (int i = 0; i < floatTimers.length; ++i) {
            if (floatTimers[i] > 0) {
                font.drawChars(g, new StringBuffer().append(floatValues[i]).append("").toString().toCharArray(), floatXs[i], floatYs[i], Graphics.HCENTER | Graphics.TOP);
            }
        }

    }

    /**
     * Tiles the box from a 3x3 frame sheet: frames 0, 1, 2 for the top row, 3, 4, 5 for the middle
     * and 6, 7, 8 for the bottom. Inner counts round up by one so the fill reaches the far edge: a
     * 100-pixel box with 16-pixel tiles gets (100 - 32) / 16 + 1 = 5 inner columns, and the right
     * column drawn last at x + 84 covers the overflow.
     */
    private void drawDialogFrame(Graphics g) {
        int frameW = frameSprite.getWidth();
        int frameH = frameSprite.getHeight();
        int innerCols = (dialogRect.width - (frameW << 1)) / frameW + 1;
        int innerRows = (dialogRect.height - (frameH << 1)) / frameH + 1;
        int oy;
        int x = dialogRect.x;
        oy = dialogRect.y;
        frameSprite.setFrame(0);
        frameSprite.setPosition(x, oy);
        frameSprite.paint(g);

        int i;
        for (i = 0; i < innerRows; ++i) {
            oy += frameSprite.getHeight();
            frameSprite.setFrame(3);
            frameSprite.setPosition(x, oy);
            frameSprite.paint(g);
        }

        // The bottom tile is placed from the box bottom, overlapping the last middle tile when the
        // height is not a multiple of the tile height.
        oy = dialogRect.bottom() - frameSprite.getHeight();
        frameSprite.setFrame(6);
        frameSprite.setPosition(x, oy);
        frameSprite.paint(g);

        int j;
        for (i = 0; i < innerCols; ++i) {
            x += frameSprite.getWidth();
            oy = dialogRect.y;
            frameSprite.setFrame(1);
            frameSprite.setPosition(x, oy);
            frameSprite.paint(g);

            for (j = 0; j < innerRows; ++j) {
                oy += frameSprite.getHeight();
                frameSprite.setFrame(4);
                frameSprite.setPosition(x, oy);
                frameSprite.paint(g);
            }

            oy = dialogRect.bottom() - frameSprite.getHeight();
            frameSprite.setFrame(7);
            frameSprite.setPosition(x, oy);
            frameSprite.paint(g);
        }

        x = dialogRect.right() - frameSprite.getWidth();
        oy = dialogRect.y;
        frameSprite.setFrame(2);
        frameSprite.setPosition(x, oy);
        frameSprite.paint(g);

        for (i = 0; i < innerRows; ++i) {
            oy += frameSprite.getHeight();
            frameSprite.setFrame(5);
            frameSprite.setPosition(x, oy);
            frameSprite.paint(g);
        }

        oy = dialogRect.bottom() - frameSprite.getHeight();
        frameSprite.setFrame(8);
        frameSprite.setPosition(x, oy);
        frameSprite.paint(g);
    }

    /**
     * Reads keys once per frame, ignoring all of them while the view is paused, during load() or
     * inside selectPiece. In play the checks run in order: leaving, skipping the slide, tutorial
     * steps, closing a message, then stuck-board keys or picking and undo.
     */
    public final void handleInput() {
        if (canvas.isPaused())
            return;
        if (loading || inputLocked) {
            return;
        }
        switch (gameState) {
            case 0:
                // SOFT_RIGHT is tested before the pause and slide guards, so it works even while
                // paused or during the slide. On a stuck board outside the tutorial it opens
                // MainMenuScreen with 7 without saving; otherwise exitToMenu saves first.
                if (KeyInput.pressed(SOFT_RIGHT)) {
                    if (!levelFinished) {
                        if (gameMode != 3 && (noFreePair || noMovesLeft)) {
                            canvas.changeScreen(new MainMenuScreen(canvas, 7, gameMode, levelIndex));
                            canvas.repaint();
                            return;
                        }
                        exitToMenu();
                    }
                    break;
                }

                if (paused) {
                    break;
                }

                if (animating) {
                    // Skips the slide-in: every moving piece jumps home and the same finishing
                    // steps as at the natural end of the slide in update run here.
                    if (KeyInput.held(CENTER) || KeyInput.pressed(SOFT_LEFT)) {
                        for (int i = 0; i < movingCount; ++i) {
                            pieceDrawX[movingIndex[i]] = pieceHomeX[movingIndex[i]];
                            pieceDrawY[movingIndex[i]] = pieceHomeY[movingIndex[i]];
                        }

                        updateUncovered();
                        if (stage == 1 && subStage == 0) {
                            lockAllPieces();
                        }

                        lastTickTime = System.currentTimeMillis();
                        if (gameMode != 3 && gameMode != 2) {
                            hintTimeMs = 15000;
                        }

                        if (gameMode != 3) {
                            checkForStuck();
                        }

                        animating = false;
                    }
                    break;
                }

                // Tutorial: each step accepts either a pick, taken only while a selection slot is
                // free, or a confirm that advances the script text.
                if (gameMode == 3) {
                    switch (stage) {
                        case 0:
                            switch (subStage) {
                                case 3:
                                case 4:
                                    if ((KeyInput.held(CENTER) || KeyInput.pressed(SOFT_LEFT)) && (selectedPieces[0] == -128 || selectedPieces[1] == -128)) {
                                        selectPiece(cursorX, cursorY);
                                    }
                                    break;
                                default:
                                    if (KeyInput.held(CENTER) || KeyInput.pressed(SOFT_LEFT)) {
                                        advanceTutorialStep();
                                    }
                                    break;
                            }
                            break;
                        case 1:
                            switch (subStage) {
                                case 0:
                                    if (KeyInput.held(CENTER) || KeyInput.pressed(SOFT_LEFT)) {
                                        advanceTutorialStep();
                                    }
                                    break;
                                case 1:
                                    if ((KeyInput.held(CENTER) || KeyInput.pressed(SOFT_LEFT)) && (selectedPieces[0] == -128 || selectedPieces[1] == -128)) {
                                        selectPiece(cursorX, cursorY);
                                    }
                                    break;
                                case 2:
                                    if (matchedCount < 12) {
                                        if ((KeyInput.held(CENTER) || KeyInput.pressed(SOFT_LEFT)) && (selectedPieces[0] == -128 || selectedPieces[1] == -128)) {
                                            selectPiece(cursorX, cursorY);
                                        }
                                    } else if (KeyInput.held(CENTER) || KeyInput.pressed(SOFT_LEFT)) {
                                        advanceTutorialStep();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            if ((KeyInput.held(CENTER) || KeyInput.pressed(SOFT_LEFT)) && (selectedPieces[0] == -128 || selectedPieces[1] == -128)) {
                                selectPiece(cursorX, cursorY);
                            }
                            break;
                        case 3:
                            switch (subStage) {
                                // In stage 3 step 1 the star key undoes the last match and moves
                                // on to the next step.
                                case 1:
                                    if (KeyInput.pressed(KEY_STAR)) {
                                        undoLastMatch();
                                        advanceTutorialStep();
                                    }
                                    break;
                                default:
                                    if ((KeyInput.held(CENTER) || KeyInput.pressed(SOFT_LEFT)) && (selectedPieces[0] == -128 || selectedPieces[1] == -128)) {
                                        selectPiece(cursorX, cursorY);
                                    }
                                    break;
                            }
                            break;
                        case 4:
                            switch (subStage) {
                                case 0:
                                    if ((KeyInput.held(CENTER) || KeyInput.pressed(SOFT_LEFT)) && (selectedPieces[0] == -128 || selectedPieces[1] == -128)) {
                                        selectPiece(cursorX, cursorY);
                                    }
                                    break;
                                case 1:
                                    // Confirm calls advanceTutorialStep before the finish flag is
                                    // set, and afterwards cuts the exit delay to one frame.
                                    if (KeyInput.held(CENTER) || KeyInput.pressed(SOFT_LEFT)) {
                                        if (!levelFinished) {
                                            advanceTutorialStep();
                                        } else if (delayTicks > 1) {
                                            delayTicks = 1;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (messageShown && !noFreePair) {
                    if (KeyInput.held(CENTER) || KeyInput.pressed(SOFT_LEFT)) {
                        if (!levelFinished) {
                            closeMessage();
                        } else if (delayTicks > 1) {
                            delayTicks = 1;
                        }
                    }
                } else if (!levelFinished && busyDepth == 0) {
                    // Stuck board: SOFT_LEFT deals and lays out the level afresh, and the star key
                    // shuffles while a pair remains somewhere.
                    if (noFreePair) {
                        if (KeyInput.pressed(SOFT_LEFT)) {
                            // Restart: resetLevel clears the score and deals new faces, then the
                            // board builds a new draw order and slides in again from the bottom.
                            ++busyDepth;
                            resetLevel();
                            if (gameMode == 3) {
                                levelScore = 0;
                                stage = 0;
                                subStage = 0;
                                setupPanels();
                                lockAllPieces();
                                stageTimer = 240;
                                messageShown = true;
                                hideLowerLayers();
                            } else {
                                closeMessage();
                                messageShown = false;
                            }

                            clearSelection();
                            resetMoveState();
                            createMessageBox();
                            layoutMessage();
                            paused = false;
                            buildDrawOrder();
                            layoutPieces();
                            --busyDepth;
                        }

                        // Each shuffle counts against the star cap; mode 2 has no shuffle.
                        if (!noMovesLeft && KeyInput.pressed(KEY_STAR) && gameMode != 2) {
                            ++shuffleCount;
                            shufflePieces();
                        }
                    } else {
                        // Picks the piece under the cursor hotspot; matching blocks a new pick
                        // while a match is being applied.
                        if ((KeyInput.held(CENTER) || KeyInput.pressed(SOFT_LEFT)) && !inputLocked && !matching) {
                            selectPiece(cursorX, cursorY);
                        }

                        // Undo stays available until the board is cleared; undoLastMatch itself
                        // checks the history and the undo limit.
                        if (KeyInput.pressed(KEY_STAR) && gameMode != 2 && matchedCount < pieceCount) {
                            undoLastMatch();
                        }
                    }
                }
                break;
            case 1:
                // Results: confirm first finishes a running count-up at its final value, otherwise
                // advances a step at once instead of waiting out messageTimer, and at step 8
                // stores the records and leaves.
                if (KeyInput.held(CENTER) || KeyInput.pressed(SOFT_LEFT)) {

                    if (inputLocked)
                        break;

                    // Jumps the current count to its target; for the stars it also plays a single
                    // burst.
                    if (countingUp) {
                        countingUp = false;

                        switch (resultStep) {
                            case 1:
                                displayedPairs = pairsMatched;
                                break;
                            case 3:
                                displayedUndos = undosUsed;
                                break;
                            case 5:
                                displayedTime = elapsedMs;
                                break;
                            case 6:
                                displayedStars = starsEarned;
                                burstAtStars();
                                break;
                            default:
                                break;
                        }

                        break;
                    }

                    if (resultStep == 8) {

                        // A new score record goes to the per-difficulty score store, record 5, 6
                        // or 7 for modes 0, 1 and 2, created when missing; the tutorial has no
                        // branch here.
                        if (levelScore > bestLevelScore) {
                            switch (gameMode) {
                                case 0:
                                    RecordStores.openRecord(5);
                                    if (!RecordStores.records[5].exists()) {
                                        RecordStores.records[5].create();
                                    }

                                    RecordStores.scoresEasy.saveScore(levelIndex, levelScore);
                                    RecordStores.records[5].save();
                                    RecordStores.closeRecord(5);
                                    break;
                                case 1:
                                    RecordStores.openRecord(6);
                                    if (!RecordStores.records[6].exists()) {
                                        RecordStores.records[6].create();
                                    }

                                    RecordStores.scoresMedium.saveScore(levelIndex, levelScore);
                                    RecordStores.records[6].save();
                                    RecordStores.closeRecord(6);
                                    break;
                                case 2:
                                    RecordStores.openRecord(7);
                                    if (!RecordStores.records[7].exists()) {
                                        RecordStores.records[7].create();
                                    }

                                    RecordStores.scoresHard.saveScore(levelIndex, levelScore);
                                    RecordStores.records[7].save();
                                    RecordStores.closeRecord(7);
                                    break;
                                default:
                                    break;
                            }
                            System.out.println("SAVED NEW BEST SCORE");
                        }

                        // The star record is written to the same store as the score record.
                        if (starsEarned > bestStars) {
                            switch (gameMode) {
                                case 0:
                                    RecordStores.openRecord(5);
                                    if (!RecordStores.records[5].exists()) {
                                        RecordStores.records[5].create();
                                    }

                                    RecordStores.scoresEasy.setStars(levelIndex, starsEarned);
                                    RecordStores.records[5].save();
                                    RecordStores.closeRecord(5);
                                    break;
                                case 1:
                                    RecordStores.openRecord(6);
                                    if (!RecordStores.records[6].exists()) {
                                        RecordStores.records[6].create();
                                    }

                                    RecordStores.scoresMedium.setStars(levelIndex, starsEarned);
                                    RecordStores.records[6].save();
                                    RecordStores.closeRecord(6);
                                    break;
                                case 2:
                                    RecordStores.openRecord(7);
                                    if (!RecordStores.records[7].exists()) {
                                        RecordStores.records[7].create();
                                    }

                                    RecordStores.scoresHard.setStars(levelIndex, starsEarned);
                                    RecordStores.records[7].save();
                                    RecordStores.closeRecord(7);
                                    break;
                                default:
                                    break;
                            }
                            System.out.println("SAVED NEW BEST SCORE");
                        }

                        // Unlocks levelIndex + 1 only when levelIndex is below 49 and that level
                        // is still locked in the store for this mode.
                        ++busyDepth;
                        switch (gameMode) {
                            case 0:
                                RecordStores.openRecord(5);
                                if (!RecordStores.records[5].exists()) {
                                    RecordStores.records[5].create();
                                }

                                if (levelIndex < 49
                                        && RecordStores.scoresEasy.isLocked(levelIndex + 1)) {
                                    RecordStores.scoresEasy.unlock(levelIndex + 1);
                                    System.out.println("UNLOCKED NEW LEVEL");
                                }

                                RecordStores.records[5].save();
                                RecordStores.closeRecord(5);
                                break;
                            case 1:
                                RecordStores.openRecord(6);
                                if (!RecordStores.records[6].exists()) {
                                    RecordStores.records[6].create();
                                }

                                if (levelIndex < 49
                                        && RecordStores.scoresMedium.isLocked(levelIndex + 1)) {
                                    RecordStores.scoresMedium.unlock(levelIndex + 1);
                                    System.out.println("UNLOCKED NEW LEVEL");
                                }

                                RecordStores.records[6].save();
                                RecordStores.closeRecord(6);
                                break;
                            case 2:
                                RecordStores.openRecord(7);
                                if (!RecordStores.records[7].exists()) {
                                    RecordStores.records[7].create();
                                }

                                if (levelIndex < 49
                                        && RecordStores.scoresHard.isLocked(levelIndex + 1)) {
                                    RecordStores.scoresHard.unlock(levelIndex + 1);
                                    System.out.println("UNLOCKED NEW LEVEL");
                                }

                                RecordStores.records[7].save();
                                RecordStores.closeRecord(7);
                                break;
                            default:
                                break;
                        }

                        --busyDepth;

                        // The finished game is removed from the resume store before MainMenuScreen
                        // opens with 7, the mode and levelIndex + 1.
                        deleteSavedGame();
                        canvas.changeScreen(new MainMenuScreen(canvas,
                                7, gameMode, levelIndex + 1));
                        canvas.repaint();
                        break;
                    }

                    advanceResultState();
                }

                break;
            default:
                break;
        }

    }

    /**
     * Returns the cursor to its idle frame after a pick has set it to 1.
     */
    public final void confirmSelection() {
        cursorFrame = 0;
    }

    /**
     * Stops updates, saves the running game to the resume store of its mode, and opens
     * MainMenuScreen with 8, the mode and the current level.
     */
    private void exitToMenu() {
        paused = true;
        saveGame();
        canvas.changeScreen(new MainMenuScreen(canvas, 8, gameMode, levelIndex));
        canvas.repaint();
    }

    public final void unload() {
        AssetLoader.unloadAll();
        GameView.audioManager.stopAll();
    }

    /**
     * Prepares the screen: starts the game music unless the view is paused, loads fonts, images,
     * sprites and strings, derives speeds from the screen size, then restores a saved game or
     * deals a new one. Order matters: positions need layer offsets, slots, grid bounds and the top
     * layer, and the draw order is built last.
     */
    public final void load() {
        // Blocks handleInput until the board is fully built.
        loading = true;
        if (!canvas.isPaused()) {
            GameView.audioManager.stopAll();
            GameView.audioManager.play(GameConfig.trackGame, -1);
        }

        Effects.clear();
        AssetLoader.loadScript(0);
        // 0 = standard, 1 = small
        AssetLoader.loadFonts(new int[]{0, 1});

        font = AssetLoader.fonts[0];
        smallFont = AssetLoader.fonts[1];

        AssetLoader.loadUiImages(new int[]{3, 2, 4});
        background = AssetLoader.images[3];
        buttonImage = AssetLoader.images[4];
        AssetLoader.loadSprites(new int[]{1, 9, 5, 12, 15, 14, 13, 6});
        iconSprite = AssetLoader.sprites[1];
        frameSprite = AssetLoader.sprites[5];
        levelIconSprite = AssetLoader.sprites[12];
        overlaySprite = AssetLoader.sprites[15];
        pieceSprite = AssetLoader.sprites[14];
        markerSprite = AssetLoader.sprites[13];
        particleSprite = AssetLoader.sprites[6];
        AssetLoader.loadSprite(0);
        cursorSprite = AssetLoader.sprites[0];
        resultStep = 0;
        starDelay = 0;
        paused = false;
        headerHeight = DisplayProfile.getSoftKeyBarHeight();
        scrollStep = pieceSprite.getWidth() / 4;
        if (scrollStep < 1) {
            scrollStep = 1;
        }

        // Slide speed and particle spread scale with the shorter screen side. A 240-pixel-wide
        // portrait screen gives animShift 4, about 16 pixels per frame, and particleRange 40; a
        // 480-pixel one gives 480 / 96 = 5.
        if (GameView.screenWidth <= GameView.screenHeight) {
            if (GameView.screenWidth >= 480) {
                animShift = GameView.screenWidth / 96;
            } else {
                animShift = GameView.screenWidth / 60;
            }
            particleRange = GameView.screenWidth / 6;
        } else {
            animShift = GameView.screenHeight / 60;
            particleRange = GameView.screenHeight / 6;
        }

        // Clears every pop-up slot so none carries over into this level.
        for (int i = 0; i < floatTimers.length; i++) {
            floatTimers[i] = 0;
            floatValues[i] = 0;
            floatXs[i] = 0;
            floatYs[i] = 0;
        }

        multiplierLabel = AssetLoader.scripts[0].getString(127);
        pairsLabel = AssetLoader.scripts[0].getString(39);
        undosLabel = AssetLoader.scripts[0].getString(40);
        timeLabel = AssetLoader.scripts[0].getString(41);
        titleText = AssetLoader.scripts[0].getString(42);
        bestLabel = AssetLoader.scripts[0].getString(44);
        newBestText = AssetLoader.scripts[0].getString(43);

        // Tries to restore the running game of this mode from its resume store: 1, 2 or 3 for the
        // difficulty modes, 4 for the tutorial. When no record can be read, hasState stays false
        // and a new game is dealt.
        ++busyDepth;
        boolean hasState = false;
        switch (gameMode) {
            case 0:
                LevelRecord savedEasy = null;
                RecordStores.openRecord(1);
                if (!RecordStores.records[1].exists()) {
                    RecordStores.records[1].create();
                }

                if (RecordStores.records[1].load()) {
                    savedEasy = RecordStores.savedEasy.getRecord();
                }
                RecordStores.closeRecord(1);

                // Copies every saved scalar and array; the arrays are sized from the saved
                // pieceCount.
                if (savedEasy != null) {
                    levelIndex = savedEasy.levelIndex;
                    pairsMatched = savedEasy.pairsMatched;
                    score = savedEasy.score;
                    elapsedMs = savedEasy.elapsedMs;
                    timeLimit = savedEasy.timeLimit;
                    matchedCount = savedEasy.matchedCount;
                    pieceCount = savedEasy.pieceCount;
                    gameState = savedEasy.gameState;
                    streakStep = savedEasy.streakStep;
                    streakTimeMs = savedEasy.streakTimeMs;
                    multiplier = savedEasy.multiplier;
                    resultStep = savedEasy.resultStep;
                    levelScore = savedEasy.levelScore;
                    undosUsed = savedEasy.undosUsed;
                    bestStreak = savedEasy.bestStreak;
                    starsEarned = savedEasy.starsEarned;
                    displayedPairs = savedEasy.displayedPairs;
                    displayedUndos = savedEasy.displayedUndos;
                    displayedTime = savedEasy.displayedTime;
                    displayedTotal = savedEasy.displayedTotal;
                    displayedStars = savedEasy.displayedStars;
                    shuffleCount = savedEasy.shuffleCount;
                    pieceType = new byte[pieceCount];
                    matchHistory = new int[pieceCount];
                    pieceActive = new byte[pieceCount];
                    selectedPieces = new int[2];
                    selectedTypes = new byte[2];
                    hintPieces = new int[2];

                    for (int i = 0; i < pieceCount; ++i) {
                        pieceType[i] = savedEasy.pieceType[i];
                    }

                    for (int i = 0; i < pieceCount; ++i) {
                        matchHistory[i] = savedEasy.matchHistory[i];
                    }

                    for (int i = 0; i < pieceCount; ++i) {
                        pieceActive[i] = savedEasy.pieceActive[i];
                    }

                    for (int i = 0; i < 2; ++i) {
                        selectedPieces[i] = savedEasy.selectedPieces[i];
                    }

                    for (int i = 0; i < 2; ++i) {
                        selectedTypes[i] = savedEasy.selectedTypes[i];
                    }

                    for (int i = 0; i < 2; ++i) {
                        hintPieces[i] = savedEasy.hintPieces[i];
                    }

                    noFreePair = savedEasy.noFreePair;
                    noMovesLeft = savedEasy.noMovesLeft;
                    hintActive = savedEasy.hintActive;
                    messageShown = savedEasy.messageShown;
                    levelFinished = savedEasy.levelFinished;
                    newBestScore = savedEasy.newBestScore;
                    newBestStars = savedEasy.newBestStars;
                    hasState = true;
                }
                break;
            case 1:
                LevelRecord savedMedium = null;
                RecordStores.openRecord(2);
                if (!RecordStores.records[2].exists()) {
                    RecordStores.records[2].create();
                }

                if (RecordStores.records[2].load()) {
                    savedMedium = RecordStores.savedMedium.getRecord();
                }
                RecordStores.closeRecord(2);

                if (savedMedium != null) {
                    levelIndex = savedMedium.levelIndex;
                    pairsMatched = savedMedium.pairsMatched;
                    score = savedMedium.score;
                    elapsedMs = savedMedium.elapsedMs;
                    timeLimit = savedMedium.timeLimit;
                    matchedCount = savedMedium.matchedCount;
                    pieceCount = savedMedium.pieceCount;
                    gameState = savedMedium.gameState;
                    streakStep = savedMedium.streakStep;
                    streakTimeMs = savedMedium.streakTimeMs;
                    multiplier = savedMedium.multiplier;
                    resultStep = savedMedium.resultStep;
                    levelScore = savedMedium.levelScore;
                    undosUsed = savedMedium.undosUsed;
                    bestStreak = savedMedium.bestStreak;
                    starsEarned = savedMedium.starsEarned;
                    displayedPairs = savedMedium.displayedPairs;
                    displayedUndos = savedMedium.displayedUndos;
                    displayedTime = savedMedium.displayedTime;
                    displayedTotal = savedMedium.displayedTotal;
                    displayedStars = savedMedium.displayedStars;
                    shuffleCount = savedMedium.shuffleCount;
                    pieceType = new byte[pieceCount];
                    matchHistory = new int[pieceCount];
                    pieceActive = new byte[pieceCount];
                    selectedPieces = new int[2];
                    selectedTypes = new byte[2];
                    hintPieces = new int[2];

                    for (int i = 0; i < pieceCount; ++i) {
                        pieceType[i] = savedMedium.pieceType[i];
                    }

                    for (int i = 0; i < pieceCount; ++i) {
                        matchHistory[i] = savedMedium.matchHistory[i];
                    }

                    for (int i = 0; i < pieceCount; ++i) {
                        pieceActive[i] = savedMedium.pieceActive[i];
                    }

                    for (int i = 0; i < 2; ++i) {
                        selectedPieces[i] = savedMedium.selectedPieces[i];
                    }

                    for (int i = 0; i < 2; ++i) {
                        selectedTypes[i] = savedMedium.selectedTypes[i];
                    }

                    for (int i = 0; i < 2; ++i) {
                        hintPieces[i] = savedMedium.hintPieces[i];
                    }


                    noFreePair = savedMedium.noFreePair;
                    noMovesLeft = savedMedium.noMovesLeft;
                    hintActive = savedMedium.hintActive;
                    messageShown = savedMedium.messageShown;
                    levelFinished = savedMedium.levelFinished;
                    newBestScore = savedMedium.newBestScore;
                    newBestStars = savedMedium.newBestStars;
                    hasState = true;
                }
                break;
            case 2:
                LevelRecord savedHard = null;
                RecordStores.openRecord(3);
                if (!RecordStores.records[3].exists()) {
                    RecordStores.records[3].create();
                }

                if (RecordStores.records[3].load()) {
                    savedHard = RecordStores.savedHard.getRecord();
                }
                RecordStores.closeRecord(3);

                if (savedHard != null) {
                    levelIndex = savedHard.levelIndex;
                    pairsMatched = savedHard.pairsMatched;
                    score = savedHard.score;
                    elapsedMs = savedHard.elapsedMs;
                    timeLimit = savedHard.timeLimit;
                    matchedCount = savedHard.matchedCount;
                    pieceCount = savedHard.pieceCount;
                    gameState = savedHard.gameState;
                    streakStep = savedHard.streakStep;
                    streakTimeMs = savedHard.streakTimeMs;
                    multiplier = savedHard.multiplier;
                    resultStep = savedHard.resultStep;
                    levelScore = savedHard.levelScore;
                    undosUsed = savedHard.undosUsed;
                    bestStreak = savedHard.bestStreak;
                    starsEarned = savedHard.starsEarned;
                    displayedPairs = savedHard.displayedPairs;
                    displayedUndos = savedHard.displayedUndos;
                    displayedTime = savedHard.displayedTime;
                    displayedTotal = savedHard.displayedTotal;
                    displayedStars = savedHard.displayedStars;
                    shuffleCount = savedHard.shuffleCount;
                    pieceType = new byte[pieceCount];
                    matchHistory = new int[pieceCount];
                    pieceActive = new byte[pieceCount];
                    selectedPieces = new int[2];
                    selectedTypes = new byte[2];
                    hintPieces = new int[2];

                    for (int i = 0; i < pieceCount; ++i) {
                        pieceType[i] = savedHard.pieceType[i];
                    }

                    for (int i = 0; i < pieceCount; ++i) {
                        matchHistory[i] = savedHard.matchHistory[i];
                    }

                    for (int i = 0; i < pieceCount; ++i) {
                        pieceActive[i] = savedHard.pieceActive[i];
                    }

                    for (int i = 0; i < 2; ++i) {
                        selectedPieces[i] = savedHard.selectedPieces[i];
                    }

                    for (int i = 0; i < 2; ++i) {
                        selectedTypes[i] = savedHard.selectedTypes[i];
                    }

                    for (int i = 0; i < 2; ++i) {
                        hintPieces[i] = savedHard.hintPieces[i];
                    }


                    noFreePair = savedHard.noFreePair;
                    noMovesLeft = savedHard.noMovesLeft;
                    hintActive = savedHard.hintActive;
                    messageShown = savedHard.messageShown;
                    levelFinished = savedHard.levelFinished;
                    newBestScore = savedHard.newBestScore;
                    newBestStars = savedHard.newBestStars;
                    hasState = true;
                }
                break;
            case 3:
                ConfigRecord savedTutorial = null;
                RecordStores.openRecord(4);
                if (!RecordStores.records[4].exists()) {
                    RecordStores.records[4].create();
                }

                // The tutorial keeps a single ConfigRecord as the first element of the store's
                // list.
                if (RecordStores.records[4].load()) {
                    savedTutorial = RecordStores.savedTutorial.records.size() > 0
                            ? (ConfigRecord) RecordStores.savedTutorial.records.firstElement() : null;
                }
                RecordStores.closeRecord(4);

                // The tutorial snapshot holds fewer fields than the level snapshot: no level
                // index, score, undo data or stuck flags.
                if (savedTutorial != null) {
                    stage = savedTutorial.stage;
                    subStage = savedTutorial.subStage;
                    stageTimer = savedTutorial.stageTimer;
                    pairsMatched = savedTutorial.pairsMatched;
                    elapsedMs = savedTutorial.elapsedMs;
                    matchedCount = savedTutorial.matchedCount;
                    pieceCount = savedTutorial.pieceCount;
                    gameState = savedTutorial.gameState;
                    streakStep = savedTutorial.streakStep;
                    streakTimeMs = savedTutorial.streakTimeMs;
                    multiplier = savedTutorial.multiplier;
                    pieceType = new byte[pieceCount];
                    matchHistory = new int[pieceCount];
                    pieceActive = new byte[pieceCount];
                    selectedPieces = new int[2];
                    selectedTypes = new byte[2];
                    hintPieces = new int[2];

                    for (int i = 0; i < pieceCount; ++i) {
                        pieceType[i] = savedTutorial.pieceType[i];
                    }

                    for (int i = 0; i < pieceCount; ++i) {
                        matchHistory[i] = savedTutorial.matchHistory[i];
                    }

                    for (int i = 0; i < pieceCount; ++i) {
                        pieceActive[i] = savedTutorial.pieceActive[i];
                    }

                    for (int i = 0; i < 2; ++i) {
                        selectedPieces[i] = savedTutorial.selectedPieces[i];
                    }

                    for (int i = 0; i < 2; ++i) {
                        selectedTypes[i] = savedTutorial.selectedTypes[i];
                    }

                    for (int i = 0; i < 2; ++i) {
                        hintPieces[i] = savedTutorial.hintPieces[i];
                    }

                    hintActive = savedTutorial.hintActive;
                    messageShown = savedTutorial.messageShown;
                    levelFinished = savedTutorial.levelFinished;
                    hasState = true;
                }
                break;
            default:
                break;
        }

        --busyDepth;
        boolean shouldLoad;
        if (hasState) {
            System.out.println("GAME LOADED");
            shouldLoad = true;
        } else {
            System.out.println("GAME NOT LOADED");
            shouldLoad = false;
        }

        if (shouldLoad) {
            // Resumed game: reload the board geometry and timing. setupTimers recomputes timeLimit
            // and the star thresholds from the piece count, replacing the saved timeLimit.
            // Screen-space arrays are rebuilt because they are not part of the save.
            loadPieceData();
            setupTimers();
            pieceFrame = new byte[pieceCount];
            pieceUncovered = new byte[pieceCount];
            pieceHomeX = new int[pieceCount];
            pieceHomeY = new int[pieceCount];
            pieceDrawX = new int[pieceCount];
            pieceDrawY = new int[pieceCount];
            movingIndex = new int[pieceCount];
            drawOrder = new int[pieceCount];

            for (int i = 0; i < pieceCount; ++i) {
                pieceFrame[i] = -128;
                pieceUncovered[i] = -128;
                pieceHomeX[i] = -128;
                pieceHomeY[i] = -128;
                pieceDrawX[i] = -128;
                pieceDrawY[i] = -128;
                movingIndex[i] = -128;
                drawOrder[i] = -128;
            }

            loadBestScores();
            computeLayerOffsets();
            layoutSlots();
            computeGridBounds();
            computeMaxLayer();
            computePieceScreenPositions();
            centerCursor();
            // A resumed tutorial rebuilds its banner and re-locks the pieces its current step
            // keeps locked.
            if (gameMode == 3) {
                setupPanels();
                messageShown = true;
                updateUncovered();
                if (stage == 0 && subStage == 0) {
                    lockAllPieces();
                    stageTimer = 240;
                } else if (stage == 1) {
                    if (subStage == 0) {
                        lockAllPieces();
                    }

                    // Stage 1 step 1 is the timed step, so its clock base restarts now.
                    if (subStage == 1) {
                        lastTickTime = System.currentTimeMillis();
                    }
                }

                hideLowerLayers();
            } else {
                messageShown = false;
            }

            // A multiplier above 1 was saved in the middle of a combo, so the combo resumes.
            if (multiplier > 1) {
                streakActive = true;
            }

            createMessageBox();
            layoutMessage();
            resetHints();
            // A finished level gets its result rows laid out here, before update moves on to the
            // results branch.
            if (levelFinished) {
                layoutResultPanels();
            }

            // Even a resumed board slides in from the bottom.
            layoutPieces();
        } else {
            // New game: faces undealt, every piece active, every other per-piece entry empty, and
            // no selection or hint.
            loadPieceData();
            setupTimers();
            gameState = 0;
            pieceType = new byte[pieceCount];
            pieceActive = new byte[pieceCount];
            matchHistory = new int[pieceCount];
            pieceFrame = new byte[pieceCount];
            pieceUncovered = new byte[pieceCount];
            pieceHomeX = new int[pieceCount];
            pieceHomeY = new int[pieceCount];
            pieceDrawX = new int[pieceCount];
            pieceDrawY = new int[pieceCount];
            movingIndex = new int[pieceCount];
            drawOrder = new int[pieceCount];
            selectedPieces = new int[2];
            selectedTypes = new byte[2];
            hintPieces = new int[2];

            for (int i = 0; i < pieceCount; ++i) {
                pieceType[i] = -128;
                pieceActive[i] = 1;
                matchHistory[i] = -128;
                pieceFrame[i] = -128;
                pieceUncovered[i] = -128;
                pieceHomeX[i] = -128;
                pieceHomeY[i] = -128;
                pieceDrawX[i] = -128;
                pieceDrawY[i] = -128;
                movingIndex[i] = -128;
                drawOrder[i] = -128;
            }

            for (int i = 0; i < 2; ++i) {
                selectedPieces[i] = -128;
                selectedTypes[i] = -128;
                hintPieces[i] = -128;
            }

            loadBestScores();
            computeLayerOffsets();
            layoutSlots();
            computeGridBounds();
            computeMaxLayer();
            computePieceScreenPositions();
            centerCursor();
            // resetLevel deals the faces after the positions exist; the tutorial branch then
            // starts at stage 0 step 0 with every piece locked, a 240-frame timer and its lower
            // layers hidden.
            resetLevel();
            if (gameMode == 3) {
                levelScore = 0;
                stage = 0;
                subStage = 0;
                setupPanels();
                lockAllPieces();
                stageTimer = 240;
                messageShown = true;
                hideLowerLayers();
            } else {
                messageShown = false;
            }

            clearSelection();
            resetMoveState();
            createMessageBox();
            layoutMessage();
            layoutPieces();
        }

        // Both paths end here, since the draw order depends only on the grid and layer data that
        // loadPieceData has just set.
        buildDrawOrder();
        loading = false;
    }

    /**
     * Derives the time limit, star thresholds, undo limit and blocked-piece marking from the piece
     * count and mode. For 144 pieces in mode 0: timeLimit = 144 * 6000 + 12000 = 876000 ms, three
     * stars up to 292000 ms, two up to 584000 ms, one up to 788400 ms, and 144 / 16 = 9 undos plus
     * 2 = 11.
     */
    private void setupTimers() {
        timeLimit = pieceCount * 1000 * 6;
        switch (gameMode) {
            case 0:
                timeLimit += 12000;
                break;
            case 1:
                timeLimit += 6000;
                break;
            default:
                break;
        }

        oneStarTime = timeLimit - timeLimit / 10;
        twoStarTime = timeLimit - timeLimit / 3;
        threeStarTime = timeLimit / 3;
        lastTickTime = System.currentTimeMillis();
        // The undo limit is one per 16 pieces, clamped to 3..9 before the mode adjustment; mode 2
        // ends with 0 undos and blocked pieces left unmarked.
        undoLimit = pieceCount / 16;
        if (undoLimit < 3) {
            undoLimit = 3;
        } else if (undoLimit > 9) {
            undoLimit = 9;
        }
        showHints = true;
        switch (gameMode) {
            case 0:
                undoLimit += 2;
                return;
            case 1:
                return;
            case 2:
                undoLimit = 0;
                showHints = false;
                break;
            default:
                break;
        }

    }

    /**
     * Chooses per-layer pixel shifts and a row-height trim for the known piece sprite heights;
     * other heights use a fifteenth of the height and no trim. For a 34-pixel sprite a piece one
     * layer up is drawn 2 pixels further left and 2 higher.
     */
    private void computeLayerOffsets() {
        switch (pieceSprite.getHeight()) {
            case 16:
                layerOffsetX = 1;
                layerOffsetY = layerOffsetX;
                layerShiftY = 0;
                return;
            case 24:
                layerOffsetX = 1;
                layerOffsetY = layerOffsetX;
                layerShiftY = 2;
                return;
            case 34:
                layerOffsetX = 2;
                layerOffsetY = layerOffsetX;
                layerShiftY = 3;
                return;
            case 46:
                layerOffsetX = 3;
                layerOffsetY = layerOffsetX - 1;
                layerShiftY = 4;
                return;
            case 52:
                layerOffsetX = 3;
                layerOffsetY = layerOffsetX + 1;
                layerShiftY = 4;
                return;
            case 68:
                layerOffsetX = 4;
                layerOffsetY = layerOffsetX - 1;
                layerShiftY = 6;
                return;
            default:
                layerOffsetX = pieceSprite.getHeight() / 15;
                layerOffsetY = layerOffsetX;
                layerShiftY = 0;
                return;
        }

    }

    /**
     * Builds the tutorial banner box: 7/8 of the screen width, wider on narrow portrait screens
     * and wider still when the language is German, placed just under the header with less gap on
     * short screens. createMessageText then sets its height and final position for the first text.
     */
    private void setupPanels() {
        int width = GameView.screenWidth - (GameView.screenWidth >> 3);
        if (GameView.screenWidth < GameView.screenHeight) {
            if (GameView.screenWidth < 240) {
                width = GameView.screenWidth - (GameView.screenWidth >> 4);
            }

            if (AssetLoader.language.compareTo("de") == 0) {
                if (GameView.screenWidth < 240) {
                    width = GameView.screenWidth - (GameView.screenWidth >> 5);
                } else {
                    width = GameView.screenWidth - (GameView.screenWidth >> 4);
                }
            }
        }

        // Initial height is six and a half lines, and at least two frame tiles, the least
        // drawDialogFrame needs for a top and a bottom row.
        int height = (font.getHeight() << 2)
                + (font.getHeight() << 1) + (font.getHeight() >> 1);
        if (height < frameSprite.getHeight() << 1) {
            height = frameSprite.getHeight() << 1;
        }

        int x = (GameView.screenWidth >> 1) - (width >> 1);
        int y = headerHeight + (font.getHeight() >> 2);
        if (GameView.screenHeight <= 160) {
            y = headerHeight - 1;
        } else if (GameView.screenHeight < 240) {
            y = headerHeight + (font.getHeight() >> 3);
        }

        dialogRect = new Rect(x, y, width, height);
        // The text area is inset by 1/32 of the screen width at each side and by an eighth of a
        // line at top and bottom.
        int padX = GameView.screenWidth >> 5;
        int padY = font.getHeight() >> 3;
        x = dialogRect.x + padX;
        y = dialogRect.y + padY;
        width = dialogRect.width - padX * 2;
        height = dialogRect.height - padY * 2;
        bannerRect = new Rect(x, y, width, height);
        bannerText = new TextWrapper(font);
        createMessageText();
    }

    /**
     * Picks the banner text for the tutorial step and fits the box to it: wrapped text plus one
     * line, at least two tiles. The box is centred on a point 3.25 lines below its top position;
     * the last step centres a 7/8-wide box on screen. For a 16-pixel font and 48 pixels of text
     * the box is 64 tall at headerHeight + 4 + 52 - 32.
     */
    private void createMessageText() {
        String text = " ";
        switch (stage) {
            case 0:
                switch (subStage) {
                    case 0:
                        text = AssetLoader.scripts[0].getString(86);
                        break;
                    case 1:
                        text = AssetLoader.scripts[0].getString(87);
                        break;
                    case 2:
                        text = AssetLoader.scripts[0].getString(88);
                        break;
                    case 3:
                        text = AssetLoader.scripts[0].getString(89);
                        break;
                    default:
                        text = AssetLoader.scripts[0].getString(91);
                        break;
                }
                break;
            case 1:
                switch (subStage) {
                    case 0:
                        text = AssetLoader.scripts[0].getString(92);
                        break;
                    case 1:
                        text = AssetLoader.scripts[0].getString(94);
                        break;
                    default:
                        // Step 2 of stage 1 and later show one of two texts at random.
                        if (Randomizer.nextInt(2) == 0) {
                            text = AssetLoader.scripts[0].getString(95);
                        } else {
                            text = AssetLoader.scripts[0].getString(96);
                        }
                        break;
                }
                break;
            case 2:
                text = AssetLoader.scripts[0].getString(97);
                break;
            case 3:
                switch (subStage) {
                    case 0:
                        text = AssetLoader.scripts[0].getString(98);
                        break;
                    case 1:
                        text = AssetLoader.scripts[0].getString(99);
                        break;
                    default:
                        text = AssetLoader.scripts[0].getString(101);
                        break;
                }
                break;
            case 4:
                switch (subStage) {
                    case 0:
                        text = AssetLoader.scripts[0].getString(102);
                        break;
                    default:
                        text = AssetLoader.scripts[0].getString(103);
                        break;
                }
                break;
            default:
                break;
        }

        bannerText.setText(text, bannerRect.width);
        int bannerTextHeight = (font.getHeight() << 1) + font.getHeight() + (font.getHeight() >> 2);

        int frameY = headerHeight + (font.getHeight() >> 2);
        if (GameView.screenHeight <= 160) {
            frameY = headerHeight - 1;
        } else if (GameView.screenHeight < 240) {
            frameY = headerHeight + (font.getHeight() >> 3);
        }

        dialogRect.height = bannerText.getTotalHeight() + font.getHeight();
        if (dialogRect.height < frameSprite.getHeight() << 1) {
            dialogRect.height = frameSprite.getHeight() << 1;
        }

        if (stage == 4 && subStage == 1) {
            dialogRect.y = (GameView.screenHeight >> 1) - (dialogRect.height >> 1);
            dialogRect.width = GameView.screenWidth - (GameView.screenWidth >> 3);
            dialogRect.x = (GameView.screenWidth >> 1) - (dialogRect.width >> 1);
        } else {
            dialogRect.y = frameY + bannerTextHeight - (dialogRect.height >> 1);
        }

        // The text area sits a quarter line inside the box top and is half a line shorter than the
        // box.
        bannerRect.y = dialogRect.y + (font.getHeight() >> 2);
        bannerRect.height = dialogRect.height - (font.getHeight() >> 1);
    }

    /**
     * Counts stageTimer down one frame per call and advances the tutorial once it reaches 0; timed
     * steps arm it with 240 frames.
     */
    private void tickTutorialWait() {
        if (stageTimer > 0) {
            stageTimer--;
            return;
        }
        advanceTutorialStep();
    }

    /**
     * Moves the tutorial to its next step, refreshes the free pieces where the step changes what
     * may be played, and loads the new text. Match-driven steps advance from matchSelected when
     * matchedCount reaches 2, 6, 12, 16, 18, 20 or 26, and stage 3 step 1 advances through the
     * undo key.
     */
    private void advanceTutorialStep() {
        switch (stage) {
            case 0:
                switch (subStage) {
                    case 0:
                        stageTimer = 0;
                        updateUncovered();
                        subStage++;
                        stageTimer = 240;
                        createMessageText();
                        return;
                    case 1:
                    case 2:
                        subStage++;
                        stageTimer = 240;
                        createMessageText();
                        return;
                    // Step 3 to 4 arms no timer, because step 4 waits for the player's matches.
                    case 3:
                        subStage++;
                        createMessageText();
                        return;
                    case 4:
                        // Into stage 1: every piece is locked while its introduction text runs for
                        // 240 frames.
                        subStage = 0;
                        stage = 1;
                        lockAllPieces();
                        stageTimer = 240;
                        createMessageText();
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (subStage) {
                    case 0:
                        // Stage 1 step 1 unlocks the board, starts a fresh combo and restarts the
                        // clock base for the timed play.
                        subStage++;
                        stageTimer = 240;
                        updateUncovered();
                        resetMoveState();
                        lastTickTime = System.currentTimeMillis();
                        createMessageText();
                        return;
                    case 1:
                        subStage++;
                        // The timer for step 2 is armed only if 12 pieces are already gone; update
                        // then waits it out before stage 2.
                        if (matchedCount == 12) {
                            stageTimer = 240;
                        }
                        createMessageText();
                        return;
                    case 2:
                        resetMoveState();
                        subStage = 0;
                        stage = 2;
                        updateUncovered();
                        stageTimer = 240;
                        createMessageText();
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                subStage = 0;
                stage = 3;
                updateUncovered();
                createMessageText();
                return;
            case 3:
                switch (subStage) {
                    case 0:
                        subStage++;
                        createMessageText();
                        return;
                    case 1:
                        subStage++;
                        createMessageText();
                        return;
                    case 2:
                        subStage = 0;
                        stage = 4;
                        updateUncovered();
                        createMessageText();
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (subStage) {
                    // Last match: mark the level finished, which starts the 240-frame exit delay,
                    // show the closing text and burst particles at the banner centre.
                    case 0:
                        subStage++;
                        finishLevel();
                        createMessageText();
                        spawnParticles(GameView.screenWidth >> 1, dialogRect.centerY(), 5, 25, 40);
                        return;
                    case 1:
                        if (delayTicks > 1) {
                            delayTicks = 1;
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Redeals the faces of the pieces still on the board so that a free matching pair exists,
     * keeping every face in play. Pairs are grouped first and given to free pieces before covered
     * ones, and if no free pair results it shuffles again. busyDepth is raised for the duration.
     */
    private void shufflePieces() {
        ++busyDepth;
        clearSelection();
        resetHints();
        resetMoveState();
        int active = 0;
        int rebuiltCount = 0;
        byte[] pool = new byte[pieceCount];
        byte[] rebuilt = new byte[pieceCount];

        int j;
        for (j = 0; j < pieceCount; ++j) {
            pool[j] = -128;
            rebuilt[j] = -128;
        }

        // Collects the faces of active pieces in index order and clears them on the board.
        for (j = 0; j < pieceCount; ++j) {
            if (pieceActive[j] != -128) {
                pool[active] = pieceType[j];
                ++active;
                pieceType[j] = -128;
            }
        }

        // put matching pairs next to each other first
        int next;
        int i;
        // Greedy pairing: each face is joined with the first other face that matches it (same kind
        // and code for kinds 0 to 4, any two of kind 5, any two of kind 6), and the two are
        // appended to rebuilt side by side.
        for (j = 0; j < active; ++j) {
            if (pool[j] != -128) {
                for (i = 0; i < active; ++i) {
                    if (pool[i] != -128 && j != i && (pieceKindIn(j, pool) == 0 && pieceKindIn(i, pool) == 0 && pool[j] == pool[i] || pieceKindIn(j, pool) == 1 && pieceKindIn(i, pool) == 1 && pool[j] == pool[i] || pieceKindIn(j, pool) == 2 && pieceKindIn(i, pool) == 2 && pool[j] == pool[i] || pieceKindIn(j, pool) == 3 && pieceKindIn(i, pool) == 3 && pool[j] == pool[i] || pieceKindIn(j, pool) == 4 && pieceKindIn(i, pool) == 4 && pool[j] == pool[i] || pieceKindIn(j, pool) == 6 && pieceKindIn(i, pool) == 6 || pieceKindIn(j, pool) == 5 && pieceKindIn(i, pool) == 5)) {
                        rebuilt[rebuiltCount] = pool[j];
                        rebuilt[rebuiltCount + 1] = pool[i];
                        rebuiltCount += 2;
                        pool[j] = -128;
                        pool[i] = -128;
                        break;
                    }
                }
            }
        }

        // Faces left without a partner follow after all pairs.
        for (j = 0; j < active; ++j) {
            if (pool[j] != -128) {
                rebuilt[rebuiltCount] = pool[j];
                ++rebuiltCount;
                pool[j] = -128;
            }
        }

        next = 0;

        // free pieces get the pairs first, covered pieces the rest
        for (i = pieceCount - 1; i >= 0; --i) {
            // Free pieces receive faces from the front of rebuilt, scanning from the highest index
            // down, so consecutive free pieces get the two halves of a pair.
            if (pieceActive[i] != -128 && pieceType[i] == -128 && pieceUncovered[i] != -128) {
                pieceType[i] = rebuilt[next];
                rebuilt[next] = -128;
                ++next;
            }
        }

        // Covered pieces take the remaining faces in the same order.
        for (i = pieceCount - 1; i >= 0; --i) {
            if (pieceActive[i] != -128 && pieceType[i] == -128 && pieceUncovered[i] == -128) {
                pieceType[i] = rebuilt[next];
                rebuilt[next] = -128;
                ++next;
            }
        }

        computeMaxLayer();
        updateUncovered();
        // Shuffles again while no free pair exists; otherwise clearStuckFlags closes the stuck
        // message and clears both flags.
        if (!hasAvailablePair()) {
            shufflePieces();
        } else {
            clearStuckFlags();
        }

        --busyDepth;
    }

    /**
     * Starts the level over: clears flags, score, tallies, selection and match history, puts every
     * piece back and deals faces. The tutorial uses the fixed faces of LookupTables.types; other
     * modes deal random pairs from the level's group counts.
     */
    private void resetLevel() {
        messageShown = false;
        noFreePair = false;
        noMovesLeft = false;
        inputLocked = false;
        matching = false;
        levelFinished = false;
        resetHints();
        resetMoveState();
        pairsMatched = 0;
        score = 0;
        levelScore = 0;
        elapsedMs = 0;
        starsEarned = 0;
        bestStreak = 0;
        undosUsed = 0;
        displayedPairs = 0;
        displayedUndos = 0;
        displayedTime = 0;
        displayedTotal = 0;
        displayedStars = 0;
        newBestScore = false;
        newBestStars = false;
        clearSelection();
        // Every piece returns to the board and the match history is emptied, so undo cannot reach
        // back past a restart.
        for (int i = 0; i < pieceCount; ++i) {
            pieceActive[i] = 1;
            matchHistory[i] = -128;
        }

        matchedCount = 0;
        shuffleCount = 0;
        computeMaxLayer();
        // The tutorial's faces come from the fixed table, one per piece, with no random dealing.
        if (gameMode == 3) {
            pieceType = new byte[pieceCount];

            for (int i = 0; i < pieceCount; ++i) {
                pieceType[i] = LookupTables.types[i];
            }
            return;
        }

        byte[] allTypes = new byte[pieceCount];

        int next;
        for (next = 0; next < pieceCount; ++next) {
            pieceType[next] = -128;
            allTypes[next] = -128;
        }

        // pair counts per tile group for this level
        byte[] group = FrameTable
                .getFrame(gameMode, levelIndex);
        next = 0;

        // group[i] is the number of pieces of group i, two per pair. Groups 0, 1 and 2 use nine
        // faces from codes 0, 16 and 25, group 3 four from 9, group 4 three from 13; groups 5 and
        // 6 give a pair two different codes, 38+2t and 39+2t or 34+2t and 35+2t, which match
        // because only their kind is compared.
        for (int i = 0; i < 7; ++i) {
            if (group[i] > 0) {
                int typeIndex = 0;
                switch (i) {
                    case 0:
                    case 1:
                    case 2:
                        typeIndex = Randomizer.nextInt(9);
                        break;
                    case 3:
                        typeIndex = Randomizer.nextInt(4);
                        break;
                    case 4:
                        typeIndex = Randomizer.nextInt(3);
                        break;
                    case 5:
                    case 6:
                        typeIndex = Randomizer.nextInt(2);
                        break;
                    default:
                        break;
                }

                // Each pass writes one pair and moves to the next face, wrapping within the group.
                // With group[3] = 4 and a random start of 3, the pairs are (12, 12) and then (9,
                // 9).
                int count = group[i] >> 1;
                for (int j = 0; j < count; ++j) {
                    switch (i) {
                        case 0:
                            allTypes[next] = (byte) typeIndex;
                            allTypes[next + 1] = allTypes[next];
                            typeIndex = (typeIndex + 1) % 9;
                            break;
                        case 1:
                            allTypes[next] = (byte) (typeIndex + 16);
                            allTypes[next + 1] = allTypes[next];
                            typeIndex = (typeIndex + 1) % 9;
                            break;
                        case 2:
                            allTypes[next] = (byte) (typeIndex + 25);
                            allTypes[next + 1] = allTypes[next];
                            typeIndex = (typeIndex + 1) % 9;
                            break;
                        case 3:
                            allTypes[next] = (byte) (typeIndex + 9);
                            allTypes[next + 1] = allTypes[next];
                            typeIndex = (typeIndex + 1) % 4;
                            break;
                        case 4:
                            allTypes[next] = (byte) (typeIndex + 13);
                            allTypes[next + 1] = allTypes[next];
                            typeIndex = (typeIndex + 1) % 3;
                            break;
                        case 5:
                            allTypes[next] = (byte) (38 + (typeIndex << 1));
                            allTypes[next + 1] = (byte) (allTypes[next] + 1);
                            typeIndex = (typeIndex + 1) % 2;
                            break;
                        case 6:
                            allTypes[next] = (byte) (34 + (typeIndex << 1));
                            allTypes[next + 1] = (byte) (allTypes[next] + 1);
                            typeIndex = (typeIndex + 1) % 2;
                            break;
                        default:
                            break;
                    }

                    next += 2;
                }
            }
        }

        next = 0;

        // deal the pairs out in random order
        for (int i = 0; i < pieceCount >> 1; ++i) {
            // Deals pairs in random order: pick a random even slot, step two slots at a time to
            // the next unused pair, copy it to the next two pieces and mark it used. The search
            // loop stops only on an unused pair, so it relies on the group counts filling every
            // slot.
            int from;

            for (from = Randomizer.nextInt(pieceCount >> 1) << 1; allTypes[from] == -128; from = (from + 2) % pieceCount) {
            }

            // partner wraps to 0 only when from is the last index, which can only happen for an
            // odd pieceCount.
            int partner = from + 1;
            if (partner == pieceCount) {
                partner = 0;
            }

            pieceType[next] = allTypes[from];
            pieceType[next + 1] = allTypes[partner];
            next += 2;
            allTypes[from] = -128;
            allTypes[partner] = -128;
        }
    }

    /**
     * Starts the slide-in: every active piece begins at the bottom centre just below the screen
     * and is queued in movingIndex in index order, while removed pieces rest at home. All pieces
     * stay locked until update or a skip key finishes the slide.
     */
    private void layoutPieces() {
        lockAllPieces();
        // The start x lies a quarter of the layer-adjusted piece width left of the screen centre.
        int halfWidth = pieceSprite.getWidth() - layerOffsetX >> 1;
        int x = (GameView.screenWidth >> 1) - (halfWidth >> 1);
        int y = GameView.screenHeight;
        pieceDrawX = new int[pieceCount];
        pieceDrawY = new int[pieceCount];
        movingIndex = new int[pieceCount];

        int i;
        for (i = 0; i < pieceCount; ++i) {
            pieceDrawX[i] = -128;
            pieceDrawY[i] = -128;
            movingIndex[i] = -128;
        }

        movingCount = 0;

        // active pieces slide in from the bottom centre
        for (i = 0; i < pieceCount; ++i) {
            if (pieceActive[i] != -128) {
                pieceDrawX[i] = x;
                pieceDrawY[i] = y;
                movingIndex[movingCount] = i;
                ++movingCount;
            } else {
                pieceDrawX[i] = pieceHomeX[i];
                pieceDrawY[i] = pieceHomeY[i];
            }
        }

        slideProgress = 0;
        slideTick = 0;
        animating = true;
    }

    /**
     * Ends any combo: step and timer cleared and the multiplier back to 1.
     */
    private void resetMoveState() {
        streakStep = 0;
        streakTimeMs = 0;
        multiplier = 1;
        streakActive = false;
    }

    /**
     * Restarting the clock base keeps the time a message was open out of elapsedMs and the combo
     * timer.
     */
    private void closeMessage() {
        messageShown = false;
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * During play, pausing saves and leaves for the menu; on the results screen it only freezes
     * and saves, so resume continues the tally.
     */
    public final void pause() {
        GameView.audioManager.stopAll();
        switch (gameState) {
            case 0:
                exitToMenu();
                return;
            case 1:
                paused = true;
                saveGame();
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the music for the current state unless the view itself is paused.
     */
    public final void resume() {
        paused = false;
        if (!canvas.isPaused()) {
            GameView.audioManager.stopAll();
            switch (gameState) {
                case 0:
                    GameView.audioManager.play(GameConfig.trackGame, -1);
                    return;
                case 1:
                    GameView.audioManager.play(GameConfig.trackResult, -1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Puts the cursor at the screen centre, lower in the tutorial: 21/32 of the height up to 220
     * pixels, 41/64 up to 480, 5/8 above; 320 pixels gives 160 + 40 + 5 = 205. The hotspot sits
     * two thirds across and a fifth down the sprite, so a 30x40 cursor uses offsets 20 and 8.
     */
    private void centerCursor() {
        if (gameMode == 3) {
            if (GameView.screenHeight <= 220) {
                cursorY = (GameView.screenHeight >> 1)
                        + (GameView.screenHeight >> 3) + (GameView.screenHeight >> 5);
            } else if (GameView.screenHeight <= 480) {
                cursorY = (GameView.screenHeight >> 1)
                        + (GameView.screenHeight >> 3) + (GameView.screenHeight >> 6);
            } else {
                cursorY = (GameView.screenHeight >> 1)
                        + (GameView.screenHeight >> 3);
            }
        } else {
            cursorY = GameView.screenHeight >> 1;
        }

        cursorX = GameView.screenWidth >> 1;
        spriteOffsetX = cursorSprite.getWidth() - cursorSprite.getWidth() / 3;
        spriteOffsetY = cursorSprite.getHeight() / 5;
        cursorFrame = 0;
    }

    /**
     * Adds the wall-clock time since lastTickTime to the clock, the combo timer and, while
     * counting down, the hint timer. A combo ends on the first call after streakTimeMs has reached
     * 8000. When the hint countdown is spent it searches a free matching pair from the highest
     * indices down, marks it and drops selections outside it; hintActive stops further searches
     * until resetHints.
     */
    private void updateTimers() {
        if (streakActive) {
            if (streakTimeMs < 8000) {
                streakTimeMs = (int) (streakTimeMs + (System.currentTimeMillis() - lastTickTime));
            } else {
                streakActive = false;
                streakTimeMs = 0;
                multiplier = 1;
            }
        }

        boolean hintFound = false;
        int i;
        if (gameMode != 3 && gameMode != 2 && !hintActive) {
            if (hintTimeMs <= 0) {
                for (i = pieceCount - 1; i >= 0; --i) {
                    if (pieceUncovered[i] != -128 && pieceActive[i] != -128) {
                        for (int j = pieceCount - 1; j >= 0; --j) {
                            if (pieceUncovered[j] != -128 && pieceActive[j] != -128 && i != j && (pieceKind(i) == 0 && pieceKind(j) == 0 && pieceType[i] == pieceType[j] || pieceKind(i) == 1 && pieceKind(j) == 1 && pieceType[i] == pieceType[j] || pieceKind(i) == 2 && pieceKind(j) == 2 && pieceType[i] == pieceType[j] || pieceKind(i) == 3 && pieceKind(j) == 3 && pieceType[i] == pieceType[j] || pieceKind(i) == 4 && pieceKind(j) == 4 && pieceType[i] == pieceType[j] || pieceKind(i) == 6 && pieceKind(j) == 6 || pieceKind(i) == 5 && pieceKind(j) == 5)) {
                                if (i != selectedPieces[0] && i != selectedPieces[1]) {
                                    hintPieces[0] = i;
                                }

                                if (j != selectedPieces[0] && j != selectedPieces[1]) {
                                    hintPieces[1] = j;
                                }

                                for (int k = 0; k < 2; ++k) {
                                    if (i != selectedPieces[k] && j != selectedPieces[k] && selectedPieces[k] != -128) {
                                        selectedPieces[k] = -128;
                                    }
                                }

                                hintFound = true;
                                break;
                            }
                        }

                        if (hintFound) {
                            break;
                        }
                    }
                }

                if (hintFound) {
                    hintActive = true;
                }
            } else {
                hintTimeMs = (int) (hintTimeMs - (System.currentTimeMillis() - lastTickTime));
            }
        }

        // lastTickTime is updated last, so every timer above measured its delta from the same
        // starting point.
        elapsedMs = (int) (elapsedMs + (System.currentTimeMillis() - lastTickTime));
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Picks the piece whose resting area contains (centerX, centerY) and applies it to the
     * selection. The first hit scanning from the top layer down ends the search, so a blocked top
     * piece hides whatever lies under it and nothing is picked. A successful pick also removes
     * that piece from a pending hint.
     */
    private void selectPiece(int centerX, int centerY) {
        inputLocked = true;
        computeMaxLayer();
        int selected = -128;

        // topmost piece under the cursor; covered pieces block but cannot be picked
        for (int layer = maxLayer; layer >= 0; --layer) {
            for (int i = 0; i < pieceCount; ++i) {
                // The pickable area excludes the layer shift and the bounds are strict, so a point
                // exactly on an edge hits nothing.
                if (pieceActive[i] != -128 && pieceLayer[i] == layer && centerX > pieceHomeX[i] && centerX < pieceHomeX[i] + (pieceSprite.getWidth() - layerOffsetX) && centerY > pieceHomeY[i] && centerY < pieceHomeY[i] + (pieceSprite.getHeight() - layerOffsetY)) {
                    if (pieceUncovered[i] != -128) {
                        selected = i;
                    }

                    // Setting layer to -128 and i to pieceCount leaves both loops after the first
                    // hit.
                    layer = -128;
                    i = pieceCount;
                }
            }
        }

        // A hint is cleared half by half as the player picks its pieces; hintActive drops once
        // both are gone, which lets updateTimers search again later.
        if (selected != -128 && (hintPieces[0] != -128 || hintPieces[1] != -128)) {
            if (selected == hintPieces[0]) {
                hintPieces[0] = -128;
            }

            if (selected == hintPieces[1]) {
                hintPieces[1] = -128;
            }

            if (hintPieces[0] == -128 && hintPieces[1] == -128 && hintActive) {
                hintActive = false;
            }
        }

        if (selected != -128) {
            cursorFrame = 1;
            byte selectedType = pieceKind(selected);
            // Selection rules: a first pick fills slot 0 and picking it again deselects it; kinds
            // 5 and 6 match any piece of the same kind, kinds 0 to 4 only the same face code. A
            // non-matching second pick replaces the selection with the new piece.
            if (selectedPieces[0] == -128) {
                selectedPieces[0] = selected;
                selectedTypes[0] = selectedType;
            } else if (selected == selectedPieces[0]) {
                selectedPieces[0] = -128;
                selectedTypes[0] = -128;
            } else if (selectedType != 0 && selectedType != 1 && selectedType != 2 && selectedType != 3 && selectedType != 4) {
                if (selectedType == 5 || selectedType == 6) {
                    if (selectedTypes[0] == selectedType) {
                        selectedPieces[1] = selected;
                        matchSelected();
                    } else {
                        selectedPieces[0] = selected;
                        selectedTypes[0] = pieceKind(selected);
                        selectedPieces[1] = -128;
                        selectedTypes[1] = -128;
                    }
                }
            } else {
                selectedPieces[1] = selected;
                if (pieceType[selectedPieces[1]] == pieceType[selectedPieces[0]]) {
                    matchSelected();
                } else {
                    selectedPieces[0] = selected;
                    selectedTypes[0] = pieceKind(selected);
                    selectedPieces[1] = -128;
                    selectedTypes[1] = -128;
                }
            }

            // Any successful pick restarts the hint countdown outside modes 2 and 3.
            if (gameMode != 3 && gameMode != 2) {
                hintTimeMs = 15000;
            }
        }

        inputLocked = false;
    }

    /**
     * Maps a face code to its kind: 0-8 is 0, 16-24 is 1, 25-33 is 2, 9-12 is 3, 13-15 is 4, 38-41
     * is 5, and any other value, -128 included, is 6.
     */
    private byte pieceKind(int index) {
        if (pieceType[index] >= 0 && pieceType[index] <= 8) {
            return 0;
        } else if (pieceType[index] >= 16 && pieceType[index] <= 24) {
            return 1;
        } else if (pieceType[index] >= 25 && pieceType[index] <= 33) {
            return 2;
        } else if (pieceType[index] >= 9 && pieceType[index] <= 12) {
            return 3;
        } else if (pieceType[index] >= 13 && pieceType[index] <= 15) {
            return 4;
        } else {
            return (byte) (pieceType[index] >= 38 && pieceType[index] <= 41
                    ? 5 : 6);
        }
    }

    /**
     * Same mapping as pieceKind applied to an arbitrary face array, used by shufflePieces on its
     * pool.
     */
    private static byte pieceKindIn(int index, byte[] types) {
        if (types[index] >= 0 && types[index] <= 8) {
            return 0;
        } else if (types[index] >= 16 && types[index] <= 24) {
            return 1;
        } else if (types[index] >= 25 && types[index] <= 33) {
            return 2;
        } else if (types[index] >= 9 && types[index] <= 12) {
            return 3;
        } else if (types[index] >= 13 && types[index] <= 15) {
            return 4;
        } else {
            return (byte) (types[index] >= 38 && types[index] <= 41
                    ? 5 : 6);
        }
    }

    /**
     * Finds the grid extents of all pieces, active or not; it reads piece 0 first, so pieceCount
     * must be at least 1.
     */
    private void computeGridBounds() {
        minGridX = pieceGridX[0];
        maxGridX = pieceGridX[0];
        minGridY = pieceGridY[0];
        maxGridY = pieceGridY[0];

        for (int i = 1; i < pieceCount; ++i) {
            if (pieceGridX[i] > maxGridX) {
                maxGridX = pieceGridX[i];
            }

            if (pieceGridX[i] < minGridX) {
                minGridX = pieceGridX[i];
            }

            if (pieceGridY[i] > maxGridY) {
                maxGridY = pieceGridY[i];
            }

            if (pieceGridY[i] < minGridY) {
                minGridY = pieceGridY[i];
            }
        }

        minGridCoord = minGridX <= minGridY ? minGridX : minGridY;
    }

    /**
     * Highest layer that still holds an active piece, 0 on an empty board.
     */
    private void computeMaxLayer() {
        maxLayer = 0;

        for (int i = 0; i < pieceCount; ++i) {
            if (pieceActive[i] != -128 && pieceLayer[i] > maxLayer) {
                maxLayer = pieceLayer[i];
            }
        }

    }

    /**
     * Computes each piece's resting position from its grid cell and layer, then shifts the whole
     * board so its bounding box is centred horizontally and its centre sits a quarter tile below
     * the screen centre.
     */
    private void computePieceScreenPositions() {
        // pieceW is half the layer-adjusted width, the pixel width of one grid column; pieceHalfH
        // is half the trimmed height, the pixel height of one grid row, one pixel more on screens
        // under 220 tall.
        int pieceW = pieceSprite.getWidth() - layerOffsetX >> 1;
        int pieceH = pieceSprite.getHeight() - layerOffsetY - layerShiftY;

        int pieceHalfH = pieceH >> 1;

        if (GameView.screenHeight < 220) {
            pieceHalfH++;
        }

        // First guess assumes a board 20 columns wide and 8 tiles high; the centring below
        // corrects it. For a 240-pixel screen and pieceW 14 this gives (240 - 280) / 2 = -20.
        boardOffsetX = (GameView.screenWidth - (pieceW * 10 << 1)) >> 1;
        boardOffsetY = (GameView.screenHeight - (pieceH << 3)) >> 1;

        if (gameMode == 3) {
            if (GameView.screenHeight <= 160) {
                boardOffsetY += GameView.screenHeight >> 6;
            } else {
                boardOffsetY += GameView.screenHeight >> 5;
            }
        }

        pieceHomeX = new int[pieceCount];
        pieceHomeY = new int[pieceCount];

        for (int i = 0; i < pieceCount; ++i) {
            pieceHomeX[i] = -128;
            pieceHomeY[i] = -128;
        }

        // higher layers are shifted up and left
        for (int i = 0; i < pieceCount; ++i) {
            // Higher layers are shifted left and up by the per-layer offsets.
            pieceHomeX[i] = boardOffsetX + pieceGridX[i] * pieceW - layerOffsetX * pieceLayer[i];

            pieceHomeY[i] = boardOffsetY + pieceGridY[i] * pieceHalfH - layerOffsetY * pieceLayer[i];
        }

        // Bounding box of the full sprites, used to find the board centre.
        int minX = GameView.screenWidth;
        int maxX = 0;
        int minY = GameView.screenHeight;
        int maxY = 0;

        for (int i = 0; i < pieceCount; ++i) {
            if (pieceHomeX[i] < minX) {
                minX = pieceHomeX[i];
            }
            if (pieceHomeX[i] + pieceSprite.getWidth() > maxX) {
                maxX = pieceHomeX[i] + pieceSprite.getWidth();
            }
            if (pieceHomeY[i] < minY) {
                minY = pieceHomeY[i];
            }
            if (pieceHomeY[i] + pieceSprite.getHeight() > maxY) {
                maxY = pieceHomeY[i] + pieceSprite.getHeight();
            }
        }

        int dx = 0;
        int dy = 0;

        int centerX = (minX + maxX) >> 1;
        int centerY = (minY + maxY) >> 1;

        int targetX = GameView.screenWidth >> 1;
        // The target centre lies a quarter tile below the screen centre, an eighth tile higher on
        // screens up to 160 tall. With minX 10 and maxX 200 the box centre is 105, so on a
        // 240-pixel screen dx = 15.
        int targetY = (GameView.screenHeight >> 1) + (pieceSprite.getHeight() >> 2);

        if (GameView.screenHeight <= 160) {
            targetY -= pieceSprite.getHeight() >> 3;
        }

        if (centerX != targetX) {
            dx = targetX - centerX;
        }
        if (centerY != targetY) {
            dy = targetY - centerY;
        }

        if (dx != 0) {
            for (int i = 0; i < pieceCount; ++i) {
                pieceHomeX[i] += dx;
            }
        }

        // the tutorial keeps its vertical position
        if (gameMode != 3 && dy != 0) {
            for (int i = 0; i < pieceCount; ++i) {
                pieceHomeY[i] += dy;
            }
        }
    }

    private void clearSelection() {
        for (int i = 0; i < 2; ++i) {
            if (selectedPieces[i] != -128) {
                selectedPieces[i] = -128;
                selectedTypes[i] = -128;
            }
        }

    }

    /**
     * Removes any hint and restarts the 15-second hint countdown.
     */
    private void resetHints() {
        hintTimeMs = 15000;
        hintPieces[0] = -128;
        hintPieces[1] = -128;
        hintActive = false;
    }

    /**
     * Tutorial: locks every piece below a threshold layer for the current stage, 4 in stage 0 down
     * to 1 in stage 3, so each stage opens one more layer; stage 4 hides nothing.
     */
    private void hideLowerLayers() {
        int threshold = 0;
        switch (stage) {
            case 0:
                threshold = 4;
                break;
            case 1:
                threshold = 3;
                break;
            case 2:
                threshold = 2;
                break;
            case 3:
                threshold = 1;
                break;
            default:
                break;
        }
        if (threshold > 0) {
            for (int i = 0; i < pieceCount; ++i) {
                if (pieceLayer[i] < threshold) {
                    pieceUncovered[i] = -128;
                    pieceFrame[i] = 2;
                }
            }
        }
    }

    /**
     * Marks the board stuck and shows the stuck message. Outside mode 2 it also decides whether a
     * shuffle can help: noMovesLeft is set when fewer than two pieces are free or no matching pair
     * exists among all active pieces, covered ones included; mode 2 always sets it.
     */
    private void showNoMoves() {
        noFreePair = true;
        if (gameMode != 2) {
            int free = 0;
            for (int i = 0; i < pieceCount; ++i) {
                if (pieceUncovered[i] != -128 && pieceActive[i] != -128) {
                    free++;
                }
            }
            // any pair left among all remaining pieces, covered or not
            boolean pairLeft = false;
            // The pair search runs only with at least two free pieces; otherwise pairLeft stays
            // false and noMovesLeft is set.
            if (free > 1) {
                for (int i = 0; i < pieceCount && !pairLeft; ++i) {
                    if (pieceActive[i] != -128) {
                        for (int j = 0; j < pieceCount; ++j) {
                            if (pieceActive[j] != -128 && i != j && (pieceKind(i) == 0 && pieceKind(j) == 0 && pieceType[i] == pieceType[j] || pieceKind(i) == 1 && pieceKind(j) == 1 && pieceType[i] == pieceType[j] || pieceKind(i) == 2 && pieceKind(j) == 2 && pieceType[i] == pieceType[j] || pieceKind(i) == 3 && pieceKind(j) == 3 && pieceType[i] == pieceType[j] || pieceKind(i) == 4 && pieceKind(j) == 4 && pieceType[i] == pieceType[j] || pieceKind(i) == 6 && pieceKind(j) == 6 || pieceKind(i) == 5 && pieceKind(j) == 5)) {
                                pairLeft = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (!pairLeft) {
                noMovesLeft = true;
            }
        } else {
            noMovesLeft = true;
        }
        resetHints();
        layoutMessage();
        messageShown = true;
    }

    /**
     * Clears the stuck state and closes any open message, which also restarts the clock base.
     */
    private void clearStuckFlags() {
        closeMessage();
        noFreePair = false;
        noMovesLeft = false;
    }

    /**
     * Starts a pop-up with the given value at the screen centre in the first free slot; when all
     * ten slots are busy the value is not shown.
     */
    private void addFloatingText(int value) {
        int x = GameView.screenWidth >> 1;
        int y = GameView.screenHeight >> 1;
        for (int i = 0; i < floatTimers.length; i++) {
            if (floatTimers[i] <= 0) {
                floatTimers[i] = 1;
                floatValues[i] = value;
                floatXs[i] = x;
                floatYs[i] = y;
                return;
            }
        }
    }

    /**
     * Applies a match of the two selected pieces: records it for undo, updates the combo, advances
     * the tutorial at its thresholds, scores 100 times the multiplier, plays effects, removes both
     * pieces and refreshes which pieces are free.
     */
    private void matchSelected() {
        matching = true;
        matchHistory[matchedCount] = selectedPieces[0];
        matchHistory[matchedCount + 1] = selectedPieces[1];
        matchedCount += 2;
        resetHints();
        // Every second match within the combo window raises the multiplier by 1: matches 1 to 4
        // score 100, 100, 200 and 200. In the tutorial streakStep never increases, so only the
        // bump at ten pieces raises it.
        if (!streakActive) {
            streakStep = 0;
            streakTimeMs = 0;
            streakActive = true;
        } else {
            streakTimeMs = 0;
            if (gameMode != 3) {
                streakStep++;
            }
            if (streakStep == 2) {
                streakStep = 0;
                multiplier++;
                if (gameMode != 3 && multiplier > bestStreak) {
                    bestStreak = multiplier;
                }
            }
        }
        // Tutorial thresholds on matchedCount advance the script; stage 1 raises the multiplier
        // once when 10 pieces are gone.
        if (gameMode == 3) {
            switch (stage) {
                case 0:
                    if (subStage == 3 && matchedCount == 2 || subStage == 4 && matchedCount == 6) {
                        advanceTutorialStep();
                    }
                    break;
                case 1:
                    if (matchedCount == 10) {
                        streakStep = 0;
                        streakTimeMs = 0;
                        multiplier++;
                        break;
                    }
                    if (matchedCount == 12) {
                        advanceTutorialStep();
                    }
                    break;
                case 2:
                    if (matchedCount == 16) {
                        advanceTutorialStep();
                    }
                    break;
                case 3:
                    if (subStage == 0 && matchedCount == 18 || subStage == 2 && matchedCount == 20) {
                        advanceTutorialStep();
                    }
                    break;
                case 4:
                    if (subStage == 0 && matchedCount == 26) {
                        advanceTutorialStep();
                    }
                    break;
                default:
                    break;
            }
        }
        pairsMatched++;
        int points = 100 * multiplier;
        score += points;
        // Particles start at the centre of each piece's visible face, using the layer-adjusted
        // width and trimmed height.
        int halfW = pieceSprite.getWidth() - layerOffsetX >> 1;
        int halfH = pieceSprite.getHeight() - layerOffsetY - layerShiftY >> 1;
        highlightTimer = 5;
        for (int k = 0; k < 2; k++) {
            highlightPieces[k] = selectedPieces[k];
            int x = pieceHomeX[selectedPieces[k]] + halfW;
            int y = pieceHomeY[selectedPieces[k]] + halfH;
            spawnParticles(x, y, 5, 10, 30);
        }
        if (gameMode != 3) {
            addFloatingText(points);
        }
        // Removal comes before updateUncovered and checkForStuck, which must no longer count these
        // pieces.
        pieceActive[selectedPieces[0]] = -128;
        pieceActive[selectedPieces[1]] = -128;
        clearSelection();
        updateUncovered();
        if (gameMode == 3) {
            hideLowerLayers();
            if (stage == 1 && subStage == 0) {
                lockAllPieces();
            }
        }
        if (gameMode != 3) {
            checkForStuck();
        }
        matching = false;
    }

    /**
     * Spawns count particles at (x, y), each with a random frame out of 12 and a life of 5 plus
     * Randomizer.nextInt(lifeRange). The index picks the quadrant: for 40 particles, 0-9 go +x +y,
     * 10-19 -x +y, 20-29 -x -y and 30-39 +x -y, each offset from
     * Randomizer.nextInt(particleRange).
     */
    private void spawnParticles(int x, int y, int minLife, int lifeRange, int count) {
        int rangeX = particleRange;
        int rangeY = particleRange;
        // one quarter of the particles flies into each diagonal direction
        for (int i = 0; i < count; i++) {
            int life = 5 + Randomizer.nextInt(lifeRange);
            int frame = Randomizer.nextInt(12);
            int dx;
            int dy;
            if (i < count >> 2) {
                dx = Randomizer.nextInt(rangeX);
                dy = Randomizer.nextInt(rangeY);
            } else if (i < count >> 1) {
                dx = -Randomizer.nextInt(rangeX);
                dy = Randomizer.nextInt(rangeY);
            } else if (i < (count >> 1) + (count >> 2)) {
                dx = -Randomizer.nextInt(rangeX);
                dy = -Randomizer.nextInt(rangeY);
            } else {
                dx = Randomizer.nextInt(rangeX);
                dy = -Randomizer.nextInt(rangeY);
            }
            Effects.spawn(x, y, dx, dy, 0, particleSprite, frame, life);
        }
    }

    private void burstAtTitle() {
        spawnParticles(titleRect.centerX(), titleRect.centerY(), 5, 25, 40);
    }

    private void burstAtStars() {
        spawnParticles(iconRect.centerX(), iconRect.centerY(), 5, 25, 40);
    }

    private void burstAtBest() {
        spawnParticles(levelRect.centerX(), levelRect.centerY(), 5, 25, 40);
    }

    /**
     * Centred horizontally on the screen, at the height of the total row.
     */
    private void burstAtCenter() {
        spawnParticles(GameView.screenWidth >> 1, titleRect.centerY(), 5, 25, 40);
    }

    /**
     * Lays out the result rows and resets the tally pacing. Twelve gaps share the height left
     * after two header bars, six lines and the icon row; rows start four gaps below the header. At
     * 320 pixels, header 20, 16-pixel lines, 32-pixel icon: gap = 152 / 12 = 12, rows at 68, 96,
     * 124, first separator 160, total and stars 180, second separator 232, record 252.
     */
    private void layoutResultPanels() {
        // At the tutorial's last step this re-applies the finished flag and resets the 240-frame
        // exit delay.
        if (gameMode == 3 && stage == 4 && subStage > 0) {
            finishLevel();
        }
        loadBestScores();
        panelMarginX = GameView.screenWidth >> 3;
        int margin = GameView.screenWidth >> 3;
        int fullW = GameView.screenWidth - (margin << 1);
        int halfW = fullW >> 1;
        int left = (GameView.screenWidth >> 1) - halfW;
        int middle = GameView.screenWidth >> 1;
        int lineH = font.getHeight();
        // The icon row is the taller of the rank icon and two lines of text.
        int iconH = levelIconSprite.getHeight() > font.getHeight() << 1 ? levelIconSprite.getHeight() : font.getHeight() << 1;
        int gap = (GameView.screenHeight - (headerHeight << 1) - (lineH * 6 + iconH)) / 12;
        int y = headerHeight + (gap << 2);
        pairsRect = new Rect(left, y, fullW, lineH);
        y += lineH + gap;
        undosRect = new Rect(left, y, fullW, lineH);
        y += lineH + gap;
        timeRect = new Rect(left, y, fullW, lineH);
        y += lineH + gap;
        separatorY1 = y + (lineH >> 1);
        y += lineH + gap;
        titleRect = new Rect(left, y, halfW, iconH);
        iconRect = new Rect(middle, y, halfW, iconH);
        y += iconH + gap;
        separatorY2 = y + (lineH >> 1);
        levelRect = new Rect(left, y + (lineH + gap), fullW, lineH);
        // Mode 2 has no undo row, so the pairs and time rows move half a line toward each other.
        if (gameMode == 2) {
            pairsRect.y += lineH >> 1;
            timeRect.y -= lineH >> 1;
        }
        layoutSlots();
        // With countingUp false and messageTimer at 20, update starts step 0 after about 20
        // frames.
        countingUp = false;
        messageTimer = 20;
    }

    /**
     * Marks the level finished and sets a 240-frame delay before the next screen.
     */
    private void finishLevel() {
        levelFinished = true;
        delayTicks = 240;
    }

    /**
     * Shows the stuck message when no free pair remains on an unfinished board with pieces left;
     * otherwise clears the stuck state, which also closes any open message.
     */
    private void checkForStuck() {
        if (!hasAvailablePair() && !levelFinished && matchedCount < pieceCount) {
            showNoMoves();
            return;
        }
        clearStuckFlags();
    }

    /**
     * Makes every piece unpickable and gives it frame 2, until the next updateUncovered.
     */
    private void lockAllPieces() {
        for (int i = 0; i < pieceCount; i++) {
            pieceUncovered[i] = -128;
            pieceFrame[i] = 2;
        }
    }

    /**
     * Recomputes which pieces can be picked. A piece is blocked when active pieces on its layer
     * touch both sides, two columns away within one row; it is covered when an active piece one
     * layer up lies within one column and row. (4, 2) is blocked by pieces at (2, 1..3) and (6,
     * 1..3). Blocked pieces get frame 2 only in the tutorial or when hints show outside mode 2.
     */
    private void updateUncovered() {
        for (int i = 0; i < pieceCount; i++) {
            pieceUncovered[i] = 1;
            pieceFrame[i] = 1;
            boolean leftBlocked = false;
            boolean rightBlocked = false;
            for (int j = 0; j < pieceCount; j++) {
                if (pieceActive[j] != -128 && pieceLayer[j] == pieceLayer[i]) {
                    for (int k = 0; k < 3; k++) {
                        if (pieceGridX[j] == pieceGridX[i] - 2 && pieceGridY[j] == pieceGridY[i] - 1 + k && !leftBlocked) {
                            leftBlocked = true;
                        }
                        if (pieceGridX[j] == pieceGridX[i] + 2 && pieceGridY[j] == pieceGridY[i] - 1 + k && !rightBlocked) {
                            rightBlocked = true;
                        }
                    }
                }
            }
            // blocked on both sides
            if (leftBlocked && rightBlocked) {
                pieceUncovered[i] = -128;
                if (gameMode == 3 || showHints && gameMode != 2) {
                    pieceFrame[i] = 2;
                }
            }
            // covered by a piece on the layer above
            if (pieceLayer[i] < 12) {
                // Pieces on layer 12 or higher are never tested for cover.
                for (int j = 0; j < pieceCount; j++) {
                    if (pieceActive[j] != -128 && pieceLayer[j] == pieceLayer[i] + 1) {
                        for (int k = 0; k < 3; k++) {
                            for (int l = 0; l < 3; l++) {
                                if (pieceGridX[j] == pieceGridX[i] - 1 + k && pieceGridY[j] == pieceGridY[i] - 1 + l) {
                                    pieceUncovered[i] = -128;
                                    if (gameMode == 3 || showHints && gameMode != 2) {
                                        pieceFrame[i] = 2;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The tutorial re-hides its locked layers after every recomputation.
        if (gameMode == 3) {
            hideLowerLayers();
        }
    }

    /**
     * True when two free, active pieces match under the kind rules; false at once with fewer than
     * two free pieces.
     */
    private boolean hasAvailablePair() {
        int free = 0;
        for (int i = 0; i < pieceCount; i++) {
            if (pieceUncovered[i] != -128 && pieceActive[i] != -128) {
                free++;
            }
        }
        if (free <= 1) {
            return false;
        }
        for (int i = 0; i < pieceCount; i++) {
            if (pieceUncovered[i] != -128 && pieceActive[i] != -128) {
                for (int j = 0; j < pieceCount; j++) {
                    if (pieceUncovered[j] != -128 && pieceActive[j] != -128 && i != j && (pieceKind(i) == 0 && pieceKind(j) == 0 && pieceType[i] == pieceType[j] || pieceKind(i) == 1 && pieceKind(j) == 1 && pieceType[i] == pieceType[j] || pieceKind(i) == 2 && pieceKind(j) == 2 && pieceType[i] == pieceType[j] || pieceKind(i) == 3 && pieceKind(j) == 3 && pieceType[i] == pieceType[j] || pieceKind(i) == 4 && pieceKind(j) == 4 && pieceType[i] == pieceType[j] || pieceKind(i) == 6 && pieceKind(j) == 6 || pieceKind(i) == 5 && pieceKind(j) == 5)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Takes back the last match if one exists and undos remain: costs 200 points (not below 0) and
     * one pair, ends the combo, returns both pieces to the board and rechecks whether the board is
     * stuck.
     */
    private void undoLastMatch() {
        ++busyDepth;
        if (matchedCount >= 2 && undosUsed < undoLimit) {
            ++undosUsed;
            clearSelection();
            resetHints();
            resetMoveState();
            score -= 200;
            if (score < 0) {
                score = 0;
            }

            if (pairsMatched > 0) {
                --pairsMatched;
            }

            // put the last matched pair back on the board
            pieceActive[matchHistory[matchedCount - 1]] = 1;
            // matchHistory is a stack, so its last two entries are the most recent pair.
            pieceActive[matchHistory[matchedCount - 2]] = 1;
            matchHistory[matchedCount - 1] = -128;
            matchHistory[matchedCount - 2] = -128;
            matchedCount -= 2;
            // The returned pieces can change the top layer and the free set, so both are
            // recomputed before the stuck check.
            computeMaxLayer();
            updateUncovered();
            if (gameMode != 3) {
                addFloatingText(-200);
                if (!hasAvailablePair()) {
                    showNoMoves();
                } else {
                    clearStuckFlags();
                }
            }
        }

        --busyDepth;
    }

    private void resetLevelFlagsUnused() {
    }

    /**
     * A fresh empty wrapper for the pop-up message, bound to the standard font; layoutMessage
     * fills it.
     */
    private void createMessageBox() {
        messageText = new TextWrapper(font);
    }

    /**
     * Chooses and lays out the pop-up outside the tutorial, which rebuilds its banner instead. A
     * finished level shows one of ten random texts in a box centred on screen; otherwise the stuck
     * text, chosen by noMovesLeft, sits in a box under the header sized to its wrapped lines plus
     * one.
     */
    private void layoutMessage() {
        if (gameMode == 3) {
            createMessageText();
            return;
        }
        // The first wrap uses a box with a 1/16 margin at each side and eight lines of height;
        // only its width is passed to the wrapper.
        int x = GameView.screenWidth >> 4;
        int width = GameView.screenWidth - (x << 1);
        int height = font.getHeight() << 3;
        int y = GameView.screenHeight - height >> 1;
        messageRect = new Rect(x, y, width, height);
        if (levelFinished) {
            switch (Randomizer.nextInt(10)) {
                case 0:
                    messageText.setText(AssetLoader.scripts[0].getString(117), messageRect.width);
                    break;
                case 1:
                    messageText.setText(AssetLoader.scripts[0].getString(118), messageRect.width);
                    break;
                case 2:
                    messageText.setText(AssetLoader.scripts[0].getString(119), messageRect.width);
                    break;
                case 3:
                    messageText.setText(AssetLoader.scripts[0].getString(120), messageRect.width);
                    break;
                case 4:
                    messageText.setText(AssetLoader.scripts[0].getString(121), messageRect.width);
                    break;
                case 5:
                    messageText.setText(AssetLoader.scripts[0].getString(122), messageRect.width);
                    break;
                case 6:
                    messageText.setText(AssetLoader.scripts[0].getString(123), messageRect.width);
                    break;
                case 7:
                    messageText.setText(AssetLoader.scripts[0].getString(124), messageRect.width);
                    break;
                case 8:
                    messageText.setText(AssetLoader.scripts[0].getString(125), messageRect.width);
                    break;
                default:
                    messageText.setText(AssetLoader.scripts[0].getString(126), messageRect.width);
                    break;
            }
        } else if (!noMovesLeft) {
            messageText.setText(AssetLoader.scripts[0].getString(111), messageRect.width);
        } else {
            messageText.setText(AssetLoader.scripts[0].getString(113), messageRect.width);
        }
        // Number of wrapped lines, used to size the box.
        int lines = messageText.getTotalHeight() / font.getHeight();
        if (levelFinished) {
            // The finish box is 7/8 of the shorter screen side wide and at least two tiles tall;
            // its text area is centred vertically at its wrapped height.
            int boxWidth = GameView.screenWidth - (GameView.screenWidth >> 3);
            if (GameView.screenWidth > GameView.screenHeight) {
                boxWidth = GameView.screenHeight - (GameView.screenHeight >> 3);
            }
            int boxHeight = font.getHeight() << 1;
            if (boxHeight < frameSprite.getHeight() << 1) {
                boxHeight = frameSprite.getHeight() << 1;
            }
            int boxX = (GameView.screenWidth >> 1) - (boxWidth >> 1);
            int boxY = (GameView.screenHeight >> 1) - (boxHeight >> 1);
            dialogRect = new Rect(boxX, boxY, boxWidth, boxHeight);
            int textHeight = lines * font.getHeight();
            int textY = GameView.screenHeight - textHeight >> 1;
            messageRect = new Rect(x, textY, width, textHeight);
            return;
        }
        int boxWidth = GameView.screenWidth - (GameView.screenWidth >> 4);
        int boxHeight = lines * font.getHeight() + font.getHeight();
        if (boxHeight < frameSprite.getHeight() << 1) {
            boxHeight = frameSprite.getHeight() << 1;
        }
        int boxX = (GameView.screenWidth >> 1) - (boxWidth >> 1);
        int boxY = headerHeight + (font.getHeight() >> 2);
        dialogRect = new Rect(boxX, boxY, boxWidth, boxHeight);
        int textX = dialogRect.x + (GameView.screenWidth >> 6);
        int textY = dialogRect.y + (font.getHeight() >> 1);
        int textWidth = dialogRect.width - (GameView.screenWidth >> 5);
        int textHeight = dialogRect.height - font.getHeight();
        messageRect = new Rect(textX, textY, textWidth, textHeight);
    }

    /**
     * Places three slots the size of the button image, vertically centred in the bottom bar of
     * headerHeight: one pixel from the left edge, centred, and one pixel from the right edge.
     */
    private void layoutSlots() {
        int width = buttonImage.getWidth();
        int height = buttonImage.getHeight();
        int y = GameView.screenHeight - (headerHeight >> 1) - (height >> 1);
        int[] xs = {1, (GameView.screenWidth >> 1) - (width >> 1), GameView.screenWidth - width - 1};
        slotRects = new Rect[3];
        for (int i = 0; i < slotRects.length; i++) {
            slotRects[i] = new Rect(xs[i], y, width, height);
        }
    }

    /**
     * Loads grid and layer data: the tutorial's fixed 26 pieces from LookupTables, or the level
     * file for this mode and index through LevelLoader. If loading throws, the stack trace is
     * printed and pieceCount stays 0.
     */
    private void loadPieceData() {
        pieceCount = 0;
        if (gameMode == 3) {
            pieceCount = 26;
            pieceLayer = new byte[pieceCount];
            pieceGridX = new byte[pieceCount];
            pieceGridY = new byte[pieceCount];
            for (int i = 0; i < pieceCount; i++) {
                pieceLayer[i] = LookupTables.layers[i];
                pieceGridX[i] = LookupTables.gridX[i];
                pieceGridY[i] = LookupTables.gridY[i];
            }
            return;
        }
        LevelLoader loader = new LevelLoader();
        try {
            loader.load(gameMode, levelIndex);
            pieceCount = loader.pieceCount;
            pieceLayer = new byte[pieceCount];
            pieceGridX = new byte[pieceCount];
            pieceGridY = new byte[pieceCount];
            for (int i = 0; i < pieceCount; i++) {
                pieceLayer[i] = loader.layers[i];
                pieceGridX[i] = loader.gridX[i];
                pieceGridY[i] = loader.gridY[i];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a snapshot of the running game to the resume store of its mode: a LevelRecord in
     * store 1, 2 or 3, or for the tutorial a ConfigRecord as the first list element of store 4.
     * Screen positions and draw order are not saved; load() recomputes them.
     */
    private void saveGame() {
        busyDepth++;
        switch (gameMode) {
            case 0:
                {
                    LevelRecord saved = new LevelRecord();
                    saved.levelIndex = levelIndex;
                    saved.pairsMatched = pairsMatched;
                    saved.score = score;
                    saved.elapsedMs = elapsedMs;
                    saved.timeLimit = timeLimit;
                    saved.matchedCount = matchedCount;
                    saved.pieceCount = pieceCount;
                    saved.gameState = gameState;
                    saved.streakStep = streakStep;
                    saved.streakTimeMs = streakTimeMs;
                    saved.multiplier = multiplier;
                    saved.resultStep = resultStep;
                    saved.levelScore = levelScore;
                    saved.undosUsed = undosUsed;
                    saved.bestStreak = bestStreak;
                    saved.starsEarned = starsEarned;
                    saved.displayedPairs = displayedPairs;
                    saved.displayedUndos = displayedUndos;
                    saved.displayedTime = displayedTime;
                    saved.displayedTotal = displayedTotal;
                    saved.displayedStars = displayedStars;
                    saved.shuffleCount = shuffleCount;
                    saved.pieceType = new byte[pieceCount];
                    saved.matchHistory = new int[pieceCount];
                    saved.pieceActive = new byte[pieceCount];
                    saved.selectedPieces = new int[2];
                    saved.selectedTypes = new byte[2];
                    saved.hintPieces = new int[2];
                    for (int i = 0; i < pieceCount; i++) {
                        saved.pieceType[i] = pieceType[i];
                    }
                    for (int i = 0; i < pieceCount; i++) {
                        saved.matchHistory[i] = matchHistory[i];
                    }
                    for (int i = 0; i < pieceCount; i++) {
                        saved.pieceActive[i] = pieceActive[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        saved.selectedPieces[i] = selectedPieces[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        saved.selectedTypes[i] = selectedTypes[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        saved.hintPieces[i] = hintPieces[i];
                    }
                    saved.noFreePair = noFreePair;
                    saved.noMovesLeft = noMovesLeft;
                    saved.hintActive = hintActive;
                    saved.messageShown = messageShown;
                    saved.levelFinished = levelFinished;
                    saved.newBestScore = newBestScore;
                    saved.newBestStars = newBestStars;
                    RecordStores.openRecord(1);
                    if (!RecordStores.records[1].exists()) {
                        RecordStores.records[1].create();
                    }
                    RecordStores.savedEasy.setRecord(saved);
                    RecordStores.records[1].save();
                    RecordStores.closeRecord(1);
                    break;
                }
            case 1:
                {
                    LevelRecord saved = new LevelRecord();
                    saved.levelIndex = levelIndex;
                    saved.pairsMatched = pairsMatched;
                    saved.score = score;
                    saved.elapsedMs = elapsedMs;
                    saved.timeLimit = timeLimit;
                    saved.matchedCount = matchedCount;
                    saved.pieceCount = pieceCount;
                    saved.gameState = gameState;
                    saved.streakStep = streakStep;
                    saved.streakTimeMs = streakTimeMs;
                    saved.multiplier = multiplier;
                    saved.resultStep = resultStep;
                    saved.levelScore = levelScore;
                    saved.undosUsed = undosUsed;
                    saved.bestStreak = bestStreak;
                    saved.starsEarned = starsEarned;
                    saved.displayedPairs = displayedPairs;
                    saved.displayedUndos = displayedUndos;
                    saved.displayedTime = displayedTime;
                    saved.displayedTotal = displayedTotal;
                    saved.displayedStars = displayedStars;
                    saved.shuffleCount = shuffleCount;
                    saved.pieceType = new byte[pieceCount];
                    saved.matchHistory = new int[pieceCount];
                    saved.pieceActive = new byte[pieceCount];
                    saved.selectedPieces = new int[2];
                    saved.selectedTypes = new byte[2];
                    saved.hintPieces = new int[2];
                    for (int i = 0; i < pieceCount; i++) {
                        saved.pieceType[i] = pieceType[i];
                    }
                    for (int i = 0; i < pieceCount; i++) {
                        saved.matchHistory[i] = matchHistory[i];
                    }
                    for (int i = 0; i < pieceCount; i++) {
                        saved.pieceActive[i] = pieceActive[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        saved.selectedPieces[i] = selectedPieces[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        saved.selectedTypes[i] = selectedTypes[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        saved.hintPieces[i] = hintPieces[i];
                    }
                    saved.noFreePair = noFreePair;
                    saved.noMovesLeft = noMovesLeft;
                    saved.hintActive = hintActive;
                    saved.messageShown = messageShown;
                    saved.levelFinished = levelFinished;
                    saved.newBestScore = newBestScore;
                    saved.newBestStars = newBestStars;
                    RecordStores.openRecord(2);
                    if (!RecordStores.records[2].exists()) {
                        RecordStores.records[2].create();
                    }
                    RecordStores.savedMedium.setRecord(saved);
                    RecordStores.records[2].save();
                    RecordStores.closeRecord(2);
                    break;
                }
            case 2:
                {
                    LevelRecord saved = new LevelRecord();
                    saved.levelIndex = levelIndex;
                    saved.pairsMatched = pairsMatched;
                    saved.score = score;
                    saved.elapsedMs = elapsedMs;
                    saved.timeLimit = timeLimit;
                    saved.matchedCount = matchedCount;
                    saved.pieceCount = pieceCount;
                    saved.gameState = gameState;
                    saved.streakStep = streakStep;
                    saved.streakTimeMs = streakTimeMs;
                    saved.multiplier = multiplier;
                    saved.resultStep = resultStep;
                    saved.levelScore = levelScore;
                    saved.undosUsed = undosUsed;
                    saved.bestStreak = bestStreak;
                    saved.starsEarned = starsEarned;
                    saved.displayedPairs = displayedPairs;
                    saved.displayedUndos = displayedUndos;
                    saved.displayedTime = displayedTime;
                    saved.displayedTotal = displayedTotal;
                    saved.displayedStars = displayedStars;
                    saved.shuffleCount = shuffleCount;
                    saved.pieceType = new byte[pieceCount];
                    saved.matchHistory = new int[pieceCount];
                    saved.pieceActive = new byte[pieceCount];
                    saved.selectedPieces = new int[2];
                    saved.selectedTypes = new byte[2];
                    saved.hintPieces = new int[2];
                    for (int i = 0; i < pieceCount; i++) {
                        saved.pieceType[i] = pieceType[i];
                    }
                    for (int i = 0; i < pieceCount; i++) {
                        saved.matchHistory[i] = matchHistory[i];
                    }
                    for (int i = 0; i < pieceCount; i++) {
                        saved.pieceActive[i] = pieceActive[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        saved.selectedPieces[i] = selectedPieces[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        saved.selectedTypes[i] = selectedTypes[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        saved.hintPieces[i] = hintPieces[i];
                    }
                    saved.noFreePair = noFreePair;
                    saved.noMovesLeft = noMovesLeft;
                    saved.hintActive = hintActive;
                    saved.messageShown = messageShown;
                    saved.levelFinished = levelFinished;
                    saved.newBestScore = newBestScore;
                    saved.newBestStars = newBestStars;
                    RecordStores.openRecord(3);
                    if (!RecordStores.records[3].exists()) {
                        RecordStores.records[3].create();
                    }
                    RecordStores.savedHard.setRecord(saved);
                    RecordStores.records[3].save();
                    RecordStores.closeRecord(3);
                    break;
                }
            case 3:
                {
                    ConfigRecord saved = new ConfigRecord();
                    saved.stage = stage;
                    saved.subStage = subStage;
                    saved.stageTimer = stageTimer;
                    saved.pairsMatched = pairsMatched;
                    saved.elapsedMs = elapsedMs;
                    saved.matchedCount = matchedCount;
                    saved.pieceCount = pieceCount;
                    saved.gameState = gameState;
                    saved.streakStep = streakStep;
                    saved.streakTimeMs = streakTimeMs;
                    saved.multiplier = multiplier;
                    saved.pieceType = new byte[pieceCount];
                    saved.matchHistory = new int[pieceCount];
                    saved.pieceActive = new byte[pieceCount];
                    saved.selectedPieces = new int[2];
                    saved.selectedTypes = new byte[2];
                    saved.hintPieces = new int[2];
                    for (int i = 0; i < pieceCount; i++) {
                        saved.pieceType[i] = pieceType[i];
                    }
                    for (int i = 0; i < pieceCount; i++) {
                        saved.matchHistory[i] = matchHistory[i];
                    }
                    for (int i = 0; i < pieceCount; i++) {
                        saved.pieceActive[i] = pieceActive[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        saved.selectedPieces[i] = selectedPieces[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        saved.selectedTypes[i] = selectedTypes[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        saved.hintPieces[i] = hintPieces[i];
                    }
                    saved.hintActive = hintActive;
                    saved.messageShown = messageShown;
                    saved.levelFinished = levelFinished;
                    RecordStores.openRecord(4);
                    if (!RecordStores.records[4].exists()) {
                        RecordStores.records[4].create();
                    }
                    if (RecordStores.savedTutorial.records.size() > 0) {
                        RecordStores.savedTutorial.records.setElementAt(saved, 0);
                    } else {
                        RecordStores.savedTutorial.records.addElement(saved);
                    }
                    RecordStores.records[4].save();
                    RecordStores.closeRecord(4);
                    break;
                }
            default:
                break;
        }
        System.out.println("GAME SAVED");
        busyDepth--;
    }

    /**
     * Deletes the resume record of the current mode once a level or the tutorial ends.
     */
    private void deleteSavedGame() {
        busyDepth++;
        switch (gameMode) {
            case 0:
                RecordStores.openRecord(1);
                RecordStores.records[1].delete();
                RecordStores.closeRecord(1);
                break;
            case 1:
                RecordStores.openRecord(2);
                RecordStores.records[2].delete();
                RecordStores.closeRecord(2);
                break;
            case 2:
                RecordStores.openRecord(3);
                RecordStores.records[3].delete();
                RecordStores.closeRecord(3);
                break;
            case 3:
                RecordStores.openRecord(4);
                RecordStores.records[4].delete();
                RecordStores.closeRecord(4);
                break;
            default:
                break;
        }
        System.out.println("SAVED GAME DELETED");
        busyDepth--;
    }

    /**
     * Moves the results screen on one step. Counting steps 1, 3, 5 and 6 set countingUp and are
     * ended in update or by a confirm key; the others apply a result and wait for the next call.
     */
    private void advanceResultState() {
        switch (resultStep) {
            case 0:
                // The final score starts from the running score, and the displayed stars start at
                // the stored record.
                levelScore = score;
                displayedPairs = 0;
                displayedUndos = 0;
                displayedTime = 0;
                displayedTotal = 0;
                displayedStars = bestStars > 0 ? bestStars : 0;
                newBestScore = false;
                newBestStars = false;
                resultStep = 1;
                countingUp = true;
                return;
            case 1:
                // Mode 2 skips the undo steps 2 and 3.
                if (gameMode == 2) {
                    resultStep = 4;
                    displayedTotal = levelScore;
                    burstAtTitle();
                    return;
                }
                resultStep = 2;
                displayedTotal = levelScore;
                return;
            case 2:
                resultStep = 3;
                countingUp = true;
                return;
            case 3:
                resultStep = 4;
                // Each undo takes 200 off the final score, floored at 0: 2400 with two undos
                // becomes 2000.
                levelScore -= undosUsed * 200;
                if (levelScore < 0) {
                    levelScore = 0;
                }
                displayedTotal = levelScore;
                burstAtTitle();
                return;
            case 4:
                resultStep = 5;
                countingUp = true;
                return;
            case 5:
                // Stars come from the finish time compared with the thresholds set by setupTimers.
                if (elapsedMs <= threeStarTime) {
                    starsEarned = 3;
                } else if (elapsedMs <= twoStarTime) {
                    starsEarned = 2;
                } else if (elapsedMs <= oneStarTime) {
                    starsEarned = 1;
                } else {
                    starsEarned = 0;
                }
                // every shuffle costs one star
                if (starsEarned > 0 && shuffleCount > 0) {
                    // Each shuffle lowers the cap from 3: one shuffle caps a three-star time at 2,
                    // and three or more shuffles give 0.
                    int cap = 3 - shuffleCount;
                    if (cap < 0) {
                        cap = 0;
                    }
                    if (starsEarned > cap) {
                        starsEarned = cap;
                    }
                }
                // A new star record plays the star reveal first in step 6; a new score record
                // alone goes to step 7; otherwise straight to step 8.
                if (starsEarned > bestStars) {
                    newBestStars = true;
                    resultStep = 6;
                    starDelay = 1;
                    countingUp = true;
                    return;
                }
                if (levelScore > bestLevelScore) {
                    resultStep = 7;
                    newBestScore = true;
                    burstAtBest();
                    return;
                }
                resultStep = 8;
                burstAtCenter();
                return;
            case 6:
                // After the star reveal, step 8 follows only when neither a star record nor a
                // higher score was set; otherwise the record line switches to the new-record text
                // in step 7.
                if (!newBestStars && levelScore <= bestLevelScore) {
                    resultStep = 8;
                    burstAtCenter();
                    return;
                }
                resultStep = 7;
                newBestScore = true;
                burstAtBest();
                return;
            case 7:
                resultStep = 8;
                break;
            default:
                break;
        }
    }

    /**
     * Loads the stored best score and stars for this level and mode from store 5, 6 or 7; both
     * stay 0 in the tutorial or when the store cannot be loaded.
     */
    private void loadBestScores() {
        busyDepth++;
        bestLevelScore = 0;
        bestStars = 0;
        switch (gameMode) {
            case 0:
                RecordStores.openRecord(5);
                if (!RecordStores.records[5].exists()) {
                    RecordStores.records[5].create();
                }
                if (RecordStores.records[5].load()) {
                    bestLevelScore = RecordStores.scoresEasy.getScore(levelIndex);
                    bestStars = RecordStores.scoresEasy.getStars(levelIndex);
                }
                RecordStores.closeRecord(5);
                break;
            case 1:
                RecordStores.openRecord(6);
                if (!RecordStores.records[6].exists()) {
                    RecordStores.records[6].create();
                }
                if (RecordStores.records[6].load()) {
                    bestLevelScore = RecordStores.scoresMedium.getScore(levelIndex);
                    bestStars = RecordStores.scoresMedium.getStars(levelIndex);
                }
                RecordStores.closeRecord(6);
                break;
            case 2:
                RecordStores.openRecord(7);
                if (!RecordStores.records[7].exists()) {
                    RecordStores.records[7].create();
                }
                if (RecordStores.records[7].load()) {
                    bestLevelScore = RecordStores.scoresHard.getScore(levelIndex);
                    bestStars = RecordStores.scoresHard.getStars(levelIndex);
                }
                RecordStores.closeRecord(7);
                break;
            default:
                break;
        }
        busyDepth--;
    }
}
