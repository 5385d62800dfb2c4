import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the game's data from the jar: texts in six languages, the menus, image packs, layouts,
 * sounds and level files. The art is missing, so every sprite of a pack is a flat placeholder
 * of the size that sprites.txt gives it.
 */
public final class Resources
{
	// Rows of { label, locale prefix, select text, title }, filled by resource 23.
	public static String[][] languageRows;
	private static int language;
	// Resource 24 (the game's texts and the menus') and 25 (the levels' texts).
	private static Hashtable[] texts = new Hashtable[2];
	// Sprite id -> { pack, width, height, x offset, y offset, frames, colour }, from sprites.txt.
	private static Hashtable sprites;
	// Sprite id -> placeholder Image, while its pack is loaded.
	private static Hashtable images = new Hashtable();
	// "id frame" -> short[], from layouts.txt.
	private static Hashtable layouts;
	private static Hashtable data = new Hashtable();
	private static Vector queue = new Vector();

	public static byte[] readStream(InputStream stream, int length) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = stream.read(buffer)) > 0)
		{
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	private static byte[] readFile(String name)
	{
		InputStream stream = Resources.class.getResourceAsStream(name);
		if (stream == null)
		{
			throw new RuntimeException("missing " + name);
		}
		try
		{
			try
			{
				return readStream(stream, -1);
			}
			finally
			{
				stream.close();
			}
		}
		catch (IOException ex)
		{
			throw new RuntimeException("unreadable " + name);
		}
	}

	/**
	 * The lines of a UTF-8 text file, without empty lines and lines starting with #.
	 */
	private static Vector readLines(String name)
	{
		String text;
		try
		{
			text = new String(readFile(name), "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException ex)
		{
			throw new RuntimeException(ex.toString());
		}
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r"))
			{
				line = line.substring(0, line.length() - 1);
			}
			if (line.length() > 0 && line.charAt(0) != '#')
			{
				lines.addElement(line);
			}
			start = end + 1;
		}
		return lines;
	}

	/**
	 * Splits at each separator; "a|b||c" gives { "a", "b", "", "c" }.
	 */
	static String[] split(String line, char separator)
	{
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = line.indexOf(separator, start)) >= 0)
		{
			parts.addElement(line.substring(start, end));
			start = end + 1;
		}
		parts.addElement(line.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	private static short[] numbers(String line)
	{
		String[] parts = split(line.trim(), ' ');
		short[] values = new short[parts.length];
		for (int index = 0; index < parts.length; ++index)
		{
			values[index] = (short)Integer.parseInt(parts[index]);
		}
		return values;
	}

	private static void loadTexts(int slot, String file)
	{
		Vector lines = readLines("/text/" + language + "/" + file);
		for (int index = 0; index < lines.size(); ++index)
		{
			String line = (String)lines.elementAt(index);
			int tab = line.indexOf('\t');
			texts[slot].put(new Integer(Integer.parseInt(line.substring(0, tab))), line.substring(tab + 1));
		}
	}

	public static String getString(int id)
	{
		Integer key = new Integer(id);
		for (int slot = 0; slot < texts.length; ++slot)
		{
			if (texts[slot] != null && texts[slot].containsKey(key))
			{
				return (String)texts[slot].get(key);
			}
		}
		return "#" + id;
	}

	/**
	 * Puts args[n] in place of each %n of the text.
	 */
	public static String formatString(int id, String[] args)
	{
		String text = getString(id);
		for (int index = 0; index < args.length; ++index)
		{
			String mark = "%" + index;
			int at;
			while ((at = text.indexOf(mark)) >= 0)
			{
				text = text.substring(0, at) + args[index] + text.substring(at + mark.length());
			}
		}
		return text;
	}

	/**
	 * Chooses the language that the texts (resources 24 and 25) load in from now on.
	 */
	public static void setLanguage(int lang)
	{
		language = lang;
	}

	public static void queueResource(int id)
	{
		queue.addElement(new Integer(id));
	}

	public static void processQueue()
	{
		while (!queue.isEmpty())
		{
			int id = ((Integer)queue.elementAt(0)).intValue();
			queue.removeElementAt(0);
			loadResource(id);
		}
	}

	/**
	 * 19 the menus, 23 the languages, 24 and 25 the texts, 26 and -5 to -8 the sounds (26 the
	 * menu music, -5 to -8 the level music 0 to 3); every other id is an image pack of sprites.txt.
	 */
	public static void loadResource(int id)
	{
		if (id == 19)
		{
			Menu.load(readLines("/menus.txt"));
		}
		else if (id == 23)
		{
			Vector lines = readLines("/text/languages.txt");
			for (int index = 0; index < languageRows.length; ++index)
			{
				languageRows[index] = split((String)lines.elementAt(index), '|');
			}
		}
		else if (id == 24)
		{
			texts[0] = new Hashtable();
			loadTexts(0, "game.txt");
			loadTexts(0, "menus.txt");
		}
		else if (id == 25)
		{
			texts[1] = new Hashtable();
			loadTexts(1, "levels.txt");
		}
		else if (id == 26 || id <= -5)
		{
			int sound = soundId(id);
			SoundPlayer.registerSound(null, sound, "/sound/" + sound + ".mid");
		}
		else
		{
			loadSprites();
			for (java.util.Enumeration keys = sprites.keys(); keys.hasMoreElements();)
			{
				Integer sprite = (Integer)keys.nextElement();
				int[] info = (int[])sprites.get(sprite);
				if (info[0] == id && !images.containsKey(sprite))
				{
					Image image = Image.createImage(info[1], info[2]);
					Graphics g = image.getGraphics();
					g.setColor(info[6]);
					g.fillRect(0, 0, info[1], info[2]);
					images.put(sprite, image);
				}
			}
		}
	}

	private static int soundId(int id)
	{
		return id == 26 ? 26 : -5 - id;
	}

	public static void releaseResource(int id)
	{
		if (id == 24 || id == 25)
		{
			texts[id - 24] = null;
		}
		else if (id == 26 || id <= -5)
		{
			SoundPlayer.removeSound(soundId(id));
		}
		else if (sprites != null)
		{
			for (java.util.Enumeration keys = sprites.keys(); keys.hasMoreElements();)
			{
				Integer sprite = (Integer)keys.nextElement();
				if (((int[])sprites.get(sprite))[0] == id)
				{
					images.remove(sprite);
				}
			}
		}
	}

	/**
	 * Each line of sprites.txt: first id, last id, pack, width, height, x offset, y offset,
	 * frames and the placeholder's colour (hex).
	 */
	private static void loadSprites()
	{
		if (sprites != null)
		{
			return;
		}
		Hashtable table = new Hashtable();
		Vector lines = readLines("/sprites.txt");
		for (int index = 0; index < lines.size(); ++index)
		{
			String[] parts = split(((String)lines.elementAt(index)).trim(), ' ');
			int[] info = new int[7];
			for (int field = 0; field < 6; ++field)
			{
				info[field] = Integer.parseInt(parts[field + 2]);
			}
			info[6] = Integer.parseInt(parts[8], 16);
			for (int sprite = Integer.parseInt(parts[0]); sprite <= Integer.parseInt(parts[1]); ++sprite)
			{
				table.put(new Integer(sprite), info);
			}
		}
		sprites = table;
	}

	private static int[] spriteInfo(int id)
	{
		loadSprites();
		return (int[])sprites.get(new Integer(id));
	}

	/**
	 * field 0 width, 1 height, 2 x offset, 3 y offset.
	 */
	public static int getSpriteInfo(int id, int field)
	{
		return spriteInfo(id)[field + 1];
	}

	public static int frameCount(int id)
	{
		return spriteInfo(id)[5];
	}

	/**
	 * Where an overlay is anchored on the frame: the sprite's offsets, the same on every frame.
	 */
	public static short[] frameOffset(int id, int frame)
	{
		int[] info = spriteInfo(id);
		return new short[] { (short)info[3], (short)info[4] };
	}

	/**
	 * Draws the sprite with its offset point at (x, y).
	 */
	public static void drawSprite(int x, int y, int id, Graphics g)
	{
		drawSpriteFrame(x, y, id, 0, g);
	}

	public static void drawSpriteFrame(int x, int y, int id, int frame, Graphics g)
	{
		Image image = (Image)images.get(new Integer(id));
		if (image != null)
		{
			int[] info = spriteInfo(id);
			g.drawImage(image, x - info[3], y - info[4], Graphics.TOP | Graphics.LEFT);
		}
	}

	public static int tileSize(int imageId, int axis)
	{
		return spriteInfo(imageId)[1 + axis];
	}

	/**
	 * Draws the tile with its top left corner at (x, y).
	 */
	public static void drawTile(int x, int y, int imageId, Graphics g)
	{
		int[] info = spriteInfo(imageId);
		drawSprite(x + info[3], y + info[4], imageId, g);
	}

	/**
	 * Each line of layouts.txt: id, frame, then the layout's values.
	 */
	public static short[] loadLayout(int id, int frame)
	{
		if (layouts == null)
		{
			Hashtable table = new Hashtable();
			Vector lines = readLines("/layouts.txt");
			for (int index = 0; index < lines.size(); ++index)
			{
				short[] values = numbers((String)lines.elementAt(index));
				short[] layout = new short[values.length - 2];
				System.arraycopy(values, 2, layout, 0, layout.length);
				table.put(values[0] + " " + values[1], layout);
			}
			layouts = table;
		}
		return (short[])layouts.get(id + " " + frame);
	}

	/**
	 * The layout's placeholder: its outer box, values 0 to 3, with (x, y) at its top left.
	 */
	public static void drawLayout(int x, int y, int id, int frame, Graphics g)
	{
		short[] layout = loadLayout(id, frame);
		g.setColor(0x808080);
		g.drawRect(x, y, layout[2] - layout[0] - 1, layout[3] - layout[1] - 1);
	}

	/**
	 * The level file of id 27 to 33 as a byte[].
	 */
	public static Object loadData(int id)
	{
		Integer key = new Integer(id);
		if (!data.containsKey(key))
		{
			data.put(key, readFile("/level/" + id + ".bin"));
		}
		return data.get(key);
	}

	public static void releaseData(int id)
	{
		data.remove(new Integer(id));
	}
}
