package unnamed;

/**
 * Folder checks on the phone's file system.
 */
public final class Folders
{
    /**
     * Static checks only; no instances are made.
     */
    private Folders()
    {
    }

    /**
     * @param dir A file:/// folder address ending with '/'
     * @return true if the folder exists; false when it does not or cannot be opened
     */
    public static boolean exists(String dir)
    {
        return MediaFileManager.fileExists(dir);
    }
}
