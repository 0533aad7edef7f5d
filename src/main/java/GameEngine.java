/*
 * Runs the screens around the game as a static state machine driven by the canvas. start() builds
 * the fonts, key map and texts, loads the save and queues the menu, and only then lets tick() and
 * draw() work. Each tick does one of three things: counts down and runs a queued transition,
 * passes keys to the canvas in state 7, or moves the selection of the current screen's menu. A
 * transition can show the loading screen while the canvas prepares the target state, and it
 * records where pause was entered from.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The screens around the stages: main menu (0), game (7), pause (8), scores (15), loading (18)
 * and the end of the story (24); with the speech box, the music and the sounds.
 */
public final class GameEngine
{
	private static final int SCREEN_W = TeamMonsterCanvas.SCREEN_W;
	private static final int SCREEN_H = TeamMonsterCanvas.SCREEN_H;
	private static final int BOX_H = 48;

	// own name of the loaded language
	public static String[] languageNames = new String[1];

	/**
	 * The track last asked of playMusic, -1 before any; it is set even when the player could not
	 * start.
	 */
	public static int currentMusic = -1;

	// the open speech box: its word-wrapped lines and the first one shown; KeyMap scrolls it
	static String[] speechLines = null;
	static int speechTop = 0;

	private static Image boxImage = null;
	private static Image arrowsImage = null;
	private static Image portraitImage = null;
	/**
	 * Counts updateSpeechBox calls since the text was set; its bit 4 makes the arrows blink.
	 */
	private static int speechFrames = 0;

	private static TeamMonsterCanvas canvas = null;
	private static boolean started = false;
	/**
	 * The screen shown: -1 until the first transition runs.
	 */
	private static int state = -1;
	private static int selected = 0;
	/**
	 * The state that Resume returns to, recorded when pause is entered.
	 */
	private static int pauseReturn = 0;

	// the transition to come: its state (-1 for none), loading flag and blank frames
	private static int nextState = -1;
	private static int nextLoading = 0;
	private static int blankFrames = 0;

	private static Player player = null;

