import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Playing a level with the phone's keys: walking, the two players, blocks, units, pickups, death
 * and the in-level menus. Places are in map tiles of 512 world units.
 */
public class PlayTest
{
	private static final int FIRE = Canvas.KEY_NUM5;

	private static int at(String array, int index) throws Exception
	{
		return java.lang.reflect.Array.getInt(Phone.get(Level.class, array), index);
	}

	private static void put(String array, int index, double value) throws Exception
	{
		((short[])Phone.get(Level.class, array))[index] = (short)value;
	}

	private static void waitUntil(Phone.Condition condition) throws Exception
	{
		assertTrue(Phone.waitFor(condition, 5000));
	}

	/**
	 * Puts player 0 half a tile below the level's first point with the sprite.
	 */
	private static int below(int sprite) throws Exception
	{
		int index = 0;
		while (at("entityType", index) != sprite)
		{
			++index;
		}
		Phone.place(0, at("entityX", index) / 512.0, at("entityY", index) / 512.0 + 0.5);
		return index;
	}

	private static void collect(int sprite) throws Exception
	{
		int index = below(sprite);
		Phone.hold(Canvas.UP, () -> at("actions", index) == 5);
	}

	@Test
	public void walkingStopsAtAWallAndTheViewFollows() throws Exception
	{
		Phone.play(4);
		int[][] keys = { { Canvas.UP, 0, -1 }, { Canvas.KEY_NUM2, 0, -1 }, { Canvas.DOWN, 0, 1 }, { Canvas.KEY_NUM8, 0, 1 },
			{ Canvas.RIGHT, 1, 0 }, { Canvas.KEY_NUM6, 1, 0 }, { Canvas.LEFT, -1, 0 }, { Canvas.KEY_NUM4, -1, 0 } };
		for (int[] key : keys)
		{
			int x = at("posX", 0);
			int y = at("posY", 0);
			Phone.hold(key[0], () -> (at("posX", 0) - x) * key[1] + (at("posY", 0) - y) * key[2] > 64);
			assertEquals(key[1] == 0 ? x : y, at(key[1] == 0 ? "posX" : "posY", 0));
		}
		// The floor ends at y 11: the wall stops the player's box (half a tile) just short of it.
		int[] view = Level.cameraOffset.clone();
		Phone.hold(Canvas.KEY_NUM8, () -> at("posY", 0) >= 11 * 512 - 129);
		int x = at("posX", 0);
		int y = at("posY", 0);
		assertEquals(11 * 512 - 129, y);
		assertEquals(x * 16 - y * 8 >> 9, Level.cameraOffset[0]);
		assertEquals(y * 8 + x * 4 >> 9, Level.cameraOffset[1]);
		assertTrue(Level.cameraOffset[1] > view[1]);
	}

	@Test
	public void keyThreeSwapsThePlayersAndFireLinksThem() throws Exception
	{
		Phone.play(4);
		Phone.press(Canvas.KEY_NUM3);
		waitUntil(() -> Phone.level("activePlayer") == 1);
		int x0 = at("posX", 0);
		int x1 = at("posX", 1);
		Phone.hold(Canvas.LEFT, () -> at("posX", 1) < x1 - 64);
		assertEquals(x0, at("posX", 0));
		waitUntil(() -> Level.cameraOffset[0] == at("posX", 1) * 16 - at("posY", 1) * 8 >> 9);
		Phone.press(Canvas.KEY_NUM3);
		waitUntil(() -> Phone.level("activePlayer") == 0);

		// Fire links the other player only within 5 tiles; linked, it follows; fire again unlinks it.
		Phone.place(0, 9.5, 8.5);
		Phone.press(FIRE);
		waitUntil(() -> !Level.fireKey);
		assertEquals(-1, Phone.level("linkedPlayer"));
		Phone.place(0, 4.5, 9.5);
		Phone.press(FIRE);
		waitUntil(() -> Phone.level("linkedPlayer") == 1);
		int follower = at("posX", 1);
		Phone.hold(Canvas.RIGHT, () -> at("posX", 1) > follower + 512);
		Phone.press(FIRE);
		waitUntil(() -> Phone.level("linkedPlayer") == -1);
		int left = at("posX", 1);
		int x = at("posX", 0);
		Phone.hold(Canvas.RIGHT, () -> at("posX", 0) > x + 256);
		assertEquals(left, at("posX", 1));
	}

