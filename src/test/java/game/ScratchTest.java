package game;

import app.game2.GameMidlet;
import host.Host;
import org.junit.Test;

public class ScratchTest {
    static Object screen() throws Exception {
        java.lang.reflect.Field f = app.game2.MainCanvas.class.getDeclaredField("screens");
        f.setAccessible(true);
        java.util.Vector v = (java.util.Vector) f.get(GameMidlet.canvas);
        return v.isEmpty() ? null : v.lastElement();
    }
    static int menuId() throws Exception {
        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("screenId");
        f.setAccessible(true);
        return f.getInt(screen());
    }
    static Object get(String n) throws Exception {
        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField(n);
        f.setAccessible(true);
        return f.get(screen());
    }
    @Test
    public void run() throws Exception {
        Host.start("app.game2.GameMidlet");
        System.out.println("S " + screen());
        Host.tap(Host.FIRE);
        Host.frames(10);
        System.out.println("S " + screen());
        Host.tap(Host.FIRE);
        System.out.println("await menu " + Host.await(() -> screen() instanceof MenuScreen));
        Host.frames(5);
        System.out.println("id " + menuId() + " sel " + get("selectedIndex") + " init " + get("initializing") + " busy " + get("busyDepth"));
        Host.tap(Host.FIRE);
        System.out.println("await 1 " + Host.await(() -> menuId() == 1));
        Host.tap(Host.FIRE);
        System.out.println("await 6 " + Host.await(() -> menuId() == 6));
        Host.tap(Host.FIRE);
        System.out.println("await game " + Host.await(() -> screen() instanceof GameplayScreen));
        Host.frames(10);
        GameplayScreen g = (GameplayScreen) screen();
        System.out.println("pieces " + g.pieceCount + " state " + g.gameState + " checking " + g.checkingMoves + " msg " + g.messageShown);
        System.out.println("pair " + java.util.Arrays.toString(g.findPair(true)));
    }
}
