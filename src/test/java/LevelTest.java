import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The level files played through the game's own classes: entering each level, a script, the card
 * round and the end of a level.
 */
public class LevelTest
{
	private static final int FIRE = javax.microedition.lcdui.Canvas.KEY_NUM5;
	private static final int DOWN = javax.microedition.lcdui.Canvas.KEY_NUM8;

	@Test
	public void everyLevelLoadsWithAScriptThatCompletesIt() throws Exception
	{
		for (int index = 0; index < 7; ++index)
		{
			Phone.enter(index);
			short[][] scripts = (short[][])Phone.get(Level.class, "levelScripts");
			byte[] weights = (byte[])Phone.get(Level.class, "commandLengths");
			boolean completes = false;
			for (int script = 0; script < scripts.length; ++script)
			{
				for (int at = 1; at < scripts[script].length; at += weights[scripts[script][at]])
				{
					completes |= scripts[script][at] == 11;
				}
			}
			assertTrue("level " + index, completes);
		}
	}

	@Test
	public void theCardRoundPaysForTwoRightGuesses() throws Exception
	{
		Phone.play(0);
		// The introduction is a one-time trigger: its last command switched it off.
		assertEquals(0, ((byte[])Phone.get(Level.class, "scriptFlags"))[0] & 1);
		Phone.place(0, 8.5, 1.5);
		assertTrue(Phone.waitForLevel("activeType", 3));
		// On level 0 the rules come first: texts 115, 116 and 117.
		for (int step = 3; step <= 5; ++step)
		{
			assertTrue(Phone.waitForLevel("introStep", step));
			Phone.press(FIRE);
		}
		assertTrue(Phone.waitForLevel("introStep", -1));
		int coins = Phone.level("coinsHeld");
		byte[] cards = (byte[])Phone.get(Level.class, "boardCards");
		for (int column = 0; column < 2; ++column)
		{
			Phone.press(FIRE);
			assertTrue(Phone.waitForLevel("guess", 1));
			// A card with the suit bit is guessed with the first answer, any other with the second.
			if ((cards[column] & 32) == 0)
			{
				Phone.press(DOWN);
				assertTrue(Phone.waitForLevel("guess", 2));
			}
			Phone.press(FIRE);
			assertTrue(Phone.waitForLevel("netHits", column + 1));
			if (column == 0)
			{
				Phone.press(DOWN);
				assertTrue(Phone.waitForLevel("cursorColumn", 1));
				assertTrue(Phone.waitForLevel("cursorMoved", 0));
			}
		}
		assertTrue(Phone.waitForLevel("coinsHeld", coins + 100));
	}

	@Test
	public void finishingTheFirstLevelSavesItsRecordAndUnlocksTheNext() throws Exception
	{
		Phone.play(0);
		GameCanvas.unlockedLevels = 0;
		GameCanvas.records[0] = 0;
		Phone.place(0, 10.5, 7.5);
		assertTrue(Phone.waitForLevel("activeType", 24));
		// The level complete dialog holds the level still; the coins are what finishing saves.
		Phone.set(Level.class, "coinsHeld", new Short((short)460));
		Phone.press(FIRE);
		Phone.waitForLevelSelect();
		assertEquals(460, GameCanvas.records[0]);
		assertEquals(1, GameCanvas.unlockedLevels);
		byte[] saved = Display.readRecord("j");
		assertEquals(1, saved[0]);
		assertEquals(460, (saved[1] & 0xff) << 8 | (saved[2] & 0xff));
	}

	@Test
	public void theTowersUpperFloorReleasesUnitsAndPaysForThreeKills() throws Exception
	{
		Phone.play(2);
		// The gate changes the scene to the upper floor (group 1) and moves player 0 down.
		Phone.place(0, 8.5, 1.5);
		assertTrue(Phone.waitForLevel("activeType", 18));
		assertEquals(1, Phone.level("currentGroup"));
		assertEquals(3 * 512, ((short[])Phone.get(Level.class, "posY"))[0]);
		Phone.press(FIRE);
		// The horde's box starts a spawner at (9.5, 7.5): a unit every 2 s, 3 in all.
		Phone.place(0, 6.0, 5.0);
		assertTrue(Phone.waitForLevel("activeType", 18));
		Phone.press(FIRE);
		short[] spawner = (short[])Phone.get(Level.class, "spawners");
		assertEquals(3, spawner[4]);
		assertTrue(Phone.waitFor(() -> spawner[4] == 2, 3000));
		// Player 0, facing down, stands above one unit after another until three are dead; the
		// kill-count trigger then pays 700 coins.
		int coins = Phone.level("coinsHeld");
		byte[] states = (byte[])Phone.get(Level.class, "states");
		short[] x = (short[])Phone.get(Level.class, "unitX");
		short[] y = (short[])Phone.get(Level.class, "unitY");
		short[][] ranges = (short[][])Phone.get(Level.class, "groupRanges");
		short[] kills = (short[])Phone.get(Level.class, "groupKills");
		for (long end = System.currentTimeMillis() + 30000; kills[1] < 3 && System.currentTimeMillis() < end; Thread.sleep(100))
		{
			for (int unit = ranges[1][1]; unit < ranges[2][1]; ++unit)
			{
				if (states[unit] == 4 || states[unit] == 6)
				{
					Phone.place(0, x[unit] / 512.0, y[unit] / 512.0 - 0.75);
					break;
				}
			}
		}
		assertTrue(Phone.waitForLevel("activeType", 18));
		assertEquals(Resources.getString(444), Level.dialog.getItem(0).label.text);
		assertTrue(Phone.level("coinsHeld") >= coins + 700);
	}

	@Test
	public void theSwitchRollsTheBoulderItsWholeWay() throws Exception
	{
		Phone.play(2);
		short[] x = (short[])Phone.get(Level.class, "entityX");
		int start = x[0];
		// The switch's script moves the boulder three tiles left, then shows text 440.
		Phone.place(0, 7.5, 7.5);
		assertTrue(Phone.waitForLevel("activeType", 18));
		assertEquals(Resources.getString(440), Level.dialog.getItem(0).label.text);
		assertEquals(start - 3 * 512, x[0]);
	}

	@Test
	public void givingUpAtTheShrineFailsTheLevel() throws Exception
	{
		Phone.play(4);
		Phone.place(0, 12.5, 10.5);
		// Its question's yes runs on to level failed (text 68); without 100 coins to retry, the
		// level ends.
		assertTrue(Phone.waitForLevel("activeType", 19));
		Phone.press(FIRE);
		assertTrue(Phone.waitForLevel("activeType", 24));
		assertEquals(Resources.getString(68), Level.dialog.getItem(0).label.text);
		Phone.press(FIRE);
		Phone.waitForLevelSelect();
	}
}