	@Test
	public void player0PushesPicksUpAndThrowsABlock() throws Exception
	{
		Phone.play(4);
		int block = below(415);
		int x = at("entityX", block);
		int y = at("entityY", block);
		Phone.place(0, x / 512.0, y / 512.0 + 1);
		Phone.hold(Canvas.UP, () -> at("entityY", block) < y - 256);
		assertEquals(x, at("entityX", block));
		Phone.press(FIRE);
		waitUntil(() -> Phone.level("heldBlock") == block);
		Phone.hold(Canvas.RIGHT, () -> at("posX", 0) > x + 128);
		assertEquals(at("posX", 0), at("entityX", block));
		// Put down just in front, it slides on to the right until it hits something.
		Phone.press(FIRE);
		waitUntil(() -> Phone.level("heldBlock") == -1);
		int dropped = at("posX", 0) + 128 + 256 + 1;
		waitUntil(() -> at("actions", block) == 5);
		assertTrue(at("entityX", block) > dropped);
	}

	@Test
	public void aWallsEndPushesHarderThanAPlayerInTheCorridorBesideIt() throws Exception
	{
		Phone.play(1);
		// The corner (3, 5) is a wall's end, with a corridor above it to the right, where player 1
		// stands 2 units above the wall's line.
		int x = 3 * 512;
		int y = 5 * 512;
		put("posX", 1, x + 128);
		put("posY", 1, y - 2 - 128);
		// Player 0 walks up into both: the wall's larger push keeps it out of the wall.
		put("posX", 0, x - 28);
		put("posY", 0, y + 128 + 40);
		long end = System.currentTimeMillis() + 1000;
		Phone.hold(Canvas.UP, () -> System.currentTimeMillis() > end);
		assertEquals(y + 1, at("posY", 0) - 128);
		// A box's trace, run on this thread while frames stop: 40 into the wall, 20 into player 1.
		Phone.place(0, 3.5, 10.5);
		put("posY", 1, y - 20 - 128);
		Level level = (Level)Display.getCurrent();
		Display.setCurrent(null, false);
		Thread.sleep(200);
		java.lang.reflect.Method trace = Level.class.getDeclaredMethod("traceHit", int.class, int.class, int.class, int.class, byte.class, byte.class, short.class, boolean.class);
		trace.setAccessible(true);
		assertEquals(Boolean.TRUE, trace.invoke(null, x - 50, y - 40, x + 200, y + 200, (byte)0, (byte)0, (short)-1, false));
		assertEquals(40, Phone.level("resultY"));
		Display.setCurrent(level, true);
	}

	@Test
	public void unitsChaseTakeHitsAndPayTheirRewardTheBossTenfold() throws Exception
	{
		Phone.play(4);
		int boss = Phone.level("bossIndex");
		int imp = 1 - boss;
		assertEquals(0, at("kinds", imp));
		// Player 0 faces up, 2.5 tiles below the imp: it comes down into reach, is hit and dies.
		int y = at("unitY", imp);
		Phone.place(0, at("unitX", imp) / 512.0, y / 512.0 + 2.5);
		waitUntil(() -> at("unitY", imp) > y + 512);
		int coins = Phone.level("coinsHeld");
		waitUntil(() -> at("states", imp) == 5);
		Phone.nextFrame();
		assertEquals(coins + 10, Phone.level("coinsHeld"));

		// With double damage (526) the boss's 4 hit points go two a hit.
		collect(526);
		assertEquals(4, at("hitPoints", boss));
		int before = Phone.level("coinsHeld");
		for (int hits = 1; hits <= 2; ++hits)
		{
			waitUntil(() -> at("states", boss) == 4 || at("states", boss) == 6);
			Phone.place(0, at("unitX", boss) / 512.0, at("unitY", boss) / 512.0 + 0.75);
			int points = at("hitPoints", boss);
			waitUntil(() -> at("hitPoints", boss) < points);
			Phone.nextFrame();
			assertEquals(4 - 2 * hits, at("hitPoints", boss));
		}
		// Ten times its kind's 25, and its death trigger's 100 and text.
		waitUntil(() -> at("states", boss) == 5 && Phone.level("activeType") == 18);
		assertEquals(before + 250 + 100, Phone.level("coinsHeld"));
	}

	@Test
	public void pickupsPayCoinsFillEnergyAndSetTheirPowers() throws Exception
	{
		Phone.play(4);
		int[][] coins = { { 424, 10 }, { 446, 50 }, { 449, 100 } };
		for (int[] coin : coins)
		{
			int before = Phone.level("coinsHeld");
			collect(coin[0]);
			assertEquals(before + coin[1], Phone.level("coinsHeld"));
		}
		// A full gauge leaves energy lying; at 90 of 100 it is taken and fills up to 100, not 120.
		int energy = below(453);
		Phone.hold(Canvas.UP, () -> at("posY", 0) < at("entityY", energy) - 256);
		assertEquals(4, at("actions", energy));
		assertEquals(100, at("energy", 0));
		put("energy", 0, 90);
		collect(453);
		assertEquals(100, at("energy", 0));

		Phone.play(1);
		collect(452);
		assertEquals(1, Phone.level("speedBonus"));
		Phone.play(0);
		collect(497);
		assertEquals(1, Phone.level("cardHint"));
	}

