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
