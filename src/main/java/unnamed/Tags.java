package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import multime.io.FakeConnector;

/**
 * Reads the title, artist, album and genre (fields 2 to 5) and the audio details of a
 * PlaylistEntry from its file, and writes the four fields back: ID3v2 (2.2 to 2.4) and ID3v1
 * tags and the MPEG frame header of MP3 files, the content description of WMA files.
 */
public final class Tags {
  /** Names of PlaylistEntry.channelMode, the MPEG channel modes. */
  public static String[] channelNames = { "立体声", "联合立体声", "双声道", "单声道" };

  /** The ID3v1 genres, by genre number. */
  public static String[] genreNames = { "Blues", "Classic Rock", "Country", "Dance", "Disco",
      "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B",
      "Rap", "Reggae", "Rock", "Techno", "Industrial", "Alternative", "Ska", "Death Metal",
      "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion",
      "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel",
      "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop",
      "Instrumental Rock", "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic",
      "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40",
      "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave",
      "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz",
      "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock" };

  /** ID3v2.2 and ID3v2.3/2.4 ids of the text frames for fields 2 to 5. */
  private static final String[][] FRAME_IDS = { { "TT2", "TP1", "TAL", "TCO" },
      { "TIT2", "TPE1", "TALB", "TCON" } };

