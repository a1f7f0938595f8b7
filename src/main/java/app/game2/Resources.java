/*
 * Loads and caches images, sprite sheets, bitmap fonts and the language text file in static arrays
 * indexed by the IMAGE_, SPRITE_, FONT_ and RESOURCE_FILE_ constants. Each load method maps a slot
 * to a file path built from a prefix, skips a slot that is already filled, and leaves it null when
 * loading fails; unload methods only drop the reference, so the next load reads the file again.
 * Every image read goes through loadImage, and sprites and fonts are built from what it returns.
 * setLanguage should run before loadResourceFile, since it sets the folder the text file is read
 * from.
 */
package app.game2;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import gfx.BitmapFont;
import text.ResourceFile;
import unnamed.BundleManager;

public class Resources {

    /**
     * Prefix for every asset path except the game background; resetPaths sets it back to the root.
     */
    private static String pathPrefix = "/";
    /**
     * Used only for game_bg.png, so the background can be read from a folder of its own.
     */
    private static String backgroundPathPrefix = "/";

    /**
     * Image slot ids; each value must match its case in loadImageSlot, and IMAGE_COUNT sizes the
     * images array.
     */
    public static final int IMAGE_ROT = 0;
    public static final int IMAGE_INLOGIC = 1;
    public static final int IMAGE_LOGO = 2;
    public static final int IMAGE_GAME_BG = 3;
    public static final int IMAGE_TOP_BG = 4;
    public static final int IMAGE_TEXT_BRAKE = 5;
    public static final int IMAGE_SCORE_STAR = 6;
    public static final int IMAGE_ABOUT_LOGO = 7;
    public static final int IMAGE_BUTTON = 8;
    public static final int IMAGE_COUNT = 9;
    /**
     * A null entry means the image was never loaded, was unloaded, or failed to load.
     */
    public static Image[] images = new Image[IMAGE_COUNT];

    /**
     * Sprite slot ids; each value must match its case in loadSprite, and SPRITE_COUNT sizes the
     * sprites array.
     */
    public static final int SPRITE_HAND = 0;
    public static final int SPRITE_LANGUAGE = 1;
    public static final int SPRITE_ICONS = 2;
    public static final int SPRITE_ARROWS = 3;
    public static final int SPRITE_MEDAL = 4;
    public static final int SPRITE_SELECTOR = 5;
    public static final int SPRITE_STONES_TILES = 6;
    public static final int SPRITE_TILES = 7;
    public static final int SPRITE_TIMEBAR_BG = 8;
    public static final int SPRITE_UNUSED_9 = 9;
    public static final int SPRITE_BUTTON = 10;
    public static final int SPRITE_BUTTON_ICONS = 11;
    public static final int SPRITE_BUTTON_ACTIVE = 12;
    public static final int SPRITE_DIALOG = 13;
    public static final int SPRITE_STARS_DIALOG = 14;
    public static final int SPRITE_BUTTON_LEVEL = 15;
    public static final int SPRITE_TOP = 16;
    public static final int SPRITE_MEDAL_TIMEBAR = 17;
    public static final int SPRITE_UNUSED_18 = 18;
    public static final int SPRITE_TIMEBAR_FG = 19;
    public static final int SPRITE_TILES2 = 20;
    public static final int SPRITE_COUNT = 21;
    /**
     * Sheets cut into frames by loadSprite; slots 9 and 18 have no file, so they stay null.
     */
    public static Sprite[] sprites = new Sprite[SPRITE_COUNT];

    /**
     * Font slot ids; each value must match its case in loadFont, and FONT_COUNT sizes the fonts
     * array.
     */
    public static final int FONT_WHITE = 0;
    public static final int FONT_WHITE_SMALL = 1;
    public static final int FONT_DARK = 2;
    public static final int FONT_WHITE_DARK = 3;
    public static final int FONT_WHITE_DARK_SMALL = 4;
    public static final int FONT_COUNT = 5;
    /**
     * Slots 1 and 4 may end up holding a font built from the full-size image when the small image
     * is missing.
     */
    public static BitmapFont[] fonts = new BitmapFont[FONT_COUNT];

