/*
 * Runs in name order on one game in the maze: a ghost on the next cell starts the shootout (stage
 * 17) with ten lives and music 2; winning returns to stage 16 with the ghost gone and music 1, and
 * losing the last life restarts the level with two ghosts.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ShootoutTest
{
	@BeforeClass
	public static void start()
	{
		Emu.start();
		Emu.newGameInMaze();
	}

	@Test
	public void a_aGhostInTheMazeStartsTheShootout()
	{
		meetGhost();
		Emu.closeSpeech( 96 );
		Emu.await( () -> Emu.stage() == 17 );
		assertEquals( 2, GameEngine.currentMusic );
		assertEquals( 10, Emu.canvas( "remainingLives" ) );
		assertEquals( 0x101818, Emu.pixel( 2, 40 ) );
	}

	@Test
	public void b_aHitScoresAndHittingAShownEnemyCostsALife()
	{
		int score = Emu.canvas( "scoreTotal" );
		// Slot 0 is a target of variant 0 in state 2 and slot 1 must not be hit, in state 1: '1'
		// scores 250, then '2' costs a life, sets slot 1 to state 4 and takes 100, leaving the
		// score 150 up.
		slot( 0, 1, 0, 2 );
		slot( 1, 0, -1, 1 );
		Emu.key( '1' );
		assertEquals( 1, Emu.canvas( "hits" ) );
		assertEquals( score + 250, Emu.canvas( "scoreTotal" ) );
		Emu.key( '2' );
		assertEquals( 9, Emu.canvas( "remainingLives" ) );
		assertEquals( 4, Emu.ints( "slotStates" )[1] );
		assertEquals( score + 150, Emu.canvas( "scoreTotal" ) );
	}

	@Test
	public void c_wonGoesBackToTheMazeWithoutTheGhost()
	{
		// With 14 hits, one more hit wins.
		Emu.set( TeamMonsterCanvas.class, "hits", 14 );
		slot( 0, 1, 0, 2 );
		Emu.key( '1' );
		Emu.closeSpeech( 106 );
		Emu.await( () -> Emu.stage() == 16 );
		assertEquals( -1, Emu.ints( "ghostAlive" )[0] );
		assertEquals( 1, GameEngine.currentMusic );
	}

	@Test
	public void d_lostRestartsTheLevel()
	{
		meetGhost();
		Emu.await( () -> Emu.stage() == 17 );
		// With one life left, a single wrong hit loses.
		Emu.set( TeamMonsterCanvas.class, "remainingLives", 1 );
		slot( 1, 0, -1, 1 );
		Emu.key( '2' );
		Emu.closeSpeech( 108 );
		Emu.closeSpeech( 114 );
		assertEquals( 0, Emu.canvas( "level" ) );
		assertEquals( 2, Emu.canvas( "ghostCount" ) );
	}

	private static void meetGhost()
	{
		Emu.place( 0, 3, 0 );
		Emu.monster( "ghost", 0, 1, 3 );
		Emu.key( '2' );
	}

	// a slot held in a state: type 1 is a target of a variant's key row, type 0 is not to be hit
	private static void slot( int i, int type, int variant, int state )
	{
		Emu.ints( "slotTimers" )[i] = 1000;
		Emu.ints( "slotTypes" )[i] = type;
		Emu.ints( "slotVariants" )[i] = variant;
		Emu.ints( "slotStates" )[i] = state;
	}
}
