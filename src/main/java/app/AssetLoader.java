/*
 * Loads and caches the game's images, sprite sheets, bitmap fonts and language script in shared
 * static slots that other code reads by index. Each load method maps an index to a resource path
 * under basePath, gamePath or langPath, skips slots that are already filled, and stores the
 * result. Unload methods set slots to null so that a later load reads the file again. Image reads
 * go through loadImage, which catches failures and returns null, so a missing image shows up as an
 * empty slot rather than an exception. setLanguage must run before loadScript for the script path
 * to include a language folder.
 */
package app;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import gfx.BitmapFont;
import text.ResourceFile;
import unnamed.BundleManager;

public final class AssetLoader
{
    /**
     * Root prefixes for resource paths. Both start at the archive root, and nothing in this class
     * changes them.
     */
    private static String basePath = "/";
    private static String gamePath = "/";
    /**
     * ui images
     */
    public static Image[] images = new Image[10];
    /**
     * Sprite sheets by index. loadSprite fills only the indices that have a case, and the other
     * slots stay null.
     */
    public static Sprite[] sprites =new Sprite[20];
    /**
     * Slot 0 holds the full text font from font.png, and slot 1 holds the digit font from
     * numbers.png.
     */
    public static BitmapFont[] fonts = new BitmapFont[2];

    /**
     * Folder of the current language's resources, rebuilt by setLanguage. Until that call it is
     * the root.
     */
    private static String langPath = "/";
    public static String language = "";

    /**
     * Only slot 0 is used, and each loadScript call overwrites it.
     */
    public static ResourceFile scripts[]=new ResourceFile[1];



