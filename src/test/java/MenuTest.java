/*
 * Checks the menu screens of the real MIDlet: language choice, main menu wrapping, the sound
 * switch and its save record, instructions paging, the About text, the buy dialogs set by JAD
 * lines, exit, level select unlocked by a save or a keypad code, and hiding the canvas. The save
 * helpers read and rewrite record 1 of the "save" record store, and restart keeps that store, so a
 * test can write a save and then start the game again to see it read. Screens and menu items are
 * compared as the game's numbers and word ids.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The menu jobs, driven from the start screens with the keys the game maps. */
public class MenuTest
{
	/**
	 * The address is only looked for in the emulator's log, where the device's request to open it
	 * shows up.
	 */
	static final String URL = "http://localhost/cod3le-shop";

	/**
	 * Each variant gets its own file name, so both JADs can sit beside the built one.
	 */
	static String buyJad(boolean buyOnExit) throws Exception
	{
		return Game.jad(buyOnExit ? "buy-on-exit" : "buy", "HandsOn_Buy_URL: " + URL,
				"HandsOn_BuyOnExit: " + (buyOnExit ? "yes" : "no"));
	}

	static byte[] save() throws Exception
	{
		// Opening with false does not create the store, so this throws if the game has not written
		// a save yet.
		RecordStore rs = RecordStore.openRecordStore("save", false);
		try
		{
			return rs.getRecord(1);
		}
		finally
		{
			// Closing in finally keeps the store's open count balanced even when getRecord throws.
			rs.closeRecordStore();
		}
	}

	static void writeSave(byte... data) throws Exception
	{
		// Deleting first makes the new record record 1; deleteRecordStore throws on a missing
		// store, and these tests call this only after a start that wrote the default save.
		RecordStore.deleteRecordStore("save");
		RecordStore rs = RecordStore.openRecordStore("save", true);
		// With no bytes the store is left without records, which the game reads as an empty save.
		if (data.length > 0)
			rs.addRecord(data, 0, data.length);
		rs.closeRecordStore();
	}

	/** Selects in a buy dialog: the MIDlet asks the device to open the URL and ends. */
	static void selectRequestsTheUrlAndEnds(Game game)
	{
		// Clearing the log first means that a URL found below came from this selection.
		Game.log.clear();
		game.press('5');
		game.waitForEnd(3000);
		game.waitFor("the URL request", 3000, () -> Game.log.toString().contains(URL));
	}

	int language(Game game) { return ((Number) game.get("GameScreen", "languageIndex")).intValue(); }

	@Test
	public void languageScreenWrapsAndLoadsTheChosenWordList()
	{
		Game game = Game.toLanguageScreen(Game.JAD);
		// From English at index 0, 2 wraps to 5 and 8 wraps back to 0, so the list holds six
		// languages; one more 8 gives index 1, whose words are checked in French.
		game.press('2');
		assertEquals(5, language(game));
		game.press('8');
		assertEquals(0, language(game));
		game.press('8');
		assertEquals(1, language(game));
		game.press('5');
		game.waitFor("main menu", 3000, () -> game.screen() == 1);
		assertEquals("Menu principal", game.word(0));
		assertEquals("Jouer", game.word(1));
	}

	@Test
	public void languageScreenLeftSoftKeyShowsTheCreditsAndEnds()
	{
		Game game = Game.toLanguageScreen(Game.JAD);
		// The credits stay about three seconds before the MIDlet ends; 2900 ms leaves room for
		// timer jitter.
		long start = System.currentTimeMillis();
		game.press(Game.SOFT_LEFT);
		assertEquals(20, game.screen());
		assertEquals(Boolean.TRUE, game.get("GameScreen", "showingCredits"));
		game.waitForEnd(6000);
		assertTrue(System.currentTimeMillis() - start > 2900);
	}

	@Test
	public void languageScreenLeftSoftKeyDoesNothingWithBuyOnExit() throws Exception
	{
		Game game = Game.toLanguageScreen(buyJad(true));
		game.press(Game.SOFT_LEFT);
		// Ten frames give the key time to act; the screen and the running MIDlet show that it did
		// not.
		game.frames(10);
		assertEquals(23, game.screen());
		assertTrue(game.running());
	}

	@Test
	public void mainMenuWrapsAtBothEndsAndHasNoBuyEntryWithoutAUrl() throws Exception
	{
		// BuyOnExit alone, without a buy URL, gives no buy item (88) and leaves buyOnExit false,
		// so the menu has five items and the cursor wraps 0 to 4 and back.
		Game game = Game.toMainMenu(Game.jad("no-url", "HandsOn_BuyOnExit: yes"));
		assertArrayEquals(new int[] {1, 79, 73, 74, 2}, game.menuItems());
		assertEquals(Boolean.FALSE, game.get("cod3le", "buyOnExit"));
		game.press('2');
		assertEquals(4, game.cursor());
		game.press('8');
		assertEquals(0, game.cursor());
		game.press('8');
		assertEquals(1, game.cursor());
	}

