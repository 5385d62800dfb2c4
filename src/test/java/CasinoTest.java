import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The casino through the phone's keys: blackjack and the slot machine of level 3, and the casino
 * level 7. Cards and reels are random, so each test reads what was dealt or shown from Level's
 * state and checks the coins against the rules.
 */
public class CasinoTest
{
	private static final int FIRE = Canvas.KEY_NUM5;
	private static final int UP = Canvas.KEY_NUM2;
	private static final int DOWN = Canvas.KEY_NUM8;
	private static final int LEFT = Canvas.KEY_NUM4;

	/**
	 * A blackjack hand or a spin is over: the cards or reels stay while the result shows (1800 ms).
	 */
	private static boolean roundOver() throws Exception
	{
		return Phone.level("phase") == 0 && Phone.level("busy") == 1;
	}

	/**
	 * Puts player 0 on a table's trigger, reads its text and waits for the table's menu.
	 */
	private static Menu sitDown(double x, double y, int type) throws Exception
	{
		Phone.place(0, x, y);
		assertTrue(Phone.waitForLevel("activeType", 18));
		Phone.press(FIRE);
		assertTrue(Phone.waitForLevel("activeType", type));
		assertTrue(Phone.waitForLevel("phase", 1));
		return Level.dialog;
	}

	/**
	 * The blackjack value of a hand's first cards, worked out here: an ace is 11 unless that
	 * passes 21.
	 */
	private static int total(String hand, int count) throws Exception
	{
		byte[] cards = (byte[])Phone.get(Level.class, hand);
		int total = 0;
		boolean ace = false;
		for (int index = 0; index < count; ++index)
		{
			int rank = (cards[index] - 1) % 13 + 1;
			total += Math.min(rank, 10);
			ace |= rank == 1;
		}
		return ace && total <= 11 ? total + 10 : total;
	}

	private static void select(final Menu dialog, int key, final int row) throws Exception
	{
		Phone.press(key);
		assertTrue(Phone.waitFor(new Phone.Condition() { public boolean met() { return dialog.selectedIndex == row; } }, 1000));
	}

	@Test
	public void blackjackDealsToTheDealersSeventeenAndPays() throws Exception
	{
		Phone.play(3);
		// No casino record yet, as in a new game: the level select keeps level 7 locked.
		GameCanvas.records[7] = -1;
		assertFalse(Menu.createMenu(41).getItem(7).enabled);
		Phone.set(Level.class, "coinsHeld", new Short((short)25));
		Menu dialog = sitDown(5.5, 1.5, 22);
		// The table creates the casino record, saved at once, and level 7 opens.
		assertEquals(0, GameCanvas.records[7]);
		byte[] saved = Display.readRecord("j");
		assertEquals(0, (short)(saved[15] << 8 | saved[16] & 0xff));
		assertTrue(Menu.createMenu(41).getItem(7).enabled);

		// 25 coins: bets of 10 and 20, not 30, which fire does not place either.
		assertTrue(dialog.getItem(2).enabled);
		assertFalse(dialog.getItem(3).enabled);
		select(dialog, UP, 4);
		select(dialog, UP, 3);
		Phone.press(FIRE);
		Thread.sleep(300);
		assertEquals(1, Phone.level("phase"));
		select(dialog, UP, 2);
		long bet = System.currentTimeMillis();
		Phone.press(FIRE);
		// A card every 600 ms: the player's, the dealer's, the player's; then hit or stand, unless
		// the two cards make 21.
		assertTrue(Phone.waitFor(new Phone.Condition() { public boolean met() throws Exception { return Phone.level("phase") == 4 || roundOver(); } }, 5000));
		assertTrue(System.currentTimeMillis() - bet >= 1700);
		assertEquals(2, Phone.level("playerCount"));
		assertEquals(1, Phone.level("dealerCount"));
		if (Phone.level("phase") == 4)
		{
			// Hit is offered first; left, read only while held, turns to stand, and the dealer draws.
			Phone.hold(LEFT, () -> Phone.level("hitChosen") == 0);
			Phone.press(FIRE);
		}
		assertTrue(Phone.waitFor(new Phone.Condition() { public boolean met() throws Exception { return roundOver(); } }, 10000));
		int player = total("playerHand", 2);
		int dealer = total("dealerHand", Phone.level("dealerCount"));
		assertEquals(2, Phone.level("playerCount"));
		int coins = 25 + 30;
		if (player != 21)
		{
			// The dealer stops at 17 or more; a tie or a higher dealer total up to 21 loses.
			assertTrue(dealer >= 17);
			assertTrue(total("dealerHand", Phone.level("dealerCount") - 1) < 17);
			coins = player <= dealer && dealer <= 21 ? 25 - 20 : 25 + 20;
		}
		assertEquals(coins, Phone.level("coinsHeld"));
	}

