/*
 * Maps the screen size in GameView.screenWidth and GameView.screenHeight to a height value by
 * checking exact width and height pairs in a fixed order and returning the first match. It also
 * holds a small byte table that is set once at class load.
 */
package app;

/**
 * Picks a size value for the current screen resolution; 30 when the
 * resolution is not one of the listed ones.
 */
public final class DisplayProfile
{
    /**
     * Four entries, filled once in the static block below when the class loads.
     */
    public static final byte[] rankFrames;

    static
    {
        rankFrames = new byte[]
        {
            0, 3, 2, 1
        };
    }
    /**
     * Compares the screen against the listed pairs. Both width and height must match exactly,
     * except at width 176, where any height from 200 to 208 counts. A 176x204 screen returns 24, a
     * 240x400 screen returns 32, and a 240x320 screen matches no pair and falls through to the
     * default.
     */
    public static int getSoftKeyBarHeight()
    {
        if ((GameView.screenWidth == 128) && (GameView.screenHeight == 160))
        {
            return 18;
        }
        else if ((GameView.screenWidth == 220) && (GameView.screenHeight == 176))
        {
            return 18;
        }
        else if (((GameView.screenWidth == 176) && (GameView.screenHeight >= 200 && GameView.screenHeight <= 208))
                || ((GameView.screenWidth == 176) && (GameView.screenHeight == 220))
                || ((GameView.screenWidth == 208) && (GameView.screenHeight == 208))
                || ((GameView.screenWidth == 320) && (GameView.screenHeight == 224))
                || ((GameView.screenWidth == 320) && (GameView.screenHeight == 240)))
        {
            // A 320x240 screen gets 24 here, while 320x480 further down gets 40, so width alone
            // does not decide the value.
            return 24;
        }
        else if (((GameView.screenWidth == 240) && (GameView.screenHeight == 348))
                || ((GameView.screenWidth == 240) && (GameView.screenHeight == 400))
                || ((GameView.screenWidth == 240) && (GameView.screenHeight == 432))
                || ((GameView.screenWidth == 480) && (GameView.screenHeight == 360)))
        {
            return 32;
        }
        else if (((GameView.screenWidth == 320) && (GameView.screenHeight == 480))
                || ((GameView.screenWidth == 352) && (GameView.screenHeight == 416)))
        {
            return 40;
        }
        else if ((GameView.screenWidth == 640) && (GameView.screenHeight == 480))
        {
            return 42;
        }
        else if (((GameView.screenWidth == 360) && (GameView.screenHeight == 400))
                 || ((GameView.screenWidth == 360) && (GameView.screenHeight == 480))
                 || ((GameView.screenWidth == 360) && (GameView.screenHeight == 640)))
        {
            return 46;
        }
        else if (((GameView.screenWidth == 480) && (GameView.screenHeight == 640))
                 || ((GameView.screenWidth == 480) && (GameView.screenHeight == 696))
                 || ((GameView.screenWidth == 480) && (GameView.screenHeight == 800)))
        {
            return 60;
        }
        return 30;
    }
}