	@Test
	public void soundFlipsTheMusicAndIsReadBackByTheNextStart() throws Exception
	{
		Game game = Game.toMainMenu(Game.JAD);
		// Menu music starts some time after the main menu shows, hence the wait.
		game.waitFor("menu music", 5000, () -> game.music() != null);
		// 8 moves to the second item (79) and 5 opens the sound screen, whose first item reads 80
		// with sound on and 81 with it off.
		game.type("85");
		assertEquals(4, game.screen());
		assertEquals(80, game.menuItems()[0]);
		game.press('5');
		assertEquals(81, game.menuItems()[0]);
		assertNull(game.music());
		// The second save byte follows the switch: 0 with sound off, 1 with it on.
		assertArrayEquals(new byte[] {6, 0, 0}, save());
		game.press('5');
		assertEquals(80, game.menuItems()[0]);
		game.waitFor("menu music", 5000, () -> game.music() != null);
		assertArrayEquals(new byte[] {6, 1, 0}, save());
		// A third switch leaves sound off before Back returns to the main menu on the sound item,
		// so the restart below must read off from the save.
		game.press('5');
		game.press(Game.SOFT_LEFT);
		assertEquals(1, game.screen());
		assertEquals(1, game.cursor());

		Game again = game.restart();
		again.waitFor("language screen", 15000, () -> again.screen() == 23);
		assertEquals(Boolean.FALSE, again.get("GameScreen", "soundEnabled"));
		again.press('5');
		again.frames(10);
		assertNull(again.music());
	}

	@Test
	public void aMissingEmptyOrOtherVersionSaveResetsToSoundOnAndLevelZero() throws Exception
	{
		Game game = Game.toLanguageScreen(Game.JAD);
		// The first start writes the default save when none exists.
		assertArrayEquals("a missing save", new byte[] {6, 1, 0}, save());
		// A first byte of 5 is another version, which the next start replaces with the default.
		writeSave((byte) 5, (byte) 0, (byte) 3);
		Game second = game.restart();
		second.waitFor("language screen", 15000, () -> second.screen() == 23);
		assertArrayEquals("another version's save", new byte[] {6, 1, 0}, save());
		assertEquals(Boolean.TRUE, second.get("GameScreen", "soundEnabled"));
		// An empty store, with no record, is also replaced by the default.
		writeSave();
		Game third = second.restart();
		third.waitFor("language screen", 15000, () -> third.screen() == 23);
		assertArrayEquals("an empty save", new byte[] {6, 1, 0}, save());
	}

	@Test
	public void instructionsPageByWholePagesAndClampToAFullLastPage()
	{
		Game game = Game.toMainMenu(Game.JAD);
		// 8 twice moves to the third item (73), which opens the instructions.
		game.type("885");
		assertEquals(2, game.screen());
		int lines = ((Number) game.get("GameScreen", "totalLines")).intValue();
		int page = ((Number) game.get("GameScreen", "scrollStep")).intValue();
		// The text holds carriage returns as soft line breaks.
		assertTrue("soft line breaks", new String((byte[]) game.get("GameScreen", "textBytes")).indexOf('\r') > 0);
		// The Back label is drawn in white in the bottom-left strip, so more than ten white pixels
		// there show it.
		assertTrue("the Back label", whitePixels(game.screenshot(), 0, 188, 40, 202) > 10);
		assertTrue(lines + " lines", lines > page);
		// expected models each 8 as one page down, clamped so the last page is full: with 25 lines
		// and a page of 10 it goes 10, then 20 clamped to 15, where the loop stops.
		int expected = 0;
		do
		{
			game.press('8');
			expected += page;
			if (expected + page >= lines)
				expected = lines - page;
			assertEquals(expected, scroll(game));
		}
		while (expected < lines - page);
		// One more 8 at the end must leave the position where it is.
		game.press('8');
		assertEquals("the last page is full", lines - page, scroll(game));
		// 2 goes up a page at a time and stops at 0: from 15 it gives 5, then 0.
		while (expected > 0)
		{
			game.press('2');
			expected = Math.max(0, expected - page);
			assertEquals(expected, scroll(game));
		}
		game.press(Game.SOFT_LEFT);
		assertEquals(1, game.screen());
		assertEquals(2, game.cursor());
	}

	/**
	 * Counts pure white pixels in the half-open rectangle from x0,y0 up to x1,y1, with alpha
	 * masked off.
	 */
	static int whitePixels(BufferedImage shot, int x0, int y0, int x1, int y1)
	{
		int white = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((shot.getRGB(x, y) & 0xffffff) == 0xffffff)
					white++;
		return white;
	}

