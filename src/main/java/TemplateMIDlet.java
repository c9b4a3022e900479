/*
 * Shows the battle canvas and starts a loop that runs garbage collection every 70 ms and repaints
 * while the canvas's storeIdle flag is set. quit ends the app through the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TemplateMIDlet extends MIDlet implements Runnable
{
	private static TemplateMIDlet instance = null;

	BattleCanvas canvas = null;
	Thread gameThread = null;

	public TemplateMIDlet()
	{
		instance = this;
		canvas = new BattleCanvas();
		canvas.setMidlet(instance);
		gameThread = new Thread(this);
	}

	public void startApp()
	{
		Display.getDisplay(this).setCurrent(canvas);
		// startApp can run again after a pause, and a thread may be started only once.
		if (!gameThread.isAlive())
			gameThread.start();
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public static void quit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	public void run()
	{
		try
		{
			while (true)
			{
				Thread.sleep(70L);
				System.gc();
				if (canvas.storeIdle)
					canvas.repaint();
			}
		}
		catch (Exception e)
		{}
	}
}
