/*
 * From the first maze, types "#2006" once per level twelve times, then checks the end screen (24)
 * and that a key leads to scores with the game cleared: level 0, no speech box, menu music and no
 * Continue.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class EndTest
{
	@Test
	public void skippingPastLevelTwelveEndsTheStoryThenShowsTheScores()
	{
		Emu.start();
		Emu.key( Emu.FIRE );
		Emu.await( () -> Emu.stage() == 7 );

		for( int level = 1; level <= 12; level++ )
		{
			Emu.keys( "#2006" );
		}

		Emu.await( () -> Emu.engine( "state" ) == 24 );
		assertEquals( 0, Emu.canvas( "level" ) );
		Emu.key( Emu.FIRE );
		Emu.await( () -> Emu.engine( "state" ) == 15 );
		assertNull( GameEngine.speechLines );
		assertEquals( 0, GameEngine.currentMusic );
		assertFalse( TeamMonsterCanvas.matchesGameStarted( 11 ) );
	}
}
