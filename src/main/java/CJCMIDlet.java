import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it shows the game canvas and runs its thread.
 */
public final class CJCMIDlet extends MIDlet
{
	public TeamMonsterCanvas canvas = null;

	protected void startApp()
	{
		// startApp also follows pauseApp; the game is made once.
		if( canvas == null )
		{
			canvas = new TeamMonsterCanvas( this );
			Display.getDisplay( this ).setCurrent( canvas );
			canvas.startThread();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
		TeamMonsterCanvas.stopThread();
	}

	public void quit()
	{
		destroyApp( true );
		notifyDestroyed();
	}
}
