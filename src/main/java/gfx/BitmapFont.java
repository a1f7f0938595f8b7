/*
 * Draws text from one image strip that holds every glyph side by side. The constructor turns the
 * width table into each glyph's x offset in the strip. A linear search maps a char to its glyph
 * index, and the advance is that glyph's own width or the fixed unit width. charsWidth adds up the
 * advances so drawChars can shift its origin for centre, right or bottom anchors. drawChars then
 * copies each known glyph's region and moves the pen right.
 */
package gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text from a strip of glyphs. Glyph i of the table sits at the sum of
 * the widths before it; a char not in the table advances the unit width.
 */
public class BitmapFont {
	private final Image strip;
	private final char[] chars;
	private final short[] widths;
	/**
	 * Each offset is the sum of the widths before it, so offsets[0] stays 0; widths {4,6,5} give
	 * offsets {0,4,10}.
	 */
	private final int[] offsets;
	/**
	 * Zero makes every char advance charWidth; any other value makes a known glyph advance its own
	 * width.
	 */
	private final int proportional;
	private final int charWidth;

	public BitmapFont( Image strip, char[] chars, short[] widths, int proportional, int charWidth ) {
		this.strip = strip;
		this.chars = chars;
		this.widths = widths;
		this.proportional = proportional;
		this.charWidth = charWidth;
		offsets = new int[widths.length];
		for ( int i = 1; i < widths.length; i++ ) {
			offsets[i] = offsets[i - 1] + widths[i - 1];
		}
	}

	public int getHeight() {
		return strip.getHeight();
	}

	public int getCharWidth() {
		return charWidth;
	}

	private int glyphOf( char c ) {
		// The loop is bounded by both arrays, so a chars table longer than widths never reads past
		// widths; with duplicate chars the first one wins.
		for ( int i = 0; i < chars.length && i < widths.length; i++ ) {
			if ( chars[i] == c ) {
				return i;
			}
		}
		return -1;
	}

	private int advance( int glyph ) {
		// An unknown char (glyph -1) advances charWidth even in proportional mode, so it leaves a
		// gap instead of collapsing.
		return glyph < 0 || proportional == 0 ? charWidth : widths[glyph];
	}

	public int charsWidth( char[] text ) {
		int width = 0;
		for ( int i = 0; i < text.length; i++ ) {
			width += advance( glyphOf( text[i] ) );
		}
		return width;
	}

	public void drawChars( Graphics g, char[] text, int x, int y, int anchor ) {
		if ( ( anchor & Graphics.HCENTER ) != 0 ) {
			// HCENTER is tested before RIGHT, so it wins when both bits are set; the shift halves
			// rounding down, so a width of 25 moves x left by 12.
			x -= charsWidth( text ) >> 1;
		} else if ( ( anchor & Graphics.RIGHT ) != 0 ) {
			x -= charsWidth( text );
		}
		if ( ( anchor & Graphics.VCENTER ) != 0 ) {
			// All glyphs share the strip's full height, so vertical anchoring uses that height.
			y -= getHeight() >> 1;
		} else if ( ( anchor & Graphics.BOTTOM ) != 0 ) {
			y -= getHeight();
		}
		for ( int i = 0; i < text.length; i++ ) {
			int glyph = glyphOf( text[i] );
			// A glyph whose region would run past the strip's right edge is not drawn, but it
			// still advances the pen.
			if ( glyph >= 0 && offsets[glyph] + widths[glyph] <= strip.getWidth() ) {
				g.drawRegion( strip, offsets[glyph], 0, widths[glyph], getHeight(), Sprite.TRANS_NONE, x, y,
						Graphics.TOP | Graphics.LEFT );
			}
			x += advance( glyph );
		}
	}
}
