/*
 * Drives the game's menu system as one screen with a state machine: main menu, difficulty choice,
 * options, help, credits, confirmation dialogs, a two-page level grid and the in-game pause menu.
 * load() fetches the assets and computes layout metrics once, and layoutOptions() rebuilds labels
 * and rectangles for whichever state is current. handleInput() turns keys into selection moves,
 * activateSelection() or goBack(), and both of those only schedule a change through
 * scheduleScreen(). update() counts the transition down and then either applies the new state or
 * hands control to a GameScreen. The loading flag and the loadingDepth counter block input and
 * updates while layout or record-store work runs, and score records 5–7 and save slots 1–4 are
 * read and cleared through RecordStores.
 */
package app.game;

import app.GameView;
import app.DisplayProfile;
import app.GameMidlet;
import app.AssetLoader;
import app.RecordStores;
import app.Settings;

import gfx.BitmapFont;
import input.KeyInput;
import util.Rect;
import text.TextWrapper;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import unnamed.BundleManager;

public final class MainMenuScreen implements Screen
{
	/**
	 * State ids, compared only for equality. STATE_PLAY_TUTORIAL to STATE_PLAY_HARD are never
	 * painted: update() reacts to them by building a GameScreen for the matching difficulty.
	 */
	private static final int STATE_MAIN = 0;
	private static final int STATE_PLAY = 1;
	private static final int STATE_OPTIONS = 2;
	private static final int STATE_HELP = 3;
	private static final int STATE_CREDITS = 4;
	private static final int STATE_QUIT = 5;
	private static final int STATE_MORE = 6; 
	private static final int STATE_LEVELS = 7;
	private static final int STATE_RESET = 9;
	private static final int STATE_PAUSE_MENU = 8;
	private static final int STATE_LEAVE_LEVEL = 10;
	private static final int STATE_RESTART_LEVEL = 11;
	private static final int STATE_PLAY_TUTORIAL = 12;
	private static final int STATE_PLAY_EASY = 13;
	private static final int STATE_PLAY_MEDIUM = 14;
	private static final int STATE_PLAY_HARD = 15;
	
	/**
	 * Difficulty ids passed to GameScreen; they also pick the score record (5, 6, 7) in
	 * loadLevelProgress and the save slot (1–4) in clearSaveSlot.
	 */
	private static final int DIFFICULTY_EASY = 0;
	private static final int DIFFICULTY_MEDIUM = 1;
	private static final int DIFFICULTY_HARD = 2;
	private static final int DIFFICULTY_TUTORIAL = 3;
	
	/**
	 * Host view used for the pause check, repaints and changeScreen.
	 */
	private GameView display;
	
	/**
	 * One rectangle per option of the current menu state, rebuilt by layoutOptions; paint reads as
	 * many entries as it draws options, so the two must agree.
	 */
	private Rect[] optionRects;
	/**
	 * Top y of each of the optionCount option slots, computed once in load(); menus with fewer
	 * items are shifted down from these.
	 */
	private int[] optionYs;
	/**
	 * Bottom-corner buttons, index 0 on the left and 1 on the right, replaced by load().
	 */
	private Rect[] cornerRects = new Rect[2];
	/**
	 * Frame drawn by drawBackdrop; textRect is the area the current textBox draws into.
	 */
	private Rect dialogRect;
	private Rect textRect;
	private TextWrapper textBox;
	/**
	 * The 25 cell rectangles of one grid page; pageRects holds the previous/next page arrows.
	 */
	private Rect[] cellRects;
	private Rect[] pageRects = new Rect[2];
	private Rect[] navRects = new Rect[2];

	private Image background;
	private Image titleImage;
	private Image headerImage;
	private Image buttonImage;
	private BitmapFont font;
	private BitmapFont smallFont;
	
	private Sprite iconSprite;
	private Sprite optionSprite;
	private Sprite cellSprite;
	private Sprite pageSprite;
	private Sprite medalSprite;
	private Sprite borderSprite;
	
	/**
	 * loading is true for the whole of load(). fromMainMenu is true when options or help was
	 * entered from the main menu and false from the pause menu; it decides the options item count,
	 * the back target of help and the label slot that holds the sound text.
	 */
	private boolean loading, fromMainMenu;
	/**
	 * Set by activateSelection for the sound option and consumed by update() when the transition
	 * ends, in place of a layout rebuild.
	 */
	private boolean soundToggle = false;
  	/**
  	 * Nesting counter raised around layout and record-store work; update() and handleInput() do
  	 * nothing while it is above zero.
  	 */
  	private int loadingDepth = 0;
  	
  	/** Frames left until the scheduled state change is applied in update() */
  	private int transitionTimer = 0; 
  	/**
  	 * Target state and highlighted option that update() applies when transitionTimer reaches zero.
  	 */
  	private int nextState = STATE_MAIN;
  	private int nextSelected = 0;
			
	/**
	 * selected is the highlighted option index (-1 until load() sets 0); levelIndex is the 0-based
	 * level on the grid, kept within 0..49 by handleInput.
	 */
	private int state, selected = -1, levelIndex;
	/**
	 * pageIndex is 0 for levels 0–24 and 1 for 25–49; pageCount is fixed at 2 by initLevelGrid.
	 */
	private int pageIndex, pageCount, cellGapX, cellGapY, gridX, gridY;
	/**
	 * Per-level data for all 50 levels, filled by loadLevelProgress.
	 */
	private boolean[] levelLocked;
	private int[] starCounts;
	/**
	 * A value below 0 makes drawLevelGrid print the level number; otherwise it indexes
	 * DisplayProfile.rankFrames for the medal frame.
	 */
	private int[] medalIndex;
	
	/**
	 * y just below the title image, where option and dialog layout starts.
	 */
	private int contentTop;
	private int titleY, bottomMargin;
  	/**
  	 * Option slots laid out by load(): 4, or 5 when the buy setup lists a "menu" entry and url is
  	 * non-null; it is also the length of labels.
  	 */
  	private int optionCount;

  	/**
  	 * Dialog geometry from load(): boxCenterY centres dialogs in the content area, wideWidth and
  	 * narrowWidth are the two box widths, and maxBoxHeight caps help and credits boxes.
  	 */
  	private int boxCenterY, optionX, optionsTop, optionWidth, boxWidth, boxHeight;
  	private int wideWidth, narrowWidth, optionHeight, maxBoxHeight, creditsHeight;
	private int optionTopPad;
	private int mainItemCount;
	
	/**
	 * Read from application properties in the constructor; each is null when its lookup throws.
	 */
	private String buySetup, url;
	private String[] labels;
	private int difficulty;
	
	/**
	 * The caller picks initialState, so the screen can open on any state; the fields set here must
	 * exist before load() runs layoutOptions() for that state.
	 */
	public MainMenuScreen( GameView display, int initialState, int difficulty, int levelIndex )
	{
		System.out.println("\n \nSCREEN MENU");
		this.display = display;
		this.state = initialState;
		this.difficulty = difficulty;
		this.levelIndex = levelIndex;
		// Score records must exist before any state reads them.
		initSaveStores();
		
		// Settings.soundSettingSynced is static, so only the first menu built in a run copies the
		// audio manager's enabled state into Settings; later menus keep the user's choice.
		if (!Settings.soundSettingSynced)
		{
			if (GameView.audioManager.isEnabled())
			{
				Settings.soundEnabled = true;
			}
			else 
			{
				Settings.soundEnabled = false;
			}
			Settings.soundSettingSynced = true;
		}
		
		// The property key is chosen by language code, with the en-GB key for any other language,
		// and passes through BundleManager.rewriteJadParam1 before lookup. A thrown exception
		// leaves url null, which keeps the fifth main menu item out of load()'s layout.
		try
		{
			if ( AssetLoader.language == "pt")
			{
				url = ((MIDlet)GameMidlet.instance).getAppProperty(BundleManager.rewriteJadParam1("C2M-URL-pt-PT") );
			}
			else if ( AssetLoader.language == "es")
			{
				url = ((MIDlet)GameMidlet.instance).getAppProperty(BundleManager.rewriteJadParam1("C2M-URL-es-ES") );
			}
			else if ( AssetLoader.language == "fr")
			{
				url = ((MIDlet)GameMidlet.instance).getAppProperty(BundleManager.rewriteJadParam1("C2M-URL-fr-FR") );
			}
			else if ( AssetLoader.language == "de")
			{
				url = ((MIDlet)GameMidlet.instance).getAppProperty(BundleManager.rewriteJadParam1("C2M-URL-de-DE") );
			}
			else if ( AssetLoader.language == "tr")
			{
				url = ((MIDlet)GameMidlet.instance).getAppProperty(BundleManager.rewriteJadParam1("C2M-URL-tr-TR") );
			}
			else //fall back to english
			{
				url = ((MIDlet)GameMidlet.instance).getAppProperty(BundleManager.rewriteJadParam1("C2M-URL-en-GB") );
			}
		}
		catch (Exception e)
		{
			url = null;
		}
		 		
		try
		{ 
			// Comma-separated list that load() scans for an entry beginning with "menu".
			buySetup =((MIDlet)GameMidlet.instance).getAppProperty(BundleManager.rewriteJadParam1("C2M-BuySetup"));
	 	}
		catch (Exception e)
		{
			buySetup = null;
		}
	}
	
