package game;

import java.io.File;
import org.junit.Test;
import host.Host;
import app.game2.GameMidlet;
import javax.microedition.lcdui.Image;

public class ScratchShotTest {
    static void shot(String path) throws Exception {
        Image img = Image.createImage(240, 320);
        GameMidlet.canvas.paint(img.getGraphics());
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 240, 320, px, 0, 240);
        javax.imageio.ImageIO.write(b, "png", new File(path));
    }
    @Test
    public void run() throws Exception {
        Host.start("app.game2.GameMidlet");
        Host.frames(60);
        shot("/tmp/g2-splash.png");
        Host.tap(Host.FIRE); Host.frames(10);
        shot("/tmp/g2-lang.png");
        Host.tap(Host.FIRE); Host.frames(15);
        shot("/work/notes/g2-menu.png");
        Host.tap(Host.DOWN); Host.tap(Host.FIRE); Host.frames(15);
        shot("/tmp/g2-help.png");
        Host.tap(Host.SOFT_RIGHT); Host.frames(10);
        Host.tap(Host.DOWN); Host.tap(Host.FIRE); Host.frames(15);
        shot("/tmp/g2-about.png");
        Host.tap(Host.SOFT_RIGHT); Host.frames(10);
        Host.tap(Host.UP); Host.tap(Host.UP); Host.tap(Host.FIRE); Host.frames(10);
        shot("/tmp/g2-diff.png");
        Host.tap(Host.FIRE); Host.frames(15);
        shot("/work/notes/g2-levels.png");
        Host.tap(Host.SOFT_RIGHT); Host.frames(10);
        Host.tap(Host.SOFT_RIGHT); Host.frames(10);
        Host.tap(Host.SOFT_RIGHT); Host.frames(10);
        shot("/tmp/g2-quit.png");
    }
}
