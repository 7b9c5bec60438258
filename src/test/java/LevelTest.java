/*
 * Drives the real MIDlet through Game from its menus into the levels and checks level state read
 * by reflection. The tests cover the loading steps and starting lives and grenades of the first
 * level, finishing that level by hand and the save it writes, running all five levels with the
 * language-screen code, and level select built from a written save. Each test starts its own
 * session through Game.toMainMenu or toLanguageScreen. Each level-entering test gates on playing
 * or waitForLevel before it reads level fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** The level data: loading, playing a level to its end, every level's script, level select. */
public class LevelTest
{
	/**
	 * A level counts as playing only with state 2 and paused false, so a level behind the in-game
	 * menu does not pass.
	 */
	static boolean playing(Game game) { return game.playInt("state") == 2 && !((Boolean) game.get("GameScreen2", "paused")); }

	static void waitForLevel(Game game, int level)
	{
		// Loading a level can take several seconds, hence the 15 s limit; the two frames after it
		// let the level run before callers read its arrays.
		game.waitFor("level " + level, 15000, () -> playing(game) && game.playInt("level") == level);
		game.frames(2);
	}

	@Test
	public void playShowsTheLoadingBarThenLevelOneWithThreeLivesAndGrenades()
	{
		Game game = Game.toMainMenu(Game.JAD);
		game.press('5');
		assertEquals(12, game.screen());
		assertEquals("Mission 1", game.word(66));
		Set<Integer> steps = new TreeSet<>();
		// The condition also samples loadStep on each 20 ms poll, so only some of the steps are
		// caught; the assertion below asks for more than three distinct values, one of them 8.
		game.waitFor("level 1", 15000, () -> {
			steps.add(((Number) game.get("GameScreen", "loadStep")).intValue());
			return playing(game);
		});
		assertTrue(steps.toString(), steps.size() > 3 && steps.contains(8));
		game.frames(2);
		assertEquals(0, game.playInt("level"));
		assertArrayEquals("placed by the script", new int[] {80, 720}, game.player());
		assertEquals(3, game.playInt("lives"));
		assertEquals(3, game.playInt("grenades"));
		BufferedImage hud = game.screenshot();
		// The life icons start at x 8 and are 8 px apart, so the third is read at 8 + 2 * 8 + 4 =
		// 28; the grenade icons count back from 168 by 6 px, so the third is at 168 - 18 + 2 =
		// 152. Masking with 0xffffff drops the alpha byte.
		assertEquals("third life icon", 0xe03030, hud.getRGB(8 + 2 * 8 + 4, 6) & 0xffffff);
		assertEquals("third grenade icon", 0x507030, hud.getRGB(168 - 3 * 6 + 2, 6) & 0xffffff);
	}

	@Test
	public void levelOneEndsAfterItsEnemyIsShotAndUnlocksLevelTwo() throws Exception
	{
		Game game = Game.toMainMenu(Game.JAD);
		game.press('5');
		waitForLevel(game, 0);
		game.readDialogue();
		game.hold('2', "the machine gun", 8000, () -> game.playInt("weaponType") == 1);
		game.hold('2', "the zone dialogue", 8000, () -> game.playInt("dialogueId") != -1);
		game.readDialogue();
		assertTrue("the segment", (Boolean) game.get("GameScreen2", "segmentActive"));
		// Fire is pressed at most 60 times, stopping as soon as the segment ends.
		for (int i = 0; i < 60 && (Boolean) game.get("GameScreen2", "segmentActive"); i++)
			game.press('5');
		assertEquals("segment finished", Boolean.FALSE, game.get("GameScreen2", "segmentActive"));
		assertEquals(3, game.playInt("lives"));
		game.hold('2', "the last dialogue", 15000, () -> game.playInt("dialogueId") != -1);
		game.readDialogue();
		waitForLevel(game, 1);
		// The save is read as version, sound flag and highest level reached, so 1 here means level
		// two is open.
		assertArrayEquals(new byte[] {6, 1, 1}, MenuTest.save());
	}

	@Test
	public void withTheCheatEveryLevelRunsToItsEndAndTheLastShowsTheEndScreen()
	{
		Game game = Game.toLanguageScreen(Game.JAD);
		// The keys are typed on the language screen; 2 and 5 then leave it for the main menu.
		game.type("##183**0");
		assertEquals(Boolean.TRUE, game.get("GameScreen2", "cheatUnlocked"));
		game.type("25");
		game.waitFor("main menu", 3000, () -> game.screen() == 1);
		game.type("55");
		waitForLevel(game, 0);
		Set<Integer> played = new TreeSet<>();
		int tileset2Ground = -1;
		long end = System.currentTimeMillis() + 120000;
		// Fire is pressed on every pass for up to two minutes until end screen 11 appears, and
		// each level seen while playing is recorded.
		while (game.screen() != 11 && System.currentTimeMillis() < end)
		{
			if (playing(game))
			{
				int level = game.playInt("level");
				played.add(level);
				// The -1 marker makes this check run once, on the first frame of level 3 that is
				// seen.
				if (level == 3 && tileset2Ground == -1)
				{
					assertEquals("bd2.dat", 8, ((byte[]) game.get("GameScreen2", "tileFlags"))[110]);
					// The pixel at 88,100 is the centre of the 176 by 204 screen.
					tileset2Ground = game.screenshot().getRGB(88, 100) & 0xffffff;
				}
			}
			game.press('5');
		}
		assertEquals(11, game.screen());
		assertEquals("[0, 1, 2, 3, 4]", played.toString());
		assertEquals("tileset_02 ground", 0x808078, tileset2Ground);
		game.waitFor("main menu", 8000, () -> game.screen() == 1);
		assertEquals(1, game.playInt("state"));
	}

	@Test
	public void levelSelectOffersEveryLevelReachedAndEachStarts() throws Exception
	{
		Game first = Game.toLanguageScreen(Game.JAD);
		// The save is written into the first session's record store; restart keeps that store, so
		// the new start reads level 4 as reached.
		MenuTest.writeSave((byte) 6, (byte) 1, (byte) 4);
		Game game = first.restart();
		game.waitFor("language screen", 15000, () -> game.screen() == 23);
		game.press('5');
		game.waitFor("main menu", 3000, () -> game.screen() == 1);
		// For each level, select opens level select, 8 moves down level times and 5 starts it; in
		// the in-game menu, 2 wraps to the last item, 5 asks, 2 moves from No to Yes and 5 quits.
		for (int level = 0; level < 5; level++)
		{
			game.press('5');
			assertArrayEquals(new int[] {66, 67, 68, 69, 70}, game.menuItems());
			for (int i = 0; i < level; i++)
				game.press('8');
			game.press('5');
			waitForLevel(game, level);
			game.readBriefing();
			game.press(Game.SOFT_RIGHT);
			assertEquals(13, game.screen());
			game.type("2525");
			game.waitFor("main menu", 3000, () -> game.screen() == 1 && game.playInt("state") == 1);
		}
	}
}
