import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with a device font, in a plain or a highlight colour.
 */
public final class TextRenderer
{
	private final Font font;
	private final int color;
	private final int highlight;

	public TextRenderer( Font font, int color, int highlight )
	{
		this.font = font;
		this.color = color;
		this.highlight = highlight;
	}

	public int stringWidth( String s )
	{
		return font.stringWidth( s );
	}

	public int getHeight()
	{
		return font.getHeight();
	}

	// x and y are the top left corner of the text
	public void drawString( Graphics g, String s, int x, int y, boolean highlighted )
	{
		g.setFont( font );
		g.setColor( highlighted ? highlight : color );
		g.drawString( s, x, y, Graphics.TOP | Graphics.LEFT );
	}
}
