/*
 * Runs the game's whole menu system as a single GameScreen: main menu, difficulty choice, level
 * grid, help, about, pause and the yes/no confirmation dialogs are all drawn and driven by one
 * object that switches on screenId. init loads fonts, images and sprites, layoutScreen turns
 * screen size into dialog, tab, menu and button geometry, and loadLabels builds each screen's text
 * and text areas from that geometry. Each update advances timers and animation, and handleKey
 * polls KeyInput and calls confirmAction or goBack. Those two methods only schedule a screen
 * change; processTransition applies it three updates later by reloading labels, starting a
 * GameplayScreen or exiting. Level progress and saved games are read, created and deleted through
 * numbered StorageManager files, and busyDepth and initializing block updates and input while work
 * is in progress.
 */
package game;

import app.DisplayProfile;
import app.game2.GameMidlet;
import app.game2.MainCanvas;
import app.game2.MusicConfig;
import app.game2.Resources;
import app.game2.SettingsStore;
import app.game2.StorageManager;

import gfx.BitmapFont;

import text.TextWrapper;

import input.KeyInput;
import util.Rect;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.BundleManager;

/**
 * Apart from the constructor, all state is per-instance. The same instance is reused across menu
 * screens by changing screenId and calling loadLabels again, rather than by creating a new object.
 */
public class MenuScreen implements GameScreen {
    /**
     * Owning canvas. Used to check whether the app is hidden, to request repaints and to swap in a
     * GameplayScreen.
     */
    MainCanvas canvas;
    /**
     * Screen ids stored in screenId. Values 11 to 14 are never drawn: when processTransition lands
     * on one of them it replaces this screen with a GameplayScreen for difficulty 0, 1, 2 or 3
     * (tutorial).
     */
    static final byte SCREEN_MAIN = 0;
    static final byte SCREEN_DIFFICULTY = 1;
    static final byte SCREEN_OPTIONS = 2;
    static final byte SCREEN_HELP = 3;
    static final byte SCREEN_ABOUT = 4;
    static final byte SCREEN_QUIT = 5;
    static final byte SCREEN_LEVELS = 6;
    static final byte SCREEN_PAUSE = 7;
    static final byte SCREEN_RESET = 8;
    static final byte SCREEN_QUIT_TO_MENU = 9;
    static final byte SCREEN_RESTART = 10;
    static final byte SCREEN_PLAY_EASY = 11;
    static final byte SCREEN_PLAY_MEDIUM = 12;
    static final byte SCREEN_PLAY_HARD = 13;
    static final byte SCREEN_PLAY_TUTORIAL = 14;
    final byte typeFour = 4;
    final byte typeZero = 0;
    final byte typeOne = 1;
    final byte typeTwo = 2;
    final byte typeThree = 3;
    final byte typeMinusOne = -1;
    final byte altZero = 0;
    final byte altOne = 1;
    final byte altTwo = 2;
    final byte altThree = 3;
    final byte altFour = 4;
    final byte lastZero = 0;
    final byte lastOne = 1;
    final byte lastTwo = 2;
    final byte lastThree = 3;
    /**
     * Rectangles for the three stacked bars, built in layoutScreen. Used for the main and pause
     * screens, while submenuRects holds the four difficulty bars.
     */
    private Rect[] menuRects;
    private Rect[] submenuRects;
    /**
     * Index 0 is the left on-screen button and index 1 the right one. layoutScreen replaces this
     * array.
     */
    private Rect[] buttonRects = new Rect[2];
    /**
     * Fixed 15 by 17 dialog-tile area centred on centerY. The about screen uses its centre to
     * place the logo and the text block.
     */
    private Rect panelRect;
    private Rect textRect;
    /**
     * Clip and draw area for the scrolling help text. Its height also sets the scroll limit in
     * scrollTextPanel and the bar size in paintScrollBar.
     */
    private Rect popupRect;
    /**
     * Wrapped text for the current screen. Help and about set it in loadLabels, and the level-card
     * paths in render replace it with the card text each frame.
     */
    private TextWrapper textBlock;
    /**
     * Sixteen cell rectangles for one 4x4 page. The same rectangles are reused for every page,
     * with pageIndex picking which levels they show.
     */
    private Rect[] pageCellRects;
    private Rect[] arrowRects = new Rect[2];
    private Rect[] lowerButtonRects = new Rect[2];
    BitmapFont fontMain;
    BitmapFont fontAlt;
    BitmapFont fontSmall;
    BitmapFont fontTitle;
    BitmapFont fontBody;
    Image imgBackground;
    Image imgTitle;
    Image imgBadge;
    Image imgLogo;
    Image imgIcon1;
    Image imgIcon2;
    Image imgScoreIcon;
    Sprite spriteButtonIcon;
    Sprite spriteArrow;
    Sprite spriteMedal;
    Sprite spriteItem;
    Sprite spriteButton;
    Sprite spriteSelected;
    Sprite spriteDialog;
    Sprite spriteLevelTile;
    Sprite spriteTab;
    /**
     * Per-screen strings filled by loadLabels. Indices 0 to 3 are menu rows or body text, and
     * index 4 holds the level-card text.
     */
    String[] labels;
    /**
     * Current screen, one of the SCREEN_* values. Change it only through scheduleScreen so that
     * labels and layout are reloaded.
     */
    private int screenId;
    /**
     * Highlighted row. It is -1 until init sets it to 0. It is also reused as the value passed
     * along in scheduleScreen, which restores it as the highlight on the next screen.
     */
    private int selectedIndex = -1;
    private int contentTopY;
    private int titleY;
    private int centerY;
    private int popupHeight;
    private int panelWidth;
    private int maxPopupHeight;
    /**
     * Animated vertical offset that animateScroll moves between scrollMin and scrollMax.
     */
    private int scrollOffset;
    private int scrollMax;
    private int scrollMin;
    private int frameCounter = 0;
    /**
     * Origin of the tiled dialog frame. dialogWidth is the distance from the left cap to the right
     * cap's x, so the frame actually spans dialogWidth plus one tile.
     */
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogTileWidth;
    private int dialogRows;
    /**
     * Tab bar geometry. tabY equals the tabHeight computed in layoutScreen, but paintTabs
     * recomputes tabHeight every frame afterwards without moving tabY.
     */
    private int tabX;
    private int tabHeight;
    private int tabWidth;
    private int tabCellWidth;
    private int tabY;
    /**
     * Page currently shown in the level grid, always levelIndex / 16 after updateLevelPage.
     * pageCount is fixed at 3.
     */
    private int pageIndex;
    private int pageCount;
    private int levelIndex;
    /**
     * Per-level values for the current difficulty, 48 entries each, filled by loadLevelProgress. A
     * rank below zero means the level has no medal, and its number is drawn instead.
     */
    private int[] levelScores;
    private int[] levelRanks;
    private int gridStartX;
    private int gridStartY;
    private int gridTotalHeight;
    private int cellGapX;
    private int cellGapY;
    /**
     * Current difficulty: 0, 1 and 2 are the level sets and 3 is the tutorial. It picks both the
     * score file and the save slot.
     */
    private int difficulty;
    /**
     * Nesting counter for work that must not overlap with update or handleKey; both do nothing
     * while it is nonzero. Every increment is paired with a decrement in the same method, so an
     * exception thrown between a pair would leave all updates and input blocked.
     */
    private int busyDepth = 0;
    /**
     * Width of the help scroll bar, derived from the main font's character width and never below
     * 4.
     */
    private int sliderWidth = 0;
    /**
     * Alternates 0 and 1 on the help screen so scrolling and repainting happen on every other
     * update only.
     */
    private int skipFrame = 0;
    /**
     * Countdown of updates until pendingScreen and pendingSub take effect. While it is positive,
     * key input and cursor moves are ignored.
     */
    private int transitionTimer = 0;
    private int pendingScreen = 0;
    private int pendingSub = 0;
    /**
     * Accumulated delta for the blink of the selected level cell; the cell flips every 375 units.
     */
    private int blinkTimer = 0;
    /**
     * Set when a level is started from the level grid or the restart dialog, so render draws the
     * text card over the screen until the switch happens.
     */
    private boolean levelCardVisible = false;
    /**
     * Set once loadLabels has built the help text. render skips the help screen until then.
     */
    private boolean infoVisible = false;
    /**
     * True while init runs, so update and handleKey do nothing during loading.
     */
    boolean initializing;
    boolean[] levelLocked;
    boolean hasSubmenu;
    boolean loadFlag = false;
    /**
     * Set by confirming the quit dialog. processTransition then calls exitGame instead of
     * reloading labels, unless the pending screen starts gameplay.
     */
    boolean pendingExit = false;
    /**
     * Drawn state of the two on-screen buttons. Key handling sets it, and clearButtonPresses
     * resets it when a transition lands or layout runs.
     */
    boolean[] buttonPressed = new boolean[2];
    /**
     * Passed to GameplayScreen. goBack from pause sets it false to resume, while starting a level
     * sets it true.
     */
    boolean fromMenu = true;
    boolean blinkVisible = true;
    /**
     * Scroll step for the help text in pixels. It is taken once from the alternate font's height
     * the first time scrollTextPanel runs.
     */
    int repeatStep = 0;

    /**
     * Only stores the arguments and prepares storage and sound flags. Fonts, images and geometry
     * come from init, which must run before update, render or handleKey because they dereference
     * the sprites.
     */
    public MenuScreen(MainCanvas mainCanvas, int screenId, int difficulty, int levelIndex) {
        System.out.println("\n \nSCREEN MENU");
        this.canvas = mainCanvas;
        this.screenId = screenId;
        this.difficulty = difficulty;
        this.levelIndex = levelIndex;
        // Makes sure the three score files exist with reset contents, so loadLevelProgress later
        // finds a file to load.
        this.initSlots();
        this.initSoundSetting();
    }

    /**
     * Per-tick driver. Nothing happens while the canvas is hidden, during init, or while busyDepth
     * is raised. The pending transition is applied first so that a screen change is drawn on the
     * same tick.
     */
    public void update(long delta) {
        if (this.canvas.isHidden()) {
            return;
        }
        if (!this.initializing && this.busyDepth == 0) {
            this.processTransition();
            // Help scrolling runs only on ticks where skipFrame is 0, so the text moves one step
            // per two updates.
            if (this.screenId == SCREEN_HELP) {
                if (this.skipFrame == 0) {
                    this.scrollTextPanel();
                }
            } else if (this.screenId == SCREEN_LEVELS) {
                this.updateBlink(delta);
            }
            // animateScroll and the frame counter advance on every screen, regardless of the
            // help-screen skipping.
            this.animateScroll();
            ++this.frameCounter;
            // On help, the repaint is requested only on the tick that also scrolled; the next tick
            // resets skipFrame and draws nothing new.
            if (this.screenId == SCREEN_HELP) {
                if (this.skipFrame == 0) {
                    ++this.skipFrame;
                    this.canvas.repaint();
                } else {
                    this.skipFrame = 0;
                }
            } else {
                this.canvas.repaint();
            }
        }
    }

    /**
     * Eases scrollOffset toward scrollMax (0) on the levels screen and back toward scrollMin
     * (minus the tab sprite height) elsewhere, clamping at the target. Example: a tab height of 20
     * gives a step of 5, so going from -20 to 0 takes four updates.
     */
    public void animateScroll() {
        int step = this.spriteTab.getHeight() >> 2;
        if (step < 1) {
            step = 1;
        }
        if (this.screenId == SCREEN_LEVELS) {
            if (this.scrollOffset != this.scrollMax) {
                this.scrollOffset += step;
                if (this.scrollOffset > this.scrollMax) {
                    this.scrollOffset = this.scrollMax;
                }
            }
        } else if (this.scrollOffset != this.scrollMin) {
            this.scrollOffset -= step;
            if (this.scrollOffset < this.scrollMin) {
                this.scrollOffset = this.scrollMin;
            }
        }
    }

    /**
     * Adds delta to blinkTimer and, at 375 or more, flips blinkVisible and restarts from zero,
     * dropping the remainder. Example: deltas of 50 flip the flag on the eighth call (400).
     */
    public void updateBlink(long delta) {
        this.blinkTimer = (int)(this.blinkTimer + delta);
        if (this.blinkTimer >= 375) {
            this.blinkTimer = 0;
            this.blinkVisible = !this.blinkVisible;
        }
    }

