/*
 * Runs the in-level game of a scrolling shooter on a MIDP Canvas. run() repaints, sleeps to hold
 * the frame rate and queues itself again through callSerially, while paint() acts on state: 0 and
 * 3 load data, 1 passes frames to GameScreen, 2 plays a level. A playing frame steps the charData
 * level script, the player, the camera and every actor, spawns enemy waves while a segment is
 * active, then draws a wrapping 192x224 tile back buffer, the actors sorted by y, and the HUD.
 * Actors live in parallel 64-slot arrays, linked through actorNext into a live list and a free
 * list. Positions carry 8 fractional bits (>>8 gives pixels, >>12 gives 16-pixel tiles), and
 * angles run 0..511 with 0 up, 128 right, 256 down and 384 left.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class GameScreen2 extends Canvas implements Runnable {
	/**
	 * The owning MIDlet; paint uses it for the buy request and to end the application once running
	 * is false.
	 */
	static MIDlet midlet;

	/**
	 * Read from charData[2205] in startLevel; dialogue text is wrapped and drawn in a width of 173
	 * minus this value.
	 */
	private static int panelOffset;
	/**
	 * Set by pause(); while true, the playing state gives each frame to GameScreen.update and runs
	 * no game logic.
	 */
	static boolean paused;

	private static int lives;
	private static int grenades;
	/**
	 * Frames an enemy waits before its next shot, plus up to 15 random frames; set by script op
	 * 14.
	 */
	private static int fireDelay;
	/**
	 * Multiplier on sinFixed/cosFixed for enemy bullet velocity, set by script op 14.
	 */
	private static int projectileSpeed;
	/**
	 * Lifetime in frames of enemy bullets, stored in the bullet's actorTarget; set by script op
	 * 14.
	 */
	private static int projectileFrame;
	/**
	 * Half of the op 14 byte. It is the modulus for the random aim offset in updateShooter, so op
	 * 14 must set a nonzero value before any enemy fires.
	 */
	private static int aimSpread;
	/**
	 * Playfield height in fixed point: 204 pixels << 8 = 52224.
	 */
	static int viewHeight = 52224;

	/**
	 * One row per weapon variant: column 0 scales sin/cos into shot velocity, column 1 is shot
	 * lifetime in frames, column 2 is the fire cooldown, and column 3 is both the auto-aim
	 * tolerance in findNearestTarget and, halved, the random spread in spawnActor.
	 */
	private static final short[][] weaponStats = {
		{ 14, 14, 15, 40 },
		{ 16, 18, 4, 30 }, { 18, 25, 12, 35 }, { 18, 25, 12, 35 }, { 10, 14, 20, 50 }, { 10, 100, 50, 20 },
		{ 14, 100, 30, 20 } };

	/**
	 * Aim angle while the player is in state 4, the stationary aiming mode; it turns by 8 units
	 * per frame, so a full turn takes 64 frames.
	 */
	private static int playerAngle;

	/**
	 * Per-level charData base of four-byte rescue records; loadSegment adds four times the record
	 * index.
	 */
	private static int[] rescueBases = {
		2664, 669, 1001, 1335, 1885
	};

	/**
	 * Per level: the charData offset of the five-byte spawn slot records, and the slot count,
	 * which sizes spawnPointers.
	 */
	private static int[][] levelTable = {
		{
			2554, 22 }, { 514, 31 }, { 921, 16 }, { 1245, 18 }, { 1760, 25 }
	};

	/**
	 * Per level: the charData start and byte length of the object list that spawnLevelObjects
	 * reads.
	 */
	private static final int[][] levelObjectTable = {
		{
			2460, 10 }, { 2470, 20 }, { 2490, 20 }, { 2510, 24 }, { 2534, 20 }
	};

	/**
	 * charData index of the current script opcode; most ops advance it by their own record length.
	 */
	private static int scriptPos;

	/**
	 * While true, runScript does nothing. Pickups, cleared segments, triggers and flagged actors
	 * set it back to false.
	 */
	private static boolean scriptBlocked;

	/**
	 * Remembers whether the op that loaded the current segment was blocking, so that finishSegment
	 * unblocks the script only in that case.
	 */
	private static boolean scriptWasBlocked;

	/**
	 * charData index where each level's script begins.
	 */
	private static final int[] levelStartOffsets = {
		0, 248, 701, 1033, 1359
	};
	/**
	 * Once false, the next paint ends the MIDlet, opening cod3le.url first if a buy was requested.
	 */
	public static boolean running = true;
	/**
	 * Zero-based level, 0..4, used to index every per-level table and to pick the map file.
	 */
	static int level;

	/**
	 * minX..maxY bound walking and the camera in fixed point; setBounds derives them from a tile
	 * rectangle, either the whole level band or the active segment.
	 */
	private static int minX;

	private static int maxX;

	private static int minY;

	private static int maxY;

	/**
	 * Offsets of 72 pixels (18432 fixed) in each of eight directions; chooseCover probes rows 0..7
	 * around the player.
	 */
	private static int[][] dirOffsets;

	private static Random random;
	/**
	 * Base walk frame for each 64-unit direction sector, counted after a 32-unit rotation; the two
	 * halves are mirror images, and setActorAnim adds a step of 0..2.
	 */
	private static final byte[] animFrames = {
		0, 3, 6, 9, 12, 9, 6, 3
	};

	/**
	 * One byte per tile of the active segment, indexed [row][column] relative to
	 * segmentX/segmentY; it is null when no segment is active.
	 */
	private static byte[][] occupancy;

	/**
	 * Per slot: a value of zero or more is the charData index of the next spawn entry; spawning a
	 * type 50 or 56 stores its negation so the slot waits until flipSpawnPointer restores it one
	 * entry further on; -1 means the run is used up.
	 */
	private static int[] spawnPointers;

	/**
	 * firstSlot..lastSlot is the inclusive range of spawn slots for the current segment, and
	 * slotCursor walks through it round-robin.
	 */
	private static int firstSlot;

	private static int lastSlot;

	private static int slotCursor;

	private static int slotCount;

	/**
	 * charData offset of this level's five-byte slot records: x tile, y tile, angle, spawn-run
	 * index and one byte this code does not read.
	 */
	private static int levelDataOffset;

	/**
	 * charData index of the segment's rescue record (x tile, y tile, angle), or -1 when the
	 * segment has none.
	 */
	private static int rescueSpawn;

	/**
	 * Head of the live actor list; -1 when empty.
	 */
	private static byte firstActor;

	/**
	 * Head of the free list, reused before new slots; -1 when empty.
	 */
	private static byte freeActor;
	/**
	 * Next never-used slot index, handed out when the free list is empty.
	 */
	private static byte nextActorIndex;

	/**
	 * Fixed-point position; y also drives draw order through sortActors.
	 */
	private static final int[] actorX = new int[64];
	private static final int[] actorY = new int[64];
	/**
	 * Height above ground for falling and thrown actors, drawn as an upward sprite offset.
	 */
	private static final int[] actorHeight = new int[64];
	private static final short[] actorVelX = new short[64];
	private static final short[] actorVelY = new short[64];
	/**
	 * Vertical speed of a thrown grenade's height, reduced by 192 each frame.
	 */
	private static final short[] actorGravity = new short[64];
	private static final byte[] actorType = new byte[64];
	private static final byte[] actorFrame = new byte[64];
	/**
	 * Link to the next actor in the live or free list; -1 ends a list.
	 */
	private static final byte[] actorNext = new byte[64];
	private static final short[] actorAngle = new short[64];
	private static final byte[] actorState = new byte[64];
	private static final byte[] actorStep = new byte[64];
	/**
	 * Countdown used differently by each actor type: delay before firing, pickup hold time, or
	 * turret reload.
	 */
	private static final short[] actorTimer = new short[64];
	/**
	 * Bit 0 draws the sprite mirrored, bit 1 makes it visible this frame, and bit 3 marks an actor
	 * whose pickup releases a blocked script.
	 */
	private static final byte[] actorFlags = new byte[64];
	/**
	 * Reused per type: remaining lifetime for projectiles, cover direction for walkers (-1 for
	 * none), aim angle for turrets, particle repeat count.
	 */
	private static final short[] actorTarget = new short[64];
	/**
	 * Reused per type: source spawn slot while walking in, cover tile column in state 2, particle
	 * width, or the shell's unblock flag.
	 */
	private static final short[] actorSourceSlot = new short[64];
	/**
	 * Reused per type: linked partner slot, cover tile row in state 2, turret hit points, or
	 * particle height.
	 */
	private static final short[] actorPartner = new short[64];

	/**
	 * 2704 bytes from /char.bin holding sprite frame records, a sine table at 2317, level scripts
	 * and spawn data; every level table indexes into it.
	 */
	static byte[] charData;
	/**
	 * Bottom limit for setClipRect; both play states set it to 204 each frame.
	 */
	private static int screenClipHeight;
	static int frameCount;
	/**
	 * Action bits of keys currently down; keyReleased clears them.
	 */
	static int heldKeys;
	/**
	 * Action bits pressed since the last consumeKeyPress match; one successful match clears them
	 * all.
	 */
	private static int pressedKeys;
	/**
	 * 0 start, 1 menus run by GameScreen, 2 playing, 3 loading.
	 */
	static int state = 0;

	/**
	 * Time at the start of the current paint; all game timers compare against it.
	 */
	static long frameTime;
	static long lastFrameTime;

	/**
	 * Script wait deadline in milliseconds; 0 means no wait.
	 */
	static long pauseUntil;

	private static Graphics canvasGraphics;

	/**
	 * 192x224 buffer holding 12 by 14 tiles and addressed modulo its size, so it wraps as the
	 * camera scrolls; only newly exposed rows and columns are redrawn.
	 */
	static Image backBuffer;

	static Graphics backGraphics;

	/**
	 * Top-left of the view in fixed point; its tile position is compared with
	 * lastTileRow/lastTileColumn to detect scrolling.
	 */
	private static int cameraX;

	private static int cameraY;

	private static int lastTileRow;

	private static int lastTileColumn;

	/**
	 * Look-ahead added to the camera target, eased toward a lead in the facing direction.
	 */
	private static int cameraVelX;

	private static int cameraVelY;

	/**
	 * Target horizontal lead in fixed point when the player faces right or left.
	 */
	private static int cameraLeadX = 15018;

	/**
	 * Target vertical lead: one third of the playfield height.
	 */
	private static int cameraLeadY = viewHeight / 3;

	private static int mapWidth;

	private static int mapHeight;

	/**
	 * mapWidth * mapHeight, the index offset of the second tile layer.
	 */
	private static int mapLayerStride;

	/**
	 * Top and bottom tile rows of the level band that bounds walking and the camera outside
	 * segments; script ops 13 and 10 change them.
	 */
	private static int clipTop;

	private static int clipBottom;

	/**
	 * 128 flag bytes indexed by tile & 0x7f. For isBlocked, bits 0x3 block on the ground layer,
	 * bit 0x1 blocks on the second layer, and 0x10 lets projectiles pass; bits 4 and 8 steer
	 * drawTileLayer.
	 */
	static byte[] tileFlags;

	/**
	 * Two layers of mapWidth * mapHeight tile bytes; the second starts at mapLayerStride.
	 */
	static byte[] tileMap;

	/**
	 * Current weapon variant 0..5, set by pickups of actor types 0..5 and used to index
	 * weaponStats.
	 */
	private static int weaponType;

	/**
	 * Millisecond deadline of post-respawn invulnerability; any nonzero value also makes the
	 * player blink.
	 */
	private static long invulnUntil;

	/**
	 * Time of the last grenade throw; throws need more than 3000 ms between them.
	 */
	private static long lastShotTime;

	/**
	 * Spread of weapon 1 while fire is held: it grows by 3 per shot and is reset on release.
	 */
	private static int burstStrength;

	private static int burstCount;
	private static int fireCooldown;
	/**
	 * Frames left before a held fire key toggles the aiming mode.
	 */
	private static int chargeTicks;
	private static byte playerActor;
	/**
	 * Kills still needed to clear the segment, counted from its spawn runs.
	 */
	private static int pendingKills;
	private static boolean segmentActive;
	private static int segmentX;
	private static int segmentY;
	private static int segmentW;
	private static int segmentH;
	private static int segMinX;
	private static int segMaxX;
	private static int segMinY;
	private static int segMaxY;
	/**
	 * Live type 50 enemies; spawnWaves stops adding them at 4.
	 */
	private static int enemyCount;
	/**
	 * Approximate distance from the last angleBetween call (larger axis plus a quarter of the
	 * smaller); callers read it straight after that call.
	 */
	private static int lastRange;
	/**
	 * Allies on the field: spawnWaves adds them up to 2, and they are counted down when they die
	 * or wander off.
	 */
	private static int spawnedCount;
	private static long spawnTime;
	/**
	 * Text id of the open dialogue, or -1 when none; while set, the simulation pauses.
	 */
	private static int dialogueId;
	/**
	 * charData index of the next text id in the dialogue chain.
	 */
	private static int dialogueCursor;
	/**
	 * Number of text lines scrolled past; a fire press adds 3.
	 */
	private static int dialogueProgress;

	static Image lifeIcon = null;

	static Image grenadeIcon = null;

	static int lifeIconWidth = 0;

	static int grenadeIconWidth = 0;

	/**
	 * Count of cheat sequence characters matched so far.
	 */
	static int cheatIndex = 0;

	final static byte[] cheatCode = { '*', '7', '9', '6', '4', '#', '1', '3' };

	final static byte[] cheatCodeAlt = { '#', '#', '1', '8', '3', '*', '*', '0' };

	/**
	 * Number of completed cheat sequences; at 2 or more, lives and grenades are no longer used up.
	 */
	static int cheatCount = 0;

	/**
	 * Whole language file; babbleStream reads it through a ByteArrayInputStream so getWord can
	 * reset to the start.
	 */
	static byte[] babbleData;

	static byte languageIndex = 0;

	protected static DataInputStream babbleStream;

	public static final String[] localeTags = { "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES", "cs-CZ" };

	// cod3le.initApp reads the buy link from the JAD property HandsOn_<urlKeys[urlKeyIndex]>_URL.
	static final String[] urlKeys = { "Buy" };

	static int urlKeyIndex = 0;

	/**
	 * Set by the alternate sequence; the script then ignores waits, blocks and zone checks.
	 */
	static boolean cheatUnlocked = false;

	/**
	 * Animated tile frames built by loadSprites; the water, bush, tuft and steam ranges start at
	 * the base fields below.
	 */
	static Image[] sprites = null;

	static int waterBase = 0;

	static int tuftBase = 0;

	static int bushBase = 0;

	static int steamBase = 0;

	/**
	 * Tile value that drawTileAnimations writes into the second layer under a tuft, so
	 * drawTileOverlay skips that cell.
	 */
	static byte transparentIndex = 0;

	/**
	 * Level whose sprites are loaded, so loadSprites rebuilds only when the level changes.
	 */
	static int loadedLevel = -1;

	static boolean hasWater = false;

	static boolean hasBush = false;

	static boolean hasBushMud = false;

	static boolean hasTuft = false;

	static boolean hasTuftAlt = false;

	static boolean hasSteam = false;

	/**
	 * animTick alternates 0/1 each frame; animCycle advances every second frame and selects
	 * animation frames.
	 */
	static int animTick = 0;
	static int animCycle = 0;
	/**
	 * Offset of the second tile layer, recomputed in drawTileAnimations and read by
	 * drawTileOverlay.
	 */
	static int layerOffset = 0;

	/**
	 * Loads language 0, makes this canvas current and queues run(), which then keeps the frame
	 * loop going.
	 */
	public GameScreen2(MIDlet midlet) {
		GameScreen2.midlet = midlet;
		initLanguage(0);
		Display.getDisplay(GameScreen2.midlet).setCurrent(this);
		Display.getDisplay(GameScreen2.midlet).callSerially(this);
	}

	/**
	 * A negative index would make loadBabble choose the language from the device locale.
	 */
	static void initLanguage(int index) {
		loadBabble("/language", null, index);
	}

	protected final void showNotify() {
	}

	/**
	 * Losing the screen while playing opens the pause menu; in menus it stops sound and shows the
	 * back menu.
	 */
	protected final void hideNotify() {
		if (state == 2) {
			pause();
		} else if (state == 1) {
			cod3le.soundPlayer.stopAll();
			GameScreen.showBackMenu();
		}
	}

	/**
	 * Called once per frame through repaint from run(); the state decides whether this frame
	 * loads, shows menus or plays.
	 */
	public final void paint(Graphics graphics) {
		if (!running) {
			// The platform request is issued before notifyDestroyed so the buy link opens as the
			// application closes.
			if (cod3le.buyRequested) {
				try {
					midlet.platformRequest(cod3le.url);
				} catch (Exception exception) {
				}
			}
			midlet.notifyDestroyed();
			return;
		}
		canvasGraphics = graphics;
		GameScreen.graphics = graphics;
		frameTime = System.currentTimeMillis();
		switch (state) {
		case 0:
			// Loading happens in state 3 on the next paint.
			state = 3;
			break;
		case 1:
			screenClipHeight = 204;
			GameScreen.update();
			break;
		case 2:
			if (paused) {
				GameScreen.update();
				break;
			}
			// 0x40000 is part of the 0x240000 mask that keyToAction gives for key codes 22 and
			// -22.
			if (consumeKeyPress(0x40000)) {
				pause();
				break;
			}
			screenClipHeight = 204;
			// With a dialogue open, nothing moves, but the scene is still drawn under the text
			// box.
			if (dialogueId == -1) {
				runScript();
				updateLocalPlayer();
				updateCamera(false);
				updateActors();
				if (segmentActive) {
					spawnWaves();
				}
			}
			// Animated tiles are written into the back buffer before scrollBackground copies it to
			// the screen.
			drawAnimatedTiles();
			scrollBackground();
			// Two bubble passes per frame are enough to keep the list nearly ordered by y, so
			// lower actors overlap higher ones.
			sortActors(2);
			drawActors();
			// In aiming mode, a marker is drawn up to about 63 pixels from the player along
			// playerAngle (half the sine scale), raised 15 pixels.
			if (actorState[playerActor] == 4) {
				int px = (actorX[playerActor] - cameraX) >> 8;
				int py = (actorY[playerActor] - cameraY) >> 8;
				int mx = px + (sinFixed(playerAngle) >> 1);
				int my = py + (cosFixed(playerAngle) >> 1);
				my -= 15;
				drawSprite(1909, mx, my, 0, 1, false, -1);
			}
			drawHud(canvasGraphics);
			break;
		case 3:
			// charData must load first: GameScreen setup and initDirTable's sine lookups both read
			// it.
			loadCharData();
			GameScreen.initialize();
			state = 1;
			backBuffer = Image.createImage(192, 224);
			backGraphics = backBuffer.getGraphics();
			random = new Random(System.currentTimeMillis());
			initDirTable();
			break;
		default:
			break;
		}
		// frameCount drives the blinking effects and the dialogue prompt animation.
		frameCount++;
	}

	/**
	 * Loads the HUD icons once; on failure a message is printed and the icons stay null.
	 */
	static void loadPanelImages() {
		try {
			if (grenadeIcon == null) {
				grenadeIcon = Image.createImage("/grenade.png");
				grenadeIconWidth = grenadeIcon.getWidth();
			}
			if (lifeIcon == null) {
				lifeIcon = Image.createImage("/life.png");
				lifeIconWidth = lifeIcon.getWidth();
			}
		} catch (Exception exception) {
			System.out.println("Failed to load panel gfx");
		}
	}

	/**
	 * Lives draw from the left edge; grenades draw leftward from x = 168.
	 */
	private static void drawHud(Graphics graphics) {
		// Frame 0 of record 2275 is drawn first, then the current weapon's frame of record 2281 at
		// the same spot.
		loadPanelImages();
		drawSprite(2275, 88, 8, 0, 4, false, -1);
		drawSprite(2281, 88, 8, weaponType, 4, false, -1);
		graphics.setClip(0, 0, 176, 204);
		if (lives > 0) {
			for (int i = 0; i < lives; i++) {
				graphics.drawImage(lifeIcon, 8 + lifeIconWidth * i, 3, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (grenades > 0) {
			for (int i = 0; i < grenades; i++) {
				// Icons run right to left from x = 168; with 8-pixel icons, three grenades sit at
				// 160, 152 and 144.
				graphics.drawImage(grenadeIcon, 168 - grenadeIconWidth * (i + 1), 3, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (dialogueId != -1)
			drawDialogue();
	}

	/**
	 * Draws the text box and advances the dialogue chain when the text has been read; drawHud
	 * calls it only while a dialogue is open.
	 */
	private static void drawDialogue() {
		if (consumeKeyPress(0x1020)) {
			dialogueProgress += 3;
		}
		// After the last line, the next byte in the chain is another text id, or -1 to end the
		// dialogue.
		if (dialogueProgress >= GameScreen.totalLines) {
			dialogueId = charData[dialogueCursor];
			if (dialogueId == -1) {
				// The script continues after the -1 terminator of the chain.
				scriptPos = dialogueCursor + 1;
				if (weaponType == 1) {
					// Weapon 1 fires while the key is held, so it gets a 20-frame cooldown here.
					fireCooldown = 20;
				}
			} else {
				startDialogue();
			}
		}
		if (dialogueId == -1)
			return;
		GameScreen.resetClip();
		canvasGraphics.setColor(0);
		// The box is four text lines tall, and its bottom edge sits 4 pixels above the 204-pixel
		// playfield bottom.
		int boxHeightFixed = GameScreen.lineHeight * 4;
		int boxTop = 204 - boxHeightFixed - 4;
		canvasGraphics.fillRect(0, boxTop, 176, boxHeightFixed);
		canvasGraphics.setColor(0xffffff);
		canvasGraphics.fillRect(0, boxTop, 176, 1);
		canvasGraphics.fillRect(0, boxTop + boxHeightFixed - 1, 176, 1);
		// The prompt in the bottom-right corner toggles between two frames every four frames.
		drawSprite(2203, 175, boxTop + boxHeightFixed - 4, (frameCount >> 2) & 1, 1, false, -1);
		GameScreen.resetClip();
		int textY = boxTop + (GameScreen.lineHeight >> 1);
		textY -= 2;
		GameScreen.fonts[0].drawBytes(canvasGraphics, GameScreen.textBytes, 1, textY, 173 - panelOffset, boxHeightFixed - GameScreen.lineHeight, dialogueProgress * GameScreen.lineHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Applies this frame's input to the player: aiming mode (state 4) or walking (state 2); other
	 * states, such as dying, take no input.
	 */
	private static void updateLocalPlayer() {
		if (fireCooldown > 0) {
			fireCooldown--;
		}
		// The deadline is cleared once it has passed, so invulnerability is simply invulnUntil !=
		// 0.
		if (invulnUntil < frameTime) {
			invulnUntil = 0L;
		}
		if (actorState[playerActor] == 4) {
			// 0x4000 comes only from key 6 or RIGHT, and 0x10010 from key 4 or LEFT.
			if (isKeyHeld(0x4000)) {
				playerAngle = playerAngle + 8 & 0x1ff;
			} else if (isKeyHeld(0x10010)) {
				playerAngle = playerAngle - 8 & 0x1ff;
			}
			actorAngle[playerActor] = (short) playerAngle;
			setActorAnim(playerActor, false);
			// Each press fires one variant 3 shot along the aim and starts a 6-frame hold count.
			if (fireCooldown == 0 && consumeKeyPress(0x1020)) {
				spawnActor(actorX[playerActor], actorY[playerActor], playerAngle, 0, 3, true);
				chargeTicks = 6;
			}
			// Releasing fire, or running out the count, cancels the hold.
			if (!isKeyHeld(0x1020) || chargeTicks <= 0) {
				chargeTicks = 0;
				return;
			}
			chargeTicks--;
			if (chargeTicks == 0) {
				// Holding fire for six frames leaves aiming mode. The facing is rounded to a
				// 64-unit sector after a 32-unit back-off; for example, 200 becomes 168 & 0x1c0 =
				// 128.
				actorState[playerActor] = 2;
				actorAngle[playerActor] = (short) (actorAngle[playerActor] - 32 & 0x1c0);
				consumeKeyPress(0x1020);
				return;
			}
		} else if (actorState[playerActor] == 2) {
			int dx = 0;
			int dy = 0;
			if (isKeyHeld(0x8100)) {
				dy = 768;
				actorAngle[playerActor] = 256;
			} else if (isKeyHeld(0x2004)) {
				dy = -768;
				actorAngle[playerActor] = 0;
			} else if (isKeyHeld(0x4000)) {
				dx = 768;
				actorAngle[playerActor] = 128;
			} else if (isKeyHeld(0x10010)) {
				dx = -768;
				actorAngle[playerActor] = 384;
			} else if (isKeyHeld(2)) {
				dx = -768;
				dy = -768;
				actorAngle[playerActor] = 448;
			} else if (isKeyHeld(8)) {
				dx = 768;
				dy = -768;
				actorAngle[playerActor] = 64;
			} else if (isKeyHeld(128)) {
				dx = -768;
				dy = 768;
				actorAngle[playerActor] = 320;
			} else if (isKeyHeld(512)) {
				dx = 768;
				dy = 768;
				actorAngle[playerActor] = 192;
			}
			boolean moving = dx != 0 || dy != 0;
			// The probe point is two steps ahead, so the player stops 6 pixels short of walls; y
			// must also lie strictly inside the current bounds.
			int nextX = (dx << 1) + actorX[playerActor];
			int nextY;
			if ((nextY = (dy << 1) + actorY[playerActor]) > minY && nextY < maxY && !isBlocked(nextX, nextY, false)) {
				actorX[playerActor] = actorX[playerActor] + dx;
				actorY[playerActor] = actorY[playerActor] + dy;
			} else {
				moving = false;
			}
			if (actorAngle[playerActor] > 256) {
				actorFlags[playerActor] = (byte) (actorFlags[playerActor] & ~1);
			} else {
				actorFlags[playerActor] = (byte) (actorFlags[playerActor] | 1);
			}
			setActorAnim(playerActor, moving);
			// 0x20000 is part of the 0xa0000 mask for key codes 21 and -21. The grenade starts 10
			// pixels up (2560) and rises at 1024 before gravity pulls it down.
			if (consumeKeyPress(0x20000) && grenades > 0 && frameTime - lastShotTime > 3000L) {
				lastShotTime = frameTime;
				byte shot = allocActor();
				actorX[shot] = actorX[playerActor];
				actorY[shot] = actorY[playerActor];
				actorHeight[shot] = 2560;
				actorAngle[shot] = actorAngle[playerActor];
				actorType[shot] = 61;
				actorGravity[shot] = 1024;
				if (cheatCount < 2) {
					grenades--;
				}
			}
			// Weapon 3 fires when fire is released within six frames; holding it longer enters
			// aiming mode at the current facing.
			if (weaponType == 3) {
				if (actorState[playerActor] != 4) {
					if (chargeTicks > 0) {
						if (isKeyHeld(0x1020)) {
							chargeTicks--;
							if (chargeTicks == 0) {
								actorState[playerActor] = 4;
								playerAngle = actorAngle[playerActor];
								consumeKeyPress(0x1020);
							}
						} else {
							chargeTicks = 0;
							if (fireCooldown == 0) {
								spawnActor(actorX[playerActor], actorY[playerActor], actorAngle[playerActor], 0, 3, true);
							}
						}
					} else if (consumeKeyPress(0x1020)) {
						chargeTicks = 6;
					}
				}
			} else if (fireCooldown == 0) {
				// Other weapons fire once per press, while weapon 1 fires on every frame the key
				// is held.
				int spread = 0;
				boolean fire;
				if (weaponType == 1) {
					if (fire = isKeyHeld(0x1020)) {
						burstCount++;
						// Strength grows before the modulus, so it is never zero there; at 15, for
						// example, the spread falls between -14 and 14 and the cap is 72.
						if (burstStrength < 70) {
							burstStrength += 3;
						}
						spread = (random.nextInt() % burstStrength);
					} else {
						burstStrength = 0;
						burstCount = 0;
					}
				} else {
					fire = consumeKeyPress(0x1020);
				}
				if (fire) {
					int aim;
					// Shots aim at the best enemy within the weapon's tolerance, otherwise along
					// the facing.
					if ((aim = findNearestTarget()) == -1) {
						aim = actorAngle[playerActor];
					}
					byte shot = spawnActor(actorX[playerActor], actorY[playerActor], aim + spread & 0x1ff, 0, weaponType, true);
					// Weapon 5 shots become type 51 rockets; frame 0 makes them hit type 50
					// enemies in handleCollisions.
					if (weaponType == 5) {
						actorType[shot] = 51;
						actorFrame[shot] = 0;
					} else if (weaponType == 4) {
						int jitterA = random.nextInt() & 0xf;
						spawnActor(actorX[playerActor], actorY[playerActor], actorAngle[playerActor] - 16 - jitterA & 0x1ff, 0, weaponType, true);
						int jitterB = random.nextInt() & 0xf;
						spawnActor(actorX[playerActor], actorY[playerActor], actorAngle[playerActor] + 16 + jitterB & 0x1ff, 0, weaponType, true);
					}
				}
			}
		}
	}

	/**
	 * Returns the angle to the live type 50 enemy whose bearing is closest to the player's facing.
	 * The difference wraps round the circle: facing 10 and bearing 500 give 490, which becomes 511
	 * - 490 = 21. The result is -1 when even the best difference exceeds weaponStats column 3.
	 */
	private static int findNearestTarget() {
		byte cur = GameScreen2.firstActor;
		int bestDiff = 1000;
		short bestAngle = -1;
		while (cur != -1) {
			if (actorType[cur] == 50 && actorState[cur] == 2) {
				int diff;
				short angle;
				if ((diff = Math.abs((angle = angleBetween(actorX[playerActor], actorY[playerActor], actorX[cur], actorY[cur])) - actorAngle[playerActor])) > 255) {
					diff = 511 - diff;
				}
				if (diff < bestDiff) {
					bestDiff = diff;
					bestAngle = angle;
				}
			}
			cur = actorNext[cur];
		}
		if (bestDiff <= weaponStats[weaponType][3]) {
			return bestAngle;
		}
		return -1;
	}

	/**
	 * One frame: repaint the playfield area, sleep to hold the rate, then queue run() again.
	 */
	public final void run() {
		repaint(0, 0, 176, 204);
		frameDelay();
		Display.getDisplay(midlet).callSerially(this);
	}

	/**
	 * A match clears every pressed bit, so one press triggers at most one action, even if several
	 * masks would match it.
	 */
	public static boolean consumeKeyPress(int key) {
		if ((pressedKeys & key) != 0) {
			pressedKeys = 0;
			// Only the exact mask 1023 also strips held bits above 0x3ff.
			if (key == 1023) {
				heldKeys &= 0x3ff;
			}
			return true;
		}
		return false;
	}

	/**
	 * True when any bit of the mask is held. Action masks share bits (0x4010 and 0x10010 both
	 * contain 0x10), so right is tested as 0x4000, which key 4 does not hold.
	 */
	private static boolean isKeyHeld(int key) {
		if ((heldKeys & key) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Canvas key codes for digits, '*' and '#' equal their character codes, so they compare
	 * directly with the sequence bytes. A wrong key resets progress without being matched as a
	 * fresh start: after '*', a second '*' returns to index 0.
	 */
	private static void checkCheat(int key) {
		byte[] sequence = cheatCode;
		// Screen 23 takes the alternate sequence, which also turns on cheatUnlocked and sets
		// cheatCount to 2.
		if (GameScreen.screen == 23) {
			sequence = cheatCodeAlt;
		}
		if (sequence[cheatIndex] == key) {
			cheatIndex++;
			if (cheatIndex < sequence.length)
				return;
			cheatCount++;
			if (GameScreen.screen == 23) {
				cheatUnlocked = true;
				cheatCount = 2;
			}
			cheatIndex = 0;
			// Any completed sequence unlocks level index 4 as the highest level.
			if (cheatCount > 0) {
				GameScreen.unlockedLevel = 4;
			}
			return;
		}
		cheatIndex = 0;
	}

	/**
	 * Every raw key goes to the cheat check first, then its action bits are added to both the held
	 * and the pressed sets.
	 */
	public final void keyPressed(int key) {
		checkCheat(key);
		int action = keyToAction(key);
		heldKeys |= action;
		pressedKeys |= action;
	}

	/**
	 * Release clears the key's bits from both sets, so a press that was never consumed is dropped.
	 */
	public final void keyReleased(int key) {
		int mask = ~keyToAction(key);
		heldKeys &= mask;
		pressedKeys &= mask;
	}

	/**
	 * Number keys map directly, and only other keys fall back to getGameAction. Masks combine
	 * several bits, for example 0x2004 for up, so different callers can test overlapping subsets.
	 */
	private int keyToAction(int key) {
		int action = 0;
		if (key == 22 || key == -22) {
			action = 0x240000;
		} else if (key == 21 || key == -21) {
			action = 0xa0000;
		} else if (key == KEY_NUM5) {
			action = 0x1020;
		} else if (key == KEY_NUM1) {
			action = 2;
		} else if (key == KEY_NUM3) {
			action = 8;
		} else if (key == KEY_NUM7) {
			action = 128;
		} else if (key == KEY_NUM9) {
			action = 512;
		} else if (key == KEY_NUM2) {
			action = 0x2004;
		} else if (key == KEY_NUM8) {
			action |= 0x8100;
		} else if (key == KEY_NUM4) {
			action |= 0x10010;
		} else if (key == KEY_NUM6) {
			action = 0x4010;
		} else if (key == KEY_POUND) {
			action = 2048;
		} else if (key == KEY_STAR) {
			action = 1024;
		} else {
			int gameAction;
			if ((gameAction = getGameAction(key)) != 0) {
				if (gameAction == FIRE) {
					action = 0x1020;
				} else if (gameAction == UP) {
					action = 0x2004;
				} else if (gameAction == DOWN) {
					action |= 0x8100;
				} else if (gameAction == LEFT) {
					action |= 0x10010;
				} else if (gameAction == RIGHT) {
					action = 0x4010;
				}
			}
		}
		return action;
	}

	public static void clearKeys() {
		heldKeys = 0;
		pressedKeys = 0;
	}

	/**
	 * An exact case-insensitive match returns the index. Otherwise, the first entry with the same
	 * two-letter language returns the index with bit 0x8000 set: "fr-CA" gives 1 | 0x8000. With no
	 * match, or no locale, the result is -1.
	 */
	private static int findLocaleIndex(String tag) {
		int found = -1;
		try {
			if (tag == null) {
				tag = System.getProperty("microedition.locale");
			}
		} catch (Exception exception) {
			tag = null;
		}
		if (tag == null)
			return found;
		for (int i = 0; i < localeTags.length; i++) {
			if (localeTags[i].toLowerCase().compareTo(tag.toLowerCase()) == 0) {
				found = i;
				break;
			}
		}
		if (found == -1) {
			for (int i = 0; i < localeTags.length; i++) {
				if (localeTags[i].toLowerCase().substring(0, 2).compareTo(tag.toLowerCase().substring(0, 2)) == 0)
					return i | 0x8000;
			}
			return found;
		}
		return found;
	}

	/**
	 * The resource is baseName + "." + tag, for example "/language.en-GB". It holds a four-byte
	 * length, then that many bytes.
	 */
	private static void loadBabble(String baseName, String tag, int index) {
		try {
			if (index < 0 && (index = findLocaleIndex(tag)) == -1)
				index = 0;
			// Masking drops the 0x8000 partial-match bit from findLocaleIndex.
			languageIndex = (byte) (index & 0x7fff);
			InputStream inputStream = Runtime.getRuntime().getClass()
					.getResourceAsStream(baseName + "." + localeTags[languageIndex]);
			int length;
			DataInputStream stream;
			babbleData = new byte[length = (stream = new DataInputStream(inputStream)).readInt()];
			int got = 0;
			// read may return fewer bytes than requested, so the loop keeps going until length
			// bytes are in.
			while ((got += stream.read(babbleData, got, length - got)) < length) {
			}
			stream.close();
		} catch (IOException exception) {
			System.out.println("ERROR: Couldn't load babble file." + exception);
		}
		// The array stream's mark starts at 0, so reset() in getWord returns to the file start.
		babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
	}

	/**
	 * The file starts with one four-byte offset per word. For index 3, it skips 12 bytes, reads
	 * the int at 12..15, skips that many bytes from 16, skips 2 more, then reads a length-prefixed
	 * UTF string. It returns null on any IOException.
	 */
	public static String getWord(int index) {
		try {
			babbleStream.reset();
			babbleStream.skip(index << 2);
			babbleStream.skip(babbleStream.readInt());
			babbleStream.skip(2);
			return babbleStream.readUTF();
		} catch (IOException exception) {
			System.out.println("Couldn't find word " + index + " " + exception);
		}
		return null;
	}

	/**
	 * Resets all per-level state and allocates the player. The script's op 9 later places the
	 * player, snaps the camera and fills the back buffer, so none of that happens here.
	 */
	public static void startLevel() {
		paused = false;
		state = 2;
		cameraVelX = 0;
		cameraVelY = 0;
		panelOffset = charData[2205];
		// The actor lists must be cleared before the player is allocated, so the player gets slot
		// 0.
		clearActors();
		lives = 3;
		grenades = 3;
		backGraphics.setClip(0, 0, 192, 224);
		backGraphics.clipRect(0, 0, 192, 224);
		backGraphics.setColor(0);
		backGraphics.fillRect(0, 0, 192, 224);
		chargeTicks = 0;
		burstStrength = 0;
		burstCount = 0;
		// The map must be loaded before the script or drawing touches tileMap.
		loadMapData();
		clipTop = 0;
		clipBottom = 10;
		pauseUntil = 0L;
		invulnUntil = 0L;
		dialogueId = -1;
		levelDataOffset = levelTable[level][0];
		spawnPointers = new int[levelTable[level][1]];
		rescueSpawn = -1;
		slotCount = 0;
		spawnedCount = 0;
		pendingKills = 0;
		enemyCount = 0;
		segmentActive = false;
		scriptPos = levelStartOffsets[level];
		scriptBlocked = false;
		playerActor = allocActor();
		actorType[playerActor] = 55;
		actorState[playerActor] = 2;
		spawnLevelObjects();
		weaponType = 0;
		// Sets the last throw 3000 ms back, so a grenade can be thrown as soon as frameTime
		// advances.
		lastShotTime = frameTime - 3000L;
		fireCooldown = 0;
	}

	/**
	 * Only one new tile column or row is drawn per frame. That is enough because updateCamera
	 * limits each step to 4096 (16 pixels), and op 9 redraws the whole window after a snap.
	 */
	private static void scrollBackground() {
		int tileRow = cameraY >> 12;
		int tileColumn = cameraX >> 12;
		if (lastTileColumn > tileColumn) {
			lastTileColumn = tileColumn;
			drawTileColumn(tileColumn);
		} else if (lastTileColumn < tileColumn) {
			lastTileColumn = tileColumn;
			// Moving right exposes column +11, the 12th column of the buffer; moving down exposes
			// row +13.
			drawTileColumn(tileColumn + 11);
		}
		if (lastTileRow < tileRow) {
			lastTileRow = tileRow;
			drawTileRow(tileRow + 13);
		} else if (lastTileRow > tileRow) {
			lastTileRow = tileRow;
			drawTileRow(tileRow);
		}
		// The buffer wraps, so it is copied in up to four pieces. For example, camera pixel x =
		// 300 gives offset 108, and rightW 84 means a second piece fills x 84..175 from the
		// buffer's left edge.
		int offsetX = (cameraX >> 8) % 192;
		int offsetY = (cameraY >> 8) % 224;
		int rightW = 192 - offsetX;
		int bottomH = 224 - offsetY;
		setClipRect(canvasGraphics, 0, 0, rightW, bottomH);
		canvasGraphics.drawImage(backBuffer, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
		if (rightW < 176) {
			setClipRect(canvasGraphics, rightW, 0, 176 - rightW, bottomH);
			canvasGraphics.drawImage(backBuffer, rightW, -offsetY, Graphics.TOP | Graphics.LEFT);
		}
		if (bottomH < 204) {
			setClipRect(canvasGraphics, 0, bottomH, rightW, 204 - bottomH);
			canvasGraphics.drawImage(backBuffer, -offsetX, bottomH, Graphics.TOP | Graphics.LEFT);
			if (rightW < 176) {
				setClipRect(canvasGraphics, rightW, bottomH, 176 - rightW, 204 - bottomH);
				canvasGraphics.drawImage(backBuffer, rightW, bottomH, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws all 14 rows of 12 columns from the camera's tile position, used after the camera
	 * jumps.
	 */
	private static void initTileWindow() {
		lastTileColumn = cameraX >> 12;
		lastTileRow = cameraY >> 12;
		for (int i = 0; i < 14; i++)
			drawTileRow(lastTileRow + i);
	}

	/**
	 * Low four bits of a tile select the tileset column, bits 4..6 already equal the pixel row,
	 * and a negative byte draws mirrored (TRANS_MIRROR). Zero is empty. The layer loop draws the
	 * ground layer, then the layer stored mapHeight rows later. Example: 0x23 is source (48, 32).
	 */
	private static void drawTileColumn(int column) {
		Image tiles = GameScreen.images[0];
		int px = column * 16 % 192;
		if (column < mapWidth)
			for (int layer = 0; layer <= mapHeight; layer += mapHeight) {
				int row;
				int py = (row = cameraY >> 12) * 16 % 224;
				for (int k = 0; k < 14 && row < mapHeight; k++) {
					byte tile;
					if ((tile = tileMap[(row + layer) * mapWidth + column]) != 0) {
						int srcX = (tile & 0xf) * 16;
						int srcY = tile & 0x70;
						// The clip limits drawImage of the whole tileset, offset by the source
						// position, to one 16x16 cell.
						backGraphics.setClip(px, py, 16, 16);
						backGraphics.clipRect(px, py, 16, 16);
						if (tile < 0) {
							backGraphics.drawRegion(tiles, srcX, srcY, 16, 16, Sprite.TRANS_MIRROR, px, py, Graphics.TOP | Graphics.LEFT);
						} else {
							backGraphics.drawImage(tiles, px - srcX, py - srcY, Graphics.TOP | Graphics.LEFT);
						}
					}
					row++;
					py = (py + 16) % 224;
				}
			}
	}

	/**
	 * Draws one tile row of 12 columns at the camera's column into the wrapped buffer; indices
	 * past the end of tileMap count as empty.
	 */
	private static void drawTileRow(int row) {
		Image tiles = GameScreen.images[0];
		int py = row * 16 % 224;
		if (row < mapHeight)
			for (int layer = 0; layer <= mapHeight; layer += mapHeight) {
				int column;
				int px = (column = cameraX >> 12) * 16 % 192;
				for (int k = 0; k < 12; k++) {
					int index;
					byte tile;
					if ((index = (row + layer) * mapWidth + column) < tileMap.length) {
						tile = tileMap[index];
					} else {
						tile = 0;
					}
					if (tile != 0) {
						int srcX = (tile & 0xf) * 16;
						int srcY = tile & 0x70;
						backGraphics.setClip(px, py, 16, 16);
						backGraphics.clipRect(px, py, 16, 16);
						if (tile < 0) {
							backGraphics.drawRegion(tiles, srcX, srcY, 16, 16, Sprite.TRANS_MIRROR, px, py, Graphics.TOP | Graphics.LEFT);
						} else {
							backGraphics.drawImage(tiles, px - srcX, py - srcY, Graphics.TOP | Graphics.LEFT);
						}
					}
					column++;
					px = (px + 16) % 192;
				}
			}
	}

	/**
	 * The map comes from "/cod3lowlevel" + (level + 1) + ".dat", for example "/cod3lowlevel1.dat"
	 * for level 0. Width and height are signed bytes, followed by two layers of width*height bytes
	 * each.
	 */
	private static void loadMapData() {
		if (tileMap != null) {
			// The old map is released before the new array is allocated.
			tileMap = null;
			System.gc();
		}
		InputStream resourceAsStream = cod3le.canvas.getClass()
				.getResourceAsStream("/cod3lowlevel" + (level + 1) + ".dat");
		DataInputStream stream = new DataInputStream(resourceAsStream);
		try {
			mapWidth = stream.readByte();
			mapHeight = stream.readByte();
			mapLayerStride = mapHeight * mapWidth;
			tileMap = new byte[mapHeight * mapWidth * 2];
			for (int i = 0; i < tileMap.length; i++) {
				byte value = stream.readByte();
				tileMap[i] = value;
			}
			stream.close();
		} catch (Exception exception) {
		}
		InputStream resourceAsStream1;
		// Level index 3 uses bd2.dat for tile flags; all others use bd1.dat.
		if (level == 3) {
			resourceAsStream1 = cod3le.canvas.getClass().getResourceAsStream("/bd2.dat");
		} else {
			resourceAsStream1 = cod3le.canvas.getClass().getResourceAsStream("/bd1.dat");
		}
		DataInputStream stream1 = new DataInputStream(resourceAsStream1);
		try {
			if (tileFlags == null) {
				tileFlags = new byte[128];
			}
			for (int i = 0; i < 128; i++) {
				byte value = stream1.readByte();
				tileFlags[i] = value;
			}
			stream1.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * Aims for 67 ms per frame, clamped to sleeps of 5..67 ms: a 40 ms frame sleeps 27 ms, and an
	 * 80 ms frame still sleeps 5 ms.
	 */
	private static void frameDelay() {
		long now;
		long delay;
		if ((delay = 67L - ((now = System.currentTimeMillis()) - lastFrameTime)) < 5L) {
			delay = 5L;
		}
		if (delay > 67L) {
			delay = 67L;
		}
		try {
			Thread.sleep(delay);
			Thread.yield();
		} catch (Exception exception) {
		}
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Each frame record is six signed bytes at spriteOffset + frame * 6: anchor x, anchor y,
	 * width, height, source x, source y. The sprite is placed so its anchor lands on (x, y):
	 * anchor (10, 20) with source (4, 8) draws at (x - 6, y - 12). Frames entirely off the 176x204
	 * playfield are skipped. A non-negative actor index then redraws the map tiles that should
	 * cover it.
	 */
	static void drawSprite(int spriteOffset, int x, int y, int frame, int sheet, boolean flip, int actor) {
		Image image = GameScreen.images[sheet];
		int base = spriteOffset + frame * 6;
		byte anchorX = charData[base];
		byte anchorY = charData[base + 1];
		byte w = charData[base + 2];
		byte h = charData[base + 3];
		byte srcX = charData[base + 4];
		byte srcY = charData[base + 5];
		if (flip) {
			// When mirrored, the horizontal anchor is measured from the frame's right edge.
			x -= srcX + w - 1 - anchorX;
			y -= anchorY - srcY;
			if (x + w >= 0 && x < 176 && y + h >= 0 && y < 204) {
				setClipRect(canvasGraphics, x, y, w, h);
				canvasGraphics.drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
				if (actor != -1) {
					drawTileLayer(x, y, w, h, actor, mapHeight);
				}
			}
		}
		if (!flip) {
			int dx = x - (anchorX - srcX);
			int dy = y - (anchorY - srcY);
			if (dx + w >= 0 && dx < 176 && dy + h >= 0 && dy < 204) {
				setClipRect(canvasGraphics, dx, dy, w, h);
				canvasGraphics.drawImage(image, dx - srcX, dy - srcY, Graphics.TOP | Graphics.LEFT);
				if (actor != -1) {
					drawTileLayer(dx, dy, w, h, actor, mapHeight);
				}
			}
		}
	}

	/**
	 * Clips to the rectangle intersected with the playfield (176 by screenClipHeight) and returns
	 * without changing the clip if it starts past the right or bottom edge.
	 */
	private static void setClipRect(Graphics graphics, int x, int y, int w, int h) {
		if (x >= 176)
			return;
		if (y >= screenClipHeight)
			return;
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (x + w > 176) {
			w = 176 - x;
		}
		if (y + h > screenClipHeight) {
			h = screenClipHeight - y;
		}
		graphics.setClip(x, y, w, h);
		graphics.clipRect(x, y, w, h);
	}

	/**
	 * Reads exactly 2704 bytes; a short file leaves the rest zero.
	 */
	private static void loadCharData() {
		InputStream resourceAsStream = cod3le.canvas.getClass().getResourceAsStream("/char.bin");
		DataInputStream stream = new DataInputStream(resourceAsStream);
		try {
			charData = new byte[2704];
			for (int i = 0; i < 2704; i++) {
				charData[i] = stream.readByte();
			}
			stream.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * With snap false, the camera moves half the remaining distance each frame, at most 4096 (16
	 * pixels): a gap of 3000 moves 1500, and a gap of 10000 moves 4096. With snap true, it jumps
	 * straight to the target.
	 */
	private static void updateCamera(boolean snap) {
		int velX = 0;
		if (actorAngle[playerActor] == 128) {
			// The lead eases toward plus or minus cameraLeadX by 1/16 of the gap, at most 1536 per
			// frame. Only exact left and right facings change it; other facings leave it
			// unchanged.
			velX = cameraLeadX - cameraVelX >> 4;
		} else if (actorAngle[playerActor] == 384) {
			velX = -cameraLeadX - cameraVelX >> 4;
		}
		if (velX > 1536) {
			velX = 1536;
		} else if (velX < -1536) {
			velX = -1536;
		}
		cameraVelX += velX;
		int velY = 0;
		if (actorAngle[playerActor] == 256) {
			velY = cameraLeadY - cameraVelY >> 4;
		} else if (actorAngle[playerActor] == 0) {
			velY = -cameraLeadY - cameraVelY >> 4;
		}
		if (velY > 1536) {
			velY = 1536;
		} else if (velY < -1536) {
			velY = -1536;
		}
		cameraVelY += velY;
		// 22528 is 88 pixels, half the 176-pixel width, which centres the player.
		int targetX0 = actorX[playerActor] - 22528;
		int targetX;
		if (actorState[playerActor] == 4) {
			// In aiming mode, the look-ahead follows the aim instead, at sin * 128 in fixed point.
			targetX = targetX0 + (sinFixed(playerAngle) << 7);
		} else {
			targetX = targetX0 + cameraVelX;
		}
		if (targetX < minX) {
			targetX = minX;
		} else if (targetX > maxX - 45056) {
			targetX = maxX - 45056;
		}
		if (snap) {
			cameraX = targetX;
		} else {
			int stepX;
			if ((stepX = targetX - cameraX >> 1) > 4096) {
				stepX = 4096;
			} else if (stepX < -4096) {
				stepX = -4096;
			}
			cameraX += stepX;
		}
		// Vertically the player is centred in the 204-pixel view.
		int targetY0 = actorY[playerActor] - (viewHeight >> 1);
		int targetY;
		if (actorState[playerActor] == 4) {
			targetY = targetY0 + (cosFixed(playerAngle) << 7);
		} else {
			targetY = targetY0 + cameraVelY;
		}
		if (targetY < minY) {
			targetY = minY;
		} else if (targetY > maxY - viewHeight) {
			targetY = maxY - viewHeight;
		}
		if (snap) {
			cameraY = targetY;
			return;
		}
		int stepY;
		if ((stepY = targetY - cameraY >> 1) > 4096) {
			stepY = 4096;
		} else if (stepY < -4096) {
			stepY = -4096;
		}
		cameraY += stepY;
	}

	/**
	 * Takes a slot from the free list, or else the next fresh one, and pushes it on the live list
	 * head. Type, state, gravity, target, source slot and partner keep old values, so callers set
	 * the ones they use.
	 */
	private static byte allocActor() {
		byte slot;
		if (freeActor == -1) {
			slot = nextActorIndex;
			nextActorIndex++;
		} else {
			slot = freeActor;
			freeActor = actorNext[slot];
		}
		actorNext[slot] = firstActor;
		firstActor = slot;
		actorVelX[slot] = 0;
		actorVelY[slot] = 0;
		actorHeight[slot] = 0;
		actorTimer[slot] = 0;
		actorStep[slot] = 0;
		// Flag value 2 makes the new actor visible and not mirrored.
		actorFlags[slot] = 2;
		actorFrame[slot] = 0;
		actorAngle[slot] = 0;
		return slot;
	}

	/**
	 * Unlinks the actor from the live list and pushes it on the free list. The actor must be in
	 * the live list, and loops that free actors read actorNext before calling this, because it
	 * overwrites the link.
	 */
	private static void freeActor(byte actor) {
		if (actor == firstActor) {
			firstActor = actorNext[actor];
		} else {
			byte prev;
			for (prev = firstActor; actorNext[prev] != actor; prev = actorNext[prev])
				;
			actorNext[prev] = actorNext[actor];
		}
		actorNext[actor] = GameScreen2.freeActor;
		GameScreen2.freeActor = actor;
	}

	/**
	 * Drops every actor at once by resetting both lists and the fresh-slot counter.
	 */
	private static void clearActors() {
		firstActor = -1;
		freeActor = -1;
		nextActorIndex = 0;
	}

	/**
	 * Draws each visible actor by type at its screen position. Only the player and type 50 pass
	 * their slot to drawSprite, so only they get covered by foreground tiles.
	 */
	private static void drawActors() {
		byte cur = firstActor;
		while (cur != -1) {
			byte next = actorNext[cur];
			if ((actorFlags[cur] & 2) != 0) {
				int sx = actorX[cur] - cameraX >> 8;
				int sy = actorY[cur] - cameraY >> 8;
				byte type;
				switch (type = actorType[cur]) {
				case 52:
					drawSprite(1909, sx, sy, frameCount & 1, 1, false, -1);
					drawSprite(1921, sx, sy - (actorHeight[cur] >> 8), 3, 7, false, -1);
					break;
				case 59:
					drawSprite(1921, sx, sy, 1, 7, false, -1);
					break;
				case 57:
					drawSprite(1921, sx, sy, 0, 7, (actorFlags[cur] & 1) != 0, -1);
					break;
				case 56:
				// Turrets use 16 sectors of 32 units: angle 300 gives (316 & 0x1ff) >> 5 = 9,
				// which is drawn mirrored. The frame comes from a table at charData[2688].
				case 28: {
					actorFlags[cur] &= ~1;
					int dir;
					if ((dir = (actorAngle[cur] + 16 & 0x1ff) >> 5) > 8) {
						actorFlags[cur] |= 1;
					}
					byte shade = charData[2688 + dir];
					drawSprite(2005, sx, sy, 0, 3, false, -1);
					drawSprite(2005, sx, sy, 1 + shade, 3, (actorFlags[cur] & 1) != 0, -1);
					break;
				}
				case 15:
					drawSprite(1921, sx, sy, 2, 7, (actorFlags[cur] & 1) != 0, -1);
					break;
				case 58:
					GameScreen.resetClip();
					canvasGraphics.setColor(0xffffff);
					canvasGraphics.drawRect(sx - 9, sy + 7, 18, 3);
					canvasGraphics.setColor(0xff0000);
					// The bar shrinks as the hold timer counts down from 32, for example 16 pixels
					// at a full timer.
					int barWidth = actorTimer[cur] >> 1;
					canvasGraphics.fillRect(sx - 8, sy + 8, barWidth, 2);
					drawSprite(2251, sx, sy, 1 + actorFrame[cur], 4, false, -1);
					break;
				case 60:
					// Particles start with negative frames, which delay them; velocity fields hold
					// pixel offsets from the blast corner.
					if (actorFrame[cur] >= 0) {
						drawSprite(1981, sx + actorVelX[cur], sy + actorVelY[cur], actorFrame[cur], 6, false, -1);
					}
					break;
				case 53:
				case 54:
					GameScreen.resetClip();
					canvasGraphics.setColor(0x303030);
					canvasGraphics.fillRect(sx - 1, sy - 1, 3, 3);
					drawSprite(2047, sx, sy - 15, type == 54 ? 7 : 6, 7, false, -1);
					break;
				case 29:
				case 51:
					drawTrail(cur, sx, sy);
					break;
				case 8:
					drawSprite(2251, sx, sy, 3, 4, false, -1);
					break;
				case 61:
					GameScreen.resetClip();
					canvasGraphics.setColor(0x303030);
					canvasGraphics.fillRect(sx - 1, sy - 1, 3, 3);
					drawSprite(1921, sx, sy - (actorHeight[cur] >> 8), 6, 7, false, -1);
					break;
				case 55:
					// Invulnerability skips every other frame, which makes the player blink.
					if (cur == playerActor && invulnUntil != 0L && (frameCount & 1) == 0)
						break;
					drawSprite(2095, sx, sy, actorFrame[cur], 1, (actorFlags[cur] & 1) != 0, cur);
					break;
				case 50:
					drawSprite(2095, sx, sy, actorFrame[cur], 2, (actorFlags[cur] & 1) != 0, cur);
					break;
				case 11:
					drawSprite(2251, sx, sy, 0, 4, false, -1);
					break;
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					drawSprite(2281, sx, sy, type, 4, false, -1);
					break;
				case 7:
				case 12:
					drawSprite(2251, sx, sy, 1 + actorFrame[cur], 4, false, -1);
					break;
				default:
					break;
				}
			}
			cur = next;
		}
	}

	/**
	 * Draws a rocket with, after two steps, two puffs behind it: one a full frame's velocity back
	 * and one half a frame's velocity forward from there. Bit 1 of the step counter swaps the puff
	 * frames every two frames.
	 */
	private static void drawTrail(byte actor, int x, int y) {
		y -= 13;
		if (actorStep[actor] > 1) {
			int phase = actorStep[actor] & 2;
			int x1 = x - (actorVelX[actor] >> 8);
			int y1 = y - (actorVelY[actor] >> 8);
			drawSprite(2047, x1, y1, phase + 3, 5, false, -1);
			int x2 = x1 + (actorVelX[actor] >> 9);
			int y2 = y1 + (actorVelY[actor] >> 9);
			drawSprite(2047, x2, y2, phase + 2, 5, false, -1);
			x = x2 + (actorVelX[actor] >> 9);
			y = y2 + (actorVelY[actor] >> 9);
		}
		drawSprite(2047, x, y, actorFrame[actor], 5, false, -1);
		actorStep[actor] = (byte) (actorStep[actor] + 1 & 0x7f);
	}

	// Redraws the map tiles that should cover the actor's sprite
	private static void drawTileLayer(int x, int y, int w, int h, int actor, int layerRow) {
		Image tiles = GameScreen.images[0];
		// The rectangle is first clipped to the playfield, and its first row and column may be
		// partial tiles: a rowY of 37 gives tile row 2, yInTile 5 and a first height of 11.
		if (x + w > 0 && x < 176 && y + h > 0 && y < 204) {
			if (x < 0) {
				w += x;
				x = 0;
			} else if (x + w > 176) {
				w = 176 - x;
			}
			if (y < 0) {
				h += y;
				y = 0;
			} else if (y + h > 204) {
				h = 204 - y;
			}
			int rowY;
			int tileRow = (rowY = (cameraY >> 8) + y) >> 4;
			int ownerRow = actorY[actor] >> 12;
			int yInTile = rowY & 0xf;
			int hFirst = 16 - yInTile;
			int tileX = (cameraX >> 8) + x;
			int remW = w;
			do {
				int tileCol = tileX >> 4;
				int xInTile = tileX & 0xf;
				int wFirst = 16 - xInTile;
				do {
					byte tile;
					byte flags;
					// A tile is redrawn over the actor if flag 8 is clear and either flag 4 is set
					// or the tile row is at or below the actor's own row, so things standing in
					// front cover the sprite.
					if ((tile = tileMap[(tileRow + layerRow) * mapWidth + tileCol]) != 0
							&& ((flags = tileFlags[tile & 0x7f]) & 8) == 0
							&& ((flags & 4) != 0 || tileRow >= ownerRow)) {
						int srcY = tile & 0x70;
						if (tile < 0) {
							canvasGraphics.setClip(x, y, wFirst, hFirst);
							int srcX = (tile & 0xf) * 16;
							if (xInTile != 0) {
								canvasGraphics.drawRegion(tiles, srcX + (16 - xInTile) - wFirst, yInTile + srcY, wFirst, hFirst, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
							} else {
								canvasGraphics.drawRegion(tiles, xInTile + srcX + 16 - wFirst, yInTile + srcY, wFirst, hFirst, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
							}
						} else {
							int srcX = xInTile + (tile & 0xf) * 16;
							canvasGraphics.setClip(x, y, wFirst, hFirst);
							canvasGraphics.drawImage(tiles, x - srcX, y - yInTile - srcY, Graphics.TOP | Graphics.LEFT);
						}
					}
					xInTile = 0;
					tileCol++;
					x += wFirst;
					if ((remW -= wFirst) > 16) {
						wFirst = 16;
					} else {
						wFirst = remW;
					}
				} while (tileCol < mapWidth && remW > 0);
				// x returns to the rectangle's left edge for each new tile row.
				x = tileX - (cameraX >> 8);
				remW = w;
				yInTile = 0;
				tileRow++;
				y += hFirst;
				if ((h -= hFirst) > 16) {
					hFirst = 16;
				} else {
					hFirst = h;
				}
			} while (tileRow < mapHeight && h > 0);
		}
	}

	/**
	 * Allocates a projectile. kind 2 makes type 54, which hits type 55; other kinds make type 53,
	 * which hits type 50. kind 0 is a player shot: it also sets the player's cooldown and plays
	 * the sound.
	 */
	private static byte spawnActor(int x, int y, int angle, int kind, int variant, boolean fixedAngle) {
		byte slot = allocActor();
		if (!fixedAngle) {
			// Without fixedAngle, the angle varies by less than half of column 3 either way.
			int spread = weaponStats[variant][3] >> 1;
			angle = angle + (random.nextInt() % spread) & 0x1ff;
		}
		actorX[slot] = x;
		actorY[slot] = y;
		actorVelX[slot] = (short) (sinFixed(angle) * weaponStats[variant][0]);
		actorVelY[slot] = (short) (cosFixed(angle) * weaponStats[variant][0]);
		actorType[slot] = (byte) (kind == 2 ? 54 : 53);
		actorTarget[slot] = weaponStats[variant][1];
		if (kind == 0) {
			fireCooldown = weaponStats[variant][2];
			if (weaponType == 1) {
				// Weapon 1 plays its sound on burst shots 1, 4, 7 and so on.
				if ((burstCount - 1) % 3 == 0)
					GameScreen.playSound(1);
			} else {
				GameScreen.playSound(2);
			}
		}
		actorStep[slot] = 0;
		return slot;
	}

	/**
	 * Anything outside the map counts as blocked. With blockExtra, a 0x10 flag on either layer
	 * makes the tile passable before the blocking bits are checked.
	 */
	private static boolean isBlocked(int x, int y, boolean blockExtra) {
		int tileX = x >> 12;
		int tileY = y >> 12;
		if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight)
			return true;
		int rowBase = tileY * mapWidth;
		byte flags1 = tileFlags[tileMap[rowBase + tileX] & 0x7f];
		byte flags2 = tileFlags[tileMap[rowBase + mapLayerStride + tileX] & 0x7f];
		if (blockExtra && ((flags1 | flags2) & 0x10) != 0)
			return false;
		if ((flags1 & 0x3) != 0)
			return true;
		if ((flags2 & 0x1) != 0)
			return true;
		return false;
	}

	/**
	 * Expects angle 0..511, 128 units per quarter turn. Each branch mirrors the 128-byte table at
	 * charData[2317] into its quadrant, and callers scale the result with >>7 or with weaponStats
	 * multipliers.
	 */
	private static int sinFixed(int angle) {
		if (angle < 128) {
			return 127 - charData[2317 + (127 - angle)];
		} else if (angle < 256) {
			return 127 - charData[2317 + (angle - 128)];
		} else if (angle < 384) {
			return -127 + charData[2317 + (383 - angle)];
		} else {
			return -127 + charData[2317 + (angle - 384)];
		}
	}

	/**
	 * Shifts a quarter turn back, masked into 0..511.
	 */
	private static int cosFixed(int angle) {
		return sinFixed(angle - 128 & 0x1ff);
	}

	/**
	 * Segment record at charData[segment]: x, y, width and height in tiles, first and last spawn
	 * slot, then the rescue record index or -1. The script resumes after these seven bytes.
	 */
	private static void loadSegment(int segment) {
		pendingKills = 0;
		spawnTime = frameTime;
		scriptPos = segment + 6 + 1;
		// The seventh byte is the rescue record index; -1 means the segment spawns no allies.
		rescueSpawn = charData[segment + 6];
		if (rescueSpawn != -1) {
			rescueSpawn *= 4;
			rescueSpawn += rescueBases[level];
		}
		segmentActive = true;
		segmentX = charData[segment + 0];
		segmentY = charData[segment + 1];
		segmentW = charData[segment + 2];
		segmentH = charData[segment + 3];
		// Walking and camera bounds shrink to the segment until finishSegment restores the level
		// band.
		setBounds(segmentX, segmentY, segmentW, segmentH);
		segMinX = segmentX << 12;
		segMaxX = segMinX + (segmentW << 12);
		// The segment's right and bottom limits stay one pixel (256) inside its last tile.
		segMaxX -= 256;
		segMinY = segmentY << 12;
		segMaxY = segMinY + (segmentH << 12);
		segMaxY -= 256;
		occupancy = new byte[segmentH][segmentW];
		updateSegmentGrid();
		firstSlot = charData[segment + 4];
		slotCursor = firstSlot;
		lastSlot = charData[segment + 5];
		for (int s = firstSlot; s <= lastSlot; s++)
			countSlotEnemies(s);
		// Every slot's run is counted into pendingKills before any spawning starts.
		slotCount = (byte) (lastSlot - firstSlot + 1);
	}

	/**
	 * Occupancy bit 0 marks a tile blocked by terrain on either layer, using the same tests as
	 * isBlocked. Bit 1 is a cover reservation made by chooseCover and survives this refresh.
	 */
	private static void updateSegmentGrid() {
		if (occupancy == null) {
			return;
		}
		for (int r = 0; r < segmentH; r++) {
			int rowBase = (r + segmentY) * mapWidth;
			for (int c = 0; c < segmentW; c++) {
				int tileIndex = segmentX + c;
				int blocked;
				// Bit 0 is rebuilt on each call, so triggers that change tiles also update the
				// grid.
				if ((tileFlags[tileMap[rowBase + tileIndex] & 0x7f] & 0x3) != 0) {
					blocked = 1;
				} else {
					blocked = (tileFlags[tileMap[rowBase + mapLayerStride + tileIndex] & 0x7f] & 0x1) != 0
							? 1
							: 0;
				}
				if (blocked != 0) {
					occupancy[r][c] |= 1;
				} else {
					occupancy[r][c] &= 0xfe;
				}
			}
		}
	}

	/**
	 * Spawn lists are -1-terminated runs starting at 2445, and byte 3 of the slot's five-byte
	 * record picks which run. Each entry of that run is one enemy to kill and is added to
	 * pendingKills.
	 */
	private static void countSlotEnemies(int slot) {
		// Runs start at 2445: a byte 3 of 2 skips two -1 terminators and begins just after the
		// second.
		int count = charData[levelDataOffset + slot * 5 + 3];
		int pos = 2445;
		for (; count > 0; count--) {
			do
				pos++;
			while (charData[pos] != -1);
			pos++;
		}
		spawnPointers[slot] = pos;
		for (; charData[pos] != -1; pos++)
			pendingKills++;
	}

	/**
	 * Spawns at most one ally per call and one enemy per slot, for slots whose pointer is zero or
	 * more, while fewer than 4 enemies live.
	 */
	private static void spawnWaves() {
		if (slotCount <= 0)
			return;
		// Allies come at least 2000 ms apart, at most 2, each placed 8 pixels (2048) into its
		// tile.
		if (rescueSpawn != -1 && spawnedCount < 2 && frameTime - spawnTime > 2000L) {
			byte actor = allocActor();
			actorX[actor] = charData[rescueSpawn] << 12;
			actorY[actor] = charData[rescueSpawn + 1] << 12;
			actorAngle[actor] = charData[rescueSpawn + 2];
			actorX[actor] = actorX[actor] + 2048;
			spawnedCount++;
			spawnTime = frameTime;
			actorType[actor] = 55;
			actorFrame[actor] = 0;
			actorTarget[actor] = -1;
			chooseCover(actor);
			actorState[actor] = 2;
		}
		int lastIndex = -1;
		// Visits each slot once, round-robin from slotCursor, then resumes just after the last
		// slot that spawned so that slots take turns.
		for (int i = 0; i < slotCount; i++) {
			if (spawnPointers[slotCursor] >= 0) {
				int entry = levelDataOffset + slotCursor * 5;
				byte spawnType = charData[spawnPointers[slotCursor]];
				if (enemyCount < 4) {
					lastIndex = slotCursor;
					byte actor = allocActor();
					actorX[actor] = charData[entry];
					// A negative tile x means the position is |x| tiles less 8 pixels: x = -5
					// gives 20480 - 2048 = 18432.
					if (actorX[actor] < 0) {
						actorX[actor] = actorX[actor] << 12;
						actorX[actor] = -actorX[actor];
						actorX[actor] = actorX[actor] - 2048;
					} else {
						actorX[actor] = actorX[actor] << 12;
					}
					actorY[actor] = charData[entry + 1];
					actorY[actor] = actorY[actor] << 12;
					actorAngle[actor] = charData[entry + 2];
					actorSourceSlot[actor] = (short) slotCursor;
					actorType[actor] = spawnType;
					// A turret takes 3 hits (actorPartner); its slot waits, with the pointer
					// negated, until it dies.
					if (spawnType == 56) {
						actorTimer[actor] = 10;
						actorFrame[actor] = 0;
						actorTarget[actor] = -1;
						actorPartner[actor] = 3;
						actorAngle[actor] = 256;
						spawnPointers[slotCursor] = -spawnPointers[slotCursor];
					} else if (spawnType == 57 || spawnType == 15) {
						// Types 57 and 15 come paired with a type 50 partner 4 pixels left and 8
						// pixels up; both wait in state 5, and the slot moves on at once.
						actorState[actor] = 5;
						byte partner = allocActor();
						actorX[partner] = actorX[actor] - 1024;
						actorY[partner] = actorY[actor] - 2048;
						actorType[partner] = 50;
						actorState[partner] = 5;
						actorFrame[partner] = 9;
						actorPartner[actor] = (short) partner;
						actorPartner[partner] = (short) actor;
						enemyCount++;
						advanceSpawn(slotCursor);
					} else if (spawnType == 50) {
						enemyCount++;
						actorTarget[actor] = -1;
						actorState[actor] = 1;
						actorTimer[actor] = 16;
						spawnPointers[slotCursor] = -spawnPointers[slotCursor];
						// A walking enemy's angle byte 0..3 becomes 0, 128, 256 or 384, one of the
						// four directions handled in updateActor state 1.
						actorAngle[actor] = (short) (actorAngle[actor] << 7);
					}
				}
			}
			if (slotCursor == lastSlot) {
				slotCursor = firstSlot;
			} else {
				slotCursor++;
			}
		}
		if (lastIndex == lastSlot) {
			slotCursor = firstSlot;
		} else if (lastIndex != -1) {
			slotCursor = lastIndex + 1;
		}
	}

	/**
	 * Called once per counted kill. At zero, the segment ends, the level band bounds return, and
	 * allies drop their cover so that updateAlly takes over.
	 */
	private static void finishSegment() {
		pendingKills--;
		if (pendingKills == 0) {
			segmentActive = false;
			rescueSpawn = -1;
			if (scriptWasBlocked) {
				scriptBlocked = false;
			}
			occupancy = null;
			setBounds(0, clipTop, mapWidth, clipBottom - clipTop);
			byte cur = firstActor;
			while (cur != -1) {
				if (actorType[cur] == 55) {
					actorTarget[cur] = -1;
				}
				cur = actorNext[cur];
			}
		}
	}

	/**
	 * Steps a slot to its next spawn entry, or marks it used up at the -1 terminator.
	 */
	private static void advanceSpawn(int slot) {
		spawnPointers[slot]++;
		if (charData[spawnPointers[slot]] == -1) {
			spawnPointers[slot] = -1;
		}
	}

	/**
	 * Runs the state machine for type 50 enemies and type 55 allies. 1 walks in, 2 holds or moves
	 * to cover, 3 dies, 5 waits linked to a partner, and 6 pauses after a shot.
	 */
	private static void updateActor(byte actor) {
		switch (actorState[actor]) {
		case 1:
			switch (actorAngle[actor]) {
			case 0:
				// Walkers move 3 pixels per frame straight along one of four directions, through
				// walls.
				actorY[actor] = actorY[actor] - 768;
				break;
			case 256:
				actorY[actor] = actorY[actor] + 768;
				break;
			case 128:
				actorX[actor] = actorX[actor] + 768;
				break;
			case 384:
				actorX[actor] = actorX[actor] - 768;
				break;
			}
			setActorAnim(actor, true);
			// Once the timer runs out and the walker is inside the segment, its slot may spawn
			// again, and it takes cover.
			if (actorTimer[actor] == 0) {
				if (isInsideSegment(actor)) {
					flipSpawnPointer(actorSourceSlot[actor]);
					chooseCover(actor);
					actorState[actor] = 2;
					actorTimer[actor] = (short) (fireDelay + (random.nextInt() & 0xf));
				}
			} else {
				actorTimer[actor]--;
			}
			break;
		case 2:
			// The player's state 2 is handled by updateLocalPlayer.
			if (actor == playerActor) {
				break;
			} else {
				if (actorType[actor] == 55) {
					updateAlly(actor);
				} else {
					updateShooter(actor);
				}
				// A shooter that has just fired is in state 6 and stays still this frame.
				if (actorState[actor] == 6) {
					break;
				}
			}
			// In state 2, source slot and partner hold the cover tile chosen by chooseCover.
			int sourceX = actorSourceSlot[actor] << 12;
			int sourceY = actorPartner[actor] << 12;
			if (actorTarget[actor] != -1) {
				short angle = angleBetween(actorX[actor], actorY[actor], sourceX, sourceY);
				// lastRange comes from the angleBetween call just above; cover closer than 16
				// pixels counts as reached.
				if (lastRange > 4096) {
					int stepX = sinFixed(angle) * 768 >> 7;
					int newX;
					if ((newX = actorX[actor] + stepX) < minX) {
						newX = minX;
					} else if (newX >= maxX) {
						newX = maxX;
					}
					// Each axis is tested separately, so a blocked actor can still slide along a
					// wall.
					if (!isBlocked(newX, actorY[actor], false)) {
						actorX[actor] = newX;
					}
					int stepY = cosFixed(angle) * 768 >> 7;
					int newY;
					if ((newY = actorY[actor] + stepY) < minY) {
						newY = minY;
					} else if (newY > maxY) {
						newY = maxY;
					}
					if (!isBlocked(actorX[actor], newY, false)) {
						actorY[actor] = newY;
					}
					actorAngle[actor] = angle;
					setActorAnim(actor, true);
				}
			}
			break;
		case 3:
			byte step = actorStep[actor];
			actorStep[actor] = (byte) (actorStep[actor] + 1);
			// Death frames: 15..17 for three steps, then steps 3..11 hide the actor on odd steps,
			// and at step 12 it is removed or respawned.
			if (step < 3) {
				actorFrame[actor] = (byte) (15 + step);
			} else if (step < 12) {
				if ((step & 1) != 0) {
					actorFlags[actor] = (byte) (actorFlags[actor] & ~2);
				}
			} else if (actorType[actor] == 50) {
				enemyCount--;
				finishSegment();
				freeActor(actor);
			} else if (actor == playerActor) {
				if (cheatCount < 2) {
					lives--;
				}
				// The player respawns where it fell, with 3 s of invulnerability and three
				// grenades.
				if (lives > 0) {
					actorState[actor] = 2;
					actorFrame[actor] = 0;
					actorStep[actor] = 0;
					invulnUntil = frameTime + 3000L;
					grenades = 3;
				} else {
					GameScreen.showPlayerMenu();
				}
			} else {
				spawnedCount--;
				freeActor(actor);
			}
			break;
		case 5:
			break;
		case 6:
			actorTimer[actor]--;
			if (actorTimer[actor] <= 0) {
				actorTimer[actor] = (short) (fireDelay + (random.nextInt() & 0xf));
				chooseCover(actor);
				actorState[actor] = 2;
			}
			break;
		case 0:
		default:
			break;
		}
	}

	/**
	 * Both x limits are inclusive, while the bottom y limit is exclusive.
	 */
	private static boolean isInsideSegment(byte actor) {
		if (actorX[actor] < segMinX) {
			return false;
		} else if (actorX[actor] > segMaxX) {
			return false;
		} else if (actorY[actor] < segMinY) {
			return false;
		} else if (actorY[actor] < segMaxY) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Turns a negated pointer -p back into p + 1, the entry after the one that spawned the walker;
	 * -1 if that is the terminator.
	 */
	private static void flipSpawnPointer(short slot) {
		spawnPointers[slot] = -spawnPointers[slot] + 1;
		if (charData[spawnPointers[slot]] == -1) {
			spawnPointers[slot] = -1;
		}
	}

	/**
	 * Picks a free tile 72 pixels from the player in one of eight directions and reserves it with
	 * occupancy bit 1. The search starts on the actor's side of the player and turns one way at
	 * random for up to two full circles. The chosen tile's column and row go into
	 * actorSourceSlot/actorPartner, and the direction, or -1, into actorTarget. Exceptions, such
	 * as a null grid outside a segment, end the call where they occur.
	 */
	private static void chooseCover(byte actor) {
		try {
			int facing = (angleBetween(actorX[actor], actorY[actor], actorX[playerActor],
					actorY[playerActor]) + 288 & 0x1ff) >> 6;
			byte dir = (byte) facing;
			// The old reservation is released before a new one is searched for.
			if (actorTarget[actor] >= 0) {
				int oldCol = actorSourceSlot[actor] - segmentX;
				int oldRow = actorPartner[actor] - segmentY;
				occupancy[oldRow][oldCol] &= 0xfd;
			}
			int turn;
			if ((turn = random.nextInt() & 0x1) == 0) {
				turn--;
			}
			int tried = 0;
			while (true) {
				int probeX;
				if ((probeX = dirOffsets[dir][0] + actorX[playerActor]) > segMinX && probeX < segMaxX) {
					int tileCol = probeX >> 12;
					int probeY;
					if ((probeY = dirOffsets[dir][1] + actorY[playerActor]) > segMinY && probeY < segMaxY) {
						int tileRow = probeY >> 12;
						int localCol = tileCol - segmentX;
						int localRow = tileRow - segmentY;
						// A cell must be neither blocked nor reserved.
						if (occupancy[localRow][localCol] == 0) {
							actorAngle[actor] = angleBetween(actorX[actor], actorY[actor], actorX[playerActor],
									actorY[playerActor]);
							actorSourceSlot[actor] = (short) tileCol;
							actorPartner[actor] = (short) tileRow;
							occupancy[localRow][localCol] |= 0x2;
							break;
						}
					}
				}
				if ((dir = (byte) (dir + turn & 7)) == facing) {
					if (tried == 0) {
						tried = 1;
					} else {
						dir = -1;
					}
				}
				if (dir == -1)
					break;
			}
			actorTarget[actor] = dir;
		} catch (Exception exception) {
		}
	}

	/**
	 * Approximates distance as the larger axis plus a quarter of the smaller: 4096 and 2048 give
	 * 4608.
	 */
	private static int distanceToPlayer(int x, int y) {
		int dx;
		if ((dx = actorX[playerActor] - x) < 0) {
			dx = -dx;
		}
		int dy;
		if ((dy = actorY[playerActor] - y) < 0) {
			dy = -dy;
		}
		if (dy > dx) {
			return dy + (dx >> 2);
		}
		return dx + (dy >> 2);
	}

	/**
	 * Shoots at a random live type 50 enemy every 50..65 frames, then moves to new cover; type 28
	 * turrets only set an aim angle, within 80 units of straight up. With no enemies left, it
	 * follows the player's tile, and target -2 keeps state 2 movement running.
	 */
	private static void updateAlly(byte actor) {
		if (enemyCount > 0) {
			if (actorTimer[actor] != 0) {
				actorTimer[actor]--;
			} else {
				// Counts type 50 actors down the list until the randomly picked one is reached.
				int pick = Math.abs(random.nextInt()) % enemyCount;
				byte cur = firstActor;
				while (pick >= 0 && cur != -1) {
					if (actorType[cur] == 50) {
						pick--;
					}
					if (pick >= 0) {
						cur = actorNext[cur];
					}
				}
				if (cur != -1) {
					short angle = angleBetween(actorX[actor], actorY[actor], actorX[cur], actorY[cur]);
					if (actorType[actor] != 28) {
						spawnActor(actorX[actor], actorY[actor], angle, 1, 2, false);
						chooseCover(actor);
						actorTimer[actor] = (short) (50 + (random.nextInt() & 0xf));
					} else if (angle < 80 || angle > 432) {
						actorTarget[actor] = angle;
					}
				}
			}
		} else {
			actorSourceSlot[actor] = (short) (actorX[playerActor] >> 12);
			actorPartner[actor] = (short) (actorY[playerActor] >> 12);
			actorTarget[actor] = -2;
		}
	}

	/**
	 * Type 56 turrets aim at the player, setting an aim only when the bearing is between 176 and
	 * 336, around straight down. Other shooters pick among the player and the allies, fire one
	 * type 54 bullet, then stay in state 6 for 5 frames.
	 */
	private static void updateShooter(byte actor) {
		if (actorTimer[actor] == 0) {
			byte target;
			if (actorType[actor] == 56) {
				target = playerActor;
			} else {
				// The player is also type 55, so there are spawnedCount + 1 candidates.
				int pick = Math.abs(random.nextInt()) % (spawnedCount + 1);
				target = firstActor;
				while (pick >= 0 && target != -1) {
					if (actorType[target] == 55) {
						pick--;
					}
					if (pick >= 0) {
						target = actorNext[target];
					}
				}
			}
			if (target != -1) {
				short angle = angleBetween(actorX[actor], actorY[actor], actorX[target], actorY[target]);
				if (actorType[actor] != 56) {
					actorAngle[actor] = angle;
					setActorAnim(actor, false);
					byte shot = allocActor();
					actorX[shot] = actorX[actor];
					actorY[shot] = actorY[actor];
					short masked = (short) (angle + (random.nextInt() % aimSpread) & 0x1ff);
					actorVelX[shot] = (short) (sinFixed(masked) * projectileSpeed);
					actorVelY[shot] = (short) (cosFixed(masked) * projectileSpeed);
					actorType[shot] = 54;
					actorTarget[shot] = (short) projectileFrame;
					actorStep[shot] = 0;
					actorState[actor] = 6;
					actorTimer[actor] = 5;
				} else if (angle < 336 && angle > 176) {
					actorTarget[actor] = angle;
				}
			}
		} else {
			actorTimer[actor]--;
		}
	}

	/**
	 * Returns the bearing from (x1, y1) to (x2, y2) as 0..511 with 0 up, and stores a distance
	 * estimate in lastRange. Each octant covers 256 raw units, and ratio adds a linear 0..256 of
	 * min/max within it, so straight up (dx 0, dy -4096) gives octant 5 and ratio 256: (256 +
	 * 1280) >> 2 = 384, plus 128, which wraps to 0.
	 */
	private static short angleBetween(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		int octant = 0;
		int ratio = 0;
		int flat = 0;
		try {
			if (dx == 0 && dy == 0) {
				octant = 0;
				ratio = 0;
			} else if (dx > 0) {
				if (dy > 0) {
					if (dx < dy) {
						octant = 1;
						ratio = 256 - dx / (dy >> 8);
					} else {
						octant = 0;
						ratio = dy / (dx >> 8);
					}
				} else {
					dy = -dy;
					if (dx < dy) {
						if (dy == 0) {
							flat = 1;
						} else {
							octant = 6;
							ratio = dx / (dy >> 8);
						}
					} else {
						octant = 7;
						ratio = 256 - dy / (dx >> 8);
					}
				}
			} else {
				dx = -dx;
				if (dy > 0) {
					if (dx < dy) {
						octant = 2;
						ratio = dx / (dy >> 8);
					} else if (dx == 0) {
						flat = 1;
					} else {
						octant = 3;
						ratio = 256 - dy / (dx >> 8);
					}
				} else {
					dy = -dy;
					if (dx < dy) {
						if (dy == 0) {
							flat = 1;
						} else {
							octant = 5;
							ratio = 256 - dx / (dy >> 8);
						}
					} else if (dx == 0) {
						flat = 1;
					} else {
						octant = 4;
						ratio = dy / (dx >> 8);
					}
				}
			}
		} catch (ArithmeticException exception) {
			flat = 1;
		}
		if (flat != 0) {
			ratio = 0;
			if (dx < 256) {
				if (y2 > y1) {
					octant = 0;
				} else {
					octant = 4;
				}
			} else if (x2 > y2) {
				octant = 2;
			} else {
				octant = 6;
			}
		}
		if (dx > dy) {
			lastRange = dx + (dy >> 2);
		} else {
			lastRange = dy + (dx >> 2);
		}
		return (short) ((ratio + (octant << 8) >> 2) + 128 & 0x1ff);
	}

	/**
	 * Rotating by 32 centres each 64-unit sector, so angle 384 (left) becomes 416: sector 6,
	 * mirrored. reset steps the walk frame through 0..2.
	 */
	private static void setActorAnim(byte actor, boolean reset) {
		int flagAngle;
		if ((flagAngle = actorAngle[actor] + 32 & 0x1ff) > 256) {
			actorFlags[actor] = (byte) (actorFlags[actor] | 0x1);
		} else {
			actorFlags[actor] = (byte) (actorFlags[actor] & ~0x1);
		}
		if (reset) {
			actorStep[actor] = (byte) ((actorStep[actor] + 1) % 3);
		}
		actorFrame[actor] = (byte) (animFrames[flagAngle >> 6] + actorStep[actor]);
	}

	/**
	 * 18432 is 72 pixels; the values come from the sine table, so charData must already be loaded.
	 */
	private static void initDirTable() {
		dirOffsets = new int[16][2];
		for (int i = 0; i < 8; i++) {
			dirOffsets[i][0] = sinFixed(i << 6) * 18432;
			dirOffsets[i][0] = dirOffsets[i][0] >> 7;
			dirOffsets[i + 8][0] = dirOffsets[i][0] - dirOffsets[i][0] >> 2;
			dirOffsets[i][1] = cosFixed(i << 6) * 18432;
			dirOffsets[i][1] = dirOffsets[i][1] >> 7;
			dirOffsets[i + 8][1] = dirOffsets[i][1] - dirOffsets[i][1] >> 2;
		}
	}

	/**
	 * Steps every live actor once by type. The visible flag is set first, so a dying actor that
	 * hides itself later in the frame is hidden for that frame only.
	 */
	private static void updateActors() {
		byte cur = firstActor;
		while (cur != -1) {
			byte next = actorNext[cur];
			actorFlags[cur] = (byte) (actorFlags[cur] | 2);
			byte type;
			switch (type = actorType[cur]) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				// Weapon pickups are collected within 16 by 6 pixels; a flagged pickup also
				// releases the script.
				if (isNear(cur, playerActor, 16, 6)) {
					if ((actorFlags[cur] & 8) != 0) {
						scriptBlocked = false;
					}
					freeActor(cur);
					weaponType = type;
					// Aiming mode survives only a switch to weapon 3.
					if (actorState[playerActor] == 4 && weaponType != 3) {
						actorState[playerActor] = 2;
						actorAngle[playerActor] = (short) (actorAngle[playerActor] - 32 & 0x1c0);
						chargeTicks = 0;
					}
				}
				break;
			case 58:
				// The player must stand still in walking state within 32 pixels for 32 frames;
				// stepping away restarts the count.
				if (actorState[playerActor] == 2 && isNear(cur, playerActor, 32, 32)) {
					actorTimer[cur]--;
					if (actorTimer[cur] <= 0) {
						freeActor(cur);
						scriptBlocked = false;
					}
					break;
				}
				actorTimer[cur] = 32;
				break;
			case 15:
				if (actorState[cur] == 5) {
					// A player above this gunner and within 64 pixels (16384) releases its partner
					// and kills it; otherwise it drops a shell near the player every 30 frames.
					if (actorY[cur] > actorY[playerActor] && distanceToPlayer(actorX[cur], actorY[cur]) < 16384) {
						byte partner = (byte) actorPartner[cur];
						actorState[partner] = 2;
						actorTarget[partner] = -1;
						chooseCover(partner);
						actorState[cur] = 3;
					} else {
						if (actorTimer[cur] > 0) {
							actorTimer[cur]--;
							break;
						}
						actorTimer[cur] = 30;
						byte shot = allocActor();
						int spawnAngle = random.nextInt() & 0x1ff;
						actorX[shot] = actorX[playerActor] + (sinFixed(spawnAngle) << 5);
						actorY[shot] = actorY[playerActor] + (cosFixed(spawnAngle) << 5);
						// The shell starts 200 pixels up (51200) and falls 10 pixels per frame;
						// source slot 0 keeps its landing from releasing the script.
						actorHeight[shot] = 51200;
						actorType[shot] = 52;
						actorSourceSlot[shot] = 0;
					}
				}
				break;
			case 28:
			case 56: {
				// Any walker or the player within 24 pixels (6144) of a turret is killed, subject
				// to the player's invulnerability.
				checkNeighbours(cur);
				if (actorTarget[cur] < 0) {
					if (type == 56) {
						updateShooter(cur);
					} else {
						updateAlly(cur);
					}
				} else {
					int turnDelta;
					// Turns 4 units per frame the short way round: at angle 10 with target 500,
					// the difference is -490, so the angle decreases and wraps past 0.
					if ((turnDelta = actorAngle[cur] - actorTarget[cur]) >= -255 && (turnDelta < 0 || turnDelta >= 256)) {
						actorAngle[cur] = (short) (actorAngle[cur] + 4 & 0x1ff);
					} else {
						actorAngle[cur] = (short) (actorAngle[cur] - 4 & 0x1ff);
					}
					int remaining;
					if ((remaining = actorAngle[cur] - actorTarget[cur]) <= 4 && remaining >= -4) {
						actorAngle[cur] = actorTarget[cur];
						// The rocket starts 50 times the sine value ahead (about 25 pixels) along
						// the aim.
						byte shot = spawnActor(actorX[cur] + sinFixed(actorTarget[cur]) * 50,
								actorY[cur] + cosFixed(actorTarget[cur]) * 50, actorTarget[cur], 2, 5, true);
						actorTimer[cur] = (short) (50 + (random.nextInt() & 0xf));
						actorTarget[cur] = -1;
						actorType[shot] = 51;
						// Frame 1 rockets hit the player's side; frame 0 rockets hit type 50.
						if (actorType[cur] == 56) {
							actorFrame[shot] = 1;
						} else {
							actorFrame[shot] = 0;
						}
					}
				}
				// Type 28 keeps 80 pixels (20480) below the player and type 56 keeps 80 pixels
				// above, closing a quarter of the gap per frame, at most 4 pixels.
				int targetY0 = actorY[playerActor];
				int desiredY;
				if (type == 28) {
					desiredY = targetY0 + 20480;
				} else {
					desiredY = targetY0 - 20480;
				}
				int stepY = desiredY - actorY[cur] >> 2;
				if (stepY > 1024) {
					stepY = 1024;
				} else if (stepY < -1024) {
					stepY = -1024;
				}
				actorY[cur] += stepY;
				break;
			}
			case 8:
				if (isNear(cur, playerActor, 16, 8)) {
					freeActor(cur);
					if (lives < 3) {
						lives++;
					}
				}
				break;
			case 12:
				actorFrame[cur] = (byte) (actorFrame[cur] + 1 & 1);
				if (isNear(cur, playerActor, 16, 16)) {
					scriptBlocked = false;
					// Collecting it also makes the script wait 3 s.
					pauseUntil = frameTime + 3000L;
					freeActor(cur);
				}
				break;
			case 7:
				if (isNear(cur, playerActor, 8, 8)) {
					scriptBlocked = false;
					freeActor(cur);
				}
				break;
			case 52:
				actorHeight[cur] -= 2560;
				if (actorHeight[cur] < 0) {
					if (actorSourceSlot[cur] != 0) {
						scriptBlocked = false;
					}
					explodeAt(actorX[cur], actorY[cur], 32, 32, 6, true);
					freeActor(cur);
				}
				break;
			case 61:
				actorX[cur] = actorX[cur] + sinFixed(actorAngle[cur]) * 12;
				actorY[cur] = actorY[cur] + cosFixed(actorAngle[cur]) * 12;
				// Height rises by the gravity value, which drops by 192 per frame: from 2560, it
				// goes to 3584, then 4416. The grenade explodes when the height goes negative or
				// it meets a blocking tile.
				actorHeight[cur] += actorGravity[cur];
				if (actorHeight[cur] >= 0 && !isBlocked(actorX[cur], actorY[cur], true)) {
					actorGravity[cur] = (short) (actorGravity[cur] - 192);
				} else {
					explodeAt(actorX[cur], actorY[cur], 32, 32, 8, true);
					freeActor(cur);
				}
				break;
			case 57:
				// A waiting gunner checks every type 55 within 160 pixels (40960): one in the
				// lower half-circle (bearing 129..383) draws a variant 1 burst every 3 frames,
				// while the player anywhere else in range kills the gunner and releases its
				// partner.
				if (actorState[cur] == 5) {
					if (actorTimer[cur] > 0) {
						actorTimer[cur]--;
						break;
					}
					byte other = firstActor;
					while (other != -1) {
						if (actorType[other] == 55) {
							short angle = angleBetween(actorX[cur], actorY[cur], actorX[other], actorY[other]);
							if (lastRange < 40960) {
								if (angle > 128 && angle < 384) {
									if (actorTimer[cur] == 0) {
										int shotAngle = angle + ((random.nextInt() & 31) - 16) & 0x1ff;
										spawnActor(actorX[cur] + 2048, actorY[cur] + 3584, shotAngle, 2, 1, true);
										actorTimer[cur] = 3;
									}
								} else if (other == playerActor) {
									byte partner = (byte) actorPartner[cur];
									actorState[partner] = 2;
									actorTarget[partner] = -1;
									chooseCover(partner);
									actorState[cur] = 3;
								}
							}
						}
						other = actorNext[other];
					}
				}
				break;
			case 53:
			case 54:
			case 51:
				// actorTarget is the remaining lifetime, and the actor is removed when it reaches
				// zero.
				actorTarget[cur]--;
				if (actorTarget[cur] > 0) {
					actorX[cur] = actorX[cur] + actorVelX[cur];
					actorY[cur] = actorY[cur] + actorVelY[cur];
					if (isBlocked(actorX[cur], actorY[cur], true)) {
						// Rockets explode on walls; plain bullets just vanish.
						if (actorType[cur] == 51) {
							explodeAt(actorX[cur], actorY[cur], 32, 32, 2, true);
						}
						freeActor(cur);
					} else {
						handleCollisions(cur);
					}
				} else {
					freeActor(cur);
				}
				break;
			case 29:
				actorX[cur] = actorX[cur] + actorVelX[cur];
				actorY[cur] = actorY[cur] + actorVelY[cur];
				handleCollisions(cur);
				break;
			case 50:
				updateActor(cur);
				break;
			case 55:
				// Allies more than 256 pixels (65536) from the player are removed; the player's
				// own distance is 0.
				if (distanceToPlayer(actorX[cur], actorY[cur]) > 65536) {
					freeActor(cur);
					spawnedCount--;
				} else {
					updateActor(cur);
				}
				break;
			case 60:
				// Each particle plays frames 0..3, then jumps to a new random offset within its
				// blast size for actorTarget more runs.
				if (actorFrame[cur] < 3) {
					actorFrame[cur] = (byte) (actorFrame[cur] + 1);
				} else if (actorTarget[cur] > 0) {
					actorTarget[cur]--;
					actorVelX[cur] = (short) ((random.nextInt() & 0x7f) % actorSourceSlot[cur]);
					actorVelY[cur] = (short) ((random.nextInt() & 0x7f) % actorPartner[cur]);
					actorFrame[cur] = 0;
				} else {
					freeActor(cur);
				}
				break;
			}
			cur = next;
		}
	}

	/**
	 * Compares pixel offsets with strict bounds, so range 16 accepts -15..15.
	 */
	private static boolean isNear(byte a, byte b, int rangeX, int rangeY) {
		int dx;
		if ((dx = actorX[a] - actorX[b] >> 8) < rangeX && dx > -rangeX) {
			int dy;
			if ((dy = actorY[a] - actorY[b] >> 8) < rangeY && dy > -rangeY) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Finds what this projectile hits. The hit box runs 8 pixels left and right of the target and
	 * from 4 pixels above to 12 below it. Rockets and type 29 survive hits on normal targets,
	 * while other projectiles are removed.
	 */
	private static void handleCollisions(byte actor) {
		int targetType;
		if (actorType[actor] == 51) {
			// Rockets pick their target by frame: 0 hits type 50 and 1 hits type 55. Type 53 hits
			// type 50, and everything else hits type 55.
			targetType = actorFrame[actor] == 0 ? 50 : 55;
		} else {
			targetType = actorType[actor] == 53 ? 50 : 55;
		}
		byte other = firstActor;
		while (other != -1) {
			int dx = actorX[other] - actorX[actor];
			int dy = actorY[other] - actorY[actor];
			int absDx = Math.abs(dx);
			int absDy = Math.abs(dy);
			if (actorType[other] == 28 && absDx < 6144 && absDy < 6144 && actorFrame[actor] != 0) {
				freeActor(actor);
				if (actorType[actor] == 29) {
					freeActor(other);
					explodeAt(actorX[other], actorY[other], 48, 48, 6, true);
					scriptBlocked = false;
					return;
				}
			}
			// Turrets ignore frame 1 rockets. Each other rocket takes one hit point, and the last
			// one destroys the turret and counts as a segment kill.
			if (actorType[other] == 56) {
				if (absDx < 6144 && absDy < 6144 && actorFrame[actor] != 1) {
					freeActor(actor);
					if (actorType[actor] == 51) {
						actorPartner[other]--;
						if (actorPartner[other] <= 0) {
							explodeAt(actorX[other], actorY[other], 48, 48, 6, true);
							freeActor(other);
							finishSegment();
							return;
						}
						explodeAt(actorX[actor], actorY[actor], 24, 24, 4, true);
						return;
					}
				}
			} else if (actorType[other] == 11) {
				// Type 11 objects are destroyed by any projectile within 8 pixels.
				if (absDx < 2048 && absDy < 2048) {
					freeActor(other);
					freeActor(actor);
					explodeAt(actorX[other], actorY[other], 32, 32, 6, true);
					return;
				}
			} else if (actorType[other] == targetType && actorState[other] != 3 && dx > -2048 && dx < 2048 && dy > -1024
					&& dy < 3072
					&& killActor(other)) {
				GameScreen.playSound(3);
				if (actorType[actor] != 51 && actorType[actor] != 29) {
					freeActor(actor);
					return;
				}
				return;
			}
			other = actorNext[other];
		}
	}

	/**
	 * Kills every player, ally or enemy within 24 pixels of the given actor that is not already
	 * dying.
	 */
	private static void checkNeighbours(byte actor) {
		byte cur = firstActor;
		while (cur != -1) {
			byte next = actorNext[cur];
			if ((actorType[cur] == 55 || actorType[cur] == 50) && actorState[cur] != 3) {
				int dx = actorX[cur] - actorX[actor];
				int dy = actorY[cur] - actorY[actor];
				int absDx = Math.abs(dx);
				int absDy = Math.abs(dy);
				if (absDx < 6144 && absDy < 6144) {
					killActor(cur);
				}
			}
			cur = next;
		}
	}

	/**
	 * The result is false only for an invulnerable player. A walker killed while walking in frees
	 * its slot to spawn again, and a killed state 5 actor takes its partner down too.
	 */
	private static boolean killActor(byte actor) {
		if (actor == playerActor && invulnUntil != 0L) {
			return false;
		}
		if (actorState[actor] == 1) {
			flipSpawnPointer(actorSourceSlot[actor]);
		}
		if (actorState[actor] == 5) {
			actorState[actorPartner[actor]] = 3;
		}
		actorState[actor] = 3;
		actorStep[actor] = 0;
		return true;
	}

	/**
	 * Converts a tile rectangle to fixed-point bounds.
	 */
	private static void setBounds(int x, int y, int w, int h) {
		minX = x << 12;
		maxX = minX + (w << 12);
		minY = y << 12;
		maxY = minY + (h << 12);
	}

	/**
	 * The fire press is consumed so the key that opened the text does not also advance it.
	 */
	private static void startDialogue() {
		dialogueProgress = 0;
		dialogueId = charData[dialogueCursor];
		dialogueCursor++;
		GameScreen.loadText(getWord(dialogueId), 173 - panelOffset);
		consumeKeyPress(0x1020);
	}

	/**
	 * Groups hold a kind byte, then (x, y) tile pairs until -1; the loop's own increment steps
	 * past that -1. A negative x gives tile |x| at its left edge, and a positive one the tile
	 * centre: -3 gives 12288 and 3 gives 14336. y is placed 15 pixels down into its tile.
	 */
	private static void spawnLevelObjects() {
		int start;
		int end = (start = levelObjectTable[level][0]) + levelObjectTable[level][1];
		for (; start < end; start++) {
			byte kind = charData[start++];
			while (charData[start] != -1) {
				byte slot = allocActor();
				byte px = charData[start];
				actorTarget[slot] = px;
				start++;
				if (px < 0) {
					actorX[slot] = -px << 12;
				} else {
					actorX[slot] = (px << 12) + 2048;
				}
				actorSourceSlot[slot] = charData[start];
				actorY[slot] = (charData[start] << 12) + 3840;
				start++;
				actorType[slot] = kind;
				switch (kind) {
				case 12:
				case 11:
				case 58:
					actorFrame[slot] = 0;
					break;
				}
			}
		}
	}

	/**
	 * Runs script ops from scriptPos. Ops 9, 10, 13 and 14 chain straight into the next op in the
	 * same frame, and every other op ends this frame's script.
	 */
	private static void runScript() {
		int next;
		do {
			next = 0;
			byte op;
			boolean blockedNow;
			// Bytes below 65 are blocking ops; 65 and above drop bit 6 and do not block, so 3 and
			// 67 both load a segment, but only 3 holds the script.
			if (!(blockedNow = (op = charData[scriptPos]) < 65)) {
				op &= 63;
			}
			if (cheatUnlocked) {
				blockedNow = scriptBlocked = false;
				segmentActive = false;
			}
			// While waiting or blocked, next stays 0, so the loop ends at once.
			if (pauseUntil != 0L) {
				if (pauseUntil < frameTime) {
					pauseUntil = 0L;
				}
				continue;
			}
			if (scriptBlocked) {
				continue;
			}
			switch (op) {
			// Ops 1 and 2 leave scriptPos alone; drawDialogue moves it past the chain's
			// terminator.
			case 1:
				dialogueCursor = scriptPos + 1;
				startDialogue();
				break;
			case 2:
				// Zone ops keep scriptPos unchanged until the player enters, so they are retried
				// each frame.
				if (triggerZone(scriptPos + 1)) {
					dialogueCursor = scriptPos + 5;
					startDialogue();
				}
				break;
			case 3:
				// While a segment is active, a segment op waits.
				if (!segmentActive) {
					loadSegment(scriptPos + 1);
					scriptBlocked = blockedNow;
					scriptWasBlocked = blockedNow;
				}
				break;
			case 4:
				if (!segmentActive && triggerZone(scriptPos + 1)) {
					loadSegment(scriptPos + 5);
					scriptBlocked = blockedNow;
					scriptWasBlocked = blockedNow;
				}
				break;
			case 11:
				if (!triggerZone(scriptPos + 1)) {
					break;
				}
				// The four zone bytes are skipped, so the op 5 fields follow the zone.
				scriptPos += 4;
				// once the zone is reached, spawn an actor like op 5
			case 5: {
				// Creates an actor from a type byte and a tile x, y; a blocking op marks it with
				// flag 8 so its pickup releases the script.
				byte actor = allocActor();
				actorType[actor] = charData[scriptPos + 1];
				actorX[actor] = charData[scriptPos + 2] << 12;
				actorY[actor] = charData[scriptPos + 3] << 12;
				scriptPos += 4;
				if (scriptBlocked = blockedNow) {
					actorFlags[actor] = (byte) (actorFlags[actor] | 8);
				}
				switch (actorType[actor]) {
				case 29:
					actorStep[actor] = 0;
					actorAngle[actor] = 256;
					actorFrame[actor] = 2;
					// Type 29 moves straight down at 16 times the sine scale per frame.
					actorVelX[actor] = (short) (sinFixed(actorAngle[actor]) << 4);
					actorVelY[actor] = (short) (cosFixed(actorAngle[actor]) << 4);
					break;
				case 28:
					actorTarget[actor] = -1;
					actorTimer[actor] = (short) (50 + (random.nextInt() & 0xf));
					actorAngle[actor] = 0;
					break;
				case 15:
					actorTimer[actor] = 30;
					break;
				case 52:
					actorHeight[actor] = 51200;
					// Source slot 1 makes this shell's landing release the script.
					actorSourceSlot[actor] = 1;
					break;
				case 59:
					actorState[actor] = 5;
					break;
				case 58:
					actorTimer[actor] = 32;
					break;
				default:
					break;
				}
				break;
			}
			case 7:
				// Holds the script until a new level starts it. After the fifth level the end
				// screen shows; otherwise the next level is saved as unlocked and loaded.
				scriptBlocked = true;
				// level == 5 means the last of the five levels is done.
				level++;
				if (level == 5) {
					GameScreen.showWaitScreen();
				} else {
					if (GameScreen.unlockedLevel < level) {
						GameScreen.unlockedLevel = (byte) level;
						GameScreen.writeSave();
					}
					GameScreen.startLoading();
				}
				break;
			case 12: {
				byte found;
				// Removes the first live actor of the given type.
				for (found = firstActor; actorType[found] != charData[scriptPos + 1]; found = actorNext[found])
					;
				freeActor(found);
				scriptPos += 2;
				break;
			}
			case 9:
				actorX[playerActor] = charData[scriptPos + 1] << 12;
				actorY[playerActor] = charData[scriptPos + 2] << 12;
				updateCamera(true);
				initTileWindow();
				scriptPos += 3;
				next = 1;
				break;
			case 6:
				runTrigger(scriptPos + 1);
				scriptPos += 8;
				break;
			case 10:
				clipBottom = charData[scriptPos + 1];
				setBounds(0, clipTop, mapWidth, clipBottom - clipTop);
				scriptPos += 2;
				next = 1;
				break;
			case 13:
				clipTop = charData[scriptPos + 1];
				setBounds(0, clipTop, mapWidth, clipBottom - clipTop);
				scriptPos += 2;
				next = 1;
				break;
			case 8:
				if (!cheatUnlocked) {
					// Waits the given number of seconds; cheatUnlocked skips the wait.
					pauseUntil = frameTime + charData[scriptPos + 1] * 1000;
				}
				scriptPos += 2;
				break;
			case 14:
				fireDelay = charData[scriptPos + 1];
				projectileSpeed = charData[scriptPos + 2];
				projectileFrame = charData[scriptPos + 3];
				aimSpread = charData[scriptPos + 4] >> 1;
				scriptPos += 5;
				next = 1;
				break;
			}
		} while (next != 0);
	}

	/**
	 * The zone is four bytes (x, y, width, height) in tiles; for (10, 5, 3, 2), tile columns
	 * 10..12 and rows 5..6 trigger. With cheatUnlocked, every zone triggers.
	 */
	private static boolean triggerZone(int zone) {
		if (cheatUnlocked)
			return true;
		int tileX = actorX[playerActor] >> 12;
		if (charData[zone + 0] <= tileX && tileX - charData[zone + 0] < charData[zone + 2]) {
			int tileY = actorY[playerActor] >> 12;
			if (charData[zone + 1] <= tileY) {
				if (tileY - charData[zone + 1] < charData[zone + 3])
					return true;
				return false;
			}
		}
		return false;
	}

	/**
	 * The record holds source x, y, size w, h, destination x, y and a flag byte in tiles. Flag bit
	 * 0 sets off a blast over the destination area (tiles * 16 pixels) and a 1.5 s script wait
	 * before the tiles change.
	 */
	private static void runTrigger(int index) {
		byte x0 = charData[index + 0];
		byte y0 = charData[index + 1];
		byte w0 = charData[index + 2];
		byte h0 = charData[index + 3];
		byte x1 = charData[index + 4];
		byte y1 = charData[index + 5];
		if ((charData[index + 6] & 0x1) != 0) {
			explodeAt(x1 << 12, y1 << 12, w0 << 4, h0 << 4, 12, false);
			pauseUntil = frameTime + 1500L;
		}
		drawMapRegion(x0, y0, x1, y1, w0, h0);
		updateSegmentGrid();
	}

	/**
	 * srcX -1 only redraws. Only tiles inside the view are drawn into the back buffer; the rest
	 * get drawn when they scroll in.
	 */
	private static void drawMapRegion(int srcX, int srcY, int destX, int destY, int cols, int rows) {
		int py;
		int py0;
		int px;
		int px0;
		byte tile;
		if (srcX != -1) {
			copyMapRegion(srcX, srcY, destX, destY, cols, rows);
		}
		Image tiles = GameScreen.images[0];
		for (int layer = 0; layer <= mapHeight; layer += mapHeight) {
			py = destY * 16 - (cameraY >> 8);
			py0 = destY * 16 % 224;
			int row = 0;
			while (row < rows && py < 208) {
				if (py > -16) {
					px = destX * 16 - (cameraX >> 8);
					px0 = destX * 16 % 192;
					int col = 0;
					while (col < cols && px < 176) {
						int srcYTile;
						if (px > -16 && (tile = tileMap[(destY + row + layer) * mapWidth + destX + col]) != 0) {
							int srcXTile = (tile & 0xf) * 16;
							srcYTile = tile & 0x70;
							backGraphics.setClip(px0, py0, 16, 16);
							if (tile < 0) {
								backGraphics.drawRegion(tiles, srcXTile, srcYTile, 16, 16, Sprite.TRANS_MIRROR, px0, py0, Graphics.TOP | Graphics.LEFT);
							} else {
								backGraphics.drawImage(tiles, px0 - srcXTile, py0 - srcYTile, Graphics.TOP | Graphics.LEFT);
							}
						}
						col++;
						px += 16;
						px0 = (px0 + 16) % 192;
					}
				}
				row++;
				py += 16;
				py0 = (py0 + 16) % 224;
			}
		}
	}

	/**
	 * Copies both layers row by row; the regions must lie inside the map.
	 */
	private static void copyMapRegion(int srcX, int srcY, int destX, int destY, int cols, int rows) {
		int dstBase = destY * mapWidth;
		int srcBase = srcY * mapWidth;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				tileMap[dstBase + destX + c] = tileMap[srcBase + srcX + c];
				tileMap[mapLayerStride + dstBase + destX + c] = tileMap[mapLayerStride + srcBase + srcX + c];
			}
			srcBase += mapWidth;
			dstBase += mapWidth;
		}
	}

	/**
	 * centred moves the origin back by half the size (w << 7 is w/2 pixels). Up to min(kind, 8)
	 * particles start staggered by frame -i and repeat (kind - i) / 8 times: kind 12 gives
	 * particles 0..4 one repeat each. Walkers, allies and the player inside the area widened by 8
	 * pixels each side are killed, and type 11 objects are removed.
	 */
	private static void explodeAt(int x, int y, int w, int h, int kind, boolean centred) {
		GameScreen.playSound(0);
		if (centred) {
			x -= w << 7;
			y -= h << 7;
		}
		for (int i = 0; i < 8 && i < kind; i++) {
			byte particle = allocActor();
			actorType[particle] = 60;
			actorX[particle] = x;
			actorY[particle] = y;
			actorVelX[particle] = (short) ((random.nextInt() & 0x7fff) % w);
			actorVelY[particle] = (short) ((random.nextInt() & 0x7fff) % h);
			actorFrame[particle] = (byte) (-i);
			actorTarget[particle] = (short) (byte) ((kind - i) / 8);
			actorSourceSlot[particle] = (byte) w;
			actorPartner[particle] = (byte) h;
			if (i == 0) {
				actorFlags[particle] = (byte) (actorFlags[particle] | 2);
			}
		}
		int left = w << 8;
		int top = h << 8;
		int right = left + 4096;
		int bottom = top + 4096;
		int originX = x - 2048;
		int originY = y - 2048;
		byte next;
		for (byte cur = firstActor; cur != -1; cur = next) {
			next = actorNext[cur];
			int offX, offY;
			if ((offX = actorX[cur] - originX) >= 0 && offX < right && (offY = actorY[cur] - originY) >= 0
					&& offY < bottom) {
				if (actorType[cur] == 50 || actorType[cur] == 55) {
					if (actorState[cur] != 3) {
						killActor(cur);
					}
				} else if (actorType[cur] == 11) {
					freeActor(cur);
				}
			}
		}
	}

	/**
	 * With a dialogue open, the sound stops but no menu opens.
	 */
	private static void pause() {
		cod3le.soundPlayer.stopAll();
		if (dialogueId == -1) {
			paused = true;
			GameScreen.showGameMenu(0);
		}
	}

	/**
	 * Bubble-sorts the live list by y, swapping links, for at most the given number of passes. It
	 * needs a non-empty list; during play the player is always in it.
	 */
	private static void sortActors(int passes) {
		int count = 0;
		int changed;
		do {
			changed = 0;
			byte head = firstActor;
			byte prev = -1;
			byte below;
			while ((below = actorNext[head]) != -1) {
				if (actorY[head] > actorY[below]) {
					changed = 1;
					byte afterBelow = actorNext[below];
					actorNext[below] = head;
					actorNext[head] = afterBelow;
					if (prev == -1) {
						firstActor = below;
					} else {
						actorNext[prev] = below;
					}
					prev = below;
				} else {
					prev = head;
					head = below;
				}
			}
			count++;
		} while (changed != 0 && count < passes);
	}

	/**
	 * Builds 16-pixel-high frame images for the level's animations; water and steam have 8 frames,
	 * bushes 7 and tufts 6. Bush and mud bush share the same slots. The result is cached by level.
	 */
	static void loadSprites() {
		setLevelFlags();
		if (sprites != null && loadedLevel == level) {
			return;
		}
		loadedLevel = level;
		int total = 0;
		if (hasWater) {
			waterBase = 0;
			total += 8;
		}
		if (hasBush || hasBushMud) {
			bushBase = total;
			total += 7;
		}
		if (hasTuft || hasTuftAlt) {
			tuftBase = total;
			total += 6;
		}
		if (hasSteam) {
			steamBase = total;
			total += 8;
		}
		sprites = new Image[total];
		if (hasWater) {
			for (int i = 0; i < 8; i++) {
				sprites[waterBase + i] = Image.createImage(16, 16);
			}
		}
		if (hasBush || hasBushMud) {
			for (int i = 0; i < 7; i++) {
				sprites[bushBase + i] = Image.createImage(32, 16);
			}
		}
		if (hasTuft || hasTuftAlt) {
			for (int i = 0; i < 6; i++) {
				sprites[tuftBase + i] = Image.createImage(16, 16);
			}
		}
		if (hasSteam) {
			for (int i = 0; i < 8; i++) {
				sprites[steamBase + i] = Image.createImage(16, 16);
			}
		}
		if (hasWater)
			loadSpriteSheet("/water.bin", waterBase, 8, 1075);
		if (hasTuft || hasTuftAlt)
			loadSpriteSheet("/tuft.bin", tuftBase, 6, 819);
		if (hasBush)
			loadSpriteSheet("/bush.bin", bushBase, 7, 1843);
		if (hasBushMud)
			loadSpriteSheet("/bushmud.bin", bushBase, 7, 1843);
		if (hasSteam)
			loadSpriteSheet("/steam.bin", steamBase, 8, 1075);
		System.gc();
	}

	/**
	 * The file holds: byte 1 the row count, byte 2 the highest palette index n, n + 1 RGB triples
	 * from byte 3, then 4-bit pixels from (n + 2) * 3, low nibble first. Rows are interleaved: row
	 * 0 of each frame, then row 1, and so on. A read failure sets sprites to null, which turns off
	 * the animations.
	 */
	private static void loadSpriteSheet(String path, int baseIndex, int count, int size) {
		InputStream resourceAsStream = sprites[0].getClass().getResourceAsStream(path);
		byte[] data = new byte[size];
		try {
			resourceAsStream.read(data);
			resourceAsStream.close();
		} catch (Exception exception) {
			sprites = null;
			return;
		}
		int pixelStart = (data[2] + 2) * 3;
		byte rows = data[1];
		int[] palette = new int[data[2] + 1];
		for (int i = 0; i <= data[2]; i++) {
			// Subtracting 16777216 sets the alpha byte, giving an opaque 0xFFRRGGBB colour.
			palette[i] = unsignedByte(data[5 + i * 3]) + unsignedByte(data[4 + i * 3]) * 256
					+ unsignedByte(data[3 + i * 3]) * 65536 - 16777216;
		}
		int p = pixelStart;
		Graphics[] frameGraphics = new Graphics[count];
		for (int i = 0; i < count; i++) {
			frameGraphics[i] = sprites[i + baseIndex].getGraphics();
		}
		for (int row = 0; row < rows; row++) {
			for (int f = 0; f < count; f++) {
				int width = sprites[baseIndex].getWidth();
				for (int x = 0; x < width; x += 2) {
					int lo = unsignedByte(data[p]) & 0xf;
					int hi = (unsignedByte(data[p++]) & 0xf0) >> 4;
					frameGraphics[f].setColor(palette[lo]);
					frameGraphics[f].fillRect(x, row, 1, 1);
					frameGraphics[f].setColor(palette[hi]);
					frameGraphics[f].fillRect(x + 1, row, 1, 1);
				}
			}
		}
	}

	/**
	 * Returns the byte as 0..255: -1 gives 255.
	 */
	private static short unsignedByte(byte b) {
		short s = b;
		if (s < 0) {
			s += 256;
		}
		return s;
	}

	private static void setLevelFlags() {
		hasWater = false;
		hasBush = false;
		hasBushMud = false;
		hasTuft = false;
		hasTuftAlt = false;
		hasSteam = false;
		// Level index 3 uses a different tuft marker value and the alternate tuft art.
		if (level == 3) {
			transparentIndex = 110;
		} else {
			transparentIndex = 77;
		}
		switch (level) {
		case 0:
		case 4:
			hasTuft = true;
			hasBush = true;
			break;
		case 1:
			hasTuft = true;
			hasWater = true;
			break;
		case 2:
			hasTuft = true;
			hasBushMud = true;
			break;
		case 3:
			hasTuftAlt = true;
			hasSteam = true;
			break;
		}
	}

	/**
	 * Redraws half the visible rows per frame: even ticks take rows 0..7 and odd ticks rows 8..13,
	 * so each row updates every second frame as animCycle advances.
	 */
	private static void drawAnimatedTiles() {
		int row = cameraY >> 12;
		animTick++;
		animTick %= 2;
		if (animTick == 0) {
			animCycle++;
		}
		int from;
		int to;
		if ((to = (from = animTick * 8) + 8) > 14) {
			to = 14;
		}
		for (int i = from; i < to; i++) {
			drawTileAnimations(row + i);
		}
	}

	/**
	 * Tufts show on every seventh tile and write transparentIndex into the second layer, so
	 * drawTileOverlay skips that cell.
	 */
	private static void drawTileAnimations(int row) {
		if (sprites == null) {
			return;
		}
		backGraphics.setClip(0, 0, 192, 224);
		int py = row * 16 % 224;
		int waterFrame = animCycle % 8 + waterBase;
		int tuftFrame = animCycle % 6 + tuftBase;
		int tuftFrameAlt = (animCycle + 3) % 6 + tuftBase;
		int bushFrame = animCycle % 12;
		int steamFrame = animCycle % 8 + steamBase;
		layerOffset = mapHeight * mapWidth;
		if (row < mapHeight) {
			int lastTileWater = 0;
			int lastTileBush = 0;
			int index = row * mapWidth + (cameraX >> 12);
			// phase is incremented before use, so the tile at i uses (index + i + 1) % 14.
			int phase = index % 14;
			for (int i = 0; i < 12; i++) {
				int tileX = ((cameraX >> 12) + i) * 16 % 192;
				byte tile;
				int tileIndex = index + i;
				if (++phase > 13) {
					phase = 0;
				}
				if (tileIndex < tileMap.length) {
					tile = tileMap[tileIndex];
				} else {
					tile = 0;
				}
				// A negative tile is the mirrored form of the same low seven bits: -24 & 0x7f is
				// 104, and -110 & 0x7f is 18.
				if (hasWater && (tile == 104 || tile == -24)) {
					backGraphics.drawImage(sprites[waterFrame], tileX, py, Graphics.TOP | Graphics.LEFT);
					drawTileOverlay(tileIndex, tileX, py);
				}
				if (hasSteam && (tile == 18 || tile == -110)) {
					backGraphics.drawImage(sprites[steamFrame], tileX, py, Graphics.TOP | Graphics.LEFT);
					drawTileOverlay(tileIndex, tileX, py);
				}
				if (hasTuft && (phase == 0 || phase == 7)
						&& (tile == 4 || tile == 5 || tile == -123)) {
					int tuftSel = tuftFrame;
					if (phase == 7) {
						tuftSel = tuftFrameAlt;
					}
					int under = tileIndex + layerOffset;
					byte underTile = 0;
					if (under < tileMap.length) {
						underTile = tileMap[under];
					}
					// A tuft is drawn only where the second layer is empty or already holds the
					// marker.
					if (underTile == 0 || underTile == transparentIndex) {
						tileMap[under] = transparentIndex;
						backGraphics.drawImage(sprites[tuftSel], tileX, py, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (hasBush) {
					if (tile == 4 || tile == -124 || tile == 5 || tile == -123) {
						int under;
						byte underTile;
						if ((under = tileIndex + layerOffset) < tileMap.length) {
							underTile = tileMap[under];
						} else {
							underTile = 0;
						}
						if (underTile == 121 && lastTileWater != 0) {
							// bushFrame 0..11 plays forward and back: 9 becomes 3. The 32-pixel
							// frame starts one tile to the left.
							int bushSel = bushFrame;
							if (bushFrame >= 7) {
								bushSel = 12 - bushFrame;
							}
							backGraphics.drawImage(sprites[bushSel + bushBase], tileX - 16, py, Graphics.TOP | Graphics.LEFT);
						}
						// Tracks whether this tile's second layer held 27, which the next tile
						// checks.
						if (underTile == 27) {
							lastTileWater = 1;
						} else {
							lastTileWater = 0;
						}
					} else {
						lastTileWater = 0;
					}
				}
				if (hasBushMud) {
					if (tile == 113 || tile == -15 || tile == 114 || tile == -14) {
						int under;
						byte underTile;
						if ((under = tileIndex + layerOffset) < tileMap.length) {
							underTile = tileMap[under];
						} else {
							underTile = 0;
						}
						if ((underTile == 121 || underTile == -101) && lastTileBush != 0) {
							int bushSel = bushFrame;
							if (bushFrame >= 7) {
								bushSel = 12 - bushFrame;
							}
							backGraphics.drawImage(sprites[bushSel + bushBase], tileX - 16, py, Graphics.TOP | Graphics.LEFT);
						}
						if (underTile == 27 || underTile == -7) {
							lastTileBush = 1;
						} else {
							lastTileBush = 0;
						}
					} else {
						lastTileBush = 0;
					}
				}
			}
		}
	}

	/**
	 * Redraws the second-layer tile over an animated frame so it stays on top. Empty cells, the
	 * tuft marker and -128 draw nothing.
	 */
	private static void drawTileOverlay(int index, int x, int y) {
		int under;
		byte underTile;
		if ((under = index + layerOffset) < tileMap.length) {
			underTile = tileMap[under];
		} else {
			underTile = 0;
		}
		if (underTile == 0)
			return;
		if (underTile == transparentIndex)
			return;
		if (underTile > 0) {
			backGraphics.drawRegion(GameScreen.images[0], (underTile & 0xf) * 16, underTile & 0x70, 16, 16, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		} else if (underTile > -128) {
			backGraphics.drawRegion(GameScreen.images[0], (underTile & 0xf) * 16, underTile & 0x70, 16, 16, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
