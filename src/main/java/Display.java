import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's screen manager: one full-screen phone canvas that shows the current game screen,
 * runs its frames (paint, then onAction with the milliseconds since the last frame, then update), hands it the keys and passes the posted events, in order, to the GameCanvas
 * on the game's own thread.
 */
public final class Display extends javax.microedition.lcdui.Canvas implements Runnable
{
	public static MIDlet midlet;
	private static Display phone;
	private static GameCanvas owner;
	private static Canvas current;
	private static boolean running;
	// Each entry is { int[] { kind, code }, data }: kind -1 an event, 0 a key press, 1 a release.
	private static Vector queue = new Vector();

	private Display()
	{
		setFullScreenMode(true);
	}

	/**
	 * Shows the phone canvas and starts the game's thread; events posted from now on reach
	 * game.handleEvent.
	 */
	public static void start(MIDlet app, GameCanvas game)
	{
		midlet = app;
		owner = game;
		phone = new Display();
		javax.microedition.lcdui.Display.getDisplay(app).setCurrent(phone);
		running = true;
		new Thread(phone).start();
	}

	/**
	 * Whatever the flag, the screen is shown; null shows nothing.
	 */
	public static void setCurrent(Canvas screen, boolean show)
	{
		current = screen;
	}

	public static Canvas getCurrent()
	{
		return current;
	}

	public static void postEvent(int event, Object data)
	{
		queue.addElement(new Object[] { new int[] { -1, event }, data });
	}

	public static void exit()
	{
		running = false;
		midlet.notifyDestroyed();
	}

	/**
	 * A missing or empty store throws.
	 */
	public static byte[] readRecord(String name) throws RecordStoreException
	{
		RecordStore store = RecordStore.openRecordStore(name, false);
		try
		{
			return store.getRecord(1);
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	public static void writeRecord(byte[] data, String name) throws RecordStoreException
	{
		RecordStore store = RecordStore.openRecordStore(name, true);
		try
		{
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	public void run()
	{
		long last = System.currentTimeMillis();
		while (running)
		{
			while (!queue.isEmpty())
			{
				Object[] pair = (Object[])queue.elementAt(0);
				queue.removeElementAt(0);
				int[] entry = (int[])pair[0];
				Object data = pair[1];
				Canvas screen = current;
				if (entry[0] == -1)
				{
					owner.handleEvent(entry[1], data);
				}
				else if (screen != null && entry[0] == 0)
				{
					screen.onKeyPressed(entry[1]);
				}
				else if (screen != null)
				{
					screen.onKeyReleased(entry[1]);
				}
			}

			// A screen is painted before it acts: Level makes its view buffer on its first paint.
			repaint();
			serviceRepaints();
			long now = System.currentTimeMillis();
			Canvas screen = current;
			if (screen != null)
			{
				screen.onAction((int)(now - last));
				screen.update();
			}
			last = now;
			try
			{
				Thread.sleep(30);
			}
			catch (InterruptedException ex)
			{
			}
		}
	}

	protected void paint(Graphics g)
	{
		Canvas screen = current;
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (screen != null)
		{
			screen.paint(g);
		}
	}

	protected void keyPressed(int keyCode)
	{
		queueKey(0, keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		queueKey(1, keyCode);
	}

	/**
	 * Digit keys give 10 + digit, the soft keys 5 and 6, the arrows and select 1 up, 2 down,
	 * 3 left, 4 right and 7 fire.
	 */
	private void queueKey(int kind, int keyCode)
	{
		int code;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			code = 10 + keyCode - KEY_NUM0;
		}
		else if (keyCode == -6)
		{
			code = 5;
		}
		else if (keyCode == -7)
		{
			code = 6;
		}
		else
		{
			switch (getGameAction(keyCode))
			{
				case UP:
					code = 1;
					break;
				case DOWN:
					code = 2;
					break;
				case LEFT:
					code = 3;
					break;
				case RIGHT:
					code = 4;
					break;
				case FIRE:
					code = 7;
					break;
				default:
					return;
			}
		}
		queue.addElement(new Object[] { new int[] { kind, code }, null });
	}
}
