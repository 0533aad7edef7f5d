import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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

	// a press and a release, each seen by a frame
	static void key( int code )
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( code );
		sleep( 160 );
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased( code );
		sleep( 160 );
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
		await( () -> stage() == 7 && engine( "state" ) == 7 );
		key( RIGHT_SOFT );
		await( () -> stage() == 16 );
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
