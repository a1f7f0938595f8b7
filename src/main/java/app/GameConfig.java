package app;

public final class GameConfig {

    public static int initialWorld = 2;
    public static int initialStage = 3;

    public static final String[] musicTracks =
    {
        "/game2.mid",
        "/game2.mid",
        "/game2.mid",
        "/game2.mid",
    };

    public static final byte[] clearFlags =
    {
        0,0,0,0,
    };

    public static final byte[] fillFlags =
    {
        4,4,4,4,
    };

}
