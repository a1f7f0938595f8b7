/*
 * Runs a start-up scene with two states: a timed title that shows a background and a centred
 * panel, then a six-tile language picker. update counts the title timer down by each frame's
 * deltaMs and calls advanceState when it runs out, and advanceState swaps the loaded resources and
 * lays out the picker. In the picker, handleKey moves the selection or marks a confirm, and
 * handleKeyReleased stores the chosen language and sets delay. tickDelay then counts that delay
 * down once per update before advanceState builds the notice text and hands the canvas to a
 * MenuScreen. The key and pointer handlers do nothing while delay is above zero.
 */
package game;

import app.game2.MainCanvas;
import app.game2.Resources;
import app.game2.SettingsStore;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * the startup scene that asks the players preferred language.
 *
 */
public class GameScene implements GameScreen {


    /**
     * Values of state; any value other than STATE_LANGUAGE is handled as the title by update and
     * handleKey.
     */
    private static final int STATE_TITLE = 0;
    private static final int STATE_LANGUAGE = 1;

    /**
     * Initial title time, in the same unit as the deltaMs that update subtracts; a confirm key
     * during the title cuts whatever remains to 100.
     */
    private static final int TIMEOUT_MS = 2000;
    MainCanvas canvas;
    private long timer;
    private int state;
    Sprite tileSprite;
    Sprite selectorSprite;
    /**
     * Language code per slot index, read with selectedSlot in handleKeyReleased; its order follows
     * the grid from layoutButtons, where even slots are the left column and odd slots the right,
     * two per row from the top.
     */
    private static String[] LANGUAGES = new String[]{"en", "de", "fr", "it", "es", "pt"};
        /**
         * Tile frame shown for each slot index, so slot 3 shows frame 5 and slots 4 and 5 show
         * frames 3 and 4.
         */
        private static final int[] FRAME_ORDER = new int[]{0, 1, 2, 5, 3, 4};
    private static final int SLOT_COUNT = 6;
    /**
     * Tile rectangles filled by layoutButtons; drawSlots reads them, so they must be laid out
     * before the picker renders.
     */
    private util.Rect[] slots = new util.Rect[SLOT_COUNT];
    /**
     * Index from 0 to 5 into slots and LANGUAGES; moveSelection keeps it in that range.
     */
    private int selectedSlot;
    /**
     * 0 lets the arrow keys move the cursor; 1 marks a confirm in progress and blocks movement
     * until the key is released.
     */
    private int selectorFrame;
    util.Rect[] buttons = new util.Rect[2];
	Image backgroundImage;
	Image panelImage;
    Sprite buttonSprite;
    Sprite buttonFrameSprite;
    Sprite dialogSprite;
    gfx.BitmapFont font;
    text.TextWrapper textBlock;
	/**
	 * Per-button pressed flags read by drawButton; advanceState clears both on each transition.
	 */
	boolean[] pressed =new boolean[2];
    /**
     * Counted in update calls, not milliseconds; while it is positive the input handlers return
     * early.
     */
    int delay = 0;

