/*
 * Runs a three-stage start-up screen: a timed splash, a five-flag language picker, then a sound
 * on/off prompt that hands over to MainMenuScreen. The integer state selects the stage. update
 * counts down only the splash, and handleInput and confirmSelection drive the later stages. Every
 * stage change goes through advanceState, which unloads the previous stage's assets, loads the
 * next ones and computes their layout. paint reads the same state, so load must run before the
 * first paint, because state 0 draws the frame built there.
 */
package app.game;

import app.GameView;
import app.DisplayProfile;
import app.AssetLoader;
import app.Settings;

import gfx.BitmapFont;
import input.KeyInput;
import util.Rect;
import text.TextWrapper;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LanguageScreen implements Screen
{
	private GameView canvas;
	
	/**
	 * Milliseconds left on the splash, counted down only in state 0.
	 */
	private long timeLeft;
	/**
	 * Stage: 0 splash, 1 language choice, 2 sound prompt; advanceState only moves it forward.
	 */
	private int state;
	private Sprite flagSprite;
	private Sprite arrowSprite;

	/**
	 * Indexed by selectedIndex when a flag is confirmed, so tile order must match code order.
	 */
	private static String[] languageCodes = { "en", "de", "fr", "es", "pt", "sk" };
	
	/**
	 * Flag positions: 0 is the centred top flag, 1 and 2 the middle row left and right, 3 and 4
	 * the bottom row. moveSelection relies on this numbering: odd indices are the left column,
	 * even ones above 0 the right.
	 */
	private Rect[] tileRects = new Rect[5];
	private int selectedIndex;
	/**
	 * Arrow frame: 0 while navigating, 1 while the confirm key is down.
	 */
	private int cursorFrame;

	private Rect[] buttonRects = new Rect[2];
	
	private Sprite buttonSprite;
	private Sprite frameSprite;
	private Image buttonImage;
	/**
	 * Shared by the splash frame and the sound-prompt frame; advanceState recalculates them for
	 * state 2.
	 */
	private int frameWidth;
	private int frameHeight;
	
	private BitmapFont font;
	private TextWrapper textBox;

	private Rect frameRect;

	public LanguageScreen(GameView canvas)
	{
		this.canvas = canvas;		
	}
		
	/**
	 * Loads the splash image 1, background 3 and frame sprite 5, and sizes the frame as the splash
	 * image plus one border tile on each side. For example, a 100x60 image with 8x8 tiles gives a
	 * 116x76 frame, centred by subtracting half of each size from the screen centre.
	 */
	public final void load()
	{		
		AssetLoader.loadUiImages(new int[] { 1, 3 });		
		AssetLoader.loadSprites(new int[] { 5 });
		frameSprite = AssetLoader.sprites[5];
		frameWidth = AssetLoader.images[1].getWidth() + (frameSprite.getWidth() << 1);
		frameHeight = AssetLoader.images[1].getHeight() + (frameSprite.getHeight() << 1);
		frameRect = new Rect((GameView.screenWidth >> 1) - (frameWidth >> 1), (GameView.screenHeight >> 1) - (frameHeight >> 1), frameWidth, frameHeight);
		
		state = 0;
		timeLeft = 2000;
	}

	public final void unload()
	{		
		AssetLoader.unloadAll();
	}
	
	public final void pause()
	{
	}
	
	public final void resume()
	{
	}

	public final void update(long delta)
	{		
		// While paused nothing counts down and no repaint is requested.
		if (canvas.isPaused()) return;
		
		switch (state)
		{
			case 1:
			case 2:
				break;

			// Only the splash is timed; once timeLeft reaches zero or below, advanceState moves to
			// state 1, which later ticks skip.
			default:
			{
				if (timeLeft > 0)
				{
					timeLeft -= delta;
				}
				else
				{
					advanceState();
				}
			} break;
		}
		
		// Repaints on every unpaused tick, including the input-driven stages.
		canvas.repaint();
	}
	
	/**
	 * Moves to the next stage. update calls it from state 0, confirmSelection from state 1 and
	 * handleInput from state 2.
	 */
	private void advanceState()
	{
		switch (state)
		{
			case 0:
			{
				AssetLoader.unloadSplashImage();
				AssetLoader.loadSprite(2);
				flagSprite = AssetLoader.sprites[2];
				AssetLoader.loadSprite(0);
				arrowSprite = AssetLoader.sprites[0];
				
				selectedIndex = 0;
				
			   	AssetLoader.loadScript(0);				
			    AssetLoader.loadFont(0);
			    font = AssetLoader.fonts[0];
			    
			    AssetLoader.loadUiImages(new int[] { 4 });
			    buttonImage = AssetLoader.images[4];
				AssetLoader.loadSprites(new int[] { 1 });
				buttonSprite = AssetLoader.sprites[1];
				int w = (buttonImage.getWidth());
				int h = (buttonImage.getHeight());
				
				// Buttons are centred vertically in the soft-key bar: with a 40 px bar, offY is 20
				// and each button centre lands 20 px above the screen bottom, 1 px in from either
				// side.
				int offY = DisplayProfile.getSoftKeyBarHeight() >> 1;
				int y = GameView.screenHeight - offY - (h >> 1);
				buttonRects = new Rect[] { new Rect(1, y, w, h), new Rect(GameView.screenWidth - w - 1, y, w, h) };
				int flagWidth = flagSprite.getWidth();
				int flagHeight = flagSprite.getHeight();

				// Margins are a quarter flag width and three quarters of a flag height; the
				// remaining space splits into three horizontal and four vertical gaps. On a
				// 240x320 screen with 60x40 flags: offX 15, offY 30, w 90 gives gaps of 30, so
				// columns at x 45 and 135; h 147 gives gaps of 36, so rows at y 66, 142 and 218.
				int offX = flagWidth >> 2;
				offY = flagHeight - (flagHeight >> 2);
				w = GameView.screenWidth - (offX << 1) - (flagWidth << 1);
				h = GameView.screenHeight - ((offY << 1) - (offY >> 2)) - (flagHeight * 3);
				
				int xSpaceBetween = (w / 3);
				int ySpaceBetween = h / 4;
				
				int leftColumnX = offX + xSpaceBetween;
				int rightColumnX = leftColumnX + xSpaceBetween + flagWidth;
								
				int row1Y = offY + ySpaceBetween;
				int row2Y = row1Y + ySpaceBetween + flagHeight;
				int row3Y = row2Y + ySpaceBetween + flagHeight;

				// Top flag centred horizontally
				tileRects[0] = new Rect((GameView.screenWidth >> 1) - (flagWidth >> 1), row1Y, flagWidth, flagHeight);
				
				tileRects[1] = new Rect(leftColumnX, row2Y, flagWidth, flagHeight);
				tileRects[2] = new Rect(rightColumnX, row2Y, flagWidth, flagHeight);
				
				tileRects[3] = new Rect(leftColumnX, row3Y, flagWidth, flagHeight);
				tileRects[4] = new Rect(rightColumnX, row3Y, flagWidth, flagHeight);

				cursorFrame = 0;
		    	state = 1;
			    
			} break;
			
			case 1:
			{
				// Flag and arrow sprites serve only the choice; the font, button image and button
				// sprite stay for the sound prompt.
				AssetLoader.unloadSprite(0);
				AssetLoader.unloadSprite(2);
				
				// Script 0 is loaded again after confirmSelection has called setLanguage, so
				// string 3 is read after the language change.
				AssetLoader.loadScript(0);
				
				// Width is three quarters of the narrower screen side, e.g. 180 on 240x320. Height
				// is exactly two border tiles, so paintFrame shows only the top and bottom edges.
				frameWidth = GameView.screenWidth - (GameView.screenWidth >> 2);
				if (GameView.screenWidth > GameView.screenHeight) frameWidth = GameView.screenHeight - (GameView.screenHeight >> 2);
				frameHeight = frameSprite.getHeight() << 1;
				frameRect = new Rect((GameView.screenWidth >> 1) - (frameWidth >> 1), (GameView.screenHeight >> 1) - (frameHeight >> 1), frameWidth, frameHeight);

				String languageInfo = AssetLoader.scripts[0].getString(3);
				textBox = new TextWrapper(font);
				// Text wraps to seven eighths of the frame width, leaving a margin inside the
				// border.
				textBox.setText(languageInfo, frameWidth - (frameWidth >> 3));
				selectedIndex = 0;
			    state = 2;
			} break;
			
			case 2:
			{				
				canvas.changeScreen(new MainMenuScreen(canvas, 0, 0, 0));
			} break;
			default: break;
		}		
	}
	
	public final void paint(Graphics graphics)
	{
		switch (state)
		{
			case 0:
			{
				paintBackground(graphics);
				paintFrame(graphics);
				// Anchor 3 centres the image on the point (HCENTER | VCENTER); anchor 20 elsewhere
				// is TOP | LEFT.
				graphics.drawImage(AssetLoader.images[1], frameRect.centerX(), frameRect.centerY(), 3);
				
			} break;

			case 1:
			{
				paintBackground(graphics);
				// Sprite frame i is drawn on tile i, so the frame order decides which flag maps to
				// which language code.
				for (int i=0; i<5; i++)
				{
					flagSprite.setFrame(i);
					flagSprite.setPosition(tileRects[i].x, tileRects[i].y);
					flagSprite.paint(graphics);
				}
								
				paintButtons(graphics);
				arrowSprite.setFrame(cursorFrame);
				// The arrow's right edge sits at the selected tile's centre, with its top at the
				// tile's vertical centre.
				arrowSprite.setPosition(tileRects[selectedIndex].centerX() - arrowSprite.getWidth(), tileRects[selectedIndex].centerY());
				arrowSprite.paint(graphics);
				
			} break;

			case 2:
			{
				paintBackground(graphics);
				paintFrame(graphics);
				paintButtons(graphics);
				
			} break;
				
			default: break;
		}
	}
	
	private static void paintBackground(Graphics graphics)
	{
		graphics.drawImage(AssetLoader.images[3], 0, 0, 20);
	}
	
	/**
	 * Draws a 3x3 tiled frame from sprite frames 0 to 8: corners 0, 2, 6 and 8; edges 1, 3, 5 and
	 * 7; fill 4. Each column is painted top to bottom, left to right, so the bottom row and right
	 * column come last and cover any overrun.
	 */
	private void paintFrame(Graphics graphics)
	{
		// Interior counts are rounded up by one: a 100-wide frame with 16-wide tiles gives
		// (100-32)/16+1 = 5 columns reaching x 96, and the right column at x 84 covers the
		// overrun.
		int wf = ((frameRect.width - (frameSprite.getWidth() << 1)) / (frameSprite.getWidth()) + 1);
		int hf = ((frameRect.height - (frameSprite.getHeight() << 1)) / (frameSprite.getHeight()) + 1);

		int x = frameRect.x;

		int y = frameRect.y;

		frameSprite.setFrame(0);
		frameSprite.setPosition(x, y);
		frameSprite.paint(graphics);

		for (int i=0; i<hf; i++)
		{
			y += frameSprite.getHeight(); 
			frameSprite.setFrame(3);
			frameSprite.setPosition(x, y);
			frameSprite.paint(graphics);
		}

		y = frameRect.bottom() - frameSprite.getHeight();

		frameSprite.setFrame(6);
		frameSprite.setPosition(x, y);
		frameSprite.paint(graphics);

		for (int i=0; i<wf; i++)
		{
			x += frameSprite.getWidth();

			y = frameRect.y;

			frameSprite.setFrame(1);
			frameSprite.setPosition(x, y);
			frameSprite.paint(graphics);

			for (int j=0; j<hf; j++)
			{
				y += frameSprite.getHeight(); 
				frameSprite.setFrame(4);
				frameSprite.setPosition(x, y);
				frameSprite.paint(graphics);
			}

			y = frameRect.bottom() - frameSprite.getHeight();

			frameSprite.setFrame(7);
			frameSprite.setPosition(x, y);
			frameSprite.paint(graphics);
		}

		x = frameRect.right() - frameSprite.getWidth();

		y = frameRect.y;

		frameSprite.setFrame(2);
		frameSprite.setPosition(x, y);
		frameSprite.paint(graphics);

		for (int i=0; i<hf; i++)
		{
			y += frameSprite.getHeight(); 
			frameSprite.setFrame(5);
			frameSprite.setPosition(x, y);
			frameSprite.paint(graphics);
		}

		y = frameRect.bottom() - frameSprite.getHeight();

		frameSprite.setFrame(8);
		frameSprite.setPosition(x, y);
		frameSprite.paint(graphics);
		
		// Only the sound prompt has text; in the splash, paint draws the image inside the frame
		// instead.
		if (state == 2)
		{
			if (textBox != null) textBox.draw(graphics, frameRect, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	/**
	 * State 1 shows only the left button with icon frame 6; state 2 shows both buttons with icons
	 * 0 and 1, matching the two keys handleInput accepts there.
	 */
	private void paintButtons(Graphics graphics)
	{
		switch (state)
		{
			case 1:
			{
				graphics.drawImage(buttonImage, buttonRects[0].x, buttonRects[0].y, 20);
				buttonSprite.setFrame(6);
				buttonSprite.setPosition(buttonRects[0].centerX() - (buttonSprite.getWidth() >> 1), buttonRects[0].centerY() - (buttonSprite.getHeight() >> 1));
				buttonSprite.paint(graphics);
				
			} break;
			
			case 2:
			{
				graphics.drawImage(buttonImage, buttonRects[0].x, buttonRects[0].y, 20);
				graphics.drawImage(buttonImage, buttonRects[1].x, buttonRects[1].y, 20);
				buttonSprite.setFrame(0);
				buttonSprite.setPosition(buttonRects[0].centerX() - (buttonSprite.getWidth() >> 1), buttonRects[0].centerY() - (buttonSprite.getHeight() >> 1));
				buttonSprite.paint(graphics);
				buttonSprite.setFrame(1);
				buttonSprite.setPosition(buttonRects[1].centerX() - (buttonSprite.getWidth() >> 1), buttonRects[1].centerY() - (buttonSprite.getHeight() >> 1));
				buttonSprite.paint(graphics);

			} break;
				
			default: break;
		}
	}
	
	public final void handleInput()
	{		
		switch (state)
		{
			case 1:
			{
				// While the confirm key is down the arrow shows frame 1 and movement is not read;
				// confirmSelection completes the choice.
				if (KeyInput.held(5) || KeyInput.pressed(-21))
				{
					cursorFrame = 1; 
				}
				else
				{
					if (cursorFrame == 0)
					{				
						if (KeyInput.held(3))
						{
							moveSelection(0);
						}
						else if (KeyInput.held(4))
						{
							moveSelection(1);
						}
						else if (KeyInput.held(1))
						{
							moveSelection(2);
						}
						else if (KeyInput.held(2))
						{
							moveSelection(3);
						}
					}
				}
				
			} break;
			
			case 2:
			{  
				// Key -21 turns sound and music on and -22 turns them off; both clear
				// soundSettingSynced before leaving the screen.
				if (KeyInput.pressed(-21))
				{  
					Settings.soundSettingSynced = false;
					Settings.soundEnabled = true;
					GameView.audioManager.setEnabled(true);
					GameView.audioManager.setMusicEnabled(true);
					advanceState();
				}
				else if (KeyInput.pressed(-22))
				{      
					Settings.soundSettingSynced = false;
					Settings.soundEnabled = false;
					GameView.audioManager.setEnabled(false);
					GameView.audioManager.setMusicEnabled(false);
					advanceState();
				}
				
			} break;
			
			default: 
			{
				if (KeyInput.held(5) || KeyInput.pressed(-21))
				{
					// Cuts the remaining splash time to at most 100 ms instead of advancing at
					// once, so the change still happens in update.
					if (timeLeft > 100) timeLeft = 100;
				}
				
			} break;
		}
	}

	public final void confirmSelection()
	{		
		switch (state)
		{
			case 1:
			{
				// Acts only while the confirm key is still down after handleInput has set
				// cursorFrame to 1. The language is set before advanceState reloads the script.
				if (((KeyInput.held(5) || KeyInput.pressed(-21)) && cursorFrame > 0) && selectedIndex != -1)
				{
					cursorFrame = 0;
					AssetLoader.setLanguage(languageCodes[selectedIndex]);
					advanceState();
				}
				
			} break;
				
			default: break;
		}
	}
	
	/**
	 * Direction 0 steps from the right column (2, 4) to the left, 1 from the left column (1, 3) to
	 * the right, 2 goes up and 3 down. Up from 1 or 2 gives -1 or 0, clamped to the top flag 0.
	 * Down from 0 goes to 1, from 1 or 2 to 3 or 4, and from the bottom row does nothing.
	 */
	private void moveSelection(int direction)
	{		
		switch (direction)
		{
			case 1:
			{
				if (selectedIndex % 2 == 1)
				{
					selectedIndex++;
				}				
			} break;

			case 0:
			{
				if (selectedIndex > 0 && selectedIndex % 2 == 0)
				{
					selectedIndex--;
				}								
			} break;

			case 2:
			{
				if (selectedIndex > 0)
				{
					selectedIndex -= 2;
					if (selectedIndex < 0) selectedIndex = 0;
				}
			} break;

			case 3:
			{
				if (selectedIndex == 0)
				{
					selectedIndex++;
				}
				else if (selectedIndex < 3)
				{
					selectedIndex += 2;
					if (selectedIndex > 4) selectedIndex = 4;
				}
			} break;

			default: break;
		}
	}
}
