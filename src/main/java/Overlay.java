import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen without choices: the plain screen shown while something loads, or one of the
 * start-up screens, a text on a band of colour, the progress one with a bar that fills over its
 * delay. With autoClose, once the delay has passed it posts the event in closeEvent (GameCanvas
 * sets 6, the next step of start-up) to the GameCanvas, once; closeEvent -1 posts nothing more.
 */
public final class Overlay extends Canvas
{
	public int closeEvent;
	public boolean autoClose;
	private String text;
	private int color;
	private boolean progress;
	private int delay;
	private int elapsed;

	private Overlay(int textId, int color, boolean progress)
	{
		text = textId == -1 ? null : Resources.getString(textId);
		this.color = color;
		this.progress = progress;
		closeEvent = -1;
	}

	public static Overlay createOverlay(int textId)
	{
		return new Overlay(textId, 0, false);
	}

	public static Overlay createProgress(int textId, int color)
	{
		return new Overlay(textId, color, true);
	}

	public static Overlay createWait(int textId, int color)
	{
		return new Overlay(textId, color, false);
	}

	public void setDelay(int ms)
	{
		delay = ms;
		elapsed = 0;
	}

	public void onAction(int ms)
	{
		elapsed += ms;
		if (autoClose && closeEvent != -1 && elapsed >= delay)
		{
			int event = closeEvent;
			closeEvent = -1;
			Display.postEvent(event, Menu.owner);
		}
	}

	public void paint(Graphics g)
	{
		GameCanvas.drawSpiral(g);
		if (text == null)
		{
			return;
		}
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		int bandHeight = font.getHeight() + (progress ? 16 : 8);
		int top = (screenHeight - bandHeight) / 2;
		g.setColor(color);
		g.fillRect(0, top, screenWidth, bandHeight);
		g.setColor(0xffffff);
		g.setFont(font);
		g.drawString(text, screenWidth / 2, top + 4, Graphics.TOP | Graphics.HCENTER);
		if (progress)
		{
			int barWidth = screenWidth - 24;
			int done = delay <= 0 || elapsed >= delay ? barWidth : barWidth * elapsed / delay;
			g.drawRect(12, top + bandHeight - 9, barWidth, 4);
			g.fillRect(12, top + bandHeight - 9, done, 4);
		}
	}
}
