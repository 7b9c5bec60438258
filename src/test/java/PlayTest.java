/*
 * Plays inside the levels by holding and pressing keys, then checks what the game keeps in its
 * actor arrays: walking and its bounds, shots against walls and sandbags, aiming, weapon pickups,
 * grenades and blasts, lives, script markers, dialogue, the in-game menu and hiding the canvas.
 * Positions are taken from actorX and actorY shifted right by 8 into pixels, and actors are found
 * by type number through Game.actors. toLevel unlocks level select with the keypad code, starts a
 * level and reads its briefing; walkTo and walkUntilStopped hold the direction keys, 2 toward
 * smaller y, 8 toward larger y, 4 toward smaller x and 6 toward larger x, while polling the
 * player's position.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** What a player does inside a level, driven by keys through the real MIDlet. */
public class PlayTest
{
	/** Starts the game, unlocks level select with the keypad code and reads the level's briefing. */
	static Game toLevel(String jad, int level)
	{
		Game game = Game.toMainMenu(jad);
		// The keypad code opens all five levels, so level select always shows and 8 moves down
		// level times.
		game.type("*7964#13");
		game.press('5');
		for (int i = 0; i < level; i++)
			game.press('8');
		game.press('5');
		LevelTest.waitForLevel(game, level);
		game.readBriefing();
		return game;
	}

	static int x(Game game) { return game.player()[0]; }

	static int y(Game game) { return game.player()[1]; }

	/**
	 * The tests read state 2 as walking, 3 as killed and 4 as aiming with the sight.
	 */
	static int playerState(Game game) { return game.actor("actorState", game.playInt("playerActor")); }

	/** Holds the key until the player stops moving, and returns where. */
	static int[] walkUntilStopped(Game game, int key)
	{
		// last starts at -1,-1, so the first poll never counts as stopped; after that, the player
		// counts as stopped when two frames pass with no change of position.
		int[] last = {-1, -1};
		game.hold(key, "the player to stop", 15000, () -> {
			int[] now = game.player();
			boolean stopped = now[0] == last[0] && now[1] == last[1];
			last[0] = now[0];
			last[1] = now[1];
			if (!stopped)
				game.frames(2);
			return stopped;
		});
		return last;
	}

	/** Walks along x, then along y, toward the point until the condition holds. */
	static void walkTo(Game game, int toX, int toY, String what, BooleanSupplier done)
	{
		// x is walked first, then y, each only when more than 2 px off and until within 2 px or
		// done; the final wait lets a looser done, such as the 5 px of arrived, settle.
		if (!done.getAsBoolean() && Math.abs(x(game) - toX) > 2)
			game.hold(x(game) < toX ? '6' : '4', what, 8000, () -> done.getAsBoolean() || Math.abs(x(game) - toX) <= 2);
		if (!done.getAsBoolean() && Math.abs(y(game) - toY) > 2)
			game.hold(y(game) < toY ? '8' : '2', what, 8000, () -> done.getAsBoolean() || Math.abs(y(game) - toY) <= 2);
		game.waitFor(what, 3000, done);
	}

	static BooleanSupplier arrived(Game game, int toX, int toY)
	{
		// Within 5 px on both axes.
		return () -> Math.abs(x(game) - toX) <= 5 && Math.abs(y(game) - toY) <= 5;
	}

	/** Level 2 up to its machine gun nest: the shotgun from the zone and the marker. */
	static void toMachineGunNest(Game game)
	{
		// Holding 2 until one zone actor (type 4) exists; then the shotgun pickup gives weapon 4,
		// the marker (type 7) appears and blocks the script, and walking onto it removes it.
		game.hold('2', "the zone", 5000, () -> game.actors(4).size() == 1);
		walkTo(game, 112, 640, "the shotgun", () -> game.playInt("weaponType") == 4);
		game.waitFor("the marker", 3000, () -> game.actors(7).size() == 1);
		assertTrue("the marker holds the script", (Boolean) game.get("GameScreen2", "scriptBlocked"));
		walkTo(game, 80, 592, "the marker", () -> game.actors(7).isEmpty());
	}

