/*
 * Checks that the host's destroyApp call ends the canvas's game thread within two seconds.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;

public class DestroyTest
{
	@Test
	public void destroyAppFromTheHostEndsTheGameLoop() throws Exception
	{
		Emu.start();
		Thread game = ( Thread ) Emu.get( TeamMonsterCanvas.class, "gameThread" );
		MIDletBridge.getMIDletAccess().destroyApp( true );
		game.join( 2000 );
		assertFalse( game.isAlive() );
	}
}