    public static final int RESOURCE_FILE_MAIN = 0;
    public static final int RESOURCE_FILE_COUNT = 1;

    /**
     * Folder of the language text, set by setLanguage; while it is still "/" the text file is read
     * from the root.
     */
    private static String languagePathPrefix = "/";
    public static String language = "";

    /**
     * Only slot RESOURCE_FILE_MAIN gets a file path in loadResourceFile.
     */
    public static ResourceFile[] resourceFiles = new ResourceFile[RESOURCE_FILE_COUNT];

    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_9 = 9;
    public static final int CODE_10 = 10;
    public static final int CODE_11 = 11;
    public static final int CODE_14 = 14;
    public static final int CODE_15 = 15;
    public static final int CODE_16 = 16;
    public static final int CODE_17 = 17;
    public static final int CODE_18 = 18;
    public static final int CODE_19 = 19;
    public static final int CODE_20 = 20;
    public static final int CODE_21 = 21;
    public static final int CODE_30 = 30;
    public static final int CODE_31 = 31;
    public static final int CODE_32 = 32;
    public static final int CODE_33 = 33;
    public static final int CODE_39 = 39;
    public static final int CODE_40 = 40;
    public static final int CODE_41 = 41;
    public static final int CODE_42 = 42;
    public static final int CODE_43 = 43;
    public static final int CODE_44 = 44;
    public static final int CODE_86 = 86;
    public static final int CODE_87 = 87;
    public static final int CODE_88 = 88;
    public static final int CODE_89 = 89;
    public static final int CODE_90 = 90;
    public static final int CODE_91 = 91;
    public static final int CODE_92 = 92;
    public static final int CODE_93 = 93;
    public static final int CODE_94 = 94;
    public static final int CODE_95 = 95;
    public static final int CODE_96 = 96;
    public static final int CODE_97 = 97;
    public static final int CODE_98 = 98;
    public static final int CODE_99 = 99;
    public static final int CODE_100 = 100;
    public static final int CODE_101 = 101;
    public static final int CODE_1010 = 1010;
    public static final int CODE_102 = 102;
    public static final int CODE_103 = 103;
    public static final int CODE_105 = 105;
    public static final int CODE_106 = 106;
    public static final int CODE_1060 = 1060;
    public static final int CODE_107 = 107;
    public static final int CODE_108 = 108;
    public static final int CODE_111 = 111;
    public static final int CODE_112 = 112;
    public static final int CODE_113 = 113;
    public static final int CODE_114 = 114;
    public static final int CODE_115 = 115;
    public static final int CODE_116 = 116;
    public static final int CODE_117 = 117;
    public static final int CODE_118 = 118;
    public static final int CODE_119 = 119;
    public static final int CODE_120 = 120;
    public static final int CODE_121 = 121;
    public static final int CODE_122 = 122;
    public static final int CODE_123 = 123;
    public static final int CODE_124 = 124;
    public static final int CODE_125 = 125;
    public static final int CODE_126 = 126;
    public static final int CODE_127 = 127;
    public static final int CODE_130 = 130;
    public static final int CODE_131 = 131;
    public static final int CODE_132 = 132;
    public static final int CODE_133 = 133;
    public static final int CODE_134 = 134;
    public static final int CODE_135 = 135;
    public static final int CODE_136 = 136;
    public static final int CODE_137 = 137;

    /**
     * True only when the last setLanguage call got exactly "ru"; the match is case-sensitive.
     */
    public static boolean isRussian = false;

    /**
     * Sets both path prefixes back to the root, so any later load builds its path from "/".
     */
    public static void resetPaths(int screenWidth, int screenHeight) {
        pathPrefix = "/";
        backgroundPathPrefix = "/";
    }

