import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list of rows, either a full screen shown through Display (the menus of menus.txt and the
 * language menu), which takes its own keys, or Level's dialog, which Level fills, moves and
 * paints inside its own frame. Colour keys: 5 the bar behind the selected row, 12 titles and
 * lines of text, 13 the text's shadow, 15 the selected row, 16 disabled rows, 17 the other rows.
 * Dimension keys: 12 width, 13 height (of a dialog).
 */
public final class Menu extends Canvas
{
	public static GameCanvas owner;
	// Menu id -> Vector of the words of its lines in menus.txt, its "menu" line first.
	private static Hashtable menus;
	// Space left and right of the rows, and above and below them.
	private static final int PAD = 4;
	private static final int VPAD = 2;
	public int selectedIndex;
	private Vector items = new Vector();
	private String title;
	// Per soft key (0 left, 1 right): -2 chooses the selected row, -3 opens menu target, 0 nothing.
	private int[] actions = new int[2];
	private int[] targets = new int[2];
	private int[] colors = new int[18];
	private int width;
	private int height;
	// How far the rows are scrolled up, in pixels.
	private int scroll;

	public Menu()
	{
		width = screenWidth;
		height = screenHeight;
		resetColors();
	}

	/**
	 * The lines of menus.txt: "menu id title refreshId" starts a menu, then "option pos text
	 * choose" or "option pos text menu id" for a soft key, and "item text event n", "item text menu
	 * id" or "item text text" for its rows, in order. Texts are text ids.
	 */
	public static void load(Vector lines)
	{
		Hashtable table = new Hashtable();
		Vector rows = null;
		for (int index = 0; index < lines.size(); ++index)
		{
			String[] words = Resources.split((String)lines.elementAt(index), ' ');
			if (words[0].equals("menu"))
			{
				rows = new Vector();
				table.put(new Integer(Integer.parseInt(words[1])), rows);
			}
			rows.addElement(words);
		}
		menus = table;
	}

	public static Menu createMenu(int id)
	{
		if (menus == null)
		{
			// Start-up can ask for menu 38 before changeState(1) has loaded the menu data.
			Resources.loadResource(19);
		}
		Vector rows = (Vector)menus.get(new Integer(id));
		Menu menu = new Menu();
		int refreshId = -1;
		for (int index = 0; index < rows.size(); ++index)
		{
			String[] words = (String[])rows.elementAt(index);
			if (words[0].equals("menu"))
			{
				menu.setTitle(Resources.getString(Integer.parseInt(words[2])), -1);
				refreshId = Integer.parseInt(words[3]);
			}
			else if (words[0].equals("option"))
			{
				boolean choose = words[3].equals("choose");
				menu.addOption(Integer.parseInt(words[1]), Resources.getString(Integer.parseInt(words[2])), choose ? -2 : -3, choose ? -1 : Integer.parseInt(words[4]), true);
			}
			else
			{
				MenuItem item = new MenuItem(Resources.getString(Integer.parseInt(words[1])), -1, menu);
				if (!words[2].equals("text"))
				{
					item.type = 0;
					if (words[2].equals("menu"))
					{
						item.target = Integer.parseInt(words[3]);
					}
					else
					{
						item.event = Integer.parseInt(words[3]);
					}
				}
				menu.add(item);
			}
		}
		if (refreshId >= 0)
		{
			GameCanvas.refreshMenu(menu, refreshId);
		}
		else
		{
			menu.refresh();
		}
		return menu;
	}

	public void setTitle(String text, int icon)
	{
		title = text;
	}

	/**
	 * pos 0 is the left soft key (code 5), 1 the right one (code 6).
	 */
	public void addOption(int pos, String text, int action, int target, boolean enabled)
	{
		actions[pos] = action;
		targets[pos] = target;
		setLabel(text, pos);
	}

	public void add(MenuItem item)
	{
		items.addElement(item);
	}

