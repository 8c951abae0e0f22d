package unnamed;

import javax.microedition.io.file.FileConnection;

import multime.io.FakeConnector;

/**
 * Folder checks on the phone's file system.
 */
public final class ClassCodeDepot
{
    private ClassCodeDepot()
    {
    }

    /**
     * @param dir A file:/// folder address ending with '/'
     * @return true if the folder exists; false when it does not or cannot be opened
     */
    public static boolean exists(String dir)
    {
        if (dir == null)
            return false;

        FileConnection connection = null;

        try {
            connection = (FileConnection) FakeConnector.open(dir);

            return connection.exists() && connection.isDirectory();
        } catch (Exception e) {
            return false;
        } finally {
            try {
                connection.close();
            } catch (Exception ignored) {
            }
        }
    }
}
