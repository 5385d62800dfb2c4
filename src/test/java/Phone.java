import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;


/**
 * Test helper: runs the game's MIDlet once per test run in MicroEmulator's headless phone
 * (records in memory) and presses its keys as the emulator's key events would.
 */
public final class Phone
{
	/**
	 * options go to MicroEmulator before the MIDlet's name, such as "--rms", "file" for records
	 * kept in files under user.home.
	 */
	public static synchronized void start(String... options) throws Exception
	{
		if (Display.midlet == null)
		{
			String[] arguments = new String[options.length + 3];
			arguments[0] = "--appclassloader";
			arguments[1] = "system";
			System.arraycopy(options, 0, arguments, 2, options.length);
			arguments[options.length + 2] = "GameMIDlet";
			org.microemu.app.Headless.main(arguments);
			for (int tries = 0; tries < 100 && (Display.midlet == null || phone() == null); ++tries)
			{
				Thread.sleep(50);
			}
		}
	}

	/**
	 * Answers the start-up's questions (the language, on a first run, and the sound) with fire
	 * until the main menu shows, and returns it.
	 */
	public static Menu toMainMenu() throws Exception
	{
		start();
		for (int waited = 0; waited < 20000; waited += 50)
		{
			if (Display.getCurrent() instanceof Menu && ((Menu)Display.getCurrent()).size() > 0)
			{
				MenuItem first = ((Menu)Display.getCurrent()).getItem(0);
				if (first.event == 12)
				{
					return (Menu)Display.getCurrent();
				}
				if (first.type == 2 || first.event == 4)
				{
					action(javax.microedition.lcdui.Canvas.FIRE);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no main menu");
	}

	/**
	 * Chooses the level as the level select does (event 9), from wherever the game is, and waits
	 * for its screen.
	 */
	public static void enter(final int index) throws Exception
	{
		start();
		if (Display.getCurrent() instanceof Level)
		{
			press(-6);
		}
		else if (((Number)get(GameCanvas.class, "loadState")).intValue() == 7)
		{
			Display.postEvent(8, null);
		}
		toMainMenu();
		Menu levels = Menu.createMenu(41);
		levels.selectedIndex = index;
		Display.postEvent(9, levels);
		if (!waitFor(new Condition() { public boolean met() { return Display.getCurrent() instanceof Level && Level.currentSlot == index; } }, 5000))
		{
			throw new AssertionError("level " + index + " not entered");
		}
	}

	/**
	 * Enters the level and reads its opening dialogs away with fire: every level's first trigger
	 * lies on player 0's start.
	 */
	public static void play(int index) throws Exception
	{
		enter(index);
		assertTrue(waitForLevel("activeScript", 0));
		while (level("activeScript") != -1)
		{
			assertTrue(waitFor(() -> level("activeScript") == -1 || level("activeType") == 18 || level("activeType") == 24 || level("activeType") == 26, 5000));
			int read = level("scriptPos");
			if (level("activeScript") != -1)
			{
				press(javax.microedition.lcdui.Canvas.KEY_NUM5);
				assertTrue(waitFor(() -> level("activeScript") == -1 || level("scriptPos") != read, 5000));
			}
		}
	}

	/**
	 * Holds a digit key or a game action's key until the condition is met, then waits until the
	 * frame running has ended.
	 */
	public static void hold(int key, Condition until) throws Exception
	{
		key = key < javax.microedition.lcdui.Canvas.KEY_NUM0 ? phone().getKeyCode(key) : key;
		phone().keyPressed(key);
		try
		{
			assertTrue(waitFor(until, 5000));
		}
		finally
		{
			phone().keyReleased(key);
			nextFrame();
		}
	}

	/**
	 * Waits until the frame running now has ended.
	 */
	public static void nextFrame() throws Exception
	{
		int frame = Level.levelTime;
		assertTrue(waitFor(() -> Level.levelTime != frame, 5000));
	}

	private static Display phone()
	{
		return (Display)javax.microedition.lcdui.Display.getDisplay(Display.midlet).getCurrent();
	}

	/**
	 * Presses and releases a phone key code, such as javax.microedition.lcdui.Canvas.KEY_NUM5 or -6 for the left soft key.
	 */
	public static void press(int keyCode) throws Exception
	{
		phone().keyPressed(keyCode);
		phone().keyReleased(keyCode);
		Thread.sleep(120);
	}

	/**
	 * Presses the key of a game action: javax.microedition.lcdui.Canvas.UP, DOWN, LEFT, RIGHT or FIRE.
	 */
	public static void action(int gameAction) throws Exception
	{
		press(phone().getKeyCode(gameAction));
	}

	public static boolean waitFor(Condition condition, int millis) throws Exception
	{
		for (int waited = 0; waited < millis; waited += 50)
		{
			if (condition.met())
			{
				return true;
			}
			Thread.sleep(50);
		}
		return condition.met();
	}

	/**
	 * The value of a static field of the game's classes, private ones included.
	 */
	public static Object get(Class type, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/**
	 * A number or flag (1 or 0) of Level's static state.
	 */
	public static int level(String field) throws Exception
	{
		Object value = get(Level.class, field);
		return value instanceof Boolean ? (((Boolean)value).booleanValue() ? 1 : 0) : ((Number)value).intValue();
	}

	public static boolean waitForLevel(String field, int value) throws Exception
	{
		return waitFor(() -> level(field) == value, 5000);
	}

	private static Menu current()
	{
		return Display.getCurrent() instanceof Menu ? (Menu)Display.getCurrent() : null;
	}

	/**
	 * Waits for a menu whose row has the given event (or, with event -1, the given type).
	 */
	public static Menu waitForMenu(int row, int event, int type, int millis) throws Exception
	{
		assertTrue(waitFor(() ->
		{
			Menu menu = current();
			return menu != null && menu.size() > row && (event == -1 ? menu.getItem(row).type == type : menu.getItem(row).event == event);
		}, millis));
		return current();
	}

	/**
	 * Waits for the level select (menu 41), where a level ends.
	 */
	public static Menu waitForLevelSelect() throws Exception
	{
		return waitForMenu(0, 9, 0, 5000);
	}

	/**
	 * Puts a player at a place given in map tiles of 512 world units.
	 */
	public static void place(int player, double x, double y) throws Exception
	{
		((short[])get(Level.class, "posX"))[player] = (short)(x * 512);
		((short[])get(Level.class, "posY"))[player] = (short)(y * 512);
	}

	public static void set(Class type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public interface Condition
	{
		boolean met() throws Exception;
	}
}
