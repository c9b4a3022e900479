/*
 * Plays missions through to their ends and checks what each end leads to and what it saves. The
 * ends covered are the briefing before a flight, the level-complete and promotion screens, the
 * ending after level 8, and the score screen of each play mode. The mission reached is kept as
 * text in record 3 of the store named by the empty string. restartWithNoMissionReached writes "0"
 * there and relaunches, so a test starts with no mission reached, and survive ends a flight by
 * running its clock out. Records outlast Phone.launch's restart in the same host, which lets tests
 * check what is read back at start.
 */
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MissionTest
{
	static String text(javax.microedition.lcdui.Form form)
	{
		// The cast assumes the form's first item is a StringItem.
		return ((StringItem)form.get(0)).getText();
	}

	static String reachedLevel() throws Exception
	{
		// Opened without creating it, so this throws if the game has not made the store yet.
		RecordStore store = RecordStore.openRecordStore("", false);
		String reached = new String(store.getRecord(3));
		store.closeRecordStore();
		return reached;
	}

	// Restarts the MIDlet on a record store that holds no mission reached.
	static void restartWithNoMissionReached() throws Exception
	{
		Phone.mainMenu();
		RecordStore store = RecordStore.openRecordStore("", false);
		// One byte, the text "0".
		store.setRecord(3, "0".getBytes(), 0, 1);
		store.closeRecordStore();
		Phone.launch();
	}

	// Runs the clock of the mission in flight out, to the level-complete screen.
	static void survive() throws Exception
	{
		BattleCanvas c = Phone.canvas;
		Phone.run(() -> {
			// With ammo and seconds zeroed and lastTick at zero, the next frame finds the clock
			// run out and shows STATE_20.
			c.ammo = 0;
			c.seconds = 0;
			c.lastTick = 0;
		});
		Phone.waitUntil(() -> c.gameState == BattleCanvas.STATE_20);
	}

	@Test
	public void campaignBriefingStartsTheFlightWhereTargetsSpawnAfterTheInterval() throws Exception
	{
		Phone.mainMenu();
		BattleCanvas c = Phone.canvas;
		Phone.select(0);
		Phone.waitUntil(() -> Phone.current() == c.playMenu);
		assertEquals(3, c.playMenu.size());
		Phone.select(0);
		Phone.waitUntil(() -> Phone.current() == c.missionForm);
		// Play item 0 briefs mission 1 with the second text of its missionTexts row.
		assertEquals(c.missionTexts[0][1], text(c.missionForm));
		Phone.command(c.confirmCmd);
		Phone.waitUntil(() -> c.gameState == BattleCanvas.STATE_11 && Phone.current() == c);
		assertEquals(1, c.level);
		// For the first frames no enemy or target exists; they appear only after the spawn
		// interval, as nothing here resets elapsedTicks.
		Phone.frames(3);
		assertNull(c.enemies[0]);
		assertTrue(c.activeTargets.isEmpty());
		Phone.waitUntil(() -> !c.activeTargets.isEmpty());
	}

	@Test
	public void levelEndSavesTheLevelAndBriefsTheNextOrPromotesOrEnds() throws Exception
	{
		restartWithNoMissionReached();
		Phone.fly(0);
		BattleCanvas c = Phone.canvas;
		// Surviving mission 1 briefs level 2 and saves "1" as the mission reached.
		survive();
		Phone.key(BattleCanvas.KEY_SOFT_LEFT);
		Phone.waitUntil(() -> Phone.current() == c.missionForm);
		assertEquals(2, c.level);
		assertEquals("1", reachedLevel());

		Phone.fly(0);
		// A score of 50 brings STATE_21, the promotion, before the briefing: level stays 2,
		// difficulty becomes 1 and bombs 40.
		Phone.run(() -> c.score = 50);
		survive();
		Phone.key(BattleCanvas.KEY_SOFT_LEFT);
		Phone.waitUntil(() -> c.gameState == BattleCanvas.STATE_21);
		Phone.key(BattleCanvas.KEY_SOFT_LEFT);
		Phone.waitUntil(() -> Phone.current() == c.missionForm);
		assertEquals(2, c.level);
		assertEquals(1, c.difficulty);
		assertEquals(40, c.bombs);

		Phone.fly(0);
		// From level 8, survival shows the ending form with storyText instead of a briefing, with
		// or without the promotion screen before it.
		Phone.run(() -> c.level = 8);
		survive();
		Phone.key(BattleCanvas.KEY_SOFT_LEFT);
		Phone.waitUntil(() -> Phone.current() == c.endingForm);
		assertEquals(BattleCanvas.storyText, text(c.endingForm));

		Phone.fly(0);
		Phone.run(() -> {
			c.level = 8;
			c.score = 50;
		});
		survive();
		Phone.key(BattleCanvas.KEY_SOFT_LEFT);
		Phone.waitUntil(() -> c.gameState == BattleCanvas.STATE_21);
		Phone.key(BattleCanvas.KEY_SOFT_LEFT);
		Phone.waitUntil(() -> Phone.current() == c.endingForm);
		assertEquals(BattleCanvas.storyText, text(c.endingForm));
	}

	@Test
	public void missionSelectListsTheMissionsReachedAfterARestart() throws Exception
	{
		restartWithNoMissionReached();
		Phone.mainMenu();
		BattleCanvas fresh = Phone.canvas;
		Phone.select(0);
		Phone.waitUntil(() -> Phone.current() == fresh.playMenu);
		Phone.select(1);
		Phone.waitUntil(() -> Phone.current() == fresh.playMenu);
		// With "0" saved, mission select leaves the play menu on show and sets STATE_14.
		assertEquals(BattleCanvas.STATE_14, fresh.gameState);

		Phone.fly(0);
		survive();
		Phone.key(BattleCanvas.KEY_SOFT_LEFT);
		Phone.waitUntil(() -> Phone.current() == fresh.missionForm);
		// The restart reads the saved "1": bestLevel is 1 and the mission list has one item, which
		// briefs and flies level 1 in playMode 1.
		Phone.launch();
		BattleCanvas c = Phone.canvas;
		assertEquals(1, c.bestLevel);
		Phone.mainMenu();
		Phone.select(0);
		Phone.waitUntil(() -> Phone.current() == c.playMenu);
		Phone.select(1);
		Phone.waitUntil(() -> Phone.current() == c.levelMenu);
		assertEquals(1, c.levelMenu.size());
		Phone.select(0);
		Phone.waitUntil(() -> Phone.current() == c.missionForm);
		Phone.command(c.confirmCmd);
		Phone.waitUntil(() -> c.gameState == BattleCanvas.STATE_11 && Phone.current() == c);
		assertEquals(1, c.level);
		assertEquals(1, c.playMode);
	}

	@Test
	public void arcadeFliesLevelFourWithNoClockNorFuelUntilHeightEndsIt() throws Exception
	{
		Phone.fly(2);
		BattleCanvas c = Phone.canvas;
		// The arcade starts at level 4.
		assertEquals(4, c.level);
		Phone.run(() -> {
			c.lastTick = 0;
			c.fuelTimer = 0;
		});
		// Even with lastTick and fuelTimer zeroed, three frames leave the clock and ammo at 0 and
		// fuel at 24, so the arcade counts neither.
		Phone.frames(3);
		assertEquals(0, c.seconds);
		assertEquals(0, c.ammo);
		assertEquals(24, c.fuel);
		assertEquals(BattleCanvas.STATE_11, c.gameState);
		Phone.crash();
	}

	@Test
	public void gameOverLeadsToTheScoreScreenOfTheModePlayedAndArcadeSavesNoMission() throws Exception
	{
		restartWithNoMissionReached();
		Phone.fly(0);
		BattleCanvas c = Phone.canvas;
		Phone.crash();
		Phone.key(BattleCanvas.KEY_SOFT_LEFT);
		// A campaign game over leads to STATE_26.
		Phone.waitUntil(() -> c.gameState == BattleCanvas.STATE_26);

		Phone.fly(2);
		Phone.crash();
		Phone.key(BattleCanvas.KEY_SOFT_LEFT);
		// An arcade game over leads to STATE_27 and then the main menu, and record 3 keeps "0".
		Phone.waitUntil(() -> c.gameState == BattleCanvas.STATE_27);
		Phone.key(BattleCanvas.KEY_SOFT_LEFT);
		Phone.waitUntil(() -> Phone.current() == c.mainMenu);
		assertEquals("0", reachedLevel());

		Phone.fly(0);
		survive();
		Phone.key(BattleCanvas.KEY_SOFT_LEFT);
		Phone.waitUntil(() -> Phone.current() == c.missionForm);
		// Once mission 1 is saved, a game over in a mission chosen from the list returns to that
		// list.
		Phone.fly(1);
		Phone.crash();
		Phone.key(BattleCanvas.KEY_SOFT_LEFT);
		Phone.waitUntil(() -> Phone.current() == c.levelMenu);
	}
}
