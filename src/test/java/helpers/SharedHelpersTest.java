/*
 * Tests the helpers both games share (key input, a bitmap font, text wrapping, a resource text
 * file and the two record stores) against a running copy of game 2. The emulator is started once
 * before any test, because images, key events and the RMS all come from the running MIDlet. Two
 * private helpers support the tests: one builds a tiny two-glyph font, and the other turns a pixel
 * row into a string of R, B and '.'.
 */
package helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import app.state.FlagTable;
import app.state.LevelRecord;
import app.state.LevelState;
import app.storage.RecordSaver;
import app.storage2.RecordStorage;
import gfx.BitmapFont;
import host.Host;
import input.KeyInput;
import text.ResourceFile;
import text.TextWrapper;
import util.Rect;

/** The helpers both games share, on MicroEmulator's MIDP implementation, with game 2 running. */
public class SharedHelpersTest {
    /**
     * These are the glyph colours that row() recognises; it compares only the low 24 bits, so
     * alpha never matters.
     */
    private static final int RED = 0xff0000, BLUE = 0x0000ff;

    @BeforeClass
    public static void startBundle() {
        // Host.start also waits ten frames, so the game loop is already polling keys when the
        // first test runs.
        Host.start("app.game2.GameMidlet");
    }

    /** A font whose strip holds 'A' (2 px, red) and 'B' (4 px, blue), 3 px high; unknown chars advance 2. */
    private static BitmapFont font() {
        // The strip is mutable so it can be painted: 'A' fills columns 0–1 and 'B' fills columns
        // 2–5, matching the order of the widths array below.
        Image strip = Image.createImage(6, 3);
        Graphics g = strip.getGraphics();
        g.setColor(RED);
        g.fillRect(0, 0, 2, 3);
        g.setColor(BLUE);
        g.fillRect(2, 0, 4, 3);
        return new BitmapFont(Image.createImage(strip), new char[] {'A', 'B'}, new short[] {2, 4}, 1, 2);
    }