  /** Kbit/s by bitrate index - 1: MPEG 1 layer I, II, III, MPEG 2/2.5 layer I, layer II/III. */
  private static final int[][] BITRATES = {
      { 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
      { 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
      { 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
      { 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
      { 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };

  /**
   * MPEG 1 sample rates by the 2-bit rate index; MPEG 2 halves them and MPEG 2.5 quarters them, so
   * index 0 in MPEG 2.5 gives 11025 Hz.
   */
  private static final int[] SAMPLE_RATES = { 44100, 48000, 32000 };

  // ASF object GUIDs as stored in the file.
  private static final byte[] ASF_HEADER = guid(0x75B22630, 0x668E, 0x11CF, 0xA6D900AA, 0x0062CE6C);
  private static final byte[] ASF_CONTENT = guid(0x75B22633, 0x668E, 0x11CF, 0xA6D900AA, 0x0062CE6C);
  private static final byte[] ASF_FILE = guid(0x8CABDCA1, 0xA947, 0x11CF, 0x8EE400C0, 0x0C205365);
  private static final byte[] ASF_STREAM = guid(0xB7DC0791, 0xA9B7, 0x11CF, 0x8EE600C0, 0x0C205365);
  private static final byte[] ASF_AUDIO = guid(0xF8699E40, 0x5B4D, 0x11CF, 0xA8FD0080, 0x5F5C442B);

  /**
   * One value for all writes; it is 0 at the start of each write and 100 at its end, even after a
   * failure.
   */
  private static int progress;

  /** 0 to 100: how much of the file the running write has copied. */
  public static int getProgress() {
    return progress;
  }

  /**
   * Fills the fields the file has tags for, and unless tagsOnly the bitrate, sample rate, channel
   * mode and duration. Flag 1 skips the ID3v2 tag, flag 2 the ID3v1 tag. An entry edited in memory
   * only (field 9 "USER") keeps its fields. Returns false when the file cannot be read.
   */
  public static boolean loadTags(PlaylistEntry e, int flags, boolean tagsOnly) {
    // An entry edited only in memory is never reloaded from its file.
    if ("USER".equals(e.fields[9])) return false;
    FileConnection fc = null;
    InputStream in = null;
    try {
      fc = (FileConnection) FakeConnector.open(e.fields[0], Connector.READ);
      long size = fc.fileSize();
      in = fc.openInputStream();
      if (e.fields[0].toLowerCase().endsWith(".wma")) {
        return readWma(e, in);
      }
      String[] text = new String[4];
      byte[] buf = new byte[4096];
      // Without an ID3v2 tag these 10 bytes stay in buf and are searched for the frame header.
      int len = readFully(in, buf, 0, 10);
      long audioStart = 0;
      long read = len;
      if (len == 10 && buf[0] == 'I' && buf[1] == 'D' && buf[2] == '3') {
        byte[] body = new byte[syncsafe(buf, 6)];
        read += readFully(in, body, 0, body.length);
        // Flag 0x10 marks a 10-byte footer after the tag.
        if ((buf[5] & 0x10) != 0) read += skip(in, 10);
        if ((flags & 1) == 0) scanFrames(buf, body, text, null);
        audioStart = read;
        // The search then starts at buf[0] with the bytes after the tag.
        len = 0;
      }
      if (!tagsOnly) {
        int got = readFully(in, buf, len, buf.length - len);
        len += got;
        read += got;
        // Looks for the first valid frame header in the first 4096 bytes after the tag. Bytes FF
        // FB 90 give MPEG 1 layer III (version 3, layer 1), BITRATES[2][8] = 128 kbit/s and 44100
        // Hz.
        for (int i = 0; i + 3 < len; i++) {
          int version = (buf[i + 1] >> 3) & 3, layer = (buf[i + 1] >> 1) & 3;
          int bitrateIndex = (buf[i + 2] >> 4) & 15, rateIndex = (buf[i + 2] >> 2) & 3;
          if ((buf[i] & 0xFF) == 0xFF && (buf[i + 1] & 0xE0) == 0xE0 && version != 1 && layer != 0
              && bitrateIndex != 0 && bitrateIndex != 15 && rateIndex != 3) {
            e.bitrate = BITRATES[version == 3 ? 3 - layer : (layer == 3 ? 3 : 4)][bitrateIndex - 1];
            e.sampleRate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : (version == 2 ? 1 : 2));
            // The top two bits of the fourth byte index channelNames.
            e.channelMode = (buf[i + 3] >> 6) & 3;
            audioStart += i;
            break;
          }
        }
      }
      byte[] v1 = null;
      // The ID3v1 tag is the last 128 bytes; it is looked for only when the stream has not read
      // past them.
      if (size - 128 >= read) {
        skip(in, size - 128 - read);
        v1 = new byte[128];
        if (readFully(in, v1, 0, 128) < 128 || v1[0] != 'T' || v1[1] != 'A' || v1[2] != 'G') {
          v1 = null;
        }
      }
      if (v1 != null && (flags & 2) == 0) {
        // ID3v1 fills only fields the ID3v2 tag left empty; a genre byte past the table, such as
        // 255, gives no genre.
        for (int i = 0; i < 3; i++) {
          if (text[i] == null || text[i].length() == 0) text[i] = v1Text(v1, 3 + i * 30);
        }
        int g = v1[127] & 0xFF;
        if ((text[3] == null || text[3].length() == 0) && g < genreNames.length) text[3] = genreNames[g];
      }
      for (int i = 0; i < 4; i++) {
        if (text[i] != null && text[i].length() > 0) e.fields[2 + i] = text[i];
      }
      if (!tagsOnly && e.bitrate > 0) {
        // 1 kbit/s is 125 bytes/s: 4,800,000 audio bytes at 128 kbit/s give 4,800,000 / 16,000 =
        // 300 seconds.
        e.duration = (int) ((size - audioStart - (v1 != null ? 128 : 0)) / (e.bitrate * 125));
      }
      return true;
    } catch (Exception ex) {
      return false;
    } finally {
      close(in, fc);
    }
  }

  /**
   * Writes fields 2 to 5 into the ID3v2 tag at the start of an MP3 (or AAC) file, keeping the
   * tag's other frames, and into an ID3v1 tag at its end. The file is rewritten.
   */
  public static boolean writeTags(PlaylistEntry e) {
    progress = 0;
    FileConnection fc = null;
    InputStream in = null;
    try {
      fc = (FileConnection) FakeConnector.open(e.fields[0]);
      long size = fc.fileSize();
      byte[] v1 = new byte[128];
      in = fc.openInputStream();
      // A file under 128 bytes makes the skip count negative, so nothing is skipped and hasV1 is
      // false.
      skip(in, size - 128);
      boolean hasV1 = size >= 128 && readFully(in, v1, 0, 128) == 128 && v1[0] == 'T' && v1[1] == 'A'
          && v1[2] == 'G';
      in.close();
      if (!hasV1) v1 = new byte[128];

      in = fc.openInputStream();
      byte[] head = new byte[10];
      int ver = 3;
      long audioStart = 0;
      ByteArrayOutputStream tag = new ByteArrayOutputStream();
      // Ten bytes held for the tag header, filled in below once the frames' length is known.
      tag.write(new byte[10], 0, 10);
      if (readFully(in, head, 0, 10) == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
        byte[] body = new byte[syncsafe(head, 6)];
        audioStart = 10 + readFully(in, body, 0, body.length);
        if ((head[5] & 0x10) != 0) audioStart += skip(in, 10);
        // The new text frames come first, then every other frame of the old tag; a tag of another
        // version is dropped and replaced by a 2.3 tag.
        if (head[3] >= 2 && head[3] <= 4) {
          ver = head[3];
          for (int i = 0; i < 4; i++) writeTextFrame(tag, ver, FRAME_IDS[ver == 2 ? 0 : 1][i], e.fields[2 + i]);
          scanFrames(head, body, null, tag);
        }
      } else {
        // Without a tag the stream is reopened so the 10 bytes read here are copied with the
        // audio.
        in.close();
        in = fc.openInputStream();
      }
      if (tag.size() == 10) {
        for (int i = 0; i < 4; i++) writeTextFrame(tag, ver, FRAME_IDS[ver == 2 ? 0 : 1][i], e.fields[2 + i]);
      }
      byte[] out = tag.toByteArray();
      out[0] = 'I';
      out[1] = 'D';
      out[2] = '3';
      out[3] = (byte) ver;
      int n = out.length - 10;
      // The size is syncsafe, 7 bits per byte: 200 gives 00 00 01 48. Bytes 4 and 5 stay 0, so the
      // tag has no flags.
      for (int i = 0; i < 4; i++) out[6 + i] = (byte) ((n >> (21 - i * 7)) & 0x7F);

      v1[0] = 'T';
      v1[1] = 'A';
      v1[2] = 'G';
      for (int i = 0; i < 3; i++) putV1Text(v1, 3 + i * 30, e.fields[2 + i]);
      // 255 means no genre unless the name matches an entry of genreNames.
      v1[127] = (byte) 255;
      // The genre picker gives "(8)Jazz".
      String genre = e.fields[5] == null ? null : genreName(e.fields[5]);
      for (int i = 0; i < genreNames.length; i++) {
        if (genreNames[i].equalsIgnoreCase(genre)) v1[127] = (byte) i;
      }
      // Copies only the audio between the old tags; the old ID3v1 tag is dropped and the new one
      // appended.
      return replaceFile(fc, e.fields[0], in, size - audioStart - (hasV1 ? 128 : 0), out, v1);
    } catch (Exception ex) {
      return false;
    } finally {
      close(in, fc);
      progress = 100;
    }
  }

  /**
   * Writes the title and artist (fields 2 and 3) into the content description object of a WMA
   * file, keeping its other strings. The file is rewritten.
   */
  public static boolean writeWmaTags(PlaylistEntry e) {
    progress = 0;
    FileConnection fc = null;
    InputStream in = null;
    try {
      fc = (FileConnection) FakeConnector.open(e.fields[0]);
      long size = fc.fileSize();
      in = fc.openInputStream();
      byte[] h = readAsfHeader(in);
      if (h == null) return false;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The header object's first 30 bytes; its size and object count are set below.
      out.write(h, 0, 30);
      byte[] rest = new byte[0];
      int count = 0, fileObject = -1;
      // An object with a size under 24 or past the header's end stops the walk.
      for (int p = 30; p + 24 <= h.length;) {
        int objectSize = (int) le(h, p + 16, 8);
        if (objectSize < 24 || p + objectSize > h.length) break;
        // The old content description is left out here and rebuilt at the end with the new title
        // and author.
        if (isGuid(h, p, ASF_CONTENT)) {
          // Copyright, description and rating follow the title and author.
          int skip = (int) (le(h, p + 24, 2) + le(h, p + 26, 2));
          rest = new byte[6 + objectSize - 34 - skip];
          System.arraycopy(h, p + 28, rest, 0, 6);
          System.arraycopy(h, p + 34 + skip, rest, 6, rest.length - 6);
        } else {
          if (isGuid(h, p, ASF_FILE)) fileObject = out.size();
          out.write(h, p, objectSize);
          count++;
        }
        p += objectSize;
      }
      byte[] title = wmaString(e.fields[2]), author = wmaString(e.fields[3]);
      // Without an old description the other three strings get length 0.
      if (rest.length == 0) rest = new byte[6];
      // 28 is the 24-byte object head plus the two 2-byte lengths of title and author.
      int objectSize = 28 + title.length + author.length + rest.length;
      out.write(ASF_CONTENT, 0, 16);
      writeLe(out, objectSize, 8);
      writeLe(out, title.length, 2);
      writeLe(out, author.length, 2);
      out.write(rest, 0, 6);
      out.write(title, 0, title.length);
      out.write(author, 0, author.length);
      out.write(rest, 6, rest.length - 6);
      count++;

      byte[] header = out.toByteArray();
      setLe(header, 16, header.length, 8);
      setLe(header, 24, count, 4);
      // The file properties object holds the file size 40 bytes in (24-byte head plus 16-byte file
      // id); it gets the new total.
      if (fileObject >= 0) setLe(header, fileObject + 40, size - h.length + header.length, 8);
      return replaceFile(fc, e.fields[0], in, size - h.length, header, null);
    } catch (Exception ex) {
      return false;
    } finally {
      close(in, fc);
      progress = 100;
    }
  }

  /** Fields 2 and 3 from the content description, the audio details from the other objects. */
  private static boolean readWma(PlaylistEntry e, InputStream in) throws IOException {
    byte[] h = readAsfHeader(in);
    if (h == null) return false;
    for (int p = 30; p + 24 <= h.length;) {
      int objectSize = (int) le(h, p + 16, 8);
      if (objectSize < 24 || p + objectSize > h.length) break;
      if (isGuid(h, p, ASF_CONTENT)) {
        int titleLength = (int) le(h, p + 24, 2);
        String title = cut(EncodingAwareReader.fromBytesLe(h, p + 34, titleLength));
        String author = cut(EncodingAwareReader.fromBytesLe(h, p + 34 + titleLength, (int) le(h, p + 26, 2)));
        if (title.length() > 0) e.fields[2] = title;
        if (author.length() > 0) e.fields[3] = author;
      } else if (isGuid(h, p, ASF_FILE)) {
        // Play duration in 100 ns units, less the preroll in ms.
        e.duration = (int) (le(h, p + 64, 8) / 10000000 - le(h, p + 80, 8) / 1000);
        // The file's bitrate in bit/s; an audio stream object read later replaces it.
        e.bitrate = (int) (le(h, p + 100, 4) / 1000);
      } else if (isGuid(h, p, ASF_STREAM) && isGuid(h, p + 24, ASF_AUDIO)) {
        // The WAVEFORMATEX of the audio stream.
        e.channelMode = le(h, p + 80, 2) == 1 ? 3 : 0;
        e.sampleRate = (int) le(h, p + 82, 4);
        // 16000 bytes/s give 16000 * 8 / 1000 = 128 kbit/s.
        e.bitrate = (int) (le(h, p + 86, 4) * 8 / 1000);
      }
      p += objectSize;
    }
    return true;
  }

  /** The whole ASF header object, or null when the stream does not start with one. */
  private static byte[] readAsfHeader(InputStream in) throws IOException {
    byte[] h = new byte[30];
    if (readFully(in, h, 0, 30) < 30 || !isGuid(h, 0, ASF_HEADER)) return null;
    long size = le(h, 16, 8);
    // Headers over 0x400000 bytes (4 MiB) are refused, which keeps the array size bounded.
    if (size < 30 || size > 0x400000) return null;
    byte[] header = new byte[(int) size];
    System.arraycopy(h, 0, header, 0, 30);
    if (readFully(in, header, 30, header.length - 30) < header.length - 30) return null;
    return header;
  }

  /**
   * Walks the frames of an ID3v2 tag: puts the text of the four frames of fields 2 to 5 into text,
   * and copies every other frame to others.
   */
  private static void scanFrames(byte[] head, byte[] body, String[] text, ByteArrayOutputStream others) {
    int ver = head[3];
    if (ver < 2 || ver > 4) return;
    // 2.2 and 2.3 unsynchronise the whole tag; for 2.4 the flag is not undone here.
    if ((head[5] & 0x80) != 0 && ver < 4) {
      // Undo the unsynchronisation: drop each 0x00 that follows a 0xFF.
      ByteArrayOutputStream plain = new ByteArrayOutputStream();
      for (int i = 0; i < body.length; i++) {
        plain.write(body[i]);
        if ((body[i] & 0xFF) == 0xFF && i + 1 < body.length && body[i + 1] == 0) i++;
      }
      body = plain.toByteArray();
    }
    int p = 0;
    if ((head[5] & 0x40) != 0 && ver > 2) {
      // The 2.3 extended header size leaves out its own 4 bytes; the 2.4 one is syncsafe and
      // counts them.
      p = ver == 3 ? (int) be(body, 0, 4) + 4 : syncsafe(body, 0);
    }
    int idLength = ver == 2 ? 3 : 4, headLength = ver == 2 ? 6 : 10;
    String[] ids = FRAME_IDS[ver == 2 ? 0 : 1];
    // A zero byte where an id would start begins the padding.
    while (p + headLength <= body.length && body[p] != 0) {
      String id = new String(body, p, idLength);
      // Frame sizes: 3 bytes in 2.2, a plain 4 bytes in 2.3, a syncsafe 4 bytes in 2.4.
      int size = ver == 2 ? (int) be(body, p + 3, 3) : (ver == 3 ? (int) be(body, p + 4, 4) : syncsafe(body, p + 4));
      if (size < 0 || p + headLength + size > body.length) break;
      int field = -1;
      for (int i = 0; i < 4; i++) {
        if (id.equals(ids[i])) field = i;
      }
      if (field < 0) {
        if (others != null) others.write(body, p, headLength + size);
      } else if (text != null && size > 1) {
        text[field] = decodeText(body, p + headLength, size);
        if (field == 3) text[3] = genreName(text[3]);
      }
      p += headLength + size;
    }
  }

  /** A text frame's text: its first byte names the encoding. */
  private static String decodeText(byte[] b, int off, int len) {
    int encoding = b[off++];
    len--;
    String s;
    // 1 is UTF-16 with a byte order mark, 2 UTF-16 big endian; a mark present decides the byte
    // order. 3 is UTF-8; every other value is read as GBK.
    if (encoding == 1 || encoding == 2) {
      boolean littleEndian = encoding == 1;
      // The two bytes add up to FF + FE only as FF FE or FE FF.
      if (len >= 2 && (b[off] & 0xFF) + (b[off + 1] & 0xFF) == 0xFF + 0xFE) {
        littleEndian = (b[off] & 0xFF) == 0xFF;
        off += 2;
        len -= 2;
      }
      s = littleEndian ? EncodingAwareReader.fromBytesLe(b, off, len) : EncodingAwareReader.fromBytesBe(b, off, len);
    } else if (encoding == 3) {
      s = EncodingAwareReader.decodeUtf8(b, off, len);
    } else {
      s = EncodingAwareReader.decodeGbk(b, off, len);
    }
    return cut(s);
  }

  /** A genre given as "(17)", "(17)Rock" or "17" by its name. */
  private static String genreName(String s) {
    // "(17)", "(17)Rock" and "17" all give "Rock"; a number past the table or any other text comes
    // back unchanged.
    String number = s;
    int close = s.indexOf(')');
    if (s.startsWith("(") && close > 0) {
      if (close + 1 < s.length()) return s.substring(close + 1).trim();
      number = s.substring(1, close);
    }
    try {
      int g = Integer.parseInt(number);
      if (g >= 0 && g < genreNames.length) return genreNames[g];
    } catch (Exception ex) {
    }
    return s;
  }

  /** The 30-byte ID3v1 text at off, up to its first zero byte. */
  private static String v1Text(byte[] b, int off) {
    int len = 0;
    while (len < 30 && b[off + len] != 0) len++;
    return EncodingAwareReader.decodeGbk(b, off, len).trim();
  }

  /** Puts s in GB2312 into the 30 bytes at off, cut before a character that does not fit. */
  private static void putV1Text(byte[] b, int off, String s) {
    for (int i = 0; i < 30; i++) b[off + i] = 0;
    if (s == null) return;
    byte[] t;
    try {
      t = s.getBytes("gb2312");
    } catch (Exception ex) {
      t = s.getBytes();
    }
    int len = 0;
    while (len < t.length) {
      // A byte from 0x81 up starts a two-byte character, so the cut never splits one at byte 30.
      int step = (t[len] & 0xFF) >= 0x81 ? 2 : 1;
      if (len + step > 30) break;
      len += step;
    }
    // len can pass t.length when the last byte looks like the start of a two-byte character.
    System.arraycopy(t, 0, b, off, Math.min(len, t.length));
  }

  /** A text frame in UTF-16 with byte order mark; none for an empty value. */
  private static void writeTextFrame(ByteArrayOutputStream out, int ver, String id, String s) {
    if (s == null || s.length() == 0) return;
    byte[] t = EncodingAwareReader.toBytesLe(s, 0, s.length());
    // Three bytes more than the text: the encoding byte and the two-byte mark.
    int n = t.length + 3;
    out.write(id.getBytes(), 0, id.length());
    if (ver == 2) {
      out.write(n >> 16);
      out.write(n >> 8);
      out.write(n);
    } else {
      // 2.4 sizes are syncsafe: 200 (0x148) becomes 0x0148 spread as 00 00 01 48.
      if (ver == 4) n = (n & 0x7F) | ((n << 1) & 0x7F00) | ((n << 2) & 0x7F0000) | ((n << 3) & 0x7F000000);
      out.write(n >> 24);
      out.write(n >> 16);
      out.write(n >> 8);
      out.write(n);
      // Two zero flag bytes close a 2.3/2.4 frame header.
      out.write(0);
      out.write(0);
    }
    out.write(1);
    out.write(0xFF);
    out.write(0xFE);
    out.write(t, 0, t.length);
  }

  /** A zero-terminated UTF-16LE string as the content description holds it. */
  private static byte[] wmaString(String s) {
    if (s == null) s = "";
    // Two zero bytes end the string: "Hi" gives 6 bytes.
    byte[] t = new byte[s.length() * 2 + 2];
    System.arraycopy(EncodingAwareReader.toBytesLe(s, 0, s.length()), 0, t, 0, s.length() * 2);
    return t;
  }

  /**
   * Writes head, then count bytes of in, then tail (if any) to a new file beside path, and puts
   * that file in the place of fc's.
   */
  private static boolean replaceFile(FileConnection fc, String path, InputStream in, long count,
      byte[] head, byte[] tail) throws IOException {
    // The new file is written beside the old one, which is deleted only once the copy is complete.
    FileConnection tmp = (FileConnection) FakeConnector.open(path + ".tmp");
    boolean done = false;
    try {
      if (tmp.exists()) tmp.delete();
      tmp.create();
      OutputStream out = tmp.openOutputStream();
      out.write(head);
      byte[] buf = new byte[32 * 1024];
      long copied = 0;
      while (copied < count) {
        int r = in.read(buf, 0, (int) Math.min(buf.length, count - copied));
        if (r < 0) break;
        out.write(buf, 0, r);
        copied += r;
        // When count is 0 the loop does not run, so this never divides by zero.
        progress = (int) (copied * 100 / count);
      }
      if (tail != null) out.write(tail);
      out.close();
      in.close();
      fc.delete();
      // The rename takes a bare name, so the file stays in the same folder.
      tmp.rename(path.substring(path.lastIndexOf('/') + 1));
      done = true;
    } finally {
      try {
        // When anything above throws, the .tmp file is removed.
        if (!done && tmp.exists()) tmp.delete();
        tmp.close();
      } catch (Exception ex) {
      }
    }
    return true;
  }

  /**
   * Returns less than len only at the end of the stream.
   */
  private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
    int total = 0;
    while (total < len) {
      int r = in.read(b, off + total, len - total);
      if (r < 0) break;
      total += r;
    }
    return total;
  }

  private static long skip(InputStream in, long n) throws IOException {
    long total = 0;
    while (total < n) {
      long r = in.skip(n - total);
      // When skip moves nothing, one byte is read to tell the stream's end from a skip that
      // stalls. A negative n skips nothing.
      if (r <= 0) {
        if (in.read() < 0) break;
        r = 1;
      }
      total += r;
    }
    return total;
  }

  private static void close(InputStream in, FileConnection fc) {
    try {
      if (in != null) in.close();
    } catch (Exception ex) {
    }
    try {
      if (fc != null) fc.close();
    } catch (Exception ex) {
    }
  }

  /** s up to its first zero character, trimmed. */
  private static String cut(String s) {
    int end = s.indexOf('\0');
    return (end >= 0 ? s.substring(0, end) : s).trim();
  }

  /**
   * 7 bits per byte: 00 00 02 01 gives 2 * 128 + 1 = 257.
   */
  private static int syncsafe(byte[] b, int off) {
    return ((b[off] & 0x7F) << 21) | ((b[off + 1] & 0x7F) << 14) | ((b[off + 2] & 0x7F) << 7) | (b[off + 3] & 0x7F);
  }

  private static long be(byte[] b, int off, int n) {
    long v = 0;
    for (int i = 0; i < n; i++) v = (v << 8) | (b[off + i] & 0xFF);
    return v;
  }

  private static long le(byte[] b, int off, int n) {
    long v = 0;
    for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xFF);
    return v;
  }

  private static void setLe(byte[] b, int off, long v, int n) {
    for (int i = 0; i < n; i++) b[off + i] = (byte) (v >> (8 * i));
  }

  private static void writeLe(ByteArrayOutputStream out, long v, int n) {
    for (int i = 0; i < n; i++) out.write((int) (v >> (8 * i)));
  }

  private static boolean isGuid(byte[] b, int off, byte[] guid) {
    for (int i = 0; i < 16; i++) {
      if (b[off + i] != guid[i]) return false;
    }
    return true;
  }

  /** The 16 bytes of a GUID: the first three parts little endian, the last 8 bytes as written. */
  private static byte[] guid(int a, int b, int c, int d, int e) {
    byte[] g = new byte[16];
    setLe(g, 0, a, 4);
    setLe(g, 4, b, 2);
    setLe(g, 6, c, 2);
    for (int i = 0; i < 4; i++) {
      g[8 + i] = (byte) (d >> (24 - 8 * i));
      g[12 + i] = (byte) (e >> (24 - 8 * i));
    }
    return g;
  }
}
