/*
 * Runs in name order on one game started in the maze: the exit of a cleared maze leads to the
 * alchemy stage (15) with music 3, a finished row counts its hidden ingredients, solving saves and
 * opens level two, Continue resumes it, and a sixteenth wrong row restarts the level.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class AlchemyTest
{
	@BeforeClass
	public static void start()
	{
		Emu.start();
		Emu.newGameInMaze();
	}

	@Test
	public void a_theClearedMazesExitLeadsToTheAlchemy()
	{
		// map 0 exits at (3, 0)
		Emu.place( 2, 0, 0 );
		Emu.key( '2' );
		Emu.closeSpeech( 103 );
		Emu.await( () -> Emu.stage() == 15 );
		assertEquals( 3, GameEngine.currentMusic );
		assertEquals( 0x181020, Emu.pixel( 64, 100 ) );
	}

	@Test
	public void b_aRowCountsTheHiddenIngredientsInIt()
	{
		int[] hidden = hidden();
		Emu.key( '1' + hidden[0] );
		Emu.key( '1' + hidden[0] );
		// A second press of the same ingredient leaves the column at 1.
		assertEquals( 1, Emu.canvas( "col" ) );
		Emu.key( '1' + hidden[1] );
		Emu.key( '1' + hidden[3] );
		assertEquals( 1, Emu.canvas( "row" ) );
		// Two of the three picked are hidden (hidden[0], hidden[1]); hidden[3] is not.
		assertEquals( 2, Emu.ints( "rowMatches" )[0] );
	}

	@Test
	public void c_solvedSavesAndOpensLevelTwo() throws Exception
	{
		pick( hidden(), 3 );
		Emu.closeSpeech( 110 );
		Emu.await( () -> Emu.stage() == 7 );
		assertEquals( 1, Emu.canvas( "level" ) );

		// the save read back
		Emu.set( TeamMonsterCanvas.class, "level", 0 );
		Emu.set( TeamMonsterCanvas.class, "gameStarted", false );
		assertTrue( TeamMonsterCanvas.loadRecordStore() );
		assertEquals( 1, Emu.canvas( "level" ) );
		assertTrue( TeamMonsterCanvas.matchesGameStarted( 11 ) );
		// The saved record read back holds 55 bytes.
		assertEquals( 55, RecordStore.openRecordStore( "TeamMonsterRMS", false ).getRecord( 1 ).length );
	}

	@Test
	public void d_continueResumesTheSavedLevel()
	{
		Emu.closeSpeech( 116 );
		Emu.key( Emu.LEFT_SOFT );
		Emu.key( Emu.DOWN );
		Emu.key( Emu.FIRE );
		Emu.await( () -> Emu.engine( "state" ) == 0 );
		// The menu now includes Continue; fire takes it, being entry 0.
		assertArrayEquals( new int[] {1, 2, 3, 4}, Emu.menu() );
		Emu.key( Emu.FIRE );
		Emu.closeSpeech( 116 );
		assertEquals( 1, Emu.canvas( "level" ) );
	}

	@Test
	public void e_sixteenWrongRowsRestartTheLevel()
	{
		// map 1 exits at (4, 2), entered from the north
		Emu.place( 4, 1, 1 );
		Emu.key( '2' );
		Emu.await( () -> Emu.stage() == 15 );
		// Row 15 makes the next full row the sixteenth; two hidden ingredients plus one that is
		// not make it wrong.
		Emu.set( TeamMonsterCanvas.class, "row", 15 );
		pick( hidden(), 2 );
		Emu.key( '1' + hidden()[3] );
		Emu.closeSpeech( 112 );
		Emu.closeSpeech( 116 );
		assertEquals( 1, Emu.canvas( "level" ) );
	}

	// the three hidden ingredients, then one that is not
	private static int[] hidden()
	{
		// Clear bits mark hidden ingredients and a set bit the one that is not: usedMask 0b0100
		// gives {0, 1, 3, 2}.
		int used = Emu.canvas( "usedMask" );
		int[] result = new int[4];
		int n = 0;

		for( int i = 0; i < 4; i++ )
		{
			if( ( used & ( 1 << i ) ) == 0 )
			{
				result[n++] = i;
			}
			else
			{
				result[3] = i;
			}
		}

		return result;
	}

	private static void pick( int[] ingredients, int count )
	{
		for( int i = 0; i < count; i++ )
		{
			Emu.key( '1' + ingredients[i] );
		}
	}
}
