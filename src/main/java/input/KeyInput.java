package input;

import javax.microedition.lcdui.Canvas;

/**
 * Keys held down now. A key counts from its press to its release, both by its
 * raw code and by the game action it stands for (1 up, 2 down, 3 left, 4 right, 5 fire).
 */
public final class KeyInput {
	/** The canvas that translates key codes to game actions. */
	public static Canvas view = null;

	private static final int MAX_KEYS = 8;
	private static final int[] codes = new int[MAX_KEYS];
	private static final int[] actions = new int[MAX_KEYS];
	private static int count = 0;

	public static synchronized void press( int keyCode ) {
		// A repeated press of a held key is ignored, and while eight keys are held a further press
		// is dropped.
		if ( pressed( keyCode ) || count == MAX_KEYS ) {
			return;
		}
		codes[count] = keyCode;
		// The action is fixed at press time, so changing view later does not alter keys already
		// held.
		actions[count] = actionOf( keyCode );
		count++;
	}

	public static synchronized void release( int keyCode ) {
		for ( int i = 0; i < count; i++ ) {
			if ( codes[i] == keyCode ) {
				// Moves the last entry into the freed slot, so the order of held keys is not kept.
				count--;
				codes[i] = codes[count];
				actions[i] = actions[count];
				return;
			}
		}
	}

	public static synchronized void reset() {
		count = 0;
	}

	/** Whether a key standing for this game action is down. */
	public static synchronized boolean held( int action ) {
		for ( int i = 0; i < count; i++ ) {
			if ( actions[i] == action ) {
				return true;
			}
		}
		return false;
	}

	/** Whether the key with this raw code is down. */
	public static synchronized boolean pressed( int keyCode ) {
		for ( int i = 0; i < count; i++ ) {
			if ( codes[i] == keyCode ) {
				return true;
			}
		}
		return false;
	}

	private static int actionOf( int keyCode ) {
		int action = 0;
		try {
			// With no view, or a code the canvas rejects with IllegalArgumentException, the key
			// still counts as held by code, with action 0.
			action = view == null ? 0 : view.getGameAction( keyCode );
		} catch ( IllegalArgumentException e ) {
			return 0;
		}
		// Maps to the numbers held() takes, not the Canvas constants.
		switch ( action ) {
		case Canvas.UP:
			return 1;
		case Canvas.DOWN:
			return 2;
		case Canvas.LEFT:
			return 3;
		case Canvas.RIGHT:
			return 4;
		case Canvas.FIRE:
			return 5;
		default:
			return 0;
		}
	}
}