	/**
	 * The selection stays on the row it was on.
	 */
	public void insertItem(MenuItem item, int index)
	{
		items.insertElementAt(item, index);
		if (index <= selectedIndex && items.size() > 1)
		{
			++selectedIndex;
		}
	}

	public MenuItem getItem(int index)
	{
		return (MenuItem)items.elementAt(index);
	}

	public int size()
	{
		return items.size();
	}

	/**
	 * Selects the row whether or not it can be chosen (Level moves over disabled bets), and
	 * scrolls it into view.
	 */
	public void select(int index)
	{
		if (index >= items.size())
		{
			index = items.size() - 1;
		}
		selectedIndex = index < 0 ? 0 : index;
		showSelected();
	}

	/**
	 * Takes the focus from a row: it stays shown, greyed, and the selection leaves it (the main
	 * menu's Continue while no level is cached).
	 */
	public void disableItem(int index)
	{
		getItem(index).enabled = false;
		refresh();
	}

	public int getColor(int key)
	{
		return colors[key];
	}

	/**
	 * Moves the selection off a row that can't be chosen, to the next one that can.
	 */
	public void refresh()
	{
		int count = items.size();
		for (int step = 0; step < count && !canChoose(selectedIndex); ++step)
		{
			selectedIndex = (selectedIndex + 1) % count;
		}
		if (!canChoose(selectedIndex))
		{
			selectedIndex = 0;
		}
		showSelected();
	}

	public void clear()
	{
		items.removeAllElements();
		selectedIndex = 0;
		scroll = 0;
		width = screenWidth;
		height = screenHeight;
		resetColors();
	}

	private void resetColors()
	{
		colors[5] = 0x7a1010;
		colors[12] = 0xffe104;
		colors[13] = 0;
		colors[15] = 0xffffff;
		colors[16] = 0x646464;
		colors[17] = 0xc8c8c8;
	}

	public void setDimension(int key, int value)
	{
		if (key == 12)
		{
			width = value;
		}
		else if (key == 13)
		{
			height = value;
		}
	}

	public void setColor(int key, int rgb)
	{
		colors[key] = rgb;
	}

