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

    /** A player for a file:/// locator, read through Connector when realized. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        // A null locator throws NullPointerException here, unlike MMAPI's
        // IllegalArgumentException.
        return new DevicePlayer(locator, null, locator.toLowerCase().endsWith(".mp3"));
    }

    /** A player reading its media from the stream when realized. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return new DevicePlayer(null, stream, "audio/mpeg".equals(type));
    }
}
