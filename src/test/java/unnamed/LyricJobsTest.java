/*
 * Checks lyrics at two levels: LrcFile parsing and the readers beneath it, fed from memory, and
 * end to end on a running MIDlet. There, a .lrc beside a track is shown in the lyric panel,
 * several server hits bring up a lcdui List whose choice is saved and shown, and a search with no
 * hit or an unreachable server shows a popup message. LocalServer serves lyric files from a
 * folder, and the fake.http.server property points the player at it. Tracks are played by path,
 * and the panel label and popup texts are polled. Only the last test starts the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import stubserver.LocalServer;

/** The lyric jobs: the lyric beside the track on the LRC screen, and the search on the lyric server. */
public class LyricJobsTest {

    @Test
    public void lineWithSeveralTimesAndOffsetParses() {
        LrcFile lrc = new LrcFile();
        // Offset +500 moves every time 500 ms earlier: A 1000 to 500, B 2000 to 1500, C 4000 to
        // 3500, and B again 5500 to 5000, so a line with two stamps yields two entries in time
        // order.
        lrc.parse(new StringReader("[ti:Song]\r\n[00:02.00][00:05.5]B\n[offset:+500]\n[00:01.00]A\n[00:04]C\n"));

        // A time past the end gives the last index, so there are four entries.
        assertEquals(3, lrc.indexAt(3600000L));
        String[] lines = {"A", "B", "C", "B"};
        for (int i = 0; i < lines.length; i++) {
            assertEquals(lines[i], lrc.getLine(i));
        }
        // indexAt gives the last entry at or before the time, and -1 before the first.
        assertEquals(-1, lrc.indexAt(499));
        assertEquals(0, lrc.indexAt(500));
        assertEquals(1, lrc.indexAt(1500));
        assertEquals(2, lrc.indexAt(4999));
        assertEquals(3, lrc.indexAt(5000));
    }

    @Test
    public void longUtf8LyricWithoutBomParses() throws IOException {
        StringBuffer text = new StringBuffer("[ti:x]\n");
        for (int i = 0; i < 300; i++) {
            // Minutes are i/60 and seconds i%60, so the 300 lines run to 4:59; there is no byte
            // order mark.
            text.append('[').append(i / 60).append(':').append(i % 60).append(".00]第").append(i).append("行\n");
        }
        byte[] bytes = text.toString().getBytes("UTF-8");
        // a character crosses the reader's 4095-byte buffer
        while ((bytes[4095] & 0xC0) != 0x80) {
            // Each x lengthens the title by one byte, shifting everything after it.
            text.insert(5, 'x');
            bytes = text.toString().getBytes("UTF-8");
        }
        LrcFile lrc = new LrcFile();
        lrc.parse(new EncodingAwareReader(new ByteArrayInputStream(bytes)));

        assertEquals(299, lrc.indexAt(3600000L));
        assertEquals("第0行", lrc.getLine(0));
        assertEquals("第299行", lrc.getLine(299));
    }

    @Test
    public void encodedLyricReadsToEndInBulk() throws IOException {
        String text = "[00:01.00]第一行\r\n[00:02.00]第二行\r\n";
        byte[] le = EncodingAwareReader.toBytesLe("歌词" + text, 2, text.length());
        byte[] bytes = new byte[le.length + 2];
        // FF FE is the UTF-16 little-endian byte order mark, placed ahead of the encoded text.
        bytes[0] = (byte) 0xFF;
        bytes[1] = (byte) 0xFE;
        System.arraycopy(le, 0, bytes, 2, le.length);
        LineReader reader = new LineReader(new EncodingAwareReader(new ByteArrayInputStream(bytes)));
        char[] buf = new char[100];

        // One bulk read returns all of the text, and the next reads keep returning -1.
        assertEquals(text, new String(buf, 0, reader.read(buf, 0, buf.length)));
        assertEquals(-1, reader.read(buf, 0, buf.length));
        assertEquals(-1, reader.read(buf, 0, buf.length));
    }

