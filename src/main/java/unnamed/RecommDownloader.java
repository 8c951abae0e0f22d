/*
 * Downloads a recommendation list over HTTP into a data file and parses that file into a
 * RecommendList tree. download lets one run proceed at a time through the shared downloadState,
 * takes the version from the served file name into Config, and writes the decoded body to
 * Recomm.dat when enough data arrives. loadRecommList later reads that file, unmasks it and builds
 * the tree with a kXML pull parser. The parsed tree is cached in recommList, which a download that
 * writes the file clears so the next load reads the new data. run performs a download that is not
 * user requested.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import multime.MultiME;
import multime.io.FakeConnector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RecommDownloader extends Thread
{

    /**
     * Resets the static state to no cached list and state 0.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bj");
        recommList = null;
        downloadState = 0;
    }

    public final void run()
    {
        download(false);
    }

    /**
     * userRequested also decides whether Config.loadMode is put back to the value saved at the
     * start once the download finishes without error.
     */
    public final void download(boolean userRequested)
    {
        boolean busy;
        // Test and set happen under the class lock, so two threads cannot both find the state idle
        // and both start downloading.
        synchronized(RecommDownloader.class)
        {
            if(!(busy = downloadState == 1))
                downloadState = 1;
        }
        if(busy)
        {
            // A caller that finds a download running waits instead of starting another: it polls
            // every 200 ms, gives up after 5000 ms or 25 polls, and returns without learning the
            // outcome.
            for(int i = 5000; downloadState == 1;)
            {
                try
                {
                    Thread.sleep(200L);
                }
                catch(InterruptedException interruptedexception)
                {
                    interruptedexception.printStackTrace();
                }
                if((i -= 200) <= 0)
                    return;
            }

        } else
        {
            MultiME.out.println("Start download recomm");
            savedMode = Config.loadMode;
            StringBuffer url = new StringBuffer();
            // The host is kept encoded, decoded at run time and passed to the opener apart from
            // the path.
            String host = TextUtils.decodeChars(new int[] {
                -104, -105, -49, -120, -121, -118, -118, -108, -55, -109, 
                -122, -121, -71, -70, -63, -65, -66
            });
            url.append("gg/client/client_gg.php?&ggv=");
            // Leaving out the stored version for a user request asks for the list without the
            // version the client already has.
            if(!userRequested && Config.recommVersion != null)
                url.append(TextUtils.urlEncode(Config.recommVersion));
            url.append(TTPod.buildQueryParams());
            HttpConnection connection = null;
            InputStream stream = null;
            // The busy indicator stays on until after the connection has been closed below.
            App.getInstance().setBusy(true, true);
            try
            {
                try
                {
                    String file;
                    if((file = (connection = HttpOpener.openWithFallback(url.toString(), host)).getFile()) != null)
                    {
                        // The version is the file name part after the last '_'
                        int j = file.lastIndexOf('_') + 1;
                        int k;
                        if((k = file.lastIndexOf('.')) < 0)
                            k = file.length();
                        // Without an underscore lastIndexOf gives -1, so j becomes 0; a dot before
                        // the underscore also resets j to 0. For list_123.xml j is 5 and k is 8,
                        // giving 123.
                        if(j < 0 || j > k)
                            j = 0;
                        Config.recommVersion = file.substring(j, k);
                    }
                    try
                    {
                        stream = connection.openInputStream();
                        // The body is decoded as it is read, and the first read of up to 16 KB
                        // decides whether it is kept.
                        DecodingInputStream decoder = new DecodingInputStream(stream, 1, false);
                        byte buffer[] = new byte[0x4000];
                        int read = decoder.read(buffer);
                        String path = (new StringBuffer(String.valueOf(Config.rootPath))).append("data/").append("Recomm.dat").toString();
                        MultiME.out.println(path);
                        // A first chunk of 40 bytes or fewer leaves the old file untouched, yet
                        // the state still becomes 2.
                        if(read > 40)
                        {
                            FileConnection fileconnection;
                            // Any existing file is deleted and created again so the new data
                            // replaces it instead of overlaying it.
                            if((fileconnection = (FileConnection)FakeConnector.open(path)).exists())
                                fileconnection.delete();
                            fileconnection.create();
                            OutputStream outputstream = fileconnection.openOutputStream();
                            try
                            {
                                // The first chunk is already in the buffer, so it is written
                                // before the next read, and writing stops at the first read
                                // returning 0 or less.
                                do
                                    outputstream.write(buffer, 0, read);
                                while((read = decoder.read(buffer)) > 0);
                            }
                            finally
                            {
                                outputstream.close();
                                fileconnection.close();
                            }
                            String message = "\u5929\u5929\u63A8\u8350\u5DF2\u66F4\u65B0";
                            int key;
                            // The notice names the quick key in slot 19 only when one is set and
                            // its value has a nonzero high byte.
                            if((key = Config.quickKeys[19]) != 0 && key >> 8 != 0)
                                message = (new StringBuffer(String.valueOf(message))).append(",\u5FEB\u901F\u8FDB\u5165").append(KeyCaptureItem.keyName(key, true)).toString();
                            App.getInstance().showMessage(message);
                            // Clearing the cache makes the next loadRecommList read the new file.
                            recommList = null;
                        }
                        downloadState = 2;
                        if(userRequested)
                            Config.loadMode = savedMode;
                    }
                    catch(Exception exception)
                    {
                        // A failed read or write is marked failed by the outer catch.
                        throw exception;
                    }
                    finally
                    {
                        stream.close();
                    }
                }
                catch(Exception exception)
                {
                    // Errors while opening the connection, reading or writing mark the download
                    // failed (-1).
                    downloadState = -1;
                    MultiME.out.println((new StringBuffer("WEIRE:")).append(exception.getMessage()).toString());
                }
            }
            finally
            {
                // Close errors are caught and logged so the busy indicator is still switched off
                // below.
                try
                {
                    connection.close();
                }
                catch(Exception exception1)
                {
                    MultiME.out.println((new StringBuffer("Recomm HttpConnection Close Error:")).append(exception1.getMessage()).toString());
                }
            }
            App.getInstance().setBusy(false, true);
            return;
        }
    }

    /**
     * Returns null when free memory after a collection is under 0x19000 bytes (102400), when
     * unmaskPayload returns false, or on any throwable; a parse error instead yields the types
     * completed before it.
     */
    public static RecommendList loadRecommList()
    {
        try
        {
            System.gc();
            if(Runtime.getRuntime().freeMemory() < 0x19000L)
                return null;
            Logger.log((new StringBuffer(String.valueOf(Config.rootPath))).append("data/").append("Recomm.dat").toString(), false);
            InputStream stream;
            int available = (stream = FakeConnector.openInputStream((new StringBuffer(String.valueOf(Config.rootPath))).append("data/").append("Recomm.dat").toString())).available();
            FileConnection fileconnection = null;
            // When the stream reports nothing available, the file is reopened through a
            // FileConnection and its fileSize gives the length.
            if(available <= 0)
            {
                stream.close();
                available = (int)(fileconnection = (FileConnection)FakeConnector.open((new StringBuffer(String.valueOf(Config.rootPath))).append("data/").append("Recomm.dat").toString())).fileSize();
                stream = fileconnection.openInputStream();
            }
            byte data[];
            try
            {
                data = new byte[available];
                (new DataInputStream(stream)).readFully(data);
            }
            finally
            {
                stream.close();
                if(fileconnection != null)
                    fileconnection.close();
            }
            if(!TextUtils.unmaskPayload(data))
                return null;
            EncodingAwareReader reader = new EncodingAwareReader(new ByteArrayInputStream(data), 3);
            // The tree has three levels: root holds the version in value and the types in entries,
            // each type holds its name and its items, and each item holds the name, intro and url
            // attributes in key, value and url.
            RecommendList root = new RecommendList();
            RecommendList type = null;
            Vector types = new Vector();
            Vector items = null;
            try
            {
                KXmlParser parser;
                (parser = new KXmlParser()).setInput(reader);
                parser.nextTag();
                // The first tag must be the list's root element (2 is START_TAG); otherwise
                // require throws and the catch below leaves an empty tree.
                parser.require(2, null, "ttpod_tj_list");
                for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
                {
                    if(event == XmlPullParser.START_TAG)
                    {
                        String name = parser.getName();
                        if("ttpod_tjversion".equals(name))
                        {
                            root.value = parser.getAttributeValue(null, "value");
                            // The version inside the file replaces the stored one whenever the two
                            // differ.
                            if(Config.recommVersion == null || !Config.recommVersion.equals(root.value))
                                Config.recommVersion = root.value;
                        } else
                        if("ttpod_type".equals(name))
                        {
                            (type = new RecommendList()).name = parser.getAttributeValue(null, "value");
                            items = new Vector();
                        } else
                        if("ttpod_tj".equals(name) && items != null)
                        {
                            RecommendList item;
                            (item = new RecommendList()).key = parser.getAttributeValue(null, "name");
                            item.value = parser.getAttributeValue(null, "intro");
                            parser.getAttributeValue(null, "send");
                            item.url = parser.getAttributeValue(null, "url");
                            items.addElement(item);
                        }
                    } else
                    if(event == XmlPullParser.END_TAG && "ttpod_type".equals(parser.getName()) && type != null && items != null)
                    {
                        type.entries = new RecommendList[items.size()];
                        items.copyInto(type.entries);
                        types.addElement(type);
                    }
                }
            }
            catch(XmlPullParserException xmlexception)
            {
                MultiME.out.println(xmlexception.getMessage());
            }
            reader.close();
            root.entries = new RecommendList[types.size()];
            types.copyInto(root.entries);
            return root;
        }
        catch(Throwable throwable)
        {
            Logger.log((new StringBuffer("RECOMM>")).append(throwable.getMessage()).toString(), false);
            return null;
        }
    }

    /**
     * Clears the cached list and sets the state back to idle.
     */
    public static void staticSuperCleaningRoutine()
    {
        recommList = null;
        downloadState = 0;
    }

    /**
     * Parsed list shared with the screens; null means it has to be loaded again.
     */
    public static RecommendList recommList = null;
    /**
     * 0 idle, 1 downloading, 2 finished, -1 failed.
     */
    public static int downloadState = 0;
    /**
     * Config.loadMode as it was when this download started.
     */
    private int savedMode;

    static 
    {
        MultiME.classLoaded("bj");
        recommList = null;
        downloadState = 0;
    }
}