	/** Level 1 up to its segment: the machine gun picked up, the zone reached, the enemy in cover. */
	static int toEnemyInCover(Game game)
	{
		game.hold('2', "the machine gun", 8000, () -> game.playInt("weaponType") == 1);
		game.hold('2', "the zone", 8000, () -> game.playInt("dialogueId") != -1);
		game.readDialogue();
		// The enemy is type 50, and state 2 marks it as in cover.
		game.waitFor("the enemy in cover", 8000, () -> game.actors(50).size() == 1 && game.actor("actorState", game.actors(50).get(0)) == 2);
		return game.actors(50).get(0);
	}

	@Test
	public void walkingMovesThreePixelsAFrameInEightDirectionsUntilBlocked()
	{
		Game game = toLevel(Game.JAD, 0);
		assertArrayEquals(new int[] {80, 720}, game.player());
		game.press('4');
		// Each step of a frame is 3 px, so any press leaves a distance that is a multiple of 3.
		assertTrue("4 walks left", x(game) < 80 && (80 - x(game)) % 3 == 0 && y(game) == 720);
		int[][] diagonals = {{'7', -1, 1}, {'9', 1, 1}, {'3', 1, -1}, {'1', -1, -1}};
		for (int[] d : diagonals)
		{
			int[] from = game.player();
			game.press(d[0]);
			int dx = x(game) - from[0], dy = y(game) - from[1];
			// Each diagonal must move both axes in the given signs by the same multiple of 3.
			assertTrue((char) d[0] + " " + dx + "," + dy, dx * d[1] > 0 && dy * d[2] > 0 && Math.abs(dx) == Math.abs(dy) && dx % 3 == 0);
		}
		int[] right = walkUntilStopped(game, '6');
		// The sandbags at x 128 stop the player between 122 and 124.
		assertTrue("sandbags at x 128 stop it a step short: " + right[0], right[0] >= 122 && right[0] < 125);
		// Walking left to x 60 or less puts the player where the upward walk is clear.
		game.hold('4', "column 3", 5000, () -> x(game) <= 60);
		int bottomCamera = game.playInt("cameraY");
		int[] top = walkUntilStopped(game, '2');
		// The script's top bound at 560 stops the player between 564 and 566, and the camera
		// follows upward.
		assertTrue("the script's top bound at y 560: " + top[1], top[1] > 563 && top[1] <= 566);
		assertTrue("the camera follows", game.playInt("cameraY") < bottomCamera);
		int[] bottom = walkUntilStopped(game, '8');
		// The bottom bound at 768 stops the player between 762 and 764.
		assertTrue("the bottom bound at y 768: " + bottom[1], bottom[1] >= 762 && bottom[1] < 765);
	}

	@Test
	public void shotsStopAtWallsButFlyOverSandbags()
	{
		Game game = toLevel(Game.JAD, 0);
		game.hold('4', "column 2", 5000, () -> x(game) <= 40);
		walkUntilStopped(game, '2');
		// Walking up in column 2 stops below the wall at y 608 to 623.
		assertTrue("below the wall at y 608..623", y(game) >= 624 && y(game) < 640);
		game.press('5');
		assertTrue("the shot stops at the wall", lowestShot(game) >= 608);
		walkTo(game, 119, 742, "column 7 below the sandbags", arrived(game, 119, 742));
		walkTo(game, 137, 742, "column 8 below the sandbags", arrived(game, 137, 742));
		// 2 faces up before firing over the sandbags.
		game.press('2');
		game.press('5');
		assertTrue("the shot flies over the sandbags at y 720..735", lowestShot(game) < 720);
	}

