/*
 * Looks up lyrics for one PlaylistEntry and loads them into lyricFile on its own thread. run first
 * tries .lrc files in three local folders. If nothing loads and online lyrics are enabled or
 * forced, it queries an HTTP service by title and then by file name. One XML result is parsed at
 * once. Several results are shown in a List, and commandAction parses the one the user picks. The
 * searched flags keep each stage from repeating when run is reused. status reports progress: 1
 * local, 2 online, 3 loaded, -1 none. interrupt, called from another thread, sets cancelled and
 * closes the open stream and connection.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import multime.MultiME;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * 歌词下载
 */
public final class LyricFetcher extends Thread implements CommandListener {
    /**
     * 0 idle or cancelled, 1 searching locally, 2 searching online, 3 lyrics loaded, -1 nothing
     * loaded when run ended.
     */
    public int status = 0;
    
    // 已在本地目录中查找
    private boolean localSearched = false;
    // 已按歌名联网搜索
    private boolean titleSearched = false;
    // 已按文件名联网搜索
    private boolean pathSearched = false;
    /**
     * Set only by interrupt; checked before each online stage and on every step of the XML loop.
     */
    private boolean cancelled = false;
    public boolean forceOnline = false;    // forceOnline=true时强制联网搜索歌词
    public PlaylistEntry songInfo = null;
    /**
     * Cleared when opening the connection fails; it then blocks the remaining online stages and
     * leads to the network-error message.
     */
    private boolean connectOk = true;
    private boolean delayStart = false;
    private HttpConnection connection = null;
    private InputStream inputStream = null;
    /**
     * When true, lyrics found in a local folder are also written into the lyric folder under the
     * song's file name.
     */
    private boolean saveToFile = false;
    /**
     * Non-null after run only while a choice list is waiting for commandAction; each element holds
     * title, artist and lyric text.
     */
    private Vector results = null; // String{title,artist,content}
    public LrcFile lyricFile = new LrcFile();

    static {
        MultiME.classLoaded("by");
    }
    
    /**
     * Only stores settings; the caller must start the thread.
     */
    public LyricFetcher(PlaylistEntry s, boolean delayStart, boolean saveToFile) {
        songInfo = s;
        status = 0;
        this.delayStart = delayStart;
        this.saveToFile = saveToFile;
    }
    
    public final void run() {
        // Records whether the online branch turned the loading indicator on, so the final
        // setBusy call can match it.
        int busyShown = 0;
        status = 0;
        
        if (!cancelled && !localSearched) {
            status = 1;
            // Folders are tried in order until one loads; the third is the song's own folder, e.g.
            // "/music/a.mp3" gives "/music/".
            if (songInfo != null) {
                // 依次在歌词目录、根目录下的lyric目录和歌曲所在目录中查找
                String[] dirs = {Config.lyricPath, new StringBuffer(String.valueOf(Config.rootPath)).append("lyric/").toString(),
                        songInfo.fields[0].substring(0, songInfo.fields[0].lastIndexOf('/') + 1)};
                for (int i = 0; i < dirs.length && !lyricFile.isLoaded(); i++) {
                    loadFromFolder(dirs[i], songInfo, lyricFile);
                }
                if (saveToFile && lyricFile.isLoaded()) {
                    saveLyric(lyricFile, songInfo.fields[1]);
                }
            }
            localSearched = true;
        }
        
        // Goes online only when nothing was found locally, and only if online lyrics are enabled
        // or forceOnline is set.
        if (!lyricFile.isLoaded() && (Config.onlineLyric || forceOnline)) {
            // Optional 500 ms pause before any network access; an interrupted sleep is ignored.
            if (delayStart) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
            App.getInstance().showMessage("访问网络歌词");
            busyShown = 1;
            // Paired with the last line of run, which passes busyShown so the indicator is only
            // turned off if this branch turned it on.
            App.getInstance().setBusy(true, true);
            status = 2;
            
            if (connectOk && !cancelled && !titleSearched) {
                searchByTitle(songInfo, lyricFile);
                titleSearched = true;
            }
            
            // The file-name search runs only when the title search loaded nothing and left no
            // choice list pending.
            if (connectOk && !cancelled && results == null && (!lyricFile.isLoaded()) && (!pathSearched)) {
                searchByFileName(songInfo, lyricFile);
                pathSearched = true;
            }
            
            // 推荐下载
            if ((titleSearched || pathSearched) && connectOk && !cancelled) {
                // The flag is cleared before starting RecommDownloader, so it runs once per
                // pending request and only after an online search that kept its connection.
                if (Config.recommendPending) {
                    Config.recommendPending = false;
                    
                    RecommDownloader d = new RecommDownloader();
                    d.start();
                }
            }
            
            if (connectOk && !cancelled) {
                // A pending choice list counts as found, so no not-found message is shown while
                // the user chooses.
                if (!lyricFile.isLoaded() && results == null) {
                    App.getInstance().showMessage("未搜索到歌词");
                } else if (titleSearched || pathSearched) {
                    App.getInstance().showMessage("歌词下载完成");
                }
            } else if (!cancelled) {
                App.getInstance().showMessage("网络错误");
            }
        }
        
        // While a choice list is pending this gives -1; commandAction later sets 3 when the chosen
        // lyrics parse.
        if (lyricFile.isLoaded()) {
            status = 3;
        } else {
            status = -1;
        }
        
        // Reset so the next run follows Config.onlineLyric again unless forceOnline is set anew.
        forceOnline = false;
        App.getInstance().setBusy(false, busyShown != 0);
    }
    
