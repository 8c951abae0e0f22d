package unnamed;

import multime.MultiME;

final class RecommFetchThread extends Thread
{

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bk");
    }

    RecommFetchThread(PlaylistScreen playlistscreen)
    {
        owner = playlistscreen;
    }

    public final void run()
    {
        RecommDownloader downloader;
        (downloader = new RecommDownloader()).download(true);
        Popup popup;
        // The type is compared by reference, so this relies on the task type being the same "DL"
        // literal.
        if((popup = PlaylistScreen.getTask(owner)) != null && popup.getType() == "DL")
        {
            popup.setStatus(0);
            RecommDownloader.recommList = RecommDownloader.loadRecommList();
            // On failure, a dialog says the catalogue data could not be fetched.
            if(PlaylistScreen.setData(owner, RecommDownloader.recommList))
            {
                ((CoverScreen)PlaylistScreen.getScreen(owner)).setPopup(PlaylistScreen.getTask(owner), Config.defaultPage);
                return;
            }
            PlaylistScreen.showDialog(owner, null, Strings.messages[113], new String[] {
                "\u65E0\u6CD5\u83B7\u53D6\u5230\u76EE\u5F55\u6570\u636E\uFF01"
            }, 2);
        }
    }

    public static void staticSuperCleaningRoutine()
    {
    }

    private PlaylistScreen owner;

    static 
    {
        MultiME.classLoaded("bk");
    }
}
