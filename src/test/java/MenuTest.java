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
	private static Menu mainMenu() throws Exception
	{
		return Phone.waitForMenu(0, 12, 0, 3000);
	}

	/**
	 * The main menu's row 2: the options (menu 35, the sound at row 1).
	 */
	private static Menu options() throws Exception
	{
		mainMenu().select(2);
		Phone.action(Canvas.FIRE);
		return Phone.waitForMenu(1, 0, 0, 3000);
	}

	@BeforeClass
	public static void startUpReachesTheMainMenu() throws Exception
	{
		Phone.start();
		// First run: the language menu, then the sound question (menu 38), the two loading screens
		// and the main menu (menu 34).
		Menu languages = Phone.waitForMenu(0, -1, 2, 5000);
		assertEquals(6, languages.size());
		Phone.action(Canvas.FIRE);
		Phone.waitForMenu(0, 4, 0, 5000);
		Phone.action(Canvas.FIRE);
		assertTrue(Phone.waitFor(new Phone.Condition() { public boolean met() { return Display.getCurrent() instanceof Overlay; } }, 3000));
		Menu main = Phone.waitForMenu(0, 12, 0, 15000);
		// No level cached: Continue stays, greyed, and the selection starts on the next row.
		assertFalse(main.getItem(0).enabled);
		assertEquals(1, main.selectedIndex);
	}

	@Test
	public void levelMusicPlaysAndSoundOffStopsIt() throws Exception
	{
		// Start-up's yes turned the sound on, and the main menu plays its music; a level posts
		// event 18 for its own.
		mainMenu();
		Object menuMusic = Phone.get(SoundPlayer.class, "player");
		assertNotNull(menuMusic);
		Phone.play(0);
		assertTrue(Phone.get(SoundPlayer.class, "player") != null && Phone.get(SoundPlayer.class, "player") != menuMusic);
		assertEquals(0, Phone.level("musicTrack"));
		// The restart question's yes ends the level.
		Phone.press(-7);
		assertTrue(Phone.waitForLevel("activeType", 32));
		Phone.action(Canvas.FIRE);
		Phone.waitForLevelSelect();
		Phone.press(-7);
		// Options row 1 turns the sound off, which stops the music, and on again.
		Menu options = options();
		assertEquals(1, options.selectedIndex);
		for (int turn = 0; turn < 2; ++turn)
		{
			boolean sound = turn == 1;
			Phone.action(Canvas.FIRE);
			assertTrue(Phone.waitFor(() -> SoundPlayer.isSoundEnabled() == sound && Display.getCurrent() == options, 3000));
			assertEquals(sound, Phone.get(SoundPlayer.class, "player") != null);
			assertEquals(Resources.getString(sound ? 24 : 25), options.getItem(1).label.text);
		}
		Phone.press(-7);
	}

	@Test
	public void optionsResetTheRecordsAndChangeTheLanguage() throws Exception
	{
		// With a level unlocked, options row 0 asks (menu 39), and yes (event 11) resets the
		// records, saves them and comes back to the options with row 0 disabled.
		GameCanvas.unlockedLevels = 2;
		GameCanvas.records[0] = 460;
		GameCanvas.records[7] = 30;
		Menu options = options();
		assertEquals(0, options.selectedIndex);
		Phone.action(Canvas.FIRE);
		Phone.waitForMenu(0, 11, 0, 3000);
		Phone.action(Canvas.FIRE);
		options = Phone.waitForMenu(1, 0, 0, 3000);
		assertFalse(options.getItem(0).enabled);
		assertEquals(0, GameCanvas.unlockedLevels);
		assertArrayEquals(new short[] { 0, 0, 0, 0, 0, 0, 0, -1 }, GameCanvas.records);
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1 }, Display.readRecord("j"));
		// Row 2 opens the languages; French (row 2) comes back to the options in French, and
		// English back again.
		String[] texts = { "Langue", "Language" };
		int[] rows = { 2, 0 };
		for (int turn = 0; turn < 2; ++turn)
		{
			Phone.action(Canvas.DOWN);
			Phone.action(Canvas.FIRE);
			Menu languages = Phone.waitForMenu(0, -1, 2, 3000);
			languages.select(rows[turn]);
			Phone.action(Canvas.FIRE);
			options = Phone.waitForMenu(1, 0, 0, 3000);
			assertEquals(texts[turn], options.getItem(2).label.text);
			assertEquals(rows[turn], Display.readRecord("l")[0]);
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
		Phone.waitForMenu(0, -1, 2, 3000);
		Phone.press(-7);
		Phone.waitForMenu(1, 0, 0, 3000);
		Phone.press(-7);
		mainMenu();
		// Statistics (row 4): three lines, then back.
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.FIRE);
		Menu statistics = Phone.waitForMenu(2, -1, 1, 3000);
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
		assertEquals("Version 1.13", Menu.createMenu(37).getItem(0).label.text);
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
			Menu levels = Phone.waitForMenu(7, 9, 0, 3000);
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
			Menu statistics = Phone.waitForMenu(2, -1, 1, 3000);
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
		// Level 5 opens with a text on the start; then both players stand in the gate.
		Phone.play(5);
		Phone.place(1, 10.5, 5.0);
		Phone.place(0, 9.5, 4.0);
		assertTrue(Phone.waitForLevel("activeType", 24));
		Phone.action(Canvas.FIRE);
		// Event 20: the ending (menu 40), whose last row leads to the main menu.
		Menu ending = Phone.waitForMenu(0, -1, 1, 5000);
		assertEquals(Resources.getString(136), ending.getItem(0).label.text);
		Phone.action(Canvas.FIRE);
		mainMenu();
	}

	private static Object field(Object object, String name) throws Exception
	{
		java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
