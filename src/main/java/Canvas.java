/*
 * Base screen type with two label slots, a state starting at 1 and a shared 128 by 160 screen
 * size; its paint, key, input, update and action hooks all return at once.
 */
import javax.microedition.lcdui.Graphics;

public class Canvas
{
	public String[] labels;
	public int state;
	public static int screenWidth;
	public static int screenHeight;

	public Canvas()
	{
		state = 1;
		labels = new String[2];
	}

	public final void setLabel(String string, int pos)
	{
		// pos must be 0 or 1.
		labels[pos] = string;
	}

	public void paint(Graphics g)
	{
		return;
	}

	public void onKeyPressed(int keyCode)
	{
		return;
	}

	public void onKeyReleased(int keyCode)
	{
		return;
	}

	public void onInput(int index, int value, char character)
	{
		return;
	}

	public void update()
	{
		return;
	}

	public void onAction(int elapsed)
	{
		return;
	}

	static
	{
		screenWidth = 128;
		screenHeight = 160;	
	}
}
