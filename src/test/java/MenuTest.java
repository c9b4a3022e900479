/*
 * Walks the menus a player sees outside flight. The splash and loading states come before the
 * six-item main menu. The effects menu switches sound and vibration off, and the help, story and
 * credits screens each go back to the menu they came from. Each step acts through Phone and waits
 * for the display to change before the next check.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MenuTest
{
	@Test
	public void splashLoadingAndTitleGiveWayToTheSixItemMainMenu() throws Exception
	{
		Phone.launch();
		BattleCanvas canvas = Phone.canvas;
		assertEquals(BattleCanvas.STATE_0, canvas.gameState);
		long pressed = System.currentTimeMillis();
		Phone.key(Canvas.KEY_NUM5);
		Phone.waitUntil(() -> canvas.gameState == BattleCanvas.STATE_1);
		// The key must move the splash on within 1.5 s of the press.
		assertTrue(System.currentTimeMillis() - pressed < 1500);
		Phone.waitUntil(() -> canvas.gameState == BattleCanvas.STATE_2);
		// Loading ends on a List, which must be the main menu with its six items.
		Phone.waitUntil(() -> Phone.current() instanceof List);
		assertSame(canvas.mainMenu, Phone.current());
		assertEquals(6, canvas.mainMenu.size());
	}

	@Test
	public void effectsTurnSoundAndVibrationOff() throws Exception
	{
		Phone.mainMenu();
		BattleCanvas canvas = Phone.canvas;
		Phone.select(1);
		Phone.waitUntil(() -> Phone.current() == canvas.effectsMenu);
		// Effects item 1 turns sound off and item 3 turns vibration off, each going straight back
		// to the main menu.
		Phone.select(1);
		Phone.waitUntil(() -> Phone.current() == canvas.mainMenu);
		assertFalse(canvas.soundEnabled);
		Phone.select(1);
		Phone.waitUntil(() -> Phone.current() == canvas.effectsMenu);
		Phone.select(3);
		Phone.waitUntil(() -> Phone.current() == canvas.mainMenu);
		assertFalse(canvas.vibrateEnabled);
	}

	@Test
	public void helpStoryAndCreditsReturnWhereTheyCameFrom() throws Exception
	{
		Phone.mainMenu();
		BattleCanvas canvas = Phone.canvas;
		Phone.select(2);
		Phone.waitUntil(() -> Phone.current() == canvas.helpMenu);
		assertEquals(4, canvas.helpMenu.size());
		Phone.select(0);
		Phone.waitUntil(() -> Phone.current() == canvas.storyForm);
		// Help item 0 is the story form, whose first item shows introText.
		assertEquals(canvas.introText, ((StringItem)canvas.storyForm.get(0)).getText());
		Phone.command(canvas.okCmd);
		Phone.waitUntil(() -> Phone.current() == canvas.helpMenu);
		Phone.command(canvas.okCmd);
		Phone.waitUntil(() -> Phone.current() == canvas.mainMenu);
		Phone.select(4);
		Phone.waitUntil(() -> Phone.current() == canvas.creditsForm);
		// Credits are left with creditsCmd, not the okCmd the help screens use.
		Phone.command(canvas.creditsCmd);
		Phone.waitUntil(() -> Phone.current() == canvas.mainMenu);
	}
}