	/**
	 * Called each frame. Nothing happens while paused, loading or inside a layout; otherwise a
	 * pending transition is counted down, help text is scrolled and the view repainted.
	 */
	public final void update( long delta )
	{	
		if( display.isPaused() ) {
        	return; // suspend
        }
		
  		if( !loading && loadingDepth == 0 ) {
  			// The state change lands on the tick that brings the timer to zero, i.e. the third
  			// update after scheduleScreen().
  			if(transitionTimer > 0)
        	{
        		transitionTimer--;
        		if(transitionTimer <= 0)
        		{
        			transitionTimer = 0;
        			state = this.nextState;
        			selected = nextSelected;
        			
        			// The four play states leave this screen: the tutorial passes level -1, the
        			// others the levelIndex chosen on the grid or kept from construction.
        			if (state == STATE_PLAY_TUTORIAL)
					{
        				display.changeScreen( new GameScreen( display, DIFFICULTY_TUTORIAL, -1 ) );
	    				display.repaint();
					}
					else if (state == STATE_PLAY_EASY)
					{
						display.changeScreen( new GameScreen( display, DIFFICULTY_EASY, this.levelIndex) );
						display.repaint();
					}
					else if (state == STATE_PLAY_MEDIUM)
					{
						display.changeScreen( new GameScreen( display, DIFFICULTY_MEDIUM, this.levelIndex) );
						display.repaint();
					}
					else if (state == STATE_PLAY_HARD)
					{
						display.changeScreen( new GameScreen( display, DIFFICULTY_HARD, this.levelIndex) );
						display.repaint();
					}
        			else 
        			{
        				// A sound toggle is scheduled with the unchanged state, so only the sound
        				// label is rewritten here and the layout is not rebuilt.
        				if(soundToggle) //user changed sound status
    					{
    			        	soundToggle = false;
        					String soundLabelIndex;
    			        	
        					//toggle sound-settings
        					if (!Settings.soundEnabled)
    						{
    							// Enabling turns audio and music on and starts track 0 looping;
    							// disabling stops everything first, then turns both off.
    							if (Settings.soundEnabled == false)
    							{
    								Settings.soundEnabled = true;
    								GameView.audioManager.setEnabled( true );
    						        GameView.audioManager.setMusicEnabled( true );
    						        GameView.audioManager.play(0, -1);
    							}
    						}
    						else if (Settings.soundEnabled)
    						{
    							Settings.soundEnabled = false;
    							GameView.audioManager.stopAll();
    							GameView.audioManager.setEnabled( false );
    					        GameView.audioManager.setMusicEnabled( false );
    						}
    						
    			        	// The sound label sits at index 0 in the options menu reached from the
    			        	// main menu and at index 1 in the pause menu, as layoutOptions builds
    			        	// them.
    			        	if (!fromMainMenu)
    			        		soundLabelIndex = "1";
    			        	else
    			        		soundLabelIndex = "0";
    			        			        	
    			        	// Same text as layoutOptions builds: script string 11, a space, then
    			        	// string 18 when sound is on or 19 when off.
    			        	this.labels[Integer.parseInt(soundLabelIndex)] = AssetLoader.scripts[0].getString(11);
    			        		
    			        	if (Settings.soundEnabled)
    			        	{
    			        		this.labels[Integer.parseInt(soundLabelIndex)] = this.labels[Integer.parseInt(soundLabelIndex)] + " " + AssetLoader.scripts[0].getString(18);
    			        	}
    			        	else
    			        	{
    			        		this.labels[Integer.parseInt(soundLabelIndex)] = this.labels[Integer.parseInt(soundLabelIndex)] + " " + AssetLoader.scripts[0].getString(19);
    			        	}
    					}
        				else 
        				{
        					// rebuild the labels and layout for the new state
        					layoutOptions();
        				}
        			}
        		}
        	}
        	
	    	// Holding up or down scrolls by half a font height per frame. Down is capped at
	    	// totalHeight - textRect.height and that cap is floored at 0, so text shorter than its
	    	// box never scrolls; e.g. total 300, box 200, font 16: at 96 the next step gives 104,
	    	// clamped to 100.
	    	if( state == STATE_HELP ) {
	    		// scroll up/down
	    		if( KeyInput.held( 1 ) ) {
	    			textBox.setScrollOffset( textBox.getScrollOffset() - (font.getHeight() >> 1) );
	    		}
	    		else if( KeyInput.held( 2 ) ) {
	    			int scroll = textBox.getScrollOffset() + (font.getHeight() >> 1);
	    			int endScroll = textBox.getTotalHeight() - textRect.height;
	    			
	    			if( endScroll < 0 ) {
	    				endScroll = 0;
	    			}
	    			if( scroll > endScroll ) {
	    				scroll = endScroll;
	    			}
	    			textBox.setScrollOffset( scroll );
	    		}
	    		
	    		// Scrolling up can go below zero; this pulls it back to the top.
	    		if( textBox.getScrollOffset() < 0 ) {
	    			textBox.setScrollOffset( 0 );
	    		}
	    	}
	    	
	    	// Repaints every unpaused, non-loading frame, whether or not anything changed.
	    	display.repaint();
		}		
		return;
	}
	
	/**
	 * Defers a state change by three update() ticks; handleInput() ignores all keys while the
	 * timer runs, and a second call before it expires replaces the target and restarts the count.
	 */
	private void scheduleScreen(int newState, int newSelection)
	{
		this.nextState = newState;
		this.nextSelected = newSelection;
		this.transitionTimer = 3;		
	}
	
