/*
 * A mutable screen rectangle; its centre rounds down, and right and bottom give the first column
 * and row just past its edge.
 */
package util;

/** A rectangle on the screen: position and size. */
public class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect( int x, int y, int width, int height ) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int centerX() {
		return x + ( width >> 1 );
	}

	public int centerY() {
		return y + ( height >> 1 );
	}

	public int right() {
		return x + width;
	}

	public int bottom() {
		return y + height;
	}
}
