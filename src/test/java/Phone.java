import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertTrue;

// Drives the game in MicroEmulator's headless host as a player does: keys, list selections and commands.
class Phone
{
	interface Check
	{
		boolean holds();
	}

	static TemplateMIDlet midlet;
	static BattleCanvas canvas;

	// Starts the MIDlet: the first time through Headless, later as a restart in the same host, which keeps its record stores.
	static void launch() throws Exception
	{
		if (MIDletBridge.getCurrentMIDlet() == null)
		{
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "TemplateMIDlet" });
		}
		else
		{
			TemplateMIDlet restarted = new TemplateMIDlet();
			MIDletBridge.setCurrentMIDlet(restarted);
			MIDletBridge.getMIDletAccess(restarted).startApp();
		}
		midlet = (TemplateMIDlet)MIDletBridge.getCurrentMIDlet();
		canvas = midlet.canvas;
	}

	// Brings the running game back to its main menu, as the title screen does, launching it first where none runs.
	static void mainMenu() throws Exception
	{
		if (canvas == null)
			launch();
		run(() -> {
			canvas.returnToMain = true;
			canvas.gameState = BattleCanvas.STATE_3;
			Display.getDisplay(midlet).setCurrent(canvas);
		});
		canvas.repaint();
		waitUntil(() -> current() != null && current() == canvas.mainMenu);
	}

	static DisplayAccess access()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable current()
	{
		return access().getCurrent();
	}

	static void key(int keyCode)
	{
		access().keyPressed(keyCode);
		access().keyReleased(keyCode);
	}

	// Chooses item index of the List on show.
	static void select(int index) throws Exception
	{
		waitUntil(() -> current() instanceof List);
		List list = (List)current();
		run(() -> {
			list.setSelectedIndex(index, true);
			access().commandAction(List.SELECT_COMMAND, list);
		});
	}

	// Gives command c of the screen on show.
	static void command(Command c) throws Exception
	{
		Displayable shown = current();
		run(() -> access().commandAction(c, shown));
	}

	// Runs r on the host's event thread, between two frames, and waits for it.
	static void run(Runnable r) throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() -> {
			try
			{
				r.run();
			}
			finally
			{
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static void waitUntil(Check check) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (!check.holds())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