	public final void paint( Graphics g )
	{
		// Restarts track 0 looping whenever it is not playing, on every paint.
		if (GameView.audioManager.isPlaying(0) == false)
		{
			GameView.audioManager.stopAll();
        	GameView.audioManager.play(0, -1);		    				
		}
		
		// Resets the clip to the full screen because the help view narrows it.
		g.setClip( 0, 0, GameView.screenWidth, GameView.screenHeight );
		g.drawImage( background, 0, 0, Graphics.TOP |Graphics.LEFT );
		
		switch( state )
		{			
			case STATE_MAIN:
			case STATE_PAUSE_MENU:
			case STATE_PLAY:				
			case STATE_OPTIONS:
			{
				drawTitle( g );
						
				// Must match the length of optionRects built by layoutOptions: main uses
				// mainItemCount, play and pause 4, options 2 from the main menu but 1 from the
				// pause menu, so the reset item is hidden there.
				int optionCount = 0;
				switch( state )
				{					
					case STATE_MAIN:
					{
						optionCount = this.mainItemCount;
						break;
					}
					case STATE_PLAY:
					{
						optionCount = 4;
						break;	
					}
					case STATE_PAUSE_MENU:
					{
						optionCount = 4;
						break;					
					}
					case STATE_OPTIONS:
					{
						if (fromMainMenu)
							optionCount = 2;		
						else
							optionCount = 1;
						break;
					}
				}
				
				for( int i = 0; i < optionCount; ++i )
				{
					// Frame 1 marks the highlighted option, frame 0 the others.
					optionSprite.setFrame( 0 + (( i == selected ) ? 1 : 0) );

					optionSprite.setPosition( optionRects[i].x, optionRects[i].y );
					optionSprite.paint( g );
					
					if( labels[i] != null )
					{
						// Centred horizontally; y is raised by half a font height so the text is
						// centred vertically on the option.
						font.drawChars
						(
							g,
							labels[i].toCharArray(),
							optionRects[i].centerX(), optionRects[i].centerY() - (font.getHeight() >> 1),
							Graphics.TOP | Graphics.HCENTER
						);
					}
				}				
				
				break;
			}
			
			case STATE_HELP:
			{
				drawTitle( g );
				
				drawBackdrop( g );
								
				// draw the help text
				if( textBox != null )
				{
					// temporarily set a clip rectangle around the text area to prevent text running over
					int margins = font.getCharWidth() << 1;
					// The clip is wider than the text by two character widths so the scroll bar
					// drawn to the right of the text stays visible.
					g.setClip( textRect.x, textRect.y, textRect.width + margins, textRect.height );
					textBox.draw( g, textRect, Graphics.TOP | Graphics.LEFT );
					
					// also draw a vertical scroll indicator
					int scrollGap = font.getCharWidth() << 1;
										
					// Bar geometry scales with the font: border is a quarter character width (at
					// least 1), the bar is four borders wide, two borders shorter than the text
					// area, and the thumb is a quarter of the bar.
					int border = font.getCharWidth() >> 2;
					
					if( border < 1 ) {
						border = 1;
					}
					
					int barWidth = border << 2;
					
					int barHeight = textRect.height - (border << 1);
					int scrollHeight = barHeight >> 2;
					
					// The bar's right edge sits two character widths past textRect's right edge,
					// inside the widened clip.
					int scrollX = textRect.right() + scrollGap - barWidth;
					int scrollY = textRect.centerY() - (barHeight >> 1);
					
					g.setColor( 0xe46f2b );
					// Nested one-pixel rectangles build a frame border pixels thick.
					for( int i = 0; i < border; ++i ) {
						g.drawRect
						(
							scrollX + i,
							scrollY + i,
							barWidth - (i << 1) - 1,
							barHeight - (i << 1) - 1
						);
					}
					
					// The thumb is drawn only when the text is taller than its box. Its offset
					// maps scroll 0..scrollSpan onto the free track; e.g. char width 8 gives
					// border 2, box 200 gives bar 196 and thumb 49, and scroll 50 of 100 gives
					// 50*(196-49-4)/100 = 71.
					int scrollSpan = textBox.getTotalHeight() - textRect.height;
					
					if( scrollSpan > 0 ) {
						int scroll = textBox.getScrollOffset();
						if( scroll < 0 ) {
							scroll = 0;
						}
						int scrollOffset = scroll * ((barHeight - scrollHeight) - (border << 1)) / scrollSpan;
						
						g.fillRect
						(
							scrollX, scrollY + border + scrollOffset,
							barWidth, scrollHeight
						);
					}
					
					// remove the clip rectangle
					g.setClip( 0, 0, GameView.screenWidth, GameView.screenHeight );					
				}
				
				break;
			}
			
			// The header image is drawn at the top of a block of height creditsHeight centred on
			// the dialog; layoutOptions puts the text at the bottom of that same block.
			case STATE_CREDITS:
			{
				drawTitle( g );
				
				drawBackdrop( g );
				
				// draw the header image above the text
				g.drawImage( headerImage, (GameView.screenWidth >> 1) - (headerImage.getWidth() >> 1), dialogRect.centerY() - (creditsHeight >> 1), Graphics.TOP | Graphics.LEFT );
				
				if( textBox != null )
				{
					textBox.draw( g, textRect, Graphics.TOP | Graphics.HCENTER );
				}
				
				break;
			}
			
			// Confirmation dialogs share one layout: title, framed box and wrapped body text.
			case STATE_QUIT:
			case STATE_MORE:
			case STATE_RESET:
			case STATE_LEAVE_LEVEL:
			case STATE_RESTART_LEVEL:
			{
				drawTitle( g );
				
				drawBackdrop( g );
				
				// draw the body text
				if( textBox != null )
				{
					textBox.draw( g, textRect, Graphics.TOP | Graphics.HCENTER );
				}
				
				break;
			}
			
			// The top row sits at half the soft key bar height so it mirrors the bottom bar; the
			// left margin is one character width, doubled on screens at least as wide as they are
			// tall.
			case STATE_LEVELS:	
			{
				int x;
				int y = (bottomMargin >> 1) - 1;
				int dx;
								
				x = font.getCharWidth();
				
				if (GameView.screenWidth >= GameView.screenHeight)
					x = x << 1;
				
				// draw the level label
				String text = AssetLoader.scripts[0].getString(17);
				text = text + " " + (levelIndex+1); //levelIndex starts at 0, so add 1 to display for user
				font.drawChars
				(
					g,
					text.toCharArray(),
					x, y - (font.getHeight() >> 1),
					Graphics.TOP | Graphics.LEFT
				);
				
				// The star count is right-aligned as "*" then the number, separated by half a
				// small-font character width, with a right margin equal to the left margin x. E.g.
				// width("3*") 14, dx 3, x 16 on a 240-wide screen: the star starts at 240 - 33 =
				// 207.
				if (starCounts[levelIndex] > 0)
				{
					text = starCounts[levelIndex] + "";
					dx = smallFont.getCharWidth() >> 1;
					x = GameView.screenWidth 
							- (smallFont.charsWidth(new String( starCounts[levelIndex] + "*").toCharArray() ) 
							+ dx + x);
		
					smallFont.drawChars
					(
						g,
						"*".toCharArray(),
						x, y - (smallFont.getHeight() >> 1),
						Graphics.TOP | Graphics.LEFT
					);
					// Advances past the star and the gap before drawing the count.
					x += smallFont.charsWidth("*".toCharArray()) + dx;
					smallFont.drawChars
					(
						g,
						text.toCharArray(),
						x, y - (smallFont.getHeight() >> 1),
						Graphics.TOP | Graphics.LEFT
					);
				}
				
				// draw the current and total page number
				text = (pageIndex + 1) + "/" + pageCount;
				
				// Page text such as "1/2", centred on the screen.
				font.drawChars
				(
					g,
					text.toCharArray(),
					GameView.screenWidth >> 1, y - (font.getHeight() >> 1),
					Graphics.TOP | Graphics.HCENTER
				);
				
				drawLevelGrid( g );
				
				// draw the page navigation arrows
				switch (state)
				{
					// The previous arrow shows only after the first page and the next arrow only
					// before the last.
					case STATE_LEVELS:
					{						
						if (pageIndex > 0)
						{
							pageSprite.setFrame(0);
							pageSprite.setPosition(pageRects[0].x, pageRects[0].y);
							pageSprite.paint(g);
		                }

						if (pageIndex < (pageCount - 1))
						{
							pageSprite.setFrame(1);
							pageSprite.setPosition(pageRects[1].x, pageRects[1].y);
							pageSprite.paint(g);
		                }
						
						break;
					}
				}
				
				break;
			}				
		}
		
		// always draw the navigation arrows
		switch (state)
		{			
			// Corner buttons by state: help and credits draw only the right one because their
			// input handling reacts only to back.
			case STATE_MAIN:
			{			
				g.drawImage(buttonImage, cornerRects[0].x, cornerRects[0].y, Graphics.TOP |Graphics.LEFT );
				iconSprite.setFrame( 6 );
				iconSprite.setPosition( cornerRects[0].centerX() - (iconSprite.getWidth() >> 1), cornerRects[0].centerY() - (iconSprite.getHeight() >> 1) );
				iconSprite.paint( g );

				g.drawImage(buttonImage, cornerRects[1].x, cornerRects[1].y, Graphics.TOP |Graphics.LEFT );
				iconSprite.setFrame( 7 );
				iconSprite.setPosition( cornerRects[1].centerX() - (iconSprite.getWidth() >> 1), cornerRects[1].centerY() - (iconSprite.getHeight() >> 1) );
				iconSprite.paint( g );
				
            break;
            }

			case STATE_PAUSE_MENU:
			case STATE_PLAY:
			case STATE_LEVELS:
			case STATE_OPTIONS:
			{			
				g.drawImage(buttonImage, cornerRects[0].x, cornerRects[0].y, Graphics.TOP |Graphics.LEFT );
				iconSprite.setFrame( 6 );
				iconSprite.setPosition( cornerRects[0].centerX() - (iconSprite.getWidth() >> 1), cornerRects[0].centerY() - (iconSprite.getHeight() >> 1) );
				iconSprite.paint( g );

				g.drawImage(buttonImage, cornerRects[1].x, cornerRects[1].y, Graphics.TOP |Graphics.LEFT );
				iconSprite.setFrame( 2 );
				iconSprite.setPosition( cornerRects[1].centerX() - (iconSprite.getWidth() >> 1), cornerRects[1].centerY() - (iconSprite.getHeight() >> 1) );
				iconSprite.paint( g );
            
            break;
            }
			
			case STATE_CREDITS:
			case STATE_HELP:
			{					
            
				g.drawImage(buttonImage, cornerRects[1].x, cornerRects[1].y, Graphics.TOP |Graphics.LEFT );
			
				iconSprite.setFrame( 2 );
				iconSprite.setPosition( cornerRects[1].centerX() - (iconSprite.getWidth() >> 1), cornerRects[1].centerY() - (iconSprite.getHeight() >> 1) );
				iconSprite.paint( g );
				
			break;
			}
			
			case STATE_QUIT:
			case STATE_MORE:
			case STATE_LEAVE_LEVEL:
			case STATE_RESTART_LEVEL:
			case STATE_RESET:
			{						
            
				g.drawImage(buttonImage, cornerRects[0].x, cornerRects[0].y, Graphics.TOP |Graphics.LEFT );
			
				g.drawImage(buttonImage, cornerRects[1].x, cornerRects[1].y, Graphics.TOP |Graphics.LEFT );
			
				iconSprite.setFrame( 6 );
				iconSprite.setPosition( cornerRects[0].centerX() - (iconSprite.getWidth() >> 1), cornerRects[0].centerY() - (iconSprite.getHeight() >> 1) );
				iconSprite.paint( g );

				iconSprite.setFrame( 3 );
				iconSprite.setPosition( cornerRects[1].centerX() - (iconSprite.getWidth() >> 1), cornerRects[1].centerY() - (iconSprite.getHeight() >> 1) );
				iconSprite.paint( g );
			
			break;
			}
		}
	}
	
	/**
	 * titleY may be negative on some screen sizes when load() makes room for a fifth option,
	 * pushing the title partly off the top.
	 */
	private void drawTitle( Graphics g )
	{
		// draw the title
		g.drawImage( titleImage, (GameView.screenWidth >> 1) - (titleImage.getWidth() >> 1), titleY, Graphics.TOP | Graphics.LEFT );
	}
	