    /** The colour of each pixel of row y, as R, B or '.'. */
    private static String row(Image image, int y) {
        int[] rgb = new int[image.getWidth()];
        image.getRGB(rgb, 0, image.getWidth(), 0, y, image.getWidth(), 1);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < rgb.length; i++) {
            // Masking drops alpha so a pixel can equal RED or BLUE, and any other colour becomes
            // '.'.
            int c = rgb[i] & 0xffffff;
            s.append(c == RED ? 'R' : c == BLUE ? 'B' : '.');
        }
        return s.toString();
    }

    @Test
    public void keyStaysHeldFromPressToRelease() {
        Host.press(Host.DOWN);
        Host.press(Host.SOFT_LEFT);
        // The pause gives the game loop time to sample the keys; the test expects held(2) to
        // follow DOWN while held(1) stays false.
        Host.frames(5);
        assertTrue(KeyInput.held(2));
        assertTrue(KeyInput.pressed(Host.SOFT_LEFT));
        assertFalse(KeyInput.held(1));
        Host.release(Host.DOWN);
        Host.frames(2);
        assertFalse(KeyInput.held(2));
        // Releasing DOWN leaves SOFT_LEFT reported as pressed, so each key is tracked on its own.
        assertTrue(KeyInput.pressed(Host.SOFT_LEFT));
        Host.release(Host.SOFT_LEFT);
        Host.frames(2);
        assertFalse(KeyInput.pressed(Host.SOFT_LEFT));
    }

    @Test
    public void fontMeasuresAndPlacesByAnchor() {
        BitmapFont font = font();
        assertEquals(3, font.getHeight());
        // 'A' is 2, the unknown space advances 2 and 'B' is 4, giving 8.
        assertEquals(2 + 2 + 4, font.charsWidth("A B".toCharArray()));

        Image image = Image.createImage(16, 12);
        Graphics g = image.getGraphics();
        // The pair is 6 px wide, so HCENTER at x 8 starts it at 5: RR fills 5–6 and BBBB fills
        // 7–10.
        font.drawChars(g, "AB".toCharArray(), 8, 0, Graphics.HCENTER | Graphics.TOP);
        // "B A" is 8 px wide, so RIGHT at 16 starts it at 8, and VCENTER at y 6 puts its 3-px top
        // at row 5; that fills rows 5–7, which is why row 8 is blank.
        font.drawChars(g, "B A".toCharArray(), 16, 6, Graphics.RIGHT | Graphics.VCENTER);
        assertEquals(".....RRBBBB.....", row(image, 0));
        assertEquals(".....RRBBBB.....", row(image, 2));
        assertEquals("................", row(image, 3));
        assertEquals("........BBBB..RR", row(image, 5));
        assertEquals("................", row(image, 8));
    }

    @Test
    public void wrappedTextKeepsItsBlankLine() {
        TextWrapper text = new TextWrapper(font());
        // "AB AB" is 6+2+6 = 14 and fills the width exactly, so the next " A" wraps; "\n\n" leaves
        // an empty line, giving four lines of 3 px.
        text.setText("AB AB A\n\nB", 14);
        assertEquals("AB AB", text.getLine(0));
        assertEquals("A", text.getLine(1));
        assertEquals("", text.getLine(2));
        assertEquals("B", text.getLine(3));
        assertEquals(4 * 3, text.getTotalHeight());
    }

    @Test
    public void wrappedTextDrawsOnlyInItsRegionStackedFromItsAnchor() {
        TextWrapper text = new TextWrapper(font());
        text.setText("AB\nB", 16);
        Image image = Image.createImage(16, 12);
        text.draw(image.getGraphics(), new Rect(0, 0, 16, 4), Graphics.TOP | Graphics.LEFT);
        assertEquals("BBBB............", row(image, 3));
        assertEquals("the region cuts the second line", "................", row(image, 4));
        image = Image.createImage(16, 12);
        text.draw(image.getGraphics(), new Rect(0, 0, 16, 12), Graphics.BOTTOM | Graphics.LEFT);
        assertEquals("RRBBBB..........", row(image, 6));
        assertEquals("BBBB............", row(image, 11));

        // The glyph size of the device font is unknown, so only the midpoint of the red rows is
        // checked, within 2 px of 30.
        TextWrapper system = new TextWrapper(Font.getDefaultFont());
        system.setText("AB", 100);
        system.setColor(RED);
        image = Image.createImage(60, 60);
        system.draw(image.getGraphics(), new Rect(0, 0, 60, 60), Graphics.HCENTER | Graphics.VCENTER);
        int first = -1, last = -1;
        for (int y = 0; y < 60; y++) {
            if (row(image, y).indexOf('R') >= 0) {
                first = first < 0 ? y : first;
                last = y;
            }
        }
        assertEquals("a system font's line is centred too", 30, (first + last) / 2, 2);
    }

    @Test
    public void textFileGivesEachIdItsText() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Id 2 has no text and reads as "", and a missing file also gives "" rather than failing.
        ResourceFile file = new ResourceFile(midlet, "/helpers/sample.csr");
        assertEquals("FIRST LINE\nSECOND LINE", file.getString(1));
        assertEquals("\u00dcBER", file.getString(20));
        assertEquals("SPARSE ID", file.getString(1060));
        assertEquals("", file.getString(2));
        assertEquals("", new ResourceFile(midlet, "/helpers/absent.csr").getString(1));
    }

    @Test
    public void savedGameAndScoresReadBackFromTheirStores() {
        LevelState saved = new LevelState();
        LevelRecord record = new LevelRecord();
        record.levelIndex = 7;
        record.pieceCount = 3;
        record.displayedStars = 2;
        record.pieceType = new byte[] {4, 4, 38};
        record.matchHistory = new int[] {0, 1, -1};
        record.pieceActive = new byte[] {0, 0, 1};
        record.selectedPieces = new int[] {2, -1};
        record.selectedTypes = new byte[] {38, 0};
        record.hintPieces = new int[] {-1, -1};
        record.noMovesLeft = true;
        saved.setRecord(record);
        // Host runs the RMS in memory, so this store is new on each run and does not exist yet.
        RecordStorage store = new RecordStorage("testSaved", saved);
        assertFalse(store.exists());
        // The store is created before it is saved; loading into a fresh LevelState then shows the
        // record came from the store.
        store.create();
        store.save();

        LevelState loaded = new LevelState();
        assertTrue(new RecordStorage("testSaved", loaded).load());
        LevelRecord back = loaded.getRecord();
        assertEquals(7, back.levelIndex);
        assertEquals(2, back.displayedStars);
        assertArrayEquals(record.pieceType, back.pieceType);
        assertArrayEquals(record.matchHistory, back.matchHistory);
        assertArrayEquals(record.selectedTypes, back.selectedTypes);
        assertTrue(back.noMovesLeft);
        // hintActive is never set, so it is saved and read back as false.
        assertFalse(back.hintActive);

        FlagTable scores = new FlagTable();
        // After reset, only level 1 is unlocked and scored, so level 49 stays locked and level 2
        // reads -1 stars.
        scores.reset();
        scores.unlock(1);
        scores.saveScore(1, 1234);
        scores.setStars(1, 3);
        RecordSaver saver = new RecordSaver("testScores", scores);
        saver.create();
        saver.save();
        FlagTable read = new FlagTable();
        assertTrue(new RecordSaver("testScores", read).load());
        assertFalse(read.isLocked(1));
        assertTrue(read.isLocked(49));
        assertEquals(1234, read.getScore(1));
        assertEquals(3, read.getStars(1));
        assertEquals(-1, read.getStars(2));

        // Only the level store is deleted; "testScores" stays in the memory RMS for the rest of
        // the run.
        assertTrue(store.delete());
        assertFalse(store.exists());
    }
}