    public GameScene(MainCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void init() {
        // Image slots 3 and 1 are loaded together, then read back from Resources.images under the
        // same indices.
        int[] resources = new int[2];
        resources[0] = 3;
        resources[1] = 1;
        Resources.loadImageSlots(resources);
		backgroundImage = Resources.images[3];
		panelImage = Resources.images[1];
        // Starts the title countdown; the picker's sprites and font are loaded later, by
        // advanceState.
        state = STATE_TITLE;
        timer = TIMEOUT_MS;
    }

    @Override
    public void release() {
        Resources.unloadAll();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    @Override
    public void update(long deltaMs) {
        // While the canvas is hidden neither the timer nor delay advances and no repaint is
        // requested, so the title time is paused.
        if (canvas.isHidden()) {
            return;
        }
        switch (state) {
            case STATE_LANGUAGE:
                tickDelay();
                break;
            default:
                // The timer may go below zero; advanceState runs on the first update that finds it
                // at zero or less, one update after the subtraction that used it up.
                if (timer > 0L) {
                    timer -= deltaMs;
                } else {
                    advanceState();
                }
                break;
        }
        canvas.repaint();
    }

    /**
     * Counts delay down once per update; the call that takes it from 1 to 0 runs advanceState, so
     * delay = 3 leaves the picker on the third update. It does nothing when delay is already zero.
     */
    public void tickDelay() {
        if (this.delay <= 0) {
            return;
        }
        this.delay--;
        if (this.delay <= 0) {
            this.delay = 0;
            advanceState();
        }
    }

    public void advanceState() {
        // Clears both button flags so no pressed look carries into the next state.
        for (int i = 0; i < 2; i++) {
            if (pressed[i]) {
                pressed[i] = false;
            }
        }
        switch (state) {
            case STATE_TITLE:
                // The title panel is not drawn after this, so its image slot is freed before the
                // picker's sprites are loaded.
                Resources.unloadImageSlot(1);
				panelImage = null;
                Resources.loadSprite(1);
                tileSprite = Resources.sprites[1];
                Resources.loadSprite(0);
                selectorSprite = Resources.sprites[0];
                selectedSlot = 0;
                Resources.loadResourceFile(0);
                Resources.loadFont(3);
                font = Resources.fonts[3];
                Resources.loadSprites(new int[]{2,
                        11,
                        13});
                buttonSprite = Resources.sprites[2];
                buttonFrameSprite = Resources.sprites[11];
                this.dialogSprite = Resources.sprites[13];
                // layoutButtons reads buttonFrameSprite and tileSprite, so it has to run after
                // both are loaded.
                layoutButtons();
                state = STATE_LANGUAGE;
                break;
            case STATE_LANGUAGE: {
                // Leaving the picker frees the tile and selector sprites.
                Resources.unloadSprite(0);
                Resources.unloadSprite(1);
                Resources.loadResourceFile(0);

                // init and format dialog text
                int wrapWidth = this.dialogSprite.getWidth() * 15 - (this.dialogSprite.getWidth()
                        * 15 * 100 / 380);
                // Wrap width is 15 dialog tiles minus 100/380 of that; with a 16 px tile this is
                // 240 - 63 = 177, and on a screen narrower than 320 or shorter than 480 a further
                // 63 >> 2 = 15 is removed, giving 162.
                if (MainCanvas.screenWidth < 320 || MainCanvas.screenHeight < 480) {
                    wrapWidth -= (this.dialogSprite.getWidth() * 15 * 100 / 380) >> 2;
                }
                String languageNoticeText =
                        Resources.resourceFiles[0].getString(3);
                this.textBlock = new text.TextWrapper(this.font);
                this.textBlock.setText(languageNoticeText, wrapWidth);
                selectedSlot = 0;
                resetInput();

                canvas.setScreen(new MenuScreen(canvas, MenuScreen.SCREEN_MAIN, 0, 0));
                break;
            }
        }
    }

    /**
     * The title draws the panel centred over the background; the picker draws the tile grid and
     * then drawOverlay on top of it.
     */
    public void render(Graphics g) {
        switch (state) {
            case STATE_TITLE:
                drawBackground(g);
                drawPanel(g);
                break;
            case STATE_LANGUAGE: {
                this.drawBackground(g);
                drawSlots(g);
                drawOverlay(g);
                break;
            }
        }
    }

    private void drawSlots(Graphics g) {
        // draw all language tiles and highlight the slot under the selection cursor
        for (int i = 0; i < SLOT_COUNT; i++) {
            tileSprite.setFrame(FRAME_ORDER[i]);
            tileSprite.setPosition(slots[i].x, slots[i].y);
            tileSprite.paint(g);
        }
        // selectorFrame 1 gives the cursor its confirm look while the key is down.
        selectorSprite.setFrame(selectorFrame);
        // The cursor's right edge sits on the selected tile's horizontal centre and its top on the
        // tile's vertical centre.
        selectorSprite.setPosition(slots[selectedSlot].centerX() - selectorSprite.getWidth(),
                slots[selectedSlot].centerY());
        selectorSprite.paint(g);
    }

    public void drawBackground(Graphics g) {
        g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void drawPanel(Graphics g) {
        g.drawImage(this.panelImage, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Builds a nine-part frame from dialogSprite frames 0 to 2 for the top row, 3 to 5 for each
     * middle row and 6 to 8 for the bottom row, stepping one tile width per column.
     */
    public void drawDialog(Graphics g) {
        int tileWidth = this.dialogSprite.getWidth();
        // The left edge is 7 tiles left of screen centre and the right corner starts 13 tiles
        // later, so the frame is 14 tiles wide and centred; top also uses the tile width. With 8
        // px square tiles on a 240x320 screen: left 64, top 96, corners at x 64 and 168, and 16
        // rows ending at y 224.
        int left =
                (MainCanvas.screenWidth >> 1) - 7 * tileWidth;
        int top = (MainCanvas.screenHeight >> 1)
                - 8 * tileWidth;
        int contentWidth = 13 * tileWidth;
        int rowCount = 14;
        // On a 176x220 screen only, the frame grows by one tile on the left and right and by one
        // row at the top and bottom.
        if (MainCanvas.screenHeight == 220 && MainCanvas.screenWidth == 176) {
            left -= this.dialogSprite.getWidth();
            contentWidth += this.dialogSprite.getWidth() << 1;
            top -= this.dialogSprite.getHeight();
            rowCount += 2;
        }
        this.dialogSprite.setFrame(0);
        this.dialogSprite.setPosition(left, top);
        this.dialogSprite.paint(g);
        int x = left + tileWidth;
        while (x < left + contentWidth) {
            this.dialogSprite.setFrame(1);
            this.dialogSprite.setPosition(x, top);
            this.dialogSprite.paint(g);
            x += tileWidth;
        }
        this.dialogSprite.setFrame(2);
        this.dialogSprite.setPosition(left + contentWidth, top);
        this.dialogSprite.paint(g);
        int y = top + this.dialogSprite.getHeight();
        int row = 0;
        while (row < rowCount) {
            this.dialogSprite.setFrame(3);
            this.dialogSprite.setPosition(left, y);
            this.dialogSprite.paint(g);
            x = left + tileWidth;
            while (x < left + contentWidth) {
                this.dialogSprite.setFrame(4);
                this.dialogSprite.setPosition(x, y);
                this.dialogSprite.paint(g);
                x += tileWidth;
            }
            this.dialogSprite.setFrame(5);
            this.dialogSprite.setPosition(left + contentWidth, y);
            this.dialogSprite.paint(g);
            y += this.dialogSprite.getHeight();
            row++;
        }
        this.dialogSprite.setFrame(6);
        this.dialogSprite.setPosition(left, y);
        this.dialogSprite.paint(g);
        x = left + tileWidth;
        while (x < left + contentWidth) {
            this.dialogSprite.setFrame(7);
            this.dialogSprite.setPosition(x, y);
            this.dialogSprite.paint(g);
            x += tileWidth;
        }
        this.dialogSprite.setFrame(8);
        this.dialogSprite.setPosition(left + contentWidth, y);
        this.dialogSprite.paint(g);
        if (this.textBlock != null) {
            // Dividing the block height by the font height gives back the number of wrapped lines;
            // each line is centred on the screen's x, and the stack starts where the whole block
            // ends up vertically centred.
            int lineCount = this.textBlock.getTotalHeight() / this.font.getHeight();
            if (lineCount >= 1) {
                int lineY = (MainCanvas.screenHeight >> 1) - (this.textBlock.getTotalHeight() >> 1);
                for (int i = 0; i < lineCount; i++) {
                    this.font.drawChars(g,
                            this.textBlock.getLine(i).toCharArray(),
                            MainCanvas.screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
                    lineY += this.font.getHeight();
                }
            }
        }
    }

    public void drawOverlay(Graphics g) {
        switch (state) {
        }
    }

    /**
     * Paints the button frame twice at the same spot, the second time with frame 1 when pressed;
     * the icon uses frame + 11 when pressed and is centred in the button rectangle.
     */
    public void drawButton(Graphics g, int button, int frame) {
        this.buttonFrameSprite.setFrame(0);
        this.buttonFrameSprite.setPosition(this.buttons[button].x, this.buttons[button].y);
        this.buttonFrameSprite.paint(g);
        if (this.pressed[button]) {
            this.buttonFrameSprite.setFrame(1);
        } else {
            this.buttonFrameSprite.setFrame(0);
        }
        this.buttonFrameSprite.setPosition(this.buttons[button].x, this.buttons[button].y);
        this.buttonFrameSprite.paint(g);
        if (this.pressed[button]) {
            this.buttonSprite.setFrame(frame + 11);
        } else {
            this.buttonSprite.setFrame(frame);
        }
        this.buttonSprite.setPosition(this.buttons[button].centerX() - (this.buttonSprite.getWidth() >> 1),
                this.buttons[button].centerY() - (this.buttonSprite.getHeight() >> 1));
        this.buttonSprite.paint(g);
    }

    @Override
    public void handleKey(int keyCode) {
        if (this.delay > 0) {
            return;
        }
        switch (state) {
            case STATE_LANGUAGE:
                // Key 5 held or key -21 pressed counts as confirm; it sets the pressed flag and
                // selectorFrame 1, which blocks the arrow branches until handleKeyReleased resets
                // it.
                if (input.KeyInput.held(5) || input.KeyInput.pressed(
                        -21)) {
                    this.pressed[0] = true;
                    this.selectorFrame = 1;
                } else if (this.selectorFrame == 0) {
                    // Keys 3, 4, 1 and 2 map to moveSelection directions left, right, up and down;
                    // only the first held key in this order is used.
                    if (input.KeyInput.held(3)) {
                        moveSelection(0);
                    } else if (input.KeyInput.held(4)) {
                        moveSelection(1);
                    } else if (input.KeyInput.held(1)) {
                        moveSelection(2);
                    } else if (input.KeyInput.held(2)) {
                        moveSelection(3);
                    }
                }
                break;
            default:
                if (input.KeyInput.held(5) || input.KeyInput.pressed(-21)) {
                    // A confirm during the title shortens the countdown to 100 but never lengthens
                    // one already at or below 100.
                    if (this.timer <= 100L) {
                        break;
                    }
                    this.timer = 100L;
                    break;
                }
                break;
        }

    }

    @Override
    public void handleKeyReleased(int keyCode) {
        if (this.delay > 0) {
            return;
        }
        switch (state) {
            case STATE_LANGUAGE:
                // The language is stored only when the confirm key still reports active, a confirm
                // was started (selectorFrame above 0) and a slot is chosen; delay 3 then lets
                // tickDelay leave the picker three updates later.
                if ((input.KeyInput.held(5) || input.KeyInput.pressed(-21))
                        && this.selectorFrame > 0 && selectedSlot > -1) {
                    this.selectorFrame = 0;
                    Resources.setLanguage(LANGUAGES[selectedSlot]);
                    delay = 3;
                }
                break;
            default:
                break;
        }

    }

    public void pointerPressed(int x, int y) {
        if (this.delay <= 0) {
            switch (state) {
                default:
                    break;
            }
        }
    }

    public void pointerDragged(int x, int y) {
        if (this.delay <= 0) {
            switch (state) {
                default:
                    break;
            }
        }
    }

    public void pointerReleased(int x, int y) {
        if (this.delay <= 0) {
            switch (state) {
                default:
                    break;
            }
        }
    }

    private void layoutButtons() {
        // Screens at least 480 high place the buttons two frame heights above the bottom with a
        // margin of two frame widths; shorter screens use one and a quarter heights and a
        // quarter-width margin. Button 1 mirrors button 0 from the right edge.
        int marginX = (this.buttonFrameSprite.getWidth() << 1);
        int baseY = MainCanvas.screenHeight
                - (this.buttonFrameSprite.getHeight() << 1);
        if (MainCanvas.screenHeight < 480) {
            baseY = MainCanvas.screenHeight -
                    this.buttonFrameSprite.getHeight() - (this.buttonFrameSprite.getHeight() >> 2);
            marginX = this.buttonFrameSprite.getWidth() >> 2;
        }
        // A new array replaces the one from the field initialiser.
        this.buttons = new util.Rect[2];
        this.buttons[0] = new util.Rect(marginX, baseY, this.buttonFrameSprite.getWidth(),
                this.buttonFrameSprite.getHeight());
        this.buttons[1] = new util.Rect(MainCanvas.screenWidth - marginX -
                this.buttonFrameSprite.getWidth(), baseY, this.buttonFrameSprite.getWidth(),
                this.buttonFrameSprite.getHeight());

        // calculate slot layout: left / right columns with symmetric spacing
        int cellW = this.tileSprite.getWidth();
        int cellH = this.tileSprite.getHeight();
        int sideMargin = cellW >> 2;
        int topOffset = cellH >> 1;
        // Width left after a quarter-tile margin on each side and two tiles is split into three
        // equal gaps: before, between and after the columns. With a 240 px screen and 64 px tiles:
        // margin 16, usable 80, gap 26, so the columns start at 42 and 132.
        int usableW = MainCanvas.screenWidth - (sideMargin << 1) - (cellW << 1);
        int gapX = usableW / 3;
        // Height left after the top allowance and three tile rows is split in four; rows are
        // raised by half a button-frame height, and each tile sits a quarter tile below its row
        // line.
        int usableH = MainCanvas.screenHeight - ((topOffset << 1) - (topOffset >> 2)) -
                cellH * 3;
        int gapY = usableH / 4;
        int leftX = sideMargin + gapX;
        int rightX = leftX + gapX + cellW;
        int rowY = topOffset + gapY - (this.buttonFrameSprite.getHeight() >> 1);
        int slot = 0;

        // Fills slots in pairs, left then right, so even indices form the left column and odd
        // indices the right, top to bottom.
        for (int row = 0; row < 3; row++) {
            slots[slot++] = new util.Rect(leftX, rowY +
                    (this.tileSprite.getHeight() >> 2), cellW, cellH);
            slots[slot++] = new util.Rect(rightX, rowY +
                    (this.tileSprite.getHeight() >> 2), cellW, cellH);
            rowY += gapY + cellH;
        }
        // Clears any confirm look so the cursor can move as soon as the picker opens.
        selectorFrame = 0;
    }

    /**
     * Moves within the 2x3 grid without wrapping: left only from an odd slot, right only from an
     * even slot, up only below the first row, down only above the last. For example, slot 3 moved
     * down becomes 5, and slot 5 moved down stays 5.
     */
    private void moveSelection(int direction) {
        switch (direction) {
            case 0:
                if (selectedSlot > 0 && (selectedSlot % 2) == 1) {
                    selectedSlot--;
                }
                break;
            case 1:
                if ((selectedSlot % 2) == 0) {
                    selectedSlot++;
                }
                break;
            case 2:
                if (selectedSlot > 1) {
                    selectedSlot -= 2;
                }
                break;
            case 3:
                if (selectedSlot < 4) {
                    selectedSlot += 2;
                }
                break;
            default:
                break;
        }
    }

    // switch off all sound settings and start the input delay
    private void resetInput() {
        SettingsStore.soundSettingSynced = false;
        SettingsStore.soundEnabled = false;
        MainCanvas.soundManager.setSoundEnabled(false);
        MainCanvas.soundManager.setSoundEnabled(false);
        // This second delay blocks input on this object for three more updates after the screen
        // switch is requested.
        delay = 3;
    }
}