	/**
	 * Tiles dialogRect with a 3x3 set of border frames in row order (0–2 top, 3–5 middle, 6–8
	 * bottom). cx and cy count one more inner tile than fits exactly, so rounding down never
	 * leaves a gap; the right and bottom edge tiles are placed from right() and bottom() after the
	 * inner ones and cover any overlap. E.g. width 100, tile 16: cx = 68/16 + 1 = 5, inner tiles
	 * end at x+96, right edge tile at x+84.
	 */
	private void drawBackdrop( Graphics g )
	{					
		int cx = (dialogRect.width - (borderSprite.getWidth() << 1)) / borderSprite.getWidth() + 1;
		int cy = (dialogRect.height - (borderSprite.getHeight() << 1)) / borderSprite.getHeight() + 1;
		int x = dialogRect.x;
		int y = dialogRect.y;
		int bottomY;
		
		// draw the top-left border tile
		borderSprite.setFrame( 0 );
		borderSprite.setPosition( x, y );
		borderSprite.paint( g );
		
		// draw the left border tiles
		for( int i = 0; i < cy; ++i )
		{
			y += borderSprite.getHeight();
			
			borderSprite.setFrame( 3 );
			borderSprite.setPosition( x, y );
			borderSprite.paint( g );
		}
		
		// draw the bottom-left border tile
		bottomY = dialogRect.bottom() - borderSprite.getHeight();
		
		borderSprite.setFrame( 6 );
		borderSprite.setPosition( x, bottomY );
		borderSprite.paint( g );
		
		for( int i = 0; i < cx; ++i )
		{
			x += borderSprite.getWidth();
			y = dialogRect.y;
			
			// draw the top border tiles
			borderSprite.setFrame( 1 );
			borderSprite.setPosition( x, y );
			borderSprite.paint( g );
			
			for( int j = 0; j < cy; ++j )
			{
				y += borderSprite.getHeight();
				
				borderSprite.setFrame( 4 );
				borderSprite.setPosition( x, y );
				borderSprite.paint( g );
			}
			
			bottomY = dialogRect.bottom() - borderSprite.getHeight();
			
			// draw the bottom border tiles
			borderSprite.setFrame( 7 );
			borderSprite.setPosition( x, bottomY );
			borderSprite.paint( g );
		}
		
		y = dialogRect.y;
		x = dialogRect.right() - borderSprite.getWidth();
		
		// draw the top-right border tile
		borderSprite.setFrame( 2 );
		borderSprite.setPosition( x, y );
		borderSprite.paint( g );
		
		for( int i = 0; i < cy; ++i )
		{
			y += borderSprite.getHeight();
			
			borderSprite.setFrame( 5 );
			borderSprite.setPosition( x, y );
			borderSprite.paint( g );
		}
		
		// draw the bottom-right border tile
		bottomY = dialogRect.bottom() - borderSprite.getHeight();
		
		borderSprite.setFrame( 8 );
		borderSprite.setPosition( x, bottomY );
		borderSprite.paint( g );
	}
	
	/**
	 * Draws one page of 25 cells; page 1 maps cells to levels 25–49. Frames: 0 selected and
	 * unlocked, 2 selected and locked, 3 locked, 1 other unlocked. Only unlocked cells get
	 * content, either their 1-based number or a medal.
	 */
	private void drawLevelGrid( Graphics g )
	{
		int x, y;
		
		for( int i = 0; i < 25; ++i )
		{
			int levelNum = i + pageIndex * 25;
			
			// draw the cell background
			if( levelNum == levelIndex && levelLocked[levelNum] == false )
			{
				// current/selected level and level not locked				
				cellSprite.setFrame( 0 );
			}
			else if (levelNum == levelIndex && levelLocked[levelNum] == true )
			{
				// current/selected level and level is locked				
				cellSprite.setFrame( 2 );					
			}
			else if( levelLocked[levelNum] == true )
			{
				// space/level is locked
				cellSprite.setFrame( 3 );					
			}
			else
			{
				// level is not locked				
				cellSprite.setFrame( 1 );
			}
			
			x = cellRects[i].x;
			y = cellRects[i].y;
			
			cellSprite.setPosition( x, y );
			cellSprite.paint( g );
			
			if( levelLocked[levelNum] == false )
			{
				if (medalIndex[levelNum] < 0)
				{
					// draw the level index
					font.drawChars
					(
						g,
						((levelNum + 1) + "").toCharArray(),
						cellRects[i].centerX(), cellRects[i].centerY() - (font.getHeight() >> 1),
						Graphics.TOP | Graphics.HCENTER
					);
				}
				else
				{
					// medalIndex is mapped through DisplayProfile.rankFrames to a sprite frame and
					// centred on the cell.
					int medal = DisplayProfile.rankFrames[medalIndex[levelNum]];
					
					medalSprite.setFrame(medal);
					medalSprite.setPosition(cellRects[i].centerX() - (medalSprite.getWidth() >> 1), 
							cellRects[i].centerY() - (medalSprite.getHeight() >> 1));
					medalSprite.paint(g);
				}					
			}
		}
	}
	
    /**
     * Ignores keys while paused, loading or while a transition is pending. Menu states move the
     * selection with wraparound using the same item counts as paint, the level grid moves
     * levelIndex, and select or back go through activateSelection() and goBack().
     */
    public final void handleInput() 
    {
		if( display.isPaused() ) {
        	return; // suspend
        }

		if( loading || loadingDepth > 0 || transitionTimer > 0 ) {
			return;
		}
		
		switch( state )
		{
			case STATE_MAIN:
			case STATE_PLAY:
			case STATE_OPTIONS:
			case STATE_PAUSE_MENU:
			{				
				// down
				if( KeyInput.held( 2 ) ) 
				{
					if(transitionTimer <= 0)
					{
						switch (state)
						{
							case STATE_MAIN: 
							{
								// Down wraps to the first item, e.g. selected 4 of 5 main items
								// becomes 0.
								selected = (selected + 1) % mainItemCount;
								break;
							}
							case STATE_PLAY:
							{
								selected = (selected + 1) % 4;
								break;							
							}
							case STATE_PAUSE_MENU:
							{
								selected = (selected + 1) % 4;
								break;							
							}
							case STATE_OPTIONS:
							{
								// The options menu opened from the pause menu shows only one item,
								// so the selection stays at 0.
								if (fromMainMenu)
									selected = (selected + 1) % 2;
								else
									selected = 0;
								break;							
							}
						}
					}
				}
				
				// up
				if( KeyInput.held( 1 ) ) 
				{
					if(transitionTimer <= 0)
					{
						switch (state)
						{
							case STATE_MAIN:
							{
								if( selected > 0 ) 
								{
									--selected;
								}
								else
								{
									selected = mainItemCount - 1;
								}
								break;
							}
							case STATE_PLAY:
							{
								if( selected > 0 )
								{
									--selected;
								}
								else
								{
									selected = 3;
								}
								break;							
							}
							case STATE_PAUSE_MENU:
							{
								if( selected > 0 )
								{
									--selected;
								}
								else
								{
									selected = 3;
								}
								
								break;							
							}
							case STATE_OPTIONS:
							{
								if( selected > 0 )
								{
									--selected;
								}
								else
								{
									if (fromMainMenu)
										selected = 1;
									else
										selected = 0;
								}
								break;							
							}
						}
					}
				}
				
				// select
				if( KeyInput.held( 5 ) || KeyInput.pressed( -21 ) ) 
				{
					activateSelection();
		    	}
				
				// back
				if( KeyInput.pressed( -22 ) )
				{
			    	goBack();
			    	return;
				}			
				
				break;
			}		
			// Left/right step by one level and up/down by five, one row of the 5-column grid, all
			// clamped to 0..49; e.g. 47 down gives 52, clamped to 49. Each move recomputes the
			// page, so 24 to 25 flips to page 1. Locked levels can be highlighted, but
			// activateSelection ignores them.
			case STATE_LEVELS:
			{
				// left
				if( KeyInput.held( 3 ) )
				{
					if( levelIndex > 0 )
					{
						levelIndex--;
						updateLevelPage();
					}
				}

				// right
				if( KeyInput.held( 4 ) )
				{
					if( levelIndex < 49 )
					{
						levelIndex++;
						updateLevelPage();
					}
				}
				
				// down
				if( KeyInput.held( 2 ) )
				{
					if( levelIndex < 49 )
					{
						levelIndex += 5;
						
						if( levelIndex > 49 )
						{
							levelIndex = 49;
						}
						updateLevelPage();
					}
				}

				// up
				if( KeyInput.held( 1 ) )
				{
					if( levelIndex > 0 )
					{
						levelIndex -= 5;
						
						if( levelIndex < 0 )
						{
							levelIndex = 0;
						}
						updateLevelPage();
					}
				}
				
				// select
				if( KeyInput.held( 5 ) || KeyInput.pressed( -21 ) )
				{
					activateSelection();
				}
				
				// back
				if( KeyInput.pressed( -22 ) )
				{
					goBack();
			    	return;
				}
								
				break;
			}			
			case STATE_HELP:
			case STATE_CREDITS:
			{
				if( KeyInput.pressed( -22 ) )
				{
					goBack();
			    	return;
				}
				
				break;
			}			
			// Select quits directly here rather than through activateSelection.
			case STATE_QUIT:
			{
				if( KeyInput.pressed( -21 ) )
				{
					GameMidlet.quit();
				}
				
				if( KeyInput.pressed( -22 ) )
				{
					goBack();
			    	return;
				}
				
				break;
			}
			case STATE_MORE:
			{
				if( KeyInput.pressed( -21 ) )
				{
					openUrl();
				}
				
				if( KeyInput.pressed( -22 ) )
				{
					goBack();
				}
				
				break;
			}
			// Select runs the confirmed action in activateSelection; back returns to the dialog's
			// parent.
			case STATE_RESET:
			case STATE_LEAVE_LEVEL:
			case STATE_RESTART_LEVEL:			
			{
				if( KeyInput.pressed( -21 ) )
				{
					activateSelection();					
				}

				if( KeyInput.pressed( -22 ) )
				{
					goBack();
			    	return;
				}
				
				break;
			}
		}
	}

	/**
	 * Levels 0–24 are on page 0 and 25–49 on page 1, matching 25 cells per page and pageCount 2.
	 */
	private void updateLevelPage()
	{
		if (levelIndex < 25)
		   pageIndex = 0;
		else
		   pageIndex = 1;
	}

