import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the game in MicroEmulator's headless host, presses keys through the host's display
 * and reads the game's state.
 */
final class Emu
{
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static CJCMIDlet midlet;

	static void start()
	{
		Headless.main( new String[] {"--appclassloader", "system", "CJCMIDlet"} );
		midlet = ( CJCMIDlet ) MIDletBridge.getCurrentMIDlet();
		await( () -> engine( "state" ) == 0 && engine( "nextState" ) == -1 );
	}

	// a press and a release, then a frame's time after the game took them
	static void key( int code )
	{
		int i = 0;

		while( TeamMonsterCanvas.keyCodes[i] != Math.abs( code ) )
		{
			i++;
		}

		int index = i;
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( code );
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased( code );
		onEventThread( () -> {} );
		await( () -> ( TeamMonsterCanvas.keyStates[index] & 6 ) == 0 );
		sleep( 100 );
	}

	static void keys( String digits )
	{
		for( int i = 0; i < digits.length(); i++ )
		{
			key( digits.charAt( i ) );
		}
	}

	static void await( BooleanSupplier condition )
	{
		long end = System.currentTimeMillis() + 10000;

		while( !condition.getAsBoolean() )
		{
			assertTrue( "timed out", System.currentTimeMillis() < end );
			sleep( 20 );
		}
	}

	// from the menu: a new game, its first speech box closed, in the maze
	static void newGameInMaze()
	{
		key( FIRE );
		closeSpeech( 92 );
	}

	// the player on x, y facing dir, in a maze with no spider or ghost left
	static void place( int x, int y, int dir )
	{
		Arrays.fill( ints( "enemyAlive" ), -1 );
		Arrays.fill( ints( "ghostAlive" ), -1 );
		set( TeamMonsterCanvas.class, "playerX", x );
		set( TeamMonsterCanvas.class, "playerY", y );
		set( TeamMonsterCanvas.class, "playerDir", dir );
	}

	// a spider or a ghost alive on x, y
	static void monster( String kind, int i, int x, int y )
	{
		ints( kind + "X" )[i] = x;
		ints( kind + "Y" )[i] = y;
		ints( kind + "Alive" )[i] = 0;
	}

	// closes the open speech box, which showed text
	static void closeSpeech( int text )
	{
		await( () -> stage() == 7 && engine( "state" ) == 7 && GameEngine.speechLines != null );
		String[] lines = GameEngine.speechLines;
		assertEquals( midlet.canvas.texts[text], String.join( " ", lines ) );
		key( RIGHT_SOFT );
		await( () -> GameEngine.speechLines != lines );
	}

	static int[] ints( String name )
	{
		return ( int[] ) get( TeamMonsterCanvas.class, name );
	}

	// the text ids of the entries of the menu on screen
	static int[] menu()
	{
		try
		{
			java.lang.reflect.Method m = GameEngine.class.getDeclaredMethod( "menuItems" );
			m.setAccessible( true );
			return ( int[] ) m.invoke( null );
		}
		catch( ReflectiveOperationException e )
		{
			throw new AssertionError( e );
		}
	}

	// the colour of the screen at x, y, painted on the host's event thread
	static int pixel( int x, int y )
	{
		Image screen = Image.createImage( 128, 160 );
		int[] rgb = new int[1];
		onEventThread( () ->
		{
			midlet.canvas.paint( screen.getGraphics() );
			screen.getRGB( rgb, 0, 1, x, y, 1, 1 );
		} );
		return rgb[0] & 0xFFFFFF;
	}

	// runs after the events the host has queued, keys among them
	static void onEventThread( Runnable r )
	{
		boolean[] done = {false};
		Display.getDisplay( midlet ).callSerially( () ->
		{
			r.run();
			done[0] = true;
		} );
		await( () -> done[0] );
	}

	static int stage()
	{
		return canvas( "gameState" );
	}

	static int engine( String name )
	{
		return ( Integer ) get( GameEngine.class, name );
	}

	static int canvas( String name )
	{
		return ( Integer ) get( TeamMonsterCanvas.class, name );
	}

	static Object get( Class<?> type, String name )
	{
		try
		{
			return field( type, name ).get( null );
		}
		catch( IllegalAccessException e )
		{
			throw new AssertionError( e );
		}
	}

	static void set( Class<?> type, String name, Object value )
	{
		try
		{
			field( type, name ).set( null, value );
		}
		catch( IllegalAccessException e )
		{
			throw new AssertionError( e );
		}
	}

	private static Field field( Class<?> type, String name )
	{
		try
		{
			Field f = type.getDeclaredField( name );
			f.setAccessible( true );
			return f;
		}
		catch( NoSuchFieldException e )
		{
			throw new AssertionError( e );
		}
	}

	static void sleep( long ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch( InterruptedException e )
		{
			throw new AssertionError( e );
		}
	}
}
