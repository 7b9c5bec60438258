import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class cod3le extends MIDlet
{
	public static GameScreen2 display;

	public static String version;

	static boolean hasUrl = false;
	static boolean buyOnExit = false;
	static String url;

	static boolean started = false;
	static SoundPlayer soundPlayer = new SoundPlayer();
	static SoundFiles settings = new SoundFiles();

	static boolean firstLaunch = true;

	public final void startApp() throws MIDletStateChangeException
	{
		new AppLoader(this).launch();
		return;
	}

	public final void pauseApp() {}

	public final void destroyApp(boolean unconditional) {}

	public void initSound() { soundPlayer.setCallback(settings); }

	public void initApp() throws MIDletStateChangeException
	{
		// startApp runs again on each resume after pauseApp; this flag limits setup to the first
		// call.
		if (!firstLaunch)
			return;
		firstLaunch = false;
		display = new GameScreen2(this);
		((Canvas) display).setFullScreenMode(true);
		version = getAppProperty("MIDlet-Version");
		try
		{
			String key = "HandsOn_";
			String s = getAppProperty(key + "BuyOnExit");
			// A missing property reads as "NULL", so buy-on-exit stays off; the "yes" prefix test
			// ignores case.
			if (s == null)
				s = "NULL";
			s = s.toLowerCase();
			buyOnExit = s.startsWith("yes");
			url = getAppProperty(key + GameScreen2.urlKeys[GameScreen2.urlKeyIndex] + "_URL");
			// Buy-on-exit is forced off whenever no URL property is set.
			if (url != null)
				hasUrl = true;
			else
				buyOnExit = false;
		}
		catch (Exception e)
		{
		}
		return;
	}
}
