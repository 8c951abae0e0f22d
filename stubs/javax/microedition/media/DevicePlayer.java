// Stand-in for the phone's audio player (MMAPI Player) behind the stand-in Manager: it plays
// no sound but keeps real state. The duration comes from the media when realized: a WAV header,
// or for MP3 files the MPEG audio frames (each frame's samples at its sample rate); other
// media have TIME_UNKNOWN. While started the media time advances with the clock; at the
// duration the player stops and END_OF_MEDIA goes to its listeners. What the player never
// calls (loops, seeking, deallocate, content type, volume changes) does nothing.
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.media.control.VolumeControl;

import multime.io.FakeConnector;

/**
 * A silent player. Media times are in microseconds. One worker thread per player delivers the
 * events in order and ends the media on time.
 */
final class DevicePlayer implements Player, Runnable {

    private final String locator;
    private final InputStream stream;
    private final boolean mpeg;
    private final Vector listeners = new Vector();
    private final Vector events = new Vector();
    private final Volume volume = new Volume();
    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    /** Media time at startClock while started, the media time otherwise. */
    private long mediaTime;
    private long startClock;
    private Thread worker;

    DevicePlayer(String locator, InputStream stream, boolean mpeg) {
        this.locator = locator;
        this.stream = stream;
        this.mpeg = mpeg;
    }

    public synchronized void realize() throws MediaException {
        // This stub reads and realizes a closed player again, while MMAPI throws
        // IllegalStateException on a closed player.
        if (state >= REALIZED) {
            return;
        }
        try {
            InputConnection connection = null;
            InputStream in = stream;
            try {
                if (in == null) {
                    connection = (InputConnection) FakeConnector.open(locator, Connector.READ);
                    in = connection.openInputStream();
                }
                duration = measure(new BufferedInputStream(in, 8192), mpeg);
            } finally {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
        } catch (IOException e) {
            throw new MediaException("cannot read " + (locator != null ? locator : "stream") + ": " + e.getMessage());
        }
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state < PREFETCHED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (duration != TIME_UNKNOWN && mediaTime >= duration) {
            mediaTime = 0;
        }
        startClock = System.currentTimeMillis();
        state = STARTED;
        post(PlayerListener.STARTED, Long.valueOf(mediaTime));
    }

    public synchronized void stop() throws MediaException {
        if (state == STARTED) {
            mediaTime = currentTime();
            state = PREFETCHED;
            post(PlayerListener.STOPPED, Long.valueOf(mediaTime));
        }
    }

    public void deallocate() {
    }

    public synchronized void close() {
        state = CLOSED;
        // A second close posts a second CLOSED here, whereas MMAPI ignores close on a player that
        // is already closed.
        post(PlayerListener.CLOSED, null);
    }

    public long setMediaTime(long now) {
        // This stub never seeks and answers 0, whereas MMAPI moves the media time and returns the
        // time reached.
        return 0;
    }

    public synchronized long getMediaTime() {
        return currentTime();
    }

    public int getState() {
        return state;
    }

    public synchronized long getDuration() {
        return duration;
    }

    public String getContentType() {
        // This stub answers null, while MMAPI gives the media's content type.
        return null;
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        // A null listener is stored here and fails in run, whereas MMAPI ignores a null listener.
        listeners.addElement(listener);
    }

    /**
     * This stub never removes a listener, unlike MMAPI.
     */
    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        // This stub answers null even though getControl gives a volume control; MMAPI returns the
        // player's controls, or an empty array.
        return null;
    }

    public Control getControl(String type) {
        return "VolumeControl".equals(type) ? volume : null;
    }

    /** Delivers the events in order; while started, ends the media when its time comes. */
    public void run() {
        while (true) {
            Object[] event = null;
            synchronized (this) {
                while (events.isEmpty()) {
                    if (state == CLOSED) {
                        worker = null;
                        return;
                    }
                    long wait = 0;
                    if (state == STARTED && duration != TIME_UNKNOWN) {
                        long left = duration - currentTime();
                        if (left <= 0) {
                            endOfMedia();
                            continue;
                        }
                        wait = (left + 999) / 1000;
                    }
                    try {
                        wait(wait);
                    } catch (InterruptedException e) {
                        worker = null;
                        return;
                    }
                }
                event = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            for (int i = 0; i < listeners.size(); i++) {
                ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, (String) event[0], event[1]);
            }
        }
    }

    /** At the duration: stop there. */
    private void endOfMedia() {
        post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
        mediaTime = duration;
        state = PREFETCHED;
    }

    private long currentTime() {
        if (state != STARTED) {
            return mediaTime;
        }
        long now = mediaTime + (System.currentTimeMillis() - startClock) * 1000;
        return duration != TIME_UNKNOWN && now > duration ? duration : now;
    }

