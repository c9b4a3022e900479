import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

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

	// Starts the MIDlet: the first time through Headless, later as a restart in the same host, which keeps
	// its record stores: the old instance's frame loop ends as its sleep is interrupted.
	static void launch() throws Exception
	{
		// No current MIDlet means the host is not up yet; Headless starts it and the game
		// together.
		if (MIDletBridge.getCurrentMIDlet() == null)
		{
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "TemplateMIDlet" });
		}
		else
		{
			// Interrupting the sleep ends the old frame loop, so two games never draw at once.
			midlet.gameThread.interrupt();
			TemplateMIDlet restarted = new TemplateMIDlet();
			// Made current before startApp, so Phone's MIDletBridge lookups reach the new
			// instance.
			MIDletBridge.setCurrentMIDlet(restarted);
			MIDletBridge.getMIDletAccess(restarted).startApp();
		}
		midlet = (TemplateMIDlet)MIDletBridge.getCurrentMIDlet();
		canvas = midlet.canvas;
	}

	// Brings the running game back to its main menu, as the title screen does, launching it first where none runs;
	// it waits for a menu made after this call, as one that was on its way may be replaced.
	static void mainMenu() throws Exception
	{
		if (canvas == null)
			launch();
		run(() -> {
			canvas.returnToMain = true;
			// Nulling the menu makes the wait below match only a menu built after this call.
			canvas.mainMenu = null;
			canvas.gameState = BattleCanvas.STATE_3;
			Display.getDisplay(midlet).setCurrent(canvas);
		});
		// Asked after the state is set on the event thread, so the paint sees STATE_3.
		canvas.repaint();
		// The null check stops a null current screen from matching the still-null menu.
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

	static void press(int keyCode)
	{
		access().keyPressed(keyCode);
	}

	static void release(int keyCode)
	{
		access().keyReleased(keyCode);
	}

	static void key(int keyCode)
	{
		// Press and release come back to back, so this is never a long press.
		press(keyCode);
		release(keyCode);
	}

	// From the main menu, play menu item playItem: mission 1 through its briefing (0), the first mission
	// reached through the mission list and its briefing (1), or the arcade (2).
	static void fly(int playItem) throws Exception
	{
		mainMenu();
		select(0);
		waitUntil(() -> current() == canvas.playMenu);
		select(playItem);
		if (playItem == 1)
		{
			waitUntil(() -> current() == canvas.levelMenu);
			select(0);
		}
		if (playItem != 2)
		{
			waitUntil(() -> current() == canvas.missionForm);
			command(canvas.confirmCmd);
		}
		waitUntil(() -> canvas.gameState == BattleCanvas.STATE_11 && current() == canvas);
	}

	// A target on screen that is wanted, spawning from now on without waiting for the interval.
	static Target target(Predicate<Target> wanted) throws Exception
	{
		Target[] found = new Target[1];
		// Zero lets the spawn interval run out at once.
		run(() -> canvas.elapsedTicks = 0);
		waitUntil(() -> {
			// Vector.toArray copies under the vector's lock, so the game thread can change the
			// list meanwhile. The last match wins.
			for (Object t : canvas.activeTargets.toArray())
				if (wanted.test((Target)t))
					found[0] = (Target)t;
			return found[0] != null;
		});
		return found[0];
	}

	// Dives below the lowest height, to game over.
	static void crash() throws Exception
	{
		run(() -> canvas.altitude = 506);
		// Key 2 stays down until the game is over, then is released, so no key is left held for
		// the next test.
		press(BattleCanvas.KEY_2);
		waitUntil(() -> canvas.gameState == BattleCanvas.STATE_13);
		release(BattleCanvas.KEY_2);
	}

	// Waits for n frames of flight, counted by the radar's sweep.
	static void frames(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			byte step = canvas.lineStep;
			// Moves only while the flight runs; waiting on a pause or menu times out after 30 s.
			waitUntil(() -> canvas.lineStep != step);
		}
	}

	// Chooses item index of the List on show.
	static void select(int index) throws Exception
	{
		waitUntil(() -> current() instanceof List);
		List list = (List)current();
		run(() -> {
			// Selects the item, then sends SELECT_COMMAND, as a player's pick does.
			list.setSelectedIndex(index, true);
			access().commandAction(List.SELECT_COMMAND, list);
		});
	}

	// Gives command c of the screen on show.
	static void command(Command c) throws Exception
	{
		// Captured first, so the command goes to the screen on show now, not to the one shown when
		// the event thread gets to it.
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
				// Counts down even when r throws, so the caller does not sit out the 10 s.
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static void waitUntil(Check check) throws Exception
	{
		// Polls every 20 ms for up to 30 s; the failure names the game state and the screen on
		// show.
		long end = System.currentTimeMillis() + 30000;
		while (!check.holds())
		{
			assertTrue("timed out in state " + canvas.gameState + " on " + current(), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
