public final class MenuItem
{
	public MenuLabel label;
	public boolean enabled = true;
	public int indent;
	public int type;
	public Menu menu;

	public MenuItem(String text, int icon, Menu menu)
	{
		this.menu = menu;
		label = new MenuLabel(text, 0, 0, 0);
	}

	public void setText(String text, int color)
	{
		label = new MenuLabel(text, label.font, label.alignment, color);
	}
}