    /**
     * Releases both on-screen buttons so no pressed frame is drawn on the screen being entered.
     */
    public void clearButtonPresses() {
        for (int index = 0; index < this.buttonPressed.length; ++index) {
            if (!this.buttonPressed[index]) continue;
            this.buttonPressed[index] = false;
        }
    }

    /**
     * Counts down the delay set by scheduleScreen. On reaching zero it adopts the pending screen
     * and highlight. The four play ids replace this screen with a GameplayScreen for that
     * difficulty, using levelIndex as it stands at that moment (the tutorial passes -1). Otherwise
     * it either exits, when pendingExit is set, or rebuilds labels for the new screen.
     */
    public void processTransition() {
        if (this.transitionTimer > 0) {
            --this.transitionTimer;
            if (this.transitionTimer <= 0) {
                this.transitionTimer = 0;
                this.clearButtonPresses();
                this.screenId = this.pendingScreen;
                this.selectedIndex = this.pendingSub;
                if (this.screenId == SCREEN_PLAY_TUTORIAL) {
                    this.canvas.setScreen(new GameplayScreen(this.canvas, 3, -1, this.fromMenu));
                    this.canvas.repaint();
                } else if (this.screenId == SCREEN_PLAY_EASY) {
                    this.canvas.setScreen(new GameplayScreen(this.canvas, 0, this.levelIndex, this.fromMenu));
                    this.canvas.repaint();
                } else if (this.screenId == SCREEN_PLAY_MEDIUM) {
                    this.canvas.setScreen(new GameplayScreen(this.canvas, 1, this.levelIndex, this.fromMenu));
                    this.canvas.repaint();
                } else if (this.screenId == SCREEN_PLAY_HARD) {
                    this.canvas.setScreen(new GameplayScreen(this.canvas, 2, this.levelIndex, this.fromMenu));
                    this.canvas.repaint();
                } else if (this.pendingExit) {
                    this.exitGame();
                } else {
                    // loadLabels is the only per-screen setup step; layout from init is reused for
                    // every menu screen.
                    this.loadLabels();
                }
            }
        }
    }

    /**
     * Every screen change goes through here. The change becomes visible three updates later, which
     * leaves the pressed button shown briefly and blocks further input meanwhile.
     */
    public void scheduleScreen(int screen, int sub) {
        this.pendingScreen = screen;
        this.pendingSub = sub;
        this.transitionTimer = 3;
    }

    /**
     * Draws one frame. It first restarts looping menu music if anything else is playing or the
     * track stopped, then paints the background, the screen-specific content, and finally the soft
     * keys on top.
     */
    public void render(Graphics g) {
        if (!MainCanvas.soundManager.isPlaying(MusicConfig.trackMenu)) {
            MainCanvas.soundManager.stopAll();
            MainCanvas.soundManager.play(MusicConfig.trackMenu, -1);
        }
        this.paintBackground(g);
        switch (this.screenId) {
            case SCREEN_MAIN: 
            case SCREEN_DIFFICULTY: 
            case SCREEN_PAUSE: {
                this.paintLogo(g);
                this.paintDialog(g);
                this.paintMenuItems(g);
                break;
            }
            case SCREEN_HELP: {
                // The help screen shows nothing but background and soft keys until loadLabels has
                // built the text.
                if (!this.infoVisible) break;
                this.paintLogo(g);
                this.paintPopupPanel(g);
                break;
            }
            case SCREEN_ABOUT: {
                this.paintLogo(g);
                this.paintInfoScreen(g);
                break;
            }
            case SCREEN_QUIT: 
            case SCREEN_RESET: 
            case SCREEN_QUIT_TO_MENU: 
            case SCREEN_RESTART: {
                // While a restart is pending, the level card is painted first, using the dialog
                // frame with labels[4] wrapped to 12 dialog tile widths. Example: a 10-pixel tile
                // wraps at 120 pixels.
                if (this.screenId == SCREEN_RESTART && this.levelCardVisible) {
                    this.paintDialog(g);
                    int cardX = this.dialogX + this.dialogTileWidth;
                    int cardY = this.dialogY + this.spriteDialog.getHeight();
                    // The inner area starts one tile in and one tile down and covers dialogRows
                    // tile heights, just inside the frame drawn by paintDialog.
                    Rect innerRect = new Rect(cardX, cardY, this.dialogWidth - (this.dialogTileWidth >> 1) - this.dialogTileWidth, this.dialogRows * this.spriteDialog.getHeight());
                    this.textBlock = new TextWrapper(this.fontTitle);
                    this.textBlock.setText(this.labels[4], this.spriteDialog.getWidth() * 6 << 1);
                    this.textBlock.draw(g, innerRect, 3);
                }
                this.paintLogo(g);
                this.paintTextPanel(g);
                break;
            }
            // Level grid: tab bar, 4x4 cells and page arrows. Once a level has been chosen, the
            // card is drawn on top.
            case SCREEN_LEVELS: {
                this.paintTabs(g);
                this.paintLevelGrid(g);
                this.paintPageArrows(g);
                if (!this.levelCardVisible) break;
                this.paintDialog(g);
                int cardX = this.dialogX + this.dialogTileWidth;
                int cardY = this.dialogY + this.spriteDialog.getHeight();
                this.textBlock = new TextWrapper(this.fontTitle);
                this.textBlock.setText(this.labels[4], this.spriteDialog.getWidth() * 6 << 1);
                Rect innerRect = new Rect(cardX, cardY, this.dialogWidth - (this.dialogTileWidth >> 1) - this.dialogTileWidth, this.dialogRows * this.spriteDialog.getHeight());
                this.textBlock.draw(g, innerRect, 3);
                break;
            }
        }
        this.paintSoftKeys(g);
    }

    public void paintBackground(Graphics g) {
        // 20 is Graphics.TOP | Graphics.LEFT, so the background is pinned to the screen's top-left
        // corner.
        g.drawImage(this.imgBackground, 0, 0, 20);
    }

    /**
     * Integer aspect test: width*100/height of 75 or more. Example: 240x320 gives 75 (wide), while
     * 240x400 gives 60 (not wide).
     */
    public boolean isWideScreen() {
        return MainCanvas.screenWidth * 100 / MainCanvas.screenHeight >= 75;
    }

    /**
     * Same ratio below 57. Example: 360x640 gives 56 (narrow).
     */
    public boolean isNarrowScreen() {
        return MainCanvas.screenWidth * 100 / MainCanvas.screenHeight < 57;
    }

    public void paintLogo(Graphics g) {
        // Anchor 3 is HCENTER | VCENTER, so titleY is the vertical centre of the title image, not
        // its top.
        g.drawImage(this.imgTitle, MainCanvas.screenWidth >> 1, this.titleY, 3);
    }

    /**
     * Draws each row as a three-part bar: left cap frame 0, middle frame 1 repeated every tile
     * width, right cap frame 2 at x+w. The label is centred over it, and the selected row uses the
     * highlighted sprite and the main font.
     */
    public void paintMenuItems(Graphics g) {
        // Row counts must match the rectangle arrays: 3 for main and pause (menuRects) and 4 for
        // difficulty (submenuRects).
        int count = 0;
        switch (this.screenId) {
            case SCREEN_MAIN: {
                count = 3;
                break;
            }
            case SCREEN_DIFFICULTY: {
                count = 4;
                break;
            }
            case SCREEN_PAUSE: {
                count = 3;
                break;
            }
        }
        int verticalOffset = 0;
        // Screens under 176 wide or 220 tall drop the bars by one pixel.
        if (MainCanvas.screenWidth < 176 || MainCanvas.screenHeight < 220) {
            verticalOffset = 1;
        }
        for (int itemIndex = 0; itemIndex < count; ++itemIndex) {
            Sprite bar;
            if (itemIndex == this.selectedIndex) {
                bar = this.spriteSelected;
            } else {
                bar = this.spriteItem;
            }
            // Pause has no array of its own and falls through to menuRects.
            Rect[] currentItems = this.menuRects;
            if (this.screenId == SCREEN_MAIN) {
                currentItems = this.menuRects;
            } else if (this.screenId == SCREEN_DIFFICULTY) {
                currentItems = this.submenuRects;
            }
            int tileWidth = bar.getWidth();
            int x = currentItems[itemIndex].x;
            int y = currentItems[itemIndex].y + verticalOffset;
            int w = currentItems[itemIndex].width;
            // small screens widen the bar
            if (MainCanvas.screenHeight == 160 && MainCanvas.screenWidth == 128) {
                x -= tileWidth;
                w += tileWidth << 1;
            }
            if (MainCanvas.screenHeight == 220 && MainCanvas.screenWidth == 176) {
                x -= tileWidth + (tileWidth >> 1);
                w += (tileWidth << 1) + tileWidth;
            }
            // Example: x=20, w=60 and a 10-pixel tile place caps at 20 and 80 and middles at 30,
            // 40, 50, 60 and 70.
            bar.setFrame(0);
            bar.setPosition(x, y);
            bar.paint(g);
            for (int sx = x + tileWidth; sx < x + w; sx += tileWidth) {
                bar.setFrame(1);
                bar.setPosition(sx, y);
                bar.paint(g);
            }
            bar.setFrame(2);
            bar.setPosition(x + w, y);
            bar.paint(g);
            // Rows without a label still get a bar but no text.
            if (this.labels[itemIndex] == null) continue;
            if (itemIndex != this.selectedIndex) {
                // Below 200 pixels tall, unselected rows use the main font, but they are still
                // centred using the small font's height.
                if (MainCanvas.screenHeight < 200) {
                    this.fontMain.drawChars(g, this.labels[itemIndex].toCharArray(), MainCanvas.screenWidth >> 1, currentItems[itemIndex].centerY() - (this.fontSmall.getHeight() >> 1), 17);
                    continue;
                }
                this.fontSmall.drawChars(g, this.labels[itemIndex].toCharArray(), MainCanvas.screenWidth >> 1, currentItems[itemIndex].centerY() - (this.fontSmall.getHeight() >> 1), 17);
                continue;
            }
            this.fontMain.drawChars(g, this.labels[itemIndex].toCharArray(), MainCanvas.screenWidth >> 1, currentItems[itemIndex].centerY() - (this.fontMain.getHeight() >> 1), 17);
        }
    }

    /**
     * Nine-slice frame: frames 0–2 form the top edge, 3–5 repeat for each of dialogRows rows, and
     * 6–8 form the bottom. The total height is (dialogRows + 2) tile heights, and the right cap
     * sits at dialogX + dialogWidth.
     */
    public void paintDialog(Graphics g) {
        int y = this.dialogY;
        this.spriteDialog.setFrame(0);
        this.spriteDialog.setPosition(this.dialogX, y);
        this.spriteDialog.paint(g);
        for (int tx = this.dialogX + this.dialogTileWidth; tx < this.dialogX + this.dialogWidth; tx += this.dialogTileWidth) {
            this.spriteDialog.setFrame(1);
            this.spriteDialog.setPosition(tx, y);
            this.spriteDialog.paint(g);
        }
        this.spriteDialog.setFrame(2);
        this.spriteDialog.setPosition(this.dialogX + this.dialogWidth, y);
        this.spriteDialog.paint(g);
        // y advances one tile height after each band so that the rows stack without gaps.
        y += this.spriteDialog.getHeight();
        for (int row = 0; row < this.dialogRows; ++row) {
            this.spriteDialog.setFrame(3);
            this.spriteDialog.setPosition(this.dialogX, y);
            this.spriteDialog.paint(g);
            for (int tx = this.dialogX + this.dialogTileWidth; tx < this.dialogX + this.dialogWidth; tx += this.dialogTileWidth) {
                this.spriteDialog.setFrame(4);
                this.spriteDialog.setPosition(tx, y);
                this.spriteDialog.paint(g);
            }
            this.spriteDialog.setFrame(5);
            this.spriteDialog.setPosition(this.dialogX + this.dialogWidth, y);
            this.spriteDialog.paint(g);
            y += this.spriteDialog.getHeight();
        }
        this.spriteDialog.setFrame(6);
        this.spriteDialog.setPosition(this.dialogX, y);
        this.spriteDialog.paint(g);
        for (int tx = this.dialogX + this.dialogTileWidth; tx < this.dialogX + this.dialogWidth; tx += this.dialogTileWidth) {
            this.spriteDialog.setFrame(7);
            this.spriteDialog.setPosition(tx, y);
            this.spriteDialog.paint(g);
        }
        this.spriteDialog.setFrame(8);
        this.spriteDialog.setPosition(this.dialogX + this.dialogWidth, y);
        this.spriteDialog.paint(g);
    }

