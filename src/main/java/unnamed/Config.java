package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStore;

/**
 * The player's settings as static fields, with their defaults; save() writes the ones the player
 * changes to the record store "settings" and load() reads them back in the same order.
 */
public final class Config {

    /** The one root folder of the player's own files (skin, data, lyric, cover, font ...). */
    public static String rootPath = defaultRoot();
    /**
     * Built from rootPath once, when the class loads; a later change to rootPath leaves these four
     * paths as they were.
     */
    public static String skinPath = rootPath + "skin/default/skin.xml";
    public static String languagePath = rootPath + "lang/default.lng";
    public static String lyricPath = rootPath + "lyric/";
    public static String coverPath = rootPath + "cover/";

    /** Audio file types, "*.ext|" each, so ".ext|" is found at an index above 0. */
    public static String supportedExtensions = "*.mp3|*.wav|*.mid|*.midi|*.amr|*.aac|*.m4a|*.wma|*.ogg|";
    /** Extensions left out of scans and exports, each written ".ext|". */
    public static String excludedExtensions = "";

    /** Bit 0 set once the first start has scanned the media folders. */
    public static int flags = 0;
    public static int startView = 0;
    /** Play order: 0 in order, 1 repeat the list, 2 repeat the track, 3 random. */
    public static int startMode = 0;
    public static int displayMode = 0;
    public static boolean resumeOnStart = false;
    public static String lastPlaylistPath = null;
    /** The track to restore, counted from 1; 0 means none. */
    public static int lastTrackNumber = 0;
    /** The list screen's last path and row. */
    public static String lastPath = null;
    public static int lastIndex = 0;

    public static boolean alarmEnabled = false;
    /** Time of day of the alarm; its date is ignored. */
    public static long alarmTime = 0L;
    public static boolean timerEnabled = false;
    /** Time of day at which the sleep timer stops playback; its date is ignored. */
    public static long timerTime = 0L;

    public static int lightsSetting = 0;
    public static int lightsLevel = 100;

    /** Current levels in slot 0, custom preset slot n in slot n + 1. */
    public static int[][] presetBandLevels = new int[6][];
    public static String[] customPresetNames = new String[5];
    /** 0 manual levels, n + 1 device preset n, -(n + 1) custom slot n. */
    public static int selectedPreset = 0;

    /** Cover art shown behind the player: its layout index, or below 0 for none. */
    public static int coverSkin = 0;
    /** Background picture layout counted from 1; negative keeps the choice but turns it off. */
    public static int coverBackground = 0;
    public static String coverBackgroundPath = null;

    public static boolean transitionsEnabled = true;
    public static int menuStyle = 0;
    public static int colorFlags = 0;
    public static int tagFlags = 0;

    public static boolean onlineLyric = true;
    public static boolean saveLyrics = true;
    public static boolean firstLyricOnly = false;
    public static boolean recommendPending = false;

    public static int connectionMode = 0;
    public static int loadMode = 0;
    public static String recommVersion = null;
    public static String reloadUrl = null;
    public static String analyticsKey = "";
    public static String uuid = null;
    public static String defaultUserId = null;
    /** Key codes of the quick keys; slot 19 opens the recommendations. */
    public static int[] quickKeys = new int[20];

    /** Count and read position of the last batch job (not persisted). */
    public static int batchResult = 0;
    public static int position = 0;

