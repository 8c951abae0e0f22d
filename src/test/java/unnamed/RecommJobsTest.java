/*
 * Tests the recommendation list: a download over HTTP from a LocalServer that serves recomm.txt,
 * its types and items shown in the playlist screen, an item opened, saved files that do not parse,
 * and downloads cut short. The class shares static state: the server, the data file that a test
 * may rewrite, the saved Recomm.dat and requested, which a message listener fills. Requests go
 * where the "fake.http.server" system property points; with it unset the first download fails. The
 * two later tests delete the saved file when they end.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import stubserver.LocalServer;

/** The recommendation jobs: the list downloaded from the server stand-in, listed and opened. */
public class RecommJobsTest {

    /** RecommLoadThread's question. */
    private static final String ASK = "\u662F\u5426\u9700\u8981\u4ECE\u7F51\u7EDC\u66F4\u65B0\u5929\u5929\u63A8\u8350\u5217\u8868\uFF1F";

    /**
     * Tab-separated lines: the version, type headings, and items with a name, a text, an empty
     * field and a URL; three items under two types.
     */
    static final String LIST = "version\t7\ntype\tGames\nitem\tChess\tPlay chess\t\thttp://example.com/chess?a=1\n"
            + "item\tGo\tPlay go\t\thttp://example.com/go?a=1\ntype\tBooks\nitem\tNovel\tRead\t\thttp://example.com/novel?a=1\n";
    static File data;
    static File saved;
    static LocalServer server;
    /**
     * Holds the text of the last message shown, which is how opening an item is seen.
     */
    static String requested;

    @BeforeClass
    public static void start() throws Exception {
        File root = MidletHarness.prepare();
        // Where the downloaded list is kept; its bytes are compared before and after a second
        // download.
        saved = new File(root, "player/data/Recomm.dat");
        data = new File(MidletHarness.home, "recomm.txt");
        write(data, LIST);
        // Port 0 takes any free port, read back through getPort.
        server = LocalServer.start(0, MidletHarness.home.getPath(), data.getPath());
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requested = text;
            }
        });
        // the setting that slides screens and popups; keys pressed while one slides are dropped
        Config.transitionsEnabled = false;
        MidletHarness.start();
        // Start-up popup, dismissed with the left soft key before any test runs.
        waitForPopup(Strings.values[110] + " 0" + Strings.values[206]);
        MidletHarness.key(-6);
    }

    @Test
    public void downloadListAndOpenItem() throws Exception {
        App.getInstance().showView(1, false);
        final PlaylistScreen list = (PlaylistScreen) App.screens[1].findObject("list");
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Display.getInstance().getScreen() == App.screens[1];
            }
        });
        // The right soft key opens the back menu; five Downs and Fire pick the row that asks
        // whether to download.
        MidletHarness.key(-7);
        for (int i = 0; i < 5; i++) {
            MidletHarness.key(-2);
        }
        MidletHarness.key(-5);
        waitForPopup(ASK);
        MidletHarness.key(-6);
        // The property is still unset, so the download fails: an error popup and a state of -1.
        waitForPopup("无法获取到目录数据！");
        assertEquals(-1, RecommDownloader.downloadState);

        MidletHarness.key(-6);
        System.setProperty("fake.http.server", "127.0.0.1:" + server.getPort());
        // With no Down keys the menu is still on the same row, so the same download is asked for
        // again.
        MidletHarness.key(-7);
        MidletHarness.key(-5);
        waitForPopup(ASK);
        MidletHarness.key(-6);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return list.getItemCount() == 3 && "Books".equals(list.getItem(2).getLabel());
            }
        });
        assertEquals("7", Config.recommVersion);
        // Keys go to the popup while it is shown, so wait for it to close first.
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return App.screens[1].getPopup() == null;
            }
        });
        // Down and Fire open "Games", whose items are listed; the next Down and Fire open "Chess",
        // and its message ends with the URL plus "&ggv=".
        MidletHarness.key(-2);
        MidletHarness.key(-5);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return list.getItemCount() == 3 && "Go".equals(list.getItem(2).getLabel());
            }
        });
        MidletHarness.key(-2);
        MidletHarness.key(-5);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return requested != null && requested.endsWith(": http://example.com/chess?a=1&ggv=");
            }
        });

        byte[] before = Files.readAllBytes(saved.toPath());
        // An item is added but the version line still says 7: the new download ends with state 2
        // and leaves the saved bytes as they were.
        write(data, LIST + "item\tMore\tNew\t\thttp://example.com/more\n");
        RecommDownloader again = new RecommDownloader();
        again.start();
        // join() makes the download finish before the state is read.
        again.join();
        assertEquals(2, RecommDownloader.downloadState);
        assertArrayEquals(before, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void corruptListGivesNoList() throws Exception {
        // A saved file that does not parse, whether XML or other text, gives null; it is deleted
        // so later tests start without one.
        write(saved, "<ttpod_tj_list><ttpod_tjversion value=\"7\"/><ttpod_type value=\"Games\"></ttpod_type></ttpod_tj_list>");
        assertNull(RecommDownloader.loadRecommList());
        write(saved, "!abc");
        assertNull(RecommDownloader.loadRecommList());
        saved.delete();
    }

    @Test
    public void droppedDownloadLetsNextOneRun() throws Exception {
        // Random bytes hardly compress, so the deflated stream is longer than 0x8000 and half is a
        // cut-off stream; seed 1 repeats it.
        byte[] list = new byte[0x10000];
        new Random(1).nextBytes(list);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(packed);
        out.write(list);
        out.close();
        final byte[] half = Arrays.copyOf(packed.toByteArray(), 0x8000);
        final ServerSocket socket = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        final int[] served = {0};
        Thread dropper = new Thread() {
            public void run() {
                try {
                    // Each of two connections reads the request up to its blank line, promises
                    // 70000 bytes, sends 32768 and closes.
                    for (; served[0] < 2; served[0]++) {
                        Socket s = socket.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        while (in.readLine().length() > 0) {
                        }
                        s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 70000\r\n\r\n".getBytes());
                        s.getOutputStream().write(half);
                        s.close();
                    }
                } catch (IOException e) {
                }
            }
        };
        dropper.start();
        // The earlier value is kept so the finally block can restore or clear it.
        String was = System.setProperty("fake.http.server", "127.0.0.1:" + socket.getLocalPort());
        try {
            new RecommDownloader().download(true);
            assertEquals(-1, RecommDownloader.downloadState);
            new RecommDownloader().download(true);
            assertEquals(-1, RecommDownloader.downloadState);
        } finally {
            // Closing the server socket ends a pending accept with an IOException, so join()
            // returns.
            socket.close();
            dropper.join();
            if (was == null) {
                System.clearProperty("fake.http.server");
            } else {
                System.setProperty("fake.http.server", was);
            }
            saved.delete();
        }
        // Two connections prove that the second download still ran after the first one failed.
        assertEquals(2, served[0]);
    }

    /** Waits until the shown screen has a popup with this text as its message or one of its lines. */
    static void waitForPopup(final String text) throws Exception {
        // drawn() gives the popup's painted text, so a match on any of its lines counts.
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                Element popup = App.getInstance().getCurrentScreen().getPopup();
                return popup instanceof Popup && MidletHarness.drawn(popup).contains(text);
            }
        });
    }

    private static void write(File file, String text) throws IOException {
        // Creates missing folders such as player/data before writing the text as UTF-8.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
