/*
 * Drives a flight through Phone as a player would and checks the rules of combat and flying: the
 * gun, missile lock and launch, enemy shots and missiles with the keys that dodge them, speed
 * bounds, the clock, fuel, height, pause and the options menu. The helpers change game state
 * inside Phone.run, on the host's event thread between two frames, so the frame loop never sees
 * half of a change. sole fixes which target attacks and when. hold turns a short press into a long
 * one by moving its recorded time back. targetUnderCrosshair places a target where the gun and
 * missile reach it.
 */
import java.util.Random;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class FlightTest
{
	// Leaves t the only target, with none to follow and no attack under way, and seeds random
	// so that the next two draws of randomInt(300), those that start an attack, are both draw.
	static void sole(Target t, int draw) throws Exception
	{
		long seed = 0;
		// Tries seeds 0, 1, 2 and up until a fresh Random gives draw for both of its first two
		// values of Math.abs(nextInt() % 300). The || stops after the first value when that one
		// already misses. For draw 0 each value matches about one time in 300, so about one seed
		// in 90000 passes.
		for (Random r = new Random(seed); Math.abs(r.nextInt() % 300) != draw || Math.abs(r.nextInt() % 300) != draw; r = new Random(++seed))
		{
		}
		// The loop's own Random has already spent its draws, so a new one with the same seed
		// starts again at the two checked values.
		Random seeded = new Random(seed);
		BattleCanvas c = Phone.canvas;
		Phone.run(() -> {
			c.activeTargets.removeAllElements();
			c.activeTargets.addElement(t);
			c.enemies = new Target[20];
			// Pushes elapsedTicks ten minutes, 600000 ms, past the current time, the opposite of
			// the zero that Phone.target sets to spawn at once, so that t stays alone.
			c.elapsedTicks = c.currentTimeMillis() + 600000;
			c.shooting = c.bombing = c.engaged = false;
			// Replaced in the same event-thread step as the rest, so no frame draws from the old
			// generator in between.
			c.random = seeded;
		});
	}

	// Holds key down longer than a long press, as the code times it.
	static void hold(int key, Runnable backdate) throws Exception
	{
		Phone.press(key);
		// Runs between press and release, so the release finds the press time already moved back
		// (by 501 ms in every caller) without the test sleeping.
		Phone.run(backdate);
		Phone.release(key);
	}

	// Flies mission 1 and puts its first target under the crosshair.
	static Target targetUnderCrosshair() throws Exception
	{
		Phone.fly(0);
		// Any target on screen will do; Phone.target also zeroes elapsedTicks, so the first one
		// spawns without waiting.
		Target t = Phone.target(o -> true);
		Phone.run(() -> {
			t.posX = 52;
			t.posY = 37;
		});
		return t;
	}

	@Test
	public void gunHitsTheTargetUnderTheCrosshair() throws Exception
	{
		Target t = targetUnderCrosshair();
		BattleCanvas c = Phone.canvas;
		Phone.press(BattleCanvas.KEY_1);
		// The key stays pressed until t.hit turns true, however many frames that takes.
		Phone.waitUntil(() -> t.hit);
		Phone.release(BattleCanvas.KEY_1);
		// One hit gives one point and one kill.
		assertEquals(1, c.score);
		assertEquals(1, c.killCount);
		// The hit target stays in activeTargets while it dies; once it is removed, its deathStep
		// has run to 4.
		Phone.waitUntil(() -> !c.activeTargets.contains(t));
		assertEquals(4, t.deathStep);
	}

	@Test
	public void missileLocksTheTargetThenLaunchesAndSpendsABomb() throws Exception
	{
		Target t = targetUnderCrosshair();
		BattleCanvas c = Phone.canvas;
		// The first press only locks: both t and the canvas show the lock, and no bomb is falling
		// yet.
		Phone.key(BattleCanvas.KEY_3);
		Phone.waitUntil(() -> t.locked && c.targetLocked);
		assertFalse(c.bombDropping);
		// The second press launches. Waiting for 19 bombs shows one spent, and once the bomb stops
		// dropping the lock is cleared on both sides.
		Phone.key(BattleCanvas.KEY_3);
		Phone.waitUntil(() -> c.bombs == 19);
		Phone.waitUntil(() -> !c.bombDropping);
		assertFalse(t.locked);
		assertFalse(c.targetLocked);
		// The missile may miss, so the score is 1 only when t was hit, and each point counts as a
		// kill.
		assertEquals(t.hit ? 1 : 0, c.score);
		assertEquals(c.score, c.killCount);
	}

	@Test
	public void enemyShotCostsTwoHealthUnlessDodgedAndEmptyHealthEndsTheGame() throws Exception
	{
		Phone.fly(0);
		BattleCanvas c = Phone.canvas;
		// Picks a target with direction below 5 and posY from 0 to 29; sole then seeds both attack
		// draws to 0.
		Target t = Phone.target(o -> o.direction < 5 && o.posY >= 0 && o.posY < 30);
		sole(t, 0);
		int health = c.health;
		Phone.waitUntil(() -> c.shooting && t.attacking);
		// Moving shotStart back 2001 ms lets the shot's time run out at the next frame with no
		// dodge, which costs 2 health.
		Phone.run(() -> c.shotStart -= 2001);
		Phone.waitUntil(() -> !c.shooting);
		assertEquals(health - 2, c.health);

		Target dodged = Phone.target(o -> o.direction < 5 && o.posY >= 0 && o.posY < 30);
		sole(dodged, 0);
		Phone.waitUntil(() -> c.shooting && dodged.attacking);
		// Holding KEY_4 long while the shot is under way dodges it, so health stays at the value
		// the first shot left.
		hold(BattleCanvas.KEY_4, () -> c.key4Time -= 501);
		Phone.waitUntil(() -> !c.shooting);
		assertEquals(health - 2, c.health);

		Target last = Phone.target(o -> o.direction < 5 && o.posY >= 0 && o.posY < 30);
		sole(last, 0);
		// With 2 health, one undodged shot empties it and the game goes to STATE_13.
		Phone.run(() -> c.health = 2);
		Phone.waitUntil(() -> c.shooting && last.attacking);
		Phone.run(() -> c.shotStart -= 2001);
		Phone.waitUntil(() -> c.gameState == BattleCanvas.STATE_13);
	}

	@Test
	public void enemyMissileCostsFourHealthUnlessThreeKeysAreHeld() throws Exception
	{
		Phone.fly(2);
		BattleCanvas c = Phone.canvas;
		Target t = Phone.target(o -> o.posX > 0 && o.posX < 80);
		// In the arcade the attack draws are seeded to 10 instead, and the target is one with posX
		// from 1 to 79.
		sole(t, 10);
		int health = c.health;
		Phone.waitUntil(() -> c.bombing && t.missileFired);
		// Moving bombStart back 5001 ms lets the missile run out at the next frame, costing 4
		// health.
		Phone.run(() -> c.bombStart -= 5001);
		Phone.waitUntil(() -> !c.bombing);
		assertEquals(health - 4, c.health);

		Target dodged = Phone.target(o -> o.posX > 0 && o.posX < 80);
		sole(dodged, 10);
		Phone.waitUntil(() -> c.bombing && dodged.missileFired);
		hold(BattleCanvas.KEY_2, () -> c.key2Time -= 501);
		hold(BattleCanvas.KEY_4, () -> c.key4Time -= 501);
		// Two of the three long holds are not enough: the missile stays under way until KEY_6
		// follows.
		assertTrue(c.bombing);
		hold(BattleCanvas.KEY_6, () -> c.key6Time -= 501);
		Phone.waitUntil(() -> !c.bombing);
		assertEquals(health - 4, c.health);
	}

	@Test
	public void flightRulesBoundSpeedCountTheClockAndEndTheGameOnFuelOrHeight() throws Exception
	{
		Phone.fly(0);
		BattleCanvas c = Phone.canvas;
		// From 797, three frames of KEY_7 leave the speed at 800, its top; from 303, three frames
		// of KEY_9 leave it at 300, its bottom.
		Phone.run(() -> c.speed = 797);
		Phone.press(BattleCanvas.KEY_7);
		Phone.frames(3);
		Phone.release(BattleCanvas.KEY_7);
		assertEquals(800, c.speed);
		Phone.run(() -> c.speed = 303);
		Phone.press(BattleCanvas.KEY_9);
		Phone.frames(3);
		Phone.release(BattleCanvas.KEY_9);
		assertEquals(300, c.speed);

		Phone.waitUntil(() -> c.ammo == 1);
		int seconds = c.seconds;
		// With lastTick zeroed, the next frame counts the clock down.
		Phone.run(() -> c.lastTick = 0);
		Phone.frames(1);
		assertTrue(c.seconds < seconds);

		// Both fuel and its timer are zeroed, so the next fuel step finds the tank empty and ends
		// the game.
		Phone.run(() -> {
			c.fuel = 0;
			c.fuelTimer = 0;
		});
		Phone.waitUntil(() -> c.gameState == BattleCanvas.STATE_13);

		// A second flight checks the other ending, a dive below the lowest height.
		Phone.fly(0);
		Phone.crash();
	}

	@Test
	public void pauseStopsTheFrameAndOptionsAndResumingTheAppComeBackToTheFlight() throws Exception
	{
		Phone.fly(0);
		BattleCanvas c = Phone.canvas;
		Phone.key(BattleCanvas.KEY_SOFT_RIGHT);
		// Soft right pauses, giving STATE_12.
		Phone.waitUntil(() -> c.gameState == BattleCanvas.STATE_12);
		byte step = c.lineStep;
		int seconds = c.seconds;
		// A zeroed lastTick would count the clock at the next frame, so an unchanged lineStep and
		// clock 300 ms later show that no frame ran.
		Phone.run(() -> c.lastTick = 0);
		Thread.sleep(300);
		assertEquals(step, c.lineStep);
		assertEquals(seconds, c.seconds);
		Phone.key(BattleCanvas.KEY_SOFT_RIGHT);
		Phone.frames(2);
		// Resuming runs frames again, and the zeroed lastTick now changes the clock.
		assertTrue(c.seconds != seconds);

		Phone.key(BattleCanvas.KEY_SOFT_LEFT);
		Phone.waitUntil(() -> Phone.current() == c.optionsMenu);
		// Options item 1 leads to the effects menu and item 2 to help, each returning to options;
		// item 0 returns to the flight, still in STATE_11.
		Phone.select(1);
		Phone.waitUntil(() -> Phone.current() == c.effectsMenu);
		Phone.select(0);
		Phone.waitUntil(() -> Phone.current() == c.optionsMenu);
		Phone.select(2);
		Phone.waitUntil(() -> Phone.current() == c.helpMenu);
		Phone.command(c.okCmd);
		Phone.waitUntil(() -> Phone.current() == c.optionsMenu);
		Phone.select(0);
		Phone.waitUntil(() -> Phone.current() == c);
		Phone.frames(1);
		assertEquals(BattleCanvas.STATE_11, c.gameState);

		MIDletAccess app = MIDletBridge.getMIDletAccess(Phone.midlet);
		// Pausing and restarting the app brings the flight back paused in STATE_12, and soft right
		// resumes it.
		app.pauseApp();
		app.startApp();
		Phone.waitUntil(() -> c.gameState == BattleCanvas.STATE_12);
		Phone.key(BattleCanvas.KEY_SOFT_RIGHT);
		Phone.frames(2);
		assertEquals(BattleCanvas.STATE_11, c.gameState);

		Phone.run(() -> {
			c.level = 3;
			c.bestLevel = 1;
		});
		Phone.key(BattleCanvas.KEY_SOFT_LEFT);
		Phone.waitUntil(() -> Phone.current() == c.optionsMenu);
		// Options item 3 quits to the main menu, and bestLevel rises from 1 to 2 with level 3 in
		// flight.
		Phone.select(3);
		Phone.waitUntil(() -> Phone.current() == c.mainMenu);
		assertEquals(2, c.bestLevel);
		assertSame(c.mainMenu, Phone.current());
	}
}