    /**
     * Reads an image resource after passing its path through BundleManager.rewriteResource1, and
     * prints the path to standard output. It also prints "null" when the read fails. Any
     * Throwable, including the error for a missing resource, is caught, so callers get null
     * instead of an exception and must check for it.
     */
    private static Image loadImage(final String path)
    {
        Image image = null;
        try
        {
            System.out.println(path);
            image = Image.createImage(BundleManager.rewriteResource1(path));
        }
        catch (final Throwable t)
        {
        }
        if (image == null)
        {
            System.out.println("null");
        }
        return image;
    }
    /**
     * Cuts a sheet into a grid of equal frames: frame width is image width divided by columns, and
     * frame height is image height divided by rows. For example, a 240x40 image with 12 columns
     * and 1 row gives 20x40 frames. A null image, a zero count, or a size that Sprite rejects (a
     * 100-wide image in 3 columns gives 33, and 100 is not a multiple of 33) throws inside the try
     * and yields null.
     */
    private static Sprite createSprite(final Image img, final int columns, final int rows)
    {
        Sprite sprite = null;
        try
        {
            final int frameWidth = img.getWidth() / columns;
            final int frameHeight = img.getHeight() / rows;
            sprite = new Sprite(img, frameWidth, frameHeight);
        }
        catch (final Exception e)
        {
        }
        return sprite;
    }
    /**
     * Loads one UI image into images[index] only if the index has a case (0 to 4) and the slot is
     * empty. Any other index leaves path null, so the short-circuit test never touches the array
     * and even an out-of-range index does not throw.
     */
    public static void loadUiImage(final int index)
    {
        String path = null;
        switch (index)
        {
            case 0:
                path = basePath + "rot.png";
                break;
            case 1:
                path = basePath + "inlogic.png";
                break;
            case 2:
                path = basePath + "logo.png";
                break;
            case 3:
                // Only this image is read from gamePath rather than basePath.
                path = gamePath + "game_bg.png";
                break;
            case 4:
                path = basePath + "buton.png";
                break;
        }
        // The slot check makes repeat calls cost nothing. A failed load stores null, so the next
        // call tries the file again.
        if ((path != null) && (images[index] == null))
        {
            images[index] = loadImage(path);
        }
    }
    /**
     * Empties slot 1, which holds inlogic.png, so calling loadUiImage(1) afterwards reads the file
     * again.
     */
    public static void unloadSplashImage()
    {
        images[1] = null;
    }
    /**
     * Loads each listed index in order. Duplicates cost nothing after the first, because filled
     * slots are skipped.
     */
    public static void loadUiImages(final int[] indices)
    {
        for (int i = 0; i < indices.length; i++)
        {
            loadUiImage(indices[i]);
        }
    }
    /**
     * Builds the sprite sheet for an index, with a fixed column and row count per file. Indices
     * without a case (7, 8, 10 and 16 to 19) leave their slot untouched.
     */
    public static void loadSprite(final int index)
    {
        int row, col;
        String path = null;
        // Counts default to one row and one column, so a case that sets only one of them keeps the
        // other at 1. Index 9 is an example: two rows in a single column.
        row = col = 1;
        switch (index)
        {
            case 6:
                path = basePath + "firework.png";
                col = 12;
                break;
            case 12:
                path = basePath + "cups.png";
                col = 4;
                break;
            case 3:
                path = basePath + "level_tile.png";
                col = 4;
                break;
            case 1:
                path = basePath + "icons.png";
                col = 11;
                break;
            case 2:
                path = basePath + "language.png";
                col = 2;
                row = 3;
                break;
            case 0:
                path = basePath + "hand.png";
                col = 2;
                break;
            case 14:
                path = basePath + "stones_tiles.png";
                col = 3;
                break;
            case 11:
                path = basePath + "medal.png";
                col = 4;
                break;
            case 13:
                path = basePath + "selector.png";
                col = 4;
                break;
            case 5:
                path = basePath + "dialog_bg.png";
                col = 3;
                row = 3;
                break;
            case 4:
                path = basePath + "arows.png";
                col = 2;
                break;
            case 15:
                // A 9x5 grid: a 180x100 image, for instance, gives 45 frames of 20x20.
                path = basePath + "tiles.png";
                col = 9;
                row = 5;
                break;
            case 9:
                path = basePath + "buton_bg.png";
                row = 2;
                break;

        }
        // If the image fails to load, createSprite receives null and returns null, so the slot
        // stays empty and a later call retries.
        if ((path != null) && (sprites[index] == null))
        {
            sprites[index] = createSprite(loadImage(path), col, row);
        }
    }
    /**
     * Clearing the slot lets loadSprite build the sheet again on its next call for this index.
     */
    public static void unloadSprite(final int index)
    {
        sprites[index] = null;
    }
    public static void loadSprites(final int[] indices)
    {
        for (int i = 0; i < indices.length; i++)
        {
            loadSprite(indices[i]);
        }
    }
    /**
     * Builds a BitmapFont for slot id unless one is already there. The glyph table and a per-glyph
     * width table, chosen by the image height, are passed in matching order, with widths[0] as the
     * final argument.
     */
    public static void loadFont(final int id)
    {
        if (fonts[id] != null)
        {
            return;
        }
        Image image = null;
        switch (id)
        {
            case 0:
                if ((image = loadImage(basePath + "font.png")) != null)
                {
                    // Glyph order in the font strip. Each entry pairs with the width at the same
                    // position in the chosen widths array.
                    final char[] abc =
                    {
                        'A', 'Æ', 'B', 'C', 'D', 'Ð', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
                        'N', 'O', 'Ø', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'Á', 'À',
                        'Ä', 'Å', 'Â', 'Ã',
                        'Ç', 'Č', 'Ď',
                        'É', 'È', 'Ë', 'Ê', 'Ě',
                        'Í', 'Ì', 'Ï', 'Î', 'İ', 'Ľ', 'Ň',
                        'Ñ',
                        'Ó', 'Ò', 'Ö', 'Ô', 'Õ',
                        'Ú', 'Ù', 'Ü', 'Û', 'Ů',
                        'Ŕ', 'Ř',
                        'Ś', 'Š', 'Ť',
                        'Ž', 'Č', 'Ğ',
                        'Ş', 'Ý',
                        'ß', '$',
                        '£', '¥', '#', '&', '*', '@', '\\', '\\',
                        '€', '©', '®', '™', '[', '(', '{', '}', ')', ']', '|', '%', '°',
                        '<', '>', '+', '=', '÷', '~', '^', '\u2019', '.', ',', ':', ';', '/', '/',
                        '\'', '"', '!', '?', '¡', '¿', '_', '-', '1', '2', '3', '4', '5', '6',
                        '7', '8', '9', '0', ' '
                    };
                    short[] widths = null;
                    // Every listed height sets this to 1. It stays 0 only when no case matches.
                    int proportional = 0;
                    // The font image height selects the matching width table. The height must be
                    // 11, 13, 16, 21, 24 or 32; otherwise widths stays null and reading widths[0]
                    // below throws a NullPointerException out of loadFont.
                    final int height = image.getHeight();
                    switch (height)
                    {
                        case 11:
                            proportional = 1;
                            widths = new short[]
                            {
                                4, 5, 4, 4, 4, 5, 3, 3, 4, 4, 1, 4, 4, 3, 5, 4, 4, 5, 4, 4, 4, 4, 3, 4,
                                5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 2, 2, 3, 3, 2, 3, 4, 4,
                                4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 4, 4, 4, 4, 5, 4, 5, 5, 5, 5, 5, 3,
                                5, 4, 4, 5, 5, 5, 5, 2, 2, 3, 3, 2, 2, 1, 5, 3, 3, 3, 5, 3, 5, 5, 3, 2, 1, 1, 1,
                                1, 4, 4, 2, 3, 1, 4, 1, 4, 2, 3, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2
                            };
                            break;
                        case 13:
                            proportional = 1;
                            widths = new short[]
                            {
                                5, 7, 5, 5, 5, 6, 5, 5, 5, 5, 2, 5, 5, 4, 7, 5, 5, 5, 5, 5, 5, 5, 6, 5,
                                5, 7, 5, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 2, 3, 3, 2, 5, 5, 5,
                                5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 4, 5, 5, 6, 5, 5, 5, 5, 5, 6, 5,
                                7, 4, 4, 4, 7, 7, 8, 2, 3, 3, 3, 3, 2, 1, 7, 3, 3, 3, 5, 5, 5, 4, 5, 2, 1, 2, 1,
                                2, 4, 4, 2, 4, 1, 5, 1, 5, 6, 4, 4, 5, 5, 6, 5, 5, 5, 5, 5, 5, 4
                            };
                            break;
                        case 16:
                            proportional = 1;
                            widths = new short[]
                            {
                                9, 11, 7, 8, 8, 10, 6, 6, 9, 8, 3, 5, 8, 6, 10, 9, 10, 10, 7, 9, 7, 6,
                                7, 7, 8, 13, 7, 8, 8, 8, 8, 9, 8, 9, 9, 8, 7, 9, 6, 6, 6, 6, 6, 3, 3, 5, 4, 3,
                                6, 8, 9, 9, 10, 9, 10, 9, 8, 8, 8, 8, 7, 7, 7, 7, 6, 7, 8, 8, 9, 6, 8, 7, 6, 6,
                                8, 7, 9, 6, 10, 4, 4, 8, 9, 5, 8, 3, 3, 3, 3, 3, 3, 2, 11, 5, 8, 7, 7, 7, 7, 7,
                                8, 3, 3, 3, 2, 3, 4, 5, 3, 5, 3, 5, 2, 5, 7, 4, 4, 7, 6, 7, 7, 7, 7, 7, 7, 7, 6
                            };
                            break;
                        case 21:
                            proportional = 1;
                            widths = new short[]
                            {
                                11, 15, 9, 10, 11, 13, 8, 8, 11, 10, 3, 7, 10, 8, 13, 10, 12, 13, 9,
                                11, 8, 9, 9, 10, 10, 16, 10, 10, 10, 11, 11, 11, 10, 11, 11, 10, 10, 11, 8, 8,
                                8, 8, 8, 4, 4, 6, 5, 3, 8, 11, 10, 12, 12, 12, 12, 12, 10, 10, 10, 10, 10, 9, 9,
                                8, 8, 10, 9, 10, 11, 8, 10, 9, 8, 9, 8, 8, 11, 6, 12, 5, 5, 9, 11, 7, 11, 4, 4,
                                5, 4, 4, 4, 2, 15, 5, 9, 9, 10, 9, 9, 10, 9, 3, 3, 3, 3, 3, 5, 5, 3, 6, 3, 6, 3,
                                7, 9, 5, 5, 8, 8, 9, 8, 9, 8, 9, 8, 9, 8
                            };
                            break;
                        case 24:
                            proportional = 1;
                            widths = new short[]
                            {
                                12, 17, 10, 12, 12, 14, 9, 9, 12, 11, 4, 7, 11, 9, 16, 12, 14, 14, 10,
                                14, 10, 10, 12, 12, 12, 18, 11, 11, 11, 13, 13, 13, 13, 13, 13, 12, 11, 12, 9,
                                9, 9, 9, 9, 5, 5, 8, 6, 4, 9, 11, 12, 14, 14, 14, 14, 14, 11, 12, 11, 11, 12,
                                10, 10, 11, 10, 11, 11, 11, 12, 10, 12, 11, 9, 10, 11, 10, 13, 9, 15, 6, 7, 11,
                                14, 8, 13, 5, 5, 6, 6, 5, 5, 3, 17, 6, 11, 10, 11, 11, 11, 11, 11, 4, 3, 4, 4,
                                4, 7, 7, 4, 8, 3, 8, 4, 7, 10, 6, 6, 10, 9, 11, 10, 11, 9, 10, 11, 10, 9
                            };
                            break;
                        case 32:
                            proportional = 1;
                            widths = new short[]
                            {
                                17, 23, 13, 14, 16, 19, 12, 11, 17, 16, 4, 10, 15, 12, 21, 16, 18, 18,
                                13, 18, 14, 13, 15, 16, 17, 24, 16, 16, 15, 17, 16, 17, 17, 16, 17, 15, 15, 17,
                                12, 13, 12, 12, 12, 7, 7, 9, 9, 5, 11, 15, 17, 18, 18, 19, 18, 19, 15, 15, 16,
                                15, 16, 14, 14, 13, 13, 15, 15, 15, 17, 13, 16, 14, 12, 13, 15, 14, 17, 12, 19,
                                9, 9, 15, 18, 10, 17, 6, 6, 8, 7, 6, 6, 4, 22, 8, 14, 14, 15, 15, 15, 15, 14, 6,
                                5, 5, 5, 6, 9, 11, 5, 10, 5, 10, 4, 10, 15, 7, 8, 13, 13, 15, 13, 14, 13, 14,
                                13, 14, 13
                            };
                            break;
                    }
                    // Built only when the image loaded. A missing font.png leaves the slot null,
                    // so a later call retries.
                    fonts[id] = new BitmapFont(image, abc, widths, proportional, widths[0]);
                }
                break;
            case 1:
                if ((image = loadImage(basePath + "numbers.png")) != null)
                {
                    // Glyphs of the number font, paired by position with the 14-entry width tables
                    // below.
                    final char[] num =
                    {
                        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', '*', '$', ' '
                    };
                    short[] widths = null;
                    int proportional = 0;
                    // Same rule as for font 0: the height must be 6, 9, 12, 15, 18 or 21, or
                    // widths stays null and widths[0] throws.
                    switch (image.getHeight())
                    {
                        case 6:
                            proportional = 1;
                            widths = new short[]
                            {
                                4, 2, 4, 4, 5, 4, 4, 4, 4, 4, 1, 7, 4, 3
                            };
                            break;
                        case 9:
                            proportional = 1;
                            widths = new short[]
                            {
                                6, 4, 5, 5, 6, 5, 6, 5, 5, 6, 1, 8, 5, 4
                            };
                            break;
                        case 12:
                            proportional = 1;
                            widths = new short[]
                            {
                                8, 4, 7, 7, 8, 7, 8, 7, 8, 8, 3, 11, 7, 6
                            };
                            break;
                        case 15:
                            proportional = 1;
                            widths = new short[]
                            {
                                10, 6, 9, 9, 10, 9, 10, 9, 10, 10, 4, 14, 9, 8
                            };
                            break;
                        case 18:
                            proportional = 1;
                            widths = new short[]
                            {
                                11, 6, 11, 10, 12, 10, 12, 10, 11, 11, 4, 17, 10, 9
                            };
                            break;
                        case 21:
                            proportional = 1;
                            widths = new short[]
                            {
                                15, 8, 14, 13, 15, 14, 15, 14, 15, 15, 5, 22, 15, 14
                            };
                            break;
                    }
                    fonts[id] = new BitmapFont(image, num, widths, proportional, widths[0]);
                }
                break;
        }
    }
    /**
     * Loads each listed font id in order and skips those already built.
     */
    public static void loadFonts(final int[] indices)
    {
        for (int i = 0; i < indices.length; i++)
        {
            loadFont(indices[i]);
        }
    }
    /**
     * Stores the language code and points langPath at /lang/<code>/, so "en" gives /lang/en/.
     * Script data already in scripts[0] is kept until loadScript runs again with the new folder.
     */
    public static void setLanguage(final String lng)
    {
        language = lng;
        langPath = "/lang/" + lng + "/";
    }
    public static void loadScript(final int id)
    {
        // Reads m.csr from the current language folder, so setLanguage must run first; otherwise
        // the path is /m.csr.
        final String path=langPath + "m.csr";
        // Each call builds a new ResourceFile through GameMidlet.instance and replaces whatever
        // scripts[0] held.
        scripts[0]=new ResourceFile(GameMidlet.instance,BundleManager.rewriteResource1(path));
    }
    /**
     * Sets every image, sprite and font slot to null, so the next load call for each reads its
     * file again. Script slots are left as they are.
     */
    public static void unloadAll()
    {
        for (int i = 0; i < images.length; i++)
        {
            images[i] = null;
        }
        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i] = null;
        }
        for (int i = 0; i < fonts.length; i++)
        {
            fonts[i] = null;
        }
    }
}
