/*
 * Starts the game through the Phone helpers and checks its resources: choosing the third language
 * switches the strings and saves the choice, and every listed resource id loads after the language
 * rows are reset.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResourcesTest
{
	@Test
	public void choosingALanguageSwitchesEveryText() throws Exception
	{
		Phone.start();
		Menu languages = Phone.waitForMenu(0, -1, 2, 5000);
		// Index 2 is the third entry; posting event 2 on the menu makes the game act on it, so the
		// record "l" must then hold 2.
		languages.selectedIndex = 2;
		Display.postEvent(2, languages);
		assertTrue(Phone.waitFor(new Phone.Condition() { public boolean met() { return "Retour".equals(Resources.getString(6)); } }, 5000));
		assertEquals("Version 1.13", Resources.formatString(34, new String[] { "1.13" }));
		assertEquals(2, Display.readRecord("l")[0]);
	}

	@Test
	public void everyResourceTheCodeAsksForLoads() throws Exception
	{
		Phone.start();
		// Start-up's own use of languageRows ends with the language menu.
		Phone.waitForMenu(0, -1, 2, 5000);
		int[] ids = { 11, 20, 19, 23, 24, 25, 26, -5, -6, -7, -8, 8, 13, -4 };
		// Six fresh rows, so loading must fill them again; row 5 has to come back with "pt" in
		// column 1.
		Resources.languageRows = new String[6][];
		for (int index = 0; index < ids.length; ++index)
		{
			Resources.loadResource(ids[index]);
		}
		for (int index = 0; index < Level.resourceIds.length; ++index)
		{
			Resources.loadResource(Level.resourceIds[index]);
		}
		assertEquals("pt", Resources.languageRows[5][1]);
		assertTrue(((byte[])Resources.loadData(27)).length > 0);
		assertTrue(Resources.loadLayout(77, 0).length > 23);
		assertTrue(Resources.tileSize(281, 0) > 0);
	}
}