    /**
     * Prints the path, passes it through BundleManager.rewriteResource2 and creates the image.
     * Because Throwable is caught, any failure, even running out of memory, ends with a printed
     * "null" and a null return, so every caller must check the result.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            System.out.println(path);
            image = Image.createImage(BundleManager.rewriteResource2(path));
        } catch (Throwable e) {
        }

        if (image == null) {
            System.out.println("null");
        }

        return image;
    }

    /**
     * Frame size is the image size divided by columns and rows, with integer division: a 90x20
     * image with 3 columns and 1 row gives 30x20 frames. A null image, zero columns or rows, or a
     * width that isn't an exact multiple of the frame width throws inside the try and returns
     * null; for example 100 wide with 3 columns gives frames 33 wide, and 100 is not a multiple of
     * 33.
     */
    public static Sprite splitSprite(Image image, int columns, int rows) {
        Sprite sprite = null;

        try {
            int frameWidth = image.getWidth() / columns;
            int frameHeight = image.getHeight() / rows;
            sprite = new Sprite(image, frameWidth, frameHeight);
        } catch (Exception e) {
            sprite = null;
        }

        return sprite;
    }

    /**
     * Loads one image into its slot unless it is already there. A slot outside 0 to 8 leaves path
     * null, and since the null test comes first, such a slot does nothing instead of indexing past
     * the array.
     */
    public static void loadImageSlot(int slot) {
        String path = null;
        switch (slot) {
            case 0:
                path = pathPrefix + "rot.png";
                break;
            case 1:
                path = pathPrefix + "inlogic.png";
                break;
            case 2:
                path = pathPrefix + "logo.png";
                break;
            case 3:
                // The background is the only image read with backgroundPathPrefix.
                path = backgroundPathPrefix + "game_bg.png";
                break;
            case 4:
                path = pathPrefix + "top_bg.png";
                break;
            case 5:
                path = pathPrefix + "text_brake.png";
                break;
            case 6:
                path = pathPrefix + "score_star.png";
                break;
            case 7:
                path = pathPrefix + "about_logo.png";
                break;
            case 8:
                path = pathPrefix + "button.png";
        }

        if (path != null && images[slot] == null) {
            images[slot] = loadImage(path);
        }

    }

    /**
     * Drops the reference only; the next loadImageSlot for this slot reads the file again.
     */
    public static void unloadImageSlot(int slot) {
        images[slot] = null;
    }

    /**
     * Loads in array order; the array must not be null, and repeated or already loaded slots cost
     * only the check.
     */
    public static void loadImageSlots(int[] slots) {
        for(int i = 0; i < slots.length; ++i) {
            loadImageSlot(slots[i]);
        }

    }

    /**
     * Same effect as unloadImageSlot for each entry, so every entry must be a valid index.
     */
    public static void unloadImageSlots(int[] slots) {
        for(int i = 0; i < slots.length; ++i) {
            images[slots[i]] = null;
        }

    }

    /**
     * Reads a sheet and cuts it into a columns x rows grid, and the grid for each file is fixed
     * here, so changing an image's layout means changing its case too. Columns and rows start at
     * 1, so a case that sets only columns yields a single-row strip, such as hand.png cut into 2
     * frames side by side.
     */
    public static void loadSprite(int slot) {
        String path = null;
        int columns = 1;
        int rows = 1;
        switch (slot) {
            case 0:
                path = pathPrefix + "hand.png";
                columns = 2;
                break;
            case 1:
                path = pathPrefix + "language.png";
                columns = 2;
                rows = 3;
                break;
            case 2:
                path = pathPrefix + "icons.png";
                columns = 11;
                rows = 2;
                break;
            case 3:
                path = pathPrefix + "arows.png";
                columns = 2;
                break;
            case 4:
                path = pathPrefix + "medal.png";
                columns = 4;
                break;
            case 5:
                path = pathPrefix + "selector.png";
                columns = 4;
                break;
            case 6:
                path = pathPrefix + "stones_tiles.png";
                columns = 3;
                break;
            case 7:
                path = pathPrefix + "tiles.png";
                columns = 9;
                rows = 5;
                break;
            case 8:
                path = pathPrefix + "timebar_bg.png";
                columns = 3;
                break;
            // Slot 9 and any unknown slot leave path null, so nothing is loaded and the array is
            // not touched.
            case 9:
            default:
                break;
            case 10:
                // The same file as image slot IMAGE_BUTTON, read again by its own loadImage call
                // and cut into 3 frames.
                path = pathPrefix + "button.png";
                columns = 3;
                break;
            case 11:
                path = pathPrefix + "button_icons.png";
                columns = 2;
                break;
            case 12:
                path = pathPrefix + "button_active.png";
                columns = 3;
                break;
            case 13:
                path = pathPrefix + "dialog.png";
                columns = 3;
                rows = 3;
                break;
            case 14:
                path = pathPrefix + "stars_dialog.png";
                columns = 4;
                break;
            case 15:
                path = pathPrefix + "button_level.png";
                columns = 2;
                break;
            case 16:
                path = pathPrefix + "top.png";
                columns = 3;
                break;
            case 17:
                path = pathPrefix + "medal_timebar.png";
                columns = 4;
                break;
            // Slot 18 also has no file and loads nothing.
            case 18:
                break;
            case 19:
                path = pathPrefix + "timebar_fg.png";
                columns = 3;
                break;
            case 20:
                path = pathPrefix + "tiles2.png";
                columns = 9;
                rows = 5;
        }

        // If the image fails to load, splitSprite gets null and returns null, so the slot stays
        // empty and a later call tries again.
        if (path != null && sprites[slot] == null) {
            Image image = loadImage(path);
            sprites[slot] = splitSprite(image, columns, rows);
        }

    }

