/*
 * Runs in name order on one started game: the fresh menu is English with no Continue, so it has
 * three entries, and plays music 0; two presses of down reach Exit, the third entry, and fire ends
 * the MIDlet.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class FrontEndTest
{
	@BeforeClass
	public static void start()
	{
		Emu.start();
	}

	@Test
	public void a_startsAtTheEnglishMenuWithoutContinue()
	{
		assertEquals( "en", TeamMonsterCanvas.languageCode );
		assertEquals( "New game", Emu.midlet.canvas.texts[2] );
		assertFalse( TeamMonsterCanvas.matchesGameStarted( 11 ) );
		assertArrayEquals( new int[] {2, 3, 4}, Emu.menu() );
		assertEquals( 0, GameEngine.currentMusic );
	}

	@Test
	public void b_exitEndsTheMidlet()
	{
		Emu.key( Emu.DOWN );
		Emu.key( Emu.DOWN );
		Emu.key( Emu.FIRE );
		Emu.await( () -> MIDletBridge.getCurrentMIDlet() != Emu.midlet );
	}
}
