package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The start job: skin, strings and the first view are up, and the first start scans the media folder. */
public class StartupTest {

    @Test
    public void firstStartShowsStartViewAndScansMedia() throws Exception {
        MidletHarness.prepare();
        MidletHarness.wav("music/one.wav", 1000);
        MidletHarness.wav("music/sub/two.wav", 1000);
        MidletHarness.start();

        assertNotNull(Strings.values);
        assertTrue(Strings.values.length > 200);
        assertSame(App.screens[Config.startView], Display.getInstance().getScreen());
        assertNotNull(App.screens[0].getPrimaryData());
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return App.getInstance().getLibrary() != null && App.getInstance().getLibrary().getCount() == 2;
            }
        });
        assertTrue((Config.flags & 1) != 0);
        assertTrue(new File(MidletHarness.root(), "player/data/library.db").exists() || App.getInstance().getLibrary().isModified());
        assertEquals(2, App.getInstance().getLibrary().getCount());
    }
}
