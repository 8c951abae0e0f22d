package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

/**
 * The alarm or the sleep timer: counts down to a time of day (hour, minute and second of the given
 * time) and then starts playback (alarm, again every day) or stops it (sleep timer, once).
 */
public final class CountdownTimer {

    private final long time;
    private final boolean alarm;
    private final Timer timer = new Timer();
    /** Raised by every schedule and cancel, so a task made before that finds itself stale. */
    private int count;

    public CountdownTimer(long time, boolean alarm) {
        this.time = time;
        this.alarm = alarm;
    }

    /** Schedules the next time of day ahead of now. */
    public final synchronized void start() {
        count++;
        Calendar now = Calendar.getInstance();
        Calendar at = Calendar.getInstance();
        at.setTime(new Date(time));
        // Only the hour, minute and second of both times count. Alarm 07:00:00 and now
        // 23:30:00.000 give -59,400,000 ms, and the next step adds a day to make 27,000,000 ms,
        // seven and a half hours.
        long delay = ((long) (at.get(Calendar.HOUR_OF_DAY) - now.get(Calendar.HOUR_OF_DAY)) * 3600
                + (long) (at.get(Calendar.MINUTE) - now.get(Calendar.MINUTE)) * 60
                + at.get(Calendar.SECOND) - now.get(Calendar.SECOND)) * 1000 - now.get(Calendar.MILLISECOND);
        // A delay of exactly zero also moves to the next day. When the alarm reschedules itself at
        // its own time, it is due again tomorrow, not at once.
        if (delay <= 0) {
            delay += 86400000L;
        }
        timer.schedule(new CountdownTask(this), delay);
    }

    public final synchronized void cancel() {
        count++;
        // java.util.Timer accepts no schedule after cancel, so start() must not follow cancel() on
        // the same instance.
        timer.cancel();
    }

    static int getCount(CountdownTimer countdown) {
        return countdown.count;
    }

    static void onTimer(CountdownTimer countdown, int count) {
        // Only the stale check holds the lock; the playback calls below run outside it.
        synchronized (countdown) {
            if (count != countdown.count) {
                return;
            }
        }
        if (countdown.alarm) {
            App.getInstance().resumePlayback();
            // The alarm sets itself again for the same time tomorrow; the sleep timer runs once.
            countdown.start();
        } else {
            Config.timerEnabled = false;
            App.getInstance().stop();
        }
    }
}