    /**
     * Frame, then help text clipped to popupRect, then the scroll bar. The bar sits to the right
     * of popupRect, so it is drawn after the clip is reset.
     */
    public void paintPopupPanel(Graphics g) {
        this.paintDialog(g);
        if (this.textBlock != null) {
            g.setClip(this.popupRect.x, this.popupRect.y, this.popupRect.width, this.popupRect.height);
            this.textBlock.draw(g, this.popupRect, 20);
            // Restoring the full-screen clip matters because later drawing, including the soft
            // keys, would otherwise be cut to the text area.
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            this.paintScrollBar(g);
        }
    }

    /**
     * Frame plus wrapped text centred in textRect. This is used for the four confirmation dialogs.
     */
    public void paintTextPanel(Graphics g) {
        this.paintDialog(g);
        if (this.textBlock != null) {
            this.textBlock.draw(g, this.textRect, 3);
        }
    }

    /**
     * About screen: dialog frame and centred logo, then up to three lines of text placed above
     * textRect.y rather than inside it.
     */
    public void paintInfoScreen(Graphics g) {
        this.paintDialog(g);
        // The listed resolutions put the logo slightly above the panel centre (an eighth of its
        // height up). The rest, including 224 tall, raise it by one more body-font line to leave
        // room for the text.
        if ((MainCanvas.screenWidth > 240 && (MainCanvas.screenWidth != 320 || MainCanvas.screenHeight != 240) || MainCanvas.screenHeight == 220 || MainCanvas.screenHeight == 208 || MainCanvas.screenWidth == 220 || MainCanvas.screenHeight < 176) && MainCanvas.screenHeight != 224) {
            g.drawImage(this.imgLogo, (MainCanvas.screenWidth >> 1) - (this.imgLogo.getWidth() >> 1), this.panelRect.centerY() - (this.imgLogo.getHeight() >> 1) - (this.imgLogo.getHeight() >> 3), 20);
        } else {
            g.drawImage(this.imgLogo, (MainCanvas.screenWidth >> 1) - (this.imgLogo.getWidth() >> 1), this.panelRect.centerY() - (this.imgLogo.getHeight() >> 1) - (this.imgLogo.getHeight() >> 3) - this.fontBody.getHeight(), 20);
        }
        if (this.textBlock != null) {
            this.fontBody.drawChars(g, this.textBlock.getLine(0).toCharArray(), this.textRect.centerX(), this.textRect.y - (this.fontBody.getHeight() << 1), 17);
            this.fontBody.drawChars(g, this.textBlock.getLine(1).toCharArray(), this.textRect.centerX(), this.textRect.y - this.fontBody.getHeight(), 17);
            // A third line is drawn only when the wrapped height covers more than two font lines.
            // Example: 36 pixels with a 12-pixel font gives 3.
            if (this.textBlock.getTotalHeight() / this.fontBody.getHeight() > 2) {
                this.fontBody.drawChars(g, this.textBlock.getLine(2).toCharArray(), this.textRect.centerX(), this.textRect.y, 17);
            }
        }
    }

    /**
     * Draws the tab bar across the top: the level label at the left, and the level's score with an
     * icon toward the right. It also recomputes tabHeight each frame for specific resolutions.
     */
    public void paintTabs(Graphics g) {
        // Text row is vertically centred on the tab sprite.
        int rowY = this.tabY + ((this.spriteTab.getHeight() >> 1) - (this.fontTitle.getHeight() >> 1));
        this.spriteTab.setFrame(0);
        this.spriteTab.setPosition(this.tabX, this.tabY);
        this.spriteTab.paint(g);
        for (int tx = this.tabX + this.tabCellWidth; tx < this.tabX + this.tabWidth; tx += this.tabCellWidth) {
            this.spriteTab.setFrame(1);
            this.spriteTab.setPosition(tx, this.tabY);
            this.spriteTab.paint(g);
        }
        this.spriteTab.setFrame(2);
        this.spriteTab.setPosition(this.tabX + this.tabWidth, this.tabY);
        this.spriteTab.paint(g);
        // Left and right text limits are inset by half the score icon width from the bar's outer
        // edges, with the right cap included.
        int leftExtentX = this.tabX + (this.imgScoreIcon.getWidth() >> 1);
        int rightExtentX = this.tabX + this.tabWidth + this.tabCellWidth - (this.imgScoreIcon.getWidth() >> 1);
        // Shown level number is one-based: levelIndex 0 displays as 1.
        String tabLabel = new StringBuffer().append(Resources.resourceFiles[0].getString(17)).append(" ").append(this.levelIndex + 1).toString();
        this.tabHeight = this.spriteTab.getHeight() + (this.spriteTab.getHeight() >> 1);
        if (MainCanvas.screenHeight == 480 && MainCanvas.screenWidth == 360) {
            this.tabHeight = this.tabY + (this.spriteTab.getHeight() >> 1);
        }
        if (MainCanvas.screenHeight == 220 && MainCanvas.screenWidth == 176) {
            this.tabHeight = this.tabY + (this.spriteTab.getHeight() >> 1);
        }
        this.fontTitle.drawChars(g, tabLabel.toCharArray(), leftExtentX, rowY, 20);
        // Score appears for any unlocked level, and for a locked level with a positive score.
        if (this.levelScores[this.levelIndex] > 0 || !this.levelLocked[this.levelIndex]) {
            String scoreText = new StringBuffer().append(this.levelScores[this.levelIndex]).append("").toString();
            int scoreWidth = this.fontTitle.charsWidth(scoreText.toCharArray());
            int scoreX = rightExtentX - scoreWidth;
            if (MainCanvas.screenHeight == 320 && MainCanvas.screenWidth == 240) {
                this.tabHeight -= this.tabHeight >> 1;
                this.tabHeight += this.imgScoreIcon.getHeight() >> 1;
            } else if (MainCanvas.screenHeight == 220 && MainCanvas.screenWidth == 176) {
                this.tabHeight = this.tabY + (this.spriteTab.getHeight() >> 1);
            }
            // Icon sits two tab widths left of the right-aligned score position, and the number
            // follows it after one and a half icon widths. Example: a 16-pixel icon puts the text
            // 24 pixels to its right.
            g.drawImage(this.imgScoreIcon, scoreX - (this.spriteTab.getWidth() << 1), rowY, 20);
            int labelX = (scoreX += this.imgScoreIcon.getWidth() + (this.imgScoreIcon.getWidth() >> 1)) - (this.spriteTab.getWidth() << 1);
            this.fontTitle.drawChars(g, scoreText.toCharArray(), labelX, rowY, 20);
        }
    }

    /**
     * Paints the 16 cells of the current page. Each cell shows either its one-based level number
     * or, once a rank exists, a medal centred in the cell. The page counter is drawn last.
     */
    public void paintLevelGrid(Graphics g) {
        // Vertical lift for the number text. It starts at a sixteenth of the cell height and grows
        // on screens smaller than 360x640.
        int spacing = this.spriteLevelTile.getHeight() >> 4;
        if (MainCanvas.screenWidth < 360 || MainCanvas.screenHeight < 640) {
            spacing = MainCanvas.screenWidth >= 176 && MainCanvas.screenHeight >= 220 ? (spacing += this.spriteLevelTile.getHeight() >> 5) : (spacing += this.spriteLevelTile.getHeight() >> 4);
        }
        for (int cell = 0; cell < 16; ++cell) {
            // Maps a page cell to a level. Example: page 2, cell 5 is level 37, displayed as 38.
            int globalIndex = cell + this.pageIndex * 16;
            // Type 1 marks the selected level, so that cell blinks.
            if (globalIndex == this.levelIndex && !this.levelLocked[globalIndex]) {
                this.paintLevelCell(g, this.pageCellRects[cell].x, this.pageCellRects[cell].y, 1, 3, this.levelRanks[globalIndex] >= 0);
            } else if (globalIndex == this.levelIndex && this.levelLocked[globalIndex]) {
                this.paintLevelCell(g, this.pageCellRects[cell].x, this.pageCellRects[cell].y, 1, 2, false);
            } else if (this.levelLocked[globalIndex]) {
                this.paintLevelCell(g, this.pageCellRects[cell].x, this.pageCellRects[cell].y, 0, 2, false);
            } else {
                this.paintLevelCell(g, this.pageCellRects[cell].x, this.pageCellRects[cell].y, 0, 3, this.levelRanks[globalIndex] >= 0);
            }
            // Negative rank means no medal. The selected cell's number uses the main font and the
            // others use the small font.
            if (this.levelRanks[globalIndex] < 0) {
                if (cell + this.pageIndex * 16 == this.levelIndex) {
                    this.fontMain.drawChars(g, new StringBuffer().append(globalIndex + 1).append("").toString().toCharArray(), this.pageCellRects[cell].centerX(), this.pageCellRects[cell].centerY() - (this.fontMain.getHeight() >> 1) - spacing, 17);
                    continue;
                }
                this.fontSmall.drawChars(g, new StringBuffer().append(globalIndex + 1).append("").toString().toCharArray(), this.pageCellRects[cell].centerX(), this.pageCellRects[cell].centerY() - (this.fontMain.getHeight() >> 1) - spacing, 17);
                continue;
            }
            // Medal frame comes from DisplayProfile.rankFrames indexed by the stored rank.
            this.spriteMedal.setFrame(DisplayProfile.rankFrames[this.levelRanks[globalIndex]]);
            this.spriteMedal.setPosition(this.pageCellRects[cell].centerX() - (this.spriteMedal.getWidth() >> 1), this.pageCellRects[cell].centerY() - (this.spriteMedal.getHeight() >> 1));
            this.spriteMedal.paint(g);
        }
        // Places the page counter midway between the tab bar's bottom and the first cell row,
        // centred on the font height.
        int pageLabelY = this.pageCellRects[0].y - (this.pageCellRects[0].y - (this.tabY + this.spriteTab.getHeight()) >> 1) - (this.fontTitle.getHeight() >> 1);
        // Width of "3/" plus pageCount fixes the counter's right edge, so the text keeps a steady
        // position as the page number changes.
        String totalStr = new StringBuffer().append("3/").append(this.pageCount).toString();
        int totalWidth = this.fontMain.charsWidth(totalStr.toCharArray());
        int totalX = (MainCanvas.screenWidth >> 1) + (totalWidth >> 1);
        String pageStr = new StringBuffer().append(this.pageIndex + 1).append("/").append(this.pageCount).toString();
        // Anchor 24 is TOP | RIGHT in MIDP Graphics terms, so the "page/total" text ends at
        // totalX.
        this.fontTitle.drawChars(g, pageStr.toCharArray(), totalX, pageLabelY, 24);
    }

    /**
     * Frame 0 is the normal tile and frame 1 the blink-off tile. Only a type-1 cell switches to
     * frame 1, and only while blinkVisible is false.
     */
    public void paintLevelCell(Graphics g, int x, int y, int type, int subType, boolean hasRank) {
        boolean blink = true;
        if (type == 1 && !this.blinkVisible) {
            blink = false;
        }
        if (blink) {
            this.spriteLevelTile.setFrame(0);
        } else {
            this.spriteLevelTile.setFrame(1);
        }
        this.spriteLevelTile.setPosition(x, y);
        this.spriteLevelTile.paint(g);
    }

    /**
     * Left arrow only when an earlier page exists, and right arrow only before the last page.
     */
    public void paintPageArrows(Graphics g) {
        switch (this.screenId) {
            case SCREEN_LEVELS: {
                if (this.pageIndex > 0) {
                    this.spriteArrow.setFrame(0);
                    this.spriteArrow.setPosition(this.arrowRects[0].x, this.arrowRects[0].y);
                    this.spriteArrow.paint(g);
                }
                if (this.pageIndex >= this.pageCount - 1) break;
                this.spriteArrow.setFrame(1);
                this.spriteArrow.setPosition(this.arrowRects[1].x, this.arrowRects[1].y);
                this.spriteArrow.paint(g);
                break;
            }
        }
    }