    /**
     * Replaces Thread.interrupt without calling it; closing the stream makes a blocked read fail
     * inside searchLyric, and closing a null stream or connection throws an exception that is
     * swallowed.
     */
    public final void interrupt() {
        cancelled = true;
        status = 0;
        try {
            inputStream.close();
        } catch (Exception ignored) {
        }
        try {
            connection.close();
        } catch (Exception ignored) {
        }
    }
    
    // 按歌名联网搜索
    private void searchByTitle(PlaylistEntry entry, LrcFile lrcFile) {
        // Query name is the trimmed title field. When it is blank, the file name field minus its
        // extension is used. When that is also null, the last path segment of fields[0] is used
        // and stored back, e.g. "/music/song.mp3" gives "song.mp3" and then "song".
        if (entry != null) {
            String lrcName = entry.fields[2]; // 歌名
            
            if (lrcName != null && lrcName.trim().length() != 0) {
                lrcName = lrcName.trim();
            } else {
                lrcName = entry.fields[1]; // 文件名
                if (lrcName == null) {
                    lrcName = Strings.values[111];
                    int slashIndex;
                    
                    if (entry.fields[0] != null && (slashIndex = songInfo.fields[0].lastIndexOf('/')) > 0) {
                        lrcName = songInfo.fields[0].substring(slashIndex + 1);
                    }
                    
                    entry.fields[1] = lrcName;
                }
                
                int dotIndex;
                if ((dotIndex = lrcName.lastIndexOf('.')) > 0) {
                    // 去掉扩展名
                    lrcName = lrcName.substring(0, dotIndex);
                }
            }
            
            String artist = entry.fields[3]; // 歌手名
            
            if (artist != null) {
                artist = artist.trim();
            }
            
            String extension = null;
            int dotIndex;
            String fileName = entry.fields[1]; // 文件名
            
            // The extension is everything after the first dot of the file name.
            if (fileName != null && (dotIndex = fileName.indexOf('.')) > 0) {
                extension = fileName.substring(dotIndex + 1);
            }
            
            // searchLyric(歌名, 歌手名, lrcFile, 扩展名, 时长, 码率)
            searchLyric(lrcName, artist, lrcFile, extension, entry.duration, entry.bitrate);
            
            // saveLyric skips unloaded lyrics, so this saves only when the search parsed one
            // result.
            if (Config.saveLyrics) {
                saveLyric(lrcFile, entry.fields[1]);
            }
        }
    }
    
    // 按去掉扩展名的文件名联网搜索
    private void searchByFileName(PlaylistEntry entry, LrcFile lrcFile) {
        // Artist is left out here, and the query is skipped when the base name equals fields[2],
        // the raw title the title search uses when it is not blank.
        if (entry != null && entry.fields[1] != null) {
            String lrcName;
            int dotIndex;
            
            if ((dotIndex = entry.fields[1].lastIndexOf('.')) > 0) {
                lrcName = entry.fields[1].substring(0, dotIndex);
            } else {
                lrcName = entry.fields[1];
            }
            
            if (lrcName != null && lrcName.trim().length() > 0 && !lrcName.equals(entry.fields[2])) {
                String extension = null;
                String fileName = entry.fields[1];
                
                if (fileName != null && (dotIndex = fileName.indexOf('.')) > 0) {
                    extension = fileName.substring(dotIndex + 1);
                }
                
                searchLyric(lrcName, null, lrcFile, extension, entry.duration, entry.bitrate);
            }
            
            if (Config.saveLyrics) {
                saveLyric(lrcFile, entry.fields[1]);
            }
        }
    }
    
