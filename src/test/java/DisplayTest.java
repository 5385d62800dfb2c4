/*
 * Checks the game's saved records and the phone's pause: a second save replaces the record,
 * missing or empty stores throw, and a pause clears the screen until resume.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class DisplayTest
{
	@Test
	public void recordsAreReplacedAndMissingOnesThrow() throws Exception
	{
		Phone.start();
		GameCanvas.unlockedLevels = 3;
		GameCanvas.records[7] = 1300;
		GameCanvas.saveRecords();
		GameCanvas.unlockedLevels = 4;
		// The second save, with a new unlock count, must replace the first: one 17-byte record
		// whose byte 0 is 4.
		GameCanvas.saveRecords();
		byte[] data = Display.readRecord("j");
		assertEquals(17, data.length);
		assertEquals(4, data[0]);
		// Bytes 15 and 16 hold the casino record, high byte first: 1300 is 5 and 20.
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