	/**
	 * Opens the rows as Level's dialog: indented rows are the choices (row 0 then is their
	 * header) and the first of them is selected; without them the dialog is text, which up and
	 * down scroll.
	 */
	public void open()
	{
		scroll = 0;
		selectedIndex = 0;
		for (int index = items.size() - 1; index >= 0; --index)
		{
			MenuItem item = getItem(index);
			if (item.indent > 0)
			{
				item.type = 0;
				selectedIndex = index;
			}
		}
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * The height of all rows with the padding above and below, at the current width.
	 */
	public int contentHeight()
	{
		int total = 2 * VPAD;
		for (int index = 0; index < items.size(); ++index)
		{
			total += rowHeight(getItem(index), width);
		}
		return total;
	}

	public void selectNext()
	{
		move(1);
	}

	public void selectPrevious()
	{
		move(-1);
	}

	/**
	 * Steps to the next row that can be chosen, round the ends; with none, scrolls a line.
	 */
	private void move(int step)
	{
		int count = items.size();
		for (int distance = 1; distance <= count; ++distance)
		{
			int index = ((selectedIndex + step * distance) % count + count) % count;
			if (canChoose(index))
			{
				select(index);
				return;
			}
		}
		scroll += step * font(0).getHeight();
		clampScroll();
	}

	private boolean canChoose(int index)
	{
		if (index < 0 || index >= items.size())
		{
			return false;
		}
		MenuItem item = getItem(index);
		return item.type != 1 && item.enabled;
	}

	private void choose()
	{
		if (!canChoose(selectedIndex))
		{
			return;
		}
		MenuItem item = getItem(selectedIndex);
		if (item.type == 2)
		{
			Display.postEvent(2, item);
		}
		else if (item.target >= 0)
		{
			Display.setCurrent(createMenu(item.target), true);
		}
		else if (item.event >= 0)
		{
			Display.postEvent(item.event, item);
		}
	}

	public void onKeyPressed(int keyCode)
	{
		switch (keyCode)
		{
			case 1:
			case 12:
				selectPrevious();
				break;
			case 2:
			case 18:
				selectNext();
				break;
			case 7:
			case 15:
				choose();
				break;
			case 5:
			case 6:
				if (actions[keyCode - 5] == -2)
				{
					choose();
				}
				else if (actions[keyCode - 5] == -3)
				{
					Display.setCurrent(createMenu(targets[keyCode - 5]), true);
				}
				break;
			default:
				break;
		}
	}

	private static Font font(int style)
	{
		return Font.getFont(Font.FACE_PROPORTIONAL, style == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	private int titleHeight()
	{
		return title == null ? 0 : titleLines().size() * font(1).getHeight() + 6;
	}

	private Vector titleLines()
	{
		return wrap(title, font(1), width - 2 * PAD);
	}

	private int labelHeight()
	{
		return labels[0] == null && labels[1] == null ? 0 : font(0).getHeight() + 2;
	}

	/**
	 * The rows' part of the menu: a full screen (width and height stay the screen's) less its
	 * title and soft-key labels; all of a dialog.
	 */
	private int viewHeight()
	{
		return height - titleHeight() - labelHeight();
	}

	private void clampScroll()
	{
		int max = contentHeight() - viewHeight();
		if (scroll > max)
		{
			scroll = max;
		}
		if (scroll < 0)
		{
			scroll = 0;
		}
	}

	/**
	 * Scrolls the selected choice into view.
	 */
	private void showSelected()
	{
		if (selectedIndex < items.size() && getItem(selectedIndex).type != 1)
		{
			int top = VPAD;
			for (int index = 0; index < selectedIndex; ++index)
			{
				top += rowHeight(getItem(index), width);
			}
			int bottom = top + rowHeight(getItem(selectedIndex), width);
			if (bottom > scroll + viewHeight() - VPAD)
			{
				scroll = bottom - viewHeight() + VPAD;
			}
			if (top < scroll + VPAD)
			{
				scroll = top - VPAD;
			}
		}
		clampScroll();
	}

	private static int iconWidth(MenuItem item)
	{
		return item.icon == -1 ? 0 : Resources.getSpriteInfo(item.icon, 0) + 2;
	}

	private static int rowHeight(MenuItem item, int boxWidth)
	{
		Font font = font(item.label.font);
		int lines = wrap(item, boxWidth).size() * font.getHeight();
		if (item.icon != -1 && Resources.getSpriteInfo(item.icon, 1) > lines)
		{
			lines = Resources.getSpriteInfo(item.icon, 1);
		}
		return lines + 2;
	}

	private static Vector wrap(MenuItem item, int boxWidth)
	{
		return wrap(item.label.text, font(item.label.font), boxWidth - 2 * PAD - item.indent - iconWidth(item));
	}

	/**
	 * The text in lines no wider than room, broken at "\n" and spaces (a word too long for a
	 * line at any character).
	 */
	private static Vector wrap(String text, Font font, int room)
	{
		Vector lines = new Vector();
		int start = 0;
		while (true)
		{
			int end = text.indexOf('\n', start);
			String part = text.substring(start, end < 0 ? text.length() : end);
			while (font.stringWidth(part) > room && part.length() > 1)
			{
				int cut = part.length() - 1;
				while (cut > 1 && font.substringWidth(part, 0, cut) > room)
				{
					--cut;
				}
				int space = part.lastIndexOf(' ', cut);
				if (space > 0)
				{
					cut = space;
				}
				lines.addElement(part.substring(0, cut));
				part = part.substring(space > 0 ? cut + 1 : cut);
			}
			lines.addElement(part);
			if (end < 0)
			{
				return lines;
			}
			start = end + 1;
		}
	}

	/**
	 * The full screen: title, rows and soft-key labels over GameCanvas's background.
	 */
	public void paint(Graphics g)
	{
		GameCanvas.drawSpiral(g);
		int top = titleHeight();
		if (top > 0)
		{
			Font bold = font(1);
			Vector lines = titleLines();
			g.setFont(bold);
			for (int line = 0; line < lines.size(); ++line)
			{
				String text = (String)lines.elementAt(line);
				drawText(g, text, (screenWidth - bold.stringWidth(text)) / 2, 3 + line * bold.getHeight(), colors[12]);
			}
			g.setColor(colors[5]);
			g.fillRect(4, top - 2, screenWidth - 8, 1);
		}
		int bottom = screenHeight - labelHeight();
		paintRows(g, 0, top, screenWidth, bottom - top, true);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (bottom < screenHeight)
		{
			g.setColor(colors[5]);
			g.fillRect(0, bottom, screenWidth, screenHeight - bottom);
			g.setFont(font(0));
			if (labels[0] != null)
			{
				drawText(g, labels[0], 2, bottom + 1, colors[15]);
			}
			if (labels[1] != null)
			{
				drawText(g, labels[1], screenWidth - 2 - font(0).stringWidth(labels[1]), bottom + 1, colors[15]);
			}
		}
	}

	/**
	 * Level's dialog, inside the frame Level draws at (x, y); the clip is left on the dialog.
	 */
	public void paint(Graphics g, int x, int y)
	{
		paintRows(g, x, y, width, height, false);
	}

	private void paintRows(Graphics g, int x, int y, int boxWidth, int boxHeight, boolean centred)
	{
		MenuItem[] rows = new MenuItem[items.size()];
		items.copyInto(rows);
		g.setClip(x, y, boxWidth, boxHeight);
		int top = y + VPAD - scroll;
		for (int index = 0; index < rows.length; ++index)
		{
			MenuItem item = rows[index];
			int rowHeight = rowHeight(item, boxWidth);
			if (top < y + boxHeight && top + rowHeight > y)
			{
				boolean selected = index == selectedIndex && item.type != 1;
				if (selected)
				{
					g.setColor(colors[5]);
					g.fillRect(x + 2, top, boxWidth - 4, rowHeight);
				}
				int color = item.type == 1 ? colors[12] : colors[17];
				if (item.label.color != -1)
				{
					color = item.label.color;
				}
				if (item.type != 1 && !item.enabled)
				{
					color = colors[16];
				}
				else if (selected)
				{
					color = colors[15];
				}
				int left = x + PAD + item.indent;
				if (item.icon != -1)
				{
					Resources.drawSprite(left + Resources.getSpriteInfo(item.icon, 2), top + 1 + Resources.getSpriteInfo(item.icon, 3), item.icon, g);
					left += iconWidth(item);
				}
				int room = x + boxWidth - PAD - left;
				Font font = font(item.label.font);
				g.setFont(font);
				Vector lines = wrap(item, boxWidth);
				for (int line = 0; line < lines.size(); ++line)
				{
					String text = (String)lines.elementAt(line);
					int textX = left;
					if (item.label.alignment == 0 && centred)
					{
						textX += (room - font.stringWidth(text)) / 2;
					}
					drawText(g, text, textX, top + 1 + line * font.getHeight(), color);
				}
			}
			top += rowHeight;
		}
		// Marks for rows scrolled out of view above or below.
		g.setColor(colors[12]);
		if (scroll > 0)
		{
			g.fillTriangle(x + boxWidth - 8, y + 5, x + boxWidth - 2, y + 5, x + boxWidth - 5, y + 1);
		}
		if (top + VPAD > y + boxHeight)
		{
			g.fillTriangle(x + boxWidth - 8, y + boxHeight - 5, x + boxWidth - 2, y + boxHeight - 5, x + boxWidth - 5, y + boxHeight - 1);
		}
	}

	private void drawText(Graphics g, String text, int x, int y, int color)
	{
		if (colors[13] != color)
		{
			g.setColor(colors[13]);
			g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
