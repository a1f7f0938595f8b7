package app;

/**
 * Picks a size value for the current screen resolution; 30 when the
 * resolution is not one of the listed ones.
 */
public final class DisplayProfile
{
    public static final byte[] modeTable1;

    static
    {
        final byte[] modeTable = new byte[]
        {
            0, 1, 2, 3, 4, 0, 1
        };
        modeTable1 = new byte[]
        {
            0, 3, 2, 1
        };
    }
    public static int getProfile()
    {
        if ((DisplayInfo.screenWidth == 128) && (DisplayInfo.screenHeight == 160))
        {
            return 18;
        }
        else if ((DisplayInfo.screenWidth == 220) && (DisplayInfo.screenHeight == 176))
        {
            return 18;
        }
        else if (((DisplayInfo.screenWidth == 176) && (DisplayInfo.screenHeight >= 200 && DisplayInfo.screenHeight <= 208))
                || ((DisplayInfo.screenWidth == 176) && (DisplayInfo.screenHeight == 220))
                || ((DisplayInfo.screenWidth == 208) && (DisplayInfo.screenHeight == 208))
                || ((DisplayInfo.screenWidth == 320) && (DisplayInfo.screenHeight == 224))
                || ((DisplayInfo.screenWidth == 320) && (DisplayInfo.screenHeight == 240)))
        {
            return 24;
        }
        else if (((DisplayInfo.screenWidth == 240) && (DisplayInfo.screenHeight == 348))
                || ((DisplayInfo.screenWidth == 240) && (DisplayInfo.screenHeight == 400))
                || ((DisplayInfo.screenWidth == 240) && (DisplayInfo.screenHeight == 432))
                || ((DisplayInfo.screenWidth == 480) && (DisplayInfo.screenHeight == 360)))
        {
            return 32;
        }
        else if (((DisplayInfo.screenWidth == 320) && (DisplayInfo.screenHeight == 480))
                || ((DisplayInfo.screenWidth == 352) && (DisplayInfo.screenHeight == 416)))
        {
            return 40;
        }
        else if ((DisplayInfo.screenWidth == 640) && (DisplayInfo.screenHeight == 480))
        {
            return 42;
        }
        else if (((DisplayInfo.screenWidth == 360) && (DisplayInfo.screenHeight == 400))
                 || ((DisplayInfo.screenWidth == 360) && (DisplayInfo.screenHeight == 480))
                 || ((DisplayInfo.screenWidth == 360) && (DisplayInfo.screenHeight == 640)))
        {
            return 46;
        }
        else if (((DisplayInfo.screenWidth == 480) && (DisplayInfo.screenHeight == 640))
                 || ((DisplayInfo.screenWidth == 480) && (DisplayInfo.screenHeight == 696))
                 || ((DisplayInfo.screenWidth == 480) && (DisplayInfo.screenHeight == 800)))
        {
            return 60;
        }
        return 30;
    }
}
