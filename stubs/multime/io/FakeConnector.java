// Stand-in for the multi-MIDlet wrapper's FakeConnector: opens connections through
// javax.microedition.io.Connector. Every http:// address goes to the local server named by the
// system property fake.http.server (host:port), whatever host the address names; without that
// setting http:// fails as on a phone with no network. sms:// opens an OutboxConnection.
package multime.io;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

/**
 * Connector as the player's classes call it.
 */
public final class FakeConnector {

    private FakeConnector() {
    }

    public static Connection open(String name) throws IOException {
        return open(name, Connector.READ_WRITE, false);
    }

    public static Connection open(String name, int mode) throws IOException {
        return open(name, mode, false);
    }

    public static Connection open(String name, int mode, boolean timeouts) throws IOException {
        if (name.regionMatches(true, 0, "sms:", 0, 4)) {
            return new OutboxConnection(name);
        }
        return Connector.open(route(name), mode, timeouts);
    }

    public static InputStream openInputStream(String name) throws IOException {
        return Connector.openInputStream(route(name));
    }

    /** The address to open: http:// ones are sent to the local server, others stay. */
    private static String route(String name) throws IOException {
        if (!name.regionMatches(true, 0, "http://", 0, 7)) {
            return name;
        }
        String server = System.getProperty("fake.http.server");
        if (server == null || server.length() == 0) {
            throw new ConnectionNotFoundException("no network: fake.http.server is not set");
        }
        int slash = name.indexOf('/', 7);
        return "http://" + server + (slash < 0 ? "/" : name.substring(slash));
    }
}
