/*
 * Tests that save and reload playlists and that edit the ID3 tags of a generated MP3 file, all
 * under the harness's file root. The playlist test writes one list in each of two formats, picked
 * by the path's extension, and rebuilds it from the path alone. It then reads a hand-written M3U
 * whose entries are relative Windows-style paths. The tag test builds an ID3v2.3 tag followed by
 * MPEG audio frames, loads the tags, writes changed ones with Tags.writeTags and reads both the v2
 * and the v1 tag back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.BeforeClass;
import org.junit.Test;

/** The playlist and tag jobs: a playlist saved and opened again, and tags edited into an MP3 file. */
public class PlaylistTagJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        MidletHarness.start();
    }

    @Test
    public void playlistSavedAndReadBack() throws Exception {
        // The same two entries are saved under each extension; the flags are checked only for the
        // ".db" form.
        String[] paths = {"file:///root1/lists/a.m3u", "file:///root1/lists/a.db"};
        for (int n = 0; n < paths.length; n++) {
            Playlist list = new Playlist();
            list.setFilePath(paths[n]);
            // The non-ASCII file name checks that paths, not only titles, keep their characters
            // through a save.
            PlaylistEntry first = new PlaylistEntry("file:///root1/music/一.mp3");
            first.fields[2] = "第一首";
            first.fields[3] = "Ann";
            first.duration = 61;
            list.addEntry(first);
            list.addEntry(new PlaylistEntry("file:///root1/music/two.mp3"));
            list.setFlags((short) 3);
            list.setModified(true);
            MediaFileManager.savePlaylist(list);

            Playlist read = new Playlist(paths[n]);
            assertEquals(2, read.size());
            assertEquals("file:///root1/music/一.mp3", read.getEntry(0).fields[0]);
            // fields[1] was never set, yet it reads back as the name after the last '/', here
            // "一.mp3".
            assertEquals("一.mp3", read.getEntry(0).fields[1]);
            assertEquals("第一首", read.getEntry(0).fields[2]);
            assertEquals("Ann", read.getEntry(0).fields[3]);
            assertEquals(61, read.getEntry(0).duration);
            assertEquals("two.mp3", read.getEntry(1).fields[1]);
            if (paths[n].endsWith(".db")) {
                assertEquals(3, read.getFlags());
            }
        }

        // A list made on a PC: relative paths with '\' are read against the list's folder.
        FileOutputStream out = new FileOutputStream(new File(MidletHarness.root(), "lists/pc.m3u"));
        out.write("#EXTM3U\r\n#EXTINF:5,Song\r\nmusic\\a.mp3\r\n".getBytes("US-ASCII"));
        out.close();
        Playlist pc = new Playlist("file:///root1/lists/pc.m3u");
        assertEquals("file:///root1/lists/music/a.mp3", pc.getEntry(0).fields[0]);
        assertEquals("Song", pc.getEntry(0).fields[2]);
    }

    @Test
    public void tagsWrittenToMp3ReadBack() throws Exception {
        File file = new File(MidletHarness.root(), "music/tagged.mp3");
        file.getParentFile().mkdirs();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", "Old".getBytes("ISO-8859-1"));
        // The album's bytes are GBK although frame() marks the text as ISO-8859-1, so the check on
        // fields[4] shows such text is read as GBK.
        frame(frames, "TALB", "专辑".getBytes("GBK"));
        ByteArrayOutputStream other = new ByteArrayOutputStream();
        frame(other, "COMM", "\0engnote".getBytes("ISO-8859-1"));
        // The COMM frame is kept as its own bytes so it can be searched for, byte for byte, in the
        // rewritten file.
        byte[] comm = other.toByteArray();
        frames.write(comm);
        int size = frames.size();
        // Forty MPEG-1 Layer III headers, FF FB 90 64, give 128 kbps at 44100 Hz; a frame is
        // 144*128000/44100 = 417 bytes, and 40*1152 samples last about 1.04 s.
        byte[] audio = new byte[40 * 417];
        for (int i = 0; i < audio.length; i += 417) {
            audio[i] = (byte) 0xFF;
            audio[i + 1] = (byte) 0xFB;
            audio[i + 2] = (byte) 0x90;
            audio[i + 3] = (byte) 0x64;
        }
        FileOutputStream out = new FileOutputStream(file);
        // "ID3", version 3.0, no flags, then a four-byte size of 7-bit digits; only the low two
        // are filled, which holds while the frames total under 16384 bytes.
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 127)});
        frames.writeTo(out);
        out.write(audio);
        out.close();

        PlaylistEntry entry = new PlaylistEntry("file:///root1/music/tagged.mp3");
        assertTrue(Tags.loadTags(entry, 0, false));
        assertEquals("Old", entry.fields[2]);
        assertEquals("专辑", entry.fields[4]);
        assertEquals(128, entry.bitrate);
        assertEquals(44100, entry.sampleRate);
        entry.fields[2] = "新标题";
        entry.fields[3] = "Artist";
        // "(8)Jazz" reads back as "Jazz", and the v1 tag stores the genre as its number.
        entry.fields[5] = "(8)Jazz";
        assertTrue(Tags.writeTags(entry));

        PlaylistEntry read = new PlaylistEntry(entry.fields[0]);
        assertTrue(Tags.loadTags(read, 0, false));
        assertEquals("新标题", read.fields[2]);
        assertEquals("Artist", read.fields[3]);
        assertEquals("专辑", read.fields[4]);
        assertEquals("Jazz", read.fields[5]);
        // 40 frames of 1152 samples at 44100 Hz come to 1.04 s, stored as 1.
        assertEquals(1, read.duration);

        // The ID3v1 tag at the end holds them too (the genre by its number), and the other
        // frames and the audio are kept.
        PlaylistEntry v1 = new PlaylistEntry(entry.fields[0]);
        assertTrue(Tags.loadTags(v1, 1, true));
        assertEquals("新标题", v1.fields[2]);
        assertEquals("Jazz", v1.fields[5]);
        byte[] bytes = readAll(file);
        // Latin-1 maps each byte to one char, so contains() acts as a byte search.
        assertTrue(new String(bytes, "ISO-8859-1").contains(new String(comm, "ISO-8859-1")));
        byte[] tail = new byte[audio.length];
        // The audio must sit unchanged directly before the 128-byte ID3v1 tag at the end of the
        // file.
        System.arraycopy(bytes, bytes.length - 128 - audio.length, tail, 0, audio.length);
        assertTrue(java.util.Arrays.equals(audio, tail));
    }

    private static void frame(ByteArrayOutputStream out, String id, byte[] text) throws IOException {
        out.write(id.getBytes("ISO-8859-1"));
        // A four-byte size equal to the text length plus one for the encoding byte, two flag
        // bytes, then encoding byte 0; only the low size byte is set, so a text must stay under
        // 255 bytes.
        out.write(new byte[]{0, 0, 0, (byte) (text.length + 1), 0, 0, 0});
        out.write(text);
    }

    private static byte[] readAll(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return bytes;
    }
}
