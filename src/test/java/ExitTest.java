/*
 * Posts event 7 to the running game and waits up to three seconds for the emulator's current
 * MIDlet to stop being it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void eventSevenEndsTheMidlet() throws Exception
	{
		Phone.start();
		assertSame(Display.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
		Display.postEvent(7, null);
		assertTrue(Phone.waitFor(new Phone.Condition() { public boolean met() { return org.microemu.MIDletBridge.getCurrentMIDlet() != Display.midlet; } }, 3000));
	}
}
