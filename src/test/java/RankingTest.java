/*
 * Checks the local high-score tables and the upload of a score over HTTP. Each table is one record
 * of six ten-character rows, a three-digit score then a seven-character name, with EMPTY_ROW for a
 * free place. Record 1 serves the campaign and record 2 the arcade, as scoreScreen's two modes
 * show. A game over with a score leads to the mode menu: item 0 saves locally under a name, and
 * item 1 uploads with a name and password. enter fills the name form for either. Uploads go
 * through the http.proxyHost and http.proxyPort properties, pointed at a port with no listener, at
 * a hand-written socket that answers badly, or at RankingServer.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class RankingTest
{
	/**
	 * Score 000 and a name of seven dashes, the row of an empty place.
	 */
	static final String EMPTY_ROW = "000-------";

	static void table(int record, String rows) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("", false);
		// Overwrites the whole record with rows, which must be ASCII so that its length in chars
		// equals its bytes.
		store.setRecord(record, rows.getBytes(), 0, rows.length());
		store.closeRecordStore();
	}

	static String table(int record) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("", false);
		String rows = new String(store.getRecord(record));
		store.closeRecordStore();
		return rows;
	}

	// Plays play menu item playItem to a game over with score, then leaves its score screen.
	static void scoreScreen(int playItem, int score) throws Exception
	{
		Phone.fly(playItem);
		Phone.run(() -> Phone.canvas.score = score);
		Phone.crash();
		Phone.key(BattleCanvas.KEY_SOFT_LEFT);
		// The campaign's score screen is STATE_26 and the arcade's is STATE_27; soft left then
		// leaves it.
		Phone.waitUntil(() -> Phone.canvas.gameState == (playItem == 0 ? BattleCanvas.STATE_26 : BattleCanvas.STATE_27));
		Phone.key(BattleCanvas.KEY_SOFT_LEFT);
	}

	// Types user, and password where the form has its field, into the name form and confirms.
	static void enter(String user, String password) throws Exception
	{
		BattleCanvas c = Phone.canvas;
		Phone.waitUntil(() -> Phone.current() == c.nameForm);
		Phone.run(() -> {
			c.nameField.setString(user);
			// The name form has a password field only for uploads, so local saves pass null.
			if (password != null)
				c.passwordField.setString(password);
		});
		Phone.command(c.confirmCmd);
	}

	@Test
	public void highScoreIsKeptAtItsPlaceUnderAValidName() throws Exception
	{
		Phone.mainMenu();
		BattleCanvas c = Phone.canvas;
		// Table 1 holds 50 by abc and 20 with no name, then four empty rows.
		table(1, "050abc    020-------" + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW);
		scoreScreen(0, 42);
		Phone.waitUntil(() -> Phone.current() == c.modeMenu);
		assertEquals(2, c.modeMenu.size());
		Phone.select(0);
		// "a b" holds a space and is refused: the game goes to uploadForm, and uploadCmd there
		// returns to the name form for another try.
		enter("a b", null);
		assertEquals(1, c.nameForm.size());
		Phone.waitUntil(() -> Phone.current() == c.uploadForm);
		Phone.command(c.uploadCmd);
		enter("ace", null);
		Phone.waitUntil(() -> Phone.current() == c.mainMenu);
		// 42 goes in below 50 and above 20, with "ace" padded to seven characters, and the last
		// empty row drops off to keep six.
		assertEquals("050abc    042ace    020-------" + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW, table(1));

		table(2, EMPTY_ROW + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW);
		scoreScreen(2, 7);
		Phone.select(0);
		enter("pilot_", null);
		Phone.waitUntil(() -> Phone.current() == c.mainMenu);
		// Score 7 in the empty arcade table takes the first place; "pilot_" is accepted and padded
		// with one space.
		assertEquals("007pilot_ " + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW, table(2));

		// A score of 0 skips the mode menu and goes straight to the main menu.
		scoreScreen(0, 0);
		Phone.waitUntil(() -> Phone.current() == c.mainMenu);
	}

	@Test
	public void rankingsShowEachTableInOrder() throws Exception
	{
		Phone.mainMenu();
		BattleCanvas c = Phone.canvas;
		table(1, "090ace    050bob    " + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW);
		table(2, "007zed    " + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW);
		Phone.select(3);
		Phone.waitUntil(() -> Phone.current() == c.slotMenu);
		// The slot menu offers the two tables.
		assertEquals(2, c.slotMenu.size());
		Phone.select(0);
		Phone.waitUntil(() -> c.gameState == BattleCanvas.STATE_19 && Phone.current() == c);
		// Each row is split into its three-digit score and seven-character name, so empty places
		// show "000" and dashes.
		assertArrayEquals(new String[] { "090", "050", "000", "000", "000", "000" }, c.rankingScores);
		assertArrayEquals(new String[] { "ace    ", "bob    ", "-------", "-------", "-------", "-------" }, c.rankingNames);
		// Soft right leaves the table for the slot menu, and slotBackCmd later leaves that for the
		// main menu.
		Phone.key(BattleCanvas.KEY_SOFT_RIGHT);
		Phone.waitUntil(() -> Phone.current() == c.slotMenu);
		Phone.select(1);
		Phone.waitUntil(() -> c.gameState == BattleCanvas.STATE_19 && Phone.current() == c);
		assertEquals("007", c.rankingScores[0]);
		assertEquals("zed    ", c.rankingNames[0]);
		Phone.key(BattleCanvas.KEY_SOFT_RIGHT);
		Phone.waitUntil(() -> Phone.current() == c.slotMenu);
		Phone.command(c.slotBackCmd);
		Phone.waitUntil(() -> Phone.current() == c.mainMenu);
	}

	static int freePort() throws Exception
	{
		// Binds port 0 to get a port the system picks and closes it on return, so nothing listens
		// there afterwards.
		try (ServerSocket free = new ServerSocket(0))
		{
			return free.getLocalPort();
		}
	}

	@Test
	public void uploadThatReachesNoServerOrBreaksOffShowsTheFailureAndReturnsToTheModeMenu() throws Exception
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The proxy points at the free port, so the upload's connection is refused and
		// uploadResult holds only RESULT_FAILED.
		System.setProperty("http.proxyPort", Integer.toString(freePort()));
		Phone.mainMenu();
		BattleCanvas c = Phone.canvas;
		table(1, EMPTY_ROW + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW);
		scoreScreen(0, 10);
		Phone.select(1);
		enter("pilot3", "123456");
		Phone.waitUntil(() -> Phone.current() == c.uploadForm);
		assertArrayEquals(new String[] { RankingUploader.RESULT_FAILED }, c.uploadResult);
		Phone.command(c.uploadCmd);
		Phone.waitUntil(() -> Phone.current() == c.modeMenu);

		// a server whose answer breaks off after its first chunk
		try (ServerSocket broken = new ServerSocket(0))
		{
			broken.setSoTimeout(30000);
			System.setProperty("http.proxyPort", Integer.toString(broken.getLocalPort()));
			Phone.select(1);
			enter("pilot3", "123456");
			try (Socket s = broken.accept())
			{
				BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Reads the request up to the blank line that ends its headers. It then answers
				// with one four-byte chunk and closes without the final zero-length chunk.
				while (!request.readLine().isEmpty())
				{
				}
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\n1\n3\n\r\n".getBytes());
			}
		}
		Phone.waitUntil(() -> Phone.current() == c.uploadForm);
		assertArrayEquals(new String[] { RankingUploader.RESULT_FAILED }, c.uploadResult);
		Phone.command(c.uploadCmd);
		Phone.waitUntil(() -> Phone.current() == c.modeMenu);
	}

	@Test
	public void uploadedScoreShowsTheRankTheServerComputed() throws Exception
	{
		int port = freePort();
		RankingServer.main(new String[] { Integer.toString(port) });
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
		Phone.mainMenu();
		BattleCanvas c = Phone.canvas;
		table(1, EMPTY_ROW + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW + EMPTY_ROW);

		scoreScreen(0, 30);
		Phone.waitUntil(() -> Phone.current() == c.modeMenu);
		Phone.select(1);
		enter("pilot1", "12ab56");
		// The upload form has two items, name and password. "12ab56" is not all digits, which
		// RankingServer answers with "2", and the test only goes back to the mode menu.
		assertEquals(2, c.nameForm.size());
		Phone.waitUntil(() -> Phone.current() == c.uploadForm);
		Phone.command(c.uploadCmd);
		Phone.waitUntil(() -> Phone.current() == c.modeMenu);
		Phone.select(1);
		enter("pilot1", "123456");
		Phone.waitUntil(() -> Phone.current() == c.uploadForm);
		// The second entry of uploadResult is the rank: pilot1, alone, is first.
		assertEquals("1", c.uploadResult[1]);
		Phone.command(c.uploadCmd);
		Phone.waitUntil(() -> Phone.current() == c.mainMenu);

		scoreScreen(0, 20);
		Phone.waitUntil(() -> Phone.current() == c.modeMenu);
		Phone.select(1);
		enter("pilot2", "654321");
		Phone.waitUntil(() -> Phone.current() == c.uploadForm);
		assertEquals(3, c.uploadResult.length);
		// pilot2's 20 is below pilot1's 30, so one higher score puts it second.
		assertEquals("2", c.uploadResult[1]);
		assertEquals("最高分 20", c.uploadResult[2]);
		Phone.command(c.uploadCmd);
		Phone.waitUntil(() -> Phone.current() == c.mainMenu);
	}
}
