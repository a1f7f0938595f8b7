package game;

import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.Test;
import host.Host;
import app.game2.GameMidlet;

public class ScratchG2Test {
    static Object get(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
    static Object top() throws Exception {
        Vector v = (Vector) get(GameMidlet.canvas, "screens");
        return v.isEmpty() ? null : v.lastElement();
    }
    static void dump(String tag) throws Exception {
        Object t = top();
        String s = t == null ? "null" : t.getClass().getSimpleName();
        if (t instanceof GameScene) s += " state=" + get(t, "state") + " timer=" + get(t, "timer") + " slot=" + get(t, "selectedSlot");
        if (t instanceof MenuScreen) s += " screen=" + get(t, "screenId") + " sel=" + get(t, "selectedIndex") + " level=" + get(t, "levelIndex") + " page=" + get(t, "pageIndex");
        System.err.println("### " + tag + ": " + s + " destroyed=" + Host.destroyed());
    }
    @Test
    public void run() throws Exception {
        Host.start("app.game2.GameMidlet");
        dump("start");
        Host.frames(10); dump("after 10");
        Host.tap(Host.FIRE); dump("fire");
        Host.frames(10); dump("after 10");
        Host.tap(Host.RIGHT); Host.tap(Host.DOWN); dump("right down");
        Host.tap(Host.FIRE); Host.frames(10); dump("fire on lang");
        Host.frames(10); dump("more");
        System.err.println("### lang=" + app.game2.Resources.language);
        Host.tap(Host.DOWN); dump("down");
        Host.tap(Host.FIRE); Host.frames(10); dump("help");
        Host.hold(Host.DOWN, 20); dump("held down");
        Object t = top();
        if (t instanceof MenuScreen) System.err.println("### scroll=" + ((text.TextWrapper) get(t, "textBlock")).getScrollOffset());
        Host.tap(Host.SOFT_RIGHT); Host.frames(10); dump("back");
        Host.tap(Host.DOWN); Host.tap(Host.FIRE); Host.frames(10); dump("about");
        t = top();
        if (t instanceof MenuScreen) { String[] l = (String[]) get(t, "labels"); System.err.println("### about=" + l[0]); }
        Host.tap(Host.SOFT_RIGHT); Host.frames(10); dump("back");
        Host.tap(Host.UP); Host.tap(Host.UP); dump("up up");
        Host.tap(Host.FIRE); Host.frames(10); dump("play");
        Host.tap(Host.FIRE); Host.frames(10); dump("easy");
        Host.tap(Host.RIGHT); Host.frames(3); dump("right");
        Host.tap(Host.FIRE); Host.frames(10); dump("fire locked");
        Host.tap(Host.LEFT); Host.tap(Host.FIRE); Host.frames(20); dump("fire level 1");
        t = top();
        if (t instanceof GameplayScreen) System.err.println("### mode=" + get(t, "mode") + " lvl=" + get(t, "levelIndex"));
        Host.frames(20);
        t = top();
        if (t instanceof GameplayScreen) System.err.println("### checking=" + get(t, "checkingMoves") + " pieces=" + get(t, "pieceCount") + " msg=" + get(t, "messageShown"));
        Host.tap(Host.SOFT_RIGHT); Host.frames(20); dump("pause");
        Host.tap(Host.FIRE); Host.frames(20); dump("continue");
    }
}
