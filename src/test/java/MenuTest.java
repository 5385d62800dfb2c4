import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus through the phone's keys: the start-up runs once for the whole class (about 10 s),
 * to the main menu; each test then starts from the main menu.
 */
public class MenuTest
{
	private static Menu current()
	{
		return Display.getCurrent() instanceof Menu ? (Menu)Display.getCurrent() : null;
	}

	/**
	 * Waits for a menu whose row has the given event (or, with event -1, the given type).
	 */
	private static Menu waitForMenu(final int row, final int event, final int type, int millis) throws Exception
	{
		assertTrue(Phone.waitFor(new Phone.Condition()
		{
			public boolean met()
			{
				Menu menu = current();
				return menu != null && menu.size() > row && (event == -1 ? menu.getItem(row).type == type : menu.getItem(row).event == event);
			}
		}, millis));
		return current();
	}

	private static Menu mainMenu() throws Exception
	{
		return waitForMenu(0, 12, 0, 3000);
	}

	/**
	 * From the main menu, Play's next row: the options (menu 35, the sound at row 1).
	 */
	private static Menu options() throws Exception
	{
		mainMenu();
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.FIRE);
		return waitForMenu(1, 0, 0, 3000);
	}

	@BeforeClass
	public static void startUpReachesTheMainMenu() throws Exception
	{
		Phone.start();
		// First run: the language menu, then the sound question (menu 38), the two loading screens
		// and the main menu (menu 34).
		Menu languages = waitForMenu(0, -1, 2, 5000);
		assertEquals(6, languages.size());
		Phone.action(Canvas.FIRE);
		waitForMenu(0, 4, 0, 5000);
		Phone.action(Canvas.FIRE);
		assertTrue(Phone.waitFor(new Phone.Condition() { public boolean met() { return Display.getCurrent() instanceof Overlay; } }, 3000));
		Menu main = waitForMenu(0, 12, 0, 15000);
		// No level cached: Continue stays, greyed, and the selection starts on the next row.
		assertFalse(main.getItem(0).enabled);
		assertEquals(1, main.selectedIndex);
		assertEquals(main.getValue(5), GameCanvas.score);
	}

	@Test
	public void soundToggleFlipsItsText() throws Exception
	{
		Menu options = options();
		assertEquals(1, options.selectedIndex);
		boolean sound = SoundPlayer.isSoundEnabled();
		for (int turn = 0; turn < 2; ++turn)
		{
			final String before = options.getItem(1).label.text;
			Phone.action(Canvas.FIRE);
			final Menu menu = options;
			assertTrue(Phone.waitFor(new Phone.Condition() { public boolean met() { return !before.equals(menu.getItem(1).label.text) && Display.getCurrent() == menu; } }, 3000));
			sound = !sound;
			assertEquals(sound, SoundPlayer.isSoundEnabled());
			assertEquals(Resources.getString(sound ? 24 : 25), options.getItem(1).label.text);
		}
		Phone.press(-7);
	}

	@Test
	public void disabledRowCantBeChosen() throws Exception
	{
		Menu options = options();
		// Nothing unlocked: row 0 (reset) is disabled, and up from row 1 skips it to the last row.
		assertFalse(options.getItem(0).enabled);
		Phone.action(Canvas.UP);
		final Menu menu = options;
		assertTrue(Phone.waitFor(new Phone.Condition() { public boolean met() { return menu.selectedIndex == 2; } }, 1000));
		options.select(0);
		Phone.action(Canvas.FIRE);
		Thread.sleep(300);
		assertSame(options, Display.getCurrent());
		Phone.press(-7);
	}

	@Test
	public void backReturnsToTheMenuBefore() throws Exception
	{
		options();
		// Options -> language menu -> back to the options -> back to the main menu.
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.FIRE);
		waitForMenu(0, -1, 2, 3000);
		Phone.press(-7);
		waitForMenu(1, 0, 0, 3000);
		Phone.press(-7);
		mainMenu();
		// Statistics (row 4): three lines, then back.
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.FIRE);
		Menu statistics = waitForMenu(2, -1, 1, 3000);
		assertEquals(3, statistics.size());
		Phone.press(-7);
		mainMenu();
	}

	@Test
	public void levelSelectRowsAreTheLevels() throws Exception
	{
		mainMenu();
		Menu levels = Menu.createMenu(41);
		assertEquals(8, levels.size());
		assertTrue(levels.getItem(0).enabled);
		assertFalse(levels.getItem(1).enabled);
		assertFalse(levels.getItem(6).enabled);
		assertFalse(levels.getItem(7).enabled);
		assertEquals(9, levels.getItem(7).event);
		assertEquals(Resources.formatString(34, new String[] { "1.13" }), Menu.createMenu(37).getItem(0).label.text);
		Menu ending = Menu.createMenu(40);
		assertEquals(34, ending.getItem(ending.size() - 1).target);
	}

	@Test
	public void dialogSelectsItsChoicesAndScrollsText() throws Exception
	{
		mainMenu();
		Menu dialog = new Menu();
		dialog.clear();
		dialog.setDimension(12, 108);
		String[] labels = { "Bet", "10", "20", "Leave" };
		for (int index = 0; index < labels.length; ++index)
		{
			MenuItem item = new MenuItem(labels[index], -1, dialog);
			item.indent = index == 0 ? 0 : 16;
			dialog.add(item);
		}
		dialog.setDimension(13, dialog.contentHeight());
		dialog.open();
		// Row 0 is the header; the first choice is selected, and moving skips disabled rows.
		assertEquals(1, dialog.selectedIndex);
		dialog.getItem(2).enabled = false;
		dialog.selectNext();
		assertEquals(3, dialog.selectedIndex);
		dialog.selectNext();
		assertEquals(1, dialog.selectedIndex);
		dialog.selectPrevious();
		assertEquals(3, dialog.selectedIndex);

		// A text taller than the dialog: no choice, so down scrolls and the selection stays.
		dialog.clear();
		dialog.setDimension(12, 108);
		StringBuffer text = new StringBuffer();
		for (int word = 0; word < 60; ++word)
		{
			text.append("word ");
		}
		dialog.add(new MenuItem(text.toString(), -1, dialog));
		assertTrue(dialog.contentHeight() > 130);
		dialog.setDimension(13, 130);
		dialog.open();
		dialog.selectNext();
		assertEquals(0, dialog.selectedIndex);
		assertTrue(((Integer)field(dialog, "scroll")).intValue() > 0);
	}

	@Test
	public void levelSelectOpensTheBonusAndTheCasino() throws Exception
	{
		short[] records = (short[])GameCanvas.records.clone();
		byte unlocked = GameCanvas.unlockedLevels;
		try
		{
			// Levels 0-5 open and played, level 5 one coin short of its goal, no casino record:
			// the bonus level and the casino stay locked.
			GameCanvas.unlockedLevels = 5;
			System.arraycopy(GameCanvas.levelGoals, 0, GameCanvas.records, 0, 6);
			GameCanvas.records[5] = 449;
			GameCanvas.records[7] = -1;
			mainMenu();
			Phone.action(Canvas.FIRE);
			Menu levels = waitForMenu(7, 9, 0, 3000);
			for (int level = 0; level < 6; ++level)
			{
				assertTrue(levels.getItem(level).enabled);
			}
			assertEquals(Resources.getString(32) + "  449/450", levels.getItem(5).label.text);
			assertFalse(levels.getItem(6).enabled);
			assertFalse(levels.getItem(7).enabled);
			Phone.press(-7);
			mainMenu();
			// Every goal met and a casino record of 0: both open, showing their records.
			GameCanvas.records[5] = 450;
			GameCanvas.records[6] = 120;
			GameCanvas.records[7] = 0;
			levels = Menu.createMenu(41);
			assertTrue(levels.getItem(6).enabled);
			assertEquals(Resources.getString(33) + "  120", levels.getItem(6).label.text);
			assertTrue(levels.getItem(7).enabled);
			assertEquals(Resources.getString(35) + "  0", levels.getItem(7).label.text);
		}
		finally
		{
			GameCanvas.records = records;
			GameCanvas.unlockedLevels = unlocked;
		}
	}

	@Test
	public void statisticsAddUpTheRecords() throws Exception
	{
		short[] records = (short[])GameCanvas.records.clone();
		try
		{
			// The total counts levels 0-5 only; no casino record reads 0.
			GameCanvas.records = new short[] { 100, 200, 300, 400, 500, 600, 70, -1 };
			mainMenu();
			Phone.action(Canvas.DOWN);
			Phone.action(Canvas.DOWN);
			Phone.action(Canvas.FIRE);
			Menu statistics = waitForMenu(2, -1, 1, 3000);
			assertEquals(Resources.getString(36) + " 2100", statistics.getItem(0).label.text);
			assertEquals(Resources.getString(33) + " 70", statistics.getItem(1).label.text);
			assertEquals(Resources.getString(35) + " 0", statistics.getItem(2).label.text);
			Phone.press(-7);
			mainMenu();
			GameCanvas.records[7] = 250;
			assertEquals(Resources.getString(35) + " 250", Menu.createMenu(36).getItem(2).label.text);
		}
		finally
		{
			GameCanvas.records = records;
		}
	}

	@Test
	public void finishingTheLastLevelShowsTheEnding() throws Exception
	{
		mainMenu();
		Menu levels = Menu.createMenu(41);
		levels.selectedIndex = 5;
		Display.postEvent(9, levels);
		assertTrue(Phone.waitFor(new Phone.Condition() { public boolean met() { return Display.getCurrent() instanceof Level && Level.currentSlot == 5; } }, 5000));
		// Level 5 opens with a text on the start; then both players stand in the gate.
		assertTrue(waitForLevel("activeType", 18));
		Phone.action(Canvas.FIRE);
		assertTrue(waitForLevel("activeIndex4", -1));
		short[] posX = (short[])Phone.get(Level.class, "posX");
		short[] posY = (short[])Phone.get(Level.class, "posY");
		posX[1] = (short)(10.5 * 512);
		posY[1] = (short)(5.0 * 512);
		posX[0] = (short)(9.5 * 512);
		posY[0] = (short)(4.0 * 512);
		assertTrue(waitForLevel("activeType", 24));
		Phone.action(Canvas.FIRE);
		// Event 20: the ending (menu 40), whose last row leads to the main menu.
		Menu ending = waitForMenu(0, -1, 1, 5000);
		assertEquals(Resources.getString(136), ending.getItem(0).label.text);
		Phone.action(Canvas.FIRE);
		mainMenu();
	}

	private static boolean waitForLevel(final String field, final int value) throws Exception
	{
		return Phone.waitFor(new Phone.Condition()
		{
			public boolean met() throws Exception
			{
				return ((Number)Phone.get(Level.class, field)).intValue() == value;
			}
		}, 3000);
	}

	private static Object field(Object object, String name) throws Exception
	{
		java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