    /**
     * Chooses the icon for each on-screen button by screen. Index 0 is the left button and index 1
     * the right. Help and about show only the right button.
     */
    public void paintSoftKeys(Graphics g) {
        switch (this.screenId) {
            case SCREEN_MAIN: {
                this.paintButton(g, 0, 6);
                this.paintButton(g, 1, 7);
                break;
            }
            case SCREEN_DIFFICULTY: 
            case SCREEN_OPTIONS: 
            case SCREEN_LEVELS: 
            case SCREEN_PAUSE: {
                this.paintButton(g, 0, 6);
                this.paintButton(g, 1, 2);
                break;
            }
            case SCREEN_HELP: 
            case SCREEN_ABOUT: {
                this.paintButton(g, 1, 2);
                break;
            }
            case SCREEN_QUIT: 
            case SCREEN_RESET: 
            case SCREEN_QUIT_TO_MENU: 
            case SCREEN_RESTART: {
                this.paintButton(g, 0, 6);
                this.paintButton(g, 1, 3);
                break;
            }
        }
    }

    /**
     * Paints the button base, then the pressed or normal base over it, then the icon. A pressed
     * button uses the icon frame 11 further on. Example: icon 6 shows frame 17 while pressed.
     */
    public void paintButton(Graphics g, int buttonIndex, int iconIndex) {
        this.spriteButton.setFrame(0);
        this.spriteButton.setPosition(this.buttonRects[buttonIndex].x, this.buttonRects[buttonIndex].y);
        this.spriteButton.paint(g);
        if (this.buttonPressed[buttonIndex]) {
            this.spriteButton.setFrame(1);
        } else {
            this.spriteButton.setFrame(0);
        }
        this.spriteButton.setPosition(this.buttonRects[buttonIndex].x, this.buttonRects[buttonIndex].y);
        this.spriteButton.paint(g);
        if (this.buttonPressed[buttonIndex]) {
            this.spriteButtonIcon.setFrame(iconIndex + 11);
        } else {
            this.spriteButtonIcon.setFrame(iconIndex);
        }
        this.spriteButtonIcon.setPosition(this.buttonRects[buttonIndex].centerX() - (this.spriteButtonIcon.getWidth() >> 1), this.buttonRects[buttonIndex].centerY() - (this.spriteButtonIcon.getHeight() >> 1));
        this.spriteButtonIcon.paint(g);
    }

    /**
     * Polls KeyInput for the current screen rather than reading keyCode. Several keys held at once
     * each act in the same call, so holding both vertical keys moves down and then back up.
     */
    public void handleKey(int keyCode) {
        if (this.canvas.isHidden()) {
            return;
        }
        // Input is dropped while hidden, loading, busy, or during a pending transition, so that a
        // second key cannot schedule a second screen change.
        if (!this.initializing && this.busyDepth == 0 && this.transitionTimer <= 0) {
            switch (this.screenId) {
                case SCREEN_MAIN: 
                case SCREEN_DIFFICULTY: 
                case SCREEN_OPTIONS: 
                case SCREEN_PAUSE: {
                    if (KeyInput.held(2)) {
                        this.moveCursorDown();
                    }
                    if (KeyInput.held(1)) {
                        this.moveCursorUp();
                    }
                    // Key code -21 presses the left button and -22 the right. Each pressed flag
                    // stays set until the transition lands or the key is released on the level
                    // screen.
                    if (KeyInput.held(5) || KeyInput.pressed(-21)) {
                        this.buttonPressed[0] = true;
                        this.confirmAction();
                    }
                    if (!KeyInput.pressed(-22)) break;
                    this.buttonPressed[1] = true;
                    this.goBack();
                    break;
                }
                // Left and right step one level; down and up step four, which is one grid row.
                case SCREEN_LEVELS: {
                    if (KeyInput.held(3)) {
                        this.selectLevelLeft();
                    }
                    if (KeyInput.held(4)) {
                        this.selectLevelRight();
                    }
                    if (KeyInput.held(2)) {
                        this.selectLevelDown();
                    }
                    if (KeyInput.held(1)) {
                        this.selectLevelUp();
                    }
                    if (KeyInput.held(5) || KeyInput.pressed(-21)) {
                        this.buttonPressed[0] = true;
                        this.confirmAction();
                    }
                    if (!KeyInput.pressed(-22)) break;
                    this.buttonPressed[1] = true;
                    this.goBack();
                    break;
                }
                // Confirming quit schedules the same screen with pendingExit set, so exitGame runs
                // three updates later.
                case SCREEN_QUIT: {
                    if (KeyInput.pressed(-21)) {
                        this.buttonPressed[0] = true;
                        this.pendingExit = true;
                        this.scheduleScreen(this.screenId, this.selectedIndex);
                    }
                    if (!KeyInput.pressed(-22)) break;
                    this.buttonPressed[1] = true;
                    this.goBack();
                    break;
                }
                case SCREEN_HELP: 
                case SCREEN_ABOUT: {
                    if (!KeyInput.pressed(-22)) break;
                    System.out.println("stlacil si prave tlacidlo... ");
                    this.buttonPressed[1] = true;
                    this.goBack();
                    break;
                }
                // Reset, quit-to-menu and restart share the confirm and cancel handling.
                case SCREEN_RESET: 
                case SCREEN_QUIT_TO_MENU: 
                case SCREEN_RESTART: {
                    if (KeyInput.pressed(-21)) {
                        this.buttonPressed[0] = true;
                        this.confirmAction();
                    }
                    if (!KeyInput.pressed(-22)) break;
                    this.buttonPressed[1] = true;
                    this.goBack();
                }
            }
        }
    }

    /**
     * Keeps pageIndex consistent with levelIndex and restarts the blink shown, so a newly selected
     * cell appears at once. Example: level 17 moves to page 1.
     */
    public void updateLevelPage() {
        this.pageIndex = this.levelIndex / 16;
        this.blinkTimer = 0;
        this.blinkVisible = true;
    }

    /**
     * Moves one level back, crossing to the previous page when needed. Example: 16 goes to 15 on
     * page 0.
     */
    public void selectLevelLeft() {
        if (this.levelIndex > 0) {
            --this.levelIndex;
            this.updateLevelPage();
        }
    }

    /**
     * Levels run from 0 to 47, so 47 is the last index.
     */
    public void selectLevelRight() {
        if (this.levelIndex < 47) {
            ++this.levelIndex;
            this.updateLevelPage();
        }
    }

    /**
     * Moves one row down and clamps at 47. Example: 45 goes to 47, not 49.
     */
    public void selectLevelDown() {
        if (this.levelIndex < 47) {
            this.levelIndex += 4;
            if (this.levelIndex > 47) {
                this.levelIndex = 47;
            }
            this.updateLevelPage();
        }
    }

    /**
     * Moves one row up and clamps at 0. Example: 2 goes to 0.
     */
    public void selectLevelUp() {
        if (this.levelIndex > 0) {
            this.levelIndex -= 4;
            if (this.levelIndex < 0) {
                this.levelIndex = 0;
            }
            this.updateLevelPage();
        }
    }

    /**
     * Only the level screen releases the left button on key-up; other screens wait for the
     * transition to clear it.
     */
    public void handleKeyReleased(int keyCode) {
        if (this.screenId == SCREEN_LEVELS && this.buttonPressed[0]) {
            this.buttonPressed[0] = false;
        }
    }

    public void onKeyPressed(int keyCode, int gameAction) {
    }

    public void onKeyRepeated(int keyCode, int gameAction) {
    }