	/**
	 * Level 2's archer (unit 1) shoots player 0, left with 1 energy, from 2 tiles.
	 */
	private static void dieNearTheArcher() throws Exception
	{
		put("energy", 0, 1);
		Phone.place(0, 3.5, 5);
		waitUntil(() -> Phone.level("gameOver") == 1 && Phone.level("activeType") == 24);
		assertEquals(Resources.getString(69), Level.dialog.getItem(0).label.text);
	}

	@Test
	public void deathCostsAHundredCoinsToRetryOrEndsTheLevel() throws Exception
	{
		Phone.play(2);
		int[] start = { at("posX", 0), at("posY", 0), at("posX", 1), at("posY", 1) };
		Phone.place(1, 1.5, 6.5);
		dieNearTheArcher();
		Phone.set(Level.class, "coinsHeld", new Short((short)100));
		Phone.press(FIRE);
		waitUntil(() -> Phone.level("gameOver") == 0);
		Phone.nextFrame();
		assertEquals(-1, Phone.level("activeType"));
		assertEquals(0, Phone.level("coinsHeld"));
		assertEquals(100, at("energy", 0));
		assertArrayEquals(start, new int[] { at("posX", 0), at("posY", 0), at("posX", 1), at("posY", 1) });

		dieNearTheArcher();
		Phone.press(FIRE);
		Phone.waitForLevelSelect();
	}

	/**
	 * Keys 3-7-2-4-6-6, then down to the row and fire.
	 */
	private static void cheat(int row) throws Exception
	{
		int[] keys = { Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM6 };
		for (int key : keys)
		{
			Phone.press(key);
		}
		waitUntil(() -> Phone.level("activeType") == 31);
		for (int down = 1; down < row; ++down)
		{
			Phone.press(Canvas.KEY_NUM8);
		}
		waitUntil(() -> Level.dialog.selectedIndex == row);
		Phone.press(FIRE);
		waitUntil(() -> Phone.level("activeType") == -1);
	}

	@Test
	public void softKeysPauseOrRestartAndTheCheatKeysOpenTheirMenu() throws Exception
	{
		Phone.play(4);
		// Left soft key: the main menu, whose Continue goes on with the level where it was.
		int x = at("posX", 0);
		Phone.hold(Canvas.RIGHT, () -> at("posX", 0) > x + 256);
		int[] where = { at("posX", 0), at("posY", 0) };
		Phone.press(-6);
		Menu main = Phone.toMainMenu();
		assertEquals(0, main.selectedIndex);
		Phone.press(FIRE);
		waitUntil(() -> Display.getCurrent() instanceof Level);
		assertEquals(4, Level.currentSlot);
		assertArrayEquals(where, new int[] { at("posX", 0), at("posY", 0) });
		Phone.hold(Canvas.RIGHT, () -> at("posX", 0) > where[0] + 64);

		int coins = Phone.level("coinsHeld");
		cheat(1);
		assertEquals(coins + 100, Phone.level("coinsHeld"));
		cheat(2);
		assertEquals(1, Phone.level("noDamage"));
		cheat(3);
		for (int index = 0; index < 7; ++index)
		{
			assertTrue(GameCanvas.records[index] >= GameCanvas.levelGoals[index]);
		}
		assertEquals(5, Display.readRecord("j")[0]);

		// Right soft key asks to restart: no plays on, yes ends the level even with 100 coins.
		Phone.press(-7);
		waitUntil(() -> Phone.level("activeType") == 32);
		Phone.press(Canvas.KEY_NUM8);
		waitUntil(() -> Level.dialog.selectedIndex == 2);
		Phone.press(FIRE);
		waitUntil(() -> Phone.level("activeType") == -1);
		Phone.press(-7);
		waitUntil(() -> Phone.level("activeType") == 32 && Level.dialog.selectedIndex == 1);
		Phone.press(FIRE);
		Phone.waitForLevelSelect();
	}

	@Test
	public void continuingWhileTheViewStillScrollsPlaysOn() throws Exception
	{
		// Key 3 sends the view gliding to the other player; the pause and Continue come before it
		// arrives, when the level's view buffer has been released.
		Phone.play(4);
		Phone.press(Canvas.KEY_NUM3);
		Phone.press(-6);
		Phone.toMainMenu();
		Phone.press(FIRE);
		waitUntil(() -> Display.getCurrent() instanceof Level);
		int frame = Level.levelTime;
		waitUntil(() -> Level.levelTime > frame + 1000);
	}
}