    /**
     * Tries names in order and returns at the first that loads. With dir "/lyric/", artist "Band"
     * and title "Song", the order is "/lyric/Band-Song.lrc", "/lyric/Song-Band.lrc",
     * "/lyric/Song.lrc", then the file name without its extension plus ".lrc". A blank title after
     * sanitizeText skips straight to the file-name attempt, and run checks isLoaded to decide
     * whether to try the next folder.
     */
    private static void loadFromFolder(String dir, PlaylistEntry playlistEntry, LrcFile lyricFile) {
        String title = playlistEntry.fields[2];
        String artist = playlistEntry.fields[3];
        String lrcName = playlistEntry.fields[1];
        int dotIndex;
        
        if (lrcName != null && (dotIndex = lrcName.lastIndexOf('.')) > 0) {
            lrcName = lrcName.substring(0, dotIndex);
        }
        
        if (title != null && (title = TextUtils.sanitizeText(title).trim()).length() <= 0) {
            title = null;
        }
        
        if (title != null) {
            String artistName;
            if (artist != null && (artistName = TextUtils.sanitizeText(artist).trim()).length() > 0) {
                try {
                    lyricFile.loadFile(dir + artistName + '-' + title + ".lrc");
                    return;
                } catch (Exception e) {
                    try {
                        lyricFile.loadFile(dir + title + '-' + artistName + ".lrc");
                        return;
                    } catch (Exception ignored) {
                    }
                }
            }
            try {
                lyricFile.loadFile(dir + title + ".lrc");
                return;
            } catch (Exception ignored) {
            }
        }
        
        try {
            lyricFile.loadFile(dir + lrcName + ".lrc");
        } catch (Exception e) {
            lyricFile = new LrcFile();
        }
    }
    
