import javax.microedition.midlet.MIDlet;

/**
 * The start: the phone calls these as the MIDlet's life goes on.
 */
public final class GameMIDlet extends MIDlet
{
	private GameCanvas game;

	protected void startApp()
	{
		if (game != null)
		{
			game.changeState(3);
			return;
		}
		game = new GameCanvas();
		Display.start(this, game);
		new Thread()
		{
			public void run()
			{
				game.changeState(1);
			}
		}.start();
	}

	protected void pauseApp()
	{
		game.changeState(2);
	}

	protected void destroyApp(boolean unconditional)
	{
		game.changeState(4);
	}
}
