import javax.microedition.lcdui.Canvas;

/**
 * Fills TeamMonsterCanvas.keyCodes with the absolute key codes of the 20 keys the game reads,
 * and scrolls the open speech box.
 */
public final class KeyMap
{
	public KeyMap( Canvas canvas )
	{
		// 0-9 the digits, 10 *, 11 #, 12 left soft, 13 right soft, 14 up, 15 down, 16 left,
		// 17 right, 18 fire, 19 clear. Soft keys and clear send -6, -7 and -8.
		TeamMonsterCanvas.keyCodes = new int[]
		{
			Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
			Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
			Canvas.KEY_STAR, Canvas.KEY_POUND, 6, 7,
			Math.abs( canvas.getKeyCode( Canvas.UP ) ),
			Math.abs( canvas.getKeyCode( Canvas.DOWN ) ),
			Math.abs( canvas.getKeyCode( Canvas.LEFT ) ),
			Math.abs( canvas.getKeyCode( Canvas.RIGHT ) ),
			Math.abs( canvas.getKeyCode( Canvas.FIRE ) ),
			8
		};
	}

	// moves the speech box text one line on; the down key code when it moved, else 0
	public static int scrollDown()
	{
		if( GameEngine.speechLines == null || GameEngine.speechTop + GameEngine.speechRows() >= GameEngine.speechLines.length )
		{
			return 0;
		}

		GameEngine.speechTop++;
		return TeamMonsterCanvas.keyCodes[15];
	}

	// moves the speech box text one line back; the up key code when it moved, else 0
	public static int scrollUp()
	{
		if( GameEngine.speechLines == null || GameEngine.speechTop == 0 )
		{
			return 0;
		}

		GameEngine.speechTop--;
		return TeamMonsterCanvas.keyCodes[14];
	}
}
