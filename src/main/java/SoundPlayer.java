/*
 * Plays sound effects and one MIDI music track through the MIDP Manager API. An effect is loaded
 * from the resource path SoundFiles gives for its code and kept in a 16-slot array. Only the last
 * effect played stays open, because switching to another code releases the previous player. Music
 * has its own player, and playMusic first calls stopAll, which also ends any effects.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer
{
	/**
	 * Indexed by sound code, so codes must be 0–15; other codes fail on the array access, and
	 * playEffect just prints the error.
	 */
	private Player[] players = new Player[16];
	private Player midiPlayer;
	private boolean enabled = true;
	/**
	 * Static, so it is shared by every instance; -1 means no effect player is open.
	 */
	private static int currentSound = -1;

	SoundFiles soundFiles;

	public final void setSoundFiles(SoundFiles soundFiles) { this.soundFiles = soundFiles; }

	public final void clear() { stopAll(); }

	private void loadSound(int soundCode)
	{
		String soundPath = SoundFiles.getSfxPath(soundCode);
		InputStream is = null;
		try
		{
			is = getClass().getResourceAsStream(soundPath);
			// The MIME type comes from the extension; any other extension leaves the slot null and
			// the stream is closed below.
			if (soundPath.endsWith(".wav"))
			{
				players[soundCode] = Manager.createPlayer(is, "audio/x-wav");
				players[soundCode].realize();
			}
			else if (soundPath.endsWith(".amr"))
			{
				players[soundCode] = Manager.createPlayer(is, "audio/amr");
				players[soundCode].realize();
			}
			else if (soundPath.endsWith(".mid"))
			{
				players[soundCode] = Manager.createPlayer(is, "audio/midi");
				players[soundCode].realize();
			}
		}
		catch (Exception e)
		{
			System.out.println("Failed to load: " + soundPath + " - " + e);
		}
		// A created player keeps its stream open; it is closed here only when no player took it.
		if (players[soundCode] == null && is != null)
			closeUnused(is);
	}

	/**
	 * Closes a stream that no player took.
	 */
	private static void closeUnused(InputStream is)
	{
		try
		{
			is.close();
		}
		catch (Exception e)
		{
		}
	}

	public final void playSound(int soundCode)
	{
		playEffect(soundCode);
	}

	private void playEffect(int soundCode)
	{
		if (!enabled || soundCode == -1)
			return;

		try
		{
			// Replaying the same code reuses the open player without reloading it.
			if (currentSound != soundCode)
			{
				if (currentSound >= 0)
					releasePlayer(currentSound);

				// Reset before loading, so a failed load does not leave a stale code marked as
				// current.
				currentSound = -1;

				loadSound(soundCode);
			}

			if (players[soundCode] == null)
				return;

			players[soundCode].start();
			// Set only after start succeeds.
			currentSound = soundCode;
		}
		catch (Exception e)
		{
			System.out.println("playSound(" + soundCode + ") error: " + e);
		}
	}

	private void releasePlayer(int soundCode)
	{
		if (players[soundCode] == null)
			return;
		try
		{
			players[soundCode].stop();
			players[soundCode].close();
			players[soundCode] = null;
		}
		catch (Exception e)
		{
		}
	}

	public final void stopAll()
	{
		for (int i = 0; i < 16; i++)
		{
			releasePlayer(i);
		}
		currentSound = -1;
		stopMusic();
	}

	public final void playMusic(int musicCode, int loop)
	{
		if (!enabled)
			return;
		if (musicCode == -1)
			return;
		if (musicCode >= SoundFiles.getMusicCount())
			return;
		stopAll();
		String musicPath = SoundFiles.getMusicPath(musicCode);
		InputStream is = null;
		try
		{
			if (musicPath != "")
			{
				is = getClass().getResourceAsStream(musicPath);
				midiPlayer = Manager.createPlayer(is, "audio/midi");
				midiPlayer.realize();
				// Passed straight to setLoopCount, where MIDP treats -1 as looping forever.
				midiPlayer.setLoopCount(loop);
				midiPlayer.start();
			}
		}
		catch (Exception e)
		{
			if (midiPlayer == null && is != null)
				closeUnused(is);
		}
	}

	public final void stopMusic()
	{
		if (midiPlayer != null)
		{
			try
			{
				midiPlayer.stop();
				midiPlayer.close();
			}
			catch (Exception e)
			{
			}
			// Cleared so later stopMusic calls do nothing.
			midiPlayer = null;
		}
	}
}
