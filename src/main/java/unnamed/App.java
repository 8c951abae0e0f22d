/*
 * Drives a music player: it keeps the library, recent and current playlists, plays one entry at a
 * time through an MMAPI Player, and updates the labels, sliders and sprites of the skin's player
 * screen. Menu picks and quick keys arrive as events in handleEvent, which maps the picked
 * command's index in Presets.commands to playback, view, timer and setting actions. A ticker
 * thread started by start() polls every half second to refresh time, progress and lyric line, and
 * moves to the next track after the player reports end of media. startBatch hands targets to a
 * BatchTaskThread, while processTarget and onBatchFinished do the per-target work and the wrap-up
 * for the owner passed to them. The batch popup's cancel sets a stop flag that those loops check.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The player: its screens and menus, the playlists, playback through MMAPI, the lyric of the
 * playing track, the batch jobs (media scan, lyric download), and the alarm and sleep timers.
 */
public final class App implements EventHandler, PlayerListener, CommandListener, Runnable {

    public static boolean equalizerSupported = false;
    public static boolean lightsSupported = false;
    public static int lightsSetting = 0;

    /** 0 player, 1 lists, 2 lyric, 3 equaliser, 4 help; each name is its screen's skin section. */
    public static final String[] names = {"PLAY", "LIST", "LRC", "EQ", "HELP"};
    /**
     * One screen per entry of names, at the same index. The equaliser slot stays null when the
     * device has no equaliser control. The whole array is null until loadScreen runs, and again
     * after releaseResources.
     */
    public static CoverScreen[] screens;

    /**
     * Created on the first getInstance call; every later call returns the same object.
     */
    private static App instance;

    /** The skin the screens were built with; null makes loadScreen build them again. */
    public String cachedSkin;

    /**
     * The list playback moves through; it may be the library, the recent list or another list, and
     * only another list is saved separately by saveData and setCurrentPlaylist.
     */
    private Playlist current;
    private Playlist library;
    private Playlist recent;
    /**
     * Set by playIndex even when the player fails to start, so it names the last track tried.
     */
    private PlaylistEntry playing;
    private Image coverImage;
    /**
     * Null whenever mode is 0 after closePlayer, which clears both together.
     */
    private Player player;
    /** 0 stopped, 300 paused, 400 playing. */
    private int mode = 0;
    /**
     * Set on the player's event thread and read by the ticker, which clears it before advancing.
     */
    private boolean endOfMedia = false;
    /** The thread of the ticker; the ticker ends when this is another thread. */
    private Thread ticker;
    /**
     * playIndex interrupts the old search before starting a new one, so one search per played
     * track is current.
     */
    private LyricFetcher lyricFetcher;
    private final Random random = new Random();
    /**
     * One timer thread serves every short note; releaseResources cancels it.
     */
    private final Timer messageTimer = new Timer();
    private Popup note;
    /**
     * The pending close of note; cancel() on it returning true means the note is still up and can
     * be reused.
     */
    private TimerTask noteTimer;

    /**
     * Index into screens of the last view shown, used when skins reload and as the fallback in
     * getCurrentScreen.
     */
    private int view = 0;
    private PlaylistScreen listScreen;
    private ScreenPanel lyricPanel;

    private CountdownTimer alarmTimer;
    private CountdownTimer sleepTimer;
    private Form alarmForm;
    private Form quickForm;