	int scroll(Game game) { return ((Number) game.get("GameScreen", "scrollPosition")).intValue(); }

	/** Calls a method of the game's menu font, drawing on an image of the screen's size. */
	static int font(Game game, String method, Object... args) throws Exception
	{
		// The first font of the game's fonts array is used; the first argument is always
		// overwritten with the Graphics of a new 176 by 204 image, so callers pass null there.
		Object font = Array.get(game.get("GameScreen", "fonts"), 0);
		args[0] = Image.createImage(176, 204).getGraphics();
		// Methods are matched by name only, taking the first declared method with that name.
		for (Method m : font.getClass().getDeclaredMethods())
			if (m.getName().equals(method))
			{
				m.setAccessible(true);
				return (Integer) m.invoke(font, args);
			}
		throw new AssertionError(method);
	}

	@Test
	public void menuFontSkipsScrolledLinesAndMeasuresEveryLineOfAnyText() throws Exception
	{
		Game game = Game.toMainMenu(Game.JAD);
		int lineHeight = ((Number) game.get("GameScreen", "lineHeight")).intValue();
		int left = Graphics.TOP | Graphics.LEFT, centre = Graphics.TOP | Graphics.HCENTER;
		// Scrolled one line, a Czech line with c-caron (U+010D) is skipped whole, leaving one line.
		assertEquals(lineHeight, font(game, "drawBytes", null, "A\u010d\nB".getBytes("UTF-8"), 0, 0, 176, 3 * lineHeight, lineHeight, left) & 0x3ff);
		int width = font(game, "drawString", null, "BB", 0, 0, left);
		assertTrue("width " + width, width > 0);
		// A text of several lines measures as its widest line, whichever line comes first.
		assertEquals(width, font(game, "drawString", null, "BB\nB", 0, 0, left));
		assertEquals(width, font(game, "drawString", null, "B\nBB", 0, 0, left));
		// Neither character is in the font's tables, so both take the same fallback width.
		assertEquals(font(game, "drawString", null, "\u0159", 88, 0, centre), font(game, "drawString", null, "\u00ff", 88, 0, centre));
	}

	@Test
	public void aboutShowsTheVersionAndShortTextClosesAfterThreeSeconds()
	{
		Game game = Game.toMainMenu(Game.JAD);
		// From the first item, 2 wraps to the fifth and a second 2 reaches About (74) at index 3.
		game.type("22");
		long shown = System.currentTimeMillis();
		game.press('5');
		assertEquals(5, game.screen());
		String text = new String((byte[]) game.get("GameScreen", "textBytes"));
		// The text starts with the version, then a blank line.
		assertTrue(text, text.startsWith("Version 1.0.0\n\nProgramming"));
		// Short text closes by itself after about three seconds, leaving the cursor on About;
		// reopened, it closes at once with Back.
		game.waitFor("main menu", 5000, () -> game.screen() == 1);
		assertTrue(System.currentTimeMillis() - shown > 2900);
		assertEquals(3, game.cursor());
		game.press('5');
		game.press(Game.SOFT_LEFT);
		assertEquals(1, game.screen());
		assertEquals(3, game.cursor());
	}

	@Test
	public void aboutScrollsLongTextAndClosesOneLinePastItsEnd()
	{
		Game game = Game.toLanguageScreen(Game.JAD);
		// 8 then 5 choose French, whose About text is taller than the text area.
		game.type("85");
		game.waitFor("main menu", 3000, () -> game.screen() == 1);
		game.type("225");
		assertEquals(5, game.screen());
		int lineHeight = ((Number) game.get("GameScreen", "lineHeight")).intValue();
		// overflow is the text's height past the area, for example 20 lines of 10 px over a 150 px
		// area give 50.
		int overflow = ((Number) game.get("GameScreen", "totalLines")).intValue() * lineHeight
				- ((Number) game.get("GameScreen", "contentHeight")).intValue();
		assertTrue("long text", overflow > 0);
		int[] last = new int[1];
		// The last scrollOffset seen while About shows must be past the overflow by at most one
		// line plus 2 px, since it is sampled every 20 ms.
		game.waitFor("main menu", 15000, () -> {
			if (game.screen() == 5)
				last[0] = ((Number) game.get("GameScreen", "scrollOffset")).intValue();
			return game.screen() == 1;
		});
		assertTrue(last[0] + " after " + overflow, last[0] > overflow && last[0] <= overflow + lineHeight + 2);
		assertEquals(3, game.cursor());
	}

	@Test
	public void buyEntryShowsTheDialogWhoseSelectRequestsTheUrl() throws Exception
	{
		Game game = Game.toMainMenu(buyJad(false));
		// With a buy URL the buy item (88) comes before exit, giving six items; 2, 2 then 5 reach
		// it from the first item.
		assertArrayEquals(new int[] {1, 79, 73, 74, 88, 2}, game.menuItems());
		game.type("225");
		assertEquals(9, game.screen());
		game.press(Game.SOFT_LEFT);
		assertEquals(1, game.screen());
		assertEquals(4, game.cursor());
		game.press('5');
		assertEquals(9, game.screen());
		selectRequestsTheUrlAndEnds(game);
	}

