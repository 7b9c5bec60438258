import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * Starts the built MIDlet from a JAD in MicroEmulator Headless, with the device profile from
 * stubs/, presses keys through the emulator's display access and reads the game's state through
 * the class loader that MicroEmulator loaded it with.
 */
final class Game
{
	static final String JAD = new File("target/cod3le.jad").getAbsolutePath();
	static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;

	/** The emulator's log: what the MIDlet prints, and the URLs that it asks the device to open. */
	static final List<String> log = new Vector<>();

	static
	{
		Logger.addAppender(event -> log.add(event.getMessage()));
	}

	final MIDlet midlet;

	private Game(MIDlet midlet) { this.midlet = midlet; }

	static Game start(String jad)
	{
		String stubs = new File("stubs").toURI().toString();
		Headless.main(new String[] {"--classpath", stubs, "--device", "org/microemu/device/default/cod3le.xml", jad});
		return current();
	}

	private static Game current()
	{
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		if (m == null || !m.getClass().getName().equals("cod3le"))
			throw new AssertionError("the MIDlet did not start: " + m);
		return new Game(m);
	}

	/** Starts the MIDlet anew in the same emulator, which keeps its record stores. */
	Game restart()
	{
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return current();
	}

	/** Writes a JAD beside the built one with these lines added. */
	static String jad(String name, String... lines) throws IOException
	{
		Path jad = new File(JAD).toPath();
		List<String> all = Files.readAllLines(jad);
		for (String line : lines)
			all.add(line);
		return Files.write(jad.resolveSibling(name + ".jad"), all).toString();
	}

	/** Shows another screen in place of the game's canvas, so that its hideNotify runs. */
	void hide()
	{
		Display.getDisplay(midlet).setCurrent(new Canvas()
		{
			protected void paint(Graphics g) {}
		});
	}

	void show(Displayable canvas) { Display.getDisplay(midlet).setCurrent(canvas); }

	Displayable canvas() { return Display.getDisplay(midlet).getCurrent(); }

	/** Starts the game and passes the three timed start screens to the language screen. */
	static Game toLanguageScreen(String jad)
	{
		Game game = start(jad);
		game.waitFor("language screen", 15000, () -> game.screen() == 23);
		return game;
	}

	/** Starts the game and selects English on the language screen. */
	static Game toMainMenu(String jad)
	{
		Game game = toLanguageScreen(jad);
		game.press('5');
		game.waitFor("main menu", 3000, () -> game.screen() == 1);
		return game;
	}

	boolean running() { return MIDletBridge.getCurrentMIDlet() == midlet; }

	void waitForEnd(long millis) { waitFor("the MIDlet to end", millis, () -> !running()); }

	int screen() { return ((Number) get("GameScreen", "screen")).intValue(); }

	int cursor() { return ((Number) get("GameScreen", "menuCursor")).intValue(); }

	int[] menuItems() { return (int[]) get("GameScreen", "menuItems"); }

	String word(int id) { return (String) call("GameScreen2", "getWord", id); }

	DisplayAccess display() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

	/**
	 * Holds the key for two frames, since the game reads presses once a frame and forgets a
	 * press that is released before it, then waits for a frame after the release.
	 */
	void press(int key)
	{
		int start = frameCount();
		display().keyPressed(key);
		waitFor("two frames", 5000, () -> !running() || frameCount() - start >= 2);
		if (!running())
			return;
		display().keyReleased(key);
		int released = frameCount();
		waitFor("a frame", 5000, () -> !running() || frameCount() - released >= 1);
	}

	/** Holds the key down until the condition holds. */
	void hold(int key, String what, long millis, BooleanSupplier condition)
	{
		display().keyPressed(key);
		try
		{
			waitFor(what, millis, condition);
		}
		finally
		{
			display().keyReleased(key);
		}
	}

	/** Presses 5 until the dialogue box closes. */
	void readDialogue()
	{
		for (int i = 0; i < 20 && playInt("dialogueId") != -1; i++)
			press('5');
		if (playInt("dialogueId") != -1)
			throw new AssertionError("the dialogue stays open");
	}

	/** Waits for the level's opening dialogue and reads it. */
	void readBriefing()
	{
		waitFor("the briefing", 5000, () -> playInt("dialogueId") != -1);
		readDialogue();
	}

	int playInt(String field) { return ((Number) get("GameScreen2", field)).intValue(); }

	/** The player's position in pixels. */
	int[] player()
	{
		int p = playInt("playerActor");
		return new int[] {((int[]) get("GameScreen2", "actorX"))[p] >> 8, ((int[]) get("GameScreen2", "actorY"))[p] >> 8};
	}

	/** The active actors of the given type, walking the game's actor list. */
	List<Integer> actors(int type)
	{
		byte[] types = (byte[]) get("GameScreen2", "actorType");
		byte[] next = (byte[]) get("GameScreen2", "actorNext");
		List<Integer> found = new Vector<>();
		for (int a = playInt("firstActor"); a != -1; a = next[a])
			if (types[a] == type)
				found.add(a);
		return found;
	}

	/** One of the game's per-actor arrays, widened to int. */
	int actor(String array, int actor) { return ((Number) Array.get(get("GameScreen2", array), actor)).intValue(); }

	void type(String keys)
	{
		for (char c : keys.toCharArray())
			press(c);
	}

	/** Waits for the given number of frames to be painted. */
	void frames(int count)
	{
		int start = frameCount();
		waitFor(count + " frames", 3000 + count * 200, () -> frameCount() - start >= count);
	}

	int frameCount() { return ((Number) get("GameScreen2", "frameCount")).intValue(); }

	/** Copies the screen between two frames, on the thread that paints them. */
	BufferedImage screenshot()
	{
		frames(2);
		J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		BufferedImage[] copy = new BufferedImage[1];
		Display.getDisplay(midlet).callSerially(() -> {
			BufferedImage shown = (BufferedImage) ((J2SEMutableImage) d.getDisplayImage()).getImage();
			copy[0] = shown.getSubimage(0, 0, 176, 204);
			copy[0] = new BufferedImage(copy[0].getColorModel(), copy[0].copyData(null), false, null);
		});
		waitFor("a screenshot", 3000, () -> copy[0] != null);
		return copy[0];
	}

	void waitFor(String what, long millis, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	Class<?> gameClass(String name)
	{
		try
		{
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	Object get(String cls, String field)
	{
		try
		{
			Field f = gameClass(cls).getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** The music player that the game's SoundPlayer holds, or null when no music plays. */
	Object music()
	{
		try
		{
			Object player = get("cod3le", "soundPlayer");
			Field f = player.getClass().getDeclaredField("midiPlayer");
			f.setAccessible(true);
			return f.get(player);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	Object call(String cls, String method, int arg)
	{
		try
		{
			Method m = gameClass(cls).getDeclaredMethod(method, int.class);
			m.setAccessible(true);
			return m.invoke(null, arg);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
}
