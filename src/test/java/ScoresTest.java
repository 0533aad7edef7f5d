/*
 * The main menu's second entry opens scores; Reset, the first entry there, changes the twelve
 * scores while the total stays their sum; the right soft key goes Back to the menu.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class ScoresTest
{
	@Test
	public void scoresShowTwelveLevelsAndATotalThatResetChanges()
	{
		Emu.start();
		Emu.key( Emu.DOWN );
		Emu.key( Emu.FIRE );
		Emu.await( () -> Emu.engine( "state" ) == 15 );
		int[] before = scores();
		// Index 12 lies past the twelve levels and reads -1.
		assertEquals( -1, TeamMonsterCanvas.getScore( 12 ) );

		// Reset is the first entry
		Emu.key( Emu.FIRE );
		int[] after = scores();
		assertFalse( Arrays.equals( before, after ) );
		assertEquals( Arrays.stream( after ).sum(), TeamMonsterCanvas.getTotalScore() );

		Emu.key( Emu.RIGHT_SOFT );
		Emu.await( () -> Emu.engine( "state" ) == 0 );
	}

	private static int[] scores()
	{
		int[] scores = new int[12];

		for( int i = 0; i < 12; i++ )
		{
			scores[i] = TeamMonsterCanvas.getScore( i );
		}

		return scores;
	}
}