	@Test
	public void exitAsksStartingOnNoAndYesShowsTheCreditsAndEnds()
	{
		Game game = Game.toMainMenu(Game.JAD);
		// 2 wraps to exit, whose dialog opens on No (cursor 1); No, and Back, both return to the
		// main menu on the exit item.
		game.type("25");
		assertEquals(6, game.screen());
		assertEquals(1, game.cursor());
		game.press('5');
		assertEquals(1, game.screen());
		assertEquals(4, game.cursor());
		game.press('5');
		game.press(Game.SOFT_LEFT);
		assertEquals(1, game.screen());
		assertEquals(4, game.cursor());
		// 5 reopens the question and 2 moves to Yes.
		game.type("52");
		Game.log.clear();
		long start = System.currentTimeMillis();
		game.press('5');
		assertEquals(20, game.screen());
		game.waitForEnd(6000);
		assertTrue(System.currentTimeMillis() - start > 2900);
		// Without a buy URL, ending must not ask the device to open any URL.
		assertFalse(Game.log.toString().contains("handle the following URL"));
	}

	@Test
	public void exitWithBuyOnExitOffersTheUrlAndEndsByItself() throws Exception
	{
		Game game = Game.toMainMenu(buyJad(true));
		// 2 and 5 open exit, 2 and 5 choose Yes, and with buy-on-exit that opens buy dialog 10
		// instead of ending.
		game.type("2525");
		assertEquals(10, game.screen());
		selectRequestsTheUrlAndEnds(game);

		// A second session leaves the dialog alone: it ends the MIDlet after more than 2.5 s with
		// no URL request.
		Game again = Game.toMainMenu(buyJad(true));
		again.type("2525");
		Game.log.clear();
		long shown = System.currentTimeMillis();
		again.waitForEnd(6000);
		assertTrue(System.currentTimeMillis() - shown > 2500);
		assertFalse(Game.log.toString().contains(URL));
	}

	@Test
	public void playStartsLevelZeroUntilTheSaveUnlocksLevelSelect() throws Exception
	{
		Game game = Game.toMainMenu(Game.JAD);
		// With no level reached past the first, play goes straight to loading screen 12 for level
		// 0.
		game.press('5');
		assertEquals(12, game.screen());
		assertEquals(0, ((Number) game.get("GameScreen2", "level")).intValue());
		// The written save reaches level 2, so after restart play opens level select (3) with
		// three levels.
		writeSave((byte) 6, (byte) 1, (byte) 2);

		Game again = game.restart();
		again.waitFor("language screen", 15000, () -> again.screen() == 23);
		again.press('5');
		again.waitFor("main menu", 3000, () -> again.screen() == 1);
		again.press('5');
		assertEquals(3, again.screen());
		assertArrayEquals(new int[] {66, 67, 68}, again.menuItems());
		again.press(Game.SOFT_LEFT);
		assertEquals(1, again.screen());
		// 5 opens level select, 8 twice moves to the third level and 5 starts it.
		again.type("5885");
		assertEquals(12, again.screen());
		assertEquals(2, ((Number) again.get("GameScreen2", "level")).intValue());
	}

	@Test
	public void keypadCodeUnlocksAllFiveLevels()
	{
		Game game = Game.toMainMenu(Game.JAD);
		// The code is typed on the main menu, and level select then lists all five levels.
		game.type("*7964#13");
		game.press('5');
		assertEquals(3, game.screen());
		assertArrayEquals(new int[] {66, 67, 68, 69, 70}, game.menuItems());
	}

	@Test
	public void hidingTheCanvasOverAMenuStopsTheSoundAndShowsTheBackMenu()
	{
		Game game = Game.toLanguageScreen(Game.JAD);
		Displayable canvas = game.canvas();
		game.hide();
		game.show(canvas);
		game.frames(3);
		// Hiding and showing the canvas on the language screen leaves that screen as it was.
		assertEquals(23, game.screen());
		game.press('5');
		game.waitFor("menu music", 5000, () -> game.music() != null);
		game.hide();
		// Over the main menu, hiding stops the music, and showing again brings up screen 14 with a
		// single item (78), whose selection returns to the menu and its music.
		game.waitFor("the music to stop", 3000, () -> game.music() == null);
		game.show(canvas);
		game.frames(3);
		assertEquals(14, game.screen());
		assertArrayEquals(new int[] {78}, game.menuItems());
		game.press('5');
		assertEquals(1, game.screen());
		game.waitFor("menu music", 5000, () -> game.music() != null);
	}
}
