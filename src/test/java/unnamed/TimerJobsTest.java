package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The timers: the sleep timer stops playback at its time, the alarm starts it. */
public class TimerJobsTest {

    @Test
    public void sleepTimerStopsPlaybackAndAlarmStartsIt() throws Exception {
        MidletHarness.prepare();
        MidletHarness.wav("music/long.wav", 60000);
        Config.onlineLyric = false;
        Config.transitionsEnabled = false;
        MidletHarness.start();
        // Playback is started only once the one file is in the library and the player screen has a
        // popup.
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return App.getInstance().getLibrary().getCount() == 1 && App.screens[0].getPopup() != null;
            }
        });
        MidletHarness.key(-7);
        App.getInstance().setCurrentPlaylist(App.getInstance().getLibrary());
        App.getInstance().playIndex(0);
        assertTrue(App.getInstance().getMode() == 400);

        // Menu: timer, sleep timer; its time two seconds ahead.
        setTime(new int[]{-6, -1, -1, -1, -1, -1, -1, -1, -5, -5});
        assertTrue(Config.timerEnabled);
        // waitFor polls through the two seconds until the sleep timer has run out; the timer then
        // switches itself off.
        waitForMode(0);
        assertFalse(Config.timerEnabled);

        // Menu: timer, alarm.
        setTime(new int[]{-6, -1, -1, -1, -1, -1, -1, -1, -5, -2, -5});
        assertTrue(Config.alarmEnabled);
        waitForMode(400);
    }

    /**
     * Opens the time form with these keys, sets it two seconds ahead (the timer counts whole
     * seconds) as an edit of the time field does, on 1 January 1970, and presses its OK.
     */
    private static void setTime(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            MidletHarness.key(keys[i]);
        }
        DateField field = (DateField) ((Form) MidletHarness.shown(Form.class)).get(0);
        Calendar day = Calendar.getInstance();
        // The field holds only a time of day, so its date starts at 1 January 1970.
        day.setTime(field.getDate());
        assertEquals(1970, day.get(Calendar.YEAR));
        // The clock time moves two seconds ahead, but the date stays that day: 10:15:30.4 becomes
        // 10:15:32.4 on 1 January 1970.
        day.setTime(new Date(System.currentTimeMillis() + 2000));
        day.set(1970, Calendar.JANUARY, 1);
        field.setDate(day.getTime());
        MidletHarness.ok();
    }

    private static void waitForMode(final int mode) throws Exception {
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return App.getInstance().getMode() == mode;
            }
        });
    }
}