	/** Follows the shots in flight until none is left and returns the highest point they reached. */
	static int lowestShot(Game game)
	{
		// lowest tracks the smallest y, the shot nearest the top, over every poll until no shot
		// (type 53) remains; with no shot seen it stays Integer.MAX_VALUE.
		int[] lowest = {Integer.MAX_VALUE};
		game.waitFor("the shots to end", 3000, () -> {
			List<Integer> shots = game.actors(53);
			for (int shot : shots)
				lowest[0] = Math.min(lowest[0], game.actor("actorY", shot) >> 8);
			return shots.isEmpty();
		});
		return lowest[0];
	}

	@Test
	public void fireAimsAtTheEnemyInItsConeKillsItAndPlaysTheSound()
	{
		Game game = toLevel(Game.JAD, 0);
		game.hold('2', "the machine gun", 8000, () -> game.playInt("weaponType") == 1);
		// Moving to x 92 or past puts the player at least 8 px off the enemy's x, so only an aimed
		// shot can hit.
		game.hold('6', "x 92", 5000, () -> x(game) >= 92);
		game.press('2');
		int enemy = toEnemyInCover(game);
		int enemyX = game.actor("actorX", enemy) >> 8;
		assertTrue("a straight shot would miss: " + enemyX, Math.abs(enemyX - x(game)) >= 8);
		Game.log.clear();
		game.press('5');
		List<Integer> shots = game.actors(53);
		assertFalse(shots.isEmpty());
		// The first shot's x velocity has the sign of the enemy's side, which shows it was aimed.
		assertTrue("aimed toward the enemy", Integer.signum(game.actor("actorVelX", shots.get(0))) == Integer.signum(enemyX - x(game)));
		game.waitFor("the segment to end", 5000, () -> !(Boolean) game.get("GameScreen2", "segmentActive"));
		// The sound shows either as the file request in the log or as SoundPlayer's currentSound
		// being 1.
		assertTrue("the sound effect", Game.log.toString().contains("/mg1.wav") || game.get("SoundPlayer", "currentSound").equals(1));
	}

	@Test
	public void machineGunBurstsSpreadWiderWhileFireIsHeld()
	{
		Game game = toLevel(Game.JAD, 0);
		game.hold('2', "the machine gun", 8000, () -> game.playInt("weaponType") == 1);
		// Holding fire with the machine gun builds burstStrength to 12 over at least four bursts;
		// both fall to 0 within six frames of release.
		game.hold('5', "a burst", 5000, () -> game.playInt("burstStrength") >= 12);
		assertTrue(game.playInt("burstCount") >= 4);
		game.frames(6);
		assertEquals(0, game.playInt("burstStrength"));
		assertEquals(0, game.playInt("burstCount"));
	}

	@Test
	public void pickupsChangeTheWeaponAndTheSightedWeaponAimsUntilFireIsHeldAgain()
	{
		Game game = toLevel(Game.JAD, 1);
		walkTo(game, 56, 720, "weapon 2", () -> game.playInt("weaponType") == 2);
		walkTo(game, 56, 591, "row 36", arrived(game, 56, 591));
		walkTo(game, 136, 591, "weapon 3", () -> game.playInt("weaponType") == 3);
		game.press('2');
		// Holding fire with weapon 3 switches to aiming with the sight at angle 0; 6 turns it into
		// 1 to 127 and 4 turns it back.
		game.hold('5', "aiming", 3000, () -> playerState(game) == 4);
		assertEquals(0, game.playInt("playerAngle"));
		game.press('6');
		int angle = game.playInt("playerAngle");
		assertTrue("6 turns the sight right: " + angle, angle > 0 && angle < 128);
		game.press('4');
		assertTrue("4 turns it back", game.playInt("playerAngle") < angle);
		// Holding fire again returns to walking, with the actor's angle snapped to a multiple of
		// 64.
		game.hold('5', "walking", 3000, () -> playerState(game) == 2);
		assertEquals("snapped to an eighth", 0, game.actor("actorAngle", game.playInt("playerActor")) % 64);

		walkTo(game, 112, 640, "weapon 4", () -> game.playInt("weaponType") == 4);
		game.press('2');
		game.press('5');
		// Weapon 4 fires three shots at once.
		assertEquals("three shots", 3, game.actors(53).size());
	}

