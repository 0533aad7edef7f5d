/*
 * A new game opens speech box 92 over the maze; down scrolls one line a press up to the last top
 * line, '2' scrolls back one, and the right soft key closes the box onto stage 16 with music 1.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class SpeechBoxTest
{
	@Test
	public void newGameOpensTheFirstSpeechBoxWhichScrollsAndClosesOnTheMaze()
	{
		Emu.start();
		Emu.key( Emu.FIRE );
		Emu.await( () -> Emu.engine( "state" ) == 7 && Emu.stage() == 7 );
		assertEquals( Emu.midlet.canvas.texts[92], String.join( " ", GameEngine.speechLines ) );
		assertEquals( 0x182848, Emu.pixel( 2, 150 ) );

		int last = GameEngine.speechLines.length - GameEngine.speechRows();
		assertTrue( last > 0 );

		// With 5 lines and 3 rows, last is 2 and the three presses give tops 1, 2, 2.
		for( int i = 1; i <= last + 1; i++ )
		{
			Emu.key( Emu.DOWN );
			assertEquals( Math.min( i, last ), GameEngine.speechTop );
		}

		Emu.key( '2' );
		assertEquals( last - 1, GameEngine.speechTop );

		Emu.key( Emu.RIGHT_SOFT );
		Emu.await( () -> Emu.stage() == 16 );
		assertNull( GameEngine.speechLines );
		assertEquals( 1, GameEngine.currentMusic );
		// the minimap marks the player on the start cell of map 0
		assertEquals( 0xFF0000, Emu.pixel( 43, 143 ) );
	}
}