	public final void confirmSelection() 
	{}
	
	/**
	 * Unloads through AssetLoader.unloadAll rather than per asset, and stops all audio.
	 */
	public final void unload() 
	{
    	AssetLoader.unloadAll();
        
        GameView.audioManager.stopAll();
    }
 
	/**
	 * Sets loading for the whole call, loads the script, fonts, images and sprites, computes
	 * layout metrics shared by all states, builds the initial state with layoutOptions(), then
	 * starts track 0 unless the display is paused.
	 */
	public final void load()
	{
		loading = true;

		AssetLoader.loadScript( 0 );
		
		AssetLoader.loadFonts( new int[] { 0, 1 } );
		font = AssetLoader.fonts[0];
		smallFont = AssetLoader.fonts[1];
		
		// The fields below are picked by AssetLoader index, not by position in this array.
		AssetLoader.loadUiImages( new int[] { 3, 2, 1 ,4} ); // background, title, header, button
		background = AssetLoader.images[3];
		titleImage = AssetLoader.images[2];
		headerImage = AssetLoader.images[1];
		buttonImage = AssetLoader.images[4];
		
		AssetLoader.loadSprites( new int[] { 1, 9, 5, 3, 4, 11 } ); // icons, options, border, level cell, page, medal
		iconSprite = AssetLoader.sprites[1];
		optionSprite = AssetLoader.sprites[9];
		
		cellSprite = AssetLoader.sprites[3];
		pageSprite = AssetLoader.sprites[4];
		medalSprite = AssetLoader.sprites[11];
		borderSprite = AssetLoader.sprites[5];
						
		// Every load opens with the first option highlighted.
		selected = 0;
		
		// layout the main menu options
		loadingDepth++;
		{
			// calculate layout metrics
			bottomMargin = DisplayProfile.getSoftKeyBarHeight();
			titleY = this.titleImage.getHeight() >> 5;
			
			if (titleY < 1)
				titleY = 1;
			
			contentTop = titleY + this.titleImage.getHeight(); 

			// Four option slots unless the buy setup enables the fifth below.
			optionCount = 4; 
			
			// Walks the list by trimming, testing whether the rest starts with "menu", then
			// dropping everything up to the first comma. E.g. "shop, menu,x": "shop, menu,x"
			// fails, the rest trims to "menu,x" and matches. Any entry beginning with "menu"
			// counts; a list with no match ends once no comma is left.
			String list = buySetup;
			boolean foundItem = false;
			String item="menu";
			String remaining = list;			
			
			// look for the "menu" entry in the comma separated buy setup property
			if( remaining != null ) {
				while( true ) {
					String entry = remaining.trim();
					if( entry.startsWith( item ) ) {
						foundItem = true;
						break;
					}
				
					int comma = entry.indexOf( "," );
					if( comma < 0 ) {
						remaining = "";
					}
					else {
						remaining = entry.substring( comma + 1, entry.length() );
					}
				
					if( remaining == "" ) {
						break;
					}
				}
			}
			// A fifth option moves the title up on some screen sizes by fixing titleY. Branch
			// order matters: a 176x208 screen meets the 161–219 height test first and keeps its
			// computed titleY before the 176x220 test is reached.
			if (foundItem && url != null)
			{
				optionCount = 0x05;
				if( GameView.screenWidth == 320 && GameView.screenHeight == 224 ) 
				{
					titleY = -4;
				} 
				else if( GameView.screenWidth <= 128 && GameView.screenHeight <= 160 ) 
				{
					titleY = -2;
				}
				else if (GameView.screenHeight > 160 && GameView.screenHeight < 220)
				{
					titleY = titleY;
				}
				else if( GameView.screenWidth <= 176 && GameView.screenHeight <= 220 ) 
				{
					titleY = -4;
				}
				else if( GameView.screenWidth == 480 && GameView.screenHeight == 640 ) 
				{
					titleY = -8;
				}
				
				contentTop = titleY + this.titleImage.getHeight(); 				
			}

			// Option stack layout: availHeight is the space between title and soft key bar less
			// minGap (half a button height). The gap is the spare space split into optionCount + 3
			// parts, clamped to 1..optionHeight/2, and the stack is centred in what remains. E.g.
			// screen 320, contentTop 100, bar 30, button 40, four 30-pixel options: avail 170, gap
			// 50/7 = 7, pad (170-120-21)/2 = 14, top 124, slots 124, 161, 198, 235.
			optionWidth = optionSprite.getWidth();
			optionHeight = optionSprite.getHeight();
			
			int minGap = this.buttonImage.getHeight() >> 1;
			int availHeight = GameView.screenHeight - contentTop - bottomMargin - minGap;
			int totalHeight = optionCount * optionHeight;

			int gap = (availHeight - totalHeight) / (optionCount + 3);
			int maxGap = optionHeight >> 1;
			
			if( gap > maxGap ) {
				gap = maxGap;
			}
			
			if( gap < 1 ) {
				gap = 1;
			}
			
			optionX = (GameView.screenWidth >> 1) - (optionWidth >> 1);
			optionTopPad = (availHeight - totalHeight - gap * (optionCount - 1)) >> 1;
			optionsTop = contentTop + (minGap >> 1) + optionTopPad;
			
			// Slots exist for optionCount items; layoutOptions shifts menus with fewer items down.
			optionYs = new int[optionCount];
			
			for( int i = 0; i < optionCount; ++i )
			{
				optionYs[i] = optionsTop + (i * (optionHeight + gap));
			}
								
          // calculate the corner arrow rectangles
			int buttonWidth = this.buttonImage.getWidth();
			int buttonHeight = this.buttonImage.getHeight();
			// Corner buttons are vertically centred in the soft key bar and inset 1 pixel from
			// each side.
			int buttonY = GameView.screenHeight - (bottomMargin >> 1) - (buttonHeight >> 1);
				
			cornerRects = new Rect[2];
			
			cornerRects[0] = new Rect(1, buttonY, buttonWidth, buttonHeight);
			cornerRects[1] = new Rect(GameView.screenWidth - buttonWidth - 1, buttonY, buttonWidth, buttonHeight);

			
        // calculate the nav arrow rectangles
			buttonY = GameView.screenHeight - (GameView.screenHeight >> 2) - buttonHeight;
			
			// Placed a quarter of the screen in from each side and a quarter of the height up from
			// the bottom.
			navRects = new Rect[2];
			
			navRects[0] = new Rect(GameView.screenWidth >> 2, buttonY, buttonWidth, buttonHeight);
			navRects[1] = new Rect(GameView.screenWidth - (GameView.screenWidth >> 2) - buttonWidth, buttonY, buttonWidth, buttonHeight);
						
		    // calculate metrics for help dialog
			maxBoxHeight = GameView.screenHeight - contentTop - bottomMargin - this.buttonImage.getHeight();
			// maxBoxHeight leaves one button height between title and soft key bar. Box widths are
			// 7/8 and 3/4 of the screen width, or of the height on landscape screens; e.g. 320x240
			// gives 210 and 180.
			wideWidth = GameView.screenWidth - (GameView.screenWidth >> 3);
			narrowWidth = GameView.screenWidth - (GameView.screenWidth >> 2); 
			
			if (GameView.screenWidth > GameView.screenHeight)
			{
				wideWidth = GameView.screenHeight - (GameView.screenHeight >> 3);
				narrowWidth = GameView.screenHeight - (GameView.screenHeight >> 2); 
			}

			boxWidth = wideWidth;
			boxHeight = maxBoxHeight;
			
			// Centre of the dialog area: half a button height below the title plus half the
			// tallest box.
			boxCenterY = contentTop + (this.buttonImage.getHeight() >> 1) + (maxBoxHeight >> 1);
		}
		// Closes this layout pass; layoutOptions() raises the counter again for its own work.
		loadingDepth--;
		
		// set up each option

  		layoutOptions();							
  		  		
  		if (!display.isPaused())
    	{
	    	GameView.audioManager.stopAll();
	    	GameView.audioManager.play(0, -1);
    	}
  		
  		loading = false;
	}
	