	@Test
	public void shellsExplodeAtTheEdgeOfTheMap()
	{
		Game game = toLevel(Game.JAD, 4);
		game.hold('2', "weapon 5", 8000, () -> game.playInt("weaponType") == 5);
		// 4 faces left, so the shell (type 51) flies to the map's edge and becomes an explosion
		// (type 60).
		game.press('4');
		game.press('5');
		assertEquals("a shell", 1, game.actors(51).size());
		game.waitFor("its explosion", 5000, () -> game.actors(60).size() > 0);
		assertTrue(game.actors(51).isEmpty());
	}

	@Test
	public void grenadesAreThrownEveryThreeSecondsAndTheBlastKills()
	{
		Game game = toLevel(Game.JAD, 0);
		int enemy = toEnemyInCover(game);
		assertEquals(3, game.playInt("grenades"));
		// Each throw takes a grenade and makes a grenade actor (type 61); a second throw within
		// three seconds is ignored, and after the wait below one is allowed again.
		game.press(Game.SOFT_LEFT);
		assertEquals(2, game.playInt("grenades"));
		assertEquals(1, game.actors(61).size());
		game.press(Game.SOFT_LEFT);
		assertEquals("not within three seconds", 2, game.playInt("grenades"));
		game.waitFor("the blast", 3000, () -> game.actors(60).size() > 0);
		// An enemy in the blast goes to state 3.
		assertEquals("the enemy in the blast dies", 3, game.actor("actorState", enemy));
		game.waitFor("the segment to end", 5000, () -> !(Boolean) game.get("GameScreen2", "segmentActive"));
		Game.sleep(3000);
		game.press(Game.SOFT_LEFT);
		assertEquals(1, game.playInt("grenades"));
	}

	@Test
	public void aGrenadeExplodesAtAWallAndExtraLivesStopAtThree()
	{
		Game game = toLevel(Game.JAD, 0);
		game.hold('6', "x 107", 5000, () -> x(game) >= 107);
		// Walking up takes one of the two extra lives (type 8), yet lives stay at 3.
		game.hold('2', "the first extra life", 5000, () -> game.actors(8).size() == 1);
		assertEquals("no more than three", 3, game.playInt("lives"));
		game.hold('4', "column 2", 5000, () -> x(game) <= 40);
		walkUntilStopped(game, '2');
		int[] at = game.player();
		game.press(Game.SOFT_LEFT);
		game.waitFor("the blast", 3000, () -> game.actors(60).size() > 0);
		int blastY = game.actor("actorY", game.actors(60).get(0)) >> 8;
		// The grenade bursts near the wall, within 40 px of the player, and the player dies in the
		// blast.
		assertTrue("at the wall, not 80 px on: " + blastY, blastY > at[1] - 40);
		game.waitFor("the player to die in it", 3000, () -> playerState(game) == 3);
		game.waitFor("the player back", 3000, () -> playerState(game) == 2);
		// Lost lives show here, and the second extra life brings them back to 3.
		assertEquals(2, game.playInt("lives"));
		game.hold('6', "column 3", 5000, () -> x(game) >= 50);
		game.hold('8', "the extra life", 5000, () -> game.actors(8).isEmpty());
		assertEquals(3, game.playInt("lives"));
	}