	@Test
	public void slotMachineTakesACoinASpinAndPaysByItsReels() throws Exception
	{
		Phone.play(3);
		// Without a coin the spin row is greyed and fire on it does not spin.
		Phone.set(Level.class, "coinsHeld", new Short((short)0));
		Menu dialog = sitDown(10.0, 1.5, 23);
		assertEquals(1, dialog.selectedIndex);
		assertFalse(dialog.getItem(1).enabled);
		Phone.press(FIRE);
		Thread.sleep(300);
		assertEquals(1, Phone.level("phase"));
		select(dialog, DOWN, 2);
		Phone.press(FIRE);
		assertTrue(Phone.waitForLevel("activeScript", -1));
		// Step away and come back with two coins: a spin costs one, and the three reels pay by
		// Level's rule.
		Phone.place(0, 10.0, 2.75);
		assertTrue(Phone.waitFor(new Phone.Condition() { public boolean met() throws Exception { return ((short[])Phone.get(Level.class, "lastTriggered"))[0] == -1; } }, 3000));
		Phone.set(Level.class, "coinsHeld", new Short((short)2));
		dialog = sitDown(10.0, 1.5, 23);
		assertTrue(dialog.getItem(1).enabled);
		Phone.press(FIRE);
		assertTrue(Phone.waitForLevel("coinsHeld", 1));
		assertTrue(Phone.waitFor(new Phone.Condition() { public boolean met() throws Exception { return roundOver(); } }, 15000));
		short[] reels = (short[])Phone.get(Level.class, "reelPositions");
		short[] symbols = (short[])Phone.get(Level.class, "reelSymbols");
		int ones = 0;
		for (int reel = 0; reel < 3; ++reel)
		{
			assertEquals(0, reels[reel] % 1000);
			ones += symbols[reels[reel] / 1000] == 1 ? 1 : 0;
		}
		int first = symbols[reels[0] / 1000];
		int pay = first == symbols[reels[1] / 1000] && first == symbols[reels[2] / 1000] ? first : 0;
		assertEquals(1 + (ones == 3 ? 20 : ones == 2 ? 5 : ones == 1 ? 1 : pay), Phone.level("coinsHeld"));
	}

	@Test
	public void casinoLevelEndsOnLeavingOrGoingBrokeAndKeepsItsRecord() throws Exception
	{
		// Blackjack alone, with 100 coins: every bet is open. Leaving ends the level, and the
		// record keeps the coins.
		Phone.enter(7);
		assertEquals(22, Phone.level("activeType"));
		assertEquals(100, Phone.level("coinsHeld"));
		assertTrue(Phone.waitForLevel("phase", 1));
		Menu dialog = Level.dialog;
		assertTrue(dialog.getItem(3).enabled);
		select(dialog, UP, 4);
		Phone.press(FIRE);
		Phone.waitForLevelSelect();
		assertEquals(100, GameCanvas.records[7]);

		// Ten coins bet and hit until the hand is over (21 wins 15, more loses the bet): going
		// broke ends the level, and the record stays.
		Phone.enter(7);
		for (int round = 0; round < 6; ++round)
		{
			assertTrue(Phone.waitFor(new Phone.Condition() { public boolean met() throws Exception { return Phone.level("phase") == 1 || !(Display.getCurrent() instanceof Level); } }, 3000));
			if (!(Display.getCurrent() instanceof Level))
			{
				break;
			}
			Phone.set(Level.class, "coinsHeld", new Short((short)10));
			Phone.press(FIRE);
			while (true)
			{
				assertTrue(Phone.waitFor(new Phone.Condition() { public boolean met() throws Exception { return Phone.level("phase") == 4 || roundOver(); } }, 5000));
				if (roundOver())
				{
					break;
				}
				final int cards = Phone.level("playerCount");
				Phone.press(FIRE);
				// A hit deals the player one more card and none to the dealer.
				assertTrue(Phone.waitFor(new Phone.Condition() { public boolean met() throws Exception { return Phone.level("playerCount") == cards + 1 && Phone.level("phase") != 2; } }, 3000));
				assertEquals(1, Phone.level("dealerCount"));
			}
			int player = total("playerHand", Phone.level("playerCount"));
			assertTrue(player >= 21);
			assertEquals(player == 21 ? 25 : 0, Phone.level("coinsHeld"));
		}
		Phone.waitForLevelSelect();
		assertTrue(Phone.level("coinsHeld") < 10);
		assertEquals(100, GameCanvas.records[7]);
		byte[] saved = Display.readRecord("j");
		assertEquals(100, (short)(saved[15] << 8 | saved[16] & 0xff));
	}
}
