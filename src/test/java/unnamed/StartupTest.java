package unnamed;

import static org.junit.Assert.assertNotNull;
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
        // A saved device preset past the equaliser's five presets leaves the levels as they are.
        Config.selectedPreset = 6;
        MidletHarness.start();

        assertSame(App.screens[0], Display.getInstance().getScreen());
        assertNotNull(App.screens[3]);
        // The scan runs in the background, so the test polls the saved file until both files are
        // in it.
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return new Playlist(Config.rootPath + "data/library.db").getCount() == 2;
            }
        });
        Playlist saved = new Playlist(Config.rootPath + "data/library.db");
        // The order of the entries is not fixed, so both paths are joined and searched.
        String paths = saved.getEntry(0).fields[0] + saved.getEntry(1).fields[0];
        assertTrue(paths.contains("music/one.wav") && paths.contains("music/sub/two.wav"));
    }
}