    /** "file:///" + the first file-system root + "player/". */
    private static String defaultRoot() {
        // Used when no root is listed or the file API throws; catching Throwable also covers the
        // FileSystemRegistry class failing to load.
        String root = "root1/";
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            if (roots.hasMoreElements()) {
                root = (String) roots.nextElement();
            }
        } catch (Throwable t) {
        }
        return "file:///" + root + "player/";
    }

    /**
     * The write order is the record format: load() must read the same fields, in the same order
     * and types. A field added here must be added at the same place there. Fields not written
     * here, such as startView, displayMode, lastIndex and coverSkin, return to their defaults on
     * every start.
     */
    public final void save() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeString(out, skinPath);
        out.writeInt(flags);
        out.writeInt(startMode);
        out.writeBoolean(resumeOnStart);
        writeString(out, lastPlaylistPath);
        out.writeInt(lastTrackNumber);
        writeString(out, lastPath);
        out.writeBoolean(alarmEnabled);
        out.writeLong(alarmTime);
        out.writeBoolean(timerEnabled);
        out.writeLong(timerTime);
        // Each array goes out as its length and then its slots. A null slot is written as length
        // -1 so load() can restore it as null rather than as an empty array.
        out.writeInt(presetBandLevels.length);
        for (int i = 0; i < presetBandLevels.length; i++) {
            int[] levels = presetBandLevels[i];
            out.writeInt(levels == null ? -1 : levels.length);
            for (int j = 0; levels != null && j < levels.length; j++) {
                out.writeInt(levels[j]);
            }
        }
        out.writeInt(customPresetNames.length);
        for (int i = 0; i < customPresetNames.length; i++) {
            writeString(out, customPresetNames[i]);
        }
        out.writeInt(selectedPreset);
        out.writeInt(coverBackground);
        writeString(out, coverBackgroundPath);
        out.writeBoolean(transitionsEnabled);
        out.writeBoolean(onlineLyric);
        out.writeBoolean(saveLyrics);
        out.writeInt(connectionMode);
        writeString(out, recommVersion);
        out.writeInt(quickKeys.length);
        for (int i = 0; i < quickKeys.length; i++) {
            out.writeInt(quickKeys[i]);
        }
        out.close();

        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore("settings", true);
        try {
            // The settings are always record 1: the first save adds it and every later save
            // overwrites it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            // Closed in finally, so a failed write still releases the store.
            store.closeRecordStore();
        }
    }

    /** Keeps the defaults when nothing was saved yet. */
    public final void load() throws Exception {
        byte[] data;
        // Opening with create set makes an empty store on the first start instead of throwing.
        RecordStore store = RecordStore.openRecordStore("settings", true);
        try {
            if (store.getNumRecords() == 0) {
                return;
            }
            data = store.getRecord(1);
        } finally {
            // The store is closed before parsing starts; the bytes from getRecord are the record's
            // own copy.
            store.closeRecordStore();
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        skinPath = readString(in);
        flags = in.readInt();
        startMode = in.readInt();
        resumeOnStart = in.readBoolean();
        lastPlaylistPath = readString(in);
        lastTrackNumber = in.readInt();
        lastPath = readString(in);
        alarmEnabled = in.readBoolean();
        alarmTime = in.readLong();
        timerEnabled = in.readBoolean();
        timerTime = in.readLong();
        // Array sizes come from the record, not from the defaults, so a stored length replaces the
        // default arrays. A short or differently laid out record ends in an exception, and the
        // fields read before that point stay overwritten.
        presetBandLevels = new int[in.readInt()][];
        for (int i = 0; i < presetBandLevels.length; i++) {
            int n = in.readInt();
            // A length of -1 marks a slot that was null when saved; it stays null.
            if (n >= 0) {
                presetBandLevels[i] = new int[n];
                for (int j = 0; j < n; j++) {
                    presetBandLevels[i][j] = in.readInt();
                }
            }
        }
        customPresetNames = new String[in.readInt()];
        for (int i = 0; i < customPresetNames.length; i++) {
            customPresetNames[i] = readString(in);
        }
        selectedPreset = in.readInt();
        coverBackground = in.readInt();
        coverBackgroundPath = readString(in);
        transitionsEnabled = in.readBoolean();
        onlineLyric = in.readBoolean();
        saveLyrics = in.readBoolean();
        connectionMode = in.readInt();
        recommVersion = readString(in);
        quickKeys = new int[in.readInt()];
        for (int i = 0; i < quickKeys.length; i++) {
            quickKeys[i] = in.readInt();
        }
        in.close();
    }

    /**
     * A presence flag goes before the text because writeUTF cannot write null. writeUTF also
     * throws for text longer than 65535 encoded bytes.
     */
    private static void writeString(DataOutputStream out, String s) throws Exception {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readString(DataInputStream in) throws Exception {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
