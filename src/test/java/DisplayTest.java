import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class DisplayTest
{
	private static final class Probe extends Canvas
	{
		private Vector codes = new Vector();

		public void onKeyPressed(int keyCode)
		{
			codes.addElement(new Integer(keyCode));
		}

		public void onKeyReleased(int keyCode)
		{
			codes.addElement(new Integer(-keyCode));
		}
	}

	@Test
	public void keysReachTheCurrentScreenAsGameCodes() throws Exception
	{
		Phone.start();
		assertTrue(Phone.waitFor(new Phone.Condition() { public boolean met() { return Display.getCurrent() instanceof Menu; } }, 5000));
		Canvas languages = Display.getCurrent();
		Probe probe = new Probe();
		Display.setCurrent(probe, true);
		Phone.press(javax.microedition.lcdui.Canvas.KEY_NUM3);
		Phone.press(javax.microedition.lcdui.Canvas.KEY_NUM8);
		Phone.action(javax.microedition.lcdui.Canvas.UP);
		Phone.action(javax.microedition.lcdui.Canvas.DOWN);
		Phone.action(javax.microedition.lcdui.Canvas.LEFT);
		Phone.action(javax.microedition.lcdui.Canvas.RIGHT);
		Phone.action(javax.microedition.lcdui.Canvas.FIRE);
		Phone.press(-6);
		Phone.press(-7);
		Display.setCurrent(languages, true);
		int[] expected = { 13, -13, 18, -18, 1, -1, 2, -2, 3, -3, 4, -4, 7, -7, 5, -5, 6, -6 };
		assertEquals(expected.length, probe.codes.size());
		for (int index = 0; index < expected.length; ++index)
		{
			assertEquals(expected[index], ((Integer)probe.codes.elementAt(index)).intValue());
		}
	}

	@Test
	public void recordsAreReplacedAndMissingOnesThrow() throws Exception
	{
		Phone.start();
		GameCanvas.unlockedLevels = 3;
		GameCanvas.records[7] = 1300;
		GameCanvas.saveRecords();
		GameCanvas.unlockedLevels = 4;
		GameCanvas.saveRecords();
		byte[] data = Display.readRecord("j");
		assertEquals(17, data.length);
		assertEquals(4, data[0]);
		assertEquals(1300, (data[15] & 0xff) << 8 | (data[16] & 0xff));
		try
		{
			Display.readRecord("none");
			fail();
		}
		catch (Exception expected)
		{
		}
		RecordStore.openRecordStore("empty", true).closeRecordStore();
		try
		{
			Display.readRecord("empty");
			fail();
		}
		catch (Exception expected)
		{
		}
	}

	@Test
	public void thePhonesPauseHidesTheMenuAndResumeBringsItBack() throws Exception
	{
		Menu main = Phone.toMainMenu();
		GameMIDlet midlet = (GameMIDlet)Display.midlet;
		midlet.pauseApp();
		assertNull(Display.getCurrent());
		midlet.startApp();
		assertSame(main, Display.getCurrent());
	}


	@Test
	public void thePhonesPauseDropsARunningLevelToTheMainMenu() throws Exception
	{
		Phone.enter(0);
		GameMIDlet midlet = (GameMIDlet)Display.midlet;
		midlet.pauseApp();
		assertNull(Display.getCurrent());
		midlet.startApp();
		Menu main = Phone.toMainMenu();
		assertTrue(main.getItem(0).enabled);
	}
}