	@Test
	public void markersAndItemsReleaseTheWaitingScript()
	{
		Game game = toLevel(Game.JAD, 2);
		// The bomb point (type 58) is removed once the player is in its range, which releases the
		// script; the wall it blows open leaves documents (type 12).
		assertEquals("the bomb point", 1, game.actors(58).size());
		walkTo(game, 62, 630, "the bomb point's range", arrived(game, 62, 630));
		game.waitFor("the charge", 5000, () -> game.actors(58).isEmpty());
		assertFalse((Boolean) game.get("GameScreen2", "scriptBlocked"));
		game.waitFor("the wall blown open", 5000, () -> game.actors(12).size() == 1);
		walkTo(game, 80, 512, "the documents", () -> game.actors(12).isEmpty());
		assertFalse((Boolean) game.get("GameScreen2", "scriptBlocked"));
		// Picking up the documents starts a pause whose end is more than two seconds away.
		assertTrue("a three second pause", ((Number) game.get("GameScreen2", "pauseUntil")).longValue() > System.currentTimeMillis() + 2000);

		// A second session, in level 1, checks that walking onto the marker releases the script.
		Game second = toLevel(Game.JAD, 1);
		toMachineGunNest(second);
		assertFalse("the marker releases the script", (Boolean) second.get("GameScreen2", "scriptBlocked"));
	}

	@Test
	public void dialoguePagesWithFireAndTheScriptGoesOnAfterIt()
	{
		Game game = Game.toMainMenu(Game.JAD);
		game.press('5');
		LevelTest.waitForLevel(game, 0);
		// Level 0 started from the menu opens dialogue 8 in a white box at the bottom of the
		// screen.
		assertEquals(8, game.playInt("dialogueId"));
		assertEquals("the box at the bottom", 0xffffff, game.screenshot().getRGB(88, 152) & 0xffffff);
		int lines = ((Number) game.get("GameScreen", "totalLines")).intValue();
		assertTrue(lines + " lines", lines > 3);
		game.press('5');
		assertEquals(8, game.playInt("dialogueId"));
		// One press of fire pages three lines forward.
		assertEquals(3, game.playInt("dialogueProgress"));
		// Fire is pressed inside the polled condition, so every poll pages on until dialogue 9
		// shows.
		game.waitFor("word 9", 10000, () -> {
			game.press('5');
			return game.playInt("dialogueId") == 9;
		});
		assertTrue("no weapon yet", game.actors(1).isEmpty());
		game.press('5');
		assertEquals(-1, game.playInt("dialogueId"));
		game.frames(2);
		// The machine gun (type 1) appears only after the last dialogue closes and two frames
		// pass.
		assertEquals("the script spawned the machine gun", 1, game.actors(1).size());
		game.hold('2', "the machine gun", 8000, () -> game.playInt("weaponType") == 1);
		game.hold('2', "the zone's dialogue", 8000, () -> game.playInt("dialogueId") == 10);
	}

	@Test
	public void aKilledPlayerComesBackUntilNoLivesRemainThenRetryOrQuit()
	{
		Game game = toLevel(Game.JAD, 1);
		toMachineGunNest(game);
		// A grenade is thrown first, so the refill to 3 after the hit below can be seen.
		game.press(Game.SOFT_LEFT);
		assertEquals(2, game.playInt("grenades"));
		game.hold('2', "the first hit", 15000, () -> playerState(game) == 3);
		boolean[] blinked = {false};
		game.waitFor("the player back", 3000, () -> {
			// The player counts as blinking when bit 2 of its flags is clear on any poll before it
			// returns to walking.
			blinked[0] |= (game.actor("actorFlags", game.playInt("playerActor")) & 2) == 0;
			return playerState(game) == 2;
		});
		assertTrue("blinks", blinked[0]);
		assertEquals(2, game.playInt("lives"));
		assertEquals("full grenades", 3, game.playInt("grenades"));
		long invulnerable = ((Number) game.get("GameScreen2", "invulnUntil")).longValue() - System.currentTimeMillis();
		// After coming back the player is safe for close to three seconds, so the time left is
		// between 2 and 3 s.
		assertTrue("about three seconds: " + invulnerable, invulnerable > 2000 && invulnerable <= 3000);
		// Walking up into the nest's fire uses the last lives until screen 7 offers retry (85) and
		// quit (77).
		game.hold('2', "no lives", 30000, () -> game.screen() == 7);
		assertArrayEquals(new int[] {85, 77}, game.menuItems());
		game.press('5');
		LevelTest.waitForLevel(game, 1);
		assertEquals("retry reloads the level", 3, game.playInt("lives"));
		game.readBriefing();
		toMachineGunNest(game);
		game.hold('2', "no lives", 40000, () -> game.screen() == 7);
		// 8 then 5 choose quit, back to the main menu and its music.
		game.type("85");
		assertEquals(1, game.screen());
		game.waitFor("menu music", 5000, () -> game.music() != null);
	}

