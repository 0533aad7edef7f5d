/*
 * Moves the player on map 0, with every monster cleared, in one shared game, and checks walls,
 * shooting a spider and a spider's escape.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class MazeTest
{
	@BeforeClass
	public static void start()
	{
		Emu.start();
		Emu.newGameInMaze();
	}

	@Test
	public void wallsBlockAndOpeningsLetThrough()
	{
		// map 0 cell (0, 3) opens east and north only
		Emu.place( 0, 3, 0 );
		// '8' and '6' leave the player on (0, 3); '2' steps east to (1, 3), and '4' then ends on
		// (1, 2) facing 3.
		Emu.key( '8' );
		Emu.key( '6' );
		assertPlayer( 0, 3, 0 );
		Emu.key( '2' );
		assertPlayer( 1, 3, 0 );
		Emu.key( '4' );
		assertPlayer( 1, 2, 3 );
	}

	@Test
	public void aSpiderShotWithFiveDies()
	{
		Emu.place( 0, 3, 0 );
		Emu.monster( "enemy", 0, 1, 3 );
		int score = Emu.canvas( "scoreTotal" );
		Emu.key( '2' );
		// Stepping onto the spider's cell sets subState 4; a '5' kills it for 1000 points.
		assertEquals( 4, Emu.canvas( "subState" ) );
		Emu.key( '5' );
		Emu.await( () -> Emu.canvas( "subState" ) == 0 );
		assertEquals( -1, Emu.ints( "enemyAlive" )[0] );
		assertEquals( score + 1000, Emu.canvas( "scoreTotal" ) );
	}

	@Test
	public void aSpiderNotShotEscapesElsewhere()
	{
		Emu.place( 0, 3, 0 );
		Emu.monster( "enemy", 0, 1, 3 );
		Emu.key( '2' );
		// Without a shot, subState passes through 7 back to 0 and the spider stays alive on
		// another cell.
		Emu.await( () -> Emu.canvas( "subState" ) == 7 );
		Emu.await( () -> Emu.canvas( "subState" ) == 0 );
		assertEquals( 0, Emu.ints( "enemyAlive" )[0] );
		assertFalse( Emu.ints( "enemyX" )[0] == 1 && Emu.ints( "enemyY" )[0] == 3 );
	}

	private static void assertPlayer( int x, int y, int dir )
	{
		assertEquals( x, Emu.canvas( "playerX" ) );
		assertEquals( y, Emu.canvas( "playerY" ) );
		assertEquals( dir, Emu.canvas( "playerDir" ) );
	}
}