    /**
     * Builds "cgi-bin/q?title=…&artist=…&raw=2&mediatype=…&duration=…&bitrate=…" followed by
     * TTPod.buildQueryParams. A missing value keeps its key with nothing after "=", and the query
     * goes to the host from TextUtils.decodeChars through HttpOpener.openWithFallback.
     */
    private void searchLyric(String title, String artist, LrcFile lrcFile, String extension, int duration, int bitrate) {
        StringBuffer url = new StringBuffer();
        String host = TextUtils.decodeChars(new int[]{-109, -116, -102, -50, -121, -122, -119, -119, -109, -56, -110, -123, -122});
        
        url.append("cgi-bin/q?");
        
        if (title == null || title.trim().length() == 0) {
            title = "";
        }
        
        url.append("title=");
        url.append(TextUtils.urlEncode(title));
        
        url.append("&artist=");
        if (artist != null && artist.trim().length() > 0) {
            url.append(TextUtils.urlEncode(artist));
        }
        
        // raw=2
        url.append("&raw=2");
        
        // 扩展名
        url.append("&mediatype=");
        if (extension != null) {
            url.append(TextUtils.urlEncode(extension));
        }
        
        url.append("&duration=");
        if (duration > 0) {
            url.append(duration);
        }
        
        url.append("&bitrate=");
        if (bitrate > 0) {
            url.append(bitrate);
        }
        url.append(TTPod.buildQueryParams());
        
        boolean isCancelled;
        try {
            // Kept in a field so interrupt can close it while the read is blocked.
            connection = HttpOpener.openWithFallback(url.toString(), host);
            
            try {
                inputStream = connection.openInputStream();
                
                EncodingAwareReader inputStreamReader = new EncodingAwareReader(inputStream, 3);

                KXmlParser xmlParser = new KXmlParser();
                xmlParser.setInput(inputStreamReader);
                xmlParser.nextTag();
                
                // 2 is XmlPullParser.START_TAG; a root other than lrc_list throws and is handled
                // by the catch below.
                xmlParser.require(2, null, "lrc_list");
                
                // A non-blank uuid attribute from the server replaces both Config.uuid and
                // TTPod.imei.
                String uuid = xmlParser.getAttributeValue(null, "uuid");
                if (uuid != null && uuid.trim().length() > 0) {
                    Config.uuid = uuid;
                    TTPod.imei = uuid;
                }
                
                results = new Vector();
                
                int eventType;
                String[] item = new String[3];
                
                // 1: 文档结束, 2: 开始标签, 4: 文本
                for (eventType = xmlParser.getEventType(); !cancelled && eventType != XmlPullParser.END_DOCUMENT; eventType = xmlParser.next()) {
                    // An lrc start tag fills title and artist. A content start tag puts the marker
                    // "content" in item[2], so the next TEXT event is taken as the lyric body. It
                    // then replaces the marker and the finished item is stored.
                    if (eventType == XmlPullParser.START_TAG) {
                        // <lrc 0=title 1=artist 2=content/>
                        if ("lrc".equals(xmlParser.getName())) {
                            item[0] = xmlParser.getAttributeValue(null, "title");
                            item[1] = xmlParser.getAttributeValue(null, "artist");
                        } else if ("content".equals(xmlParser.getName())) {
                            item[2] = "content";
                        }
                    } else if (eventType == XmlPullParser.TEXT && "content".equals(item[2])) {
                        item[2] = xmlParser.getText().trim();
                        results.addElement(item);
                        // 只取第一个结果
                        if (Config.firstLyricOnly) {
                            break;
                        }
                        
                        item = new String[3];
                    }
                }
                
                inputStreamReader.close();
                isCancelled = cancelled;
                
                if (!isCancelled) {
                    // One result is parsed at once, several are kept for showChoices and
                    // commandAction, and none or a cancel leaves results null.
                    if (results.size() == 1) {
                        String[] lrc_item = (String[]) results.elementAt(0);
                        lrcFile.parse(new TextReader(new TextBuffer(lrc_item[2])));
                        results = null;
                    } else if (results.size() > 1) {
                        showChoices();
                    } else {
                        results = null;
                    }
                } else {
                    results = null;
                }
            } catch (Exception e) {
                MultiME.out.println(new StringBuffer("LRC Download Error:").append(e.getMessage()).toString());
                e.printStackTrace();
                results = null;
                lrcFile = new LrcFile();
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            // isCancelled is false here, so connectOk becomes false and the later online stages
            // are skipped.
            isCancelled = false;
            MultiME.out.println(new StringBuffer("LRC Connect0 Error:").append(e.getMessage()).toString());
            
            connectOk = isCancelled;
        } finally {
            // Always closes the connection and clears the field; a null connection throws inside
            // the try and is ignored.
            try {
                connection.close();
                connection = null;
            } catch (Exception ignored) {
            }
        }
    }
    
    // 保存到磁盘
    private static void saveLyric(LrcFile lyricFile, String fileName) {
        if (lyricFile != null && lyricFile.isLoaded()) {
            String dir = null;
            if (Folders.exists(Config.lyricPath)) {
                dir = Config.lyricPath;
            } else if (Folders.exists(new StringBuffer(String.valueOf(Config.rootPath)).append("lyric/").toString())) {
                dir = new StringBuffer(String.valueOf(Config.rootPath)).append("lyric/").toString();
            }
            
            if (dir != null && fileName != null) {
                int dotIndex;
                
                if ((dotIndex = fileName.lastIndexOf('.')) > 0) {
                    fileName = fileName.substring(0, dotIndex);
                }
                
                dir = dir + fileName;
                
                lyricFile.setPath(new StringBuffer(String.valueOf(dir)).append(".lrc").toString());
                try {
                    lyricFile.save();
                } catch (Exception e) {
                    Logger.log(e.getMessage(), false);
                }
            }
        }
    }
    
    /**
     * Lists each result as "title-artist" with OK and cancel commands; the choice is handled
     * asynchronously in commandAction.
     */
    private void showChoices() {
        if (!cancelled && results != null && results.size() > 1) {
            List display = new List("选择歌词", List.IMPLICIT);
            
            for (int i = 0; i < results.size(); i++) {
                String[] item = (String[]) results.elementAt(i);
                display.append(new StringBuffer(String.valueOf(item[0])).append("-").append(item[1]).toString(), null);
            }
            
            display.addCommand(new Command(Strings.values[1], Command.OK, 0));
            display.addCommand(new Command(Strings.values[3], Command.CANCEL, 0));
            Display.getInstance().showDisplayable(display);
            display.setCommandListener(this);
        }
    }
    
    /**
     * If MultiME.previewCommandAction consumes the command nothing else happens. OK or the list's
     * select command parses the chosen lyrics, sets status 3 and fills a missing file name from
     * fields[0] as searchByTitle does. Any other command only drops the choices, and every handled
     * command clears results and restores the previous screen.
     */
    public final void commandAction(Command c, Displayable s) {
        if (!MultiME.previewCommandAction(this, c, s)) {
            if (c.getCommandType() == Command.OK || c == List.SELECT_COMMAND) {
                if (lyricFile != null && results != null) {
                    int choice = ((List) s).getSelectedIndex();
                    String[] lrc_item = (String[]) results.elementAt(choice);

                    if (lrc_item != null) {
                        try {
                            lyricFile.parse(new TextReader(new TextBuffer(lrc_item[2])));
                        } catch (Exception e) {
                            Logger.log(new StringBuffer("INIT WRROR:").append(e.getMessage()).toString(), false);
                        }

                        if (lyricFile.isLoaded()) {
                            status = 3;
                            if (songInfo.fields[1] == null) {
                                String songName = Strings.values[111];
                                int slashIndex;

                                if (songInfo.fields[0] != null && (slashIndex = songInfo.fields[0].lastIndexOf('/')) > 0) {
                                    songName = songInfo.fields[0].substring(slashIndex + 1);
                                }

                                songInfo.fields[1] = songName;
                            }

                            if (Config.saveLyrics) {
                                saveLyric(lyricFile, songInfo.fields[1]);
                            }
                        }
                    }
                }
            }
            
            results = null;
            Display.getInstance().makeCurrent();
        }
    }

    /**
     * Repeats the static initializer's MultiME registration under "by".
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("by");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
