/*
 * Methods a screen offers: load and unload, pause and resume, a timed update, painting, input
 * handling and confirming a selection.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public interface Screen
{
	public void load();

	public void unload();

	public void pause();

	public void resume();

	public void update(long delta);

	public void paint(Graphics graphics);

	public void handleInput();

	public void confirmSelection();
}
