/**
 * The text of a menu row. font 0 is plain, 1 bold; alignment 0 follows the menu (centred on a
 * full screen, left in a dialog), 1 left; color -1 takes the menu's colour for the
 * row's state.
 */
public final class MenuLabel
{
	public String text;
	public int font;
	public int alignment;
	public int color;

	public MenuLabel(String text, int font, int alignment, int color)
	{
		this.text = text;
		this.font = font;
		this.alignment = alignment;
		this.color = color;
	}
}
