// Resource paths of music and sound effects
final class SoundFiles {

    /**
     * Indexed by music id; getMusicCount reports its length.
     */
    public static final String[] musicPaths = {
        "/theme.mid"
    };

    public static final String[] sfxPaths = {
        "/bang.wav",
        "/mg1.wav",
        "/pistol.wav",
        "/ug.wav"
    };

    public SoundFiles() {}

    /**
     * soundId must be between 0 and 3, or array indexing throws ArrayIndexOutOfBoundsException.
     */
    public static String getSfxPath(int soundId)
    {
        return sfxPaths[soundId];
    }

    public static int getMusicCount()
    {
        return musicPaths.length;
    }

    public static String getMusicPath(int musicId)
    {
        return musicPaths[musicId];
    }
}
