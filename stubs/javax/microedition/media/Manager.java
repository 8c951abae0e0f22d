// Stand-in for MMAPI's javax.microedition.media.Manager, ahead of MicroEmulator's (whose
// createPlayer(String) returns null): its players are DevicePlayers, an audio device that plays
// nothing but keeps a real player's state, media time and duration.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Creates players.
 */
public final class Manager {

    private Manager() {
    }

    /**
     * A player for a file:/// locator (read through Connector when realized); the content type
     * follows the file name's extension.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("null locator");
        }
        if (!locator.startsWith("file:")) {
            throw new MediaException("unsupported locator " + locator);
        }
        return new DevicePlayer(locator, null, typeOf(locator));
    }

    /** A player reading its media from the stream when realized. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("null stream");
        }
        return new DevicePlayer(null, stream, type == null ? "audio/mpeg" : type);
    }

    private static String typeOf(String locator) {
        String name = locator.toLowerCase();
        if (name.endsWith(".wav")) {
            return "audio/x-wav";
        }
        if (name.endsWith(".mid") || name.endsWith(".midi")) {
            return "audio/midi";
        }
        if (name.endsWith(".amr")) {
            return "audio/amr";
        }
        if (name.endsWith(".aac")) {
            return "audio/aac";
        }
        if (name.endsWith(".m4a")) {
            return "audio/mp4";
        }
        if (name.endsWith(".wma")) {
            return "audio/x-ms-wma";
        }
        if (name.endsWith(".ogg")) {
            return "audio/ogg";
        }
        return "audio/mpeg";
    }
}
