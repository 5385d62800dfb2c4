import javax.microedition.lcdui.Graphics;

// SKELETON: to be written (issue 5)
public final class Menu extends Canvas
{
	public static GameCanvas owner;
	public int selectedIndex;

	public static void load(java.util.Vector lines) {}
	public static Menu createMenu(int id) { return new Menu(); }
	public void setTitle(String text, int icon) {}
	public void addOption(int pos, String text, int action, int target, boolean enabled) {}
	public void addItem(MenuItem item) {}
	public void insertItem(MenuItem item, int index) {}
	public MenuItem getItem(int index) { return null; }
	public int size() { return 0; }
	public void setSelected(int index) {}
	public void setFocus(int index) {}
	public int getValue(int key) { return 0; }
	public void refresh() {}
	public void clear() {}
	public void setDimension(int key, int value) {}
	public void setColor(int key, int rgb) {}
	public void add(MenuItem item) {}
	public int contentHeight() { return 0; }
	public void open() {}
	public int getWidth() { return 0; }
	public int getHeight() { return 0; }
	public void paint(Graphics g, int x, int y) {}
	public void select(int index) {}
	public void selectNext() {}
	public void selectPrevious() {}
}
