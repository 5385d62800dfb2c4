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

	private static boolean waitForLevel(final String field, final int value) throws Exception
	{
		return Phone.waitFor(new Phone.Condition()
		{
			public boolean met() throws Exception
			{
				return Phone.level(field) == value;
			}
		}, 3000);
	}

	/**
	 * Level 0's first trigger lies on player 0's start: three texts, a pause and a note, each
	 * dialog shown once its command's words are read.
	 */
	private static void finishIntroduction() throws Exception
	{
		int[] readTo = { 6, 12, 17, 20 };
		for (int index = 0; index < readTo.length; ++index)
		{
			final int at = readTo[index];
			assertTrue(Phone.waitFor(new Phone.Condition()
			{
				public boolean met() throws Exception
				{
					int type = Phone.level("activeType");
					return Phone.level("activeIndex4") == 0 && Phone.level("scriptIndex1") == at && (type == 18 || type == 24);
				}
			}, 3000));
			Phone.press(FIRE);
		}
		assertTrue(waitForLevel("activeIndex4", -1));
	}

	private static void moveFirstPlayer(double x, double y) throws Exception
	{
		short[] posX = (short[])Phone.get(Level.class, "posX");
		short[] posY = (short[])Phone.get(Level.class, "posY");
		posX[0] = (short)(x * 512);
		posY[0] = (short)(y * 512);
	}

	@Test
	public void everyLevelLoadsWithAScriptThatCompletesIt() throws Exception
	{
		for (int index = 0; index < 7; ++index)
		{
			Phone.enter(index);
			assertEquals(0x3FFFFF, Level.unlockMask);
			short[][] scripts = (short[][])Phone.get(Level.class, "levelData");
			byte[] weights = (byte[])Phone.get(Level.class, "tileWeights");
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
	public void theFirstLevelsIntroductionRunsToItsEnd() throws Exception
	{
		Phone.enter(0);
		finishIntroduction();
		// It is a one-time trigger: its last command switches it off.
		assertEquals(0, ((byte[])Phone.get(Level.class, "cellAttributes"))[0] & 1);
	}

	@Test
	public void theCardRoundPaysForTwoRightGuesses() throws Exception
	{
		Phone.enter(0);
		finishIntroduction();
		moveFirstPlayer(8.5, 1.5);
		assertTrue(waitForLevel("activeType", 3));
		// On level 0 the rules come first: texts 115, 116 and 117.
		for (int step = 3; step <= 5; ++step)
		{
			assertTrue(waitForLevel("difficulty", step));
			Phone.press(FIRE);
		}
		assertTrue(waitForLevel("difficulty", -1));
		int coins = Phone.level("coinsHeld");
		byte[] cards = (byte[])Phone.get(Level.class, "cellFlags");
		for (int column = 0; column < 2; ++column)
		{
			Phone.press(FIRE);
			assertTrue(waitForLevel("levelNo", 1));
			// A card with the suit bit is guessed with the first answer, any other with the second.
			if ((cards[column] & 32) == 0)
			{
				Phone.press(DOWN);
				assertTrue(waitForLevel("levelNo", 2));
			}
			Phone.press(FIRE);
			assertTrue(waitForLevel("doubleFlag", column + 1));
			if (column == 0)
			{
				Phone.press(DOWN);
				assertTrue(waitForLevel("cursorColumn", 1));
				assertTrue(waitForLevel("dirty", 0));
			}
		}
		assertTrue(waitForLevel("coinsHeld", coins + 100));
	}

	@Test
	public void finishingTheFirstLevelSavesItsRecordAndUnlocksTheNext() throws Exception
	{
		Phone.enter(0);
		finishIntroduction();
		GameCanvas.unlockedLevels = 0;
		GameCanvas.records[0] = 0;
		moveFirstPlayer(10.5, 7.5);
		assertTrue(waitForLevel("activeType", 24));
		// The level complete dialog holds the level still; the coins are what finishing saves.
		Phone.set(Level.class, "coinsHeld", new Short((short)460));
		Phone.press(FIRE);
		assertTrue(Phone.waitFor(new Phone.Condition()
		{
			public boolean met()
			{
				return Display.getCurrent() instanceof Menu;
			}
		}, 5000));
		assertEquals(460, GameCanvas.records[0]);
		assertEquals(1, GameCanvas.unlockedLevels);
		byte[] saved = Display.readRecord("j");
		assertEquals(1, saved[0]);
		assertEquals(460, (saved[1] & 0xff) << 8 | (saved[2] & 0xff));
	}
}