    /** Queues an event for the worker, starting it when there is none. Called holding the lock. */
    private void post(String event, Object data) {
        events.addElement(new Object[] {event, data});
        if (worker == null) {
            worker = new Thread(this, "player events");
            worker.setDaemon(true);
            worker.start();
        }
        notifyAll();
    }

    /** The duration of the media in microseconds, or TIME_UNKNOWN. */
    private static long measure(InputStream in, boolean mpeg) throws IOException {
        in.mark(12);
        byte[] head = new byte[12];
        int n = readFully(in, head, 0, 12);
        in.reset();
        if (n == 12 && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                && head[8] == 'W' && head[9] == 'A' && head[10] == 'V' && head[11] == 'E') {
            return wavDuration(in);
        }
        if (mpeg) {
            return mpegDuration(in);
        }
        return TIME_UNKNOWN;
    }

    /** From the fmt chunk's byte rate and the data chunk's size. */
    private static long wavDuration(InputStream in) throws IOException {
        skipFully(in, 12);
        long byteRate = 0;
        byte[] chunk = new byte[8];
        while (readFully(in, chunk, 0, 8) == 8) {
            long size = littleEndian(chunk, 4);
            if (chunk[0] == 'f' && chunk[1] == 'm' && chunk[2] == 't' && chunk[3] == ' ') {
                byte[] fmt = new byte[(int) Math.min(size, 64)];
                if (readFully(in, fmt, 0, fmt.length) < 12) {
                    return TIME_UNKNOWN;
                }
                byteRate = littleEndian(fmt, 8);
                skipFully(in, size - fmt.length + (size & 1));
            } else if (chunk[0] == 'd' && chunk[1] == 'a' && chunk[2] == 't' && chunk[3] == 'a') {
                if (byteRate <= 0) {
                    return TIME_UNKNOWN;
                }
                return size * 1000000L / byteRate;
            } else {
                skipFully(in, size + (size & 1));
            }
        }
        return TIME_UNKNOWN;
    }

    private static final int[][] BITRATES = {
        // MPEG-1 layers I, II, III
        {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
        // MPEG-2 and 2.5 layer I, then layers II and III
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
    };
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    /**
     * Sums the samples of the MPEG audio frames after any ID3v2 tag, so constant and variable
     * bit rates both come out right. Bytes between frames are skipped until a frame header.
     */
    private static long mpegDuration(InputStream in) throws IOException {
        byte[] h = new byte[10];
        in.mark(10);
        if (readFully(in, h, 0, 10) == 10 && h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
            long size = ((h[6] & 0x7f) << 21) | ((h[7] & 0x7f) << 14) | ((h[8] & 0x7f) << 7) | (h[9] & 0x7f);
            skipFully(in, size + ((h[5] & 0x10) != 0 ? 10 : 0));
        } else {
            in.reset();
        }
        double seconds = 0;
        int frames = 0;
        int b0 = in.read();
        while (b0 >= 0) {
            if (b0 != 0xff) {
                b0 = in.read();
                continue;
            }
            in.mark(3);
            int b1 = in.read();
            int b2 = in.read();
            int b3 = in.read();
            if (b3 < 0) {
                break;
            }
            int version = (b1 >> 3) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
            int layer = 4 - ((b1 >> 1) & 3); // 1, 2 or 3; 4 is reserved
            int bitrateIndex = b2 >> 4;
            int rateIndex = (b2 >> 2) & 3;
            if ((b1 & 0xe0) != 0xe0 || version == 1 || layer == 4 || bitrateIndex == 0
                    || bitrateIndex == 15 || rateIndex == 3) {
                in.reset();
                b0 = in.read();
                continue;
            }
            int bitrate = 1000 * BITRATES[version == 3 ? layer - 1 : (layer == 1 ? 3 : 4)][bitrateIndex];
            int sampleRate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int padding = (b2 >> 1) & 1;
            int samples;
            int length;
            if (layer == 1) {
                samples = 384;
                length = (12 * bitrate / sampleRate + padding) * 4;
            } else {
                samples = layer == 3 && version != 3 ? 576 : 1152;
                length = samples / 8 * bitrate / sampleRate + padding;
            }
            seconds += (double) samples / sampleRate;
            frames++;
            skipFully(in, length - 4);
            b0 = in.read();
        }
        return frames == 0 ? TIME_UNKNOWN : (long) (seconds * 1000000);
    }

    private static long littleEndian(byte[] b, int at) {
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
    }

    private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            int r = in.read(b, off + done, len - done);
            if (r < 0) {
                break;
            }
            done += r;
        }
        return done;
    }

    /** Skips n bytes, or to the end of the stream. */
    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0) {
                    return;
                }
                s = 1;
            }
            n -= s;
        }
    }

    /** The player's volume: full, never muted. */
    private static final class Volume implements VolumeControl {

        public void setMute(boolean mute) {
        }

        public boolean isMuted() {
            return false;
        }

        public int setLevel(int level) {
            return 100;
        }

        public int getLevel() {
            return 100;
        }
    }
}