	@Test
	public void inGameMenuResumesFlipsSoundShowsInstructionsAndQuits() throws Exception
	{
		Game game = toLevel(Game.JAD, 0);
		game.press(Game.SOFT_RIGHT);
		assertEquals(13, game.screen());
		assertArrayEquals(new int[] {78, 80, 73, 77}, game.menuItems());
		// animCycle stays the same while the in-game menu is open and moves on after Continue.
		int frozen = game.playInt("animCycle");
		game.frames(5);
		assertEquals("the level waits", frozen, game.playInt("animCycle"));
		game.press('5');
		game.frames(5);
		assertNotEquals("Continue resumes", frozen, game.playInt("animCycle"));
		game.press(Game.SOFT_RIGHT);
		game.type("85");
		assertEquals(81, game.menuItems()[1]);
		// The keypad code set the third save byte to 4, and the menu's sound switch writes 0 into
		// the second.
		assertArrayEquals(new byte[] {6, 0, 4}, MenuTest.save());
		game.press('5');
		assertEquals(80, game.menuItems()[1]);
		game.type("85");
		assertEquals(2, game.screen());
		game.press(Game.SOFT_LEFT);
		assertEquals(13, game.screen());
		assertEquals(2, game.cursor());
		// From instructions the cursor is on 2, so 8 and 5 open the quit question; No returns on
		// cursor 3.
		game.type("85");
		assertEquals(6, game.screen());
		game.press('5');
		assertEquals("No", 13, game.screen());
		assertEquals(3, game.cursor());
		game.press('5');
		game.press(Game.SOFT_LEFT);
		assertEquals("Back", 13, game.screen());
		// 5 opens the question, 2 moves to Yes and 5 quits to the main menu.
		game.type("525");
		assertEquals("Yes", 1, game.screen());
		assertEquals(1, game.playInt("state"));
		game.waitFor("menu music", 5000, () -> game.music() != null);
	}

	@Test
	public void hidingTheCanvasDuringPlayOpensTheInGameMenu()
	{
		Game game = toLevel(Game.JAD, 0);
		Displayable canvas = game.canvas();
		game.hide();
		game.show(canvas);
		game.frames(3);
		// Hiding the canvas during play pauses the level and shows the in-game menu.
		assertEquals(13, game.screen());
		assertEquals(Boolean.TRUE, game.get("GameScreen2", "paused"));
	}

	@Test
	public void theLanguageScreenCodeKeepsLivesAndGrenades()
	{
		Game game = Game.toLanguageScreen(Game.JAD);
		game.type("##183**0");
		game.type("25");
		game.waitFor("main menu", 3000, () -> game.screen() == 1);
		// With the language-screen code, play opens level select, and 8 twice picks level 2.
		game.type("58855");
		LevelTest.waitForLevel(game, 2);
		game.readBriefing();
		// The wall blown open pauses the script for 1.5 s, which the code does not skip.
		game.waitFor("the pause", 3000, () -> ((Number) game.get("GameScreen2", "pauseUntil")).longValue() != 0);
		game.press(Game.SOFT_LEFT);
		// With the code, a thrown grenade leaves the count at 3.
		assertEquals(3, game.playInt("grenades"));
		game.waitFor("the player to die at the wall above", 2000, () -> playerState(game) == 3);
		game.waitFor("the player back", 2000, () -> playerState(game) == 2);
		// Dying in the blast at the wall above also leaves lives at 3.
		assertEquals(3, game.playInt("lives"));
	}
}