    /**
     * The next loadSprite for this slot reads and cuts the file again.
     */
    public static void unloadSprite(int slot) {
        sprites[slot] = null;
    }

    /**
     * Loads in array order; the array must not be null.
     */
    public static void loadSprites(int[] slots) {
        for(int i = 0; i < slots.length; ++i) {
            loadSprite(slots[i]);
        }

    }

    /**
     * Same effect as unloadSprite for each entry, so every entry must be a valid index.
     */
    public static void unloadSprites(int[] slots) {
        for(int i = 0; i < slots.length; ++i) {
            sprites[slots[i]] = null;
        }

    }

    // Glyph widths are picked by the height of the font image.
    private static BitmapFont buildFontData(Image image) {
        // The 100 glyphs expected in a font strip; the default case divides the strip width by
        // this count.
        char[] chars = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'Ã', 'Á', 'À', 'Â', 'Ä', 'Ç', 'Č', 'Ď', 'Ê', 'Ë', 'É', 'È', 'Ï', 'Í', 'Ì', 'Ľ', 'Ñ', 'Ň', 'Ô', 'Õ', 'Ö', 'Ó', 'Ò', 'Ü', 'Ú', 'Ù', 'Ř', 'Š', 'Ś', 'Ť', 'Ý', 'Ž', '$', '#', '*', '@', '\\', '[', '(', '{', '}', ')', ']', '|', '—', '÷', '%', '<', '>', '+', '-', '=', ';', ',', '.', ':', '"', '\'', '!', '?', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'Đ', '/', '¡', '¿'};
        short[] widths = null;
        // Set for each height that has its own width table and passed on as 1; the even-cell
        // default passes 0.
        boolean proportional = false;
        // Heights with no case of their own, and 9, 12, 15 and 17, all take the default branch.
        switch(image.getHeight()) {
            case 7:
                proportional = true;
                widths = new short[]{5, 5, 4, 6, 4, 4, 5, 5, 2, 4, 5, 4, 6, 6, 5, 5, 5, 5, 4, 5, 5, 5, 6, 5, 5, 4, 5, 5, 6, 6, 6, 4, 4, 5, 5, 4, 5, 4, 3, 3, 3, 4, 5, 5, 5, 5, 5, 5, 6, 5, 5, 5, 5, 4, 4, 5, 5, 4, 5, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 4, 3, 4, 6, 3, 3, 3, 2, 3, 2, 3, 2, 3, 3, 2, 3, 4, 5, 2, 4, 5, 5, 5, 5, 4, 5, 4, 5, 5, 3, 3, 3};
                break;
            case 8:
                proportional = true;
                widths = new short[]{6, 7, 5, 6, 5, 5, 6, 5, 3, 4, 6, 5, 7, 6, 6, 6, 6, 6, 5, 5, 6, 6, 8, 6, 6, 5, 6, 7, 7, 6, 6, 5, 5, 6, 5, 5, 5, 5, 3, 3, 3, 5, 6, 6, 6, 5, 7, 6, 6, 6, 6, 6, 6, 5, 5, 5, 6, 4, 5, 4, 4, 6, 5, 3, 4, 4, 4, 4, 4, 4, 4, 3, 6, 3, 4, 4, 3, 2, 3, 3, 3, 3, 4, 2, 3, 5, 6, 3, 5, 5, 6, 5, 6, 5, 5, 5, 7, 5, 3, 4, 3};
                break;
            case 9:
            case 12:
            case 15:
            case 17:
            default:
                // no width table for this height: the strip holds even cells, one a char
                widths = new short[chars.length];
                for (int i = 0; i < widths.length; ++i) {
                    // Integer division: a strip 1250 pixels wide gives 12 per glyph and leaves the
                    // last 50 pixels unused.
                    widths[i] = (short) (image.getWidth() / chars.length);
                }
                break;
            case 10:
                proportional = true;
                widths = new short[]{8, 8, 6, 8, 7, 6, 7, 7, 4, 6, 7, 6, 9, 8, 7, 7, 7, 7, 6, 7, 7, 7, 10, 8, 8, 6, 8, 8, 8, 9, 9, 6, 6, 7, 7, 7, 7, 6, 4, 4, 4, 6, 7, 7, 8, 7, 8, 7, 8, 7, 7, 7, 7, 6, 6, 7, 7, 6, 6, 6, 5, 7, 6, 4, 4, 4, 4, 4, 4, 4, 5, 4, 7, 4, 4, 5, 4, 4, 3, 3, 3, 3, 5, 3, 4, 6, 7, 4, 6, 6, 7, 6, 6, 6, 7, 7, 8, 7, 3, 5, 3};
                break;
            case 11:
                proportional = true;
                widths = new short[]{9, 9, 7, 8, 7, 6, 8, 8, 4, 6, 8, 6, 10, 8, 8, 9, 8, 8, 7, 8, 8, 8, 11, 8, 8, 6, 9, 9, 9, 9, 9, 6, 7, 9, 7, 6, 7, 7, 4, 5, 4, 7, 8, 7, 8, 8, 9, 8, 8, 8, 8, 8, 8, 6, 6, 7, 8, 6, 7, 6, 6, 8, 6, 5, 4, 5, 4, 5, 4, 5, 5, 5, 8, 5, 5, 5, 4, 3, 4, 4, 3, 3, 5, 3, 4, 6, 8, 4, 7, 7, 8, 7, 7, 6, 8, 7, 9, 8, 3, 6, 3};
                break;
            case 13:
                proportional = true;
                widths = new short[]{10, 10, 8, 10, 8, 8, 9, 9, 4, 7, 9, 7, 12, 9, 9, 9, 9, 9, 8, 8, 9, 9, 12, 9, 9, 7, 10, 10, 11, 10, 11, 8, 7, 9, 8, 8, 8, 8, 5, 5, 4, 8, 9, 8, 10, 9, 9, 9, 9, 9, 8, 9, 8, 7, 8, 8, 9, 7, 8, 7, 7, 9, 8, 5, 5, 5, 5, 5, 5, 6, 6, 6, 10, 5, 6, 5, 4, 4, 5, 5, 4, 4, 6, 4, 5, 6, 10, 4, 7, 7, 9, 7, 8, 8, 9, 8, 11, 9, 5, 6};
                break;
            case 14:
                proportional = true;
                widths = new short[]{10, 10, 9, 10, 9, 8, 10, 9, 4, 8, 10, 7, 13, 10, 10, 10, 9, 10, 8, 9, 9, 10, 13, 10, 10, 8, 11, 10, 11, 11, 11, 8, 8, 10, 8, 8, 9, 8, 5, 5, 5, 8, 9, 9, 10, 9, 10, 10, 10, 10, 9, 9, 9, 8, 7, 8, 10, 7, 8, 7, 7, 9, 8, 5, 5, 6, 5, 5, 5, 6, 6, 5, 10, 6, 5, 6, 4, 4, 4, 5, 4, 4, 6, 4, 4, 8, 9, 5, 8, 8, 9, 8, 9, 8, 9, 9, 11, 9, 4, 7, 3};
                break;
            case 16:
                proportional = true;
                widths = new short[]{12, 12, 10, 12, 9, 9, 10, 11, 4, 9, 11, 9, 15, 12, 12, 12, 11, 11, 10, 11, 11, 11, 15, 11, 12, 8, 13, 13, 12, 12, 12, 10, 9, 11, 10, 10, 10, 9, 6, 6, 5, 9, 12, 10, 11, 11, 12, 12, 11, 11, 11, 11, 10, 9, 8, 10, 11, 8, 9, 9, 7, 10, 9, 6, 5, 6, 6, 5, 6, 7, 8, 7, 12, 7, 7, 6, 4, 4, 5, 5, 4, 5, 6, 4, 5, 8, 11, 6, 9, 9, 11, 10, 10, 9, 11, 10, 13, 10, 5, 8, 8, 3};
                break;
            case 18:
                proportional = true;
                widths = new short[]{13, 13, 10, 13, 10, 10, 11, 12, 5, 10, 12, 10, 15, 13, 12, 13, 13, 12, 10, 11, 12, 12, 16, 13, 12, 10, 14, 13, 14, 14, 13, 11, 10, 12, 10, 10, 11, 10, 6, 6, 6, 10, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 9, 9, 11, 13, 9, 10, 9, 9, 11, 10, 6, 6, 7, 7, 6, 7, 8, 9, 7, 12, 7, 7, 8, 5, 5, 6, 5, 5, 4, 7, 5, 6, 9, 12, 6, 10, 10, 12, 10, 11, 10, 12, 11, 13, 12, 6, 9};
                break;
            case 20:
                proportional = true;
                widths = new short[]{15, 14, 11, 14, 12, 11, 12, 12, 5, 11, 13, 10, 16, 13, 14, 14, 13, 13, 11, 13, 13, 13, 18, 14, 14, 11, 15, 15, 15, 15, 15, 11, 10, 14, 11, 11, 11, 11, 7, 6, 6, 11, 14, 12, 14, 14, 14, 14, 14, 13, 12, 13, 12, 11, 10, 12, 14, 10, 11, 9, 9, 13, 11, 7, 7, 7, 7, 7, 7, 8, 9, 7, 14, 7, 8, 7, 5, 5, 6, 6, 5, 5, 8, 5, 6, 10, 14, 7, 11, 11, 13, 11, 12, 10, 13, 12, 15, 13, 6, 9, 6};
                break;
            case 21:
                proportional = true;
                widths = new short[]{11, 9, 9, 10, 10, 8, 10, 10, 5, 5, 9, 9, 12, 10, 10, 9, 10, 10, 9, 9, 10, 11, 12, 11, 9, 9, 11, 11, 11, 12, 11, 11, 10, 10, 11, 9, 10, 9, 9, 10, 4, 4, 5, 4, 8, 10, 9, 10, 10, 10, 10, 10, 11, 10, 9, 10, 10, 9, 10, 10, 9, 9, 8, 9, 10, 8, 9, 9, 11, 6, 5, 8, 4, 3, 11, 6, 6, 8, 6, 6, 6, 3, 3, 3, 2, 3, 4, 3, 8, 4, 8, 7, 4, 8, 5, 8, 9, 8, 8, 9, 8, 8, 9, 7, 7, 3};
                break;
            case 27:
                proportional = true;
                widths = new short[]{19, 19, 15, 19, 15, 15, 16, 16, 7, 14, 17, 13, 22, 18, 17, 18, 18, 18, 14, 17, 17, 17, 24, 18, 18, 13, 20, 19, 20, 20, 20, 14, 14, 17, 15, 15, 15, 15, 9, 8, 8, 14, 18, 16, 18, 17, 19, 17, 18, 17, 17, 17, 17, 13, 14, 15, 18, 12, 15, 13, 12, 16, 14, 9, 9, 9, 9, 9, 9, 10, 13, 9, 18, 11, 10, 10, 6, 6, 7, 8, 7, 6, 11, 6, 8, 13, 17, 9, 14, 14, 17, 15, 16, 14, 17, 15, 20, 17, 8, 12};
        }