	/**
	 * Rebuilds labels and geometry for the current state; called from load() and by update() after
	 * each transition except a sound toggle. labels is always optionCount long, so states use only
	 * its first entries.
	 */
	private void layoutOptions()
	{
		int x, y;
		
		// Keeps update() and handleInput() idle while the state's fields are half built.
		loadingDepth++;
		{
			labels = new String[optionCount];
			y = 0;
			
			switch( state )
			{
				case STATE_MAIN:
				{
					// set up the labels
					labels[0] = AssetLoader.scripts[0].getString(6);
					labels[1] = AssetLoader.scripts[0].getString(7);
					labels[2] = AssetLoader.scripts[0].getString(8);
					labels[3] = AssetLoader.scripts[0].getString(9);
										
					//check if "more" was found in AppProperty
					if (optionCount == 5) 
					{
						// The fifth item exists only when load() laid out five slots.
						labels[4] = AssetLoader.scripts[0].getString(10); 
						mainItemCount = 5;
					}
					else
					{
						mainItemCount = 4;
					}
					
					// create the option rects
					optionRects = new Rect[mainItemCount];
					
					// Menus with fewer items than slots move down by half the span between the
					// last slot and their last used slot. With five slots 37 pixels apart, a
					// 4-item menu shifts by 18.
					if (mainItemCount < optionCount)
						y = (optionYs[optionCount -1] - optionYs[mainItemCount - 1])>> 1; 
								
					for( int i = 0; i < optionRects.length; ++i )
					{
						optionRects[i] = new Rect
						(
							optionX, optionYs[i] + y,
							optionWidth, optionHeight
						);
					}
					break;
				}
						
				case STATE_PLAY:
				{
					// set up the labels
					labels[0] = AssetLoader.scripts[0].getString(30);
					labels[1] = AssetLoader.scripts[0].getString(31);
					labels[2] = AssetLoader.scripts[0].getString(32);
					labels[3] = AssetLoader.scripts[0].getString(33);
					
					// creating the option rects
					optionRects = new Rect[4];
					
					if( 4 < optionCount )
					{
						y = (optionYs[optionCount-1] - optionYs[4 - 1]) >> 1;
					}
										
					for( int i = 0; i < optionRects.length; ++i )
					{
						optionRects[i] = new Rect
						(
							optionX, optionYs[i] + y,
							optionWidth, optionHeight
						);						
					}					
					break;
				}
				
				case STATE_OPTIONS:
				{
					// set up the labels
					labels[0] = AssetLoader.scripts[0].getString(11);
					labels[1] = AssetLoader.scripts[0].getString(14);
					
					// Appends on or off text, the same strings update() writes after a toggle.
					if (Settings.soundEnabled)
					{
						labels[0] = labels[0] + " " + AssetLoader.scripts[0].getString(18);
					}
					else
					{
						labels[0] = labels[0] + " " + AssetLoader.scripts[0].getString(19);
					}					
				
					// Two rectangles are built even from the pause menu, where paint draws only
					// the first.
					optionRects = new Rect[2];
					
					if( 2 < optionCount )
					{
						y = (optionYs[optionCount - 1] - optionYs[2 - 1]) >> 1;
					}
					
					for( int i = 0; i < optionRects.length; ++i )
					{
						optionRects[i] = new Rect(optionX, optionYs[i] + y, optionWidth, optionHeight);
					}
					break;
				}
					
				case STATE_HELP:
				{
					// Help text joins three script strings with blank lines between them.
					labels[0] = AssetLoader.scripts[0].getString(105);
					labels[0] += "\n\n";
					labels[0] += AssetLoader.scripts[0].getString(106);
					labels[0] += "\n\n";
					labels[0] += AssetLoader.scripts[0].getString(107);
					
					boxWidth = wideWidth;
					boxHeight = maxBoxHeight;
					
					// calculate layout metrics
					dialogRect = new Rect
					(
						(GameView.screenWidth >> 1) - (boxWidth >> 1), boxCenterY - (boxHeight >> 1),
						boxWidth, boxHeight
					);
					
					// Text is narrower than the box by one border tile and a margin of two
					// character widths, and shorter by one tile. It is centred, then shifted left
					// by half the margin to leave room for the scroll bar; e.g. box 280, tile 16,
					// char 8 on a 320 screen: w 248, x 28.
					int margin, w, gap, h;
					margin = font.getCharWidth() << 1;
					gap = borderSprite.getWidth();
					h = borderSprite.getHeight();
					w = boxWidth - gap - margin;
					
					h = maxBoxHeight - h;
					x = (GameView.screenWidth >> 1) - (w >> 1) - (margin >> 1);
					y = dialogRect.centerY() - (h >> 1);
					
					// A new wrapper is made on each entry into help.
					textBox = new TextWrapper( font );
					textBox.setText(labels[0], w);					
					textRect = new Rect( x, y, w, h );
					break;
				}
				
				case STATE_CREDITS:
				{
					// Name and version come from application properties, upper-cased, joined by
					// script string 20.
					labels[0] = GameMidlet.instance.getAppProperty(BundleManager.rewriteJadParam1("MIDlet-Name")).toUpperCase() + "\n" + AssetLoader.scripts[0].getString(20) + " " +
										GameMidlet.instance.getAppProperty(BundleManager.rewriteJadParam1("MIDlet-Version")).toUpperCase();
										
					boxWidth = narrowWidth;								
					boxHeight = maxBoxHeight - borderSprite.getHeight();
					
					// Box height is clamped between header + two tiles + two text lines and header
					// + two tiles + five lines; e.g. header 40, tile 16, font 12 gives 96..132.
					if( boxHeight < headerImage.getHeight() + (
							borderSprite.getHeight() << 1) + (font.getHeight() << 1))
					{
						boxHeight = headerImage.getHeight() + (borderSprite.getHeight() << 1 ) + (font.getHeight() << 1);
					}
					else if( boxHeight > headerImage.getHeight() + (
							borderSprite.getHeight() << 1 ) + (font.getHeight() * 5))
					{
						boxHeight = headerImage.getHeight() + (borderSprite.getHeight() << 1 ) + (font.getHeight() * 5);
					}
					
					// calculate layout metrics
					dialogRect = new Rect
					(
						(GameView.screenWidth >> 1) - (boxWidth >> 1), boxCenterY - (boxHeight >> 1),
						boxWidth, boxHeight
					);
					
					textBox = new TextWrapper( font );
					textBox.setText(labels[0], boxWidth);					
					
					int h = textBox.getTotalHeight();
					// Block height is text + header + half a line, with another half line added
					// only on screens at least 320x480 other than 480x640.
					creditsHeight = h + headerImage.getHeight() + (font.getHeight() >> 1);
					
					if
					( 
							(GameView.screenWidth == 480 && GameView.screenHeight == 640)
							|| (GameView.screenWidth < 320 || GameView.screenHeight < 480) 							
					)
					{
					}
					else
					{
						creditsHeight += (font.getHeight() >> 1);
					}
					
					// Puts the text's bottom at the bottom of the centred block whose top holds
					// the header in paint.
					y = dialogRect.centerY() + (creditsHeight >> 1) - h;					
					textRect = new Rect((GameView.screenWidth >> 1) - (boxWidth >> 1), y, boxWidth, h);
					break;
					
				}
				case STATE_QUIT:
				case STATE_RESET:
				case STATE_LEAVE_LEVEL:
				case STATE_RESTART_LEVEL:
				case STATE_MORE:
				{
					switch (state)
					{
						case STATE_QUIT:
						{
							labels[0] = AssetLoader.scripts[0].getString(2);
							break;
						}
						case STATE_MORE:
						{
							labels[0] = AssetLoader.scripts[0].getString(21);
							break;
						}
						case STATE_RESET:
						{
							labels[0] = AssetLoader.scripts[0].getString(133);
							break;
						}
						case STATE_LEAVE_LEVEL:
						{
							labels[0] = AssetLoader.scripts[0].getString(16);
							break;
						}
						case STATE_RESTART_LEVEL:
						{
							labels[0] = AssetLoader.scripts[0].getString(135);
							break;
						}
					}
					
					// Quit, reset and restart use the narrow width; more and leave level use the
					// wide one.
					if (state != STATE_MORE && state != STATE_LEAVE_LEVEL)
					{   
						boxWidth = narrowWidth;
					}
					else
					{
						boxWidth = wideWidth;
					}
					
					// calculate layout metrics
					textBox = new TextWrapper( font );
					// Wrapping to 7/8 of the box width keeps text off the border tiles.
					textBox.setText(
							labels[0], 
							boxWidth - (boxWidth >> 3)
					);					
					
					// Box height is the text plus one line, at least two border tiles; e.g. three
					// 12-pixel lines give 48. These dialogs are centred on the screen, not on
					// boxCenterY.
					boxHeight = textBox.getTotalHeight() + font.getHeight();					
					int height = borderSprite.getHeight();
					
					if( boxHeight < height << 1 )
					{
						boxHeight = height << 1;
					}
					y = (GameView.screenHeight >> 1) - (boxHeight >> 1);
					
					dialogRect = new Rect((GameView.screenWidth >> 1) - (boxWidth >> 1), y, boxWidth, boxHeight);
					// Text is centred vertically in the box.
					y = dialogRect.centerY() - (textBox.getTotalHeight() >> 1);
														
					textRect = new Rect((GameView.screenWidth >> 1) - (boxWidth >> 1), y, boxWidth, textBox.getTotalHeight());
					
					break;
				}
				
				case STATE_PAUSE_MENU:
				{
					labels[0] = AssetLoader.scripts[0].getString(134);
					labels[1] = AssetLoader.scripts[0].getString(11);
					labels[2] = AssetLoader.scripts[0].getString(8);
					labels[3] = AssetLoader.scripts[0].getString(15);
					// The sound label is index 1 here, the slot update() writes when fromMainMenu
					// is false.
					if (Settings.soundEnabled == true)
					{
						labels[1] += " " + AssetLoader.scripts[0].getString(18);
					}
					else
					{
						labels[1] += " " + AssetLoader.scripts[0].getString(19);
					}			
					
					optionRects = new Rect[4];
					
					if( 4 < optionCount )
					{
						y = (optionYs[optionCount - 1] - optionYs[4 - 1]) >> 1;
					}
				
					for( int i = 0; i < optionRects.length; ++i )
					{
						optionRects[i] = new Rect
						(
							optionX, optionYs[i] + y,
							optionWidth, optionHeight
						);
					}
					
					break;
				}				
				case STATE_LEVELS:
				{      
					// Order matters: loadLevelProgress fills arrays that initLevelGrid allocates
					// and may move levelIndex, and the page must come from the final levelIndex.
					initLevelGrid();
					
			        loadLevelProgress();
			        
					updateLevelPage();
						
					break;
				}				
			}
		}
		loadingDepth--;
	}

