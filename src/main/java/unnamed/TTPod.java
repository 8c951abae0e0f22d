/*
 * Serves as the application entry point: startApp picks a screen size class, probes for equalizer
 * and backlight support, loads saved settings and shows a splash image, then hands the rest of
 * startup to run. run loads the bitmap font, applies pending file renames, and builds a device
 * identifier and profile code from system properties. It then applies equalizer settings, loads a
 * skin and language strings, restores the last playlist and starts the App. Exiting or destroying
 * goes through saveStateAndSchedule, which records the playlist position, saves settings and the
 * user id, releases resources and registers a wake-up alarm. The static imei, platform, appFlag
 * and configCode filled by run feed buildQueryParams.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.EffectControl;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import multime.FakeMIDlet;
import multime.MultiME;
import multime.io.FakeConnector;

public class TTPod extends FakeMIDlet implements Runnable, CommandListener {

    /**
     * Set in startApp and returned by getInstance; null before the first start and after
     * staticSuperCleaningRoutine.
     */
    private static TTPod instance;
    /**
     * Guards startApp against rerunning startup; only set once run reaches its end.
     */
    private boolean initialized = false;
    /**
     * Built in run from "s1" plus a configuration digit and a profile digit, e.g. configuration
     * ending "1.1" and profiles ending "2.0" give "s122".
     */
    private static String configCode;//Profile Code
    /**
     * The microedition.platform property, replaced by an empty string in run when the property is
     * absent.
     */
    private static String platform;
    /**
     * Resolved in run from vendor properties, then the generic IMEI property, then readUserId;
     * written to userid.dat on exit when no stored id was found.
     */
    public static String imei;
    /**
     * Value of the application property F, or "0" when that property is absent.
     */
    public static String appFlag;
    /**
     * Set by readUserId; saveStateAndSchedule writes imei to the id file only while this is true.
     */
    private boolean userIdMissing;//userid is missing?
    /**
     * ttpod 的版本
     */

    public static int[] versionCodes;

    public static int[] hiddenCodes;

    /**
     * Decoded with TextUtils.decodeChars and appended after the version part in buildQueryParams.
     */
    public static int[] buildCodes;

    public static int[] tokenCodes;

    /**
     * One of Tiny, Small, Big or Huge, chosen from the screen area in startApp and used to pick
     * splash and skin resources.
     */
    public static String sizeClass;
    /**
     * Width and height joined as "WxH", e.g. "240x320", used to name a bundled skin file.
     */
    public static String screenSize;

    /**
     * Shown while startup runs; run drops its image and the reference once the start view is about
     * to be shown.
     */
    private Animator splashScreen = null;

    /**
     * Nulls the instance and string fields; the int arrays keep their values.
     */
    public static void staticSuperCleaningRoutine() {
        instance = null;
        configCode = null;
        platform = null;
        imei = null;
        appFlag = null;
        sizeClass = null;
        screenSize = null;
    }


    /**
     * Saves playback position, settings, user id and alarm before the app is destroyed; the
     * unconditional flag is not consulted.
     */
    protected void destroyApp(boolean unconditional) {
        saveStateAndSchedule();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        // Startup runs once; if run stops early on a missing skin, initialized stays false and a
        // later startApp runs startup again.
        if (!initialized) {
            instance = this;
            Display.start(this);

            {
                // Area thresholds, e.g. 128x160 = 20480 is Tiny, 176x208 = 36608 is Small, 240x320
                // = 76800 is Big, and anything larger is Huge.
                int areaSize = Display.getInstance().getWidth() * Display.getInstance().getHeight();
                if (areaSize <= 20480)
                {
                    sizeClass = "Tiny";
                } else if (areaSize <= 38720)
                {
                    sizeClass = "Small";
                } else if (areaSize <= 76800)
                {
                    sizeClass = "Big";
                } else {
                    sizeClass = "Huge";
                }

                screenSize = new StringBuffer(String.valueOf(Display.getInstance().getWidth())).append("x").append(Display.getInstance().getHeight()).toString();
                MultiME.out.println(screenSize + "/" + sizeClass);
            }

            // Equalizer support needs the AMMS version property, a media capabilities list
            // containing "music" and a loadable EqualizerControl class; any failure leaves the
            // flag as it was.
            String ammsVersion = System.getProperty("microedition.amms.version");

            if (ammsVersion != null) {
                String capabilities;
                if ((capabilities = System.getProperty("supports.mediacapabilities")) != null && capabilities.indexOf("music") >= 0) {
                    try {
                        Class.forName("javax.microedition.amms.control.audioeffect.EqualizerControl");
                        App.equalizerSupported = true;
                    } catch (Throwable th) {
                    }
                }
            }

            // Settings load before the light and splash steps because those read Config's static
            // fields; a failed load is only logged.
            Config confobj = new Config();

            try {
                confobj.load();
            } catch (Exception ex) {
                Logger.log("LOAD SET ERROR", false);
            }

            // phone types 3 and 6 always support the Nokia light control
            if (Display.getPlatform() == 3 || Display.getPlatform() == 6) {
                // Lights are set to the saved level right away only on these two platform codes.
                App.lightsSupported = true;
                App.lightsSetting = Config.lightsSetting;
                DeviceControl.setLights(0, Config.lightsLevel);
            } else {
                try {
                    // Other platforms only probe for the light control class; the level itself is
                    // set later by refreshLights.
                    Class.forName("com.nokia.mid.ui.DeviceControl");
                    App.lightsSupported = true;
                    App.lightsSetting = Config.lightsSetting;
                } catch (Throwable th) {
                }
            }

            splashScreen = new Animator();

            Image bmpSplash;
            try {
                // Splash lookup order: splash/splash under the root path, then a size-class
                // resource such as /img/splashSmall, then /img/splash; an exception from the first
                // lookup or the last fallback leaves the splash without an image.
                if ((bmpSplash = ImageLoader.loadImage(new StringBuffer(String.valueOf(Config.rootPath)).append("splash/").append("splash").toString(), false)) == null) {
                    try {
                        bmpSplash = MultiME.createImage(new StringBuffer("/img/splash").append(sizeClass).toString(), "TTPod");
                    } catch (Exception ex2) {
                        bmpSplash = MultiME.createImage("/img/splash", "TTPod");
                    }
                }
                splashScreen.setImage(bmpSplash);
                splashScreen.setFrame(0);
                splashScreen.setFrameCount(1);
            } catch (Exception ex1) {
            }

            // The splash is shown before the font, skin and library loading in run begins.
            Display.getInstance().setScreen(splashScreen);
            (new Thread(this)).run();
        }

    }

    /**
     * Same save path as destroyApp, followed by telling the platform the app has finished.
     */
    public final void exit() {
        saveStateAndSchedule();
        notifyDestroyed();
    }

    /**
     * Returns the UTF string stored in data/userid.dat, the passed default when that file does not
     * exist, or null after a read error; a null or blank result also sets userIdMissing.
     */
    private String readUserId(String userId) {
        // Cleared first so only this call's outcome decides whether the id is written back on
        // exit.
        userIdMissing = false;

        FileConnection connection = null;
        try {
            connection = (FileConnection) FakeConnector.open(new StringBuffer(String.valueOf(Config.rootPath)).append("data/").append("userid.dat").toString());
            if (connection.exists()) {
                DataInputStream dataInputStream;
                userId = (dataInputStream = connection.openDataInputStream()).readUTF();
                dataInputStream.close();
            }
        } catch (Exception e) {
            userId = null;
            Logger.log(e.getMessage(), false);
        } finally {
            try {
                connection.close();
            } catch (Exception ignore) {
            }
        }

        // A blank id, whether read from the file or the passed default, counts as missing.
        if (userId == null || userId.trim().length() == 0) {
            userId = null;
            userIdMissing = true;
        }

        return userId;
    }

    /**
     * Order of steps: stop playback, record the playlist position, save Config and App data, store
     * the user id if needed, release resources, then register the alarm.
     */
    private void saveStateAndSchedule() {
        App.getInstance().stopPlayback();
        Playlist playList;
        if ((playList = App.getInstance().getCurrentPlaylist()) != null) {
            Config.lastPlaylistPath = playList.getPath();
            // Stored one-based so 0 means no playlist, e.g. current index 4 is saved as 5; run
            // treats a non-zero value or a non-blank path as a playlist to restore.
            Config.lastTrackNumber = playList.getCurrentIndex() + 1;
        } else {
            Config.lastTrackNumber = 0;
        }

        Config conf = new Config();
        try {
            conf.save();
        } catch (Exception e) {
            Logger.log(new StringBuffer("RMS ERROR:").append(e.getMessage()).toString(), true);
        }
        App.getInstance().saveData();

        String userId = imei;
        FileConnection fileConnection = null;

        // The id file is written only when readUserId found no usable id and run resolved a
        // non-empty imei.
        if (userIdMissing && userId != null && userId.length() > 0) {
            try {
                fileConnection = (FileConnection) FakeConnector.open(new StringBuffer(String.valueOf(Config.rootPath)).append("data/").append("userid.dat").toString());
                if (!fileConnection.exists()) {
                    fileConnection.create();
                }
                DataOutputStream dataOutputStream;
                (dataOutputStream = fileConnection.openDataOutputStream()).writeUTF(userId);
                dataOutputStream.close();
            } catch (Exception e2) {
                Logger.log(e2.getMessage(), false);
            } finally {
                try {
                    fileConnection.close();
                } catch (Exception fileEx) {
                }
            }

        }

        App.getInstance().releaseResources();

        if (Config.alarmEnabled) {
            try {
                Calendar now;
                // Both times are reduced to milliseconds since midnight, ignoring the date; e.g.
                // now 22:30 is 81000000 and alarm 06:15 is 22500000, the difference -58500000
                // wraps to 27900000 (7h45m).
                long nowMs = ((long) (now = Calendar.getInstance(TimeZone.getDefault())).get(Calendar.HOUR_OF_DAY) * 3600 + (long) now.get(Calendar.MINUTE) * 60) * 1000;

                Calendar calAlarm;
                (calAlarm = Calendar.getInstance()).setTime(new Date(Config.alarmTime));
                long alarmOutMs = ((long) calAlarm.get(Calendar.HOUR_OF_DAY) * 3600 + (long) calAlarm.get(Calendar.MINUTE) * 60) * 1000;

                // time until the alarm, wrapped into the next day
                if ((alarmOutMs -= nowMs) < 0L) {
                    alarmOutMs += 86400000L;
                }

                // An alarm set for the current minute gives 0 and is not registered.
                if (alarmOutMs > 0L) {
                    // The current seconds are not subtracted from the offset, so the wake-up lands
                    // inside the alarm minute, e.g. at 06:15:45 when saved at 22:30:45.
                    PushRegistry.registerAlarm(getClass().getName(), System.currentTimeMillis() + alarmOutMs);
                }
            } catch (Exception e2) {
                Logger.log(e2.getMessage(), false);
            }
        }

    }

    public static TTPod getInstance() {return instance;}

    /**
     * Applies pending renames listed under data/ as currentPath|targetPath lines: one line from
     * _TTPOD_TEMP_OUTPUT, then every line of Rename.dat. renamePathSegments does the rename and
     * its second element is the name actually produced. Whenever that differs from the target, a
     * line producedName|target is collected. Both input files are deleted, and the collected lines
     * are written to Rename.dat, so it keeps only renames that missed their exact target.
     */
    private static void applyRenames() {
        String  renameDestinationInfo = "";
        MediaFileManager mediaFm = new MediaFileManager();
        String path;

        InputStream source;

        if ((source = Binder.openStream(path = new StringBuffer(String.valueOf(Config.rootPath)).append("data/").append("_TTPOD_TEMP_OUTPUT").toString())) != null) {

            try {

                int index;

                LineReader lineReader = new LineReader(new EncodingAwareReader(source));
                String line = lineReader.readLine();
                lineReader.close();

                // index > 0 requires a non-empty current path; an empty file gives a null line,
                // whose exception is swallowed by the catch.
                if ((index = line.indexOf('|')) > 0) {
                    String currentPath = line.substring(0, index);
                    String targetPath = line.substring(index + 1);

                    if (!currentPath.equals(targetPath)) {
                        String[] fileNames = mediaFm.renamePathSegments(currentPath, targetPath);

                        if (!targetPath.equals(fileNames[1])) {
                            // Here the existence check comes after the rename, so the leftover
                            // entry is kept only if the current path still exists afterwards.
                            if (MediaFileManager.fileExists(currentPath)) {
                                renameDestinationInfo =
                                        renameDestinationInfo + fileNames[1] + '|' + targetPath + "\r\n";
                            }
                        }
                    }
                }
            } catch (Exception ignore) {
            }

            // Deleted even when parsing failed, so the same temp file is not processed again.
            MediaFileManager.deleteFile(path);
        }

        InputStream renameStream;

        if ((renameStream = Binder.openStream(path = new StringBuffer(String.valueOf(Config.rootPath)).append("data/").append("Rename.dat").toString())) != null) {
            Vector entries = new Vector();
            try {
                LineReader reader = new LineReader(new EncodingAwareReader(renameStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    entries.addElement(line);
                }
                reader.close();
            } catch (Exception e) {
            }

            // Entries are processed from the last line back to the first.
            for (int j = entries.size() - 1; j >= 0; --j) {
                String entry = (String) entries.elementAt(j);
                int separator;

                if ((separator = entry.indexOf('|')) > 0) {
                    String currentPath = entry.substring(0, separator);
                    String targetPath = entry.substring(separator + 1);
                    // Entries whose current path no longer exists are skipped and not carried
                    // over.
                    if (!currentPath.equals(targetPath) && MediaFileManager.fileExists(currentPath)) {
                        String[] fileNames = mediaFm.renamePathSegments(currentPath, targetPath);
                        if (!targetPath.equals(fileNames[1])) {
                            renameDestinationInfo = renameDestinationInfo + fileNames[1] + '|' + targetPath + "\r\n";
                        }
                    }
                }
            }

            MediaFileManager.deleteFile(path);
        }

        if (renameDestinationInfo.length() > 0) {
            // path names Rename.dat here because it was reassigned above even when that file was
            // missing.
            MediaFileManager.writeTextFile(path, renameDestinationInfo, false);
        }
    }

    /**
     * Completes startup in order: font, renames, device identity and codes, equalizer, skin,
     * strings, presets and library, last playlist, start view, first-start scan and timers. A
     * failed skin load shows an alert and returns before initialized is set.
     */
    public void run() {
        FileConnection fileIn = null;
        InputStream streamIn = null;

        try {
            // If available() reports nothing through Binder, the font is reopened as a file
            // connection and its file size is used as the length.
            streamIn = Binder.openStream(new StringBuffer(String.valueOf(Config.rootPath)).append("font/").append("myfont.bin").toString());

            int streamLen = streamIn.available();

            if (streamLen <= 0) {
                streamIn.close();

                fileIn = (FileConnection) FakeConnector.open(new StringBuffer(String.valueOf(Config.rootPath)).append("font/").append("myfont.bin").toString());

                streamLen = (int) fileIn.fileSize();
                streamIn = fileIn.openInputStream();
            }

            DataInputStream dataStream = new DataInputStream(streamIn);

            // The character map is loaded only when loadFontData returns 0.
            if (BitmapFont.loadFontData(dataStream, streamLen) == 0) {
                BitmapFont.loadCharMap(Binder.openStream(new StringBuffer(String.valueOf(Config.rootPath)).append("font/").append("uc2gb.map").toString()), 24576);
            }
            if (fileIn != null) {
                fileIn.close();
            }
            streamIn.close();
        } catch (Exception ex) {
            MultiME.out.println(ex.getMessage());
        }

        // Renames are applied before the library and last playlist are loaded further down.
        applyRenames();

        platform = System.getProperty("microedition.platform");

        Logger.log(platform, false);
        if (platform == null) platform = "";

        // vendor-specific IMEI properties
        switch (Display.getPlatform()) {
            // Codes 2 and 6 try a second property name when the first is missing or blank; codes
            // without a case start from null.
            case 1:
                imei = System.getProperty("com.siemens.IMEI");
                break;
            case 2:
                if ((imei = System.getProperty("com.motorola.IMEI")) == null || imei.trim().length() == 0)
                    imei = System.getProperty("phone.IMEI");
                break;
            case 3:
                imei = System.getProperty("com.nokia.mid.imei");
                break;
            case 6:
                if ((imei = System.getProperty("com.sonyericsson.imei")) == null || imei.trim().length() == 0)
                    imei = System.getProperty("com.sonyericsson.IMEI");
                break;
            case 7:
                imei = System.getProperty("com.samsung.imei");
                break;
            default:
                imei = null;
                break;
        }

        // Fallback chain: the generic IMEI property, then readUserId, which may return
        // Config.defaultUserId when no id file exists.
        if (imei == null || imei.trim().length() == 0) imei = System.getProperty("IMEI");

        if (imei == null || imei.trim().length() == 0) imei = readUserId(Config.defaultUserId);

        Logger.log(imei, false);

        String configurationCode = System.getProperty("microedition.configuration");
        // Configuration digit: ending "1.0" gives 1, "1.1" gives 2, anything else 0.
        TTPod.configCode = "s1";

        if (configurationCode.endsWith("1.0"))
            configCode = new StringBuffer(String.valueOf(configCode)).append("1").toString();
        else if (configurationCode.endsWith("1.1"))
            configCode = new StringBuffer(String.valueOf(configCode)).append("2").toString();
        else
            configCode = new StringBuffer(String.valueOf(configCode)).append("0").toString();

        String profiles;
        // Profile digit: ending "1.0" gives 1, "2.0" gives 2, "2.1" gives 3, else 0; only the end
        // of the string is checked, so with several profiles listed the last one decides.
        if ((profiles = System.getProperty("microedition.profiles")).endsWith("1.0"))
            configCode = new StringBuffer(String.valueOf(configCode)).append("1").toString();
        else if (profiles.endsWith("2.0"))
            configCode = new StringBuffer(String.valueOf(configCode)).append("2").toString();
        else if (profiles.endsWith("2.1"))
            configCode = new StringBuffer(String.valueOf(configCode)).append("3").toString();
        else
            configCode = new StringBuffer(String.valueOf(configCode)).append("0").toString();

        if ((appFlag = this.getAppProperty("F")) == null) appFlag = "0";

        // Runs only when startApp detected equalizer support.
        if (App.equalizerSupported) applyEqualizer();

        // Skin fallback: the configured skin, then a bundled skin named by exact screen size, then
        // by size class, then default.tsk, then the generic skin.xml; e.g. 240x320 tries
        // skin240x320.xml before skinBig.xml.
        if (!Binder.loadSkin(Config.skinPath)) {
            if (!Binder.loadSkin(new StringBuffer("resource://skin/default/skin").append(screenSize).append
                    (".xml").toString()) && !Binder.loadSkin(new StringBuffer("resource://skin/default/skin").append(sizeClass).append(".xml").toString()) && !Binder.loadSkin("resource://skin/default.tsk") && !Binder.loadSkin("resource://skin/default/skin.xml")) {
                // With no skin loaded, an error alert shows for five seconds and run stops; the
                // alert's commands go to commandAction, which exits unless MultiME consumes them.
                Alert alert = new Alert("错误", "无法载入皮肤\n程序即将退出！", null, AlertType.ERROR);
                alert.setTimeout(5000);
                alert.setCommandListener(this);
                Display.getInstance().showDisplayable(alert);
                return;
            }
        }

        // The configured language file falls back to the bundled default.
        if (!Strings.load(Config.languagePath)) Strings.load("resource://lang/default.lng");

        Presets.init();
        App.getInstance().loadData();

        // A saved track number or non-blank path means a playlist to restore; otherwise flags are
        // reset to 0, which clears bit 1 and lets the first-start scan below run.
        if (Config.lastTrackNumber != 0 || (Config.lastPlaylistPath != null && Config.lastPlaylistPath.trim().length() != 0)) {
            App.getInstance().restoreLastPlaylist();
        } else {
            Config.flags = 0;
        }

        Display.getInstance().setDisplayMode(Config.displayMode);


        // The splash image is no longer needed once the start view replaces it.
        if (splashScreen != null) {
            splashScreen.setImage((Image) null);
            splashScreen = null;
        }

        App.getInstance().showView(Config.startView, false);

        App.getInstance().start();
        // first start: scan for media when the library is empty
        if ((Config.flags & 1) == 0) {
            // Bit 1 of Config.flags marks the first start as done; on later starts playback
            // resumes only when resumeOnStart is set.
            if (App.getInstance().getLibrary() == null || App.getInstance().getLibrary().getCount() <= 0) {
                App.getInstance().scanMedia();
            }
            Config.flags |= 1;
        } else if (Config.resumeOnStart) {
            App.getInstance().resumePlayback();
        }

        // -1 tells setTimers that the alarm or timer is disabled.
        App.getInstance().setTimers(Config.alarmEnabled ? Config.alarmTime : -1, Config.timerEnabled ? Config.timerTime : -1);
        // Set last, so an early return above leaves startup repeatable.
        initialized = true;
    }

    /**
     * Enables the global equalizer and applies the saved selection: selectedPreset 0 applies
     * custom slot 0, a positive value picks the device preset with that one-based index, a
     * negative value applies custom slot -selectedPreset. After a non-zero selection the levels
     * then in effect are copied into slot 0.
     */
    private void applyEqualizer() {

        EffectControl effCon;

        EqualizerControl eqCon = (EqualizerControl) (effCon = (EffectControl) GlobalManager.getControl(
                "javax.microedition.amms.control.audioeffect.EqualizerControl"));

        if (effCon != null) effCon.setEnabled(true);
        EqualizerScreen.equalizerControl = eqCon;
        int bands;

        if (eqCon != null) {
            Presets.presetNames = effCon.getPresetNames();
            effCon.setEnforced(true);
            bands = eqCon.getNumberOfBands();
            Player player = null;
            try {

                // A MIDI player is realized and prefetched from a bundled sample while bands are
                // set, then closed at the end.
                player = Manager.createPlayer(MultiME.getResourceAsStream(getClass(), "/sample.mid", "TTPod"), "audio/midi");
                player.realize();
                player.prefetch();
            } catch (Exception ex) {

                Logger.log(new StringBuffer("CAN NOT CREATE:").append(ex.getMessage()).toString(), false);
            }

            int eq = 0;

            if (Config.selectedPreset == 0) {

                // Slot 0 is created with zero levels on first use; bands beyond a stored array's
                // length are set to 0.
                if (Config.presetBandLevels[0] == null) Config.presetBandLevels[0] = new int[bands];

                for (int j = 0; j < bands; j++) {

                    eqCon.setBandLevel(j < Config.presetBandLevels[0].length ? Config.presetBandLevels[0][j] : 0, j);
                }
            } else {

                // positive values select a device preset, negative ones a custom band set
                eq = -Config.selectedPreset;

                // E.g. selectedPreset 2 selects the second device preset name; selectedPreset -3
                // applies presetBandLevels[3] if present, or creates an empty slot 3 without
                // changing the bands.
                if (Config.selectedPreset > 0 && Presets.presetNames != null && Config.selectedPreset <= Presets.presetNames.length) {

                    effCon.setPreset(Presets.presetNames[Config.selectedPreset - 1]);
                } else if (Config.presetBandLevels != null && eq > 0 && eq < Config.presetBandLevels.length) {

                    if (Config.presetBandLevels[eq] != null) {
                        for (int j = 0; j < bands; j++) {
                            eqCon.setBandLevel(j < Config.presetBandLevels[eq].length ? Config.presetBandLevels[eq][j] : 0, j);
                        }
                    } else
                        Config.presetBandLevels[eq] = new int[bands];
                }

                // Slot 0 is overwritten with the current band levels, so it mirrors whichever
                // preset was just applied.
                Config.presetBandLevels[0] = new int[bands];
                for (int j = 0; j < bands; j++) {
                    Config.presetBandLevels[0][j] = eqCon.getBandLevel(j);
                }
            }
            effCon.setEnabled(true);
            try {
                player.close();
            } catch (Exception ex) {
                Logger.log(ex.getMessage(), true);
            }
        }
    }

    public void commandAction(Command cmd, Displayable disp) {
        // Any command MultiME does not consume ends the app through exit, which saves state first.
        if (!MultiME.previewCommandAction(this, cmd, disp)) exit();
    }

    public static String buildQueryParams() {
        // Builds the uid, mid, v, f, s and empty imsi parameters; version and build arrays are
        // decoded and joined by %2E, the encoded dot, and all values depend on run having filled
        // the statics.
        return new StringBuffer("&uid=").append(
                TextUtils.urlEncode(imei)).append("&mid=").append(TextUtils.urlEncode(platform)).append(
                "&v=v").append(TextUtils.urlEncode(TextUtils.decodeChars(TTPod.versionCodes))).
                append("%2E").append(TextUtils.urlEncode(TextUtils.decodeChars(TTPod.buildCodes))).
                append("&f=f").append(TextUtils.urlEncode(appFlag)).append("&s=").append(TextUtils.urlEncode(configCode)).append("&imsi=").toString();
    }

    public static void refreshLights() {
        // Reapplies the saved light level only when startApp detected light support.
        if (App.lightsSupported) {
            App.lightsSetting = Config.lightsSetting;
            DeviceControl.setLights(0, Config.lightsLevel);
        }
    }

    public static void staticClinitSuperClone() {
        // Reports the class as loaded and resets the arrays and size strings to the same values
        // the static initializer sets.
        MultiME.classLoaded("TTPod");

        TTPod.versionCodes = new int[]{-50, -48, -52, -50, -53};

        TTPod.hiddenCodes = new int[]{-83, -69, -52};

        TTPod.buildCodes = new int[]{-51, -50, -51, -61, -54, -56, -57, -58, -58, -65};

        TTPod.tokenCodes = new int[]{-22826, -22827, -21163, -21552};

        TTPod.sizeClass = "";

        TTPod.screenSize = "";

    }

    static {
        // Reports the class to MultiME when it loads, then sets the same values as
        // staticClinitSuperClone.
        MultiME.classLoaded("TTPod");

        TTPod.versionCodes = new int[]{-50, -48, -52, -50, -53};

        TTPod.hiddenCodes = new int[]{-83, -69, -52};

        TTPod.buildCodes = new int[]{-51, -50, -51, -61, -54, -56, -57, -58, -58, -65};

        TTPod.tokenCodes = new int[]{-22826, -22827, -21163, -21552};

        TTPod.sizeClass = "";

        TTPod.screenSize = "";

    }
}