	public static void start()
	{
		canvas = TeamMonsterCanvas.midlet.canvas;
		TeamMonsterCanvas.keyMap = new KeyMap( canvas );
		TeamMonsterCanvas.titleFont = new TextRenderer( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM ), 0xFFFFFF, 0xFFFF00 );
		TeamMonsterCanvas.textFont = new TextRenderer( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ), 0xFFFFFF, 0xFFC000 );
		canvas.font = new TextRenderer( Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ), 0x00FF00, 0x00FF00 );

		// refreshLanguage passes the key map just made to loadTexts.
		refreshLanguage();
		TeamMonsterCanvas.loadRecordStore();
		// Queues the main menu behind the loading screen; an effect of -1 runs it on the first
		// tick.
		startTransition( -1, 0, 1 );
		canvas.handleKeyAction( 41, 0 );
		// Set last, so tick and draw do nothing until everything above is in place.
		started = true;
	}

	public static void tick( int delta )
	{
		if( !started )
		{
			return;
		}

		if( nextState != -1 )
		{
			// Post-decrement: an effect of 1 gives one blank tick (1 is not <= 0 and becomes 0)
			// and runs on the second tick; -1 or 0 run on the first.
			if( blankFrames-- <= 0 )
			{
				runTransition();
			}

			return;
		}

		byte[] keys = TeamMonsterCanvas.keyStates;

		if( state == 7 )
		{
			// the left soft key pauses while no speech box is open
			if( ( keys[12] & 2 ) != 0 && speechLines == null )
			{
				// Clearing the flag keeps this press from also reaching the canvas below; the -1
				// effect pauses on the next tick.
				keys[12] &= ~2;
				startTransition( -1, 8, 0 );
				return;
			}

			// While this is false the flags stay set and are passed on a later tick; the update
			// below runs either way.
			if( TeamMonsterCanvas.isNotTransition() )
			{
				for( int i = 0; i < 20; i++ )
				{
					// Flag 2 goes to the canvas as action 34 and flag 4 as action 35, each cleared
					// once sent.
					if( ( keys[i] & 2 ) != 0 )
					{
						keys[i] &= ~2;
						canvas.handleKeyAction( 34, i );
					}

					if( ( keys[i] & 4 ) != 0 )
					{
						keys[i] &= ~4;
						canvas.handleKeyAction( 35, i );
					}
				}
			}

			canvas.update();
			return;
		}

		// the other screens take the first new press of the frame
		int key = -1;

		// Counting down leaves key at the lowest index pressed; every key keeps only bit 1, so any
		// other press this frame is dropped.
		for( int i = 19; i >= 0; i-- )
		{
			if( ( keys[i] & 2 ) != 0 )
			{
				key = i;
			}

			keys[i] &= 1;
		}

		if( key == -1 )
		{
			return;
		}

		// On the end of the story any key goes to the canvas as action 43.
		if( state == 24 )
		{
			canvas.handleKeyAction( 43, 0 );
			return;
		}

		int[] items = menuItems();

		// The loading screen has no menu, so its key is dropped.
		if( items == null )
		{
			return;
		}

		// By the KeyMap indices: up or 2, down or 8, and fire, 5 or the left soft key; the right
		// soft key (13) works only on scores, as Back.
		if( key == 14 || key == 2 )
		{
			// Adding the length keeps the remainder positive: with three entries, up from 0 gives
			// (0 + 3 - 1) % 3 = 2, the last entry.
			selected = ( selected + items.length - 1 ) % items.length;
			playSound( 1 );
		}
		else if( key == 15 || key == 8 )
		{
			selected = ( selected + 1 ) % items.length;
			playSound( 2 );
		}
		else if( key == 18 || key == 5 || key == 12 )
		{
			playSound( 5 );
			choose( items[selected] );
		}
		else if( key == 13 && state == 15 )
		{
			choose( 8 );
		}
	}

	// menu entries are the ids of their texts
	private static int[] menuItems()
	{
		switch( state )
		{
			case 0:

				// Continue is offered only while matchesGameStarted(11) holds.
				if( TeamMonsterCanvas.matchesGameStarted( 11 ) )
				{
					return new int[] {1, 2, 3, 4};
				}

				return new int[] {2, 3, 4};

			case 8:

				return new int[] {5, 6};

			case 15:

				return new int[] {7, 8};
		}

		return null;
	}

	private static void choose( int item )
	{
		switch( item )
		{
			// Continue
			case 1:

				startTransition( 1, 7, 1 );

			break;

			// New game
			case 2:

				canvas.handleKeyAction( 37, 0 );

			break;

			// Scores
			case 3:

				setState( 15 );

			break;

			// Exit
			case 4:

				canvas.stopGame();

			break;

			// Resume
			case 5:

				canvas.handleKeyAction( 38, 0 );
				// Goes straight back to the recorded screen, with no transition.
				setState( pauseReturn );

			break;

			// Main menu
			case 6:

				canvas.handleKeyAction( 39, 0 );
				TeamMonsterCanvas.onMenuAction( 7 );
				// Leaves through the loading screen, which then prepares state 0.
				startTransition( 1, 0, 1 );

			break;

			// Reset
			case 7:

				canvas.handleKeyAction( 42, 0 );

			break;

			// Back
			case 8:

				startTransition( -1, 0, 0 );

			break;
		}
	}

	public static void draw( Graphics g )
	{
		if( !started )
		{
			return;
		}

		g.setColor( 0 );
		g.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );

		// blank frames before a transition
		if( nextState != -1 )
		{
			return;
		}

		String[] texts = canvas.texts;
		TextRenderer font = TeamMonsterCanvas.textFont;
		TextRenderer title = TeamMonsterCanvas.titleFont;
		int h = font.getHeight();

		switch( state )
		{
			case 7:

				canvas.render( g );
				TeamMonsterCanvas.drawLayer( g, 2 );

			return;

			case 18:

				drawCentred( g, title, texts[91], ( SCREEN_H >> 1 ) - title.getHeight(), false );

			return;

			case 24:

				String[] lines = wrap( texts[11], SCREEN_W - 8 );
				// Centres the block vertically: on a screen 160 high with four lines of 15 pixels,
				// the first line starts at (160 - 60) >> 1 = 50.
				int y = ( SCREEN_H - lines.length * h ) >> 1;

				for( int i = 0; i < lines.length; i++ )
				{
					drawCentred( g, font, lines[i], y + i * h, false );
				}

			return;

			case 15:

				// twelve levels in two columns, then the total
				for( int i = 0; i < 12; i++ )
				{
					// Levels 1-6 go in the left column at x 4 and levels 7-12 at x 72, on row i %
					// 6; level 8 (i = 7) lands in the right column, second row.
					int x = ( i < 6 ) ? 4 : 72;
					String score = Integer.toString( TeamMonsterCanvas.getScore( i ) );
					font.drawString( g, Integer.toString( i + 1 ), x, 22 + ( i % 6 ) * h, false );
					// The score is right-aligned so that it ends 50 pixels after the column's x.
					font.drawString( g, score, x + 50 - font.stringWidth( score ), 22 + ( i % 6 ) * h, false );
				}

				// Placed just below the sixth row, which starts at 22 + 5h.
				drawCentred( g, font, texts[9] + " " + TeamMonsterCanvas.getTotalScore(), 26 + 6 * h, false );

			// break, not return: the scores screen also draws its menu below.
			break;
		}

		int[] items = menuItems();

		if( items != null )
		{
			// Scores puts its entries below the table at 122 and other menus at 64; the title is
			// text 6 on the main menu, 10 on pause and 3 on scores.
			int y = ( state == 15 ) ? 122 : 64;
			drawCentred( g, title, texts[( state == 0 ) ? 6 : ( state == 8 ) ? 10 : 3], ( state == 15 ) ? 2 : 32, false );

			for( int i = 0; i < items.length; i++ )
			{
				// Entries are h + 4 apart; the selected one takes the highlight colour.
				drawCentred( g, font, texts[items[i]], y + i * ( h + 4 ), i == selected );
			}
		}
	}

	private static void drawCentred( Graphics g, TextRenderer font, String s, int y, boolean highlighted )
	{
		font.drawString( g, s, ( SCREEN_W - font.stringWidth( s ) ) >> 1, y, highlighted );
	}

	public static void setState( int newState )
	{
		// the canvas asks for 7 in 7 when its speech box closes
		if( newState == 7 && state == 7 )
		{
			// Keys and the selection are left as they are in this case.
			TeamMonsterCanvas.resumeGameFromReturn();
			return;
		}

		// a new screen takes only the keys pressed on it
		for( int i = 0; i < 20; i++ )
		{
			TeamMonsterCanvas.keyStates[i] &= 1;
		}

		state = newState;
		selected = 0;
	}

	public static void startTransition( int effect, int target, int loading )
	{
		// effect is used only as the number of blank ticks before runTransition.
		blankFrames = effect;
		nextLoading = loading;
		nextState = target;
	}

	private static void runTransition()
	{
		int target = nextState;
		int loading = nextLoading;
		int from = state;
		// Clearing this first lets draw paint the loading screen below instead of a blank, and
		// lets ticks go on afterwards.
		nextState = -1;

		if( loading == 1 )
		{
			// the loading screen stays up while the state prepares
			TeamMonsterCanvas.markTime( 18 );
			state = 18;
			// repaint then serviceRepaints paints the loading screen now, before prepareState does
			// its work.
			canvas.repaint();
			canvas.serviceRepaints();
		}

		canvas.prepareState( target );

		if( loading == 1 )
		{
			canvas.handleKeyAction( 40, 0 );
			canvas.onActivate( 18 );
		}

		if( target == 8 && from != 8 )
		{
			// Recorded only when pause is entered from another state, so a pause from pause keeps
			// the real return state; the music stops here.
			pauseReturn = from;
			stopMusic();
			canvas.handleRepaint( from );
		}

		// setState clears the pending key flags, so keys pressed during loading are dropped.
		setState( target );
	}

	public static void newGame()
	{
		// Drops any open box and clears every key bit, bit 1 included, before the menu music
		// restarts.
		releaseSpeechBox();

		for( int i = 0; i < 20; i++ )
		{
			TeamMonsterCanvas.keyStates[i] = 0;
		}

		playMusic( 0 );
	}

	public static void refreshLanguage()
	{
		String locale = System.getProperty( "microedition.locale" );
		TeamMonsterCanvas.languageCode = "en";

		// Each entry that the locale starts with is taken, the last match winning; a null locale
		// or no match keeps English.
		for( int i = 0; locale != null && i < TeamMonsterCanvas.LANGUAGES.length; i++ )
		{
			if( locale.startsWith( TeamMonsterCanvas.LANGUAGES[i] ) )
			{
				TeamMonsterCanvas.languageCode = TeamMonsterCanvas.LANGUAGES[i];
			}
		}

		canvas.loadTexts( TeamMonsterCanvas.keyMap, TeamMonsterCanvas.getBasePath() + "/texts.dat" );
		// Entry 0 of the loaded texts holds the language's own name.
		languageNames[0] = canvas.texts[0];
	}

	public static void freeMemory()
	{
		System.gc();
	}

	// music 0 front end, 1 maze, 2 shootout, 3 alchemy, looped
	public static void playMusic( int music )
	{
		// Only one player at a time: the old one is closed first.
		stopMusic();
		currentMusic = music;

		try
		{
			player = Manager.createPlayer( GameEngine.class.getResourceAsStream( "/music" + music + ".mid" ), "audio/midi" );
			// -1 loops the track until stopMusic closes it.
			player.setLoopCount( -1 );
			player.start();
		}
		catch( Throwable t )
		{
			// with no audio device the game goes on silent
		}
	}

	public static void stopMusic()
	{
		if( player != null )
		{
			player.close();
			player = null;
		}
	}

	// sound 1 up, 2 down, 5 select
	public static void playSound( int sound )
	{
		try
		{
			// Any id other than 1 or 2 plays note 72; every tone lasts 60 ms at volume 80.
			Manager.playTone( ( sound == 1 ) ? 76 : ( sound == 2 ) ? 64 : 72, 60, 80 );
		}
		catch( Throwable t )
		{
		}
	}

	public static void loadSpeechBox( String box, String arrows, String portraits )
	{
		// the canvas's loader puts the leading slash back
		boxImage = canvas.loadImage( box.substring( 1 ) );
		arrowsImage = canvas.loadImage( arrows.substring( 1 ) );
		portraitImage = canvas.loadImage( portraits.substring( 1 ) );
	}

	public static void setSpeechText( int text )
	{
		// Wrapped 24 pixels narrower than the screen, then scrolled to the top with the blink
		// restarted.
		speechLines = wrap( canvas.texts[text], SCREEN_W - 24 );
		speechTop = 0;
		speechFrames = 0;
	}

	// how many lines the box shows
	static int speechRows()
	{
		// In the 48-pixel box, a 13-pixel font gives 40 / 13 = 3 rows.
		return ( BOX_H - 8 ) / TeamMonsterCanvas.textFont.getHeight();
	}

	private static String[] wrap( String s, int width )
	{
		Vector lines = new Vector();
		String line = "";
		int i = 0;

		// <= so the text after the last separator, even an empty one, is still handled.
		while( i <= s.length() )
		{
			int end = i;

			while( end < s.length() && s.charAt( end ) != ' ' && s.charAt( end ) != '\n' )
			{
				end++;
			}

			String word = s.substring( i, end );

			// Greedy fit measured with textFont: a word that would overflow starts a new line, and
			// a word wider than the box still goes whole on its own line.
			if( line.length() > 0 && TeamMonsterCanvas.textFont.stringWidth( line + " " + word ) > width )
			{
				lines.addElement( line );
				line = word;
			}
			else
			{
				line = ( line.length() > 0 ) ? line + " " + word : word;
			}

			// A newline or the end of the text closes the line, so "ab cd\nef" gives "ab cd" and
			// "ef" when both fit; an empty text gives one empty line.
			if( end == s.length() || s.charAt( end ) == '\n' )
			{
				lines.addElement( line );
				line = "";
			}

			i = end + 1;
		}

		String[] result = new String[lines.size()];
		lines.copyInto( result );
		return result;
	}

	public static void updateSpeechBox()
	{
		speechFrames++;
	}

	// layer 0 the box at the bottom of the screen, layer 1 the portrait above it
	public static void drawSpeechBoxLayer( Graphics g, int layer )
	{
		if( speechLines == null )
		{
			return;
		}

		if( layer == 0 )
		{
			g.drawImage( boxImage, 0, SCREEN_H - BOX_H, Graphics.TOP | Graphics.LEFT );
		}
		else if( layer == 1 )
		{
			// The portrait stands on top of the box, 4 pixels in from the left.
			g.drawImage( portraitImage, 4, SCREEN_H - BOX_H - portraitImage.getHeight(), Graphics.TOP | Graphics.LEFT );
		}
	}

	public static void drawSpeechBox( Graphics g )
	{
		if( speechLines == null )
		{
			return;
		}

		TextRenderer font = TeamMonsterCanvas.textFont;
		int rows = speechRows();

		// Shows up to speechRows lines from speechTop, stopping at the last line.
		for( int i = 0; i < rows && speechTop + i < speechLines.length; i++ )
		{
			font.drawString( g, speechLines[speechTop + i], 6, SCREEN_H - BOX_H + 4 + i * font.getHeight(), false );
		}

		// the arrows blink: the left half of the image points up, the right half down
		if( ( speechFrames & 4 ) == 0 )
		{
			int w = arrowsImage.getWidth() >> 1;
			int h = arrowsImage.getHeight();

			// The up arrow shows while lines are hidden above; the down arrow, at the bottom right
			// of the screen, shows while more lines follow than the box holds.
			if( speechTop > 0 )
			{
				g.drawRegion( arrowsImage, 0, 0, w, h, 0, SCREEN_W - w - 4, SCREEN_H - BOX_H + 4, Graphics.TOP | Graphics.LEFT );
			}

			if( speechTop + rows < speechLines.length )
			{
				g.drawRegion( arrowsImage, w, 0, w, h, 0, SCREEN_W - w - 4, SCREEN_H - h - 4, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	public static void releaseSpeechBox()
	{
		// A null speechLines is what the pause check, KeyMap scrolling and drawing take to mean no
		// box is open.
		speechLines = null;
		boxImage = null;
		arrowsImage = null;
		portraitImage = null;
	}
}