    public void onKeyReleased(int keyCode, int gameAction) {
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    /**
     * Frees every loaded resource and stops sound when the screen is dismissed.
     */
    public void release() {
        Resources.unloadAll();
        MainCanvas.soundManager.stopAll();
    }

    /**
     * Loads fonts, images and sprites into fields, computes layout, builds labels and starts menu
     * music.
     */
    public void init() {
        System.out.println("beforeShow()");
        // Keeps update and handleKey idle while fields are still null.
        this.initializing = true;
        Resources.loadResourceFile(0);
        Resources.loadFonts(new int[]{0, 1, 2, 3, 4});
        this.fontMain = Resources.fonts[0];
        this.fontAlt = Resources.fonts[1];
        this.fontSmall = Resources.fonts[2];
        this.fontTitle = Resources.fonts[3];
        this.fontBody = Resources.fonts[4];
        // Slots read back below must be among those just loaded. Resources.images[7] is read below
        // even though slot 7 is not in this list, so it relies on having been loaded elsewhere.
        Resources.loadImageSlots(new int[]{3, 2, 1, 6, 7});
        this.imgBackground = Resources.images[3];
        this.imgTitle = Resources.images[2];
        this.imgBadge = Resources.images[1];
        this.imgLogo = Resources.images[7];
        this.imgScoreIcon = Resources.images[6];
        Resources.loadSprites(new int[]{2, 3, 4, 10, 11, 12, 13, 15, 16});
        this.spriteButtonIcon = Resources.sprites[2];
        this.spriteArrow = Resources.sprites[3];
        this.spriteMedal = Resources.sprites[4];
        this.spriteItem = Resources.sprites[10];
        this.spriteButton = Resources.sprites[11];
        this.spriteSelected = Resources.sprites[12];
        this.spriteDialog = Resources.sprites[13];
        this.spriteLevelTile = Resources.sprites[15];
        this.spriteTab = Resources.sprites[16];
        // First row starts highlighted, replacing the initial -1.
        this.selectedIndex = 0;
        // layoutScreen must come before loadLabels, which reads panelWidth, the dialog geometry,
        // sliderWidth, maxPopupHeight and panelRect.
        this.layoutScreen();
        this.loadLabels();
        // Music starts only if the canvas is visible; render also restarts it when it is not
        // playing.
        if (!this.canvas.isHidden()) {
            MainCanvas.soundManager.stopAll();
            MainCanvas.soundManager.play(MusicConfig.trackMenu, -1);
        }
        this.initializing = false;
    }

    /**
     * Derives all screen geometry from the screen size and sprite sizes. The dialog frame is sized
     * in tiles and then adjusted per resolution band, followed by the tab bar, menu bars, buttons,
     * panels and scroll limits.
     */
    public void layoutScreen() {
        ++this.busyDepth;
        this.dialogTileWidth = this.spriteDialog.getWidth();
        // Centres a 14-tile frame plus its right cap. Example: 240 wide with 12-pixel tiles gives
        // x = 120 - 84 - 6 = 30, so the frame spans 30 to 210.
        this.dialogX = (MainCanvas.screenWidth >> 1) - 7 * this.dialogTileWidth - (this.dialogTileWidth >> 1);
        // Net effect is half the screen height minus three tile heights. Example: 320 tall with
        // 12-pixel tiles gives 124.
        this.dialogY = (MainCanvas.screenHeight >> 1) - (this.spriteDialog.getHeight() << 3) + (this.spriteDialog.getHeight() << 2) + this.spriteDialog.getHeight();
        this.dialogWidth = 14 * this.dialogTileWidth;
        this.dialogRows = 14;
        // per-resolution frame adjustments
        if (MainCanvas.screenHeight >= 480 && MainCanvas.screenWidth >= 480) {
            if (MainCanvas.screenWidth == 640) {
                this.dialogY -= (this.spriteDialog.getHeight() >> 1) + (this.spriteDialog.getHeight() >> 2);
                ++this.dialogRows;
            }
            this.dialogY += (this.spriteDialog.getHeight() >> 2) + (this.spriteDialog.getHeight() >> 2);
            this.dialogRows -= 2;
            this.dialogX += this.dialogTileWidth;
            this.dialogWidth -= this.dialogTileWidth << 1;
        } else if (MainCanvas.screenHeight >= 360 && MainCanvas.screenWidth >= 352 && MainCanvas.screenHeight != 400) {
            if (MainCanvas.screenHeight == 416) {
                this.dialogX += this.dialogTileWidth;
                this.dialogWidth -= this.dialogTileWidth << 1;
                this.dialogY += (this.spriteDialog.getHeight() >> 1) - (this.spriteDialog.getHeight() >> 2);
                --this.dialogRows;
            } else if (MainCanvas.screenHeight == 480) {
                this.dialogX += this.dialogTileWidth;
                this.dialogWidth -= this.dialogTileWidth << 1;
                this.dialogRows -= 2;
            }
            this.dialogY -= this.spriteDialog.getHeight() >> 1;
        } else if (MainCanvas.screenHeight >= 320 && MainCanvas.screenWidth >= 320) {
            this.dialogRows -= 2;
            this.dialogX = this.dialogX + this.dialogTileWidth + (this.dialogTileWidth >> 1);
            this.dialogWidth -= (this.dialogTileWidth << 1) + this.dialogTileWidth;
            this.dialogY -= this.spriteDialog.getHeight() >> 1;
        } else if (MainCanvas.screenHeight >= 224 && MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight != 260) {
            if (MainCanvas.screenHeight == 224) {
                this.dialogX -= this.dialogTileWidth >> 1;
                this.dialogWidth += this.dialogTileWidth;
                this.dialogY -= this.spriteDialog.getHeight();
            } else if (MainCanvas.screenHeight >= 290 && MainCanvas.screenHeight <= 310 && MainCanvas.screenWidth == 240) {
                this.dialogX -= this.dialogTileWidth;
                this.dialogWidth += this.dialogTileWidth << 1;
                ++this.dialogRows;
                this.dialogY -= (this.spriteDialog.getHeight() << 1) - (this.spriteDialog.getHeight() >> 2);
            } else if (MainCanvas.screenHeight == 240 && MainCanvas.screenWidth == 320) {
                this.dialogX -= this.dialogTileWidth;
                this.dialogWidth += this.dialogTileWidth << 1;
                this.dialogY -= this.spriteDialog.getHeight();
            } else if (MainCanvas.screenHeight == 320 && MainCanvas.screenWidth == 240) {
                this.dialogX += this.dialogTileWidth;
                this.dialogWidth -= this.dialogTileWidth << 1;
                --this.dialogRows;
            } else if ((MainCanvas.screenHeight == 348 || MainCanvas.screenHeight == 400 || MainCanvas.screenHeight == 432) && MainCanvas.screenWidth == 240) {
                this.dialogRows -= 2;
                this.dialogWidth -= this.dialogTileWidth << 1;
                this.dialogX += this.dialogTileWidth;
                this.dialogY += this.spriteDialog.getHeight() >> 2;
            } else if (MainCanvas.screenHeight == 287) {
                this.dialogY -= (this.spriteDialog.getHeight() >> 1) + this.spriteDialog.getHeight();
            } else {
                this.dialogRows -= 2;
                this.dialogWidth -= this.dialogTileWidth << 1;
                this.dialogX += this.dialogTileWidth << 1;
            }
        } else if (MainCanvas.screenHeight >= 176 && MainCanvas.screenWidth >= 176) {
            this.dialogY -= this.spriteDialog.getHeight() >> 1;
            if (MainCanvas.screenHeight <= 208 && MainCanvas.screenHeight >= 200 || MainCanvas.screenWidth == 220) {
                this.dialogWidth -= this.dialogTileWidth << 2;
                this.dialogX += this.dialogTileWidth << 1;
                this.dialogRows -= 4;
            } else {
                this.dialogRows = 15;
                this.dialogWidth += this.dialogTileWidth << 1;
                this.dialogX -= this.dialogTileWidth;
            }
        } else if (MainCanvas.screenHeight < 176 && MainCanvas.screenWidth < 176) {
            this.dialogY += this.spriteDialog.getHeight() >> 1;
            this.dialogRows = 9;
            this.dialogWidth -= this.dialogTileWidth << 2;
            this.dialogX += this.dialogTileWidth << 1;
        }
        // Anything under 640 tall and 480 wide then gains one row and one tile on each side. This
        // runs after the band-specific changes above.
        if (MainCanvas.screenHeight < 640 && MainCanvas.screenWidth < 480) {
            ++this.dialogRows;
            this.dialogWidth += this.dialogTileWidth << 1;
            this.dialogX -= this.dialogTileWidth;
        }
        // Tab bar is 19 middle cells wide plus a cap, starting 10 cells left of centre, so it is
        // centred.
        this.tabCellWidth = this.spriteTab.getWidth();
        this.tabX = (MainCanvas.screenWidth >> 1) - 10 * this.tabCellWidth;
        this.tabHeight = this.spriteTab.getHeight();
        this.tabWidth = 19 * this.tabCellWidth;
        this.tabY = 0;
        // Only bands below the large ones shrink the tab height, and tabY then takes the final
        // value.
        if (!(MainCanvas.screenHeight >= 480 && MainCanvas.screenWidth >= 480 || MainCanvas.screenHeight >= 360 && MainCanvas.screenWidth >= 352 && MainCanvas.screenHeight != 400 || MainCanvas.screenHeight >= 320 && MainCanvas.screenWidth >= 320)) {
            if (MainCanvas.screenHeight >= 224 && MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight != 260) {
                this.tabHeight -= this.tabHeight >> 1;
            } else if (MainCanvas.screenHeight >= 176 && MainCanvas.screenWidth >= 176) {
                if (MainCanvas.screenWidth == 220) {
                    this.tabHeight -= this.tabHeight >> 1;
                }
                this.tabHeight -= this.tabHeight >> 1;
            } else if (MainCanvas.screenHeight < 176 && MainCanvas.screenWidth < 176) {
                this.tabX += this.tabCellWidth << 1;
                this.tabWidth -= this.tabCellWidth << 2;
                this.tabHeight -= this.spriteTab.getHeight() >> 1;
            }
        }
        this.tabY = this.tabHeight;
        // First title position is a thirty-second of the image height, at least 1. contentTopY and
        // centerY are computed from it before the title is moved to dialogY / 2 at the end.
        this.titleY = this.imgTitle.getHeight() >> 5;
        if (this.titleY < 1) {
            this.titleY = 1;
        }
        this.contentTopY = this.titleY + this.imgTitle.getHeight();
        // Vertical centre of the space between the title's bottom and the button row.
        this.centerY = this.contentTopY + (MainCanvas.screenHeight - this.contentTopY - this.spriteButton.getHeight() >> 1);
        // Bars are 12 item sprites wide, starting six and a half sprites left of centre.
        int leftColumnX = (MainCanvas.screenWidth >> 1) - (this.spriteItem.getWidth() >> 1) - 6 * this.spriteItem.getWidth();
        // Gap between rows is a quarter of the bar height. stackHeight covers three bars and two
        // gaps.
        int itemGap = this.spriteItem.getHeight() >> 2;
        int stackHeight = this.spriteItem.getHeight() * 3 + itemGap * 2;
        int itemsTopY = this.centerY - (stackHeight >> 1) + (this.imgTitle.getHeight() >> 2);
        int itemWidth = this.spriteItem.getWidth() * 12;
        // Listed resolutions widen the bars by one sprite on each side. The rest keep the width,
        // and screens under 176 tall instead move the stack down by a quarter bar.
        if ((MainCanvas.screenHeight < 290 || MainCanvas.screenHeight > 310 || MainCanvas.screenWidth != 240) && (MainCanvas.screenHeight != 240 || MainCanvas.screenWidth != 320) && MainCanvas.screenHeight != 287 && MainCanvas.screenHeight != 149 && (MainCanvas.screenHeight > 208 || MainCanvas.screenHeight < 200) && MainCanvas.screenWidth != 220 && MainCanvas.screenHeight != 224) {
            if (MainCanvas.screenHeight < 176) {
                itemsTopY = itemsTopY + (this.spriteItem.getHeight() >> 1) - (this.spriteItem.getHeight() >> 2);
            }
        } else {
            if (MainCanvas.screenHeight == 149) {
                itemsTopY += this.spriteDialog.getHeight() >> 1;
            }
            leftColumnX -= this.spriteItem.getWidth();
            itemWidth += this.spriteItem.getWidth() << 1;
        }
        // Each row's y is itemsTopY plus the row index times bar height plus gap, minus one bar
        // height. On 176x220 the subtraction is only half a bar.
        this.menuRects = new Rect[3];
        if (MainCanvas.screenHeight == 220 && MainCanvas.screenWidth == 176) {
            for (int itemIndex = 0; itemIndex < 3; ++itemIndex) {
                this.menuRects[itemIndex] = new Rect(leftColumnX, itemsTopY + itemIndex * (this.spriteItem.getHeight() + itemGap) - (this.spriteItem.getHeight() >> 1), itemWidth, this.spriteItem.getHeight());
            }
        } else {
            for (int itemIndex = 0; itemIndex < 3; ++itemIndex) {
                this.menuRects[itemIndex] = new Rect(leftColumnX, itemsTopY + itemIndex * (this.spriteItem.getHeight() + itemGap) - this.spriteItem.getHeight(), itemWidth, this.spriteItem.getHeight());
            }
        }
        // Difficulty rows are rebuilt from a four-bar stack and keep the left edge and width
        // chosen above.
        stackHeight = this.spriteItem.getHeight() * 4 + itemGap * 2;
        itemsTopY = this.centerY - (stackHeight >> 1) + (this.imgTitle.getHeight() >> 2);
        if (MainCanvas.screenHeight < 176) {
            itemsTopY = itemsTopY + (this.spriteItem.getHeight() >> 1) - (this.spriteItem.getHeight() >> 2);
        }
        this.submenuRects = new Rect[4];
        if (MainCanvas.screenHeight == 220 && MainCanvas.screenWidth == 176) {
            for (int subIndex = 0; subIndex < 4; ++subIndex) {
                this.submenuRects[subIndex] = new Rect(leftColumnX, itemsTopY + subIndex * (this.spriteItem.getHeight() + itemGap) - (this.spriteItem.getHeight() >> 1), itemWidth, this.spriteItem.getHeight());
            }
        } else {
            for (int subIndex = 0; subIndex < 4; ++subIndex) {
                this.submenuRects[subIndex] = new Rect(leftColumnX, itemsTopY + subIndex * (this.spriteItem.getHeight() + itemGap) - this.spriteItem.getHeight(), itemWidth, this.spriteItem.getHeight());
            }
        }
        // Under 480 tall, buttons sit a quarter button width from the edges and a quarter button
        // height above the bottom. Larger screens use two widths in and two heights up.
        int buttonX = this.spriteButton.getWidth() << 1;
        int buttonY = MainCanvas.screenHeight - (this.spriteButton.getHeight() << 1);
        if (MainCanvas.screenHeight < 480) {
            buttonY = MainCanvas.screenHeight - this.spriteButton.getHeight() - (this.spriteButton.getHeight() >> 2);
            buttonX = this.spriteButton.getWidth() >> 2;
        }
        this.buttonRects = new Rect[2];
        this.buttonRects[0] = new Rect(buttonX, buttonY, this.spriteButton.getWidth(), this.spriteButton.getHeight());
        this.buttonRects[1] = new Rect(MainCanvas.screenWidth - this.spriteButton.getWidth() - buttonX, buttonY, this.spriteButton.getWidth(), this.spriteButton.getHeight());
        // Second pair of button rectangles, a quarter of the screen in from each side and a
        // quarter of the screen plus one button height above the bottom.
        int lowerY = MainCanvas.screenHeight - (MainCanvas.screenHeight >> 2) - this.spriteButton.getHeight();
        this.lowerButtonRects = new Rect[2];
        this.lowerButtonRects[0] = new Rect(MainCanvas.screenWidth >> 2, lowerY, this.spriteButton.getWidth(), this.spriteButton.getHeight());
        this.lowerButtonRects[1] = new Rect(MainCanvas.screenWidth - (MainCanvas.screenWidth >> 2) - this.spriteButton.getWidth(), lowerY, this.spriteButton.getWidth(), this.spriteButton.getHeight());
        // Text width for the dialogs starts at the dialog width. On screens under 320 wide or 480
        // tall it is reduced by (tile width × 1300 / 380) / 4. Example: a 12-pixel tile gives
        // 15600/380 = 41, and 41 >> 2 = 10 pixels less.
        this.panelWidth = this.dialogWidth;
        if (MainCanvas.screenWidth < 320 || MainCanvas.screenHeight < 480) {
            this.panelWidth -= this.spriteDialog.getWidth() * 13 * 100 / 380 >> 2;
        }
        // Upper limit on the about panel height, 15 tile heights adjusted for three exact
        // resolutions.
        this.maxPopupHeight = 15 * this.spriteDialog.getHeight();
        if (MainCanvas.screenHeight == 320 && MainCanvas.screenWidth == 240) {
            this.maxPopupHeight -= this.spriteDialog.getHeight() << 1;
        } else if (MainCanvas.screenHeight == 220 && MainCanvas.screenWidth == 176) {
            this.maxPopupHeight += this.spriteDialog.getHeight() << 1;
        } else if (MainCanvas.screenHeight == 160 && MainCanvas.screenWidth == 128) {
            this.maxPopupHeight -= this.spriteDialog.getHeight() << 2;
        }
        this.panelRect = new Rect((MainCanvas.screenWidth >> 1) - (this.spriteDialog.getWidth() * 16 >> 1), this.centerY - (17 * this.spriteDialog.getHeight() >> 1), this.spriteDialog.getWidth() * 15, 17 * this.spriteDialog.getHeight());
        // Levels animation runs from minus one tab height to 0. scrollOffset starts at the low
        // end, so entering the levels screen slides it in.
        this.scrollMax = 0;
        this.scrollMin = -this.spriteTab.getHeight();
        this.scrollOffset = this.scrollMin;
        // Three quarters of a main-font character width. Example: 8 gives 8 - 2 = 6.
        this.sliderWidth = this.fontMain.getCharWidth() - (this.fontMain.getCharWidth() >> 2);
        if (this.sliderWidth < 4) {
            this.sliderWidth = 4;
        }
        // Layout can run while a button shows as pressed, so both are released here.
        this.clearButtonPresses();
        // Final title centre is halfway down to the dialog's top.
        this.titleY = this.dialogY >> 1;
        --this.busyDepth;
    }

    /**
     * Rebuilds labels and text areas for screenId. It runs at init and after every transition that
     * stays in the menu.
     */
    public void loadLabels() {
        ++this.busyDepth;
        // Five slots by default so that index 4 (card text) exists. Difficulty uses four.
        this.labels = new String[5];
        switch (this.screenId) {
            case SCREEN_MAIN: {
                this.labels[0] = Resources.resourceFiles[0].getString(6);
                this.labels[1] = Resources.resourceFiles[0].getString(8);
                this.labels[2] = Resources.resourceFiles[0].getString(9);
                break;
            }
            case SCREEN_DIFFICULTY: {
                this.labels = new String[4];
                this.labels[0] = Resources.resourceFiles[0].getString(30);
                this.labels[1] = Resources.resourceFiles[0].getString(31);
                this.labels[2] = Resources.resourceFiles[0].getString(32);
                this.labels[3] = Resources.resourceFiles[0].getString(33);
                break;
            }
            case SCREEN_HELP: {
                // Help text joins three resource strings separated by blank lines, with " 144 "
                // and a further string between the second and the third.
                this.labels[0] = new StringBuffer().append(Resources.resourceFiles[0].getString(105)).append("\n\n\n").toString();
                this.labels[0] = new StringBuffer().append(this.labels[0]).append(Resources.resourceFiles[0].getString(106)).append(" 144 ").append(Resources.resourceFiles[0].getString(1060)).append("\n\n\n").toString();
                this.labels[0] = new StringBuffer().append(this.labels[0]).append(Resources.resourceFiles[0].getString(107)).toString();
                // Text width starts as the panel width minus room for the bar on both sides.
                // Resolution bands then give back one bar width or move the area by half a tile.
                int textInnerWidth = this.panelWidth - (this.sliderWidth << 1);
                // Height is dialogRows plus one tile heights, less half a tile.
                int totalHeight = this.spriteDialog.getHeight() * (this.dialogRows + 1) - (this.spriteDialog.getHeight() >> 1);
                int scrollInnerX = this.dialogX + this.dialogTileWidth + (this.dialogTileWidth >> 1);
                int scrollInnerY = this.dialogY + (this.spriteDialog.getHeight() >> 1);
                if ((MainCanvas.screenHeight < 480 || MainCanvas.screenWidth < 480) && (MainCanvas.screenHeight < 360 || MainCanvas.screenWidth < 352 || MainCanvas.screenHeight == 400)) {
                    if (MainCanvas.screenHeight >= 320 && MainCanvas.screenWidth >= 320) {
                        textInnerWidth += this.sliderWidth;
                    } else if (MainCanvas.screenHeight >= 224 && MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight != 260) {
                        textInnerWidth += this.sliderWidth;
                        if (MainCanvas.screenHeight == 287 || MainCanvas.screenHeight == 224) {
                            scrollInnerX += this.dialogTileWidth >> 1;
                            scrollInnerY += this.spriteDialog.getHeight() >> 1;
                            textInnerWidth -= this.dialogTileWidth >> 1;
                            totalHeight -= this.spriteDialog.getHeight() >> 2;
                        }
                        if (MainCanvas.screenHeight >= 290 && MainCanvas.screenHeight <= 310 && MainCanvas.screenWidth == 240) {
                            scrollInnerX += this.dialogTileWidth >> 1;
                            scrollInnerY += this.spriteDialog.getHeight() >> 1;
                            textInnerWidth -= this.sliderWidth;
                            totalHeight -= this.spriteDialog.getHeight() >> 2;
                        } else if (MainCanvas.screenHeight == 240 && MainCanvas.screenWidth == 320) {
                            scrollInnerX += this.dialogTileWidth >> 1;
                            scrollInnerY += this.spriteDialog.getHeight() >> 1;
                            textInnerWidth -= this.sliderWidth;
                            totalHeight -= this.spriteDialog.getHeight() >> 2;
                        }
                    } else if (MainCanvas.screenHeight >= 176 && MainCanvas.screenWidth >= 176) {
                        if (MainCanvas.screenHeight == 220 || MainCanvas.screenHeight <= 208 && MainCanvas.screenHeight >= 200 || MainCanvas.screenWidth == 220) {
                            scrollInnerX += this.dialogTileWidth >> 1;
                            scrollInnerY += this.spriteDialog.getHeight() >> 1;
                            totalHeight -= this.spriteDialog.getHeight() >> 2;
                        }
                    } else if (MainCanvas.screenHeight < 176 && MainCanvas.screenWidth < 176) {
                        scrollInnerX += this.dialogTileWidth >> 1;
                        scrollInnerY += this.spriteDialog.getHeight() >> 1;
                    }
                }
                // Text is wrapped to textInnerWidth here, once per visit to the help screen, and
                // then only scrolled.
                this.textBlock = new TextWrapper(this.fontBody);
                this.textBlock.setText(this.labels[0], textInnerWidth);
                // popupRect is shifted left by one dialog tile and up by one bar height, then down
                // by a quarter of the title height.
                this.popupRect = new Rect(scrollInnerX - this.spriteDialog.getWidth(), scrollInnerY + (this.imgTitle.getHeight() >> 2) - this.spriteItem.getHeight(), textInnerWidth, totalHeight);
                // Allows render to start drawing the help screen.
                this.infoVisible = true;
                break;
            }
            case SCREEN_ABOUT: {
                // Builds two lines: the upper-cased MIDlet-Name property, and a resource string
                // followed by the upper-cased MIDlet-Version property. Both keys go through
                // BundleManager.rewriteJadParam2 before the lookup.
                this.labels[0] = new StringBuffer().append(GameMidlet.instance.getAppProperty(BundleManager.rewriteJadParam2("MIDlet-Name")).toUpperCase()).append("\n").append(Resources.resourceFiles[0].getString(20)).append(" ").append(GameMidlet.instance.getAppProperty(BundleManager.rewriteJadParam2("MIDlet-Version")).toUpperCase()).toString();
                System.out.println(new StringBuffer().append("verzia  -> ").append(GameMidlet.instance.getAppProperty(BundleManager.rewriteJadParam2("MIDlet-Version")).toUpperCase()).toString());
                this.textBlock = new TextWrapper(this.fontBody);
                this.textBlock.setText(this.labels[0], this.spriteDialog.getWidth() * 7 << 1);
                int innerHeight = this.textBlock.getTotalHeight();
                // Badge height plus the text plus half a main-font line, capped at maxPopupHeight.
                this.popupHeight = this.imgBadge.getHeight() + innerHeight + (this.fontMain.getHeight() >> 1);
                if (this.popupHeight > this.maxPopupHeight) {
                    this.popupHeight = this.maxPopupHeight;
                }
                // Text block is placed so it ends near the lower half of the capped panel height,
                // then nudged per resolution. paintInfoScreen draws the first lines above this y.
                int innerY = this.panelRect.centerY() + (this.popupHeight >> 1) - innerHeight + (this.imgTitle.getHeight() >> 3);
                if (MainCanvas.screenHeight == 220 && MainCanvas.screenWidth == 176) {
                    innerY += this.fontBody.getHeight() >> 1;
                }
                if (MainCanvas.screenWidth <= 240 || MainCanvas.screenHeight == 416) {
                    innerY += this.fontMain.getHeight();
                }
                if (MainCanvas.screenHeight < MainCanvas.screenWidth) {
                    innerY += this.fontBody.getHeight();
                }
                if (MainCanvas.screenWidth == 220) {
                    innerY -= this.fontBody.getHeight();
                }
                if (MainCanvas.screenHeight == 128 && MainCanvas.screenWidth == 160) {
                    this.textRect = new Rect((MainCanvas.screenWidth >> 1) - (this.panelWidth >> 1) - (this.spriteDialog.getWidth() << 1), innerY + (this.imgTitle.getHeight() >> 1), this.panelWidth + (this.spriteDialog.getWidth() << 2), innerHeight);
                    break;
                }
                if (MainCanvas.screenHeight == 160 && MainCanvas.screenWidth == 128) {
                    this.textRect = new Rect((MainCanvas.screenWidth >> 1) - (this.panelWidth >> 1) - (this.spriteDialog.getWidth() << 1), innerY, this.panelWidth + (this.spriteDialog.getWidth() << 2), innerHeight);
                    break;
                }
                this.textRect = new Rect((MainCanvas.screenWidth >> 1) - (this.panelWidth >> 1) - (this.spriteDialog.getWidth() << 1), innerY, this.panelWidth + (this.spriteDialog.getWidth() << 2), innerHeight);
                break;
            }
            case SCREEN_QUIT: 
            case SCREEN_RESET: 
            case SCREEN_QUIT_TO_MENU: 
            case SCREEN_RESTART: {
                // Card text shown when a level starts. The body text depends on which dialog it
                // is.
                this.labels[4] = Resources.resourceFiles[0].getString(137);
                switch (this.screenId) {
                    case SCREEN_QUIT: {
                        this.labels[0] = Resources.resourceFiles[0].getString(2);
                        break;
                    }
                    case SCREEN_RESET: {
                        this.labels[0] = Resources.resourceFiles[0].getString(134);
                        break;
                    }
                    case SCREEN_QUIT_TO_MENU: {
                        this.labels[0] = Resources.resourceFiles[0].getString(16);
                        break;
                    }
                    case SCREEN_RESTART: {
                        this.labels[0] = Resources.resourceFiles[0].getString(136);
                        break;
                    }
                }
                this.textBlock = new TextWrapper(this.fontTitle);
                this.textBlock.setText(this.labels[0], this.spriteDialog.getWidth() * 6 << 1);
                // Starts the wrapped text at a scroll offset of half its wrapped height.
                this.textBlock.setScrollOffset(this.textBlock.getTotalHeight() >> 1);
                // Text area is as tall as the dialog's middle rows and starts half a tile right of
                // the frame edge. It is moved another half tile right on mid-size and small
                // screens and back on large ones.
                int innerHeight = this.spriteDialog.getHeight() * this.dialogRows;
                int innerX = this.dialogX + (this.dialogTileWidth >> 1);
                int innerY = this.dialogY + this.dialogTileWidth;
                if (MainCanvas.screenHeight >= 224 && MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight != 260) {
                    innerX += this.dialogTileWidth >> 1;
                }
                if (MainCanvas.screenHeight <= 220) {
                    innerX += this.dialogTileWidth >> 1;
                }
                if (MainCanvas.screenWidth >= 480 || MainCanvas.screenHeight >= 480) {
                    innerX -= this.dialogTileWidth >> 1;
                }
                this.textRect = new Rect(innerX, innerY, this.panelWidth, innerHeight);
                break;
            }
            // Order matters: layoutPageCells allocates the arrays that loadLevelProgress fills,
            // and updateLevelPage needs the levelIndex it selects.
            case SCREEN_LEVELS: {
                this.labels[4] = Resources.resourceFiles[0].getString(137);
                this.layoutPageCells();
                this.loadLevelProgress();
                this.updateLevelPage();
                break;
            }
            case SCREEN_PAUSE: {
                this.labels[0] = Resources.resourceFiles[0].getString(132);
                this.labels[1] = Resources.resourceFiles[0].getString(135);
                this.labels[2] = Resources.resourceFiles[0].getString(15);
                break;
            }
        }
        --this.busyDepth;
    }

    /**
     * Wraps to the first row. Example: on main, row 2 moves to 0. Other screens keep the current
     * row.
     */
    public void moveCursorDown() {
        if (this.transitionTimer > 0) {
            return;
        }
        switch (this.screenId) {
            case SCREEN_MAIN: {
                this.selectedIndex = (this.selectedIndex + 1) % 3;
                break;
            }
            case SCREEN_PAUSE: {
                this.selectedIndex = (this.selectedIndex + 1) % 3;
                break;
            }
            case SCREEN_DIFFICULTY: {
                this.selectedIndex = (this.selectedIndex + 1) % 4;
            }
        }
    }

    /**
     * Wraps to the last row: 2 for main and pause, 3 for difficulty.
     */
    public void moveCursorUp() {
        if (this.transitionTimer > 0) {
            return;
        }
        switch (this.screenId) {
            case SCREEN_MAIN: {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                    break;
                }
                this.selectedIndex = 2;
                break;
            }
            case SCREEN_PAUSE: {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                    break;
                }
                this.selectedIndex = 2;
                break;
            }
            case SCREEN_DIFFICULTY: {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                    break;
                }
                this.selectedIndex = 3;
            }
        }
    }

    /**
     * Right button or back action. It schedules the parent screen and sets the row to highlight
     * there, or resumes gameplay from pause. Screens without a case here, such as options, do
     * nothing.
     */
    public void goBack() {
        switch (this.screenId) {
            case SCREEN_MAIN: {
                this.scheduleScreen(SCREEN_QUIT, this.selectedIndex);
                break;
            }
            // Resuming passes fromMenu false, so GameplayScreen receives the resume flag and the
            // current levelIndex for the stored difficulty.
            case SCREEN_PAUSE: {
                this.fromMenu = false;
                switch (this.difficulty) {
                    case 0: {
                        this.scheduleScreen(SCREEN_PLAY_EASY, this.selectedIndex);
                        break;
                    }
                    case 1: {
                        this.scheduleScreen(SCREEN_PLAY_MEDIUM, this.selectedIndex);
                        break;
                    }
                    case 2: {
                        this.scheduleScreen(SCREEN_PLAY_HARD, this.selectedIndex);
                        break;
                    }
                    case 3: {
                        this.scheduleScreen(SCREEN_PLAY_TUTORIAL, this.selectedIndex);
                    }
                }
                this.canvas.repaint();
                break;
            }
            // Cancelling a confirmation returns to pause with the row that opened it highlighted
            // (quit-to-menu is 2 and restart is 1).
            case SCREEN_QUIT_TO_MENU: {
                this.scheduleScreen(SCREEN_PAUSE, 2);
                break;
            }
            case SCREEN_DIFFICULTY: {
                this.scheduleScreen(SCREEN_MAIN, 0);
                break;
            }
            // Returning from help or about highlights the menu row that opened it.
            case SCREEN_HELP: {
                this.scheduleScreen(SCREEN_MAIN, 1);
                break;
            }
            case SCREEN_ABOUT: {
                this.scheduleScreen(SCREEN_MAIN, 2);
                break;
            }
            case SCREEN_RESET: {
                this.scheduleScreen(SCREEN_OPTIONS, this.selectedIndex);
                break;
            }
            case SCREEN_RESTART: {
                this.scheduleScreen(SCREEN_PAUSE, 1);
                break;
            }
            case SCREEN_QUIT: {
                this.scheduleScreen(SCREEN_MAIN, this.selectedIndex);
                break;
            }
            // Back from the level grid reopens difficulty with the current difficulty's row
            // highlighted. Difficulty 3 schedules nothing.
            case SCREEN_LEVELS: {
                switch (this.difficulty) {
                    case 0: {
                        this.scheduleScreen(SCREEN_DIFFICULTY, 0);
                        break;
                    }
                    case 1: {
                        this.scheduleScreen(SCREEN_DIFFICULTY, 1);
                        break;
                    }
                    case 2: {
                        this.scheduleScreen(SCREEN_DIFFICULTY, 2);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Allocates the 48-level progress arrays and lays out a centred 4x4 grid of level tiles with
     * gaps, plus the two page arrows beside it.
     */
    public void layoutPageCells() {
        this.pageCellRects = new Rect[16];
        this.levelLocked = new boolean[48];
        this.levelScores = new int[48];
        this.levelRanks = new int[48];
        this.pageCount = 3;
        // Space reserved above the grid is two main-font lines.
        int topOffset = this.fontMain.getHeight() << 1;
        // Gaps are a quarter of the button sprite size, at least 1 pixel.
        this.cellGapX = this.spriteButton.getWidth() >> 2;
        this.cellGapY = this.spriteButton.getHeight() >> 2;
        if (this.cellGapX < 1) {
            this.cellGapX = 1;
        }
        if (this.cellGapY < 1) {
            this.cellGapY = 1;
        }
        // Example: 40-pixel tiles and 5-pixel gaps give 175 pixels. On a 240-wide screen that puts
        // gridStartX at 120 - 87 = 33.
        int gridPxWidth = 4 * this.spriteLevelTile.getWidth() + 3 * this.cellGapX;
        this.gridTotalHeight = 4 * this.spriteLevelTile.getHeight() + 3 * this.cellGapY;
        this.gridStartX = (MainCanvas.screenWidth >> 1) - (gridPxWidth >> 1);
        // Centres the grid between the reserved top and the bottom, with one tile height kept free
        // at the bottom.
        this.gridStartY = topOffset + (MainCanvas.screenHeight - this.gridTotalHeight - topOffset - this.spriteLevelTile.getHeight() >> 1);
        // Wide screens (see isWideScreen) move the grid down a quarter tile.
        if (this.isWideScreen()) {
            this.gridStartY += this.spriteLevelTile.getHeight() >> 2;
        }
        int w = this.spriteLevelTile.getWidth();
        int h = this.spriteLevelTile.getHeight();
        // 4x4 grid of level cells per page
        for (int cell = 0; cell < 16; ++cell) {
            int cx = cell % 4;
            int cy = cell / 4;
            int x = this.gridStartX + cx * (this.spriteLevelTile.getWidth() + this.cellGapX);
            int y = this.gridStartY + cy * (this.spriteLevelTile.getHeight() + this.cellGapY);
            // Every cell is also moved down half a tile, and the arrows below get the same shift.
            y += this.spriteLevelTile.getHeight() >> 1;
            this.pageCellRects[cell] = new Rect(x, y, w, h);
        }
        int arrowW = this.spriteArrow.getWidth();
        int arrowH = this.spriteArrow.getHeight();
        // Arrows sit about halfway into the space left of the grid. Example: gridStartX 33 and a
        // 16-pixel arrow give 16 - 4 = 12, then 8 on screens of at least 240x320. The margin never
        // drops below 1.
        int margin = (this.gridStartX >> 1) - (arrowW >> 2);
        if (MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
            margin -= arrowW >> 2;
        }
        if (margin < 1) {
            margin = 1;
        }
        // Arrow top is chosen so that it is centred on the grid's mid-height.
        int midY = this.gridStartY + (this.gridTotalHeight >> 1) - (arrowH >> 1);
        this.arrowRects[0] = new Rect(margin, midY + (this.spriteLevelTile.getHeight() >> 1), arrowW, arrowH);
        this.arrowRects[1] = new Rect(MainCanvas.screenWidth - arrowW - margin, midY + (this.spriteLevelTile.getHeight() >> 1), arrowW, arrowH);
    }

    /**
     * Advances at most to the last page.
     */
    public void nextPage() {
        if (this.pageIndex < this.pageCount - 1) {
            ++this.pageIndex;
        }
    }

    /**
     * Steps back to page 0 at most.
     */
    public void prevPage() {
        if (this.pageIndex > 0) {
            --this.pageIndex;
        }
    }

    /**
     * Left button or select action. It schedules the next screen from the current screen and
     * highlighted row, and starting a level also deletes the stored game for the difficulty.
     */
    public void confirmAction() {
        switch (this.screenId) {
            case SCREEN_MAIN: {
                switch (this.selectedIndex) {
                    case 0: {
                        this.scheduleScreen(SCREEN_DIFFICULTY, 0);
                        break;
                    }
                    case 1: {
                        // hasSubmenu is set for help and about.
                        this.hasSubmenu = true;
                        this.scheduleScreen(SCREEN_HELP, this.selectedIndex);
                        break;
                    }
                    case 2: {
                        this.hasSubmenu = true;
                        this.scheduleScreen(SCREEN_ABOUT, this.selectedIndex);
                        break;
                    }
                }
                break;
            }
            case SCREEN_QUIT: {
                this.pendingExit = true;
                this.scheduleScreen(this.screenId, this.selectedIndex);
                break;
            }
            // Locked levels ignore confirm. An unlocked level clears the saved game for this
            // difficulty, starts fresh and shows the card until the switch happens.
            case SCREEN_LEVELS: {
                if (!this.levelLocked[this.levelIndex]) {
                    this.deleteSave(this.difficulty);
                    this.fromMenu = true;
                    switch (this.difficulty) {
                        case 0: {
                            this.scheduleScreen(SCREEN_PLAY_EASY, this.selectedIndex);
                            break;
                        }
                        case 1: {
                            this.scheduleScreen(SCREEN_PLAY_MEDIUM, this.selectedIndex);
                            break;
                        }
                        case 2: {
                            this.scheduleScreen(SCREEN_PLAY_HARD, this.selectedIndex);
                            break;
                        }
                        case 3: {
                            this.scheduleScreen(SCREEN_PLAY_TUTORIAL, this.selectedIndex);
                        }
                    }
                    this.levelCardVisible = true;
                }
                break;
            }
            // Deletes everything and returns to the main menu.
            case SCREEN_RESET: {
                this.confirmDeleteSaves();
                break;
            }
            // Rows 0–2 set the difficulty and open the level grid. Row 3 starts the tutorial
            // directly after clearing its save.
            case SCREEN_DIFFICULTY: {
                switch (this.selectedIndex) {
                    case 0: {
                        System.out.println("EASY");
                        this.difficulty = 0;
                        this.scheduleScreen(SCREEN_LEVELS, this.selectedIndex);
                        break;
                    }
                    case 1: {
                        System.out.println("MEDIUM");
                        this.difficulty = 1;
                        this.scheduleScreen(SCREEN_LEVELS, this.selectedIndex);
                        break;
                    }
                    case 2: {
                        System.out.println("HARD");
                        this.difficulty = 2;
                        this.scheduleScreen(SCREEN_LEVELS, this.selectedIndex);
                        break;
                    }
                    case 3: {
                        System.out.println("TUTORIAL");
                        this.difficulty = 3;
                        this.deleteSave(this.difficulty);
                        this.scheduleScreen(SCREEN_PLAY_TUTORIAL, this.selectedIndex);
                    }
                }
                break;
            }
            // Leaving to the menu discards the stored game for the current difficulty.
            case SCREEN_QUIT_TO_MENU: {
                this.deleteSave(this.difficulty);
                this.scheduleScreen(SCREEN_MAIN, 0);
                break;
            }
            // Restart shows the card, clears the save and starts the same difficulty fresh at the
            // current levelIndex.
            case SCREEN_RESTART: {
                this.levelCardVisible = true;
                this.deleteSave(this.difficulty);
                this.fromMenu = true;
                switch (this.difficulty) {
                    case 0: {
                        this.scheduleScreen(SCREEN_PLAY_EASY, this.selectedIndex);
                        break;
                    }
                    case 1: {
                        this.scheduleScreen(SCREEN_PLAY_MEDIUM, this.selectedIndex);
                        break;
                    }
                    case 2: {
                        this.scheduleScreen(SCREEN_PLAY_HARD, this.selectedIndex);
                        break;
                    }
                    case 3: {
                        this.scheduleScreen(SCREEN_PLAY_TUTORIAL, this.selectedIndex);
                    }
                }
                break;
            }
            // Row 0 resumes through goBack, and rows 1 and 2 open the restart and quit-to-menu
            // confirmations.
            case SCREEN_PAUSE: {
                switch (this.selectedIndex) {
                    case 0: {
                        this.goBack();
                        break;
                    }
                    case 1: {
                        this.scheduleScreen(SCREEN_RESTART, this.selectedIndex);
                        break;
                    }
                    case 2: {
                        this.scheduleScreen(SCREEN_QUIT_TO_MENU, this.selectedIndex);
                    }
                }
            }
        }
    }

    /**
     * Stops all sound when the app is paused.
     */
    public void onPause() {
        MainCanvas.soundManager.stopAll();
    }

    /**
     * Music resumes only if the canvas is visible.
     */
    public void onResume() {
        if (!this.canvas.isHidden()) {
            MainCanvas.soundManager.stopAll();
            MainCanvas.soundManager.play(MusicConfig.trackMenu, -1);
        }
    }

    /**
     * Turns music and effects on and starts menu music. It does nothing when sound is already
     * enabled.
     */
    public void enableSound() {
        if (!SettingsStore.soundEnabled) {
            SettingsStore.soundEnabled = true;
            MainCanvas.soundManager.setMusicEnabled(true);
            MainCanvas.soundManager.setSoundEnabled(true);
            MainCanvas.soundManager.play(MusicConfig.trackMenu, -1);
        }
    }

    /**
     * Stops playback and turns music and effects off. It does nothing when sound is already off.
     */
    public void disableSound() {
        if (SettingsStore.soundEnabled) {
            SettingsStore.soundEnabled = false;
            MainCanvas.soundManager.stopAll();
            MainCanvas.soundManager.setMusicEnabled(false);
            MainCanvas.soundManager.setSoundEnabled(false);
        }
    }

    /**
     * Clears all data, then schedules the main menu with row 0 highlighted.
     */
    public void confirmDeleteSaves() {
        this.deleteAllSaves();
        this.scheduleScreen(SCREEN_MAIN, 0);
    }

    public void exitGame() {
        GameMidlet.exitGame();
    }

    /**
     * Fills the locked, score and rank arrays for the current difficulty from score file 5, 6 or
     * 7, creating it if missing. If the load fails, the defaults stay: every level unlocked, score
     * 0, no rank.
     */
    public void loadLevelProgress() {
        ++this.busyDepth;
        int totalLevels = 48;
        // Reset first so that no data from a previous difficulty survives a failed load.
        for (int i = 0; i < totalLevels; ++i) {
            this.levelLocked[i] = false;
            this.levelScores[i] = 0;
            this.levelRanks[i] = -1;
        }
        switch (this.difficulty) {
            case 0: {
                // Each score file is opened, read and closed within this method; other storage
                // calls must not expect it to stay open.
                StorageManager.open(5);
                if (!StorageManager.files[5].exists()) {
                    StorageManager.files[5].create();
                }
                if (StorageManager.files[5].load()) {
                    for (int i = 0; i < totalLevels; ++i) {
                        this.levelLocked[i] = StorageManager.easyScores.isLocked(i);
                        this.levelScores[i] = StorageManager.easyScores.getScore(i);
                        this.levelRanks[i] = StorageManager.easyScores.getStars(i);
                    }
                }
                StorageManager.close(5);
                break;
            }
            case 1: {
                StorageManager.open(6);
                if (!StorageManager.files[6].exists()) {
                    StorageManager.files[6].create();
                }
                if (StorageManager.files[6].load()) {
                    for (int i = 0; i < totalLevels; ++i) {
                        this.levelLocked[i] = StorageManager.mediumScores.isLocked(i);
                        this.levelScores[i] = StorageManager.mediumScores.getScore(i);
                        this.levelRanks[i] = StorageManager.mediumScores.getStars(i);
                    }
                }
                StorageManager.close(6);
                break;
            }
            case 2: {
                StorageManager.open(7);
                if (!StorageManager.files[7].exists()) {
                    StorageManager.files[7].create();
                }
                if (StorageManager.files[7].load()) {
                    for (int i = 0; i < totalLevels; ++i) {
                        this.levelLocked[i] = StorageManager.hardScores.isLocked(i);
                        this.levelScores[i] = StorageManager.hardScores.getScore(i);
                        this.levelRanks[i] = StorageManager.hardScores.getStars(i);
                    }
                }
                StorageManager.close(7);
                break;
            }
            // Tutorial has no score file and keeps every level unlocked.
            case 3: {
                for (int i = 0; i < totalLevels; ++i) {
                    this.levelLocked[i] = false;
                }
            }
        }
        // First level is always playable, whatever the file says.
        this.levelLocked[0] = false;
        // select the last unlocked level
        if (this.difficulty != 3) {
            // Scans down from 47 for the first unlocked level. Example: with only levels 0–4
            // unlocked it selects 4, on page 0.
            for (int i = 47; i >= 0; --i) {
                if (this.levelLocked[i]) continue;
                this.levelIndex = i;
                break;
            }
        }
        --this.busyDepth;
    }

    /**
     * Reports whether a stored game exists for slot 0–3, which map to files 1–4. A missing file is
     * created first, and any other slot returns false.
     */
    public boolean isSlotSet(int slotIndex) {
        ++this.busyDepth;
        boolean hasSave = false;
        switch (slotIndex) {
            case 0: {
                StorageManager.open(1);
                if (!StorageManager.files[1].exists()) {
                    StorageManager.files[1].create();
                }
                if (StorageManager.files[1].load()) {
                    hasSave = StorageManager.easySave.hasRecord();
                }
                StorageManager.close(1);
                break;
            }
            case 1: {
                StorageManager.open(2);
                if (!StorageManager.files[2].exists()) {
                    StorageManager.files[2].create();
                }
                if (StorageManager.files[2].load()) {
                    hasSave = StorageManager.mediumSave.hasRecord();
                }
                StorageManager.close(2);
                break;
            }
            case 2: {
                StorageManager.open(3);
                if (!StorageManager.files[3].exists()) {
                    StorageManager.files[3].create();
                }
                if (StorageManager.files[3].load()) {
                    hasSave = StorageManager.hardSave.hasRecord();
                }
                StorageManager.close(3);
                break;
            }
            case 3: {
                StorageManager.open(4);
                if (!StorageManager.files[4].exists()) {
                    StorageManager.files[4].create();
                }
                if (StorageManager.files[4].load()) {
                    hasSave = StorageManager.tutorialSave.hasRecord();
                }
                StorageManager.close(4);
            }
        }
        // Counter is lowered before returning so that the busy state never leaks from this call.
        --this.busyDepth;
        if (hasSave) {
            return true;
        }
        return false;
    }

    /**
     * Removes the stored game for a slot (slot n uses file n + 1). Slots 0–2 delete only when the
     * file loads, while slot 3 deletes unconditionally. Unknown slots do nothing.
     */
    public void deleteSave(int slotIndex) {
        ++this.busyDepth;
        switch (slotIndex) {
            case 0: {
                StorageManager.open(1);
                if (StorageManager.files[1].load()) {
                    StorageManager.files[1].delete();
                }
                StorageManager.close(1);
                break;
            }
            case 3: {
                StorageManager.open(4);
                StorageManager.files[4].delete();
                StorageManager.close(4);
                break;
            }
            case 1: {
                StorageManager.open(2);
                if (StorageManager.files[2].load()) {
                    StorageManager.files[2].delete();
                }
                StorageManager.close(2);
                break;
            }
            case 2: {
                StorageManager.open(3);
                if (StorageManager.files[3].load()) {
                    StorageManager.files[3].delete();
                }
                StorageManager.close(3);
            }
        }
        --this.busyDepth;
    }

    /**
     * Deletes stored-game files 1–4 without loading them first.
     */
    public void deleteLowSlots() {
        ++this.busyDepth;
        StorageManager.open(1);
        StorageManager.files[1].delete();
        StorageManager.close(1);
        StorageManager.open(2);
        StorageManager.files[2].delete();
        StorageManager.close(2);
        StorageManager.open(3);
        StorageManager.files[3].delete();
        StorageManager.close(3);
        StorageManager.open(4);
        StorageManager.files[4].delete();
        StorageManager.close(4);
        --this.busyDepth;
    }

    /**
     * Deletes the three score files, 5–7.
     */
    public void deleteHighSlots() {
        ++this.busyDepth;
        StorageManager.open(5);
        StorageManager.files[5].delete();
        StorageManager.close(5);
        StorageManager.open(6);
        StorageManager.files[6].delete();
        StorageManager.close(6);
        StorageManager.open(7);
        StorageManager.files[7].delete();
        StorageManager.close(7);
        --this.busyDepth;
    }

    /**
     * Creates any missing score file 5–7, resets its contents and saves it. Existing files are
     * left as they are.
     */
    public void initSlots() {
        ++this.busyDepth;
        StorageManager.open(5);
        if (!StorageManager.files[5].exists()) {
            StorageManager.files[5].create();
            StorageManager.easyScores.reset();
            StorageManager.files[5].save();
        }
        StorageManager.close(5);
        StorageManager.open(6);
        if (!StorageManager.files[6].exists()) {
            StorageManager.files[6].create();
            StorageManager.mediumScores.reset();
            StorageManager.files[6].save();
        }
        StorageManager.close(6);
        StorageManager.open(7);
        if (!StorageManager.files[7].exists()) {
            StorageManager.files[7].create();
            StorageManager.hardScores.reset();
            StorageManager.files[7].save();
        }
        StorageManager.close(7);
        --this.busyDepth;
    }

    /**
     * Order matters: the score files are deleted and then recreated empty by initSlots, so the
     * level screen still finds files. After that, all four stored games are removed.
     */
    public void deleteAllSaves() {
        this.deleteHighSlots();
        this.initSlots();
        this.deleteSave(0);
        this.deleteSave(1);
        this.deleteSave(2);
        this.deleteSave(3);
        System.out.println("ALL SCORES AND SAVES DELETED!!!");
    }

    /**
     * Copies the sound manager's enabled state into SettingsStore once per run. The static synced
     * flag stops later menu instances from overwriting a choice the user made.
     */
    public void initSoundSetting() {
        if (!SettingsStore.soundSettingSynced) {
            if (MainCanvas.soundManager.isSoundEnabled()) {
                SettingsStore.soundEnabled = true;
            } else {
                SettingsStore.soundEnabled = false;
            }
            SettingsStore.soundSettingSynced = true;
        }
    }

    /**
     * Scrolls the help text by one alternate-font line per call while a vertical key is held. The
     * offset stays within 0 to totalHeight - popupRect.height. Example: 300 pixels of text in a
     * 200-pixel area allows offsets up to 100.
     */
    private void scrollTextPanel() {
        if (this.repeatStep <= 0) {
            this.repeatStep = this.fontAlt.getHeight();
        }
        if (KeyInput.held(1)) {
            this.textBlock.setScrollOffset(this.textBlock.getScrollOffset() - this.repeatStep);
        } else if (KeyInput.held(2)) {
            int newOffset = this.textBlock.getScrollOffset() + this.repeatStep;
            // Text shorter than the area gives a negative limit, which is raised to 0 so the text
            // cannot scroll.
            int maxScroll = this.textBlock.getTotalHeight() - this.popupRect.height;
            if (maxScroll < 0) {
                maxScroll = 0;
            }
            if (newOffset > maxScroll) {
                newOffset = maxScroll;
            }
            this.textBlock.setScrollOffset(newOffset);
        }
        // Up has no clamp of its own; this check keeps the offset from going below zero.
        if (this.textBlock.getScrollOffset() < 0) {
            this.textBlock.setScrollOffset(0);
        }
    }

    /**
     * Draws the help scroll bar to the right of popupRect: an outline whose thickness is a quarter
     * of the slider width, and a thumb a quarter of the bar's height placed in proportion to the
     * scroll offset.
     */
    private void paintScrollBar(Graphics g) {
        // Border is at least 1 pixel so the outline is always visible.
        int border = this.sliderWidth >> 2;
        if (border < 1) {
            border = 1;
        }
        int barHeight = this.popupRect.height - (border << 1);
        int thumbHeight = barHeight >> 2;
        // Bar starts half a slider width past the text area's right edge, and a quarter width less
        // on 348 and 432 tall screens.
        int barX = this.popupRect.right() + (this.sliderWidth >> 1);
        int barY = this.popupRect.centerY() - (barHeight >> 1);
        if (MainCanvas.screenHeight == 348 || MainCanvas.screenHeight == 432) {
            barX -= this.sliderWidth >> 2;
        }
        g.setColor(4137493);
        // Each pass draws a rectangle one pixel further inside, building a border `border` pixels
        // thick.
        for (int i = 0; i < border; ++i) {
            g.drawRect(barX + i, barY + i, this.sliderWidth - (i << 1) - 1, barHeight - (i << 1) - 1);
        }
        // No thumb is drawn when the text fits in the area, which also avoids dividing by zero
        // below.
        int scrollRange = this.textBlock.getTotalHeight() - this.popupRect.height;
        if (scrollRange > 0) {
            int offset = this.textBlock.getScrollOffset();
            if (offset < 0) {
                offset = 0;
            }
            // Thumb travel is the bar height minus the thumb and both borders. Example: bar 200,
            // thumb 50, border 1, range 100 and offset 50 give 50 × 148 / 100 = 74, so the thumb
            // top is at barY + 75.
            g.fillRect(barX, barY + border + offset * (barHeight - thumbHeight - (border << 1)) / scrollRange, this.sliderWidth, thumbHeight);
        }
    }
}
