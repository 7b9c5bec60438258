import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Runs the MIDlet's setup from startApp: the sound files first, then the game canvas.
 */
final class AppLoader
{
	private cod3le midlet;

	AppLoader(cod3le midlet) { this.midlet = midlet; }

	final void launch() throws MIDletStateChangeException
	{
		midlet.initSound();
		midlet.initApp();
	}
}
