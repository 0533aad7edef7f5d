/*
 * Runs in name order on one game in the maze: the left soft key pauses and closes the player, and
 * Resume, the first entry, returns to stage 16 with music 1 again; hideNotify leads to the pause
 * screen; the pause menu's second entry goes back to the main menu with music 0.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class PauseTest
{
	@BeforeClass
	public static void start()
	{
		Emu.start();
		Emu.newGameInMaze();
	}

	@Test
	public void a_theLeftSoftKeyPausesAndStopsTheTrackThatResumePlaysAgain()
	{
		Emu.key( Emu.LEFT_SOFT );
		Emu.await( () -> Emu.engine( "state" ) == 8 );
		assertNull( Emu.get( GameEngine.class, "player" ) );
		Emu.key( Emu.FIRE );
		Emu.await( () -> Emu.engine( "state" ) == 7 );
		assertEquals( 16, Emu.stage() );
		assertEquals( 1, GameEngine.currentMusic );
		assertNotNull( Emu.get( GameEngine.class, "player" ) );
	}

	@Test
	public void b_aHiddenGamePausesWhenShownAgain()
	{
		Emu.midlet.canvas.hideNotify();
		Emu.await( () -> Emu.engine( "state" ) == 8 );
		Emu.key( Emu.FIRE );
		Emu.await( () -> Emu.engine( "state" ) == 7 );
	}

	@Test
	public void c_mainMenuLeavesForTheMenu()
	{
		Emu.key( Emu.LEFT_SOFT );
		Emu.key( Emu.DOWN );
		Emu.key( Emu.FIRE );
		Emu.await( () -> Emu.engine( "state" ) == 0 );
		assertEquals( 0, GameEngine.currentMusic );
	}
}
