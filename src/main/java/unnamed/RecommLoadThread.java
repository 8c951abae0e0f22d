/*
 * Loads the saved list in the background and shows it, or, when nothing could be loaded and no
 * download has finished, turns the owner's popup into a question offering a download.
 */
package unnamed;

import multime.MultiME;

final class RecommLoadThread extends Thread
{

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bl");
    }

    RecommLoadThread(PlaylistScreen playlistscreen)
    {
        owner = playlistscreen;
    }

    public final void run()
    {
        new RecommDownloader();
        if((RecommDownloader.recommList = RecommDownloader.loadRecommList()) == null && RecommDownloader.downloadState != 2)
        {
            // Type 3 with this message asks the user whether to download the list.
            PlaylistScreen.popupOf(owner).setType(3);
            PlaylistScreen.popupOf(owner).setMessage("\u662F\u5426\u9700\u8981\u4ECE\u7F51\u7EDC\u66F4\u65B0\u5929\u5929\u63A8\u8350\u5217\u8868\uFF1F");
        } else
        {
            // After a finished download the list is shown even if loading returned null, and the
            // popup is then hidden and cleared.
            PlaylistScreen.showRecommListFor(owner, RecommDownloader.recommList);
            ((CoverScreen)PlaylistScreen.currentScreenOf(owner)).hidePopup(PlaylistScreen.popupOf(owner), Config.transitionsEnabled);
            PlaylistScreen.clearPopup(owner, (Popup)null);
        }
    }

    public static void staticSuperCleaningRoutine()
    {
    }

    private PlaylistScreen owner;

    static 
    {
        MultiME.classLoaded("bl");
    }
}