        // The last argument is the first entry of the chosen table; in the default case that is
        // the shared cell width.
        return new BitmapFont(image, chars, widths, proportional ? 1 : 0, widths[0]);
    }

    /**
     * Builds a font only while its slot is empty. The slot is indexed before the switch, so it
     * must be 0 to 4. A missing image leaves the slot null, so a later call tries again.
     */
    public static void loadFont(int slot) {
        if (fonts[slot] == null) {
            Image image;
            switch (slot) {
                case 0:
                    image = loadImage(pathPrefix + "fontWhite.png");
                    if (image != null) {
                        fonts[slot] = buildFontData(image);
                    }
                    break;
                // When fontWhiteSmall.png can't be loaded the full-size white image stands in, so
                // slots 0 and 1 may then draw text at the same size.
                case 1:
                    image = loadImage(pathPrefix + "fontWhiteSmall.png");
                    if (image != null) {
                        fonts[slot] = buildFontData(image);
                    } else {
                        image = loadImage(pathPrefix + "fontWhite.png");
                        if (image != null) {
                            fonts[slot] = buildFontData(image);
                        }
                    }
                    break;
                case 2:
                    image = loadImage(pathPrefix + "fontDark.png");
                    if (image != null) {
                        fonts[slot] = buildFontData(image);
                    }
                    break;
                case 3:
                    image = loadImage(pathPrefix + "fontWhiteDark.png");
                    if (image != null) {
                        fonts[slot] = buildFontData(image);
                    }
                    break;
                // The same fallback: fontWhiteDark.png stands in when the small image fails to
                // load.
                case 4:
                    image = loadImage(pathPrefix + "fontWhiteDarkSmall.png");
                    if (image != null) {
                        fonts[slot] = buildFontData(image);
                    } else {
                        image = loadImage(pathPrefix + "fontWhiteDark.png");
                        if (image != null) {
                            fonts[slot] = buildFontData(image);
                        }
                    }
            }

        }
    }

    /**
     * The next loadFont for this slot reads and builds the font again.
     */
    public static void unloadFont(int slot) {
        fonts[slot] = null;
    }

    public static void loadFonts(int[] slots) {
        for(int i = 0; i < slots.length; ++i) {
            loadFont(slots[i]);
        }

    }

    /**
     * Same effect as unloadFont for each entry, so every entry must be a valid index.
     */
    public static void unloadFonts(int[] slots) {
        for(int i = 0; i < slots.length; ++i) {
            fonts[slots[i]] = null;
        }

    }

    /**
     * Stores the code and builds the language folder: "de" gives "/lang/de/", so
     * loadResourceFile(0) then reads "/lang/de/m.csr". Only "ru" sets isRussian.
     */
    public static void setLanguage(String lang) {
        language = lang;
        languagePathPrefix = "/lang/" + lang + "/";
        if ("ru".equals(lang)) {
            isRussian = true;
        } else {
            isRussian = false;
        }

    }

    /**
     * Slot 0 builds its path and falls through into default, which replaces the slot with a new
     * ResourceFile on every call, even when one is already loaded, because this loader has no null
     * test. It passes GameMidlet.instance, so the MIDlet must already be constructed.
     */
    public static void loadResourceFile(int slot) {
        String path = null;
        switch (slot) {
            case 0:
                path = languagePathPrefix + "m.csr";
            default:
                resourceFiles[slot] = new ResourceFile(GameMidlet.instance, BundleManager.rewriteResource2(path));
        }
    }

    /**
     * Drops the reference only; loadResourceFile builds a new one.
     */
    public static void unloadResourceFile(int slot) {
        resourceFiles[slot] = null;
    }

    /**
     * Clears every image, sprite and font slot so that each can be loaded again; resourceFiles and
     * the language settings are left as they are.
     */
    public static void unloadAll() {
        int i;
        for(i = 0; i < images.length; ++i) {
            images[i] = null;
        }

        for(i = 0; i < sprites.length; ++i) {
            sprites[i] = null;
        }

        for(i = 0; i < fonts.length; ++i) {
            fonts[i] = null;
        }

    }
}
