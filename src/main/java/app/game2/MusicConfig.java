/*
 * Each track number indexes musicFiles, soundTypes and soundFlags alike, so trackGame1 = 1 picks
 * "/game1.mid".
 */
package app.game2;

public class MusicConfig {
    public static int trackMenu = 0;
    public static int trackGame1 = 1;
    public static int trackGame2 = 2;
    public static int trackResult = 3;
    public static final String[] musicFiles = new String[]{"/menu.mid", "/game1.mid", "/game2.mid", "/result.mid"};
    public static final byte[] soundTypes = new byte[]{0, 0, 0, 0};
    public static final byte[] soundFlags = new byte[]{4, 4, 4, 4};
}
