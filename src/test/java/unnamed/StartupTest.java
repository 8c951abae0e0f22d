package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start job: the player screen is shown, and the first start scans the media folder into library.db. */
public class StartupTest {

    @Test
    public void firstStartShowsPlayerAndSavesScannedLibrary() throws Exception {
        MidletHarness.prepare();
        MidletHarness.wav("music/one.wav", 1000);
        MidletHarness.wav("music/sub/two.wav", 1000);
        MidletHarness.start();

        assertSame(App.screens[0], Display.getInstance().getScreen());
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return new Playlist(Config.rootPath + "data/library.db").getCount() == 2;
            }
        });
        Playlist saved = new Playlist(Config.rootPath + "data/library.db");
        String paths = saved.getEntry(0).fields[0] + saved.getEntry(1).fields[0];
        assertTrue(paths.contains("music/one.wav") && paths.contains("music/sub/two.wav"));
    }
}
