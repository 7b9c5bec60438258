/*
 * Serves as the MIDlet entry point: startApp hands control to AppLoader. initApp runs its body
 * only once, guarded by firstLaunch, building the full-screen GameScreen2 and reading app
 * properties: the version, a buy-on-exit flag and a URL whose key is chosen from
 * GameScreen2.urlKeys. The sound player and sound files are static and shared, and initSound
 * connects them.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class cod3le extends MIDlet
{
	public static GameScreen2 canvas;

	public static String version;

	static boolean hasUrl = false;
	static boolean buyOnExit = false;
	static String url;

	static boolean buyRequested = false;
	static SoundPlayer soundPlayer = new SoundPlayer();
	static SoundFiles soundFiles = new SoundFiles();

	static boolean firstLaunch = true;

	public final void startApp() throws MIDletStateChangeException
	{
		new AppLoader(this).launch();
	}

	public final void pauseApp() {}

	public final void destroyApp(boolean unconditional) {}

	public void initSound() { soundPlayer.setSoundFiles(soundFiles); }

	public void initApp() throws MIDletStateChangeException
	{
		if (!firstLaunch)
			return;
		firstLaunch = false;
		canvas = new GameScreen2(this);
		canvas.setFullScreenMode(true);
		version = getAppProperty("MIDlet-Version");
		try
		{
			String key = "HandsOn_";
			String s = getAppProperty(key + "BuyOnExit");
			// A missing property becomes "NULL", so any value starting with "yes" in any letter
			// case turns the flag on.
			if (s == null)
				s = "NULL";
			s = s.toLowerCase();
			buyOnExit = s.startsWith("yes");
			url = getAppProperty(key + GameScreen2.urlKeys[GameScreen2.urlKeyIndex] + "_URL");
			// Without a URL the buy-on-exit flag is forced off.
			if (url != null)
				hasUrl = true;
			else
				buyOnExit = false;
		}
		catch (Exception e)
		{
		}
	}
}
