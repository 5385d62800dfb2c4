/**
 * One row of a Menu. type 0 is a choice, 1 a line of text (the default: a dialog's open marks
 * its indented rows as choices), 2 a language row, whose choice posts event 2. A chosen type 0
 * row opens menu target when it names one, else posts its event.
 */
public final class MenuItem
{
	public MenuLabel label;
	public boolean enabled = true;
	public int indent;
	public int type = 1;
	public Menu menu;
	// Sprite drawn before the text, -1 for none.
	int icon;
	int event = -1;
	int target = -1;

	public MenuItem(String text, int icon, Menu menu)
	{
		this.menu = menu;
		this.icon = icon;
		label = new MenuLabel(text, 0, 0, -1);
	}

	public void setText(String text, int color)
	{
		label = new MenuLabel(text, label.font, label.alignment, color);
	}
}
