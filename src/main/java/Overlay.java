// SKELETON: to be written (issue 5)
public final class Overlay extends Canvas
{
	public int duration;
	public boolean autoClose;

	public static Overlay createOverlay(int textId) { return new Overlay(); }
	public static Overlay createProgress(int textId, int color) { return new Overlay(); }
	public static Overlay createWait(int textId, int color) { return new Overlay(); }
	public void setDelay(int ms) {}
}