	private void initLevelGrid()
	{
		// Lays out a 5x5 grid with gaps of 1/16 of a cell (at least 1), centred horizontally and
		// vertically in the space between two font lines at the top and one button height at the
		// bottom. E.g. 40-pixel cells give gap 2 and grid width 208, so on a 240 screen gridX is
		// 16.
		int x, y, w, h;
		int row, col;
			
		// cells
		cellRects = new Rect[25];

		// levels
		levelLocked = new boolean[50];
		starCounts = new int[50];
		medalIndex = new int[50];

		// page indices
		pageCount = 2;
				
		// center the level grid on the screen, below the Labels
		y = font.getHeight() << 1;
				
		cellGapX = cellSprite.getWidth() >> 4;
		cellGapY = cellSprite.getHeight() >> 4;

		if( cellGapX < 1 )
		{
			cellGapX = 1;
		}
		if( cellGapY < 1 )
		{
			cellGapY = 1;
		}
									
		int gridWidth = cellSprite.getWidth() * 5 + cellGapX * 4;
		int gridHeight = cellSprite.getHeight() * 5 + cellGapY * 4;
						
		gridX = (GameView.screenWidth >> 1) - (gridWidth >> 1);
		gridY = y + ((GameView.screenHeight - gridHeight - y - this.buttonImage.getHeight()) >> 1);

		w = cellSprite.getWidth();
		h = cellSprite.getHeight();
				
		for( int i = 0; i < 25; ++i )
		{
			// Cells run left to right, then top to bottom.
			col = i % 5;
			x = gridX + (col * (cellSprite.getWidth() + cellGapX));
					
			row = i / 5;
			y = gridY + (row * (cellSprite.getHeight() + cellGapY));
							
			cellRects[i] = new Rect(x, y, w, h);
		}
				
		w = pageSprite.getWidth();
		h = pageSprite.getHeight();
		// The left arrow sits near the middle of the left margin, a quarter arrow width further
		// left on screens at least 240x320, never before x 1; the right arrow mirrors it. Both are
		// centred on the grid vertically.
		x = (gridX >> 1) - (w >> 2);
		
		if( (GameView.screenWidth >= 240 && GameView.screenHeight >= 320 ) ) {
			x -= w >> 2;
		}
		
		if( x < 1 ) {
			x = 1;
		}
				
			y = gridY + (gridHeight >> 1) - (h >> 1);
			
			pageRects = new Rect[2];
				
			pageRects[0] = new Rect(x, y, w, h);
			pageRects[1] = new Rect(GameView.screenWidth - w - x, y, w, h);
	}
	
	private void loadLevelProgress()
	{
		// Defaults every level to locked, no stars and no medal, so a failed load leaves only
		// level 0 open.
		loadingDepth++;
		{
			for (int i=0; i<50; i++)
			{
				levelLocked[i] = true; 	//when true, it is locked
				starCounts[i] = 0;
				medalIndex[i] = -1;		//no medal
			}
			
			switch( difficulty )
			{
				case DIFFICULTY_EASY:
				{					
					// The difficulty's score record is created if missing and copied in only when
					// load() succeeds.
					RecordStores.openRecord(5); //easy mode record, fixed recordID					
					if (!RecordStores.records[5].exists())
					{
						RecordStores.records[5].create();						
					}
	
					if (RecordStores.records[5].load())
					{ 	
						for (int i=0; i<50; i++)
						{
							this.levelLocked[i] = RecordStores.scoresEasy.isLocked(i);
							this.starCounts[i] = RecordStores.scoresEasy.getStars(i);
							this.medalIndex[i] = RecordStores.scoresEasy.getStars(i);
						}
					}
	
					RecordStores.closeRecord(5);
										
					break;
				}
				case DIFFICULTY_MEDIUM:
				{
					RecordStores.openRecord(6); //medium mode record, fixed recordID
					
					if (!RecordStores.records[6].exists())
					{
						RecordStores.records[6].create();
					}

					if (RecordStores.records[6].load())
					{
						for (int i=0; i<50; i++)
						{
							this.levelLocked[i] = RecordStores.scoresMedium.isLocked(i);
							this.starCounts[i] = RecordStores.scoresMedium.getStars(i);
							this.medalIndex[i] = RecordStores.scoresMedium.getStars(i);
						}						
					}
		
					RecordStores.closeRecord(6);
					break;
				}
				case DIFFICULTY_HARD:
				{
					RecordStores.openRecord(7);	//hard mode record, fixed recordID
					if (!RecordStores.records[7].exists())
					{
						RecordStores.records[7].create();
					}

					if (RecordStores.records[7].load())
					{
						for (int i=0; i<50; i++)
						{
							this.levelLocked[i] = RecordStores.scoresHard.isLocked(i);
							this.starCounts[i] = RecordStores.scoresHard.getStars(i);
							this.medalIndex[i] = RecordStores.scoresHard.getStars(i);
						}
					}
		
					RecordStores.closeRecord(7);
					break;
				}
				case DIFFICULTY_TUTORIAL:
				{
					// The tutorial opens all levels without reading any record.
					for (int i=0; i<50; i++)
					{
						this.levelLocked[i] = false;
					}
					break;
				}
			}
			
			//always unlock first level
			this.levelLocked[0] = false;
			
			// Outside the tutorial the grid opens on the highest unlocked level; e.g. levels 0–6
			// open gives levelIndex 6 on page 0.
			if (difficulty != DIFFICULTY_TUTORIAL)
			{
				for (int i=49; i>=0; i--)
				{
					if (this.levelLocked[i] == false)
					{
						this.levelIndex = i;
						break;
					}
				}	
			}
		}
		loadingDepth--;
	}
	
	
	/**	Deletes the save-record for specific difficulty
	 * 	@param difficulty difficulty id (0 easy, 1 medium, 2 hard, 3 tutorial)
	 */	
	private void clearSaveSlot(int difficulty)
	{
		// Save slots are records 1–4 by difficulty, separate from score records 5–7. Slots 1–3 are
		// deleted only when their load succeeds; slot 4 is deleted without loading.
		loadingDepth++;
		{
			switch (difficulty)
			{
				case DIFFICULTY_EASY:
				{
					RecordStores.openRecord(1);
					if ( RecordStores.records[1].load() )
					{
						RecordStores.records[1].delete();
					}
					RecordStores.closeRecord(1);
					
					break;
				}
				
				case DIFFICULTY_MEDIUM:
				{
					RecordStores.openRecord(2);
					if ( RecordStores.records[2].load() )
					{
						RecordStores.records[2].delete();
					}
					RecordStores.closeRecord(2);
					
					break;
				}
				case DIFFICULTY_HARD:
				{
					RecordStores.openRecord(3);
					if ( RecordStores.records[3].load() )
					{
						RecordStores.records[3].delete();
					}
					RecordStores.closeRecord(3);

					break;
					
				}
				case DIFFICULTY_TUTORIAL:
				{
					RecordStores.openRecord(4);
					RecordStores.records[4].delete();
					RecordStores.closeRecord(4);
					break;
				}				
			}
		}
		loadingDepth--;	
	}
		
	/**
	 * Stops all audio; resume() restarts track 0 looping unless the display is still paused.
	 */
	public final void pause()
	{
		GameView.audioManager.stopAll();
	}
	
	public final void resume()
	{
		if (!display.isPaused())
    	{
			GameView.audioManager.stopAll();
	    	GameView.audioManager.play(0, -1);    	
    	}
	}
	
	private void openUrl()
    {
		// Hands url to the host midlet to open.
		GameMidlet.instance.launchUrl(this.url);
    }
			
	// creates the score records that do not exist yet
	private void initSaveStores()
	{
		// Creates each missing score record 5–7, resets its score data and saves it, so later
		// loads find default values; existing records are left untouched.
		loadingDepth++;
		{
	        //init the saverecords for scores
			RecordStores.openRecord(5);//easy mode record, fixed recordID
			if (!RecordStores.records[5].exists())
			{
				RecordStores.records[5].create();	
				RecordStores.scoresEasy.reset();
				RecordStores.records[5].save(); //rewrite the new values
			}
			RecordStores.closeRecord(5);
			
	        //init the saverecords for scores
			RecordStores.openRecord(6); //medium mode record, fixed recordID
			if (!RecordStores.records[6].exists())
			{
				RecordStores.records[6].create();
				RecordStores.scoresMedium.reset();
				RecordStores.records[6].save(); //rewrite the new values
			}
			RecordStores.closeRecord(6);
				
	        //init the saverecords for scores
			RecordStores.openRecord(7);	//hard mode record, fixed recordID
			if (!RecordStores.records[7].exists())
			{
				RecordStores.records[7].create();
				RecordStores.scoresHard.reset();
				RecordStores.records[7].save(); //rewrite the new values
			}
			RecordStores.closeRecord(7);
		}
		loadingDepth--;
	}
		
