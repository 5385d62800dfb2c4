import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Records across a restart: a first run of the game, in a JVM of its own (main), chooses French
 * and saves records in the phone's record files; the test then starts the game on those files.
 */
public class RestartTest
{
	public static void main(String[] args) throws Exception
	{
		Phone.start("--rms", "file");
		Phone.waitForMenu(0, -1, 2, 5000).select(2);
		Phone.toMainMenu();
		GameCanvas.unlockedLevels = 1;
		GameCanvas.records[0] = 460;
		GameCanvas.saveRecords();
		System.exit(0);
	}

	@Test
	public void aSecondStartKeepsTheLanguageAndTheRecords() throws Exception
	{
		String home = java.nio.file.Files.createTempDirectory("restart").toString();
		Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
			"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "RestartTest").inheritIO().start();
		assertEquals(0, first.waitFor());
		System.setProperty("user.home", home);
		Phone.start("--rms", "file");
		// No language menu: the first menu is the sound question, in French.
		assertTrue(Phone.waitFor(() -> Display.getCurrent() instanceof Menu, 5000));
		assertEquals("Oui", ((Menu)Display.getCurrent()).getItem(0).label.text);
		Phone.toMainMenu();
		assertArrayEquals(new short[] { 460, 0, 0, 0, 0, 0, 0, -1 }, GameCanvas.records);
		// The level select shows level 0's record and opens level 1.
		Phone.action(Canvas.FIRE);
		Menu levels = Phone.waitForLevelSelect();
		assertEquals(Resources.getString(27) + "  460/450", levels.getItem(0).label.text);
		assertTrue(levels.getItem(1).enabled);
		assertFalse(levels.getItem(2).enabled);
	}
}