    /** The command of quick key slot i; the slot after the last opens the recommendations. */
    private static final int[] QUICK = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 13, 14, 15, 21, 22, 23, 24, 25};

    /** Batch job: 0 media scan, 1 lyric download. */
    private int batchMode;
    /**
     * Copied into each download fetcher's forceOnline.
     */
    private boolean batchForce;
    /**
     * Set when the batch popup is cancelled; processTarget stops between tracks once it is true.
     */
    private boolean batchStopped;
    /**
     * False while a batch runs; it blocks a second batch and the short notes of showMessage.
     */
    private boolean batchDone = true;
    /**
     * Tracks found by a scan, or lyrics loaded by a download, shown in the final message.
     */
    private int batchCount;
    /**
     * The library being built by a scan; it replaces library only in onBatchFinished.
     */
    private Playlist scanned;
    private Popup batchPopup;

    public static App getInstance() {
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }

    public final void loadData() {
        // Both lists load from fixed files under the root path; scanMedia later reuses the library
        // path for its result.
        library = new Playlist(Config.rootPath + "data/library.db");
        recent = new Playlist(Config.rootPath + "data/recent.db");
    }

    public final void saveData() {
        // The library and the recent list are always saved, the current list only when it is a
        // third list, so no file is written twice.
        MediaFileManager.savePlaylist(library);
        MediaFileManager.savePlaylist(recent);
        if (current != library && current != recent) {
            MediaFileManager.savePlaylist(current);
        }
    }

    /** Makes the list of the last session current, at its saved track; nothing plays yet. */
    public final void restoreLastPlaylist() {
        String path = Config.lastPlaylistPath;
        // No list was remembered, so current stays null and resumePlayback later falls back to the
        // library.
        if (path == null) {
            return;
        }
        // Paths are compared so a remembered library or recent list reuses the loaded object
        // instead of a second copy of the same file.
        if (path.equals(library.getPath())) {
            current = library;
        } else if (path.equals(recent.getPath())) {
            current = recent;
        } else {
            current = new Playlist(path);
        }
        // The saved number counts from 1: track 5 becomes index 4.
        current.setCurrentIndex(Config.lastTrackNumber - 1);
    }

    public final Playlist getCurrentPlaylist() {
        return current;
    }

    public final void setCurrentPlaylist(Playlist playlist) {
        // The outgoing list is saved only when it is separate; the library and recent list are
        // written by saveData.
        if (playlist != current && current != null && current != library && current != recent) {
            MediaFileManager.savePlaylist(current);
        }
        current = playlist;
    }

    public final Playlist getLibrary() {
        return library;
    }

    public final Playlist getRecentPlaylist() {
        return recent;
    }

    /** The entry being played, null when none. */
    public final PlaylistEntry getPlayingEntry() {
        return playing;
    }

    public final int getCurrentIndex() {
        return current != null ? current.getCurrentIndex() : -1;
    }

    /** Plays track index of the current list. */
    public final void setCurrentIndex(int index) {
        playIndex(index);
    }

    public final Image getCoverImage() {
        return coverImage;
    }

    public final int getMode() {
        return mode;
    }

    public final void playIndex(int index) {
        // With no list or an index out of range nothing changes and the current track keeps
        // playing.
        if (current == null || index < 0 || index >= current.size()) {
            return;
        }
        // The old player is closed first, so mode is 0 while the new one is created and stays 0 if
        // creation fails.
        closePlayer();
        // Kept to reset the play-state icon of the previous row in the list screen afterwards.
        int old = current.getCurrentIndex();
        current.setCurrentIndex(index);
        playing = current.getEntry(index);
        // Tags are read the first time an entry without a title is played.
        if (playing.fields[2] == null) {
            Tags.loadTags(playing, Config.tagFlags, false);
        }
        try {
            player = Manager.createPlayer(playing.fields[0]);
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            // MMAPI reports durations in microseconds and an unknown length as -1, which leaves
            // the stored duration alone; 215,000,000 becomes 215 seconds.
            long duration = player.getDuration();
            if (duration > 0) {
                playing.duration = (int) (duration / 1000000);
            }
            player.start();
            // Player.STARTED is the MMAPI constant 400, the playing value of mode.
            mode = Player.STARTED;
        } catch (Exception e) {
            Logger.log(e.getMessage(), false);
            closePlayer();
            // A failed start is logged and reported, but the steps below still run, so the track
            // still enters the recent list and gets its cover and lyric search.
            showMessage(Strings.values[113], Strings.values[227]);
        }
        addRecent(playing);
        coverImage = loadCover(playing);
        // The previous search is interrupted before the new one starts, so only the playing
        // track's search is left running.
        if (lyricFetcher != null) {
            lyricFetcher.interrupt();
        }
        lyricFetcher = new LyricFetcher(playing, true, Config.saveLyrics);
        lyricFetcher.start();
        // The old row's icon goes back to stopped (0) and the new row shows the resulting mode,
        // which is 0 again if the start failed.
        if (listScreen != null) {
            listScreen.clearHighlight();
            listScreen.updateItem(old, 0);
            listScreen.updateItem(index, mode);
        }
        if (screens != null) {
            screens[0].updateCoverBackground();
        }
        updateTrack();
    }

    /** Pauses, goes on, or starts the current track. */
    private void togglePause() {
        try {
            // STARTED pauses (stop keeps the position, mode becomes PREFETCHED, 300); PREFETCHED
            // starts again; a stopped player goes through resumePlayback, which updates the
            // screens itself, hence the early return.
            if (mode == Player.STARTED) {
                player.stop();
                mode = Player.PREFETCHED;
            } else if (mode == Player.PREFETCHED) {
                player.start();
                mode = Player.STARTED;
            } else {
                resumePlayback();
                return;
            }
        } catch (Exception e) {
            Logger.log(e.getMessage(), false);
        }
        updateRow();
        updateTrack();
    }

    public final void stop() {
        closePlayer();
        updateRow();
        updateTrack();
    }

    /** Frees the playing file, e.g. before its tags are written. */
    public final void reset() {
        stop();
    }

    /** Stops the track and its lyric search, before exit. */
    public final void stopPlayback() {
        if (lyricFetcher != null) {
            lyricFetcher.interrupt();
        }
        stop();
    }

    /** Goes on with a paused track, or plays the current track of the current list (the library when none). */
    public final void resumePlayback() {
        // Paused resumes in place; stopped plays the list's current index, or index 0 when that is
        // -1; while playing nothing happens.
        if (mode == Player.PREFETCHED) {
            togglePause();
        } else if (mode == 0) {
            if (current == null) {
                current = library;
            }
            playIndex(Math.max(getCurrentIndex(), 0));
        }
    }

    /** Sets the play order (Config.startMode). */
    public final void setPlayOrder(int playMode) {
        Config.startMode = playMode;
        // The menu's check marks follow the new order.
        Presets.updateChecks();
    }

    /**
     * The next track in the play order; after the last one, in order, playback stops. Repeating
     * one track repeats it at its end, while the menu's next (user) goes on in the list.
     */
    private void next(boolean user) {
        if (current == null || current.size() == 0) {
            return;
        }
        int index = getCurrentIndex();
        // Orders: 0 in order, 1 repeat the list, 2 repeat one track, 3 random; handleEvent sets
        // them from commands 8 to 11.
        switch (Config.startMode) {
            case 2:
                // At a track's end index stays unchanged and the same track plays again; a user's
                // next falls through to the wrap-around of case 1.
                if (!user) {
                    break;
                }
            case 1:
                // Wraps around: index 9 of a 10-track list goes to 0.
                index = (index + 1) % current.size();
                break;
            case 3:
                // Masking the sign bit keeps the remainder non-negative: nextInt -7 becomes
                // 2147483641, which modulo 10 gives 1. The same track can be picked again.
                index = (random.nextInt() & 0x7fffffff) % current.size();
                break;
            default:
                // In plain order playback stops after the last track instead of wrapping.
                if (++index >= current.size()) {
                    stop();
                    return;
                }
                break;
        }
        playIndex(index);
    }

    private void previous() {
        if (current != null && current.size() > 0) {
            // Adding the size before the remainder keeps it non-negative: index 0 of a 5-track
            // list goes to 4.
            playIndex((getCurrentIndex() + current.size() - 1) % current.size());
        }
    }

    private void closePlayer() {
        if (player != null) {
            try {
                // Close errors are ignored; the reference and the mode are cleared regardless, so
                // a closed player is not reused.
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
        mode = 0;
    }

    public final void playerUpdate(Player p, String event, Object data) {
        // The next track is started from the ticker thread, not from the player's own thread.
        if (p == player && PlayerListener.END_OF_MEDIA.equals(event)) {
            endOfMedia = true;
        }
    }

    private void addRecent(PlaylistEntry entry) {
        // Skipped while the recent list itself is current, so its order does not change under
        // playback.
        if (recent == null || recent == current) {
            return;
        }
        // A track already in the list is moved to the end rather than listed twice.
        PlaylistEntry old = recent.findEntry(entry.fields[0]);
        if (old != null) {
            recent.removeEntry(recent.indexOf(old));
        }
        recent.addEntry(entry);
        // The list keeps the 50 most recent tracks, dropping the oldest from the front.
        while (recent.size() > 50) {
            recent.removeEntry(0);
        }
        recent.setModified(true);
    }

    /** The first picture named after the file, the artist or the album in the cover folders. */
    private static Image loadCover(PlaylistEntry entry) {
        String file = entry.fields[1];
        // The extension is cut from the file name: song.mp3 gives song. A name whose only dot is
        // at the start is kept whole.
        if (file != null && file.lastIndexOf('.') > 0) {
            file = file.substring(0, file.lastIndexOf('.'));
        }
        // Searched in this order: the configured cover folder, the cover folder under the root,
        // then the track's own folder. Within each folder it tries the file name, the artist, then
        // the album.
        String[] dirs = {Config.coverPath, Config.rootPath + "cover/", entry.fields[0].substring(0, entry.fields[0].lastIndexOf('/') + 1)};
        String[] files = {file, entry.fields[3], entry.fields[4]};
        for (int i = 0; i < dirs.length; i++) {
            for (int j = 0; j < files.length; j++) {
                // Empty or missing names are skipped, and a file that fails to load lets the
                // search go on.
                if (files[j] != null && files[j].trim().length() > 0 && MediaFileManager.fileExists(dirs[i] + files[j] + ".jpg")) {
                    Image image = ImageLoader.load(dirs[i] + files[j] + ".jpg", false);
                    if (image != null) {
                        return image;
                    }
                }
            }
        }
        return null;
    }

    /** Builds the screens with the loaded skin, unless they were built with skin already. */
    public final void loadScreen(String skin) {
        // Rebuilding is skipped only when screens exist and were built for the same skin name.
        if (screens != null && cachedSkin != null && cachedSkin.equals(skin)) {
            return;
        }
        boolean reload = screens != null;
        if (reload) {
            // Old screens give back their images before new ones are built.
            for (int i = 0; i < screens.length; i++) {
                if (screens[i] != null) {
                    screens[i].release();
                }
            }
        }
        screens = new CoverScreen[names.length];
        for (int i = 0; i < names.length; i++) {
            ChildNode node = null;
            if (i == 1) {
                node = listScreen = new PlaylistScreen("list");
                listScreen.setPendingPath(Config.lastPath);
            } else if (i == 2) {
                node = lyricPanel = new ScreenPanel();
                node.setTag("lyric");
            } else if (i == 3) {
                // Without an equaliser control the equaliser screen is not built and its slot
                // stays null; showView then shows the player screen instead.
                if (EqualizerScreen.equalizerControl == null) {
                    continue;
                }
                node = new EqualizerScreen("eq");
            } else if (i == 4) {
                node = new HelpPage();
                node.setTag("help");
            }
            CoverScreen screen = new CoverScreen(names[i]);
            // Sized now, so the skin and the help text are laid out before the screen is shown.
            screen.setSize(Display.getInstance().getWidth(), Display.getInstance().getHeight());
            screen.setInMenu(true);
            if (node != null) {
                screen.add(node);
            }
            Binder.applySkin(screen);
            screen.reload();
            if (node instanceof HelpPage) {
                ((HelpPage) node).loadHelpText();
            }
            screens[i] = screen;
        }
        // Set after the build, so the next call with this skin name returns at once.
        cachedSkin = skin;
        updateTrack();
        // After a skin change the newly built screen of the same view replaces the released one on
        // the display.
        if (reload) {
            showView(view, false);
        }
    }

    /** Shows App screen view (0 when it has none); animate is left to the skin's transitions. */
    public final void showView(int view, boolean animate) {
        if (screens == null) {
            // Screens are built on demand, for example after releaseResources dropped them.
            loadScreen(Config.skinPath);
        }
        // A view without a screen, such as a missing equaliser, falls back to the player screen.
        if (view < 0 || view >= screens.length || screens[view] == null) {
            view = 0;
        }
        this.view = view;
        // The current list may have been made or replaced since the list screen last showed it.
        if (view == 1 && "playlist:///".equals(listScreen.getPath()) && listScreen.getPlaylist() != current) {
            listScreen.setPathAndNavigate("playlist:///");
        }
        Display.getInstance().setScreen(screens[view]);
    }

    public final void setScreen(CoverScreen screen) {
        // The view index follows a screen that is one of the built ones; any other screen leaves
        // view unchanged.
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] == screen) {
                view = i;
            }
        }
        Display.getInstance().setScreen(screen);
    }

    public final CoverScreen getCurrentScreen() {
        Animator shown = Display.getInstance().getScreen();
        // When a form or another screen is on the display, the last App view stands in, so popups
        // and labels still find a CoverScreen.
        return shown instanceof CoverScreen ? (CoverScreen) shown : screens[view];
    }

    /** Title, artist and play state on the player screen. */
    private void updateTrack() {
        if (screens == null) {
            return;
        }
        CoverScreen screen = screens[0];
        String title = null;
        String artist = null;
        if (playing != null) {
            // Empty tags fall back: no title shows the file name, no artist shows a fixed text.
            title = playing.fields[2] != null && playing.fields[2].trim().length() > 0 ? playing.fields[2] : playing.fields[1];
            artist = playing.fields[3] != null && playing.fields[3].trim().length() > 0 ? playing.fields[3] : Strings.values[111];
        }
        setLabel(screen, "title", title);
        setLabel(screen, "artist", artist);
        Object state = screen.findObject("state");
        if (state instanceof AnimatedSprite) {
            try {
                // The state sprite runs only while playing; errors from the sprite are ignored.
                if (mode == Player.STARTED) {
                    ((AnimatedSprite) state).start();
                } else {
                    ((AnimatedSprite) state).stop();
                }
            } catch (Exception e) {
            }
        }
        Object volume = screen.findObject("volume");
        // The volume slider shows the player's level on VolumeControl's 0 to 100 scale, and only
        // while a player exists.
        if (volume instanceof Slider && player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                ((Slider) volume).setMax(100);
                ((Slider) volume).setValue(control.getLevel());
            }
        }
        screen.repaint();
    }

    /** Time, progress and the lyric line of the playing track. */
    private void updateTime() {
        if (screens == null || player == null) {
            return;
        }
        // Media time is in microseconds: 95,500,000 gives a time of 95,500 ms and 95 whole
        // seconds. The milliseconds pick the lyric line and the seconds are shown.
        long time = player.getMediaTime() / 1000;
        int seconds = (int) (time / 1000);
        int duration = playing != null ? playing.duration : 0;
        CoverScreen screen = screens[0];
        setLabel(screen, "time", TextUtils.formatDuration(seconds) + "/" + TextUtils.formatDuration(duration));
        Object progress = screen.findObject("progress");
        // Progress is clamped to the duration, and skipped when the duration is unknown (0).
        if (progress instanceof Slider && duration > 0) {
            ((Slider) progress).setMax(duration);
            ((Slider) progress).setValue(Math.min(seconds, duration));
            ((Slider) progress).repaint();
        }
        if (lyricPanel != null && lyricFetcher != null) {
            // No loaded lyric, or no line at this time, shows an empty line; the panel repaints
            // only when the text changes.
            int line = lyricFetcher.lyricFile.isLoaded() ? lyricFetcher.lyricFile.indexAt(time) : -1;
            String text = line >= 0 ? lyricFetcher.lyricFile.getLine(line) : "";
            if (!text.equals(lyricPanel.getLabel())) {
                lyricPanel.setLabel(text);
                lyricPanel.repaint();
            }
        }
    }

    private static void setLabel(CoverScreen screen, String tag, String text) {
        // Nodes missing from the skin are ignored; null text shows as empty.
        Object node = screen.findObject(tag);
        if (node instanceof Element) {
            ((Element) node).setLabel(text != null ? text : "");
            ((Element) node).repaint();
        }
    }

    /** The play-state icon of the current row in the list screen. */
    private void updateRow() {
        if (listScreen != null) {
            listScreen.updateItem(getCurrentIndex(), mode);
        }
    }

    /** A short note that closes by itself after two seconds; a new note replaces one not yet closed. */
    public final void showMessage(String text) {
        // Notes are dropped while a batch runs, so they do not cover its progress popup.
        if (!batchDone) {
            return;
        }
        // cancel() returns true only when the close has not run yet; then the visible note gets
        // the new text, otherwise a new popup opens.
        if (noteTimer != null && noteTimer.cancel()) {
            note.setMessage(text);
        } else {
            note = showMessage(null, text);
        }
        // The timer task holds this popup and screen, so it hides that note even after the view
        // changes.
        final Popup popup = note;
        final CoverScreen screen = getCurrentScreen();
        messageTimer.schedule(noteTimer = new TimerTask() {
            public void run() {
                screen.hidePopup(popup, false);
            }
        }, 2000);
    }

    public final Popup showMessage(String title, String text) {
        Popup popup = new Popup();
        // A null title uses the standard title string.
        popup.setLabel(title != null ? title : Strings.values[112]);
        popup.setMessage(text);
        popup.setType(2);
        popup.setCloseable(true);
        popup.show();
        return popup;
    }

    /** Shows or hides the busy mark (skin node "busy") of the shown screen; apply false does nothing. */
    public final void setBusy(boolean busy, boolean apply) {
        if (apply && screens != null) {
            Object node = getCurrentScreen().findObject("busy");
            if (node instanceof Element) {
                ((Element) node).setVisible(busy);
                ((Element) node).repaint();
            }
        }
    }

    public final void setBusy(boolean busy) {
        setBusy(busy, true);
    }

    public final void openUrl(String url) {
        // Null is ignored; a failed platform request is only logged.
        if (url != null) {
            try {
                TTPod.getInstance().platformRequest(url);
            } catch (Exception e) {
                Logger.log(e.getMessage(), false);
            }
        }
    }

    /** Scans every file-system root for audio files into a new library. */
    public final void scanMedia() {
        java.util.Vector roots = new java.util.Vector();
        try {
            for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements(); ) {
                roots.addElement("file:///" + e.nextElement());
            }
        } catch (Exception e) {
            Logger.log(e.getMessage(), false);
        }
        String[] targets = new String[roots.size()];
        roots.copyInto(targets);
        // The scan fills a fresh list that takes the library's file path, so saving it overwrites
        // the library file; the old library stays in use until the scan ends.
        scanned = new Playlist();
        scanned.setFilePath(library.getPath());
        startBatch(0, targets, false, Strings.values[225]);
    }

    /** Fetches the lyrics of the given files, folders or list rows; force goes online in any case. */
    public final void downloadTracks(String[] items, boolean force) {
        if (items != null) {
            startBatch(1, items, force, Strings.values[226]);
        }
    }

    private void startBatch(int batchMode, String[] targets, boolean force, String message) {
        // Only one batch runs at a time; a request while one runs is dropped.
        if (!batchDone) {
            return;
        }
        this.batchMode = batchMode;
        batchForce = force;
        batchStopped = false;
        batchDone = false;
        batchCount = 0;
        // A fresh popup per batch; its cancel reaches handleEvent through the listener and sets
        // batchStopped.
        batchPopup = new Popup();
        batchPopup.setLabel(Strings.values[112]);
        batchPopup.setMessage(message);
        batchPopup.setType(0);
        batchPopup.setCancellable(true);
        batchPopup.addListener(this);
        new BatchTaskThread(this, false, targets).start();
    }

    public final void begin() {
        // The popup is shown and the busy mark set when the batch begins; end clears only the
        // mark, so the popup stays for the result.
        batchPopup.show();
        setBusy(true, true);
    }

    public final void end() {
        setBusy(false, true);
    }

    public final void setDone(boolean done) {
        batchDone = done;
    }

    public final int getResult() {
        return batchCount;
    }

    static Popup popupOf(App owner) {
        return owner.batchPopup;
    }

    static App getTask(App owner) {
        return owner;
    }

    static boolean isStopped(App owner) {
        return owner.batchStopped;
    }

    static void processTarget(App owner, String target, boolean silent) {
        // A scan adds every target into the same scanned list, so batchCount is its running size.
        if (owner.batchMode == 0) {
            new MediaFileManager().loadDirectory(owner.scanned, target);
            owner.batchCount = owner.scanned.size();
            return;
        }
        Playlist tracks = new Playlist();
        if (target.startsWith("file:///")) {
            if (target.endsWith("/")) {
                new MediaFileManager().loadDirectory(tracks, target);
            } else {
                tracks.addEntry(new PlaylistEntry(target));
            }
        } else {
            PlaylistEntry entry = owner.findByLabel(target.substring(target.lastIndexOf('/') + 1));
            if (entry != null) {
                tracks.addEntry(entry);
            }
        }
        // The stop flag is checked before each track, so a cancel takes effect after the current
        // fetch. Only lyrics that end up loaded are counted.
        for (Enumeration e = tracks.entries(); e.hasMoreElements() && !owner.batchStopped; ) {
            LyricFetcher fetcher = new LyricFetcher((PlaylistEntry) e.nextElement(), false, true);
            fetcher.forceOnline = owner.batchForce;
            // run() is called directly, so each fetch runs on the batch thread, one after another.
            fetcher.run();
            if (fetcher.lyricFile.isLoaded()) {
                owner.batchCount++;
            }
        }
    }

    static void onBatchFinished(App owner) {
        if (owner.batchMode == 0) {
            // When the library was current, the scanned list takes its place and keeps the current
            // track's position by matching its file path.
            if (owner.current == owner.library) {
                PlaylistEntry at = owner.library.getEntry(owner.library.getCurrentIndex());
                owner.scanned.setCurrentIndex(owner.scanned.indexOf(owner.scanned.findEntry(at == null ? null : at.fields[0])));
                owner.current = owner.scanned;
            }
            // The scan result becomes the library and is saved at once over the library file.
            owner.library = owner.scanned;
            owner.library.setModified(true);
            MediaFileManager.savePlaylist(owner.library);
        }
        // The result message replaces the progress text, and the popup becomes closable.
        owner.batchPopup.setMessage(Strings.values[110] + " " + owner.batchCount + Strings.values[206]);
        owner.batchPopup.setCloseable(true);
    }

    /** The entry shown with this row label in the current list, the library or the recent list. */
    private PlaylistEntry findByLabel(String label) {
        // Searched in this order, first match wins, by title or file name; null lists are skipped.
        Playlist[] lists = {current, library, recent};
        for (int i = 0; i < lists.length; i++) {
            for (Enumeration e = lists[i] != null ? lists[i].entries() : null; e != null && e.hasMoreElements(); ) {
                PlaylistEntry entry = (PlaylistEntry) e.nextElement();
                if (label.equals(entry.fields[2]) || label.equals(entry.fields[1])) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** Arms the alarm and the sleep timer at these times of day; -1 turns one off. */
    public final void setTimers(long alarm, long sleep) {
        // Both timers are cancelled first, so each call replaces them; -1 leaves that timer off.
        if (alarmTimer != null) {
            alarmTimer.cancel();
            alarmTimer = null;
        }
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        }
        if (alarm != -1) {
            (alarmTimer = new CountdownTimer(alarm, true)).start();
        }
        if (sleep != -1) {
            (sleepTimer = new CountdownTimer(sleep, false)).start();
        }
    }

    /** A form asking the time of day of the alarm or the sleep timer. */
    private Form timeForm(String title, long time) {
        Form form = new Form(title);
        DateField field = new DateField(title, DateField.TIME);
        // A TIME field holds the time of day on 1 January 1970.
        Calendar day = Calendar.getInstance();
        day.setTime(new Date(time));
        day.set(Calendar.YEAR, 1970);
        day.set(Calendar.MONTH, Calendar.JANUARY);
        day.set(Calendar.DAY_OF_MONTH, 1);
        field.setDate(day.getTime());
        form.append(field);
        return showForm(form);
    }

    /** The quick keys: one key field per quick-key slot, showing the key set there. */
    private Form quickKeyForm(String title) {
        Form form = new Form(title);
        for (int i = 0; i < Config.quickKeys.length; i++) {
            // Slots past the 19 entries of QUICK get the recommendations label.
            KeyCaptureItem item = new KeyCaptureItem(i < QUICK.length ? Presets.commands[QUICK[i]].getLabel() : Strings.values[62]);
            item.setValue(Config.quickKeys[i]);
            form.append(item);
        }
        return showForm(form);
    }

    private Form showForm(Form form) {
        // OK and Cancel come back to commandAction.
        form.addCommand(new Command(Strings.values[1], Command.OK, 0));
        form.addCommand(new Command(Strings.values[3], Command.CANCEL, 1));
        form.setCommandListener(this);
        Display.getInstance().showDisplayable(form);
        return form;
    }

    /**
     * Runs the command of the quick key set to key (the key code, bit 16 set for a long press),
     * unless a menu or a message covers the screen; false when nothing ran.
     */
    public final boolean runQuickKey(int key) {
        // Quick keys do nothing before screens exist, or while a popup or open menu covers the
        // shown screen.
        if (screens == null || getCurrentScreen().isOverlaid()) {
            return false;
        }
        for (int i = 0; i < Config.quickKeys.length; i++) {
            if (Config.quickKeys[i] == key) {
                if (i < QUICK.length) {
                    // The command runs as a type 3 event, the same path as a menu pick.
                    handleEvent(new Event(3, Presets.commands[QUICK[i]], null));
                } else {
                    showView(1, true);
                    listScreen.setPathAndNavigate("recomment:///");
                }
                return true;
            }
        }
        return false;
    }

    public final void commandAction(Command c, Displayable d) {
        // On OK each key field is stored in slot order and the configuration is saved. Cancel on
        // any form skips straight to makeCurrent.
        if (c.getCommandType() == Command.OK && d == quickForm) {
            for (int i = 0; i < quickForm.size(); i++) {
                Config.quickKeys[i] = ((KeyCaptureItem) quickForm.get(i)).getValue();
            }
            try {
                new Config().save();
            } catch (Exception e) {
                Logger.log(e.getMessage(), false);
            }
        } else if (c.getCommandType() == Command.OK) {
            // Any form other than the quick keys holds one date field; the alarm form sets the
            // alarm, any other the sleep timer.
            Date date = ((DateField) ((Form) d).get(0)).getDate();
            if (date != null) {
                if (d == alarmForm) {
                    Config.alarmTime = date.getTime();
                    Config.alarmEnabled = true;
                } else {
                    Config.timerTime = date.getTime();
                    Config.timerEnabled = true;
                }
                applyTimers();
            }
        }
        // Both OK and Cancel end here, taking the display back from the form.
        Display.getInstance().makeCurrent();
    }

    private void applyTimers() {
        // Disabled timers pass -1, which setTimers leaves off.
        setTimers(Config.alarmEnabled ? Config.alarmTime : -1, Config.timerEnabled ? Config.timerTime : -1);
    }

    public final void handleEvent(Event e) {
        // A type 2 event from the batch popup is its cancel; the running batch stops at its next
        // check.
        if (e.getSource() == batchPopup && e.getSource() != null && e.getType() == 2) {
            batchStopped = true;
            return;
        }
        if (e.getType() != 3 || !(e.getSource() instanceof MenuItem)) {
            return;
        }
        MenuItem command = (MenuItem) e.getSource();
        MenuList menu = command.getMenu();
        // The equaliser's preset, save and remove submenus send their picks up to here.
        if (menu != null && (menu == Presets.commands[82].getMenu() || menu == Presets.commands[83].getMenu() || menu == Presets.commands[84].getMenu())) {
            ((EventHandler) screens[3].findObject("eq")).handleEvent(e);
            return;
        }
        int id = -1;
        // The id is the command's index in Presets.commands; an item not found there stays -1 and
        // falls to default.
        for (int i = 0; i < Presets.commands.length; i++) {
            if (Presets.commands[i] == command) {
                id = i;
            }
        }
        switch (id) {
            case 0:
                togglePause();
                break;
            case 1:
                stop();
                break;
            case 2:
                next(true);
                break;
            case 3:
                previous();
                break;
            case 4:
                showView(1, true);
                break;
            case 5:
                showView(2, true);
                break;
            case 6:
                showView(3, true);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                // Commands 8 to 11 give play orders 0 to 3: 10 gives 2, repeat one.
                setPlayOrder(id - 8);
                break;
            case 13:
                // With no timer set, the form starts thirty minutes from now (1,800,000 ms). The
                // form is not stored, so commandAction treats it as the sleep form.
                long soon = System.currentTimeMillis() + 30 * 60000L;
                timeForm(command.getLabel(), Config.timerEnabled ? Config.timerTime : soon);
                break;
            case 14:
                // The alarm form is kept so commandAction can tell it from the sleep form.
                alarmForm = timeForm(command.getLabel(), Config.alarmEnabled ? Config.alarmTime : System.currentTimeMillis());
                break;
            case 15:
                Config.alarmEnabled = false;
                Config.timerEnabled = false;
                applyTimers();
                break;
            case 17:
                Config.onlineLyric = !Config.onlineLyric;
                break;
            case 18:
                Config.saveLyrics = !Config.saveLyrics;
                break;
            case 19:
                Config.transitionsEnabled = !Config.transitionsEnabled;
                break;
            case 20:
                Config.resumeOnStart = !Config.resumeOnStart;
                break;
            case 28:
                quickForm = quickKeyForm(command.getLabel());
                break;
            case 105:
                // The setting toggles by negation: 3 becomes -3 and back.
                Config.coverBackground = -Config.coverBackground;
                screens[0].updateCoverBackground();
                screens[0].repaint();
                break;
            case 21:
                scanMedia();
                break;
            case 22:
                Display.getInstance().showDisplayable(new InviteForm());
                break;
            case 23:
                showView(4, true);
                break;
            case 24:
                Display.getInstance().showDisplayable(new AboutCanvas());
                break;
            case 25:
                TTPod.getInstance().exit();
                break;
            case 26:
            case 27:
                // 26 returns to the player screen; 27 shows the current view again.
                showView(id == 26 ? 0 : view, true);
                break;
            default:
                break;
        }
        // Check marks are refreshed after every command, since several commands above flip
        // settings.
        Presets.updateChecks();
    }

    /** Starts the ticker that follows the playing track (time, progress, lyric, next track). */
    public final void start() {
        // A second call while the ticker runs starts nothing.
        if (ticker == null) {
            ticker = new Thread(this);
            ticker.start();
        }
    }

    public final void run() {
        // The loop ends when ticker no longer names this thread, as after releaseResources sets it
        // to null; the check runs once per half-second pass.
        while (ticker == Thread.currentThread()) {
            // The end of a track is handled here, on the ticker thread, before the time display
            // refreshes.
            if (endOfMedia) {
                endOfMedia = false;
                next(false);
            }
            updateTime();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Stops the ticker, the player and the timers, and drops the screens (showView builds them again). */
    public final void releaseResources() {
        // Clearing ticker first ends the ticker loop within one pass.
        ticker = null;
        stopPlayback();
        if (alarmTimer != null) {
            alarmTimer.cancel();
        }
        if (sleepTimer != null) {
            sleepTimer.cancel();
        }
        messageTimer.cancel();
        if (screens != null) {
            for (int i = 0; i < screens.length; i++) {
                if (screens[i] != null) {
                    screens[i].release();
                }
            }
            // Null screens make the next showView build them again with the configured skin.
            screens = null;
        }
    }
}
