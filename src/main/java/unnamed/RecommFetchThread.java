/*
 * Runs a user-requested download on its own thread, then, if the download popup is still showing,
 * loads and shows the list or swaps the popup for an error message.
 */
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
        new RecommDownloader().download(true);
        Popup popup;
        // The tag is compared by reference, so this relies on the popup tag being the same "DL"
        // literal.
        if((popup = PlaylistScreen.popupOf(owner)) != null && popup.getTag() == "DL")
        {
            popup.setType(0);
            RecommDownloader.recommList = RecommDownloader.loadRecommList();
            // Once the list is shown the popup is hidden; otherwise a message popup titled with
            // string 113 takes its place.
            if(PlaylistScreen.showRecommListFor(owner, RecommDownloader.recommList))
            {
                ((CoverScreen)PlaylistScreen.currentScreenOf(owner)).hidePopup(PlaylistScreen.popupOf(owner), Config.transitionsEnabled);
                return;
            }
            PlaylistScreen.showPopupFor(owner, null, Strings.values[113], new String[] {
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