	/**
	 * Maps each state to its parent and highlights the item that led to the child, e.g. options
	 * back to main with item 1, reset back to options with item 1. From the main menu, back asks
	 * to quit; from the pause menu it resumes play at the same difficulty and level. Levels
	 * returns to the difficulty item; the tutorial has no case there because it never opens the
	 * grid.
	 */
	private void goBack()
	{
		switch( state )
		{
			case STATE_MAIN:
			{
				scheduleScreen(STATE_QUIT, selected);
				break;
			}			
			case STATE_PLAY:
			{				
				scheduleScreen(STATE_MAIN, 0);
				break;
			}			
			case STATE_CREDITS:	
			{
				scheduleScreen(STATE_MAIN, 3);
				break;
			}
			
			case STATE_OPTIONS:
			{
				scheduleScreen(STATE_MAIN, 1);
				break;
			}
			
			case STATE_HELP:
			{
				if (fromMainMenu)
					scheduleScreen(STATE_MAIN, 2);
				else 
					scheduleScreen(STATE_PAUSE_MENU, 2);
				break;
			}
			
			case STATE_QUIT:
			case STATE_MORE:
			{
				// Quit and more keep the main menu index they were entered with, so it is restored
				// on return.
				scheduleScreen(STATE_MAIN, selected);
				break;
			}
			case STATE_LEVELS:
			{
				switch (difficulty)
				{
					case DIFFICULTY_EASY:
					{
						scheduleScreen(STATE_PLAY, 0);
						break;
					}
					case DIFFICULTY_MEDIUM:
					{
						scheduleScreen(STATE_PLAY, 1);
						break;
					}
					case DIFFICULTY_HARD:
					{
						scheduleScreen(STATE_PLAY, 2);
						break;
					}
				}
				break;
			}	
			case STATE_PAUSE_MENU:
			{
				switch (this.difficulty)
				{
					case DIFFICULTY_EASY:
						{
							scheduleScreen( STATE_PLAY_EASY, this.selected);
							break;
						}
					case DIFFICULTY_MEDIUM:
	 					{
							scheduleScreen( STATE_PLAY_MEDIUM, this.selected);
							break;
						}
					case DIFFICULTY_HARD:
	 					{
							scheduleScreen( STATE_PLAY_HARD, this.selected);
							break;
	 					}
					case DIFFICULTY_TUTORIAL:
	 					{
	 						scheduleScreen( STATE_PLAY_TUTORIAL, this.selected);
							break;
	 					}
				}
				
				display.repaint();
				break;
			}
			case STATE_RESET:
			{
				scheduleScreen(STATE_OPTIONS, 1);
				break;
			}
			case STATE_LEAVE_LEVEL:
			{
				scheduleScreen(STATE_PAUSE_MENU, 3);
				break;
			}
			case STATE_RESTART_LEVEL:
			{				
				scheduleScreen(STATE_PAUSE_MENU, 0);
				break;
			}			
		}
	}
	
	private void activateSelection()
	{
		// Acts on the highlighted item of the current state. Most cases only set difficulty or
		// fromMainMenu and schedule a transition; quit and more act at once.
		switch( state ) 
		{		
			case STATE_MAIN:
			{
				switch( selected )
				{
					case 0://Play
					{
						scheduleScreen(STATE_PLAY, 0);	
						break;
					}
					case 1:
					{
						// Marks options, help and credits as entered from the main menu, which
						// sets their item count and back target.
						fromMainMenu = true;
						scheduleScreen(STATE_OPTIONS, 0);
						break;
					}
					case 2:
					{
						fromMainMenu = true;
						scheduleScreen(STATE_HELP, selected);
						break;
					}
					case 3:
					{
						fromMainMenu = true;
						scheduleScreen(STATE_CREDITS, selected);
						break;
					}
					case 4:
					{					
						// Item 4 exists only when the main menu has five items.
						scheduleScreen(STATE_MORE, selected);
						break;
					}
				}
				break;
			}
			case STATE_PLAY:
			{
				switch( selected )
				{				
					case 0:
					{
						System.out.println("EASY");
						this.difficulty = DIFFICULTY_EASY;
	    				scheduleScreen(STATE_LEVELS, selected);
						break;
					}
					case 1:
					{
						System.out.println("MEDIUM");
						this.difficulty = DIFFICULTY_MEDIUM;
	    				scheduleScreen(STATE_LEVELS, selected);
						break;
					}
					case 2:
					{
						System.out.println("HARD");
						this.difficulty = DIFFICULTY_HARD;
	    				scheduleScreen(STATE_LEVELS, selected);
						break;
					}			
					case 3:
					{
						System.out.println("TUTORIAL");
						// The tutorial skips the level grid and starts from a cleared slot 4.
						this.difficulty = DIFFICULTY_TUTORIAL;
						
						//make sure to start new tutorial is forced even if player wants to repeat tutorial at later stage
						clearSaveSlot(this.difficulty);	
						
						scheduleScreen(STATE_PLAY_TUTORIAL, selected);
						break;		
					}				
				}
				break;
			}	
			case STATE_OPTIONS:
			{
				switch( selected )
				{
					case 0:
					{
						//the toggle itself is handled in update() once the transition timer runs out
						soundToggle = true;
						
						//the state stays the same, only the sound label gets updated
						scheduleScreen(state, selected); 
			        	// Same state is scheduled so the normal transition delay applies and
			        	// update() flips the sound.
			        	break; 
					}
					case 1:
					{
						scheduleScreen(STATE_RESET, selected);
						break;
					}	
				}
				break;
			}	
			case STATE_QUIT:
			{
				GameMidlet.quit();
				break;
			}
			case STATE_MORE:
			{
				openUrl();
				break;
			}
			case STATE_LEVELS:
			{
				// a grid level was selected
                if (!levelLocked[levelIndex])
				{
	            	// Locked levels do nothing. An unlocked level clears its difficulty's save
	            	// slot before play, and update() then builds the GameScreen with this
	            	// levelIndex.
	            	clearSaveSlot(this.difficulty);

					switch (difficulty)
					{
						case DIFFICULTY_EASY:
		    			{
		    				scheduleScreen(STATE_PLAY_EASY, selected);
							break;    				
		    			}
		    			case DIFFICULTY_MEDIUM:
		    			{
		    				scheduleScreen(STATE_PLAY_MEDIUM, selected);
							break;
		    			}
		    			case DIFFICULTY_HARD:
		    			{
		    				scheduleScreen(STATE_PLAY_HARD, selected);
							break;
		    			}
		    			case DIFFICULTY_TUTORIAL:
		    			{
		    				scheduleScreen(STATE_PLAY_TUTORIAL, selected);
							break;
		    			}
		    		} 
		            
		    	}
				break;
            }
			
			case STATE_PAUSE_MENU:
			{			
				switch( selected )
		    	{
					case 0:
			    	{					
						// Restart and leave go through confirmation dialogs; help clears
						// fromMainMenu so back returns here.
						scheduleScreen(STATE_RESTART_LEVEL, selected);
				    	break; 
			    	}
					case 1:
			    	{
						soundToggle = true;
						scheduleScreen(state, selected);
						break;
			    	}	
					case 2:
					{
						fromMainMenu = false;
						scheduleScreen(STATE_HELP, selected);
				    	break; 
			    	}
					case 3:		
			    	{    	
						scheduleScreen(STATE_LEAVE_LEVEL, selected);
				    	break; 
			    	}				
		    	}										
				break;
			}
			
			case STATE_RESTART_LEVEL:
			{
				// Clears the slot, then replays the same difficulty and levelIndex.
				clearSaveSlot(this.difficulty);
				switch (this.difficulty)
				{					
					case DIFFICULTY_EASY:
	    			{
	    				scheduleScreen(STATE_PLAY_EASY, this.selected);
						break;    				
	    			}
	    			case DIFFICULTY_MEDIUM:
	    			{
	    				scheduleScreen(STATE_PLAY_MEDIUM, this.selected);
						break;
	    			}
	    			case DIFFICULTY_HARD:
	    			{
	    				scheduleScreen(STATE_PLAY_HARD, this.selected);
						break;
	    			}
	    			case DIFFICULTY_TUTORIAL:
	    			{
	    				scheduleScreen(STATE_PLAY_TUTORIAL, this.selected);
						break;
	    			}
	    		}
				break;
			}
			
			case STATE_LEAVE_LEVEL:
			{							
				// Clears the slot and returns to the main menu with the first item highlighted.
				clearSaveSlot(this.difficulty);
				
				scheduleScreen(STATE_MAIN, 0);
				
				break;
			}	

			case STATE_RESET:
			{
				// delete all saves
				MainMenuScreen mMS = this;
				
				// Score records must be deleted before initSaveStores, whose create-and-reset path
				// runs only for missing records; otherwise old scores would remain. All four save
				// slots are then cleared, and the options menu reopens with the reset item
				// highlighted.
				mMS.loadingDepth++;
				{
				    RecordStores.openRecord(5); //recordID
				    RecordStores.records[5].delete();
				    RecordStores.closeRecord(5); //recordID
				    
				    RecordStores.openRecord(6); //recordID
					RecordStores.records[6].delete();
					RecordStores.closeRecord(6); //recordID
					
				    RecordStores.openRecord(7); //recordID
					RecordStores.records[7].delete();
					RecordStores.closeRecord(7); //recordID
				}			
				mMS.loadingDepth--;
				
				//init all records
				mMS.initSaveStores();
				
				//reset levelprogress at each difficulty-level
				mMS.clearSaveSlot(DIFFICULTY_EASY);
				mMS.clearSaveSlot(DIFFICULTY_MEDIUM);
				mMS.clearSaveSlot(DIFFICULTY_HARD);
				mMS.clearSaveSlot(DIFFICULTY_TUTORIAL);
				
				System.out.println("ALL SCORES AND SAVES DELETED!!!");
              
				scheduleScreen(STATE_OPTIONS, 1);
				
				break;
			}
		}
		
		return;
	}

}