    @Test
    public void lyricsFoundBesideTrackOrOnServer() throws Exception {
        File root = MidletHarness.prepare();
        MidletHarness.wav("music/Beside.wav", 60000);
        MidletHarness.wav("music/Two.wav", 60000);
        MidletHarness.wav("music/None.wav", 60000);
        write(new File(root, "music/Beside.lrc"), "[00:00.00]first line\n[00:00.50]second line\n");
        // The chosen server lyric is saved in this folder, under the track's name.
        new File(root, "player/lyric").mkdirs();
        File server = new File(MidletHarness.home, "server");
        // Two hits for Two, none for None.
        write(new File(server, "Two-Ann.lrc"), "[00:00.00]by Ann\n");
        write(new File(server, "Two-Bob.lrc"), "[00:00.00]by Bob\n");
        write(new File(MidletHarness.home, "recomm.txt"), "version\t1\n");
        // Port 0 lets the system pick a free port, which getPort then reports.
        LocalServer lyrics = LocalServer.start(0, server.getPath(), new File(MidletHarness.home, "recomm.txt").getPath());
        System.setProperty("fake.http.server", "127.0.0.1:" + lyrics.getPort());
        MidletHarness.start();
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return App.getInstance().getLibrary().getCount() == 3;
            }
        });
        // The scan result popup must show before the soft key press, or that press would act on
        // it.
        waitForMessage(Strings.values[110] + " 3" + Strings.values[206]);
        MidletHarness.key(-6);
        // Set directly so that play finds the tracks by index.
        App.getInstance().setCurrentPlaylist(App.getInstance().getLibrary());
        final Element panel = (Element) App.screens[2].findObject("lyric");

        play("Beside.wav");
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                // Waiting for the second line proves the panel follows playback time, not just the
                // file.
                return "second line".equals(panel.getLabel());
            }
        });

        play("Two.wav");
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof List;
            }
        });
        List choices = (List) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        assertEquals("Two-Bob", choices.getString(1));
        // Down then fire on the lcdui display picks row 1.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                LrcFile saved = new LrcFile();
                try {
                    // An IOException only means the file is not written yet, so polling goes on.
                    saved.loadFile("file:///root1/player/lyric/Two.lrc");
                } catch (IOException e) {
                    return false;
                }
                return saved.indexAt(3600000L) == 0 && "by Bob".equals(saved.getLine(0)) && "by Bob".equals(panel.getLabel());
            }
        });

        play("None.wav");
        // This message is expected when the server has no hit for the track.
        waitForMessage("未搜索到歌词");
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return "".equals(panel.getLabel());
            }
        });
        // A name with a dot, a space and an ampersand; added to the list by hand since the scan
        // already ran.
        MidletHarness.wav("music/Hey.Jude & Co.wav", 60000);
        write(new File(server, "Hey.Jude & Co.lrc"), "[00:00.00]na na na\n");
        App.getInstance().getCurrentPlaylist().addEntry(new PlaylistEntry("file:///root1/music/Hey.Jude & Co.wav"));
        play("Hey.Jude & Co.wav");
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return "na na na".equals(panel.getLabel());
            }
        });
        // With the server stopped, the search fails on the network and shows a different message.
        lyrics.stop();
        play("None.wav");
        waitForMessage("网络错误");
    }

    private static void play(String name) {
        Playlist list = App.getInstance().getCurrentPlaylist();
        for (int i = 0; i < list.size(); i++) {
            // The leading slash keeps "One.wav" from matching "None.wav"; every match gets played.
            if (list.getEntry(i).fields[0].endsWith("/" + name)) {
                App.getInstance().playIndex(i);
            }
        }
    }

    private static void waitForMessage(final String text) throws Exception {
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                Element popup = App.getInstance().getCurrentScreen().getPopup();
                // The popup's texts are painted and searched, so the message must appear in what
                // it draws.
                return popup instanceof Popup && MidletHarness.drawn(popup).contains(text);
            }
        });
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Written as UTF-8, which the lyric files above rely on.
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
