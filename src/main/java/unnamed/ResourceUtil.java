package unnamed;

import javax.wireless.messaging.MessageConnection;

/**
 * Small helpers of the message sender: runs a task on its own thread and closes a message
 * connection quietly.
 */
public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * Starts a new thread on each call; the caller does not wait for it to finish.
     */
    public static void startThread(Runnable task) {
        new Thread(task).start();
    }

    /**
     * A null connection is skipped and a failing close is ignored.
     */
    public static void closeConnection(MessageConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
    }
}
