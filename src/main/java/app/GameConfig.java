/*
 * Holds static audio settings as three parallel four-entry arrays of track paths, sound types and
 * flags, which GameView hands to its sound player.
 */
package app;

public final class GameConfig {

    public static int trackGame = 2;
    public static int trackResult = 3;

    public static final String[] musicTracks =
    {
        "/game2.mid",
        "/game2.mid",
        "/game2.mid",
        "/game2.mid",
    };

    public static final byte[] soundTypes =
    {
        0,0,0,0,
    };

    public static final byte[] soundFlags =
    {
        4,4,4,4,
    };

}
